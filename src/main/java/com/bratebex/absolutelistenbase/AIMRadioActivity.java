/*
 * Base screen for the radio player: on creation it sets the station header logo, finds the shared
 * now-playing, buffering and play/stop views, and adds the ad chosen by the init feed (a Google
 * ads banner, an AdServerView or a plain WebView) to the advert layout. onResume and onPause then
 * keep the header buttons, player icon, ad refresh interval and cached now-playing text in step
 * with the application's player state. It also builds and refreshes the shared alert dialogs by
 * id, handles back and header-button navigation through the app's activity history, and parses
 * stream metadata into a small map. Most callbacks are no-op hooks that subclasses override.
 */
package com.bratebex.absolutelistenbase;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratebex.absolutelistenbase.data.EPGItem;
import com.bratebex.absolutelistenbase.data.PlayoutFeed;
import com.bratebex.absolutelistenbase.data.PlayoutItem;
import com.adserver.adview.AdServerView;
import com.adserver.adview.AdServerViewCore;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.renvolia.utilsplayer.StreamingApplication;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements AdListener and Observer with empty bodies, so subclasses override only the callbacks
 * they need.
 */
public class AIMRadioActivity extends Activity implements AdListener, Observer  {
	private static final String TAG = AIMRadioActivity.class.getSimpleName();
	/**
	 * Set in onCreate; every later method dereferences it, so they assume onCreate has run.
	 */
	protected MainApplication app;
	protected AIMRadioActivity thisActivity = this;
    protected Handler handler = new Handler();
    /**
     * Non-null only when the init feed chose the AdServerView source and both ids were valid;
     * onResume and onPause check it.
     */
    protected AdServerView adServerView = null;
    /**
     * Refresh interval read from the ad view at creation; onPause sets the view's update time to 0
     * and onResume puts this value back.
     */
    protected int adServerViewUpdateInterval = 0;
    protected TextView txtOnNow;
    /**
     * Last text built by setNowPlayingText, kept so onResume can restore it to txtOnNow.
     */
    protected String nowPlayingText;
    protected ProgressBar prgBuffering;
    protected ImageButton btnPlayerPlayStop;
    
    /**
     * Result codes shared with subclasses for activity results.
     */
    protected static final int RESULT_REGISTER_OK = 1234;
    protected static final int RESULT_SAVED_SETTINGS_OK = 1235;
    protected static final int RESULT_LOGGED_OUT_OK = 1236;
	
	/**
	 * Dialog ids passed to showDialog, and dispatched on in onCreateDialog and onPrepareDialog;
	 * ids with no case there produce no dialog.
	 */
	protected static final int DIALOG_FATAL_NETWORK_ERROR_ID = 0;
	protected static final int DIALOG_GPS_CONNECTING_ID = 1;
	protected static final int DIALOG_INITIAL_POPUP_ID = 2;
	protected static final int DIALOG_DATE_ID = 3;
	protected static final int DIALOG_STATION_BLOCKED_ID = 4;
	protected static final int DIALOG_STATION_LOGIN_ID = 5;
	protected static final int DIALOG_SHARE_ID = 6;
	protected static final int DIALOG_HQ_BLOCKED_ID = 7;
	protected static final int DIALOG_SD_ERROR_ID = 8;
	protected static final int DIALOG_HQ_UNAVAILABLE_ID = 9;
	
	/**
	 * Header button codes that setHeaderButtonState maps to view ids; these are not view ids
	 * themselves.
	 */
	protected static final int BACK_BUTTON = 0;
	protected static final int CANCEL_BUTTON = 3;
	protected static final int PODCASTS_BUTTON = 4;
	protected static final int ACCOUNT_BUTTON = 6;
	protected static final int PLAY_STOP_BUTTON = 7;
	protected static final int NOW_PLAYING_BUTTON = 8;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        app = (MainApplication)getApplication();
        this.thisActivity = this;

