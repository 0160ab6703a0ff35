/*
 * A GestureDetector calls onFling with the down and up events of a fling. The filter takes the
 * axis with the larger travel and reports a direction only when both the distance and the velocity
 * on that axis reach the thresholds fixed at construction.
 */
package com.renvolia.utils;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Turns flings into swipe directions for a SimpleGestureListener. Only a fling is consumed, so a
 * plain tap still reaches the view's own click listener.
 */
public class SimpleGestureFilter extends GestureDetector.SimpleOnGestureListener
{
	private static final int SWIPE_UP = 1;
	private static final int SWIPE_DOWN = 2;
	private static final int SWIPE_LEFT = 3;
	private static final int SWIPE_RIGHT = 4;

	// Shortest swipe, in dp
	private static final int SWIPE_MIN_DISTANCE_DP = 50;

	private SimpleGestureListener listener;
	private float swipeMinDistance;
	private int swipeMinVelocity;

	public SimpleGestureFilter(Activity context, SimpleGestureListener listener) {
		this.listener = listener;
		// Converted to pixels once: at a density of 2.0 a swipe must travel 100 px.
		this.swipeMinDistance = SWIPE_MIN_DISTANCE_DP * context.getResources().getDisplayMetrics().density;
		this.swipeMinVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Without both events no distance can be measured, so the fling is left unconsumed.
		if (e1 == null || e2 == null)
			return false;

		float xDistance = e2.getX() - e1.getX();
		float yDistance = e2.getY() - e1.getY();
		int direction;
		// A tie goes to the horizontal axis; a move of 80 px right and 30 px up counts as a right
		// swipe.
		if (Math.abs(xDistance) >= Math.abs(yDistance))
		{
			if (Math.abs(xDistance) < swipeMinDistance || Math.abs(velocityX) < swipeMinVelocity)
				return false;
			direction = (xDistance < 0) ? SWIPE_LEFT : SWIPE_RIGHT;
		}
		else
		{
			if (Math.abs(yDistance) < swipeMinDistance || Math.abs(velocityY) < swipeMinVelocity)
				return false;
			// Screen y grows downwards, so negative y travel means an upward swipe.
			direction = (yDistance < 0) ? SWIPE_UP : SWIPE_DOWN;
		}
		listener.onSwipe(direction);
		return true;
	}

	public interface SimpleGestureListener
	{
		void onSwipe(int direction);
	}
}
