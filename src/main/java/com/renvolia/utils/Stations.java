/*
 * Loads a list of radio stations from an XML config fetched over HTTP and keeps a copy on the
 * device, falling back to the last good copy or to a bundled raw resource when the download fails.
 * load first tries the download and then parses whichever file is available. It passes the root
 * element's children to parseStations, which builds a Station from each element's attributes and
 * keeps only the named stations that are not hidden from the app. For each kept station it asks
 * one PlayLists for high quality and one for low quality to parse that station's URL. The
 * accessors then use one shared position as the key for stations and playlists, so load must run
 * before them; on a new instance every list is empty.
 */
package com.renvolia.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Stations
{
	private static final String TAG = Stations.class.getSimpleName();
	private static final String STATIONS_XML = "android_stations.xml";
	/**
	 * Kept stations in document order; the index into this list is the stationIdx used by every
	 * accessor below.
	 */
	private ArrayList<Station> stations;
	private PlayLists highQualityPlaylists = null;
	private PlayLists lowQualityPlaylists = null;
	
	public Stations() {
		stations = new ArrayList<Station>();
		highQualityPlaylists = new PlayLists();
		lowQualityPlaylists = new PlayLists();
	}
	
	// Stations
	private boolean parseStations(NodeList stationsNodes) {
		// The result becomes true as soon as any station element passes the playlist check, and a
		// later failure does not reset it. For example, if a kept station fails to load its
		// high-quality playlist and is followed by a skipped element, the result is still true,
		// because a skipped element leaves both flags true.
		Log.d(TAG, "parseStations ()");
		boolean retVal = false;
		int noOfStations = stationsNodes.getLength();

		for (int stationIdx=0; stationIdx<noOfStations; stationIdx++)
		{
			Node stationNode = stationsNodes.item(stationIdx);
			// Whitespace text and comment nodes between station elements are skipped here, because
			// the caller passes every child of the root.
			if (stationNode.getNodeType()==Node.ELEMENT_NODE)
			{
				Station station = new Station();
				
				Hashtable<String, String> attributesTable = new Hashtable<String, String>();
	    		NamedNodeMap attributes = stationNode.getAttributes();
	    		for (int i = 0; i < attributes.getLength(); i++) {
	    			Attr attribute = (Attr) attributes.item(i);
	    			attributesTable.put(attribute.getNodeName(), attribute.getNodeValue());
	    		}
	    		station.setAttributes(attributesTable);
	    		
				// The name must be present and non-empty. If showInAndroidApp is absent, or equals
				// "true" in any case (such as "TRUE"), the station is kept; any other value, such
				// as "false", drops it.
				if(station.getAttribute("name") != null && station.getAttribute("name").length() > 0){
					String showInAndroidApp = station.getAttribute("showInAndroidApp");
					if(showInAndroidApp == null  || showInAndroidApp.equalsIgnoreCase("true")){
						this.stations.add(station);
					}
				}
				// This is read from every station element, kept or not, and is set globally, so
				// the last element that carries the attribute decides the format.
				String timeFormat = attributesTable.get("playoutFeedTimeFormat");
				if (timeFormat!=null)
				{
					DateFormatManager.setTimeFormat(timeFormat);
				}
				
				// Playlists only for the stations kept, and both for each of them (an empty one for
				// a missing URL), so a station's index is its playlists' index.
				boolean kept = this.stations.contains(station);
				
				// The direct stream URL wins over the playlist URL when both attributes are
				// present.
				String highQualityPlaylistURL = attributesTable.get("highQualityStreamUrl");
				if (highQualityPlaylistURL==null)
				{
					highQualityPlaylistURL = attributesTable.get("highQualityStreamPlaylistUrl");
				}
				
				// Defaults to true so that a skipped station never counts as a playlist failure.
				boolean loadedHQPlaylist = true;
				if (kept)
				{
					loadedHQPlaylist = this.highQualityPlaylists.parse(highQualityPlaylistURL);
				}
								
				String lowQualityPlaylistURL = attributesTable.get("lowQualityStreamUrl");
				if (lowQualityPlaylistURL==null)
				{
					lowQualityPlaylistURL = attributesTable.get("lowQualityStreamPlaylistUrl");
				}
				
				boolean loadedLQPlaylist = true;
				if (kept)
				{
					loadedLQPlaylist = this.lowQualityPlaylists.parse(lowQualityPlaylistURL);
				}
				if(loadedHQPlaylist && loadedLQPlaylist){
					retVal = true;
				}else{
					Log.e(TAG, "Failed to load LQ/HQ playlist [" + station.getAttribute("name") + "]");
					Utils.handleAcraException(new Exception("Failed to load LQ/HQ playlist [" + station.getAttribute("name") + "]"));
				}
				
				// Only the first photoUploadOptions child, and within it the first option child,
				// are used.
				Node photoOptionsNode = findSubNode("photoUploadOptions",stationNode);								
				if(photoOptionsNode != null){
					Node optionsNode = findSubNode("option",photoOptionsNode);
					if(optionsNode != null){
						station.setPhotoUploadOptions(optionsNode);
					}
				}
			
			}
		}
		return retVal;
	}
	
	/**
	 * Works in two phases. The first refreshes the cached file from configURL, and any failure in
	 * it only logs. The second parses the cached file, or the raw resource if there is no cached
	 * file, and returns what parseStations returns, or false if parsing throws or the root has no
	 * children.
	 */
	public boolean load(Context context, String configURL, int stationsCacheResourceId){
		boolean retVal = false;
		Log.d(TAG, "load (" + configURL + ")");
		try
		{
			// http 
		    byte[] buffer = new byte[2048];
		    
		    // The no-cache overload adds Cache-Control headers and throws on a non-200 status, so
		    // HTTP errors go to the catch below, and from there to the cached file.
		    HttpResponse response = Utils.getHttpResponse(configURL, true);
		    InputStream inputStream = Utils.getHttpInputStream(response);
		    if (inputStream!=null)
	    	{
		    	BufferedInputStream bufferedInput = new BufferedInputStream(inputStream);
		    	// Written beside the cached file, which it replaces only once it is whole and parses:
		    	// a download cut short leaves the last good copy to fall back on.
				FileOutputStream fileOut = context.openFileOutput(STATIONS_XML + ".part", Context.MODE_PRIVATE);
			    int bytesRead;
			    try {
				    while((bytesRead = bufferedInput.read(buffer, 0, 2048)) != -1) {
				    	fileOut.write(buffer, 0, bytesRead);            
				    }
			    } finally {
				    bufferedInput.close();
				    fileOut.close();
			    }
			    // Parsing the downloaded copy checks that it is well-formed XML. A parse error
			    // throws before the rename, so the previous cached file stays in use.
			    DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(context.getFileStreamPath(STATIONS_XML + ".part"));
			    context.getFileStreamPath(STATIONS_XML + ".part").renameTo(context.getFileStreamPath(STATIONS_XML));
				Log.d(TAG, configURL + " loaded and written to file system");
		    }
	    	else
	    	{
	    		Log.e(TAG, configURL + " not loaded. Defaulting to cached file");
	    	}		    
		}
		catch(Exception e) {
			Log.e(TAG, "Exception: " + e.getMessage());
			Utils.handleAcraException(e);
			Log.d(TAG, "Defaulting to cached file");
		}		
		
		try
		{
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			
			Document dom;		
			
			// is stations xml file cached? 
			File stationsFile = context.getFileStreamPath(STATIONS_XML);			
			// Sources are tried in this order: the downloaded or earlier cached file, then the
			// resource bundled with the app.
			if (stationsFile.exists())
			{
				// parse android_stations.xml contents
				Log.d(TAG, STATIONS_XML + " file found on file system");
				dom = db.parse(stationsFile);
			}
			else
			{
				// parse default android_stations.xml contents
				Log.e(TAG, STATIONS_XML + " file not found on file system either. Defaulting to built in file");
				InputStream rawInput = context.getResources().openRawResource(stationsCacheResourceId);
				dom = db.parse(rawInput);
				rawInput.close();
			}    					
			
			// stations
			NodeList stationsNodes = dom.getDocumentElement().getChildNodes();
			// If the root element has no children, the method returns false without calling
			// parseStations.
			if (stationsNodes.getLength()>0)
    		{
    			retVal = this.parseStations(stationsNodes);
    		}
		}
		catch (Exception e) {
		    Log.e(TAG, "Failed to parse " + STATIONS_XML + " [" + e.getMessage() + "]");
		    Utils.handleAcraException(e);
		}	
			
		return retVal;
	}
	
	// Stations
	
	public String getOption(int stationIdx, String optionName) {
		// stationIdx runs from 0 to getTotalStations() - 1; any other value makes ArrayList throw
		// IndexOutOfBoundsException.
		return(stations.get(stationIdx).getAttribute(optionName));
	}
	
	public boolean hasOption(int stationIdx, String optionName) {
		return (stations.get(stationIdx)).hasAttribute(optionName);
	}
	
	// PhotoUploadOptions
	
	public String getPhotoUploadOption(int stationIdx, String optionName) {
		return(stations.get(stationIdx).getPhotoUploadAttribute(optionName));
	}
	
	public boolean hasPhotoUploadOption(int stationIdx, String optionName) {
		return (stations.get(stationIdx)).hasPhotoUploadAttribute(optionName);
	}
	
	// PlayLists
	
	public PlayListEntry getStream(int stationIdx)
	{
		// With no quality argument, the stream comes from the high-quality playlists.
		return this.highQualityPlaylists.getStream(stationIdx);
	}
	
	public PlayListEntry getStream(int stationIdx, boolean highQuality)
	{
		return (highQuality==true)?this.highQualityPlaylists.getStream(stationIdx):this.lowQualityPlaylists.getStream(stationIdx);
	}
	
	public PlayListEntry getAdvert(int stationIdx)
	{
		// As with getStream, this defaults to the high-quality playlists.
		return this.highQualityPlaylists.getAdvert(stationIdx);
	}
	
	public PlayListEntry getAdvert(int stationIdx, boolean highQuality)
	{
		return (highQuality==true)?this.highQualityPlaylists.getAdvert(stationIdx):this.lowQualityPlaylists.getAdvert(stationIdx);
	}
	
	public int getTotalStations() {
		return(stations.size());
	}
	
	public Station[] getStations() {
		// Returns a new array, so changing it does not touch the list, but the Station objects are
		// shared with it.
		Station[] stationsArray = new Station[stations.size()];
	    stations.toArray(stationsArray);	    
	    return stationsArray;
	}
		
	public Node findSubNode(String name, Node node) {
		// Looks only at direct children and returns the first element whose tag name matches
		// exactly. It returns null if node is not an element, has no children or has no match.
		if (node.getNodeType() == Node.ELEMENT_NODE && node.hasChildNodes()) {
			NodeList list = node.getChildNodes();
			for (int i = 0; i < list.getLength(); i++) {
				Node subnode = list.item(i);
				if (subnode.getNodeType() == Node.ELEMENT_NODE) {
					if (subnode.getNodeName().equals(name))
						return subnode;
				}
			}
		}
		return null;
	}	
 	
}
