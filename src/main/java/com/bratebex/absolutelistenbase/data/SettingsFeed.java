package com.bratebex.absolutelistenbase.data;

import android.util.Log;

import com.renvolia.utils.Feed;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Only the root element matters. Its name sets error ("error") or loggedOut ("logout"), and its
 * message attribute, if present, becomes popupMessage (null otherwise). All three are reset on
 * every parse, so they reflect only the latest document.
 */
public class SettingsFeed extends Feed {

	private static final String TAG = SettingsFeed.class.getSimpleName();

	public String popupMessage;		// Popup message to warn user
	public boolean error = false;
	public boolean loggedOut = false;

	@Override
	public void parseData(InputSource inputSource) {
		Log.d(TAG, "parseData()");
		try {
			Document dom = builder.parse(inputSource);		// parse XML file
			Element docElement = dom.getDocumentElement();	// get the main element
			
			// Check if error
			if (docElement.getNodeName().equalsIgnoreCase("error")){
				error = true;
			} else {
				error = false;
			}
			
			// Get the message
			if (docElement.hasAttribute("message"))
				popupMessage = docElement.getAttribute("message");
			else
				popupMessage = null;
			
			// Check if logged out
			if (docElement.getNodeName().equalsIgnoreCase("logout")){
				loggedOut = true;
			} else {
				loggedOut = false;
			}
			
			// Get all Level 1 items
			NodeList nodes = docElement.getChildNodes();
			for (int itemIdx=0; itemIdx<nodes.getLength(); itemIdx++){
				nodes.item(itemIdx);
			}
				
			// Tell the observers that the data is ready
			setChanged();
			// Unlike the other feeds, observers receive null and must read the fields from this
			// feed.
			notifyObservers(null);
			
		} catch (SAXException se){
			Log.e(TAG, se.getMessage());
			throw new RuntimeException(se);
		} catch (IOException ioe){
			Log.e(TAG, ioe.getMessage());
			throw new RuntimeException(ioe);
		}
	}

}
