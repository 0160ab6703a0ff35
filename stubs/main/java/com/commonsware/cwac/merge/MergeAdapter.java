// Replacement for the cwac MergeAdapter (not the real library), written from what the podcasts A-Z list needs: joins
// single views (header rows, not clickable) and adapters, in the order added, into one ListAdapter.
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;

public class MergeAdapter extends BaseAdapter {
	private final ArrayList<ListAdapter> pieces = new ArrayList<ListAdapter>();
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	};

	public MergeAdapter() {
	}

	public void addAdapter(ListAdapter adapter) {
		pieces.add(adapter);
		adapter.registerDataSetObserver(observer);
		notifyDataSetChanged();
	}

	/**
	 * Adds one row showing this view; it cannot be clicked.
	 */
	public void addView(View view) {
		pieces.add(new ViewAdapter(view));
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		int count = 0;
		for (ListAdapter piece : pieces) {
			count += piece.getCount();
		}
		return count;
	}

	/**
	 * The piece holding a merged position; offset[0] comes back as the position inside that piece, offset[1] as the
	 * number of view types of the pieces before it.
	 */
	private ListAdapter find(int position, int[] offset) {
		int merged = position;
		int types = 0;
		for (ListAdapter piece : pieces) {
			int count = piece.getCount();
			if (position < count) {
				offset[0] = position;
				offset[1] = types;
				return piece;
			}
			position -= count;
			types += piece.getViewTypeCount();
		}
		throw new IndexOutOfBoundsException("position " + merged + " past the end");
	}

	@Override
	public Object getItem(int position) {
		int[] offset = new int[2];
		return find(position, offset).getItem(offset[0]);
	}

	@Override
	public long getItemId(int position) {
		int[] offset = new int[2];
		return find(position, offset).getItemId(offset[0]);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int[] offset = new int[2];
		return find(position, offset).getView(offset[0], convertView, parent);
	}

	@Override
	public int getViewTypeCount() {
		int types = 0;
		for (ListAdapter piece : pieces) {
			types += piece.getViewTypeCount();
		}
		return Math.max(types, 1);
	}

	@Override
	public int getItemViewType(int position) {
		int[] offset = new int[2];
		int type = find(position, offset).getItemViewType(offset[0]);
		return type == Adapter.IGNORE_ITEM_VIEW_TYPE ? type : offset[1] + type;
	}

	@Override
	public boolean areAllItemsEnabled() {
		for (ListAdapter piece : pieces) {
			if (!piece.areAllItemsEnabled()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		int[] offset = new int[2];
		return find(position, offset).isEnabled(offset[0]);
	}

	/**
	 * One fixed, not clickable row; never recycled into other rows.
	 */
	private static class ViewAdapter extends BaseAdapter {
		private final View view;

		ViewAdapter(View view) {
			this.view = view;
		}

		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public Object getItem(int position) {
			return view;
		}

		@Override
		public long getItemId(int position) {
			return -1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return view;
		}

		@Override
		public int getItemViewType(int position) {
			return IGNORE_ITEM_VIEW_TYPE;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}
	}
}
