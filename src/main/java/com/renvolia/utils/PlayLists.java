/*
 * Keeps one PlayList per station in the order parse is called, so a station's index is its call
 * position. parse always appends a list, even for a null URL or a failed fetch, keeping later
 * indexes aligned. Lookups with an unknown index return null.
 */
package com.renvolia.utils;

import java.util.ArrayList;

public class PlayLists {
	
	
	
	// DEBUG
	private static final String TAG = PlayLists.class.getSimpleName();

	private ArrayList<PlayList> lists = null;

	public PlayLists() {

		lists = new ArrayList<PlayList>();

	}

	/**
	 * Returns the parser's result, or true for a null URL.
	 */
	public boolean parse(final String playlistURL) {

        
		boolean retVal = false;
        PlayList newList = new PlayList();
		if (playlistURL == null) {

			// A station without this playlist keeps its place with an empty one (no stream).
			retVal = true;

		} else if (playlistURL.endsWith(".pls")) {

            
			retVal = newList.parsePLS(playlistURL);

		} else if (playlistURL.endsWith(".m3u")) {

            
			retVal = newList.parseM3U(playlistURL);

		} else {

            
			retVal = newList.parseURL(playlistURL);

		}

        lists.add(newList);
        
		return retVal;

	}

	public PlayListEntry getAdvert(int stationIdx) {

		PlayList list = null;
		try {
			// An out-of-range index, negative included, is caught here and yields null.
			list = lists.get(stationIdx);
		} catch (IndexOutOfBoundsException e) {
		}

		return (list != null) ? list.getAdvert() : null;

	}

	public PlayListEntry getStream(int stationIdx) {

		PlayList list = null;
		try {
			list = lists.get(stationIdx);
		} catch (IndexOutOfBoundsException e) {
		}

		return (list != null) ? list.getStream() : null;

	}
    
    /**
     * After clean, the next parse call fills index 0 again.
     */
    public void clean() {
        
        lists.clear();
        
    }

}
