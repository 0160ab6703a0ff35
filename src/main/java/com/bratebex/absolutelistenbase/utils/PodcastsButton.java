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
		super(context);
	}

	public PodcastsButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	
		btnPodcasts = new ImageButton(context, attrs);
		
		txtNewPodcasts = new TextView(context);
		txtNewPodcasts.setText("0");
		txtNewPodcasts.setTextColor(Color.WHITE);
		txtNewPodcasts.setBackgroundResource(R.drawable.abs_podcast_new_gray);
		txtNewPodcasts.setPadding(getWidth() - 38, getHeight() - 24, 4, 4);
		txtNewPodcasts.setGravity(Gravity.CENTER);
		
		addView(btnPodcasts);
		addView(txtNewPodcasts);
	}

	private ImageButton btnPodcasts;
	private TextView txtNewPodcasts;
	
	public void setNewPodcasts(int n){
		txtNewPodcasts.setVisibility(View.VISIBLE);
		txtNewPodcasts.setText(""+n);
	}
}
