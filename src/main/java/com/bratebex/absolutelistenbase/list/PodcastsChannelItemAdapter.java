/*
 * Renders podcast channel rows: getView reuses or inflates podcasts_channel_row, and setView binds
 * the title, category, a logo and a count of new episodes. The logo is fetched through the
 * application's shared image downloader when the item has a non-empty URL.
 */
package com.bratebex.absolutelistenbase.list;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratebex.absolutelistenbase.R;
import com.bratebex.absolutelistenbase.data.PodcastChannelItem;

public class PodcastsChannelItemAdapter extends ItemAdapter {
	private PodcastChannelItem[] items;
	private Activity thisActivity;
    
    public PodcastsChannelItemAdapter(Context context, int textViewResourceId, PodcastChannelItem[] items, Activity thisActivity) {
            super(context, textViewResourceId, items);
            this.items = items;
            this.thisActivity = thisActivity;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // Only a missing convertView inflates a new row; a recycled one is rebound in place.
        if (row == null) {
                LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.podcasts_channel_row, null);
        }
        setView(position, row);
        return row;
    }
    
    @Override
    public void setView(int position, View row) {
		TextView txtPodcastsTitle = (TextView)row.findViewById(R.id.txtPodcastsTitle);
		TextView txtPodcastsCategory = (TextView)row.findViewById(R.id.txtPodcastsCategory);
		TextView txtNewPodcasts = (TextView)row.findViewById(R.id.txtNewPodcasts);
		ImageView imgPodcastsLogo = (ImageView)row.findViewById(R.id.imgPodcastsLogo);

		if (items[position] != null) {
	    	txtPodcastsTitle.setText(items[position].title);
	    	txtPodcastsCategory.setText(items[position].category);
	    	
	        // Both a null and an empty URL fall through to clearing the image, so a recycled row
	        // never shows another channel's logo.
	        if ((items[position].imageUrl != null) &&
	        		(items[position].imageUrl.length() > 0)) {
	        	app.imageDownloader.download(items[position].imageUrl, imgPodcastsLogo);
	        }
	        else {
	        	imgPodcastsLogo.setImageBitmap(null);
	        }
	        
	    	// The badge is hidden with GONE rather than left empty, so a zero or negative count
	    	// takes no space; a count of 5 displays as " 5 " with padding spaces.
	    	if (items[position].newItems > 0) {
	    		txtNewPodcasts.setVisibility(View.VISIBLE);
	    		txtNewPodcasts.setText(" " + items[position].newItems + " ");
	    	}
	    	else {
	    		txtNewPodcasts.setVisibility(View.GONE);
	    	}
		}
    }
}
