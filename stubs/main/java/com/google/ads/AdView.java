// Stand-in for the banner ad SDK's AdView (not the real library): no network; loadAd fills a plain grey box of the
// requested size with a label.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AdView extends RelativeLayout {
	private final TextView txtLabel;

	public AdView(Activity activity, AdSize adSize, String publisherId) {
		super(activity);
		float density = activity.getResources().getDisplayMetrics().density;
		setMinimumWidth((int)(adSize.width * density));
		setMinimumHeight((int)(adSize.height * density));
		setBackgroundColor(Color.LTGRAY);
		txtLabel = new TextView(activity);
		txtLabel.setTextColor(Color.BLACK);
		txtLabel.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(txtLabel, params);
		setVisibility(GONE);
	}

	/**
	 * Shows the box: "Test ad" when the request names test devices, "Ad" otherwise.
	 */
	public void loadAd(AdRequest adRequest) {
		txtLabel.setText(adRequest.testDevices.isEmpty() ? "Ad" : "Test ad");
		setVisibility(VISIBLE);
	}
}
