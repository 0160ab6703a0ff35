package com.renvolia.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.Toast;

/**
 * View changes that may be asked for from any thread; each is carried out on the UI thread.
 */
public class ViewManager
{
	public static void setToastMessage(final Activity activity, final String message) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void setImageInImageView(final ImageView view, final Bitmap bitmap) {
		view.post(new Runnable() {
			public void run() {
				view.setImageBitmap(bitmap);
			}
		});
	}
}
