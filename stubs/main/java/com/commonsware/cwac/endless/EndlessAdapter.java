// Replacement for the cwac EndlessAdapter (not the real library), written from what the paged episode list needs: it
// shows a wrapped adapter plus one pending row while more data may come. Showing that row runs cacheInBackground() on
// a background thread, then appendCachedData() on the UI thread; the row goes away once cacheInBackground returns
// false or throws.
package com.commonsware.cwac.endless;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

public abstract class EndlessAdapter extends BaseAdapter {
	private static final String TAG = EndlessAdapter.class.getSimpleName();

	private final Context context;
	private final ListAdapter wrapped;
	private final int pendingLayout;
	private View pendingView = null;
	private boolean keepOnAppending = true;
	private boolean loading = false;

	public EndlessAdapter(Context context, ListAdapter wrapped, int pendingLayout) {
		this.context = context;
		this.wrapped = wrapped;
		this.pendingLayout = pendingLayout;
		wrapped.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		});
	}

	/**
	 * Fetches the next data off the UI thread.
	 * @return true while still more data may come
	 */
	protected abstract boolean cacheInBackground() throws Exception;

	/**
	 * Adds what cacheInBackground fetched to the wrapped adapter; runs on the UI thread.
	 */
	protected abstract void appendCachedData();

	protected ListAdapter getWrappedAdapter() {
		return wrapped;
	}

	protected Context getContext() {
		return context;
	}

	private boolean isPending(int position) {
		return keepOnAppending && position == wrapped.getCount();
	}

	@Override
	public int getCount() {
		return wrapped.getCount() + (keepOnAppending ? 1 : 0);
	}

	/**
	 * @return the wrapped adapter's item, or null for the pending row
	 */
	@Override
	public Object getItem(int position) {
		return isPending(position) ? null : wrapped.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return isPending(position) ? -1 : wrapped.getItemId(position);
	}

	@Override
	public int getViewTypeCount() {
		return wrapped.getViewTypeCount();
	}

	@Override
	public int getItemViewType(int position) {
		return isPending(position) ? IGNORE_ITEM_VIEW_TYPE : wrapped.getItemViewType(position);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return !isPending(position) && wrapped.isEnabled(position);
	}

	/**
	 * The wrapped adapter's row, or the pending row, whose showing starts the next fetch.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (!isPending(position)) {
			return wrapped.getView(position, convertView, parent);
		}
		if (pendingView == null) {
			pendingView = LayoutInflater.from(context).inflate(pendingLayout, parent, false);
		}
		if (!loading) {
			loading = true;
			new AppendTask().execute();
		}
		return pendingView;
	}

	/**
	 * Result: TRUE or FALSE from cacheInBackground, null when it threw.
	 */
	private class AppendTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				return cacheInBackground();
			} catch (Exception e) {
				Log.e(TAG, "cacheInBackground failed: " + e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(Boolean more) {
			loading = false;
			keepOnAppending = Boolean.TRUE.equals(more);
			if (more != null) {
				appendCachedData();
			}
			notifyDataSetChanged();
		}
	}
}
