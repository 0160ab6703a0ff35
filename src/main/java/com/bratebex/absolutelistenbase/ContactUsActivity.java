package com.bratebex.absolutelistenbase;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bratebex.absolutelistenbase.data.FollowItem;
import com.bratebex.absolutelistenbase.list.FollowItemAdapter;
import com.bratebex.absolutelistenbase.utils.APIManager;
import com.renvolia.utils.URIManager;

import java.util.Observable;

/**
 * Screen with three tabs: contact, follow and find. Exactly one content layout is visible at a
 * time, and currentPage records which one.
 */
public class ContactUsActivity extends AIMRadioActivity
{
	private static final String TAG = ContactUsActivity.class.getSimpleName();

	// Current page being displayed
	private static final int  CONTACT_US_PAGE = 0;
	private static final int FOLLOW_US_PAGE = 1;
	private static final int  FIND_US_PAGE = 2;
	/**
	 * Each tab handler does nothing when its page is already current. This initial value therefore
	 * has to match the tab the layout first shows.
	 */
	private int currentPage = CONTACT_US_PAGE;

	// Layout widgets
	private ProgressBar prgLoading;
	private Button btnContactUs;
	private Button btnFollowUs;
	private Button btnFindUs;
	private RelativeLayout lytContact;
	private RelativeLayout lytFollow;
	private RelativeLayout lytFind;

