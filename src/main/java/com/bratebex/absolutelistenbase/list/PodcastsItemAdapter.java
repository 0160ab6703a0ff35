/*
 * Shows a podcast channel's episodes as an endless list that fetches further pages as the user
 * scrolls. The EndlessAdapter base wraps an ArrayAdapter of PodcastItem and shows
 * podcasts_loading_row at the end. cacheInBackground loads the next page into the application's
 * shared podcastFeed off the UI thread, then appendCachedData copies that feed's items into the
 * wrapped adapter. The order matters, since appendCachedData reads whatever podcastFeed last
 * loaded.
 */
package com.bratebex.absolutelistenbase.list;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratebex.absolutelistenbase.MainApplication;
import com.bratebex.absolutelistenbase.R;
import com.bratebex.absolutelistenbase.data.PodcastItem;
import com.bratebex.absolutelistenbase.utils.APIManager;
import com.commonsware.cwac.endless.EndlessAdapter;

import java.util.ArrayList;

public class PodcastsItemAdapter extends EndlessAdapter {
	private static final String TAG = PodcastsItemAdapter.class.getSimpleName();
	
	/**
	 * Each background fetch increments this before building the URL, so the first fetch requests
	 * page 2, then 3, and so on.
	 */
	private int pageNo = 1;
	private ArrayAdapter<PodcastItem> arrayAdapter;
	private MainApplication app;
	private int channelId;
	
	public PodcastsItemAdapter(Context context, int textViewResourceId, ArrayList<PodcastItem> items, MainApplication app, int channelId) {
		super(context,
				new ArrayAdapter<PodcastItem>(context, R.layout.podcasts_row, textViewResourceId, items),
				R.layout.podcasts_loading_row);
        this.arrayAdapter = (ArrayAdapter<PodcastItem>)getWrappedAdapter();
                this.app = app;
                this.channelId = channelId;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base class returns either the pending loading row or a row from the wrapped adapter;
        // setView then fills in its fields.
        View row = super.getView(position, convertView, parent);
        
        if (row == null) {
        	LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	row = inflater.inflate(R.layout.podcasts_row, null);
        }
        setView(position, row);
        return row;
    }
    
    public void setView(int position, View row) {
        ImageView imgEpisodeLogo = (ImageView)row.findViewById(R.id.imgEpisodeLogo);
        TextView txtPodcastsNo = (TextView)row.findViewById(R.id.txtPodcastsNo);
        TextView txtPodcastsTitle = (TextView)row.findViewById(R.id.txtPodcastsTitle);
        TextView txtPodcastsDate = (TextView)row.findViewById(R.id.txtPodcastsDate);

    	// For the loading row the position equals the wrapped adapter's count, so getItem throws
    	// before any missing view is touched, and the exception is only logged.
    	try {
    		PodcastItem pi = arrayAdapter.getItem(position);
			if (pi != null) {
		    	// Numbers are one-based: position 0 shows "1".
		    	txtPodcastsNo.setText("" + (position + 1));
		    	txtPodcastsTitle.setText(pi.title);
		    	txtPodcastsDate.setText(pi.pubDate);
		    	
		    	if (pi.read) {
			    	imgEpisodeLogo.setImageResource(R.drawable.abs_podcast_channel_episode_button_read);
		    	}
		    	else {
			    	imgEpisodeLogo.setImageResource(R.drawable.abs_podcast_channel_episode_button_unread);
		    	}
			}
    	}
    	catch (IndexOutOfBoundsException e) {
    		Log.e(TAG, "IndexOutOfBoundsException: " + e.getMessage());
    	}
    }
    
    @Override
    protected boolean cacheInBackground() throws Exception {
    	Log.d(TAG, "cacheInBackground()");
    	pageNo++;
    	app.podcastFeed.setUrl(APIManager.getPodcastChannelUrl(channelId, app.initFeed.userId, pageNo));
    	app.podcastFeed.load();
    	// Returning false tells the base adapter that no more pages exist, so it stops showing the
    	// loading row.
    	return(app.podcastFeed.hasMorePagesAvailable());
    }
    
    @Override
    protected void appendCachedData() {
    	Log.d(TAG, "appendCachedData()");
    	ArrayList<PodcastItem> arrayList = app.podcastFeed.getItems();
    	for (int i = 0; i < arrayList.size(); i++) {
    		arrayAdapter.add(arrayList.get(i));
    	}
    }
}
