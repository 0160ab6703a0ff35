package com.bratebex.absolutelistenbase.data;

import android.util.Log;

import com.renvolia.utils.Feed;

import java.io.IOException;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses either a favourites-only document (root named "favourites") or a document with
 * "favourites", "toppicks", "new" and "az" sections. Each list stays null until its section has
 * been parsed, so the array getters return null and the count getters return 0 until then.
 */
public class PodcastChannelFeed extends Feed {

	private static final String TAG = PodcastChannelFeed.class.getSimpleName();
	
	private static final String CHANNEL_ITEM_TAG = "channel";		// Individual podcast channel item
	private static final String NEW_ITEM_TAG = "new";				// New items section
	private static final String AZ_ITEM_TAG = "az";					// A-Z items section
	private static final String FAVOURITE_ITEM_TAG = "favourites";	// Favourite items section
	private static final String TOP_PICK_ITEM_TAG = "toppicks";		// Top pick items section
	
	ArrayList<PodcastChannelItem> topPickItems;
	ArrayList<PodcastChannelItem> favouriteItems;
	ArrayList<ArrayList<PodcastChannelItem>> azItems;		// Split into alphabetic sections
	ArrayList<PodcastChannelItem> newItems;
	
	ArrayList<ArrayList<PodcastChannelItem>> azSearchItems;		// Split into alphabetic sections
	
	@Override
	public void parseData(InputSource inputSource) {
		try {
			Document dom = builder.parse(inputSource);					// parse XML file
			Element docElement = dom.getDocumentElement();			// get the main element
			// Favourites only document
			if (docElement.getNodeName().equalsIgnoreCase(FAVOURITE_ITEM_TAG)){
				NodeList favouriteNodes = docElement.getChildNodes();
				// A favourites-only document replaces just this list. The top pick, new and A-Z
				// lists keep whatever an earlier parse left in them.
				favouriteItems = new ArrayList<PodcastChannelItem>();
				for (int podcastItemIdx=0; podcastItemIdx<favouriteNodes.getLength(); podcastItemIdx++){
					Node favouriteNode = favouriteNodes.item(podcastItemIdx);
					if (favouriteNode.getNodeName().equalsIgnoreCase(CHANNEL_ITEM_TAG)){
						PodcastChannelItem podcastItem = new PodcastChannelItem();
						podcastItem.populate(favouriteNode);
						favouriteItems.add(podcastItem);
					}
				}
			} else {
				// Document with sections
				NodeList nodes = docElement.getChildNodes();
				for (int itemIdx=0; itemIdx<nodes.getLength(); itemIdx++){
					Node node = nodes.item(itemIdx);
					if (node.getNodeName().equalsIgnoreCase(FAVOURITE_ITEM_TAG)){
						NodeList favouriteNodes = node.getChildNodes();
						favouriteItems = new ArrayList<PodcastChannelItem>();
						for (int podcastItemIdx=0; podcastItemIdx<favouriteNodes.getLength(); podcastItemIdx++){
							Node favouriteNode = favouriteNodes.item(podcastItemIdx);
							if (favouriteNode.getNodeName().equalsIgnoreCase(CHANNEL_ITEM_TAG)){
								PodcastChannelItem podcastItem = new PodcastChannelItem();
								podcastItem.populate(favouriteNode);
								favouriteItems.add(podcastItem);
							}
						}
					} else if (node.getNodeName().equalsIgnoreCase(TOP_PICK_ITEM_TAG)){
						NodeList topPickNodes = node.getChildNodes();
						topPickItems = new ArrayList<PodcastChannelItem>();
						for (int podcastItemIdx=0; podcastItemIdx<topPickNodes.getLength(); podcastItemIdx++){
							Node topPickNode = topPickNodes.item(podcastItemIdx);
							if (topPickNode.getNodeName().equalsIgnoreCase(CHANNEL_ITEM_TAG)){
								PodcastChannelItem podcastItem = new PodcastChannelItem();
								podcastItem.populate(topPickNode);
								topPickItems.add(podcastItem);
							}
						}
					} else if (node.getNodeName().equalsIgnoreCase(NEW_ITEM_TAG)){
						NodeList newNodes = node.getChildNodes();
						newItems = new ArrayList<PodcastChannelItem>();
						for (int podcastItemIdx=0; podcastItemIdx<newNodes.getLength(); podcastItemIdx++){
							Node newNode = newNodes.item(podcastItemIdx);
							if (newNode.getNodeName().equalsIgnoreCase(CHANNEL_ITEM_TAG)){
								PodcastChannelItem podcastItem = new PodcastChannelItem();
								podcastItem.populate(newNode);
								newItems.add(podcastItem);
							}
						}
					} else if (node.getNodeName().equalsIgnoreCase(AZ_ITEM_TAG)){
						// Sentinel for "no section yet". The size()==0 test opens the first
						// section whatever its title starts with.
						char azCurrentChar = '~';		// Highest printable ASCII character
						ArrayList<PodcastChannelItem> currentCharList = null;
						azItems = new ArrayList<ArrayList<PodcastChannelItem>>();
						NodeList azNodes = node.getChildNodes();
						for (int podcastItemIdx=0; podcastItemIdx<azNodes.getLength(); podcastItemIdx++){
							Node azNode = azNodes.item(podcastItemIdx);
							if (azNode.getNodeName().equalsIgnoreCase(CHANNEL_ITEM_TAG)){
								PodcastChannelItem podcastItem = new PodcastChannelItem();
								podcastItem.populate(azNode);
								// A new section starts whenever the first character of the title
								// changes, compared case-sensitively. Channels must therefore
								// arrive sorted by title, otherwise one letter can produce several
								// sections. Every channel here needs a non-empty title.
								if (azItems.size()==0 || podcastItem.title.charAt(0)!=azCurrentChar){
									currentCharList = new ArrayList<PodcastChannelItem>();
									azCurrentChar = podcastItem.title.charAt(0);
									azItems.add(currentCharList);
								}
								currentCharList.add(podcastItem);
							}
						}
					}
				}
			}
		
			// Tell the observers that the data is ready
			setChanged();
			// Observers are told only after a successful parse. On a SAX or IO failure the earlier
			// lists are kept and the load fails, so the feed retries or reports it to observers.
			notifyObservers(this);
		} catch (SAXException se){
			Log.e(TAG, se.getMessage());
			throw new RuntimeException(se);
		} catch (IOException ioe){
			Log.e(TAG, ioe.getMessage());
			throw new RuntimeException(ioe);
		}
	}
	
