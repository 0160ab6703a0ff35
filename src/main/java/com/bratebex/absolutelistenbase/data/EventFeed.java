/*
 * Parses an event XML response into EventItems, hands them to the EventManager given to the
 * constructor, then notifies observers with that manager. A root named instream becomes one item
 * for setCurrentInstream. Any other root is a list whose element children are sorted by name into
 * current, future and justplayed. The three slots are cleared at the start of each parse, so an
 * event missing from this response is passed as null rather than carried over.
 */
package com.bratebex.absolutelistenbase.data;

import android.util.Log;

import com.renvolia.utils.Feed;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class EventFeed extends Feed {
	
	private static final String TAG = EventFeed.class.getSimpleName();
	
	EventItem recent = null;
	EventItem future = null;
	EventItem current = null;
	
	EventManager eventManager;
	
	
	public EventFeed (EventManager em) {
		eventManager = em;
	}
	
	public void parseData (InputSource source) {

		Log.d(TAG, "parseData()");

        recent = null;
        future = null;
        current = null;

		try {
			Document dom = builder.parse(source);
			Element root = dom.getDocumentElement();

            NodeList nodes = root.getChildNodes();

            if (!root.getNodeName().equalsIgnoreCase("instream")) {

                for (int itemIdx=0;itemIdx<nodes.getLength();itemIdx++) {
                    Node node = nodes.item(itemIdx);
                    // Whitespace and other non-element children are not events.
                    if (node.getNodeType() != Node.ELEMENT_NODE) continue;

                    EventItem eventItem = new EventItem();
                    eventItem.populate(node);

                    // Names are compared case-insensitively and other names are ignored. A
                    // repeated name keeps the last element in document order.
                    if (eventItem.type.equalsIgnoreCase("current")) {
                        current = eventItem;
                    } else if (eventItem.type.equalsIgnoreCase("future")) {
                        future = eventItem;
                    } else if (eventItem.type.equalsIgnoreCase("justplayed")) {
                        recent = eventItem;
                    }

                }

                // The argument order is recent, future, current, and any of them may be null.
                eventManager.setCurrent(recent, future, current);

            } else {
                EventItem eventItem = new EventItem();
                // The root itself is populated, so its children supply the text fields and its
                // name, as written, becomes the type.
                eventItem.populate(root);

                eventManager.setCurrentInstream(eventItem);
            }


			// Observers are notified with the event manager only after a successful parse. Parse
			// and IO failures fail the load, so the feed retries or reports them to observers.
			setChanged();
			notifyObservers(eventManager);
			
        } catch (SAXException e) {

        	Log.e(TAG, e.getMessage());
        	throw new RuntimeException(e);

        } catch (IOException e) {

        	Log.e(TAG, e.getMessage());
        	throw new RuntimeException(e);
        }
	}

}
