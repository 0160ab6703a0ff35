/*
 * Parses an XML feed of playout and EPG entries into two capped lists with no repeated names, and
 * tracks which entry in each list is playing on a delayed clock. parseData fills the lists through
 * addItem. updateLists then sets the clock offset, sorts each list by start time with the newest
 * first, and runs processPlayoutItems and processEPGItems. Each of these scans its list and
 * notifies observers when the current entry changes. It then posts itself on the shared Handler to
 * run again when the current entry ends or the next one starts.
 */
package com.bratebex.absolutelistenbase.data;

import android.os.Handler;

import com.renvolia.utils.Feed;
import com.renvolia.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class PlayoutFeed extends Feed {
	
	private static final String TAG = PlayoutFeed.class.getSimpleName();
	
	private static final String PLAYOUT_DATA_TAG = "playoutData";
	private static final String PLAYOUT_ITEM_TAG = "playoutItem";
	private static final String EPG_DATA_TAG = "epgData";
	private static final String EPG_DATA_NEXT_TAG = "epgDataNext";
	private static final String EPG_ITEM_TAG = "epgItem";
	/**
	 * Default buffer delay in ms, added into latestOffset until setBufferTime replaces it.
	 */
	private static final int DEFAULT_TIME_TO_FILL_BUFFER = 10000;
	/**
	 * Recheck delay in ms when no playout entry is upcoming, and for every recheck while
	 * ignoreDuration is set.
	 */
	private static final int DEFAULT_UPDATE_INTERVAL = 10000;
	/**
	 * Each list holds at most 24 entries; when a new entry pushes a list past this, addItem drops
	 * its first entry.
	 */
	private static final int MAX_ITEMS = 24;
	private static final int MINIMUM_DURATION = 10000;
	
	/**
	 * Index of the station this feed serves; PlayoutFeedManager compares it with its current index
	 * to decide which notifications to forward.
	 */
	public int id;
	
	private Handler handler = null;
	private ArrayList<PlayoutFeedItem> playoutItems = new ArrayList<PlayoutFeedItem>();
	private ArrayList<PlayoutFeedItem> epgItems = new ArrayList<PlayoutFeedItem>();
	
	/**
	 * Last epgItem element seen under epgDataNext; it is kept across parses until a later response
	 * supplies another.
	 */
	private Element epgItemNext;
	
	/**
	 * Milliseconds subtracted from wall-clock time, so entries are matched against what the
	 * listener currently hears; only updateLists recomputes it.
	 */
	private long latestOffset = 0;
	
	private long lowQualityStreamDelay = 0;
	private long highQualityStreamDelay = 0;
	private long streamDelay = 0;
	private long feedDelay = 0;
	private long bufferTime = DEFAULT_TIME_TO_FILL_BUFFER;
	
	private PlayoutItem currentPlayoutItem;
	private EPGItem currentEPGItem;
	
	private boolean playoutDataEnabled = true;
	private boolean epgDataEnabled = true;
	private boolean ignoreDuration = false;
	
	public PlayoutFeed(Handler handler, int id) {
		this.id = id;
		this.handler = handler;
	}
	
	public void setStreamDelay(long lowQualityDelay, long highQualityDelay) {
		lowQualityStreamDelay = lowQualityDelay;
		highQualityStreamDelay = highQualityDelay;
		// The high quality delay applies until setHighQuality(false) is called.
		streamDelay = highQualityStreamDelay;
	}
	
	public void setBufferTime(long bufferTime) {
		this.bufferTime = bufferTime;
	}
	
	/**
	 * Only swaps streamDelay; the new delay reaches latestOffset at the next updateLists, which
	 * runs after the next parse.
	 */
	public void setHighQuality(boolean isHighQuality) {
		if (isHighQuality) {
			streamDelay = highQualityStreamDelay;
		} else {
			streamDelay = lowQualityStreamDelay;
		}
	}
	
	public void disablePlayoutData() {
		playoutDataEnabled = false;
	}
	
	public void disableEPGData() {
		epgDataEnabled = false;
	}
	
	public void ignoreDurationEnabled(boolean enabled) {
		ignoreDuration = enabled;
	}
	
	public ArrayList<PlayoutFeedItem> getPlayoutItems() {
		return playoutItems;
	}
	
	public ArrayList<PlayoutFeedItem> getPlayoutHistoryItems() {
		ArrayList<PlayoutFeedItem> playoutHistoryItems = new ArrayList<PlayoutFeedItem>();
		
		for (PlayoutFeedItem item : playoutItems) {
			if (item.status.equalsIgnoreCase("history")) {
				playoutHistoryItems.add(item);
			}
		}
		
		return playoutHistoryItems;
	}
	
	@Override
	public void parseData(InputSource inputSource) {
		try {
			
			Document dom = builder.parse(inputSource);
			
			Element root = dom.getDocumentElement();
			NodeList nl = root.getChildNodes();
			
			Node node;
			NodeList dataNodeList;
			Node dataNode;
			
			// Only direct children of the root are checked, and tag names are compared ignoring
			// case; sections for disabled data are still walked but yield no items.
			for (int i=0;i<nl.getLength();i++) {
				
				node = nl.item(i);
				
				if (node.getNodeName().equalsIgnoreCase(EPG_DATA_TAG)) {
					
					dataNodeList = node.getChildNodes();
					
					for (int j=0;j<dataNodeList.getLength();j++) {
						dataNode = dataNodeList.item(j);
						
						if (dataNode.getNodeName().equalsIgnoreCase(EPG_ITEM_TAG)) {
							
							if (dataNode.getNodeType() == Node.ELEMENT_NODE) {
								
								if (epgDataEnabled) {
									EPGItem epgItem = new EPGItem();
									epgItem.populate((Element) dataNode);
									addItem(epgItems, epgItem);
								}
								
							}
							
						}
					}
				} else if (node.getNodeName().equalsIgnoreCase(EPG_DATA_NEXT_TAG)) {
					
					dataNodeList = node.getChildNodes();
					
					for (int j=0;j<dataNodeList.getLength();j++) {
						dataNode = dataNodeList.item(j);
						
						if (dataNode.getNodeName().equalsIgnoreCase(EPG_ITEM_TAG)) {
							
							if (dataNode.getNodeType() == Node.ELEMENT_NODE) {

								// Overwritten on each match, so the last epgItem in the section
								// wins.
								epgItemNext = (Element) dataNode;
							}
						}
					}
				}
				
				if (node.getNodeName().equalsIgnoreCase(PLAYOUT_DATA_TAG)) {
					
					dataNodeList = node.getChildNodes();
					
					for (int j=0;j<dataNodeList.getLength();j++) {
						dataNode = dataNodeList.item(j);
						
						if (dataNode.getNodeName().equalsIgnoreCase(PLAYOUT_ITEM_TAG)) {
							
							if (dataNode.getNodeType() == Node.ELEMENT_NODE) {
								
								if (playoutDataEnabled) {
									PlayoutItem playoutItem = new PlayoutItem();
									playoutItem.populate((Element) dataNode);
									addItem(playoutItems, playoutItem);
								}
								
							}
							
						}
					}
				}
			}
			
			// Reached only when parsing succeeded; a failure skips list processing for this
			// response.
			updateLists();
			
		} catch (Exception e) {
			// Wraps the failure with its class name, its message and the feed url before reporting
			// it.
			Utils.handleAcraException(new Exception(e.getClass().getName() + ": " + e.getMessage() + " [" + url + "]"));
		}
	}
	
	/**
	 * Rejects entries shorter than MINIMUM_DURATION or without a name. If an entry's name matches
	 * an existing entry, that entry's time, duration and status are updated in place, and it keeps
	 * its object identity; when several entries share the name, the last match is updated.
	 * Otherwise the new entry is appended, and once the list passes 24 entries the entry at index
	 * 0 is removed.
	 */
	public synchronized void addItem(ArrayList<PlayoutFeedItem> playoutFeedItems, PlayoutFeedItem playoutItem) {
		
		if (playoutItem.duration < MINIMUM_DURATION || playoutItem.name == null || playoutItem.name.length() <= 0) {
			return;
		}
		
		PlayoutFeedItem repeatedPlayoutItem = null;
		
		for (PlayoutFeedItem item : playoutFeedItems) {
			if (item.name.equals(playoutItem.name)) {
				repeatedPlayoutItem = item;
			}
		}
		
		if (repeatedPlayoutItem != null) {
			repeatedPlayoutItem.time = playoutItem.time;
			repeatedPlayoutItem.duration = playoutItem.duration;
			repeatedPlayoutItem.status = playoutItem.status;
		} else {
			playoutFeedItems.add(playoutItem);
			
			if (playoutFeedItems.size() > MAX_ITEMS) {
				playoutFeedItems.remove(0);
			}
		}
	}
	
	/**
	 * Posted on the handler to rerun the playout check; it is removed before each repost, so at
	 * most one is pending.
	 */
	private Runnable checkPlayoutListTask = new Runnable() {
		public void run() {
			processPlayoutItems();
		}
	};
	
	/**
	 * Relies on updateLists having sorted the list with the newest start first. Each future entry
	 * met during the walk starts earlier than the one before, so soonestFutureStartTime ends as
	 * the nearest upcoming start. The first entry whose window (time, time + duration) strictly
	 * contains now becomes current. While feedRunning is false nothing runs or is rescheduled, and
	 * the polling chain ends.
	 */
	public synchronized void processPlayoutItems() {
		
		long soonestFutureStartTime = -1;
		long now = new Date().getTime() - latestOffset;
		
		if (feedRunning) {
			for (int i=0;i<playoutItems.size();i++) {
	
				PlayoutItem playoutItem = (PlayoutItem) playoutItems.get(i);
				
				if (playoutItem == null) {
					return;
				}
				
				final long endTime = playoutItem.time + playoutItem.duration;
				
				if (now > playoutItem.time && now < endTime) {
					
					// The same object or the same name counts as unchanged, so an entry updated in
					// place by name does not notify again.
					if (currentPlayoutItem == null || ((currentPlayoutItem != playoutItem) && (!currentPlayoutItem.name.equals(playoutItem.name)))) {
						currentPlayoutItem = playoutItem;
						setChanged();
						notifyObservers(currentPlayoutItem);
					}
					
					long cTime = -1;
					
					// Wakes at whichever comes first, the next start or this entry's end. Example:
					// now is 150 and entries start at 300, 200 and 100, the last lasting 120 (end
					// 220); soonest is 200, so the check reruns after 50.
					if (soonestFutureStartTime != -1 && soonestFutureStartTime < endTime) {
						cTime = soonestFutureStartTime - now;
					} else {
						cTime = endTime - now;
					}
					
					handler.removeCallbacks(checkPlayoutListTask);
					if (!ignoreDuration) {
						handler.postDelayed(checkPlayoutListTask, cTime);
					} else {
						handler.postDelayed(checkPlayoutListTask, DEFAULT_UPDATE_INTERVAL);
					}
					
					return;
				}
				
				if (now < playoutItem.time) {
					soonestFutureStartTime = playoutItem.time;
				}
			}
			
			// No entry covers now, so observers receive null on every such pass, even when the
			// previous result was also null.
			currentPlayoutItem = null;
			setChanged();
			notifyObservers(currentPlayoutItem);
			
			long cTime;
			
			// Waits until the next start, or 10,000 ms when nothing is upcoming.
			if (soonestFutureStartTime != -1) {
				cTime = soonestFutureStartTime - now;
			} else {
				cTime = DEFAULT_UPDATE_INTERVAL;
			}
			
			handler.removeCallbacks(checkPlayoutListTask);
			if (!ignoreDuration) {
				handler.postDelayed(checkPlayoutListTask, cTime);
			} else {
				handler.postDelayed(checkPlayoutListTask, DEFAULT_UPDATE_INTERVAL);
			}
		}
	}
	
	private Runnable checkEPGListTask = new Runnable() {
		public void run() {
			processEPGItems();
		}
	};
	
	/**
	 * Same scan, notification and scheduling as processPlayoutItems, applied to epgItems and
	 * currentEPGItem; the only difference is a 1000 ms recheck when no EPG entry is upcoming.
	 */
	public synchronized void processEPGItems() {
		
		long soonestFutureStartTime = -1;
		long now = new Date().getTime() - latestOffset;
		
		if (feedRunning) {
			for (int i=0;i<epgItems.size();i++) {
	
				EPGItem epgItem = (EPGItem) epgItems.get(i);
				
				if (epgItem == null) {
					return;
				}
				
				final long endTime = epgItem.time + epgItem.duration;
				
				if (now > epgItem.time && now < endTime) {
					
					if (currentEPGItem == null || ((currentEPGItem != epgItem) && (!currentEPGItem.name.equals(epgItem.name)))) {
						currentEPGItem = epgItem;
						setChanged();
						notifyObservers(currentEPGItem);
					}
					
					long cTime = -1;
					
					if (soonestFutureStartTime != -1 && soonestFutureStartTime < endTime) {
						cTime = soonestFutureStartTime - now;
					} else {
						cTime = endTime - now;
					}
					
					handler.removeCallbacks(checkEPGListTask);
					if (!ignoreDuration) {
						handler.postDelayed(checkEPGListTask, cTime);
					} else {
						handler.postDelayed(checkEPGListTask, DEFAULT_UPDATE_INTERVAL);
					}
					
					return;
				}
				
				if (now < epgItem.time) {
					soonestFutureStartTime = epgItem.time;
				}
			}
			
			currentEPGItem = null;
			setChanged();
			notifyObservers(currentEPGItem);
			
			long cTime;
			
			if (soonestFutureStartTime != -1) {
				cTime = soonestFutureStartTime - now;
			} else {
				cTime = 1000;
			}
			
			handler.removeCallbacks(checkEPGListTask);
			if (!ignoreDuration) {
				handler.postDelayed(checkEPGListTask, cTime);
			} else {
				handler.postDelayed(checkEPGListTask, DEFAULT_UPDATE_INTERVAL);
			}
		}
	}
	
	public synchronized void updateLists() {
		// Example: a stream delay of 5000, the default buffer of 10000, a server offset of 0 and a
		// feed delay of 0 give 15000, so entries are matched against the time 15 seconds ago.
		latestOffset = streamDelay + bufferTime + httpServerOffset + feedDelay;
		
		if (playoutDataEnabled) {
			// Sorts by start time, newest first; the process methods depend on this order to find
			// the soonest future start.
			Collections.sort(playoutItems, new Comparator<PlayoutFeedItem>() {
				@Override
				public int compare(PlayoutFeedItem r1, PlayoutFeedItem r2) {
					return (int) (r2.time - r1.time);
				}
			});
			
			if ((playoutItems) != null) {
				for (PlayoutFeedItem item : playoutItems) {
				}
			}
		}
		
		if (epgDataEnabled) {
			Collections.sort(epgItems, new Comparator<PlayoutFeedItem>() {
				@Override
				public int compare(PlayoutFeedItem r1, PlayoutFeedItem r2) {
					return (int) (r2.time - r1.time);
				}
			});
			
			if ((epgItems) != null) {
				for (PlayoutFeedItem item : epgItems) {
				}
			}
		}
		
		processLists();
	}
	
	/**
	 * Not synchronized itself; each process method takes the lock on its own.
	 */
	public void processLists() {
		if (playoutDataEnabled) {
			processPlayoutItems();
		}

		if (epgDataEnabled) {
			processEPGItems();
		}
	}
	
	public EPGItem getCurrentEPGItem() {
		return currentEPGItem;
	}
	
	/**
	 * Returns null until some epgDataNext item has been seen.
	 */
	public String getEpgItemNextAttribute(String tag) {
		return (epgItemNext != null ? epgItemNext.getAttribute(tag) : null);
	}
	
	public PlayoutItem getCurrentPlayoutItem() {
		return currentPlayoutItem;
	}
}
