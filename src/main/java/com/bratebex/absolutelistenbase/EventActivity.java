/*
 * Shows the current station's events as a horizontally scrolling gallery of HTML pages, with a
 * play/stop header button, a quality slider and a login or quality panel. onCreate registers the
 * activity with the event manager and the stream monitor. It then starts a background thread that
 * waits 500 ms, decides whether to keep or clear the events, binds the adapter on the UI thread
 * and may start streaming. update() reacts to each observable by refreshing the gallery, showing
 * full-screen HTML or syncing the play button to the player state. The shared app object holds the
 * player, settings and event state that every handler reads and writes.
 */
package com.bratebex.absolutelistenbase;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratebex.absolutelistenbase.data.EventItem;
import com.bratebex.absolutelistenbase.utils.JSInterface;
import com.bratebex.absolutelistenbase.utils.OnCloseFullScreenListener;
import com.brightroll.androidsdk.Ad;
import com.brightroll.androidsdk.AdDelegate;
import com.renvolia.utils.URIManager;
import com.renvolia.utils.Utils;
import com.renvolia.utilsplayer.StreamingApplication;

import java.util.ArrayList;
import java.util.Observable;

//--------------------
// EVENT ACTIVITY
//--------------------
public class EventActivity extends AIMRadioActivity implements AdDelegate {

    //--------------------
    // Constants
    //--------------------

    private static final String TAG = EventActivity.class.getSimpleName();
    /**
     * Share dialog rows are handled by position: 0 tweets, 1 posts a status, 2 clears the stored
     * credentials, and 3 has no branch, so picking it only closes the dialog.
     */
    private static final String[] SHARE_MENU_ITEMS = new String[] { "Post Tweet", "Post Facebook Update", "Logout", "Cancel" };
    /**
     * Request code passed to the fetched ad's show(); onActivityResult matches it to start
     * streaming once the pre-roll finishes.
     */
    private static final int BRIGHTROLL_AD_ACTIVITY_ID = 9876;



    //--------------------
    // Member Variables
    //--------------------

    private Ad ad;
    /**
     * Stays null when onCreate finishes early, which is why onDestroy checks it before detaching
     * the adapter.
     */
    private Gallery galEvents;
    /**
     * Full-screen HTML overlay; while it is visible, the back key is swallowed and the header back
     * button is hidden.
     */
    private WebView webFullScreen;
    /**
     * Dismissed when an ad fetch succeeds or fails, if it has been set.
     */
    private ProgressDialog prgAdLoadDialog;
    /**
     * Built on the UI thread by playCurrentStation and nulled in onDestroy, so queued update()
     * runnables that find it null do nothing.
     */
    private EventItemAdapter eventAdapter;



    //--------------------
    // Activity
    //--------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// The layout is set before super.onCreate, so any view lookups the base class makes there
    	// find this layout's views.
    	setContentView(R.layout.event);
        
        super.onCreate(savedInstanceState);