	/**
	 * Gets the top picks
	 * @return PodcastChannelItem[] top picks 
	 */
	public PodcastChannelItem[] getTopPicks(){
		if (topPickItems==null)
			return null;
		// Copies into an exactly sized array, so callers get a snapshot that later parses do not
		// change.
		PodcastChannelItem[] podcasts = new PodcastChannelItem[topPickItems.size()];
		topPickItems.toArray(podcasts);
		return podcasts;
	}

	/**
	 * Gets the new items
	 * @return PodcastChannelItem[] new 
	 */
	public PodcastChannelItem[] getNew(){
		if (newItems==null)
			return null;
		PodcastChannelItem[] podcasts = new PodcastChannelItem[newItems.size()];
		newItems.toArray(podcasts);
		return podcasts;
	}
	
	/**
	 * Gets no of AZ sections
	 * @return int no of AZ sections
	 */
	public int getAZSections(){
		if (azItems==null)
			return 0;
		return azItems.size();
	}

	/**
	 * Gets the A-Z data for the given section index
	 * @param azIdx int section index to check
	 * @return PodcastChannelItem[] A-Z items
	 */
	public PodcastChannelItem[] getAZ(int azIdx){
		if (azItems==null)
			return null;
		// azIdx must be in 0..getAZSections()-1.
		PodcastChannelItem[] podcasts = new PodcastChannelItem[azItems.get(azIdx).size()];
		azItems.get(azIdx).toArray(podcasts);
		return podcasts;
	}

	/**
	 * Gets the item from the given position in the listview
	 * @param position int position of the item
	 * @return PodcastChannelItem item
	 */
	public PodcastChannelItem getAZItemByPosition(int position){
		// List positions reserve one header row before every section. For sections of sizes 3 and
		// 2: position 0 is a header, 1-3 are section 0, 4 is a header and 5-6 are section 1.
		// Positions past the end return null. Requires the A-Z section to have been parsed, and
		// position must point at an item row.
		int currentPosition = 1;
		for (int idx=0; idx<azItems.size(); idx++){
			ArrayList<PodcastChannelItem> azList = azItems.get(idx);
			if (position<(currentPosition+azList.size())){
				return azList.get(position-currentPosition);
			}
			currentPosition += (azList.size()+1);
		}
		return null;
	}

