/*
 * Drives the main player screen. It picks a layout by screen size, wires swipes on the station
 * image and a grid of station buttons, and keeps the selected and playing station indices, plus
 * their previous values, in step with app.stationImageId and the playout feed manager. A swipe
 * changes only the selection and the now-playing text. A tap on the image or on a station button
 * goes through playStation, which checks login and location, restarts the event feed and opens the
 * event screen. update() reacts to stream metadata by reloading event feeds, to network changes by
 * dropping high quality, and to playout changes by refreshing the now-playing text.
 */
package com.bratebex.absolutelistenbase;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.bratebex.absolutelistenbase.data.PlayoutFeed;
import com.bratebex.absolutelistenbase.utils.APIManager;
import com.bratebex.absolutelistenbase.utils.StationButton;
import com.renvolia.utils.SimpleGestureFilter;
import com.renvolia.utils.Utils;

import java.util.HashMap;
import java.util.Observable;

/**
 * Station indices are positions in app.initFeed.stationItems, and the same positions index
 * stationButtons and the children of the page-marker layout; -1 means no station.
 */
public class PlayerActivity extends AIMRadioActivity implements View.OnClickListener, SimpleGestureFilter.SimpleGestureListener {
	private static final String TAG = PlayerActivity.class.getSimpleName();

	/**
	 * Size of stationButtons; the two button rows fill it in order, so their combined child count
	 * must not exceed this.
	 */
	private static final int NO_OF_STATION_BUTTONS = 8;

	private GestureDetector gestureDetector;
	/**
	 * Shared by both station images, so a swipe on either reaches onSwipe through the
	 * SimpleGestureFilter.
	 */
	View.OnTouchListener gestureListener;
	private ViewFlipper flpStations;
	private Animation slideLeftIn;
	private Animation slideLeftOut;
	private Animation slideRightIn;
	private Animation slideRightOut;
	private StationButton[] stationButtons;
	private int stationSelected = -1;
	/**
	 * The last* values hold the index before the latest change, so setStationButtonState can put
	 * that button back to NORMAL.
	 */
	private int lastStationSelected = -1;
	private int stationPlaying = -1;
	private int lastStationPlaying = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set screen layout
		if (MainApplication.getInstance() != null && MainApplication.getInstance().screenWidth == 320 && MainApplication.getInstance().screenHeight == 480) {
			// Only an exact 320x480 screen gets the HVGA layout; any other size, or a missing
			// application instance, uses the default layout.
			setContentView(R.layout.player_hvga);
		} else {
			// Default layout
			setContentView(R.layout.player);
		}

		super.onCreate(savedInstanceState);

		// Exit if not initialised
		if (app == null || !app.initialised) {
			// Returning after finish skips all the wiring below, so fields such as stationButtons
			// and flpStations stay null.
			finish();
			return;
		}

