/*
 * Drives a podcast browser screen with three pages in a ViewFlipper: a channel list under four
 * tabs, the episode list of a chosen channel, and an episode detail page with play and favourite
 * actions. Data comes from two shared feeds on the app object. startChannelFeed and
 * startPodcastFeed set a URL, subscribe this activity and start a single load. update runs when a
 * feed notifies; it unsubscribes and rebuilds the matching list. The loading flag is raised when a
 * load starts and cleared in update, and while it is set the tab, navigation, list, play and
 * favourite handlers ignore input. Each edit in the search box rebuilds the A-Z list from the
 * feed's search results.
 */
package com.bratebex.absolutelistenbase;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.bratebex.absolutelistenbase.data.PodcastChannelItem;
import com.bratebex.absolutelistenbase.data.PodcastItem;
import com.bratebex.absolutelistenbase.list.PodcastsChannelItemAdapter;
import com.bratebex.absolutelistenbase.list.PodcastsItemAdapter;
import com.bratebex.absolutelistenbase.utils.APIManager;
import com.commonsware.cwac.merge.MergeAdapter;

import java.util.Observable;

/**
 * Implements TextWatcher so the search box reports each edit to onTextChanged. It receives feed
 * notifications through update, which overrides the base class's observer callback and calls it
 * first.
 */
public class PodcastsActivity extends AIMRadioActivity implements TextWatcher {
	
	private static final String TAG = PodcastsActivity.class.getSimpleName();
	
	/**
	 * Tab indices held in currentTab. updatePodcastChannels switches on them and treats any value
	 * other than the first, second and fourth as the A-Z tab.
	 */
	private static final int TOP_PICKS_TAB = 0;
	private static final int NEW_TAB = 1;
	private static final int AZ_TAB = 2;
	private static final int FAVOURITES_TAB = 3;
	
	/**
	 * Page indices follow the order of the flipper's children. Every showNext here raises
	 * currentPage by one and every showPrevious lowers it by one, so the field and the displayed
	 * child must stay in step.
	 */
	private static final int CHANNEL_PAGE = 0;
	private static final int PODCASTS_PAGE = 1;
	private static final int PLAY_PAGE = 2;
	
	private int currentTab = TOP_PICKS_TAB;
	private int currentPage = CHANNEL_PAGE;
	
	/**
	 * True from the moment a feed load starts until its update arrives; handlers check it so the
	 * pages do not move while a list is being replaced.
	 */
	private boolean loading = false;
	
	/**
	 * Channels shown by the Top picks, New or Favourites tab. It is null while the A-Z list or a
	 * search result is shown, which tells the channel click listener to look the tapped row up in
	 * the feed's A-Z or search data instead.
	 */
	private PodcastChannelItem[] currentChannelItems;
	/**
	 * Channel whose episodes are open. It is set by the channel click listener and read when
	 * building the episode adapter, opening an episode, playing or toggling a favourite, so those
	 * steps depend on a channel having been tapped first.
	 */
	private PodcastChannelItem currentChannelItem;
	private int currentChannelPosition;
	
	/**
	 * Built by updatePodcasts from the podcast feed; the episode click listener and the play
	 * button read episodes from it by position.
	 */
	private PodcastsItemAdapter podcastsItemAdapter;
	
	/**
	 * Position of the last tapped episode, so the play button acts on the episode shown on the
	 * detail page.
	 */
	private int currentPodcastItemsPosition;
	
	private ViewFlipper flpPodcasts;
	
	private Button btnTopPicks;
	private Button btnNew;
	private Button btnAZ;
	private Button btnFavourites;
	private ImageView imgStar;
	
	private ProgressBar prgLoading;
	
	/**
	 * Left slides are used when moving forward through the pages, right slides when stepping back.
	 */
	private Animation slideLeftIn;
    private Animation slideLeftOut;
    private Animation slideRightIn;
    private Animation slideRightOut;
    