        // Everything else in onCreate is skipped until the application reports it is initialised,
        // leaving the view fields null.
        if (app != null && app.initialised) {
            
            setImagesByStation();
            
        	// Any of these lookups may return null if the current layout lacks the view; onResume
        	// and setNowPlayingText check for that.
        	txtOnNow = (TextView) findViewById(R.id.txtOnNow);
        	prgBuffering = (ProgressBar) findViewById(R.id.prgBuffering);
        	btnPlayerPlayStop = (ImageButton) findViewById(R.id.btnPlayerPlayStop);


            // The ad source string chooses one of three ad kinds, matched without regard to case;
            // an unknown source adds no ad.
            if (app.initFeed.adCallItem != null && app.initFeed.adCallItem.source != null) {
                // set ad
                RelativeLayout lytAds = (RelativeLayout)findViewById(R.id.lytAds);
                if (lytAds != null) {
                    LinearLayout lytAdvert = (LinearLayout)lytAds.findViewById(R.id.lytAdvert);
                    if (app.initFeed.adCallItem.source.equalsIgnoreCase("admob")) {
                        // admob
                        String adMobPubId = app.initFeed.adCallItem.admobId;
                        if (adMobPubId != null) {
                            // The publisher id comes from the init feed; without it no banner is
                            // added.
                            AdView adView = new AdView(this, AdSize.BANNER, adMobPubId);
                            adView.setGravity(  Gravity.CENTER_HORIZONTAL);
                            
                            // add the ad to the UI
                            lytAdvert.addView(adView);
                            // start loading the ad in the background
                            AdRequest adRequest = new AdRequest();
                           
                            // Registers a device id for test ads before the request is sent.
                            adRequest.addTestDevice("F4C21C82A3FF66A9E6BCA78A80CD4393");
                            adView.loadAd(adRequest);
                        }
                    } else if (app.initFeed.adCallItem.source.equalsIgnoreCase("mocean")) {
                        //mocean
                        int mOceanSiteId = 15083;
                        try {
                            // Integer.parseInt throws NumberFormatException for null as well as
                            // for malformed text, so both fall back to the default.
                            mOceanSiteId = Integer.parseInt(app.config.getValue(app.stationId, "moceanSiteId")); 
                        } catch (NumberFormatException e){
                            Log.e(TAG, "NumberFormatException: " + e.getMessage());
                        }
                        int mOceanZoneId = app.initFeed.adCallItem.mOceanZoneId;
                        
                        // A value of -1 in either id means no ad view is created.
                        if (mOceanSiteId != -1 && mOceanZoneId != -1) {
                            adServerView = new AdServerView(thisActivity, mOceanSiteId, mOceanZoneId);
    
                            // Fills the advert layout; the transparent background lets the layout
                            // show through until an ad loads.
                            adServerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
                            adServerView.setBackgroundColor(Color.TRANSPARENT);
                            adServerView.setOnAdDownload(new UserAdDownload());
                            // Captured before the view is attached, for onResume to restore after
                            // each pause.
                            adServerViewUpdateInterval = adServerView.getUpdateTime();
                            
                            // add the ad to the UI
                            lytAdvert.addView(adServerView);
                        }
                    } else if (app.initFeed.adCallItem.source.equalsIgnoreCase("web")) {
                        //web
                        if (app.initFeed.adCallItem.webUrl != null) {
                            WebView webView = new WebView(this);
                            webView.setVisibility(View.VISIBLE);
                            // JavaScript is enabled so the page loaded from the feed's URL can run
                            // scripts.
                            webView.getSettings().setJavaScriptEnabled(true);
                            webView.loadUrl(app.initFeed.adCallItem.webUrl);
                            
                            // add the ad to the UI
                            lytAdvert.addView(webView);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume (" + this.getClass().getName() + ")");
        
        // The now-playing shortcut shows only while audio plays, and never on EventActivity, which
        // is the screen it opens.
        if (app.isPlaying() && (this.getClass() != EventActivity.class)) {
            setHeaderButtonState(NOW_PLAYING_BUTTON, View.VISIBLE);
        } else {
            setHeaderButtonState(NOW_PLAYING_BUTTON, View.GONE);
        }
        
    	// The icon is updated only when the button is on screen and the spinner exists in this
    	// layout.
    	if (btnPlayerPlayStop != null && btnPlayerPlayStop.getVisibility() == View.VISIBLE && prgBuffering != null) {
    		if (app.playerState == StreamingApplication.PlayerState.PLAYING) {
    			btnPlayerPlayStop.setImageResource(R.drawable.stop_button);
    			prgBuffering.setVisibility(View.GONE);
    		} else if (app.playerState == StreamingApplication.PlayerState.STOPPED || app.playerState == StreamingApplication.PlayerState.IDLE) {
    			btnPlayerPlayStop.setImageResource(R.drawable.play_button);
    			prgBuffering.setVisibility(View.GONE);
    		} else {
    			btnPlayerPlayStop.setImageResource(R.drawable.abs_general_button_blank);
    			prgBuffering.setVisibility(View.VISIBLE);
    		}
    	}
    	if (adServerView != null) {
        	adServerView.setUpdateTime(adServerViewUpdateInterval);
        }
        // Restores text built by setNowPlayingText while the screen was in the background.
        if (nowPlayingText != null && txtOnNow != null) {
            txtOnNow.setText(nowPlayingText);
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();

        if (adServerView != null) {
        	// Called after super.onPause; the update time is restored from
        	// adServerViewUpdateInterval in onResume.
        	adServerView.setUpdateTime(0);
        }
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    	// Walks the view tree from the root layout to detach drawables and child views.
    	unbindDrawables(findViewById(R.id.lyt));
    	
    	System.gc();
    }
    
    /**
     * Recursively clears each background drawable's callback, which holds a reference to its view,
     * then empties every view group depth first, children before their parent.
     */
    private void unbindDrawables(View view) {
        if (view != null) {
        	if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }
                
                // Children are removed only after the loop, because removing them earlier would
                // change getChildCount during iteration.
                try {
                	((ViewGroup) view).removeAllViews();
                } catch (UnsupportedOperationException ex) {
                	// some view groups (e.g. AdapterView) don't support removing children
                }
            }
        }
    }
   
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.layout.player_options_menu, menu);
    	return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
    	// Only the exit item is consumed; any other item returns false.
    	boolean bExit = false;
    	if (item.getItemId() == R.id.option_exit) {
    		app.exit();
    		bExit = true;
    	}
    	return bExit;
    }

    @Override 
    public boolean onKeyUp(int keyCode, KeyEvent event) { 
    	AudioManager audioManager = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    	int value = 0;
    	// Handles only the volume keys, and only when settings exist; the volume is read on key
    	// up, after the system has applied the change.
    	if (app.settings != null && (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
    		if (audioManager != null) {
    			// Reads STREAM_MUSIC, the stream the player controls, so the saved value matches
    			// what the user hears.
    			value = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    		}
    		app.settings.set("volume", value);
    		app.settings.save();
    	}
    	
		return super.onKeyUp(keyCode, event); 
    }
    
    public void onKeyBack() {
    	// Records this screen in the app's activity history only when a previous entry exists.
    	if (app.activityHistory.hasPreviousActivity()) {
    		Log.d(TAG, "app.activityHistory.hasPreviousActivity()");
    		app.activityHistory.setPreviousActivity(thisActivity);
		}
    	finish();
		// The slide-right transition must come right after finish() to replace the default
		// animation.
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
    }
    
    void createAudioControlDialog() {
        // Posted with runOnUiThread so callers on other threads can open the dialog.
        runOnUiThread(new Runnable() {
            public void run() {
                final AudioControlDialog audioControlDialog = new AudioControlDialog(thisActivity, R.layout.audio_control_dialog, app);
                audioControlDialog.show();
                audioControlDialog.setCanceledOnTouchOutside(true);
                // A transparent pixel replaces the default window background.
                audioControlDialog.getWindow().setBackgroundDrawableResource(R.drawable.abs_audio_control_transparent_pixel);
                
                // listen to app monitor
                app.monitor.addObserver(audioControlDialog);
                
                // delete observer when hiding dialog
                audioControlDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // stop listening to monitor
                        app.monitor.deleteObserver(audioControlDialog);
                    }
                });
            }
        });
    }
    
    /**
     * Lets background code show a dialog; any exception from showDialog is swallowed.
     */
    protected void showDialogOnUIThread(final int dialogID) {
    	runOnUiThread(new Runnable() {
  		  @Override
  		  public void run() {
  			try {
  				showDialog(dialogID);
  			} catch (Exception e) { }
  		  }
  		});
    }
    
    /**
     * dismissDialog throws if the id was never shown with showDialog; that exception and any other
     * are swallowed.
     */
    protected void dismissDialogOnUIThread(final int dialogID) {
    	runOnUiThread(new Runnable() {
  		  @Override
  		  public void run() {
  			try {
  				dismissDialog(dialogID);
  			} catch (Exception e) { }
  		  }
  		});
    }
    
    /**
     * The text a screen toasts when a request fails: the server's message, or the no-network text
     * when the load itself failed (the feed handed over an Exception).
     */
    protected String errorMessage(Object data, String serverMessage) {
    	// For example, an IOException passed as data yields the network-error text, while a feed
    	// result object yields serverMessage unchanged.
    	return data instanceof Exception ? getString(R.string.fatal_network_error_text) : serverMessage;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // onCreateDialog runs once per id and the dialog is reused, so this refreshes the title
        // and message each time it is shown, because the current station may have changed.
        switch (id) {
            case DIALOG_INITIAL_POPUP_ID:
            	((AlertDialog) dialog).setTitle(getString(R.string.initial_popup_title_text));
            	((AlertDialog) dialog).setMessage(app.initFeed.getPopupMessage());
            	break;
            case DIALOG_STATION_BLOCKED_ID:
            	((AlertDialog) dialog).setTitle(app.currentStation.getAttribute("name"));
            	((AlertDialog) dialog).setMessage(thisActivity.getString(R.string.player_station_blocked_text));
            	break;	
            case DIALOG_STATION_LOGIN_ID:
            	((AlertDialog) dialog).setTitle(app.currentStation.getAttribute("name"));
            	((AlertDialog) dialog).setMessage(app.currentStation.getAttribute("loginMessage"));
            	break;
            case DIALOG_HQ_BLOCKED_ID:
        		((AlertDialog) dialog).setTitle(app.currentStation.getAttribute("name"));
        		((AlertDialog) dialog).setMessage(thisActivity.getString(R.string.player_hq_blocked_text));
        		break;	
            case DIALOG_HQ_UNAVAILABLE_ID:
        		((AlertDialog) dialog).setTitle(app.currentStation.getAttribute("name"));
        		((AlertDialog) dialog).setMessage(thisActivity.getString(R.string.player_hq_unavailable_text));
        		break;
            default:
                break;
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder;
        
        // Builds each dialog on its first showDialog call; every case is non-cancellable, so the
        // buttons are the only way out.
        switch(id) {
            case DIALOG_FATAL_NETWORK_ERROR_ID:
                builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.fatal_network_error_title_text));
                builder.setMessage(getString(R.string.fatal_network_error_text));
                builder.setCancelable(false);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    	// Confirming the fatal network error exits the whole app.
                    	app.exit();
                   }
                });
                dialog = builder.create();
                break;
            case DIALOG_INITIAL_POPUP_ID:
                builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.initial_popup_title_text));
                builder.setMessage(app.initFeed.getPopupMessage());
                builder.setCancelable(false);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                   }
                });
                dialog = builder.create();
                break;
            case DIALOG_STATION_BLOCKED_ID:
            	builder = new AlertDialog.Builder(this);
                builder.setTitle(app.currentStation.getAttribute("name"));
                builder.setMessage(R.string.player_station_blocked_text);
                builder.setCancelable(false);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    	// Confirming a blocked station switches back to the station that was
                    	// current before.
                    	app.currentStation = app.lastStation;
                   }
                });
                dialog = builder.create();
                break;
            case DIALOG_STATION_LOGIN_ID:
            	builder = new AlertDialog.Builder(this);
                builder.setTitle(app.currentStation.getAttribute("name"));
                builder.setMessage(app.currentStation.getAttribute("loginMessage"));
                builder.setCancelable(false);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    	Intent intent = new Intent(thisActivity, LoginActivity.class);
                        // Opens the login screen with request code 3; Cancel instead reverts to
                        // the last station.
                        startActivityForResult(intent, 3);
                   }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    	app.currentStation = app.lastStation;
                   }
                });
                dialog = builder.create();
                break;
            case DIALOG_HQ_BLOCKED_ID:
        		builder = new AlertDialog.Builder(this);
                builder.setTitle(app.currentStation.getAttribute("name"));
                builder.setMessage(R.string.player_hq_blocked_text);
                builder.setCancelable(false);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    	
                   }
                });
                dialog = builder.create();
                break;
            case DIALOG_HQ_UNAVAILABLE_ID:
        		builder = new AlertDialog.Builder(this);
                builder.setTitle(app.currentStation.getAttribute("name"));
                builder.setMessage(R.string.player_hq_unavailable_text);
                builder.setCancelable(false);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    	
                   }
                });
                dialog = builder.create();
                break;
            default:
                // An unknown id returns null, which showDialog treats as a failure to create the
                // dialog.
                dialog = null;
        }
        return dialog;
    }
    
    /**
     * Same steps as onKeyBack, for the header back button.
     */
    public void onBackHeaderButtonListener(View v) {
    	Log.d(TAG, "onBackHeaderButtonListener()");
    	if (app.activityHistory.hasPreviousActivity()) {
    		Log.d(TAG, "app.activityHistory.hasPreviousActivity()");
    		app.activityHistory.setPreviousActivity(thisActivity);
		}
    	finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
    }
    
    /**
     * Default no-op header handlers; subclasses override them.
     */
    public void onHomeHeaderButtonListener(View v) {
    	
    }
    
    public void onMoreAppsHeaderButtonListener(View v) {
    	
    }
    
    public void onCancelHeaderButtonListener(View v) {
    	
    }
    
    public void onPodcastsHeaderButtonListener(View v) {
    	
    }
    
    public void onVolumeHeaderButtonListener(View v) {
    	createAudioControlDialog();
    }
    
    public void onPlayStopHeaderButtonListener(View v) {
    	
    }
    
    public void onNowPlayingHeaderButtonListener(View v) {
    	Log.d(TAG, "onNowPlayingHeaderButtonListener()");
    	// Player, podcasts and contact screens stay open; any other screen records its class in
    	// the activity history and finishes before EventActivity opens.
    	if (this.getClass() != PlayerActivity.class && this.getClass() != PodcastsActivity.class && this.getClass() != ContactUsActivity.class) {
    		Log.d(TAG, "this.getClass() != PlayerActivity.class");
    		app.activityHistory.addActivity(this.getClass(), null, 666);
    		finish();
    	}
    	
    	Intent intent = new Intent(this, EventActivity.class);
        // Opened with request code 2 and a slide-left transition, the mirror of the back
        // transition.
        startActivityForResult(intent, 2);
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }
    
    public void onAccountHeaderButtonListener(View v) {
    	
    }
    
    public void setHeaderButtonState(int button, int state) {
    	// An unmapped code leaves buttonId at 0; the null check skips buttons missing from the
    	// current layout.
    	int buttonId = 0;
    	switch (button) {
    		case BACK_BUTTON: buttonId = R.id.btnBack; break;
    		case CANCEL_BUTTON: buttonId = R.id.btnCancel; break;
    		case PODCASTS_BUTTON: buttonId = R.id.btnPodcasts; break;
    		case ACCOUNT_BUTTON: buttonId = R.id.btnAccount; break;
    		case PLAY_STOP_BUTTON: buttonId = R.id.btnPlayerPlayStop; break;
    		case NOW_PLAYING_BUTTON: buttonId = R.id.btnNowPlaying; break;
    		default: break;
    	}
    	ImageButton b = (ImageButton)findViewById(buttonId);
    	if (b != null) {
    		b.setVisibility(state);
        }
    }
    
    protected void clean(boolean bStopService) {
    	// Stops the app's service work only when asked, but always finishes this screen.
    	if (bStopService) app.clean();
    	finish();
    }
    
    @Override
    public void update(Observable arg0, Object data) {
    	
    }
    
    @Override
	public void onDismissScreen(Ad arg0) {
		
	}

	@Override
	public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
		
	}

	@Override
	public void onLeaveApplication(Ad arg0) {
		
	}

	@Override
	public void onPresentScreen(Ad arg0) {
		
	}

	@Override
	public void onReceiveAd(Ad arg0) {
		
	}
	
	/**
	 * Splits ICY-style metadata on each ';' that starts a new name='value' pair (a ';' inside a
	 * value stays in it) and keeps only the recognised keys; an empty string gives
	 * an empty map, and a repeated key keeps its last value. For
	 * "StreamTitle='Song';StreamUrl='a=1&Time=30'" the result is streamTitle=Song and time=30.
	 */
	protected HashMap<String, String> parseMetaData(String metadata) {
        // metadata must be non-null; split is called on it directly.
        HashMap<String, String> metadataMap = new HashMap<String, String>();
        // The lookahead keeps the ';' out of both pieces and splits only where a word followed by
        // =' comes next, so "a;b" inside a quoted value stays whole.
        String[] nvPairs = metadata.split(";(?=\\w+=')");
        for (int idx = 0; idx < nvPairs.length; idx++) {
            if (nvPairs[idx].startsWith("StreamTitle='")) {
                // The value is the text between the segment's first and last single quote, so
                // quotes inside the value are kept.
                metadataMap.put("streamTitle", nvPairs[idx].substring(nvPairs[idx].indexOf('\'', 0) + 1, nvPairs[idx].lastIndexOf('\'', nvPairs[idx].length() - 1)));
            } else if (nvPairs[idx].startsWith("StreamUrl='")) {
                // StreamUrl is itself split on '&' and only its Time= entry is kept; other URL
                // parameters are dropped.
                String[] nvPairsUrl = nvPairs[idx].substring(nvPairs[idx].indexOf('\'', 0) + 1, nvPairs[idx].lastIndexOf('\'', nvPairs[idx].length() - 1)).split("&");
                for (int idx2 = 0; idx2 < nvPairsUrl.length; idx2++) {
                    if (nvPairsUrl[idx2].startsWith("Time=")) {
                        String timeNVPair = nvPairsUrl[idx2];
                        // Takes everything after the first '=', so "Time=30" gives "30".
                        String time = timeNVPair.substring(timeNVPair.indexOf('=', 0) + 1);
                        metadataMap.put("time", time);
                    }
                }
            } else if (nvPairs[idx].startsWith("durationMilliseconds='")) {
                String durationMilliseconds = nvPairs[idx].substring(nvPairs[idx].indexOf('\'', 0) + 1, nvPairs[idx].lastIndexOf('\'', nvPairs[idx].length() - 1));
                metadataMap.put("durationMilliseconds", durationMilliseconds);
            } else if (nvPairs[idx].startsWith("insertionType='")) {
                String insertionType = nvPairs[idx].substring(nvPairs[idx].indexOf('\'', 0) + 1, nvPairs[idx].lastIndexOf('\'', nvPairs[idx].length() - 1));
                metadataMap.put("insertionType", insertionType);
            } else if (nvPairs[idx].startsWith("metadata='")) {
                // A metadata segment is kept only when it contains the context marker; otherwise
                // it is ignored.
                if (nvPairs[idx].contains("adswizzContext")) {
                    // get the contents for the attribute (between the first and the last single quote)
                    String adswizzMetadata = nvPairs[idx].substring(nvPairs[idx].indexOf('\'', 0) + 1, nvPairs[idx].lastIndexOf('\'', nvPairs[idx].length() - 1));
                    metadataMap.put("adswizzMetadata", adswizzMetadata);
                }
            }
        }
        return metadataMap;
    }
	
	/**
	 * Download callbacks for the AdServerView; all three are no-ops.
	 */
	class UserAdDownload implements AdServerViewCore.OnAdDownload {

        @Override
        public void begin(AdServerView sender) {

        }

        @Override
        public void end(AdServerView sender) {

        }

        @Override
        public void error(AdServerView sender, String error) {

        }
    }
	
	/**
	 * Hook for subclasses to refresh their event lists; no-op here.
	 */
	public void updateEvents() {
    	
    }
	
	/**
	 * Builds the drawable name from a prefix and a station id and looks it up by name at runtime,
	 * so each station needs a matching drawable.
	 */
	protected void setImagesByStation() {
		ImageView imgHeaderLogo = (ImageView)findViewById(R.id.imgHeaderLogo);
        if (imgHeaderLogo != null) {
            // EventActivity uses the current station's id attribute; every other screen uses
            // app.stationId.
            if (thisActivity.getClass() == EventActivity.class) {
            	imgHeaderLogo.setImageResource(getResources().getIdentifier("abs_header_logo_" + app.currentStation.getAttribute("id"), "drawable", getPackageName()));
            } else {
            	imgHeaderLogo.setImageResource(getResources().getIdentifier("abs_header_logo_" + app.stationId, "drawable", getPackageName()));
            }
        }
	}
	
	/**
	 * Falls back in order: track name and artist, then the programme name, then the station name.
	 */
	protected void setNowPlayingText(final PlayoutFeed playoutFeed) {
        StringBuilder nowPlayingTextBuilder;

        nowPlayingTextBuilder = new StringBuilder();
        PlayoutItem playoutItem = playoutFeed.getCurrentPlayoutItem();
        // Both track name and artist must be non-empty; with name "Song" and artist "Band" the
        // text is the now-playing label, "Song", the "by" label, then "Band".
        if (playoutItem != null && playoutItem.name != null && playoutItem.name.length() > 0 && playoutItem.artist != null && playoutItem.artist.length() > 0) {
            nowPlayingTextBuilder.append(getString(R.string.player_now_playing_text));
            nowPlayingTextBuilder.append(" ");
            nowPlayingTextBuilder.append(playoutItem.name);
            nowPlayingTextBuilder.append(" ");
            nowPlayingTextBuilder.append(getString(R.string.player_now_playing_by_text));
            nowPlayingTextBuilder.append(" ");
            nowPlayingTextBuilder.append(playoutItem.artist);
        } else {
            EPGItem epgItem = playoutFeed.getCurrentEPGItem();
            if (epgItem != null && epgItem.name != null && epgItem.name.length() > 0) {
                nowPlayingTextBuilder.append(epgItem.name);
            } else {
                // Last fallback, the name of the station whose id is app.stationImageId in the
                // init feed.
                nowPlayingTextBuilder.append(app.initFeed.getStation(app.stationImageId).getAttribute("name"));
            }
        }
        
        // Stored before posting so onResume can reapply it if the screen was paused before the
        // runnable ran.
        nowPlayingText = nowPlayingTextBuilder.toString();
        // May be called off the UI thread, so the TextView is set through runOnUiThread.
        runOnUiThread(new Runnable() {
        	public void run() {
        		if (txtOnNow != null) txtOnNow.setText(nowPlayingText);
        	}
        });
    }
}
