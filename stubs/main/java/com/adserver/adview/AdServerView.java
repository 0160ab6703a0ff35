// Stand-in for the mobile ad server SDK's AdServerView (not the real library): no network; while attached to a window
// it "loads" a plain box naming its site and zone, telling its OnAdDownload begin and end, and reloads every update
// time seconds while that is above 0.
package com.adserver.adview;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

public class AdServerView extends TextView {
	private static final int DEFAULT_UPDATE_TIME = 120;

	private final int site;
	private final int zone;
	private int updateTime = DEFAULT_UPDATE_TIME;
	private int loads = 0;
	private boolean attached = false;
	private AdServerViewCore.OnAdDownload onAdDownload;

	private final Runnable reload = new Runnable() {
		public void run() {
			load();
		}
	};

	public AdServerView(Context context, int site, int zone) {
		super(context);
		this.site = site;
		this.zone = zone;
		setGravity(Gravity.CENTER);
	}

	public void setOnAdDownload(AdServerViewCore.OnAdDownload onAdDownload) {
		this.onAdDownload = onAdDownload;
	}

	/**
	 * @return seconds between reloads; 0 means no reloading
	 */
	public int getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(int updateTime) {
		this.updateTime = updateTime;
		removeCallbacks(reload);
		if (attached && updateTime > 0) {
			postDelayed(reload, updateTime * 1000L);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		attached = true;
		load();
	}

	@Override
	protected void onDetachedFromWindow() {
		attached = false;
		removeCallbacks(reload);
		super.onDetachedFromWindow();
	}

	private void load() {
		removeCallbacks(reload);
		if (onAdDownload != null) {
			onAdDownload.begin(this);
		}
		loads++;
		setText("Ad " + site + "/" + zone + " #" + loads);
		if (onAdDownload != null) {
			onAdDownload.end(this);
		}
		if (updateTime > 0) {
			postDelayed(reload, updateTime * 1000L);
		}
	}
}
