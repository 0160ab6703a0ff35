/*
 * Base list adapter over an array of items that resolves a layout inflater and the application
 * instance for subclasses; setView is an empty hook they override to bind one row.
 */
package com.bratebex.absolutelistenbase.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;

import com.bratebex.absolutelistenbase.MainApplication;

public class ItemAdapter extends ArrayAdapter<Object> {
	protected LayoutInflater inflater = null;
	protected MainApplication app;
    
	public ItemAdapter(Context context, int textViewResourceId, Object[] items) {
		// No items yet (a feed whose first load failed) shows an empty list.
		super(context, textViewResourceId, items != null ? items : new Object[0]);
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		app = MainApplication.getInstance();
	}
	
	public void setView(int position, View row) {
		
	}
}
