package com.renvolia.utils;

/**
 * One entry of a .pls/.m3u playlist.
 */
public class PlayListEntry
{
	// Stream URL
	public String file;
	// Length in seconds; -1 for a live stream
	public int length;
}
