/*
 * Renders rows of follow links in a list: getView reuses the recycled row when one is given,
 * inflating follow_row otherwise, and setView fills the title, description and a network logo
 * chosen from the title text.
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
import com.bratebex.absolutelistenbase.data.FollowItem;

public class FollowItemAdapter extends ItemAdapter {
	private FollowItem[] items;
	private Activity thisActivity;
    
	public FollowItemAdapter(Context context, int textViewResourceId, FollowItem[] items, Activity thisActivity) {
		super(context, textViewResourceId, items);
		this.items = items;
		this.thisActivity = thisActivity;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A non-null convertView already has the follow_row layout from an earlier call, so only a
        // row's first use inflates.
        if (row == null) {
                LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.follow_row, null);
        }
        setView(position, row);
        return row;
    }
    
    @Override
    public void setView(int position, View row) {
		TextView txtTitle = (TextView)row.findViewById(R.id.txtTitle);
		TextView txtDescription = (TextView)row.findViewById(R.id.txtDescription);
		ImageView imgLogo = (ImageView)row.findViewById(R.id.imgLogo);
		
		if (items[position] != null) {
	    	txtTitle.setText(items[position].title);
	    	txtDescription.setText(items[position].description);
	    	
	    	// Matching is by substring in this order, so a title such as "Twitter and Facebook"
	    	// gets the Twitter logo.
	    	if (items[position].title.contains("Twitter")) {
	    		imgLogo.setImageResource(R.drawable.abs_contact_button_follow_tw);
	    	}
	    	else if (items[position].title.contains("Facebook")) {
	    		imgLogo.setImageResource(R.drawable.abs_contact_button_follow_fb);
	    	}
	    	else if (items[position].title.contains("YouTube")) {
	    		imgLogo.setImageResource(R.drawable.abs_contact_button_follow_yt);
	    	}
	    	else {
	    		// Clearing the image matters because rows are recycled; without it a row could
	    		// keep the logo of an earlier item.
	    		imgLogo.setImageBitmap(null);
	    	}
		}
    }
}
