/*
 * A station tile that draws a stretched background under a centered logo for one of four states:
 * normal, highlight, playing or disabled. setState picks the background and looks up a black or
 * white logo drawable by name from the station id. A touch listener shows a pressed look while the
 * logo is held and redraws the current state on release.
 */
package com.bratebex.absolutelistenbase.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bratebex.absolutelistenbase.R;

public class StationButton extends FrameLayout {

	public static final int NORMAL = 0;
	public static final int HIGHLIGHT = 1;
	public static final int PLAYING = 2;
	public static final int DISABLED = 3;
	
	public StationButton(Context context) {
		this(context, null);
	}
	
	public StationButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		imgBack = new ImageView(context);
		imgBack.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(imgBack);
		
		imgLogo = new ImageView(context);
		imgLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
		addView(imgLogo);
		
		// The view's tag holds the station id used to look up the logo drawables
		stationId = (String) getTag();
		setState(NORMAL);
		
		imgLogo.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					if (currentState != DISABLED) {
						imgBack.setImageResource(R.drawable.abs_home_button_pressed);
						imgLogo.setImageResource(getResources().getIdentifier("abs_home_button_black_" + stationId, "drawable", getContext().getPackageName()));
					}
				}
				if(event.getAction() == MotionEvent.ACTION_UP) {
					setState(currentState);
				}
				
				// Returning false leaves the event unconsumed, so a click listener on the logo
				// still gets the tap.
				return false;
			}
		});
	}
	
	private ImageView imgBack;
	private ImageView imgLogo;
	/**
	 * Read once in the constructor, so a later tag change does not change which logo drawables
	 * load.
	 */
	private String stationId;
	private int currentState = NORMAL;
	
	/**
	 * Values other than the four constants are stored but leave the images unchanged, since the
	 * switch has no default.
	 */
	public void setState(int state) {
		currentState = state;
		
		switch(state) {
		
			case NORMAL:
				imgBack.setImageResource(R.drawable.abs_home_button_normal);
				imgLogo.setImageResource(getResources().getIdentifier("abs_home_button_black_" + stationId, "drawable", getContext().getPackageName()));
				break;
			
			case HIGHLIGHT:
				imgBack.setImageResource(R.drawable.abs_home_button_highlight);
				imgLogo.setImageResource(getResources().getIdentifier("abs_home_button_white_" + stationId, "drawable", getContext().getPackageName()));
				break;
			
			case PLAYING:
				imgBack.setImageResource(R.drawable.abs_home_button_playing);
				imgLogo.setImageResource(getResources().getIdentifier("abs_home_button_white_" + stationId, "drawable", getContext().getPackageName()));
				break;
				
			case DISABLED:
				imgBack.setImageResource(R.drawable.abs_home_button_normal_blank);
				imgLogo.setImageBitmap(null);
				break;
		}
	}
	
	public int getState() {
		return currentState;
	}
	
	/**
	 * Attaches the listener to the logo view, which lies on top and takes the taps. It also copies
	 * this view's tag onto the logo, so the View passed to the listener reports the station id.
	 */
	@Override
	public void setOnClickListener(OnClickListener l) {
		imgLogo.setOnClickListener(l);
		imgLogo.setTag(getTag());
	}
	
}