	/**
	 * Gets the A-Z search data for the given section index
	 * @param azIdx int section index to check
	 * @return PodcastChannelItem[] A-Z items
	 */
	public PodcastChannelItem[] getAZSearch(int azIdx){
		if (azSearchItems==null)
			return null;
		PodcastChannelItem[] podcasts = new PodcastChannelItem[azSearchItems.get(azIdx).size()];
		azSearchItems.get(azIdx).toArray(podcasts);
		return podcasts;
	}

	/**
	 * Updates the A-Z search items that contain the given search string
	 * @param searchString String string to search
	 */
	public void updateAZSearchItems(String searchString){
		// Rebuilds the search sections from azItems, keeping the same grouping by first title
		// character. It relies on azItems being parsed and on every channel having a title and
		// category.
		char azCurrentChar = '~';		// Highest printable ASCII character
		ArrayList<PodcastChannelItem> currentCharList = null;
		// Lower-cased once here so the match ignores case on both sides.
		searchString = searchString.toLowerCase();
		if (azSearchItems!=null){
			for (int azIdx=0; azIdx<azSearchItems.size(); azIdx++){
				azSearchItems.get(azIdx).clear();
			}
			azSearchItems.clear();
		} else {
			azSearchItems = new ArrayList<ArrayList<PodcastChannelItem>>();
		}
		// Go through all AZ items and find matches
		for (int azIdx=0; azIdx<azItems.size(); azIdx++){
			ArrayList<PodcastChannelItem> azList = azItems.get(azIdx);
			for (int idx=0; idx<azList.size(); idx++){
				PodcastChannelItem item = azList.get(idx);
				// A channel matches when the search text appears in either its title or its
				// category. An empty search string matches every channel.
				if (item.title.toLowerCase().contains(searchString) || item.category.toLowerCase().contains(searchString)){
					if (item.title.charAt(0)!=azCurrentChar){
						currentCharList = new ArrayList<PodcastChannelItem>();
						azCurrentChar = item.title.charAt(0);
						azSearchItems.add(currentCharList);
					}
					currentCharList.add(item);
				}
			}
		}
	}

	/**
	 * Gets no of AZ sections for search
	 * @return int no of AZ sections
	 */
	public int getAZSearchSections(){
		if (azSearchItems==null)
			return 0;
		return azSearchItems.size();
	}

	/**
	 * Gets the item from the given position in the listview
	 * @param position int position of the item
	 * @return PodcastChannelItem item
	 */
	public PodcastChannelItem getAZSearchItemByPosition(int position){
		int currentPosition = 1;
		for (int idx=0; idx<azSearchItems.size(); idx++){
			ArrayList<PodcastChannelItem> azList = azSearchItems.get(idx);
			if (position<(currentPosition+azList.size())){
				return azList.get(position-currentPosition);
			}
			currentPosition += (azList.size()+1);
		}
		return null;
	}

	/**
	 * Gets the user's favourite items
	 * @return PodcastChannelItem[] favourites 
	 */
	public PodcastChannelItem[] getFavourites(){
		if (favouriteItems==null)
			return null;
		PodcastChannelItem[] podcasts = new PodcastChannelItem[favouriteItems.size()];
		favouriteItems.toArray(podcasts);
		return podcasts;
	}

	/**
	 * Gets no of user's favourites
	 * @return int no of favourites
	 */
	public int getNoOfFavourites(){
		if (favouriteItems==null)
			return 0;
		return favouriteItems.size();
	}

	/**
	 * Checks to see if the given channel is a favourite of the user
	 * @param channelTitle String channel title to be checked
	 * @return boolean user favourite status
	 */
	public boolean isFavourite(String channelTitle){
		// Requires favourites to have been parsed. The title comparison ignores case.
		for (PodcastChannelItem item : favouriteItems){
			if (item.title.equalsIgnoreCase(channelTitle))
				return true;
		}
		return false;
	}
}
