/*
 * Drives app start-up. It waits for a network, loads the remote config, sets up the app and the
 * API settings, finds the device location, then loads the init feed to choose between the sign-in
 * form and the player. The loading runs on a background thread started by init(), while location
 * requests and view changes are posted to the UI thread. Every location path (fix, skip, timeout
 * or failure) ends in handleLocationUpdate(), which starts the init feed, and update() handles its
 * reply.
 */
package com.bratebex.absolutelistenbase;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bratebex.absolutelistenbase.utils.APIManager;
import com.renvolia.utils.Config;
import com.renvolia.utils.Installation;
import com.renvolia.utils.Utils;
import com.renvolia.utils.ViewManager;

import java.util.Observable;
import java.util.Observer;

public class IntroActivity extends AIMRadioActivity implements Observer{
	private static final String TAG = IntroActivity.class.getSimpleName();
	private static final String CONFIG_URL = "http://config.example/startup/listen/android_config_6_2.xml";
	private static final int MAX_GPS_FIX_ATTEMPTS = 30;
	private static final int WAIT_FOR_WIFI_TIME = 10000;
	private static final int WAIT_FOR_WIFI_INTERVAL = 2000;

	private ProgressBar prgLoading = null;
	
	protected String stationId = "";
	protected String appName = "";
	protected int defaultConfigResourceId = R.raw.android_config_6_2;
	
	private Intent playerActivityIntent = null;
	
	protected Class introStationClass = null;

	/* Lifecycle methods */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.initConfig();

		setContentView(R.layout.intro);
		TextView tvVersionName = (TextView) findViewById(R.id.txtVersion);
		tvVersionName.setText("v" + Utils.getVersionName(getApplicationContext(), this.getClass()));

		// set up the indeterminate progress loading view
		this.prgLoading = (ProgressBar)findViewById(android.R.id.progress);

		this.playerActivityIntent = new Intent(this, PlayerActivity.class);
		
