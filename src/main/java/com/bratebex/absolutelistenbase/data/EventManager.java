package com.bratebex.absolutelistenbase.data;

import java.util.ArrayList;
import java.util.Observable;

/**
 * Keeps an ordered list: the optional recent item first, current items in the middle and the
 * optional future item last. Observers receive the current item's index as an Integer, or -1 when
 * the list is empty.
 */
public class EventManager extends Observable {
	private static final String TAG = EventManager.class.getSimpleName();
	private static final int MAX_ITEMS = 10, MAX_ITEMS_HIGH_RES = 6;
	private String fullScreenHtml;
	private int currentItemTimestamp = -1, currentItemIdx = -1, maxItems = MAX_ITEMS;
	private boolean hasFutureItem = false, hasRecentItem = false;
	
	private ArrayList<EventItem> eventItems;
		
	public EventManager(int width, int height) {
		// Create feed items array
		eventItems = new ArrayList<EventItem>();
		// Screens larger than 480x800 in both dimensions keep 6 items instead of 10.
		if (width > 480 && height > 800) maxItems = MAX_ITEMS_HIGH_RES;
	}
	
	public void setCurrent(EventItem recent, EventItem future, EventItem current) {
		
		// Only a strictly newer timestamp is accepted, so equal or older updates change nothing,
		// including recent and future. An update without a current item changes nothing either.
		if (current != null && current.timestamp > currentItemTimestamp) {
			int noOfItems = eventItems.size();

			if (future != null && future.html != null) {
				if (hasFutureItem) {
					// The previous future item is always last, so it is replaced rather than added
					// to.
					try { eventItems.remove(noOfItems - 1); } catch (ArrayIndexOutOfBoundsException e) {}
				}
				eventItems.add(future);
				hasFutureItem = true;
			}
			
			if (recent != null && recent.html != null) {
				if (hasRecentItem) {
					// The previous recent item is always at index 0.
					try { eventItems.remove(0); } catch (ArrayIndexOutOfBoundsException e) {}
				}
				if (eventItems.isEmpty()) eventItems.add(recent);
				else eventItems.add(0, recent);
				hasRecentItem = true;
			}
			
			noOfItems = eventItems.size();
			if (current != null && current.html != null) {
				currentItemTimestamp = current.timestamp;
				// Inserting before the last slot keeps the future item at the end.
				if (eventItems.isEmpty() || !hasFutureItem) eventItems.add(current);
				else eventItems.add(noOfItems - 1, current);
				
				if (eventItems.size() > maxItems) {
					// Index 0 holds the recent item if there is one, so trimming drops the oldest
					// item after it. For example, 11 items with a max of 10 leaves 10.
					eventItems.remove(hasRecentItem ? 1 : 0);
				}
			}
			
			// Current item sits just before the future item, if there is one
			if (eventItems.isEmpty()) currentItemIdx = -1;
			else if (hasFutureItem) currentItemIdx = eventItems.size() - 2;
			else currentItemIdx = eventItems.size() - 1;
			setChanged();
			notifyObservers(new Integer(currentItemIdx));			
		}
	}
	
	/**
	 * This has no timestamp check, and it always notifies. fullScreenHtml is overwritten even when
	 * html is null.
	 */
	public void setCurrentInstream(EventItem current) {
		fullScreenHtml = current.fullscreenhtml;
		if (current.html != null) {
			int noOfItems = eventItems.size();
			if (eventItems.isEmpty() || !hasFutureItem) eventItems.add(current);
			else eventItems.add(noOfItems - 1, current);
			if (eventItems.size() > maxItems) eventItems.remove(hasRecentItem ? 1 : 0);
		}
		// Current item sits just before the future item, if there is one
		if (eventItems.isEmpty()) currentItemIdx = -1;
		else if (hasFutureItem) currentItemIdx = eventItems.size() - 2;
		else currentItemIdx = eventItems.size() - 1;
		setChanged();
		notifyObservers(new Integer(currentItemIdx));		
	}
	
	public String getItemFullScreenHtml() {
		return fullScreenHtml;
	}
	
	public void clearItemFullScreenHtml() {
		fullScreenHtml = null;
	}
	
	public String getSocialMessage(int itemIdx) {
		// The current item uses social and the others use pastSocial. itemIdx must be within the
		// list.
		return itemIdx == currentItemIdx ? eventItems.get(itemIdx).social : eventItems.get(itemIdx).pastSocial;
	}
	
	public int getCurrentEventIdx() {
		return currentItemIdx;
	}
	
	public int getTotalEvents() {
		return eventItems.size();
	}
	
	public void clean() {
		fullScreenHtml = null;
		currentItemTimestamp = -1;
		currentItemIdx = -1;
		hasRecentItem = false;
		hasFutureItem = false;
		eventItems.clear();
	}
	
	public ArrayList<EventItem> getItems() {
		return eventItems;
	}
}