    /**
     * True while the A-Z list shows search results, so a tapped position is looked up in the
     * search data rather than the full A-Z data.
     */
    private boolean searchAZ = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.podcasts);
		super.onCreate(savedInstanceState);
		
		// When the app object is missing or not yet initialised, the screen closes at once and
		// skips all view setup and the first feed load.
		if (app != null && app.initialised) {
			
			setHeaderButtonState(BACK_BUTTON, View.VISIBLE);
			
			prgLoading = (ProgressBar) this.findViewById(android.R.id.progress);
			
			btnTopPicks = (Button) this.findViewById(R.id.btnTopPicks);
			btnNew = (Button) this.findViewById(R.id.btnNew);
			btnAZ = (Button) this.findViewById(R.id.btnAZ);
			btnFavourites = (Button) this.findViewById(R.id.btnFavourites);
			imgStar = (ImageView) this.findViewById(R.id.imgStar);
			
			flpPodcasts = (ViewFlipper) this.findViewById(R.id.flpPodcasts);
			
			slideLeftIn = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
	        slideLeftOut = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
	        slideRightIn = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
	        slideRightOut = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);
	        
	        EditText edtSearchString = (EditText) findViewById(R.id.edtSearchString);
			edtSearchString.addTextChangedListener(this);
			
			// The badge is shown only for a positive count. Counts under 100 get two spaces of
			// padding on each side and larger ones get one; for example 7 becomes "  7  " and 150
			// becomes " 150 ".
			if (app.initFeed.settingsItem.newPodcasts > 0) {
				TextView txtNewPodcasts = (TextView) this.findViewById(R.id.txtNewPodcasts);
				txtNewPodcasts.setVisibility(View.VISIBLE);
				if (app.initFeed.settingsItem.newPodcasts < 100) {
					txtNewPodcasts.setText("  " + app.initFeed.settingsItem.newPodcasts + "  ");
				} else {
					txtNewPodcasts.setText(" " + app.initFeed.settingsItem.newPodcasts + " ");
				}
			}
	        
	        // Start channel feed
	        startChannelFeed(APIManager.getPodcastListUrl(app.initFeed.userId));
		} else {
			finish();
		}
	}
	
	/**
	 * Records a page view each time the screen becomes visible, not only when it is first created.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		app.sendAnalyticsEvent("Clicks", "Pages", "podcastsPage", 0);
	}
	
	/**
	 * Re-evaluates the favourites panels on each resume, reading userId and the favourite count
	 * fresh. On any tab other than Favourites, both panels stay hidden.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		RelativeLayout lytLogin = (RelativeLayout) findViewById(R.id.lytLogin);
		RelativeLayout lytAddFavourites = (RelativeLayout) findViewById(R.id.lytAddFavourites);
		if (currentTab == FAVOURITES_TAB) {
			// A userId of -1 is handled as signed out, and the login panel replaces the
			// add-favourites hint. The hint appears only for a signed-in user with zero
			// favourites.
			if (app.initFeed.userId != -1) {
				lytLogin.setVisibility(View.GONE);
				if (app.podcastChannelFeed.getNoOfFavourites() == 0) {
					lytAddFavourites.setVisibility(View.VISIBLE);
				} else {
					lytAddFavourites.setVisibility(View.GONE);
				}
			} else {
				lytLogin.setVisibility(View.VISIBLE);
				lytAddFavourites.setVisibility(View.GONE);
			}
		} else {
			lytLogin.setVisibility(View.GONE);
			lytAddFavourites.setVisibility(View.GONE);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed here in every case. Only other keys fall through to the base
		// class.
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// BACK key pressed
			if (currentPage == PLAY_PAGE) {
				// While a load is running, the key is swallowed without changing page, so a
				// pending update does not fill a page the user has left.
				if (!loading) {
					// Display previous page
					setHeaderButtonState(BACK_BUTTON, View.GONE);
					setHeaderButtonState(PODCASTS_BUTTON, View.VISIBLE);
					flpPodcasts.setInAnimation(slideRightIn);
					flpPodcasts.setOutAnimation(slideRightOut);
					flpPodcasts.showPrevious();
					currentPage = PODCASTS_PAGE;
				}
			} else {
				if (currentPage == PODCASTS_PAGE) {
					if (!loading) {
						// Display previous page
						setHeaderButtonState(BACK_BUTTON, View.VISIBLE);
						setHeaderButtonState(PODCASTS_BUTTON, View.INVISIBLE);
						flpPodcasts.setInAnimation(slideRightIn);
						flpPodcasts.setOutAnimation(slideRightOut);
						flpPodcasts.showPrevious();
						// Applies the same favourites panel rule as onResume, because returning to
						// the channel page does not resume the activity.
						if (currentTab == FAVOURITES_TAB) {
							RelativeLayout lytLogin = (RelativeLayout) findViewById(R.id.lytLogin);
							RelativeLayout lytAddFavourites = (RelativeLayout) findViewById(R.id.lytAddFavourites);
							if (app.initFeed.userId != -1) {
								lytLogin.setVisibility(View.GONE);
								if (app.podcastChannelFeed.getNoOfFavourites() == 0) {
									lytAddFavourites.setVisibility(View.VISIBLE);
								} else {
									lytAddFavourites.setVisibility(View.GONE);
								}
							} else {
								lytLogin.setVisibility(View.VISIBLE);
								lytAddFavourites.setVisibility(View.GONE);
							}
						}
						currentPage = CHANNEL_PAGE;
					}
				} else {
					// On the channel page, back leaves through the inherited handler.
					onKeyBack();
				}
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	@Override
	public void onPodcastsHeaderButtonListener(View view) {
		Log.d(TAG, "onPodcastsHeaderButtonListener()");
		
		if (loading == false) {
			setHeaderButtonState(BACK_BUTTON, View.VISIBLE);
			setHeaderButtonState(PODCASTS_BUTTON, View.INVISIBLE);
			flpPodcasts.setInAnimation(slideRightIn);
            flpPodcasts.setOutAnimation(slideRightOut);
			flpPodcasts.showPrevious();
			if (currentTab == FAVOURITES_TAB) {
				RelativeLayout lytLogin = (RelativeLayout) findViewById(R.id.lytLogin);
				RelativeLayout lytAddFavourites = (RelativeLayout) findViewById(R.id.lytAddFavourites);
				if (app.initFeed.userId != -1) {
					lytLogin.setVisibility(View.GONE);
					if (app.podcastChannelFeed.getNoOfFavourites() == 0) {
						lytAddFavourites.setVisibility(View.VISIBLE);
					} else {
						lytAddFavourites.setVisibility(View.GONE);
					}
				} else {
					lytLogin.setVisibility(View.VISIBLE);
					lytAddFavourites.setVisibility(View.GONE);
				}
			}
			currentPage = CHANNEL_PAGE;
		}
	}
	
	@Override
	public void onBackHeaderButtonListener(View view) {
		Log.d(TAG, "onBackHeaderButtonListener()");
		
		if (loading == false) {
			// On the channel page, the base handler takes the back header button. From the play
			// page it steps back one child to the episode list.
			if (currentPage == CHANNEL_PAGE) {
				super.onBackHeaderButtonListener(view);
			} else {
				// Display previous page
				setHeaderButtonState(BACK_BUTTON, View.GONE);
				setHeaderButtonState(PODCASTS_BUTTON, View.VISIBLE);
				flpPodcasts.setInAnimation(slideRightIn);
	            flpPodcasts.setOutAnimation(slideRightOut);
				flpPodcasts.showPrevious();
			}
			currentPage = PODCASTS_PAGE;
		}
	}
	
	public void onJoinButtonListener(View view) {
		Log.d(TAG, "onJoinButtonListener()");
		Intent joinIntent = new Intent(this, RegisterActivity.class);
		startActivityForResult(joinIntent, 4);
	}
	
	public void onSignInButtonListener(View view) {
		Log.d(TAG, "onSignInButtonListener()");
		Intent signInIntent = new Intent(this, LoginActivity.class);
		startActivityForResult(signInIntent, 3);
	}
	
	/**
	 * Each tab handler restyles all four tab buttons and the star icon every time. It rebuilds the
	 * list only when the tab actually changes, so tapping the selected tab again keeps the current
	 * list.
	 */
	public void onTopPicksButtonListener(View view) {
		Log.d(TAG, "onTopPicksButtonListener()");
		
		if (loading == false) {
			// Set tab button backgrounds
			btnTopPicks.setBackgroundResource(R.drawable.abs_podcast_tab_bg_selected);
			btnNew.setBackgroundResource(R.drawable.abs_podcast_tab_bg);
			btnAZ.setBackgroundResource(R.drawable.abs_podcast_tab_bg);
			btnFavourites.setBackgroundResource(R.drawable.abs_podcast_tab_bg);
			
			imgStar.setImageResource(R.drawable.abs_podcast_icon_favourite_off);

			// Display podcast channels
			if (currentTab != TOP_PICKS_TAB) {
				currentTab = TOP_PICKS_TAB;
				updatePodcastChannels();
			}
			
			// Set login/add favourites layouts
			RelativeLayout lytLogin = (RelativeLayout) findViewById(R.id.lytLogin);
			RelativeLayout lytAddFavourites = (RelativeLayout) findViewById(R.id.lytAddFavourites);
			lytLogin.setVisibility(View.GONE);
			lytAddFavourites.setVisibility(View.GONE);
			
			// Clean up memory
			System.gc();
		}
	}
	
	public void onNewButtonListener(View view) {
		Log.d(TAG, "onNewButtonListener()");
		
		if (loading == false) {
			// Set tab button backgrounds
			btnTopPicks.setBackgroundResource(R.drawable.abs_podcast_tab_bg);
			btnNew.setBackgroundResource(R.drawable.abs_podcast_tab_bg_selected);
			btnAZ.setBackgroundResource(R.drawable.abs_podcast_tab_bg);
			btnFavourites.setBackgroundResource(R.drawable.abs_podcast_tab_bg);
			
			imgStar.setImageResource(R.drawable.abs_podcast_icon_favourite_off);

			// Display podcast channels
			if (currentTab != NEW_TAB) {
				currentTab = NEW_TAB;
				updatePodcastChannels();
			}
			
			// Set login/add favourites layouts
			RelativeLayout lytLogin = (RelativeLayout) findViewById(R.id.lytLogin);
			RelativeLayout lytAddFavourites = (RelativeLayout) findViewById(R.id.lytAddFavourites);
			lytLogin.setVisibility(View.GONE);
			lytAddFavourites.setVisibility(View.GONE);
			
			// Clean up memory
			System.gc();
		}
	}
	
	public void onAZButtonListener(View view) {
		Log.d(TAG, "onAZButtonListener()");
		
		if (loading == false) {
			// Set tab button backgrounds
			btnTopPicks.setBackgroundResource(R.drawable.abs_podcast_tab_bg);
			btnNew.setBackgroundResource(R.drawable.abs_podcast_tab_bg);
			btnAZ.setBackgroundResource(R.drawable.abs_podcast_tab_bg_selected);
			btnFavourites.setBackgroundResource(R.drawable.abs_podcast_tab_bg);
			
			imgStar.setImageResource(R.drawable.abs_podcast_icon_favourite_off);

			// Display podcast channels
			if (currentTab != AZ_TAB) {
				currentTab = AZ_TAB;
				updatePodcastChannels();
			}
			
			// Set login/add favourites layouts
			RelativeLayout lytLogin = (RelativeLayout) findViewById(R.id.lytLogin);
			RelativeLayout lytAddFavourites = (RelativeLayout) findViewById(R.id.lytAddFavourites);
			lytLogin.setVisibility(View.GONE);
			lytAddFavourites.setVisibility(View.GONE);
			
			// Clean up memory
			System.gc();
		}
	}
	
	public void onFavouritesButtonListener(View view) {
		Log.d(TAG, "onFavouritesButtonListener()");
		
		if (loading == false) {
			// Set tab button backgrounds
			btnTopPicks.setBackgroundResource(R.drawable.abs_podcast_tab_bg);
			btnNew.setBackgroundResource(R.drawable.abs_podcast_tab_bg);
			btnAZ.setBackgroundResource(R.drawable.abs_podcast_tab_bg);
			btnFavourites.setBackgroundResource(R.drawable.abs_podcast_tab_bg_selected);
			
			// The favourites tab lights the star and, unlike the other tabs, may show the login
			// panel or the add-favourites hint.
			imgStar.setImageResource(R.drawable.abs_podcast_icon_favourite_on);

			// Display podcast channels
			if (currentTab != FAVOURITES_TAB) {
				currentTab = FAVOURITES_TAB;
				updatePodcastChannels();
			}
			
			// Set login/add favourites layouts
			RelativeLayout lytLogin = (RelativeLayout) findViewById(R.id.lytLogin);
			RelativeLayout lytAddFavourites = (RelativeLayout) findViewById(R.id.lytAddFavourites);
			if (app.initFeed.userId != -1) {
				lytLogin.setVisibility(View.GONE);
				if (app.podcastChannelFeed.getNoOfFavourites() == 0) {
					lytAddFavourites.setVisibility(View.VISIBLE);
				} else {
					lytAddFavourites.setVisibility(View.GONE);
				}
			} else {
				lytLogin.setVisibility(View.VISIBLE);
				lytAddFavourites.setVisibility(View.GONE);
			}
			
			// Clean up memory
			System.gc();
		}
	}
	
	/**
	 * Swaps the add button for the remove button before the request returns. It then reloads the
	 * channel feed through the favourite URL, and that feed's update rebuilds the current tab's
	 * list from the new data.
	 */
	public void onAddFavouriteButtonListener(View view) {
		Log.d(TAG, "onAddFavouriteButtonListener()");
		
		if (loading == false) {
			view.setVisibility(View.GONE);
			ImageButton btnPodcastsDetailRemoveFavourite = (ImageButton) findViewById(R.id.btnPodcastsDetailRemoveFavourite);
			btnPodcastsDetailRemoveFavourite.setVisibility(View.VISIBLE);
			startChannelFeed(APIManager.getPodcastFavouriteUrl(currentChannelItem.id, app.initFeed.userId, "add"));
			
			prgLoading.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Mirror of adding a favourite: the remove button is hidden, add is shown, and the channel
	 * feed is reloaded with the remove URL.
	 */
	public void onRemoveFavouriteButtonListener(View view) {
		Log.d(TAG, "onRemoveFavouriteButtonListener()");
		
		if (loading == false) {
			view.setVisibility(View.GONE);
			ImageButton btnPodcastsDetailAddFavourite = (ImageButton) findViewById(R.id.btnPodcastsDetailAddFavourite);
			btnPodcastsDetailAddFavourite.setVisibility(View.VISIBLE);
			startChannelFeed(APIManager.getPodcastFavouriteUrl(currentChannelItem.id, app.initFeed.userId, "remove"));
			
			prgLoading.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Uses the episode's guid as the stream URL and hands it to any app that can view audio/mpeg.
	 * The app's own stream is stopped first. The listen stat request is sent whether or not a
	 * player was launched.
	 */
	public void onPlayButtonListener(View view) {
		Log.d(TAG, "onPlayButtonListener()");
		
		if (loading == false) {
			PodcastItem currentPodcastItem = (PodcastItem) podcastsItemAdapter.getItem(currentPodcastItemsPosition);
			if (currentPodcastItem.guid != null) {
				app.stopStreaming();
				Intent stream = new Intent();
				stream.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				stream.setAction(android.content.Intent.ACTION_VIEW);
				stream.setDataAndType(Uri.parse(currentPodcastItem.guid), "audio/mpeg");
				try {
					startActivityForResult(stream, 0);
				} catch (ActivityNotFoundException e) {
					// With no installed player for the type, ActivityNotFoundException is raised
					// and reported with a toast instead of ending the activity.
					Toast.makeText(thisActivity, getString(R.string.podcast_no_player_text), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(thisActivity, getString(R.string.podcast_no_audio_text), Toast.LENGTH_SHORT).show();
			}
			
			// Do podcast listens stat
			startPodcastFeed(APIManager.getPodcastListenUrl(currentPodcastItem.id, app.initFeed.userId));
			
			// startPodcastFeed has just set loading to true; clearing it here lets the detail
			// page's handlers run while the stat request is out. The stat feed's later update
			// still calls updatePodcasts with that response.
			loading = false;
		}
	}
	
	/**
	 * Opens a channel from either list layout: it fills the detail header, picks which favourite
	 * button to show, and starts loading the first page of episodes.
	 */
	protected AdapterView.OnItemClickListener onChannelItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Log.d(TAG, "onChannelItemClick()");
			if (loading == false) {
				setHeaderButtonState(BACK_BUTTON, View.GONE);
				setHeaderButtonState(PODCASTS_BUTTON, View.VISIBLE);
				flpPodcasts.setInAnimation(slideLeftIn);
                flpPodcasts.setOutAnimation(slideLeftOut);
				// Moves from the channel page to the episode list. The list is hidden and the
				// spinner shown until the podcast feed update fills it.
				flpPodcasts.showNext();
				
				prgLoading.setVisibility(View.VISIBLE);
				ListView lstPodcasts = (ListView) flpPodcasts.findViewById(R.id.lstPodcasts);
				lstPodcasts.setVisibility(View.INVISIBLE);
				
				TextView txtPodcastsDetailTitle = (TextView) findViewById(R.id.txtPodcastsDetailTitle);
				TextView txtPodcastsDetailGenre = (TextView) findViewById(R.id.txtPodcastsDetailGenre);
				ImageView imgPodcastsDetailLogo =(ImageView) findViewById(R.id.imgPodcastsDetailLogo);
				
				currentChannelPosition = position;
				
				// A non-null currentChannelItems means a tab list is showing and the position
				// indexes it directly. Otherwise the position goes to the feed's search or full
				// A-Z lookup, depending on searchAZ.
				if (currentChannelItems != null) {
					currentChannelItem = currentChannelItems[position];
				} else {
					if (searchAZ) {
						currentChannelItem = app.podcastChannelFeed.getAZSearchItemByPosition(position);
					} else {
						currentChannelItem = app.podcastChannelFeed.getAZItemByPosition(position);
					}
				}
				// With no channel for the position, the flipper still advances and no episode feed
				// is started.
				if (currentChannelItem != null) {
					Log.d(TAG, "title: " + currentChannelItem.title);
					Log.d(TAG, "category: " + currentChannelItem.category);
					Log.d(TAG, "imageUrl: " + currentChannelItem.imageUrl);
					txtPodcastsDetailTitle.setText(currentChannelItem.title);
					txtPodcastsDetailGenre.setText(getString(R.string.podcast_genre_text) + " " + currentChannelItem.category);
					// A null or empty image URL clears the logo, so an earlier channel's image is
					// not left showing.
					if (currentChannelItem.imageUrl != null && currentChannelItem.imageUrl.length() > 0) {
						app.imageDownloader.download(currentChannelItem.imageUrl, imgPodcastsDetailLogo);
					} else {
						imgPodcastsDetailLogo.setImageBitmap(null);
					}
					ImageButton btnPodcastsDetailAddFavourite = (ImageButton) findViewById(R.id.btnPodcastsDetailAddFavourite);
					ImageButton btnPodcastsDetailRemoveFavourite = (ImageButton) findViewById(R.id.btnPodcastsDetailRemoveFavourite);
					// Signed-out users see neither favourite button. Signed-in users see exactly
					// one, chosen by whether the feed already lists this channel title as a
					// favourite.
					if (app.initFeed.userId == -1) {
						btnPodcastsDetailAddFavourite.setVisibility(View.GONE);
						btnPodcastsDetailRemoveFavourite.setVisibility(View.GONE);
					} else {
						if (app.podcastChannelFeed.isFavourite(currentChannelItem.title)) {
							btnPodcastsDetailAddFavourite.setVisibility(View.GONE);
							btnPodcastsDetailRemoveFavourite.setVisibility(View.VISIBLE);
						} else {
							btnPodcastsDetailAddFavourite.setVisibility(View.VISIBLE);
							btnPodcastsDetailRemoveFavourite.setVisibility(View.GONE);
						}
					}
					
					// Start podcast feed
					startPodcastFeed(APIManager.getPodcastChannelUrl(currentChannelItem.id, app.initFeed.userId, 1));
				}
				currentPage = PODCASTS_PAGE;
			}
		}
	};

	/**
	 * Opens an episode's detail page from the episode list and marks that episode as read.
	 */
	protected AdapterView.OnItemClickListener onPodcastItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Log.d(TAG, "onPodcastItemClick()");
			if (loading == false) {
				setHeaderButtonState(BACK_BUTTON, View.VISIBLE);
				setHeaderButtonState(PODCASTS_BUTTON, View.GONE);
				flpPodcasts.setInAnimation(slideLeftIn);
                flpPodcasts.setOutAnimation(slideLeftOut);
				flpPodcasts.showNext();
				
				TextView txtPodcastTitle = (TextView) findViewById(R.id.txtPodcastTitle);
				TextView txtPodcastDescription = (TextView) findViewById(R.id.txtPodcastDescription);
				ImageView imgPodcastLogo =(ImageView) findViewById(R.id.imgPodcastLogo);
				
				currentPodcastItemsPosition = position;
				PodcastItem currentPodcastItem = (PodcastItem) podcastsItemAdapter.getItem(currentPodcastItemsPosition);
				if (currentPodcastItem != null) {
					Log.d(TAG, "title: " + currentPodcastItem.title.toUpperCase());
					Log.d(TAG, "category: " + currentPodcastItem.description);
					txtPodcastTitle.setText(currentPodcastItem.title.toUpperCase());
					txtPodcastDescription.setText(currentPodcastItem.description);
					// Episodes show their channel's logo, taken from currentChannelItem, with the
					// same empty-URL rule as the channel header.
					if (currentChannelItem.imageUrl != null && currentChannelItem.imageUrl.length() > 0) {
						app.imageDownloader.download(currentChannelItem.imageUrl, imgPodcastLogo);
					} else {
						imgPodcastLogo.setImageBitmap(null);
					}
					
					// Mark episode as read
					ImageView imgEpisodeLogo = (ImageView) view.findViewById(R.id.imgEpisodeLogo);
					// The read flag is set on the adapter's item and the tapped row's icon is
					// swapped directly, so the row changes without rebuilding the adapter.
					currentPodcastItem.read = true;
					imgEpisodeLogo.setImageResource(R.drawable.abs_podcast_channel_episode_button_read);
				}
				currentPage = PLAY_PAGE;
			}
		}
	};
	
    /**
     * Called when either shared feed notifies. The identity check against each feed decides
     * whether the channel lists or the episode list is rebuilt.
     */
    @Override
    public void update(Observable observable, Object data) {
    	super.update(observable, data);
        if (findViewById(R.id.flpPodcasts) != null) {
	        if (observable == app.podcastChannelFeed) {
	            Log.d(TAG, "Podcast channel feed updated");
	            loading = false;
	            // Clean up feed
				app.podcastChannelFeed.stopFeed();
				// Removing every observer ends this one-shot subscription; the next start call
				// subscribes this activity again.
				app.podcastChannelFeed.deleteObservers();
	            updatePodcastChannels();
	        } else if (observable == app.podcastFeed) {
	            Log.d(TAG, "Podcast feed updated");
	            loading = false;
	            // Clean up feed
				app.podcastFeed.stopFeed();
				app.podcastFeed.deleteObservers();
	            updatePodcasts();
	        }
        }
    }
    
    // TextWatcher implementation
    public void afterTextChanged(Editable s) {
    	// Nothing to do
	}
    
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// Nothing to do
	}
	
	/**
	 * Runs on every edit, so the search lists are rebuilt once per keystroke.
	 */
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		search();
	}
    
    /**
     * Restarts the shared channel feed for a new URL. It stops any running load, subscribes this
     * activity, sets a load-error limit of 3, and sets the URL, all before startFeed so the load
     * uses the new settings.
     */
    private void startChannelFeed(String url) {
    	Log.d(TAG, "startChannelFeed (" + url + ")");
    	loading = true;
        // Clean up feed
		app.podcastChannelFeed.stopFeed();
    	// Subscribe to feed
		app.podcastChannelFeed.addObserver(thisActivity);
		// Load once, without periodic updates
		app.podcastChannelFeed.setUpdateInterval(-1);
		app.podcastChannelFeed.setMaxLoadErrors(3);
		app.podcastChannelFeed.setUrl(url);
		app.podcastChannelFeed.startFeed();
    }
    
    /**
     * Same sequence as startChannelFeed, on the episode feed; its update ends in updatePodcasts.
     */
    private void startPodcastFeed(String url) {
    	Log.d(TAG, "startPodcastFeed (" + url + ")");
    	loading = true;
        // Clean up feed
		app.podcastFeed.stopFeed();
    	// Subscribe to feed
		app.podcastFeed.addObserver(thisActivity);
		// Load once, without periodic updates
		app.podcastFeed.setUpdateInterval(-1);
		app.podcastFeed.setMaxLoadErrors(3);
		app.podcastFeed.setUrl(url);
		app.podcastFeed.startFeed();
    }
	
	/**
	 * Copies the current tab's channel array out of the feed, then rebuilds the visible list. The
	 * A-Z tab copies nothing because it reads its sections straight from the feed.
	 */
	private void updatePodcastChannels() {
		switch (currentTab) {
			case TOP_PICKS_TAB :
				// Copy top picks channels array
				currentChannelItems = app.podcastChannelFeed.getTopPicks();
				break;
			case NEW_TAB :
				// Copy new channels array
				currentChannelItems = app.podcastChannelFeed.getNew();
				break;
			case FAVOURITES_TAB :
				// Copy favourites channels array
				currentChannelItems = app.podcastChannelFeed.getFavourites();
				break;
			default:
				// A-Z tab selected
				break;
		}
		// View work is posted through runOnUiThread so it runs on the main thread whether update
		// arrived there or on a feed thread.
		runOnUiThread(new Runnable() {
            public void run() {
        		// Create listview adapter
        		ListView lstItems;
        		
        		if (currentTab == AZ_TAB) {
        			final RelativeLayout lytNormal = (RelativeLayout) flpPodcasts.getChildAt(0).findViewById(R.id.lytNormal);
					lytNormal.setVisibility(View.INVISIBLE);
					
					RelativeLayout lytAZ = (RelativeLayout) flpPodcasts.getChildAt(0).findViewById(R.id.lytAZ);
					lytAZ.setVisibility(View.VISIBLE);

					lstItems = (ListView) lytAZ.findViewById(R.id.lstItems);
    				
    				// Clear currentChannelItems array to make sure it isn't used
    				currentChannelItems = null;
    				// The whole A-Z list is shown again here (tab switch or feed update while the
    				// search box holds text), so taps must not be looked up in the search results
    				searchAZ = false;
    				
    				// Construct merge adapter
    				MergeAdapter mergeAdapter = new MergeAdapter();
    				
    				LayoutInflater layoutInflater = getLayoutInflater();
    				
    				// Builds one header row plus one channel adapter per A-Z section into a
    				// MergeAdapter. For a section holding "Alpha" and "Apex", the header reads "A"
    				// and the two channels follow it.
    				for (int i = 0; i < app.podcastChannelFeed.getAZSections(); i++) {
    					PodcastChannelItem[] items = app.podcastChannelFeed.getAZ(i);
    					// Add header row
						View headerView = layoutInflater.inflate(R.layout.header_row, null, false);
						TextView txtRowHeader = (TextView) headerView.findViewById(R.id.txtRowHeader);
						// Each section is expected to hold at least one channel with a non-empty
						// title, since the header takes the first character of its first title.
						txtRowHeader.setText("" + items[0].title.charAt(0));
						mergeAdapter.addView(headerView);
						// Add adapter
    					PodcastsChannelItemAdapter pcia = new PodcastsChannelItemAdapter(getApplicationContext(), R.id.txtPodcastsTitle, items, thisActivity);
    					mergeAdapter.addAdapter(pcia);
    				}

					lstItems.setAdapter(mergeAdapter);
				} else {
					// Set channel items
					final RelativeLayout lytNormal = (RelativeLayout) flpPodcasts.getChildAt(0).findViewById(R.id.lytNormal);
					lytNormal.setVisibility(View.VISIBLE);
					
					RelativeLayout lytAZ = (RelativeLayout) flpPodcasts.getChildAt(0).findViewById(R.id.lytAZ);
					lytAZ.setVisibility(View.INVISIBLE);

					lstItems = (ListView) lytNormal.findViewById(R.id.lstItems);
    				lstItems.setAdapter(new PodcastsChannelItemAdapter(getApplicationContext(), R.id.txtPodcastsTitle, currentChannelItems, thisActivity));
				}
				
				// Display it
				lstItems.setVisibility(View.VISIBLE);
				// Both layouts route taps to the same channel listener, which tells them apart by
				// whether currentChannelItems is null.
				lstItems.setOnItemClickListener(onChannelItemClickListener);
				
				// Hide progress bar
				prgLoading.setVisibility(View.INVISIBLE);
            }
        });
	}
	
	/**
	 * Replaces the episode list adapter with the podcast feed's current items, makes the list
	 * visible again after the channel click hid it, and hides the spinner.
	 */
	private void updatePodcasts() {
		runOnUiThread(new Runnable() {
            public void run() {
        		// Create listview adapter
        		ListView lstPodcasts = (ListView) flpPodcasts.findViewById(R.id.lstPodcasts);
        		lstPodcasts.setVisibility(View.VISIBLE);
        		lstPodcasts.setOnItemClickListener(onPodcastItemClickListener);
				// Needs currentChannelItem, which the channel click listener sets before it starts
				// the episode feed.
				podcastsItemAdapter = new PodcastsItemAdapter(getApplicationContext(), R.id.txtPodcastsTitle, app.podcastFeed.getItems(), app, currentChannelItem.id);
				lstPodcasts.setAdapter(podcastsItemAdapter);
				
				// Hide progress bar
				prgLoading.setVisibility(View.INVISIBLE);
            }
        });
	}
	
	/**
	 * Rebuilds the A-Z layout from the feed's search results for a non-empty query, or from the
	 * full A-Z data when the box is empty.
	 */
	private void search() {
		EditText edtSearchString = (EditText) findViewById(R.id.edtSearchString);
		String searchQuery = edtSearchString.getText().toString();
		
		if (searchQuery != null && searchQuery.length() > 0) {
			Log.d(TAG, "searchQuery: " + searchQuery);
			// Search results are computed on the calling thread before the view work is posted,
			// and searchAZ is set so later taps index the search data.
			app.podcastChannelFeed.updateAZSearchItems(searchQuery);
			searchAZ = true;
			runOnUiThread(new Runnable() {
	            public void run() {
	            	// Typing switches to the A-Z layout on any tab; currentTab is left as it was.
	            	final RelativeLayout lytNormal = (RelativeLayout) flpPodcasts.getChildAt(0).findViewById(R.id.lytNormal);
					lytNormal.setVisibility(View.INVISIBLE);
					
					RelativeLayout lytAZ = (RelativeLayout) flpPodcasts.getChildAt(0).findViewById(R.id.lytAZ);
					lytAZ.setVisibility(View.VISIBLE);

					ListView lstItems = (ListView) lytAZ.findViewById(R.id.lstItems);
    				
    				// Clear currentChannelItems array to make sure it isn't used
    				currentChannelItems = null;
    				
    				// Construct merge adapter
    				MergeAdapter mergeAdapter = new MergeAdapter();
    				
    				LayoutInflater layoutInflater = getLayoutInflater();
    				
    				for (int i = 0; i < app.podcastChannelFeed.getAZSearchSections(); i++) {
    					PodcastChannelItem[] items = app.podcastChannelFeed.getAZSearch(i);
    					// Add header row
						View headerView = layoutInflater.inflate(R.layout.header_row, null, false);
						TextView txtRowHeader = (TextView) headerView.findViewById(R.id.txtRowHeader);
						// Follows the same header rule as the full list, so each search section
						// needs at least one item with a non-empty title.
						txtRowHeader.setText("" + items[0].title.charAt(0));
						mergeAdapter.addView(headerView);
						// Add adapter
    					PodcastsChannelItemAdapter pcia = new PodcastsChannelItemAdapter(getApplicationContext(), R.id.txtPodcastsTitle, items, thisActivity);
    					mergeAdapter.addAdapter(pcia);
    				}

					lstItems.setAdapter(mergeAdapter);
					
					// Display it
					lstItems.setVisibility(View.VISIBLE);
					lstItems.setOnItemClickListener(onChannelItemClickListener);
					
					// Hide progress bar
					prgLoading.setVisibility(View.INVISIBLE);
				}
			});
		} else {
			// An empty query clears searchAZ before rebuilding, so taps index the full A-Z data
			// again.
			searchAZ = false;
			runOnUiThread(new Runnable() {
	            public void run() {
	            	final RelativeLayout lytNormal = (RelativeLayout) flpPodcasts.getChildAt(0).findViewById(R.id.lytNormal);
					lytNormal.setVisibility(View.INVISIBLE);
					
					RelativeLayout lytAZ = (RelativeLayout) flpPodcasts.getChildAt(0).findViewById(R.id.lytAZ);
					lytAZ.setVisibility(View.VISIBLE);

					ListView lstItems = (ListView) lytAZ.findViewById(R.id.lstItems);
    				
    				// Clear currentChannelItems array to make sure it isn't used
    				currentChannelItems = null;
    				
    				// Construct merge adapter
    				MergeAdapter mergeAdapter = new MergeAdapter();
    				
    				LayoutInflater layoutInflater = getLayoutInflater();
    				
    				for (int i = 0; i < app.podcastChannelFeed.getAZSections(); i++) {
    					PodcastChannelItem[] items = app.podcastChannelFeed.getAZ(i);
    					// Add header row
						View headerView = layoutInflater.inflate(R.layout.header_row, null, false);
						TextView txtRowHeader = (TextView) headerView.findViewById(R.id.txtRowHeader);
						txtRowHeader.setText("" + items[0].title.charAt(0));
						mergeAdapter.addView(headerView);
						// Add adapter
    					PodcastsChannelItemAdapter pcia = new PodcastsChannelItemAdapter(getApplicationContext(), R.id.txtPodcastsTitle, items, thisActivity);
    					mergeAdapter.addAdapter(pcia);
    				}

					lstItems.setAdapter(mergeAdapter);
					
					// Display it
					lstItems.setVisibility(View.VISIBLE);
					lstItems.setOnItemClickListener(onChannelItemClickListener);
					
					// Hide progress bar
					prgLoading.setVisibility(View.INVISIBLE);
				}
			});
		}
	}
}