		// A later launch after start-up has already finished skips all loading and goes straight
		// to PlayerActivity.
		if (this.app.initialised == false) {
			this.app.setScreenSize(getWindowManager().getDefaultDisplay());
			this.init();		// Loading any external config
		}
		else {
			startActivity(this.playerActivityIntent);
			finish();			
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Do we need to skip the next section
		if (this.app.justRegistered == true) {
			this.app.justRegistered = false;
			switchToNextActivity();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder;
		switch (id) {
		case DIALOG_GPS_CONNECTING_ID:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.gps_connecting_title_text));
			builder.setMessage(getString(R.string.gps_connecting_text));
			// Not cancellable, so the dialog only goes away through Skip or through
			// handleLocationUpdate() dismissing it on another location path.
			builder.setCancelable(false);
			builder.setPositiveButton("Skip", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Toast.makeText(IntroActivity.this.thisActivity, getText(R.string.gps_location_unknown_text), Toast.LENGTH_SHORT).show();
					handleLocationUpdate();
				}
			});
			dialog = builder.create(); 
			break;
		case DIALOG_SD_ERROR_ID:
			builder = new AlertDialog.Builder(this);
			builder.setTitle("Error");
			builder.setMessage("The SD card is not currently accessible. The application will now exit.");
			builder.setCancelable(false);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Calls clean(true) and then ends the whole process, not just this activity.
					clean(true);
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			});
			dialog = builder.create(); 
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/* Button listeners */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// When app.playing is set, back only calls clean(false) and lets the default handling
			// run; otherwise clean(true) is followed by killing the process. In both cases the key
			// is still passed to the superclass.
			if (this.app.playing == true) {
				clean(false);
			} else {
				clean(true);
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}
		return super.onKeyDown(keyCode,  event);
	}
	
	public void onSignInButtonListener(View v) {
    	EditText edtEmailAddress = (EditText) findViewById(R.id.edtEmailAddress);
    	EditText edtPassword = (EditText) findViewById(R.id.edtPassword);
		String strEmailAddress = edtEmailAddress.getText().toString();
		if (strEmailAddress.length() == 0) {
			Toast.makeText(this, getString(R.string.join_now_email_error_text), Toast.LENGTH_SHORT).show();
		}
		else {
			String strPassword = edtPassword.getText().toString();
			if (strPassword.length() == 0) {
				Toast.makeText(this, getString(R.string.join_now_password_error1_text), Toast.LENGTH_SHORT).show();
			}
			else {
				// The login URL carries app.currentLocation as well as the credentials; it can be
				// null, for example after the GPS fix limit is reached.
				this.startFeeds(APIManager.getLoginUrl(this.app.currentLocation, strEmailAddress, strPassword));
				this.prgLoading.setVisibility(View.VISIBLE);
			}
		}
	}

	public void onJoinNowButtonListener(View v) {
		// Request code 4 matches join-now on the other screens; this screen is not finished, so it
		// can resume when RegisterActivity closes.
		startActivityForResult(new Intent(this, RegisterActivity.class), 4);
	}

    public void onRemindMeLaterButtonListener(View v) {
    	this.switchToNextActivity();
    }

	/* App initialisation methods */
	private void init() {
		// Runs off the UI thread because it sleeps while waiting for a network and loads the
		// config.
		new Thread() {  
			public void run() {
				// Full check for network connectivity
				int nCount = 0;
				// Checks at most 5 times with a 2000 ms sleep after each failed check, so it waits
				// about 10 s before the final check below; an interrupted sleep just moves on to
				// the next check.
				while (nCount < 5) {
					if (Utils.isNetworkConnected(thisActivity) == true) {
 						break;
					}
					try {
						sleep(WAIT_FOR_WIFI_INTERVAL);
					} catch (InterruptedException e) {
						// Ignore this exception
					}
					nCount++;
				}
				if (Utils.isNetworkConnected(thisActivity) == false) {
					// Can't get the config file, can't run
					showDialogOnUIThread(DIALOG_FATAL_NETWORK_ERROR_ID);
				}
				else {
					app.config = new Config();
					// Loads the config from the remote URL and also passes the bundled raw
					// resource id; every getValue() lookup in this class reads from this object.
					app.config.load(getApplicationContext(), CONFIG_URL, defaultConfigResourceId);
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(thisActivity);
			    	if (settings != null) {
			    		SharedPreferences.Editor editor = settings.edit();
			    		String acraEnable = app.config.getValue("misc", "acraEnable");
			    		// Values match case-insensitively, so "TRUE" also enables the flag; the
			    		// handled-exceptions setting is only read once the acra.enable preference
			    		// has been turned on.
			    		if ((acraEnable != null) && acraEnable.equalsIgnoreCase("true")) {
			    			Log.e(TAG, "Enable ACRA");
				    		editor.putBoolean("acra.enable", true);
				    		editor.commit();	    			    			
				    		// Check for send handled exceptions flag
				    		String acraSendHandledExceptions = app.config.getValue("misc", "acraSendHandledExceptions");
				    		if ((acraSendHandledExceptions != null) && acraSendHandledExceptions.equalsIgnoreCase("true")) {
				    			Utils.sendHandledExceptions = true;
				    		}
			    		}
			    	}
			    	// Set up the application
			    	app.setSocketStreamingDevices();
					// app.init() receives the values set by an initConfig() override; the appId
					// lookup below keys on app.stationId after this call.
					app.init(appName, stationId, introStationClass);
					// Set up the APIManager settings
					APIManager.setApiUrl(app.config.getValue("urls", "listenApiUrl"));
					APIManager.setAppId(app.config.getValue(app.stationId, "appId"));
					// The API URL, app id and device id are all set before
					// requestLocationUpdate(), because every location path ends in
					// handleLocationUpdate(), which builds the init URL through APIManager.
					APIManager.setDeviceId(Installation.id(getApplicationContext()));
					// Update the user's location to see if we are in the UK
					requestLocationUpdate();
				}
			}
		}.start();
	}
	/**
	 * Shared end point of every location path. It removes both listeners so no later fix calls it
	 * again, dismisses the connecting dialog, reads any saved userId and starts the init feed with
	 * the current location, which may be null.
	 */
	private void handleLocationUpdate() {
		Log.e(TAG, "handleLocationUpdate()");
		if (locationListener != null) {
			this.locationManager.removeUpdates(this.locationListener);
		}
		if (this.gpsListener != null) {
			this.locationManager.removeGpsStatusListener(this.gpsListener);
		}
		this.dismissDialogOnUIThread(DIALOG_GPS_CONNECTING_ID);
		// Check to see if we have previously logged in.
		this.app.initFeed.userId = this.app.settings.getInt("userId");
		// Load the feeds
		this.startFeeds(APIManager.getInitUrl(this.app.currentLocation, this.app.initFeed.userId)); 
	}

	private void requestLocationUpdate() {
		this.locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		Location lastLocation = null;
		// The network provider's last location is only tried when a GPS provider exists and gave
		// no last location; without a GPS provider, lastLocation stays null.
		if (this.locationManager.getProvider(LocationManager.GPS_PROVIDER) != null) {
			// Set up location manager to get the current location
			lastLocation = this.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			// Fall back on network if we can't get a GPS location
			if ((this.locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null) && (lastLocation == null)) {
				lastLocation = this.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
		}
		
		String strRestrictHQAudioToPolygon = this.app.config.getValue("misc", "restrictHQAudioToPolygon");
		// A last location inside the configured polygon is used at once and no updates are
		// requested; a location outside it is not stored, and the code falls through to requesting
		// updates.
		if ((lastLocation != null) && Utils.isLocationInPolygon(lastLocation, strRestrictHQAudioToPolygon)) {
			this.app.currentLocation = lastLocation;
			handleLocationUpdate();
		}
		else {
			Log.e(TAG, "Location unknown or not in UK");
			if ((this.locationManager.getProvider(LocationManager.GPS_PROVIDER) == null) && (this.locationManager.getProvider(LocationManager.NETWORK_PROVIDER) == null)) {
				// If both services are turned off do not request the location
				ViewManager.setToastMessage(this.thisActivity, "Can't access location");
				handleLocationUpdate();						
			}
			else {
				this.locationListener = new LocationListener() {
					public void onLocationChanged(Location location) {
						Log.e(TAG, "onLocationChanged(" + location.getProvider() + ")");
						if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
							// Only accept a network location inside the polygon, or when GPS is disabled
							Log.e(TAG, "location.getProvider().equals(LocationManager.NETWORK_PROVIDER)");
							String strRestrictHQAudioToPolygon = app.config.getValue("misc", "restrictHQAudioToPolygon");
							// A network fix is taken if it lies inside the polygon or if GPS is
							// switched off; otherwise it is ignored, and the listener keeps
							// waiting for a GPS fix or for the satellite-event limit.
							if (Utils.isLocationInPolygon(location, strRestrictHQAudioToPolygon) || (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) == false)) {
								app.currentLocation = location;
								handleLocationUpdate();
							}
						}
						else {
							Log.e(TAG, "location.getProvider().equals(LocationManager.NETWORK_PROVIDER) == false");
							app.currentLocation = location;
							handleLocationUpdate();
						}
					}
					public void onProviderEnabled(String provider) {
					}
					public void onProviderDisabled(String provider) {
					}
					public void onStatusChanged(String provider, int status, Bundle extras) {
					}
				};
				// The requests run on the UI thread, so the fallback is caught there.
				this.thisActivity.runOnUiThread(
					new Runnable() {
						public void run() {
							try {
								// The status listener is added before the update requests so that
								// satellite events count toward MAX_GPS_FIX_ATTEMPTS; an exception
								// from any of these calls skips location and goes straight on to
								// the init feed.
								IntroActivity.this.locationManager.addGpsStatusListener(gpsListener);

								IntroActivity.this.locationManager.requestLocationUpdates(
										LocationManager.GPS_PROVIDER,
										0, 0, locationListener);
								
								IntroActivity.this.locationManager.requestLocationUpdates(
										LocationManager.NETWORK_PROVIDER,
										0, 0, locationListener);
		
								showDialogOnUIThread(DIALOG_GPS_CONNECTING_ID);
							} catch (Exception e) {
								ViewManager.setToastMessage(IntroActivity.this.thisActivity, "Can't access GPS location");
								handleLocationUpdate();						
							}
						}
					});
			}
		}
	}
	private LocationManager locationManager = null;
	private LocationListener locationListener = null;
	/**
	 * Counts satellite status events rather than failed fixes, and nothing in this class resets
	 * it.
	 */
	private int gpsFixAttempts = 0;
	private GpsStatus.Listener gpsListener = new GpsStatus.Listener() {
		public void onGpsStatusChanged(int event) {
			switch(event){
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
				// Events 1 to 30 raise the counter from 0 to 30; the 31st event finds it at 30 and
				// gives up, clearing currentLocation before moving on.
				if (IntroActivity.this.gpsFixAttempts < IntroActivity.MAX_GPS_FIX_ATTEMPTS) {
					IntroActivity.this.gpsFixAttempts++;
				}
				else {
					// Unable to get the GPS location, so carry on without a location
					ViewManager.setToastMessage(IntroActivity.this.thisActivity, "Can't get GPS fix");
					IntroActivity.this.app.currentLocation = null;
					handleLocationUpdate();						
				}
				break;
			}
		}
	};
	
	/**
	 * Empty hook called first in onCreate(). Subclasses override it to set stationId, appName,
	 * defaultConfigResourceId and introStationClass, which init() later passes to config loading
	 * and app.init().
	 */
	protected void initConfig() {
	}

	@Override
	public void update(Observable observable, Object data) {
		super.update(observable, data);
		if (observable == this.app.initFeed) {
			this.app.initFeed.stopFeed();
			this.app.initFeed.deleteObservers();
			// The station is looked up by id before the data check; a null result is handled later
			// in switchToNextActivity().
			this.app.currentStation = this.app.initFeed.getStation(this.app.stationId);
			if (this.app.initFeed.hasDataLoaded()) {
				this.thisActivity.runOnUiThread(
					new Runnable() {
						// With data loaded, an error flag shows a toast and keeps the user here, a
						// userId other than -1 is saved and skips sign-in, and -1 reveals the
						// login form.
						public void run() {
							prgLoading.setVisibility(View.INVISIBLE);
							if (app.initFeed.error == true) {
								Toast.makeText(thisActivity, errorMessage(data, app.initFeed.toastMessage), Toast.LENGTH_LONG).show();
							}
							else if (app.initFeed.userId != -1) {
								app.settings.set("userId", app.initFeed.userId);
			    	    		app.settings.save();
								switchToNextActivity();
							}
							else {
								showLoginInfo();
							}
						}
					}
				);
			} else {
				// A feed that stopped without data is treated as fatal, unlike a feed that loaded
				// but set its error flag.
				showDialogOnUIThread(DIALOG_FATAL_NETWORK_ERROR_ID);
			}
		}
	}
	
	private void showLoginInfo() {
		final ImageView imgStationLogo1 = (ImageView)this.findViewById(R.id.imgStationLogo1);
		ImageView imgStationLogo2 = (ImageView)this.findViewById(R.id.imgStationLogo2);
		
		int nLogoAnimStartYCoord = imgStationLogo1.getTop();
		int nLogoAnimEndYCoord = imgStationLogo2.getTop();
		
		// Moves the first logo up by the gap between the two logos' tops: for example, tops of 400
		// and 120 give a shift of -280 px over 750 ms, so it ends where the second logo sits.
		Animation anim = new TranslateAnimation(0, 0, 0, 0 - ((float) (nLogoAnimStartYCoord - nLogoAnimEndYCoord)));
		anim.setDuration(750);
		anim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation arg0) {
				// Animation complete
				imgStationLogo1.setVisibility(View.GONE);
				RelativeLayout vwLogin = (RelativeLayout)IntroActivity.this.findViewById(R.id.lytLogin);
				vwLogin.setVisibility(View.VISIBLE);
				
				TextView tvVersionName = (TextView) findViewById(R.id.txtVersion);
				tvVersionName.setVisibility(View.GONE);
			}
			public void onAnimationRepeat(Animation arg0) {
			}
			public void onAnimationStart(Animation arg0) {
			}
		});
		imgStationLogo1.startAnimation(anim);
		this.prgLoading.setVisibility(View.INVISIBLE);
	}
	
	private void switchToNextActivity() {
		// hasValue() is checked first because getValue() can return null and equalsIgnoreCase() is
		// called on its result.
		if (app.config.hasValue("misc", "enableWifiStreamingOnAllDevices") && app.config.getValue("misc", "enableWifiStreamingOnAllDevices").equalsIgnoreCase("true")) {
			app.enableWifiStreamingOnAllDevices = true;
		}
		if (app.initFeed.userId != -1) {
			// Check to see if the user is on wifi and in the UK. If so, check to see if 
			// the user has specifically opted out of using hq audio. If they haven't
			// then stream in high quality
			String strRestrictHQAudioToPolygon = app.config.getValue("misc", "restrictHQAudioToPolygon");
			if (Utils.isNetworkWiFi(getApplicationContext()) && Utils.isLocationInPolygon(app.currentLocation, strRestrictHQAudioToPolygon)) {
				// Use the user's stored choice if there is one
				if (app.settings.contains("HighQuality")) {
					app.highQuality = app.settings.getBoolean("HighQuality");
				}
				else {
					// Default is high quality
					app.highQuality = true;
				}
			}
			else {
				// Off Wi-Fi or outside the polygon, quality is forced low and any stored
				// HighQuality choice is ignored.
				app.highQuality = false;				
			}
		}
		else {
			// Not logged in, so streaming is low quality
			app.highQuality = false;
		}
		app.configureAnalytics(app.initFeed.adCallItem.googleAnalyticsId, app.initFeed.adCallItem.flurryAnalyticsId);
		if (app.currentStation == null) {
			Utils.handleAcraException(new Exception("Can't find station item for " + this.app.stationId));
			// When the configured station id is missing from the feed, the exception is reported
			// and the first station (index 0) is used instead.
			app.currentStation = this.app.initFeed.getStation(0);
			if (app.currentStation == null) {
				// We still can't find a station, so we really can't carry on.
				app.exit();
			}
		}
		startActivity(this.playerActivityIntent);
		finish();
	}
	
	/* Feed handling */
	private void startFeeds(String feedUrl) {
		this.app.initFeed.stopFeed();
		this.app.initFeed.addObserver(this.thisActivity);
		this.app.initFeed.setUpdateInterval(-1);
		this.app.initFeed.setMaxLoadErrors(3);
		this.app.initFeed.setUrl(feedUrl);
		this.app.initFeed.startFeed();
	}
}