		// Set up gesture detector
		gestureDetector = new GestureDetector(new SimpleGestureFilter(thisActivity, (SimpleGestureFilter.SimpleGestureListener) thisActivity));
		gestureListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning the detector's result means a touch it consumes is not passed on to
				// the image's own click handling.
				return gestureDetector.onTouchEvent(event);
			}
		};

		// Set up station selector
		flpStations = (ViewFlipper) this.findViewById(R.id.flpStations);
		// onSwipe uses the left pair for direction 3 and the right pair for direction 4.
		slideLeftIn = AnimationUtils.loadAnimation(thisActivity, R.anim.slide_left_in);
		slideLeftOut = AnimationUtils.loadAnimation(thisActivity, R.anim.slide_left_out);
		slideRightIn = AnimationUtils.loadAnimation(thisActivity, R.anim.slide_right_in);
		slideRightOut = AnimationUtils.loadAnimation(thisActivity, R.anim.slide_right_out);
		// The flipper alternates between these two images; each swipe calls showNext and then
		// loads the station picture into the view that became current.
		ImageView imgStation1 = (ImageView) findViewById(R.id.imgStation1);
		imgStation1.setOnClickListener(this);
		imgStation1.setOnTouchListener(gestureListener);
		ImageView imgStation2 = (ImageView) findViewById(R.id.imgStation2);
		imgStation2.setOnClickListener(this);
		imgStation2.setOnTouchListener(gestureListener);

		// Set up station buttons
		stationButtons = new StationButton[NO_OF_STATION_BUTTONS];
		LinearLayout lytStationsRow1 = (LinearLayout) findViewById(R.id.lytStationsRow1);
		LinearLayout lytStationsRow2 = (LinearLayout) findViewById(R.id.lytStationsRow2);
		int idx = 0;
		// Row 1 fills indices from 0 and row 2 continues after row 1's count; with four buttons
		// per row that gives 0-3 and 4-7.
		for (idx = 0; idx < lytStationsRow1.getChildCount(); idx++) {
			stationButtons[idx] = (StationButton) lytStationsRow1.getChildAt(idx);
			stationButtons[idx].setOnClickListener(onClickListener);
		}
		for (idx = 0; idx < lytStationsRow2.getChildCount(); idx++) {
			stationButtons[lytStationsRow1.getChildCount() + idx] = (StationButton) lytStationsRow2.getChildAt(idx);
			stationButtons[lytStationsRow1.getChildCount() + idx].setOnClickListener(onClickListener);
		}
		// Buttons without a matching station
		for (idx = stationButtons.length - 1; idx > app.initFeed.stationItems.size() - 1; idx--) {
			stationButtons[idx].setState(StationButton.DISABLED);
		}

		// Popup message
		if (this.shouldDisplayPopup()) {
			// shouldDisplayPopup also stores the message id, so a given popup is shown once per
			// id.
			showDialogOnUIThread(DIALOG_INITIAL_POPUP_ID);
		}

		// Set the station selected/playing
		if (!app.isPlaying()) {
			// With nothing playing, the displayed station resets to app.stationId; while playing,
			// the image keeps the station last shown.
			app.stationImageId = app.stationId;
		}
		stationSelected = app.initFeed.getCurrentStationIdx(app.stationImageId);
		// Selected and playing start equal, so the starting button is marked PLAYING rather than
		// HIGHLIGHT.
		stationPlaying = stationSelected;
		app.playoutFeedManager.setCurrentFeedIdx(stationPlaying);
		// Clearing the last indices makes setStationButtonState mark only the starting station
		// (PLAYING).
		lastStationSelected = -1;
		lastStationPlaying = -1;
		setStationImage((ImageView) flpStations.getCurrentView(), app.stationImageId);
		// Marker 0 is the off index here: with station 3 selected, marker 3 turns active and
		// marker 0 inactive; with station 0, only marker 0 is set.
		setStationPageMark(stationSelected, 0);
		setStationButtonState();
		
		app.playoutFeedManager.init(handler, app.initFeed.getStations());

		// Set the number of new podcasts
		if (app.initFeed.settingsItem.newPodcasts > 0) {
			TextView txtNewPodcasts = (TextView) this.findViewById(R.id.txtNewPodcasts);
			txtNewPodcasts.setVisibility(TextView.VISIBLE);
			if (app.initFeed.settingsItem.newPodcasts < 100) {
				// Counts under 100 get two spaces on each side and larger counts one, e.g. "  7  "
				// versus " 120 ".
				txtNewPodcasts.setText("  " + app.initFeed.settingsItem.newPodcasts + "  ");
			} else {
				txtNewPodcasts.setText(" " + app.initFeed.settingsItem.newPodcasts + " ");
			}
		}

		// Both event feeds are started explicitly by playStation or update() and are stopped again
		// in update() when they notify.
		app.eventFeed.setUpdateInterval(-1);
		app.eventFeed.setMaxLoadErrors(3);
		app.eventFeed.addObserver(this);

		app.instreamEventFeed.setUpdateInterval(-1);
		app.instreamEventFeed.setMaxLoadErrors(3);
		app.instreamEventFeed.addObserver(this);

		app.monitor.addObserver(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Sent on every onStart, including returns from the screens opened below.
		app.sendAnalyticsEvent("Clicks", "Pages", "mainPage", 0);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// The null checks let this run even when onCreate returned early.
		super.onDestroy();

		// Stop observing for changes
		if (app != null && app.monitor != null) {
			app.monitor.deleteObserver(this);
		}

		if (app != null && app.playoutFeedManager != null) {
			app.playoutFeedManager.deleteObserver(this);
		}

		if (app != null && app.eventFeed != null) {
			app.eventFeed.stopFeed();
			app.eventFeed.deleteObserver(this);
		}

		if (app != null && app.instreamEventFeed != null) {
			app.instreamEventFeed.stopFeed();
			app.instreamEventFeed.deleteObserver(this);
		}
	}

	@Override
	protected void onPause() {
		// Pairs with start() in onResume, so the playout feeds only run while the screen is in
		// front.
		app.playoutFeedManager.stop();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The observer is added before the feeds start, or a feed that loads
		// at once notifies its now-playing item before anyone listens and the text stays empty.
		app.playoutFeedManager.addObserver(this);
		app.playoutFeedManager.start();
		// Set My Account button up
		if (app.initFeed.userId != -1) {
			setHeaderButtonState(ACCOUNT_BUTTON, View.VISIBLE);
		} else {
			setHeaderButtonState(ACCOUNT_BUTTON, View.GONE);
		}
		TextView txtOnNow = (TextView) this.findViewById(R.id.txtOnNow);
		// Puts the inherited nowPlayingText back into the view; the null check covers layouts
		// without txtOnNow.
		if (txtOnNow != null) txtOnNow.setText(nowPlayingText);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.d(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ")");
		switch (requestCode) {

			case 3 :
				Log.d(TAG, "MainApplication.LOGIN_PAGE");
				// A cancelled login puts back the station that playStation saved in
				// app.lastStation.
				if (resultCode == RESULT_CANCELED) {
					Log.d(TAG, "resultCode == RESULT_CANCELED");
					app.currentStation = app.lastStation; // New station not
															// authorised
				}
				break;
			case 5 :
				// Request code 5 is the one used by onAccountHeaderButtonListener; a
				// saved-settings result is only logged.
				if (resultCode == RESULT_SAVED_SETTINGS_OK) {
					Log.d(TAG, "resultCode == RESULT_SAVED_SETTINGS_OK");
				}
				break;
		}

	}

	/**
	 * Override default onKeyDown handler (which is called when the hardware key
	 * is pressed)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean handled = false;

		// While a stream plays, Back falls through to the parent handler instead of exiting.
		if (keyCode == KeyEvent.KEYCODE_BACK && !app.isPlaying()) {
			// Back button - only exit the app if no stream is playing
			app.exit();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;

	}

	public void onPodcastsButtonListener(View v) {

		Intent myIntent = new Intent(this, PodcastsActivity.class);
		// Request codes 6, 7 and 8 here, and 2 in playStation, have no case in onActivityResult,
		// so their results are ignored.
		this.startActivityForResult(myIntent, 6);

	}

	public void onContactUsButtonListener(View v) {

		Intent myIntent = new Intent(this, ContactUsActivity.class);
		this.startActivityForResult(myIntent, 7);

	}
	
	@Override
	public void onMoreAppsHeaderButtonListener(View v) {

		Intent myIntent = new Intent(this, MoreAppsActivity.class);
		this.startActivityForResult(myIntent, 8);

	}

	@Override
	public void onAccountHeaderButtonListener(View v) {

		Intent myIntent = new Intent(this, AccountActivity.class);
		this.startActivityForResult(myIntent, 5);

	}

	// Station selector gestures
	@Override
	public void onSwipe(int direction) {

		// Direction 3 moves to the next station and 4 to the previous; any other value is ignored.
		// Both call showNext because the two images alternate whichever way the slide goes.
		switch (direction) {
			case 3 :
				flpStations.setInAnimation(slideLeftIn);
				flpStations.setOutAnimation(slideLeftOut);
				flpStations.showNext();
				// Only the selection moves; stationPlaying stays, so with station 2 playing and
				// selected, a swipe to 3 highlights 3 and leaves 2 PLAYING, since last selected
				// equals playing and is not reset.
				lastStationSelected = stationSelected;
				app.stationImageId = app.initFeed.getNextStationId(app.stationImageId);
				stationSelected = app.initFeed.getCurrentStationIdx(app.stationImageId);
				setStationButtonState();
				setStationImage((ImageView) flpStations.getCurrentView(), app.stationImageId);
				setStationPageMark(app.initFeed.getCurrentStationIdx(app.stationImageId), lastStationSelected);
				// The feed index follows the selection, so the now-playing text shows the browsed
				// station, not the one playing.
				app.playoutFeedManager.setCurrentFeedIdx(stationSelected);
				setNowPlayingText(app.playoutFeedManager.getCurrentFeed());
				break;
			case 4 :
				flpStations.setInAnimation(slideRightIn);
				flpStations.setOutAnimation(slideRightOut);
				flpStations.showNext();
				lastStationSelected = stationSelected;
				app.stationImageId = app.initFeed.getPreviousStationId(app.stationImageId);
				stationSelected = app.initFeed.getCurrentStationIdx(app.stationImageId);
				setStationButtonState();
				setStationImage((ImageView) flpStations.getCurrentView(), app.stationImageId);
				setStationPageMark(app.initFeed.getCurrentStationIdx(app.stationImageId), lastStationSelected);
				app.playoutFeedManager.setCurrentFeedIdx(stationSelected);
				setNowPlayingText(app.playoutFeedManager.getCurrentFeed());
				break;
		}

	}

	// Play button
	@Override
	public void onClick(View v) {
		// Plays whichever station image is shown, i.e. app.stationImageId.
		playStation();
	}

	// Station buttons
	protected View.OnClickListener onClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			// The button's tag holds a station id; a tag that matches no station makes the tap do
			// nothing. stationSelected itself is only updated if playStation gets as far as
			// playing.
			if (app.initFeed.getStation((String) v.getTag()) != null) {
				lastStationSelected = stationSelected;
				app.stationImageId = (String) v.getTag();
				setStationImage((ImageView) flpStations.getCurrentView(), app.stationImageId);
				setStationPageMark(app.initFeed.getCurrentStationIdx(app.stationImageId), lastStationSelected);
				playStation();
			}
		}
	};

	private void setStationImage(ImageView imgStation, String stationId) {
		// The drawable is found by the name "abs_home_main_image_" plus the station id;
		// getIdentifier returns 0 when no such drawable exists.
		imgStation.setImageResource(getResources().getIdentifier("abs_home_main_image_" + stationId, "drawable", getPackageName()));
	}

	private void setStationPageMark(int idxOn, int idxOff) {
		LinearLayout lytPageMarkers = (LinearLayout) findViewById(R.id.lytPageMarkers);
		// Marker children are indexed by station position, the same as stationButtons.
		ImageView imgMark = (ImageView) lytPageMarkers.getChildAt(idxOn);
		imgMark.setImageResource(R.drawable.abs_general_page_control_active);
		if (idxOn != idxOff) {
			imgMark = (ImageView) lytPageMarkers.getChildAt(idxOff);
			imgMark.setImageResource(R.drawable.abs_general_page_control_inactive);
		}
	}

	private void setStationButtonState() {
		Log.e(TAG, "stationPlaying: " + stationPlaying);
		Log.e(TAG, "stationSelected: " + stationSelected);
		Log.e(TAG, "app.initFeed.stationItems.size(): " + app.initFeed.stationItems.size());
		// PLAYING wins over HIGHLIGHT. Previous buttons go back to NORMAL only if they are neither.
		// For example, playing 2, selected 4 and last selected 3 get PLAYING, HIGHLIGHT and NORMAL.
		if (stationPlaying < app.initFeed.stationItems.size() && stationSelected < app.initFeed.stationItems.size()) {
			// Nothing changes when either index reaches the station count; a value of -1 is
			// checked on each line.
			if (stationPlaying != -1) stationButtons[stationPlaying].setState(StationButton.PLAYING);
			if (stationSelected != -1 && stationPlaying != stationSelected) stationButtons[stationSelected].setState(StationButton.HIGHLIGHT);
			if (lastStationPlaying != -1 && lastStationPlaying != stationPlaying && lastStationPlaying != stationSelected) stationButtons[lastStationPlaying].setState(StationButton.NORMAL);
			if (lastStationSelected != -1 && lastStationSelected != stationPlaying && lastStationSelected != stationSelected) stationButtons[lastStationSelected].setState(StationButton.NORMAL);
		}
	}

	// Play station
	private void playStation() {

		// Kept so a cancelled login can restore it. currentStation is replaced before the login
		// and location checks; a failed location check restores it at once.
		app.lastStation = app.currentStation;
		// When getStation gives null, currentStation is left null and nothing else happens.
		app.currentStation = app.initFeed.getStation(app.stationImageId);

		if (app.currentStation != null) {
			// Check whether the user is logged in
			if ((app.initFeed.userId == -1) && app.currentStation.getAttribute("loginRequired") != null && app.currentStation.getAttribute("loginRequired").equalsIgnoreCase("yes")) {
				// User not logged in and the current station require login...
				// obtain login now
				this.showDialog(DIALOG_STATION_LOGIN_ID);
			} else {
				// Check whether the user is within a valid geolocation
				if (app.currentStation.getAttribute("hideIfLocationUnknown") != null && app.currentStation.getAttribute("hideIfLocationUnknown").equalsIgnoreCase("true")) {
					// Only stations with hideIfLocationUnknown "true" are checked. A location
					// outside the polygon shows the blocked dialog and leaves the button state unchanged.
					String locationPolygon = app.currentStation.getAttribute("locationPolygon");
					if (!Utils.isLocationInPolygon(app.currentLocation, locationPolygon)) {
						// Unknown user location...
						this.showDialog(DIALOG_STATION_BLOCKED_ID);
						// The dialog has its title, so the station playing stays current.
						app.currentStation = app.lastStation;
						return;
					}
				}
				// Station is logged in and, if necessary, within valid
				// geolocation... play the station
				app.eventFeed.stopFeed();
				// The event feed restarts at time 0 for the new station; update() later reloads it
				// at the time carried in the stream metadata.
				app.eventFeed.setUrl(APIManager.getEventUrl(app.currentStation.getAttribute("id"), 0));
				app.eventFeed.startFeed();
				// The old playing index is saved before the new one is set, and selected is made
				// equal to it. With 1 playing and 4 tapped, button 4 becomes PLAYING and button 1
				// NORMAL, as does the previous selection if it differs from both.
				lastStationPlaying = stationPlaying;
				stationPlaying = app.initFeed.getCurrentStationIdx(app.stationImageId);
				app.playoutFeedManager.setCurrentFeedIdx(stationPlaying);
				stationSelected = stationPlaying;
				setStationButtonState();
				Intent myIntent = new Intent(this, EventActivity.class);
				// Request code 2 has no case in onActivityResult.
				myIntent.putExtra("StartStreaming", true);
				this.startActivityForResult(myIntent, 2);
			}
		}

	}

	// Display pop-up message if required
	private boolean shouldDisplayPopup() {
		String popupMessageId = app.initFeed.popupMessageId;
		String lastPopupMessageId = app.settings.getString("LastPopupMessageId");
		boolean isPopupDisplay = false;
		if (app.initFeed.popupMessage != null) {
			// Shown when a popup message exists and its id differs, ignoring case, from the stored
			// one; the id is saved before showing, so the same id is not shown again on the next
			// launch.
			if (lastPopupMessageId == null || !lastPopupMessageId.equalsIgnoreCase(popupMessageId)) {
				app.settings.set("LastPopupMessageId", popupMessageId);
				app.settings.save();
				isPopupDisplay = true;
			}
		}
		return isPopupDisplay;
	}

	/*
	 * OBSERVABLE CALLBACK Called when a watched feed(s) has changed. Generally,
	 * observables pass themselves as the observable object.
	 */
	@Override
	public void update(Observable observable, Object data) {

		super.update(observable, data);
		Log.d(TAG, "update()");

		if (observable == app.monitor) {
			Log.d(TAG, "observable == app.monitor");
			// The monitor sends either a String of stream metadata or a Boolean network flag;
			// other types are ignored.
			if (data.getClass() == String.class) {
				String metadata = (String) data;
				Log.d(TAG, "Metadata changed [" + metadata + "]");

				// Parse the stream metadata
				HashMap<String, String> metadataMap = parseMetaData(metadata);
				String time = metadataMap.get("time");
				String durationMilliseconds = metadataMap.get("durationMilliseconds");
				String insertionType = metadataMap.get("insertionType");
				String adswizzMetadata = metadataMap.get("adswizzMetadata");

				// Ad-insertion fields take priority: when all three are present the instream feed
				// is reloaded; otherwise a parsable time reloads the event feed at that time. An
				// unparsable time is dropped and currentEventTime keeps its old value, since
				// parseInt throws before the assignment.
				if (durationMilliseconds != null && insertionType != null && adswizzMetadata != null) {
					app.instreamEventFeed.stopFeed();
					app.instreamEventFeed.setUrl(APIManager.getInstreamUrl(app.currentStation.getAttribute("id"), durationMilliseconds, insertionType, adswizzMetadata, app.initFeed.userId,
							app.highQuality ? "HQ" : "SQ", app.currentLocation));
					app.instreamEventFeed.startFeed();
				} else if (time != null) {
					try {
						app.currentEventTime = Integer.parseInt(time);
						app.eventFeed.stopFeed();
						app.eventFeed.setUrl(APIManager.getEventUrl(app.currentStation.getAttribute("id"), app.currentEventTime));
						app.eventFeed.startFeed();
					} catch (NumberFormatException e) {
					}
				}

			} else if (data.getClass() == Boolean.class) {
				boolean networkIsWifi = ((Boolean) data).booleanValue();
				// Only downgrades: leaving Wi-Fi with high quality on turns it off and restarts
				// streaming; returning to Wi-Fi does not restore it.
				if (!networkIsWifi && app.highQuality) {
					app.highQuality = false;
					app.initStreaming();
				}

			}
		} else if (observable == app.eventFeed) {
			// Each notification stops the feed that sent it; playStation and the metadata branch
			// above start the feeds again.
			app.eventFeed.stopFeed();
		} else if (observable == app.instreamEventFeed) {
			app.instreamEventFeed.stopFeed();
		} else if (observable == app.playoutFeedManager) {
			// data from the playout manager is cast to PlayoutFeed and passed on for the
			// now-playing text.
			setNowPlayingText((PlayoutFeed)data);
		}
	}
	

}
