/*
 * Fetches a playlist over HTTP and collects its stream entries into one list. parse picks a parser
 * by the URL's suffix: for .pls it keeps the value of every line starting with "File", for .m3u it
 * keeps every line not starting with "#", and any other URL becomes a single entry as it stands.
 * The list is never cleared, so repeated parse calls append. getAdvert and getStream read meaning
 * from position: with two or more entries the first is the advert and the second the stream.
 */
package com.renvolia.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class PlayList {
	
	
	
	// DEBUG
	private static final String TAG = PlayList.class.getSimpleName();

	private URL url;
	private HttpURLConnection con = null;
	private InputStream is = null;
	private ArrayList<PlayListEntry> entries = null;

	public PlayList() {

		entries = new ArrayList<PlayListEntry>();

	}

	public boolean parse(final String playlistURL) {

		boolean retVal = false;

		// The suffix checks are case-sensitive, so a URL ending in ".PLS" falls through to
		// parseURL.
		if (playlistURL.endsWith(".pls")) {

			retVal = parsePLS(playlistURL);

		} else if (playlistURL.endsWith(".m3u")) {

			retVal = parseM3U(playlistURL);

		} else {

			retVal = parseURL(playlistURL);

		}

		return retVal;

	}

	public boolean parsePLS(final String urlText) {

		try {

            

			url = new URL(urlText);
			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("GET");
			con.connect();
			is = con.getInputStream();
			BufferedReader rd = new BufferedReader(new InputStreamReader(is), 2048);
			PlayListEntry currentEntry = null;
			String line;
			while ((line = rd.readLine()) != null) {
				if (line.startsWith("File")) {
					// An entry is stored only when the next File line starts; the last one is
					// added after the loop.
					if (currentEntry != null) {
						entries.add(currentEntry);
					}
					currentEntry = new PlayListEntry();
					currentEntry.file = line.substring(line.indexOf('=') + 1);
					currentEntry.length = -1;
				}
			}
			if (currentEntry != null) {
				entries.add(currentEntry);
			}
			rd.close();
			return true;

		} catch (IOException e) {
			// Failure is reported through Utils.handleAcraException. Entries already stored by
			// then stay in the list.
			Utils.handleAcraException(new Exception("IOException: Failed to parse playlist [" + e.getMessage() + "]"));
			return false;
		}

	}


	public boolean parseM3U(final String urlText) {

		try {

			url = new URL(urlText);
			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("GET");
			con.connect();
			is = con.getInputStream();
			BufferedReader rd = new BufferedReader(new InputStreamReader(is), 4096);
			String line;
			while ((line = rd.readLine()) != null) {
				// A blank line does not start with "#", so it becomes an entry with an empty file.
				if (!line.startsWith("#")) {
					
					PlayListEntry currentEntry = new PlayListEntry();
					currentEntry.file = line;
					currentEntry.length = -1;
					entries.add(currentEntry);
					
				}
			}
			rd.close();
			

		} catch (IOException e) {
			Utils.handleAcraException(new Exception("IOException: Failed to parse playlist [" + e.getMessage() + "]"));
			return false;
		}

		return true;

	}



	/**
	 * Fetches nothing and always returns true.
	 */
	public boolean parseURL(final String urlText) {

		PlayListEntry currentEntry = new PlayListEntry();
		currentEntry.file = urlText;
		currentEntry.length = -1;
		entries.add(currentEntry);

		return true;

	}

	public PlayListEntry getAdvert() {
        
		// An advert exists only with at least two entries; a single entry counts as the stream
		// alone.
		return (entries != null && entries.size() > 1) ? entries.get(0) : null;

	}

	/**
	 * With two or more entries the stream is the second, otherwise the first. With none (a failed
	 * fetch) there is no stream: null.
	 */
	public PlayListEntry getStream() {
        
		return (entries != null && entries.size() > 0) ? (entries.size() > 1) ? entries.get(1) : entries.get(0) : null;

	}

	public PlayListEntry getStream(int idx) {
        
        // idx must be non-negative: a negative idx passes the size check, and get then throws.
        return (entries != null && entries.size() > idx) ? entries.get(idx) : null;
        
    }

}