        //register to observe the application
        if (app != null && app.initialised) {
	        // Event manager notifications arrive in update(); this observer is removed again in
	        // onDestroy.
	        app.eventManager.addObserver(this);
	        
	        galEvents = (Gallery)findViewById(R.id.galEvents);
	        // Each selection change restarts the 30-second timer that returns the gallery to the
	        // event in progress.
	        galEvents.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	            public void onItemSelected(AdapterView parent, View view, int position, long id) {
	            	// Set a timer to set the event back to the current one (after 30s)
	            	setGalleryToCurrentEventTimer();
	            }
	
	            public void onNothingSelected(AdapterView parent) {
	                // Do nothing.
	            }
	        });
	        
	        ImageView imgBackground = (ImageView)findViewById(R.id.imgBackground);
	    	// The drawable name is built from the station id, so id "5" looks up
	    	// abs_player_texture_5; getIdentifier returns 0 when no such drawable exists.
	    	imgBackground.setBackgroundResource(getResources().getIdentifier("abs_player_texture_" + app.currentStation.getAttribute("id"), "drawable", getPackageName()));
	        
	        setHeaderButtonState(BACK_BUTTON, View.VISIBLE);
	        setHeaderButtonState(PLAY_STOP_BUTTON, View.VISIBLE);
	        
	        ImageButton btnQualitySliderLeft = (ImageButton)findViewById(R.id.btnQualitySliderLeft);
	        ImageButton btnQualitySliderRight = (ImageButton)findViewById(R.id.btnQualitySliderRight);
	        
	        // The left button shows standard quality and the right one high quality; layouts
	        // without both buttons skip this step.
	        if (btnQualitySliderLeft != null && btnQualitySliderRight != null)
	        {
				if (app.highQuality)
				{
					btnQualitySliderLeft.setVisibility(View.GONE);
					btnQualitySliderRight.setVisibility(View.VISIBLE);
				}
				else
				{
					btnQualitySliderLeft.setVisibility(View.VISIBLE);
					btnQualitySliderRight.setVisibility(View.GONE);
				}
	        }
	
			webFullScreen = (WebView)findViewById(R.id.webFullScreen);
	        
	        // Register app caster as an observer of data changes
	    	if (app.monitor != null) {
	    		app.monitor.addObserver(this);
	    	}
	    	
	    	// Runs off the UI thread, so playCurrentStation posts every view change through
	    	// runOnUiThread. The StartStreaming extra defaults to false when it is absent.
	    	new Thread() {
	            public void run() {
	            	try { sleep(500); } catch (InterruptedException e) {}
	            	
	            	boolean startStreamingIfStopped = false;
	            	Bundle extras = getIntent().getExtras();
		    		if (extras != null) {
			            startStreamingIfStopped = extras.getBoolean("StartStreaming");
		    		}
	        		playCurrentStation(startStreamingIfStopped);
	            }
	    	}.start();
        }
        else
        {
        	// Without an initialised app nothing is registered, and the activity closes at once.
        	finish();
        }
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();

    	// Observers are removed so that the monitor and event manager stop calling update() on a
    	// destroyed activity.
    	if (app != null && app.monitor != null) {
    		app.monitor.deleteObserver(this);
    	}
    	
    	eventAdapter = null;
    	
    	if (galEvents != null) {
	    	// Passing the now-null adapter detaches the gallery from the event list.
	    	galEvents.setAdapter(eventAdapter);
    	}

    	// Cancels any pending snap-back, so the task never touches the gallery after destruction.
    	handler.removeCallbacks(setGalleryToCurrentEventTask);
    	
    	//unregister our interest for observations
        if (app != null && app.eventManager != null) app.eventManager.deleteObserver(this);
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	// Logs a page view each time the activity becomes visible.
    	app.sendAnalyticsEvent("Clicks", "Pages", "eventPage", 0); 
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
    	RelativeLayout lytNag = (RelativeLayout)findViewById(R.id.lytNag);
    	RelativeLayout lytQuality = (RelativeLayout)findViewById(R.id.lytQuality);
    	
    	TextView txtNagTitle, txtNagDescription;
    	
		// A userId of -1 shows the nag panel with the logged-out text; any other value shows the
		// quality panel. Both panels use the same child ids, so the title and description are
		// looked up inside whichever panel is shown.
		if (app.initFeed.userId == -1)
		{
	    	lytNag.setVisibility(View.VISIBLE);
	    	lytQuality.setVisibility(View.GONE);

	    	txtNagTitle = (TextView)lytNag.findViewById(R.id.txtNagTitle);
	    	txtNagDescription = (TextView)lytNag.findViewById(R.id.txtNagDescription);
	    	
	        txtNagTitle.setText(getString(R.string.event_logged_out_text));
		}
		else
		{
	    	lytNag.setVisibility(View.GONE);
	    	lytQuality.setVisibility(View.VISIBLE);
	    	
	    	txtNagTitle = (TextView)lytQuality.findViewById(R.id.txtNagTitle);
	    	txtNagDescription = (TextView)lytQuality.findViewById(R.id.txtNagDescription);
	    	
	        txtNagTitle.setText(getString(R.string.event_logged_in_text));
		}    	
        
        // Update station description
        txtNagDescription.setText(app.currentStation.getAttribute("name") + ", " + app.currentStation.getAttribute("description"));
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	Log.d(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ")");
    	
		// Start local play...
		if (requestCode == BRIGHTROLL_AD_ACTIVITY_ID)
        {
			// Runs for any result code once the ad activity returns, marking the pre-roll done
			// before streaming begins.
			app.preRollComplete = true;
    		app.startStreaming();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
    	
		// Overriding back button
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key is always consumed. The base onKeyBack runs only while the overlay is
			// hidden, so back does nothing while full-screen HTML is shown; it closes only through
			// the JS bridge or the stop button.
			if (webFullScreen != null && webFullScreen.getVisibility() != View.VISIBLE) {
				onKeyBack();
			}
			handled = true;
		}
		else {
        	handled = super.onKeyDown(keyCode, event);
		}
		
		return handled;
    }
    
    
    
    //--------------------
    // Header Listeners
    //--------------------

    @Override
    public void onPlayStopHeaderButtonListener (final View v) {
		// PLAYING stops the stream and hides the overlay. STOPPED or IDLE starts it and shows the
		// buffering spinner. Any other state is ignored, so taps during buffering do nothing.
		if (app.playerState == StreamingApplication.PlayerState.PLAYING) {
			btnPlayerPlayStop.setImageResource(R.drawable.play_button);
			prgBuffering.setVisibility(View.GONE);
			app.stopStreaming();
			
			// Hide any full page events
			webFullScreen.setVisibility(View.GONE);
			setHeaderButtonState(BACK_BUTTON, View.VISIBLE);
		}
		else if (app.playerState == StreamingApplication.PlayerState.STOPPED || app.playerState == StreamingApplication.PlayerState.IDLE) {
			btnPlayerPlayStop.setImageResource(R.drawable.abs_general_button_blank);
			prgBuffering.setVisibility(View.VISIBLE);
            app.startStreaming();
		}
    }
    
    
    
    //--------------------
    // Listeners
    //--------------------

    public void onJoinButtonListener(final View v) {
		// Records this activity in the app history, then opens registration with request code 4.
		app.activityHistory.addActivity(getClass(), null, 666);
        startActivityForResult(new Intent(this, RegisterActivity.class), 4);
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }
    
    /**
     * Login uses request code 3 and the default transition.
     */
    public void onSignInButtonListener(final View v) {
		app.activityHistory.addActivity(getClass(), null, 666);
        startActivityForResult(new Intent(this, LoginActivity.class), 3);
    }
    
    /**
     * Toggles high-quality audio. The location check runs in both directions: outside the
     * configured polygon, and without the all-devices override, even switching HQ off shows the
     * blocked dialog. Switching on also needs WiFi. The slide distance is the parent width minus
     * the button width; with a parent of 200 px and a button of 80 px, the button moves +120 to
     * turn HQ on or -120 to turn it off.
     */
    public void onQualitySliderButtonListener(final View v) {
    	int xOffset = 0;
    	
    	RelativeLayout lytQualitySlider = (RelativeLayout)findViewById(R.id.lytQualitySlider);
    	
    	int sliderParentWidth = lytQualitySlider.getWidth();
    	int sliderButtonWidth = v.getWidth();
    	
		String locationPolygon = app.config.getValue("misc", "restrictHQAudioToPolygon");
		
		if (!Utils.isLocationInPolygon(app.currentLocation, locationPolygon) && !app.enableWifiStreamingOnAllDevices)
		{
			showDialog(DIALOG_HQ_BLOCKED_ID);
		}
		else
		{
			if (app.highQuality)
			{
				// Negative offset slides the button left when leaving high quality.
				xOffset = 0 - (sliderParentWidth - sliderButtonWidth);
			}
			else
			{
				if (!Utils.isNetworkWiFi(getApplicationContext()))
				{
					showDialog(DIALOG_HQ_UNAVAILABLE_ID);
					return;
				}
				else
				{
					xOffset = sliderParentWidth - sliderButtonWidth;
				}
			}
			
	        // The translate animation only moves the drawing; the real state change happens at the
	        // end, when the visible button is swapped.
	        Animation animation = new TranslateAnimation(0, xOffset, 0, 0);
	        animation.setDuration(250);
	        animation.setAnimationListener(new Animation.AnimationListener() {
	        	public void onAnimationEnd(Animation arg0) {
	        		ImageButton btnQualitySliderLeft = (ImageButton)findViewById(R.id.btnQualitySliderLeft);
	        		ImageButton btnQualitySliderRight = (ImageButton)findViewById(R.id.btnQualitySliderRight);
	        		
	        		if (app.highQuality)
	        		{
						btnQualitySliderLeft.setVisibility(View.VISIBLE);
						btnQualitySliderRight.setVisibility(View.GONE);
			        	app.highQuality = false;
			        	app.settings.set("HighQuality", false);
	        		}
	        		else
	        		{
						btnQualitySliderLeft.setVisibility(View.GONE);
						btnQualitySliderRight.setVisibility(View.VISIBLE);
			        	app.highQuality = true;
			        	app.settings.set("HighQuality", true);
	        		}
	        		
	        		// The new setting is persisted, then the stream is stopped and restarted, with
	        		// the spinner shown until the monitor reports PLAYING.
	        		app.settings.save();
	        		
	        		app.stopStreaming();
	        		app.startStreaming();
	        		
	        		btnPlayerPlayStop.setImageResource(R.drawable.abs_general_button_blank);
					prgBuffering.setVisibility(View.VISIBLE);
	        	}
	
	        	public void onAnimationRepeat(Animation animation) {}
				public void onAnimationStart(Animation animation) {}
	        });
	        v.startAnimation(animation);
		}
    }



    //--------------------
    // Dialogs
    //--------------------

    @Override
    protected Dialog onCreateDialog(int id)     
    {
        // Dialog ids other than DIALOG_SHARE_ID fall through to whatever the base class built.
        Dialog dialog = super.onCreateDialog(id);
        // One bundle is filled when a row is clicked; its message comes from the event at the
        // gallery's current selection.
        final Bundle bundle = new Bundle();

        switch(id) 
        {
            case DIALOG_SHARE_ID: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Choose an option");
                builder.setItems(SHARE_MENU_ITEMS, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        if (item == 0)
                        {
                    		Intent uriIntent = new Intent(getApplicationContext(), MessageActivity.class);
			            	// Type 0 with request code 2 opens a tweet; the status branch below
			            	// uses type 1, request code 3 and also passes the station website.
			            	bundle.putString("message", app.eventManager.getSocialMessage(galEvents.getSelectedItemPosition()));
			            	bundle.putInt("type", 0);
			            	bundle.putString("title", "Tweet");
			        		uriIntent.putExtras(bundle);
		                    startActivityForResult(uriIntent, 2);
                        }
                        else if (item == 1)
                        {
                    		Intent uriIntent = new Intent(getApplicationContext(), MessageActivity.class);
    		            	bundle.putString("message", app.eventManager.getSocialMessage(galEvents.getSelectedItemPosition()));
    		            	bundle.putString("website", app.currentStation.getAttribute("website"));
    		            	bundle.putInt("type", 1);
    		            	bundle.putString("title", "Status");
    		        		uriIntent.putExtras(bundle);    		        	
                            startActivityForResult(uriIntent, 3);                            
                        }
                        else if (item == 2)
                        {
                            // Logout removes both the token/secret pair and the access token and
                            // expiry, then saves, so no stored credential survives.
                            app.settings.delete("token");
                            app.settings.delete("secret");
                            app.settings.delete("access_token");
                            app.settings.delete("access_expires");
                            app.settings.save();
                        }
                    }
                });
                dialog = builder.create();
                break;
            }

            default:
                break;
        }

        return dialog;
    }


    
    //--------------------
    // Observer
    //--------------------
    
    @Override
    public void update(Observable observable, Object data) {
        // The base class handles the notification first; this method then adds the gallery and
        // player work.
        super.update(observable, data);

        Log.d(TAG, "update()");

        if (observable == app.eventManager)
        {
            Log.d(TAG, "Event manager updated");
            
    		// Index and HTML are read on the notifying thread and applied on the UI thread. The
    		// HTML is cleared after display so later updates do not show it again.
    		final int currentEventIdx = app.eventManager.getCurrentEventIdx();
    		final String fullScreenHtml = app.eventManager.getItemFullScreenHtml();

    		thisActivity.runOnUiThread(new Runnable() {
                public void run() {
                	// A null adapter means the gallery is not bound yet or the activity is gone,
                	// so the update is dropped.
                	if (eventAdapter != null) {
	        			eventAdapter.notifyDataSetChanged();
	        			galEvents.setSelection(currentEventIdx, true);
	        			if (fullScreenHtml != null){
	        				setupFullScreenWebView(fullScreenHtml);
	        				app.eventManager.clearItemFullScreenHtml();
	        			}
                	}
                }
    		});
        }
        else if (observable == app.eventFeed)
        {
            Log.d(TAG, "Event feed updated");
            // Event feed changes only check for pending full-screen HTML.
            updateEvents();
        }
        else if (observable == app.monitor)
        {
        	Log.d(TAG, "observable == app.monitor");
        	
            // Only PlayerState payloads are handled; other monitor data is ignored here.
            if (data.getClass() == StreamingApplication.PlayerState.class) {
            	Log.d(TAG, "Player state changed");
            	// Posted to the button's queue. The image changes only while the button is
            	// visible: stop icon when playing, play icon when stopped, blank with spinner
            	// otherwise.
            	btnPlayerPlayStop.post(new Runnable() {
                   public void run() {
                	   if (app.playerState == StreamingApplication.PlayerState.PLAYING) {
                		   // On entering PLAYING, the app's buffer time is handed to the playout
                		   // feed manager.
                		   app.playoutFeedManager.setBufferTime(app.getBufferTime());
                		   if (btnPlayerPlayStop.getVisibility() == View.VISIBLE) {
                			   btnPlayerPlayStop.setImageResource(R.drawable.stop_button);
                               prgBuffering.setVisibility(View.GONE);
                		   }
            			}
            			else if (app.playerState == StreamingApplication.PlayerState.STOPPED) {
            				if (btnPlayerPlayStop.getVisibility() == View.VISIBLE) {
	            				btnPlayerPlayStop.setImageResource(R.drawable.play_button);
	            				prgBuffering.setVisibility(View.GONE);
            				}
            			}
            			else {
	            			if (btnPlayerPlayStop.getVisibility() == View.VISIBLE) {
	                			btnPlayerPlayStop.setImageResource(R.drawable.abs_general_button_blank);
	                			prgBuffering.setVisibility(View.VISIBLE);
	            			}
            			}
                   }
            	});
            	
            	// While playing in standard quality, the slider is forced into its left state so
            	// it matches the highQuality flag.
            	if (app.playerState == StreamingApplication.PlayerState.PLAYING && !app.highQuality)
            	{
                	thisActivity.runOnUiThread(new Runnable() {	
		            	public void run() {
	        	    		ImageButton btnQualitySliderLeft = (ImageButton)findViewById(R.id.btnQualitySliderLeft);
	        	    		ImageButton btnQualitySliderRight = (ImageButton)findViewById(R.id.btnQualitySliderRight);
	        	    		
							btnQualitySliderLeft.setVisibility(View.VISIBLE);
							btnQualitySliderRight.setVisibility(View.GONE);
		        		}
	            	});
            	}
            }
        }        
    }
    
    @Override
    public void updateEvents() {
	    // Is there fullscreen html?
	    thisActivity.runOnUiThread(new Runnable() {
			public void run() {
		    	// Unlike the event-manager path, this shows the pending HTML without clearing it.
		    	if (app.eventManager.getItemFullScreenHtml() != null) {
		    		setupFullScreenWebView(app.eventManager.getItemFullScreenHtml());
		    	}	    		 
			}
		});
    }



    //--------------------
    // Other Methods
    //--------------------

    private void playCurrentStation(boolean startStreamingIfStopped) {
    	// The events are kept when the same station is already playing (names compared ignoring
    	// case) or when no start was requested. Otherwise metadata, event time and events are
    	// cleared and the stream stops, leaving the spinner up until the restart below.
    	String playingStation = app.getPlayingStation();
    	if ((playingStation != null && playingStation.equalsIgnoreCase(app.currentStation.getAttribute("name"))) || !startStreamingIfStopped) {
    		Log.d(TAG, "Using existing events...");
    	}
    	else
    	{
        	Log.d(TAG, "Clearing events...");
        	
    		// Clear any old metadata
    		app.monitor.clearMetadata();
    		
    		app.currentEventTime = 0;
    		app.eventManager.clean();
    		
    		app.stopStreaming();
    		thisActivity.runOnUiThread(new Runnable() {
                public void run() {
            		btnPlayerPlayStop.setImageResource(R.drawable.abs_general_button_blank);
            		prgBuffering.setVisibility(View.VISIBLE);
                }
    		});
    	}

    	thisActivity.runOnUiThread(new Runnable() {
            public void run() {
		        //create our custom list adapter
		        eventAdapter = new EventItemAdapter(thisActivity, app.eventManager.getItems());
		        galEvents.setAdapter(eventAdapter);
		        
		        int currentEventIdx = app.eventManager.getCurrentEventIdx();
		        // A negative index means no event is in progress, so the selection is left alone.
		        if (currentEventIdx >= 0) {
		        	galEvents.setSelection(currentEventIdx, true);
		        }
            }
    	});

    	// Only a requested start restarts the stream; otherwise the existing player state is kept.
    	if (startStreamingIfStopped) {
            app.startStreaming();
    	}
    }

	/**
	 * Runs on the base handler 30 s after the last selection and jumps back only if an event is in
	 * progress.
	 */
	private Runnable setGalleryToCurrentEventTask = new Runnable() {
        public void run() {
            // Only set the selection if there's an event in progress
    		final int currentEventIdx = app.eventManager.getCurrentEventIdx();
    		if (currentEventIdx >= 0) {
	    		thisActivity.runOnUiThread(new Runnable() {
	                public void run() {
						galEvents.setSelection(currentEventIdx, true);
	                }
	    		});
    		}
        }
    };

    public void setGalleryToCurrentEventTimer()
    {
    	// Removing before posting keeps at most one pending task, so rapid selections push the
    	// snap-back later instead of stacking jumps.
    	handler.removeCallbacks(setGalleryToCurrentEventTask);
    	handler.postDelayed(setGalleryToCurrentEventTask, 30000L);
    }

	/**
	 * One listener is shared by every row's share button and opens the share dialog.
	 */
	View.OnClickListener onShareButtonClickListener = new View.OnClickListener() {
 		 public void onClick(View v) {
 			showDialog(DIALOG_SHARE_ID);
 		 }
	};
	
	/**
	 * With null HTML the row's WebView is left as it was, so a recycled row keeps its old page.
	 * The share button is shown only when social is non-null.
	 */
	private void setupWebView(final RelativeLayout lytEvent, String html, String social)
    {
    	if (html != null) {
	        WebView webEvent = (WebView)lytEvent.findViewById(R.id.webEvent);
	        webEvent.setVerticalScrollbarOverlay(true);
	        
	        webEvent.setWebChromeClient(new WebChromeClient()
	        {
	            public void onProgressChanged(WebView view, int progress)
	            {
	                // At full progress the spinner hides, the page is shown and its history is
	                // cleared.
	                if (progress >= 100) {
	                	runOnUiThread(new Runnable() {
	                        public void run() {
	        		        	ProgressBar bar = (ProgressBar)lytEvent.findViewById(android.R.id.progress);
	        		            WebView webEvent = (WebView)lytEvent.findViewById(R.id.webEvent);
	        		            
	        		            if (bar != null && webEvent != null)
	        		            {
	        		            	bar.setVisibility(View.INVISIBLE);
	        		            	webEvent.setVisibility(View.VISIBLE);
	        		            	webEvent.clearHistory();
	        		            }
	                        }
	                	});
	                }
	            }
	        });
	    
	        WebSettings settings = webEvent.getSettings();
	        settings.setJavaScriptEnabled(true);
	        // HTML is loaded as data with a fixed base URL and an empty history URL.
	        webEvent.loadDataWithBaseURL("ignore://this", html, "text/html", "utf-8", "");
    	}
       
        ImageButton btnShare = (ImageButton)lytEvent.findViewById(R.id.btnShare);
        
        if (btnShare != null) {
	        btnShare.setOnClickListener(onShareButtonClickListener);
	        
	        if (social != null) {
	        	btnShare.setVisibility(View.VISIBLE);
	        }
	        else {
	        	btnShare.setVisibility(View.GONE);
	        }
        }
    }

	/**
	 * Null HTML is ignored. Otherwise the back button is hidden, and the JS bridge's close
	 * callback hides the overlay and restores the back button on the UI thread.
	 */
	private void setupFullScreenWebView(String html) {
        if (html != null)
        {
        	setHeaderButtonState(BACK_BUTTON, View.GONE);
        	
            webFullScreen.setVerticalScrollbarOverlay(true);
	        
            webFullScreen.setVisibility(View.VISIBLE);
 
            webFullScreen.setWebChromeClient(new WebChromeClient()
            {
                public void onProgressChanged(WebView view, int progress)
                {
                    if (progress >= 100) {
                    	runOnUiThread(new Runnable() {
                            public void run() {
                            }
                    	});
                    }
                }
            });
            
            JSInterface jsInterface = new JSInterface();
            jsInterface.setOnCloseFullScreenListener(new OnCloseFullScreenListener() {
            	public void onClosePanel() {
            		runOnUiThread(new Runnable() {
                        public void run() {
        		        	webFullScreen.setVisibility(View.GONE);
        		        	setHeaderButtonState(BACK_BUTTON, View.VISIBLE);
                        }
            		});
                }
            });
                 
            WebSettings settings = webFullScreen.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setLoadWithOverviewMode(true);
            
            // Before SDK 17 a page could reach every public method of the bridge, so it is given
            // only where just the @JavascriptInterface methods are reachable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) webFullScreen.addJavascriptInterface(jsInterface, "jsinterface");
            // This client blocks page navigation and turns configured ad clicks into intents.
            webFullScreen.setWebViewClient(new FullScreenWebViewClient());
            webFullScreen.loadDataWithBaseURL("ignore://this", html, "text/html", "utf-8", "");
            
            webFullScreen.setVisibility(View.VISIBLE);
        }
    }
	
	/**
	 * Every row reports disabled, so the adapter makes no item clickable; selection still follows
	 * scrolling.
	 */
	class EventItemAdapter extends ArrayAdapter<EventItem> {
	    Activity context = null;

	    EventItemAdapter(Activity context, ArrayList<EventItem> items) {
	    	super(context, R.layout.web_event, items);
	    	this.context = context;
	    }
	    
	    @Override
	    public boolean areAllItemsEnabled() {
	        return false;
	    }

	    @Override
	    public boolean isEnabled(int position) {
	        return false;
	    }
	
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        
	    	View row = convertView;
	        
	        // A 320x480 display picks the HVGA row layout. The choice is made only when a new row
	        // is inflated, and recycled rows are reused as they are.
	        if (row==null) {
	        	LayoutInflater inflater = context.getLayoutInflater();
	            Display display = context.getWindowManager().getDefaultDisplay();
	            int width = display.getWidth();
	            int height = display.getHeight();
	            
	            if (width == 320 && height == 480) {
	            	row = inflater.inflate(R.layout.web_event_hvga, parent, false);
	            }
	            else {
	            	row = inflater.inflate(R.layout.web_event, parent, false);
	            }
	        }
	        
    		EventItem item = getItem(position);
    		String html = item.html;
    		
    		// Rows other than the current event show pasthtml when it exists; for example, with
    		// current index 2, row 1 shows its past page.
    		if (position != app.eventManager.getCurrentEventIdx()) {
    			if (item.pasthtml != null) {
    				html = item.pasthtml;
    			}
    		}
            setupWebView((RelativeLayout)row, html, item.social);
	        
	        return row;
	    }
	}



	//--------------------
	// Ad listeners
	//--------------------
	
	public void adFetched(Ad fetchedAd) {
        // Shown with the ad request code so the result returns to onActivityResult; the load
        // dialog is then dismissed.
        fetchedAd.show(BRIGHTROLL_AD_ACTIVITY_ID);
		if (prgAdLoadDialog != null) prgAdLoadDialog.dismiss();
        ad = null;
	}

	/**
	 * The ad SDK uses this activity as its context.
	 */
	public Context getAdContext() {
		return this;
	}

	public void adFetchFailed(Ad ad) {
		Log.e(TAG, "adFetchFailed()");
		if (prgAdLoadDialog != null) prgAdLoadDialog.dismiss();
        // A failed fetch skips the pre-roll and starts streaming directly.
        app.startStreaming();
	}



	//--------------------
	// Classes
	//--------------------    
    
    private class PanelWebViewClient extends WebViewClient {
    	
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) 
        {
    		Log.e(TAG, "shouldOverrideUrlLoading(" + url + ")");
    		return true;
        }
        
    	@Override
    	public void onLoadResource(WebView view, String url) 
    	{
    		Log.e(TAG, "onLoadResource(" + url + ")");
    		if (!url.equals("http://redirectexample.com")) { 
    			super.onLoadResource(view, url);
    		}
    	}
    }
    
    private class FullScreenWebViewClient extends WebViewClient {
    	
        /**
         * Returning true stops the WebView from loading any navigated page; taps are acted on only
         * through onLoadResource.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) 
        {
    		Log.e(TAG, "shouldOverrideUrlLoading(" + url + ")");
    		return true;
        }
        
    	@Override
    	public void onLoadResource(WebView view, String url) 
    	{
    		Log.e(TAG, "onLoadResource(" + url + ")");
    		
    		// A resource URL containing the configured click text has %20 turned into spaces and
    		// is passed to URIManager. The resulting intent starts with request code 2, and a
    		// failure to start it is ignored. Other URLs load normally.
    		String adswizzClickText = app.config.getValue("ads", "adswizzClickText");
    		if (adswizzClickText != null && url.contains(adswizzClickText)) {
    			String urlFixed = url.replace("%20", " ");
				Intent intent = URIManager.actionURI(urlFixed, null, null);
				if (intent != null){
					try {
						startActivityForResult(intent, 2);
					} catch (Exception e) {}
				}
    		}
    		else {
    			super.onLoadResource(view, url);
    		}
    	}
    }   
}
