package com.renvolia.utils;

public class Action {
	
	public String type = "uri";			// e.g. uri, vote, post, play, stop, pause, tweet, share, buy etc.
	public String uri = "";				// optional uri
	public String id = "";				// required for identification
	
	public String name = "";			// button name
	
	// a string to display for the action
	public CharSequence getText() {
		// Only the id "buy" maps to a label; every other id, whatever its type, reads "Unknown".
		if (this.id.contentEquals("buy")) { return "Share Track"; }
		return "Unknown";
	}
}
