/*
 * Robolectric tests of the Contact us screen's three tabs, the web page screens and More apps,
 * each reached from the player through AppRun. External apps are faked by turning on Robolectric's
 * activity checking and registering a ResolveInfo for one exact intent, so a tap either starts an
 * intent the test reads back or, with none registered, shows the app's error toast. Web screens
 * are checked by the last URL their WebView loaded, against pages under PAGES.
 */
package com.bratebex.absolutelistenbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bratebex.absolutelistenbase.data.StationItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

/** Jobs 15 and 16: Contact us (contact, follow, find), web pages and More apps. */
@RunWith(RobolectricTestRunner.class)
public class ContactUsTest {
	/**
	 * Expected base URL of every page the web screens load.
	 */
	private static final String PAGES = "http://localhost:8090/pages/";
	private AppRun run;

	@After
	public void tearDown() {
		if (run != null)
			run.stop();
	}

	/** On the player as a new user (Remind me later), taps the player's button with this text. */
	private Activity fromPlayer(String button, Class<? extends Activity> screen) throws Exception {
		// Starts the app only once per test, so a test that set up run itself, as
		// stationWithoutNumbersEmptiesPlaceholdersAndSaysSo does, keeps its app and its changes.
		if (run == null) {
			run = AppRun.start();
			run.toPlayer();
		}
		ArrayList<View> found = new ArrayList<>();
		// Finds the button by its visible text over the whole window; get(0) throws if no view
		// shows that text.
		run.device.current().getWindow().getDecorView().findViewsWithText(found, button, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		return run.waitFor(screen, 5000);
	}

	/**
	 * Looks id up inside panel, since the contact and find panels reuse ids such as txtInfo.
	 */
	private String text(int panel, int id) {
		return ((TextView) run.device.current().findViewById(panel).findViewById(id)).getText().toString();
	}

	private String pageUrl() {
		return shadowOf((WebView) run.device.current().findViewById(R.id.webView)).getLastLoadedUrl();
	}

	/** Apps are checked: an intent finds an app only where one is registered for it. */
	private static void appFor(String action, String uri) {
		// With checking on, a start succeeds only for an intent the package manager resolves,
		// which the no-app test relies on.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "app." + action;
		info.activityInfo.name = "app.Main";
		// Registered for this exact action and data, so appFor(ACTION_DIAL, "tel:...") makes only
		// that dial resolvable.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(action, Uri.parse(uri)), info);
	}

	/** Taps a button of the screen; answers the intent it started last. */
	private Intent tap(int button) {
		run.device.current().findViewById(button).performClick();
		return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
	}

	@Test
	public void contactTabTextsCallsAndEmailsTheStation() throws Exception {
		fromPlayer("Contact us", ContactUsActivity.class);
		// The numbers in the text are the current station's, the same ones the sms and tel intents
		// carry.
		assertEquals("Talk to the studio: text 81090 or call 02079461000, or send us an e-mail.", text(R.id.lytContact, R.id.txtInfo));
		appFor(Intent.ACTION_SENDTO, "sms:81090");
		appFor(Intent.ACTION_DIAL, "tel:02079461000");
		appFor(Intent.ACTION_SENDTO, "mailto:studio.ab9@radio.example");
		Intent sms = tap(R.id.btnText);
		// Action and data are joined in one string so a mismatch shows both.
		assertEquals(Intent.ACTION_SENDTO + " sms:81090", sms.getAction() + " " + sms.getDataString());
		Intent call = tap(R.id.btnCall);
		assertEquals(Intent.ACTION_DIAL + " tel:02079461000", call.getAction() + " " + call.getDataString());
		Intent mail = tap(R.id.btnEmail);
		assertEquals("mailto:studio.ab9@radio.example", mail.getDataString());
		// The body is read as a CharSequence since it is checked only by its ending signature.
		assertEquals("Message from Android app user", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().endsWith("Sent from my Android phone"));
	}

	@Test
	public void followTabListsTheServerLinksAndOpensOne() throws Exception {
		fromPlayer("Contact us", ContactUsActivity.class);
		run.click(R.id.btnFollowUs);
		ListView list = (ListView) run.device.current().findViewById(R.id.lstItems);
		// Rows come from the server's follow reply; waiting for three children also waits for the
		// list to lay them out.
		assertTrue(run.device.runUntil(() -> list.getAdapter() != null && list.getChildCount() == 3, 5000));
		assertTrue(run.server.requests().stream().anyMatch(p -> p.contains("follow/")));
		// Expected logo drawables in row order.
		int[] icons = {R.drawable.abs_contact_button_follow_tw, R.drawable.abs_contact_button_follow_fb, R.drawable.abs_contact_button_follow_yt};
		for (int i = 0; i < 3; i++)
			assertEquals(icons[i], shadowOf(((ImageView) list.getChildAt(i).findViewById(R.id.imgLogo)).getDrawable()).getCreatedFromResId());
		assertEquals("Photos, competitions and chat", ((TextView) list.getChildAt(1).findViewById(R.id.txtDescription)).getText().toString());
		// Clicking row 1 opens that row's link in WebPageActivity.
		list.performItemClick(list.getChildAt(1), 1, 1);
		run.waitFor(WebPageActivity.class, 5000);
		assertEquals(PAGES + "follow-facebook.html", pageUrl());
	}

	/** A follow request that fails (the server gone) ends the loading with an empty list. */
	@Test
	public void followTabWithServerGoneShowsNoLinks() throws Exception {
		fromPlayer("Contact us", ContactUsActivity.class);
		run.server.stop();
		run.click(R.id.btnFollowUs);
		ListView list = (ListView) run.device.current().findViewById(R.id.lstItems);
		// An adapter is still set when the request fails; the long wait covers the failed request
		// ending.
		assertTrue(run.device.runUntil(() -> list.getAdapter() != null, 30000));
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void findTabShowsTheStudioAndOpensDirections() throws Exception {
		fromPlayer("Contact us", ContactUsActivity.class);
		run.click(R.id.btnFindUs);
		// Find us hides the contact panel; the find panel shows the studio's name, address and
		// text.
		assertEquals(View.GONE, run.device.current().findViewById(R.id.lytContact).getVisibility());
		assertEquals("Example Radio House", text(R.id.lytFind, R.id.txtName));
		assertEquals("1 Sample Street, Exampletown, EX1 2MP", text(R.id.lytFind, R.id.txtAddress));
		assertEquals("Come and see the studio.", text(R.id.lytFind, R.id.txtInfo));
		run.click(R.id.btnDirections);
		run.waitFor(WebPageActivity.class, 5000);
		assertEquals(PAGES + "directions.html", pageUrl());
		// btnBack returns to the same screen with the find tab still open.
		run.click(R.id.btnBack);
		assertEquals(View.VISIBLE, run.waitFor(ContactUsActivity.class, 5000).findViewById(R.id.lytFind).getVisibility());
	}

	@Test
	public void termsAndPrivacyFromTheRegisterFormBackThroughTheHistory() throws Exception {
		run = AppRun.start();
		run.launch();
		run.click(R.id.btnJoinNow);
		run.waitFor(RegisterActivity.class, 5000);
		run.click(R.id.btnTerms);
		run.waitFor(TermsActivity.class, 5000);
		assertEquals(PAGES + "terms.html", pageUrl());
		// The Back key here and btnBack below both return to the register form.
		run.device.current().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		run.waitFor(RegisterActivity.class, 5000);
		run.click(R.id.btnPrivacy);
		run.waitFor(PrivacyActivity.class, 5000);
		assertEquals(PAGES + "privacy.html", pageUrl());
		run.click(R.id.btnBack);
		run.waitFor(RegisterActivity.class, 5000);
	}

	@Test
	public void moreAppsShowsTheMakersPage() throws Exception {
		fromPlayer("More apps", MoreAppsActivity.class);
		assertEquals(PAGES + "moreapps.html", pageUrl());
	}

	@Test
	public void withNoAppTheErrorMessagesShow() throws Exception {
		fromPlayer("Contact us", ContactUsActivity.class);
		// Checking is on with nothing registered, so no intent resolves and each tap shows its
		// error toast instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		tap(R.id.btnText);
		assertTrue(run.toastShown("This device cannot send texts", 1000));
		tap(R.id.btnCall);
		assertTrue(run.toastShown("This device cannot make calls", 1000));
		tap(R.id.btnEmail);
		assertTrue(run.toastShown("No e-mail app available", 1000));
	}

	@Test
	public void stationWithoutNumbersEmptiesPlaceholdersAndSaysSo() throws Exception {
		run = AppRun.start();
		run.toPlayer();
		// Parsed from an element with only id and name, so the station has no text or telephone
		// number.
		StationItem station = new StationItem();
		station.populate(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader("<station id=\"ab9\" name=\"Bratebex 90s\"/>"))).getDocumentElement());
		// Replaced while the player shows, before Contact us is opened, so the screen reads this
		// station.
		AppRun.app().currentStation = station;
		fromPlayer("Contact us", ContactUsActivity.class);
		// The empty numbers leave a double space and a space before the comma.
		assertEquals("Talk to the studio: text  or call , or send us an e-mail.", text(R.id.lytContact, R.id.txtInfo));
		tap(R.id.btnText);
		assertTrue(run.toastShown("No studio text number", 1000));
		tap(R.id.btnCall);
		assertTrue(run.toastShown("No studio telephone number", 1000));
		// The mail still starts, to an address that does not come from the station.
		assertEquals("mailto:studio@broadcaster.example", tap(R.id.btnEmail).getDataString());
	}
}