	/**
	 * Called when the activity is created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Set content view
		setContentView(R.layout.contact_us);

		// Let the super do something
		super.onCreate(savedInstanceState);

		// Check the initialised flag
		if (app != null && app.initialised)
		{
			setHeaderButtonState(BACK_BUTTON, View.VISIBLE);

			// Get reference to the loading progress
			prgLoading = (ProgressBar) findViewById(android.R.id.progress);

			// Clear the loading layout
			prgLoading.setVisibility(View.INVISIBLE);

			// Get references to the buttons
			btnContactUs = (Button) findViewById(R.id.btnContactUs);
			btnFollowUs = (Button) findViewById(R.id.btnFollowUs);
			btnFindUs = (Button) findViewById(R.id.btnFindUs);

			// Get references to the layouts
			lytContact = (RelativeLayout) findViewById(R.id.lytContact);
			lytFollow = (RelativeLayout) findViewById(R.id.lytFollow);
			lytFind = (RelativeLayout) findViewById(R.id.lytFind);

			// Set the info text view
			TextView txtInfo = (TextView) lytContact.findViewById(R.id.txtInfo);
			String info = app.config.getValue("text", "contactUsInfo");
			String sms = app.currentStation.getAttribute("sms");
			String telephone = app.currentStation.getAttribute("telephone");
			// The #SMS# and #TEL# placeholders take the station's attributes. A missing attribute
			// becomes an empty string, not "null".
			info = info.replace("#SMS#", sms != null ? sms : "");
			info = info.replace("#TEL#", telephone != null ? telephone : "");
			txtInfo.setText(info);

			// Set the info text view
			TextView txtInfo1 = (TextView) lytFind.findViewById(R.id.txtInfo);
			txtInfo1.setText(app.config.getValue("text", "findUsInfo"));

			// Set the name text view
			TextView txtName = (TextView) lytFind.findViewById(R.id.txtName);
			txtName.setText(app.config.getValue("text", "findUsName"));

			// Set the address text view
			TextView txtAddress = (TextView) lytFind.findViewById(R.id.txtAddress);
			txtAddress.setText(app.config.getValue("text", "findUsAddress"));

			// Set the visit text view
			TextView txtVisit = (TextView) lytFind.findViewById(R.id.txtVisit);
			txtVisit.setText(app.config.getValue("text", "findUsOr"));

			// Are there follow items?
			if (app.followFeed.getItems() != null)
				// Update follow items layout
				updateFollow();
		}
		else
			finish();
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		app.sendAnalyticsEvent("Clicks", "Pages", "contactUsPage", 0);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	// Key press
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean bProcessed = false;

		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			onKeyBack();
			bProcessed = true;
		}
		else
			bProcessed = super.onKeyDown(keyCode, event);

		return bProcessed;
	}

	// Layout button listeners
	public void onContactUsButtonListener(View v)
	{
		// Currently on the contact us page?
		if (currentPage != CONTACT_US_PAGE)
		{
			// Ensure app knows the page number
			currentPage = CONTACT_US_PAGE;

			// Set the buttons to the correct state
			btnContactUs.setBackgroundResource(R.drawable.abs_contact_tab_button_selected);
			// Each tab handler resets all three buttons and all three layouts, so only the chosen
			// tab looks selected and only its layout shows.
			btnFollowUs.setBackgroundResource(R.drawable.abs_contact_tab_button);
			btnFindUs.setBackgroundResource(R.drawable.abs_contact_tab_button);

			// Set the layouts
			lytContact.setVisibility(View.VISIBLE);
			lytFollow.setVisibility(View.GONE);
			lytFind.setVisibility(View.GONE);
		}
	}

	// Layout button listener
	public void onFollowUsButtonListener(View v)
	{
		// Currently on the follow us page?
		if (currentPage != FOLLOW_US_PAGE)
		{
			// Ensure app knows the page number
			currentPage = FOLLOW_US_PAGE;

			// Set the buttons to the correct state
			btnContactUs.setBackgroundResource(R.drawable.abs_contact_tab_button);
			btnFollowUs.setBackgroundResource(R.drawable.abs_contact_tab_button_selected);
			btnFindUs.setBackgroundResource(R.drawable.abs_contact_tab_button);

			// Set the layouts
			lytContact.setVisibility(View.GONE);
			lytFollow.setVisibility(View.VISIBLE);
			lytFind.setVisibility(View.GONE);

			// Do we have any follow items?
			if (app.followFeed.getItems() == null)
			{
				// Start the follow feed
				startFeeds(APIManager.getFollowUrl());

				// Display the loading progress
				prgLoading.setVisibility(View.VISIBLE);
			}
		}
	}

	// Layout button listener
	public void onFindUsButtonListener(View v)
	{
		// Currently on the find us page?
		if (currentPage != FIND_US_PAGE)
		{
			// Ensure app knows the page number
			currentPage = FIND_US_PAGE;

			// Set the buttons to the correct state
			btnContactUs.setBackgroundResource(R.drawable.abs_contact_tab_button);
			btnFollowUs.setBackgroundResource(R.drawable.abs_contact_tab_button);
			btnFindUs.setBackgroundResource(R.drawable.abs_contact_tab_button_selected);

			// Set the layouts
			lytContact.setVisibility(View.GONE);
			lytFollow.setVisibility(View.GONE);
			lytFind.setVisibility(View.VISIBLE);
		}
	}

	// Text button listener
	public void onTextButtonListener(View v)
	{
		textStudio();
	}

	// Call button listener
	public void onCallButtonListener(View v)
	{
		callStudio();
	}

	// Email button listener
	public void onEmailButtonListener(View v)
	{
		emailStudio();
	}

	// Directions button listener
	public void onDirectionsButtonListener(View v)
	{
		// Create the web page intent
		Intent intent = new Intent(this, WebPageActivity.class);

		// Add the url data
		intent.putExtra("url", app.config.getValue("urls", "addressUrl"));

		// Display the web page
		startActivityForResult(intent, 7);
	}

	/**
	 * Follow items stay cached in app.followFeed. The feed is requested only when the follow tab
	 * opens and no items exist yet. Once items are loaded, later visits and onCreate build the
	 * list without a request.
	 */
	public void update(Observable observable, Object data)
	{
		super.update(observable, data);

		// Is the observable the feed?
		if (observable == app.followFeed)
		{
			// The follow feed serves a single load. Stopping it and removing all observers keeps
			// it from calling this activity again.
			Log.d(TAG, "Follow feed updated");

			// Stop the feed
			app.followFeed.stopFeed();

			// No more updates required
			app.followFeed.deleteObservers();

			updateFollow();
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	//
	// HELPER METHODS
	//
	///////////////////////////////////////////////////////////////////////////////////////////////

	// Starts reading the xml feeds
	private void startFeeds(String url)
	{
		// Stop the feeds in case they are running
		app.followFeed.stopFeed();

		// Set up the observers
		app.followFeed.addObserver(thisActivity);

		// Set the update interval
		app.followFeed.setUpdateInterval(-1);

		// Set the max load errors
		app.followFeed.setMaxLoadErrors(0);

		// Set the follow feed url
		app.followFeed.setUrl(url);

		// Start the follow feed
		app.followFeed.startFeed();
	}

	// Update follow items listview
	private void updateFollow()
	{
		// Get reference to the items
		final FollowItem[] items = app.followFeed.getItems();

		// Items are read before posting, and the list is built on the UI thread because this can
		// be called from the feed callback.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Get reference to the feed items
				ListView lstItems = (ListView) lytFollow.findViewById(R.id.lstItems);

				// Make it visible
				lstItems.setVisibility(lstItems.VISIBLE);

				// Assign the listener
				lstItems.setOnItemClickListener(onItemClickListener);

				FollowItemAdapter adapter =
						new FollowItemAdapter(getApplicationContext(), R.id.txtTitle, items, thisActivity);
				lstItems.setAdapter(adapter);

				// Clear the loading layout
				prgLoading.setVisibility(View.INVISIBLE);
			}
		});
	}

	// Open the clicked follow item in a web page
	protected AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View v, int position, long id)
		{
			Log.d(TAG, "onItemClick()");

			// Create the web page intent
			Intent intent = new Intent(ContactUsActivity.this, WebPageActivity.class);

			// Add the url data
			intent.putExtra("url", app.followFeed.getItems()[position].url);

			// Display the web page
			startActivityForResult(intent, 7);
		}
	};

	// Email the studio
	public void emailStudio()
	{
		String subject = "Message from Android app user";
		String body = "<br><br><br><br>Sent from my Android phone";
		String email = app.currentStation.getAttribute("email");
		Intent intent;
		// When the station has no email attribute, a fixed fallback address is used.
		// A missing attribute reads as "" (DOM), never null, so the length is checked too.
		if (email != null && email.length() > 0)
			intent = URIManager.actionURI("mailto:" + email, subject, body);
		else
			intent = URIManager.actionURI("mailto:studio@broadcaster.example", subject, body);

		// If no intent is built, nothing happens and the user sees no message.
		if (intent != null)
		{
			try
			{
				startActivity(intent);
			}
			catch (ActivityNotFoundException e)
		    {
				// Thrown when no installed app can handle the intent. The user gets a short toast
				// instead of a crash.
				Toast.makeText(this, "No e-mail app available", Toast.LENGTH_SHORT).show();
			}
		}
	}

	// Call the studio
	public void callStudio()
	{
		String telNo = app.currentStation.getAttribute("telephone");
		// Without a telephone attribute no dial is tried, and the configured error text is shown
		// instead.
		// A missing attribute reads as "" (DOM), never null, so the length is checked too.
		if (telNo != null && telNo.length() > 0)
		{
			Intent intent = URIManager.actionURI("tel:" + telNo, null, null);

			if (intent != null)
			{
				try
				{
					startActivity(intent);
				}
				catch (ActivityNotFoundException e)
				{
					Toast.makeText(this, app.config.getValue("text", "callStudioErrorMessage"), Toast.LENGTH_SHORT).show();
				}
			}
		}
		else
			Toast.makeText(this, app.config.getValue("text", "callStudioTelNoErrorMessage"), Toast.LENGTH_SHORT).show();
	}

	// Text the studio
	public void textStudio()
	{
		String sms = app.currentStation.getAttribute("sms");
		// Without an sms attribute no message is started, and the configured error text is shown
		// instead.
		// A missing attribute reads as "" (DOM), never null, so the length is checked too.
		if (sms != null && sms.length() > 0)
		{
			Intent intent = URIManager.actionURI("sms:" + sms, null, null);

			if (intent != null)
			{
				try
				{
					startActivity(intent);
				}
				catch (ActivityNotFoundException e)
				{
					// The configured text is shown when no app can handle the sms: URI.
					Toast.makeText(this, app.config.getValue("text", "textStudioErrorMessage"), Toast.LENGTH_SHORT).show();
				}
			}
		}
		else
			Toast.makeText(this, app.config.getValue("text", "textStudioSMSNoErrorMessage"), Toast.LENGTH_SHORT).show();
	}
}
