/*
 * Stacks a podcasts ImageButton, which gets this layout's XML attributes, under a white-text count
 * badge that starts at "0". setNewPodcasts shows the badge with a new count.
 */
package com.bratebex.absolutelistenbase.utils;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bratebex.absolutelistenbase.R;

public class PodcastsButton extends FrameLayout{
	
	public PodcastsButton(Context context) {
		this(context, null);
	}

	public PodcastsButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	
		btnPodcasts = new ImageButton(context, attrs);
		
		txtNewPodcasts = new TextView(context);
		txtNewPodcasts.setText("0");
		txtNewPodcasts.setTextColor(Color.WHITE);
		txtNewPodcasts.setBackgroundResource(R.drawable.abs_podcast_new_gray);
		txtNewPodcasts.setGravity(Gravity.CENTER);
		
		addView(btnPodcasts);
		addView(txtNewPodcasts);
	}

	/**
	 * With default FrameLayout parameters the badge fills the whole view, so this padding shrinks
	 * its text area to a 34 by 20 box at the bottom-right. For a 100 by 80 view the padding is 62,
	 * 56, 4, 4.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The size is known only here, not in the constructor.
		txtNewPodcasts.setPadding(w - 38, h - 24, 4, 4);
	}

	private ImageButton btnPodcasts;
	private TextView txtNewPodcasts;
	
	public void setNewPodcasts(int n){
		txtNewPodcasts.setVisibility(View.VISIBLE);
		txtNewPodcasts.setText(""+n);
	}
}
