/*
 * Host stand-in (not app code): the device side that Robolectric leaves to the caller. It shows
 * the activities the app starts (from an activity or from the application context), hands results
 * back when one finishes, and runs the main looper alongside real time, so that the app's worker
 * threads, sockets and delayed tasks meet as on a phone. It also reads the screen as text and
 * saves it as a picture.
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

public class Device {
	private static final long STEP_MS = 20;

	private final ArrayList<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final ArrayList<Integer> requestCodes = new ArrayList<>();
	private final ArrayList<Intent> intents = new ArrayList<>();

	/** Starts the app from its launcher activity. */
	public Activity launch(Class<? extends Activity> launcher) {
		show(new Intent(RuntimeEnvironment.getApplication(), launcher), -1);
		return current();
	}

	public Activity current() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Runs the device for about millis of real time. */
	public void run(long millis) {
		runUntil(() -> false, millis);
	}

	/** Runs the device until the condition holds (true) or the time is up (false). */
	public boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			step();
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() >= end)
				return false;
			try {
				Thread.sleep(STEP_MS);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	private void step() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
		boolean changed = true;
		while (changed) {
			changed = false;
			Activity top = current();
			if (top != null) {
				ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
				if (next != null) {
					// Robolectric lists one start in both lists: drop its twin, or it is shown twice
					if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == next.intent)
						shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
					show(next.intent, next.requestCode);
					changed = true;
					continue;
				}
			}
			Intent fromApp = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (fromApp != null) {
				show(fromApp, -1);
				changed = true;
				continue;
			}
			if (top != null && top.isFinishing()) {
				back();
				changed = true;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void show(Intent intent, int requestCode) {
		if (intent.getComponent() == null)
			return; // an outside app (browser, dialer, player): recorded by Robolectric, not shown here
		Class<? extends Activity> type;
		try {
			type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		if (!stack.isEmpty())
			stack.get(stack.size() - 1).pause();
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		if (stack.size() > 0)
			stack.get(stack.size() - 1).stop();
		stack.add(controller);
		requestCodes.add(requestCode);
		intents.add(intent);
	}

	private void back() {
		int i = stack.size() - 1;
		ActivityController<? extends Activity> finished = stack.remove(i);
		int requestCode = requestCodes.remove(i);
		Intent intent = intents.remove(i);
		finished.pause();
		if (!stack.isEmpty()) {
			ActivityController<? extends Activity> previous = stack.get(stack.size() - 1);
			if (requestCode >= 0) {
				ShadowActivity shadow = shadowOf(finished.get());
				shadowOf(previous.get()).receiveResult(intent, shadow.getResultCode(), shadow.getResultIntent());
			}
			previous.restart().resume();
		}
		finished.stop().destroy();
	}

	/** What the screen shows: the activity's visible views with ids and texts, the dialog, the last toast. */
	public String describe() {
		StringBuilder sb = new StringBuilder();
		Activity top = current();
		sb.append("Activity: ").append(top == null ? "none" : top.getClass().getName()).append('\n');
		if (top != null)
			describe(top.getWindow().getDecorView(), "  ", sb);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			sb.append("Dialog:\n");
			describe(dialog.getWindow().getDecorView(), "  ", sb);
		}
		Toast toast = ShadowToast.getLatestToast();
		if (toast != null)
			sb.append("Toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		return sb.toString();
	}

	private void describe(View view, String indent, StringBuilder sb) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		String id = "";
		if (view.getId() > 0) {
			try {
				id = " #" + view.getResources().getResourceEntryName(view.getId());
			} catch (RuntimeException e) {
				id = "";
			}
		}
		String text = "";
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			text = " \"" + ((TextView) view).getText() + "\"";
		if (view instanceof CompoundButton)
			text += ((CompoundButton) view).isChecked() ? " [x]" : " [ ]";
		if (id.length() > 0 || text.length() > 0)
			sb.append(indent).append(view.getClass().getSimpleName()).append(id).append(text).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				describe(((ViewGroup) view).getChildAt(i), id.length() > 0 ? indent + "  " : indent, sb);
	}

	/** Saves the activity's window (and a dialog over it) as a PNG. */
	public void screenshot(File file) throws IOException {
		View root = current().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View d = dialog.getWindow().getDecorView();
			canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
			d.draw(canvas);
		}
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
