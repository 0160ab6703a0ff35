/*
 * Cycles through slides read from an XML document, handing each to observers in turn on a daemon
 * thread. After init sets the source, startFeed launches run, which fetches and parses once and
 * preloads the first image. It then loops: notify the current slide, advance the index with
 * wraparound, preload the next image, sleep.
 */
package com.renvolia.utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CarouselFeed extends Observable implements Observer, Runnable {
	
	private static final String TAG = CarouselFeed.class.getSimpleName();
    
    private static final String SLIDE_ITEM_TAG = "slide";
    
    private static final int SLIDE_UPDATE_INTERVAL = 10000;
    
    private Thread 		updateThread;
    
    private ArrayList<SlideItem> 	slides = null;
    private int 					currentSlideIdx = 0;
    
    /**
     * Registered as observer on every parsed SlideItem; update ignores their notifications.
     */
    private CarouselFeed theFeed = this;
    
	private URL url = null;
	
    private boolean feedRunning = false;
    
    private int slideUpdateInterval = SLIDE_UPDATE_INTERVAL;
	
	public boolean isRunning() {
		
		return(feedRunning);
	}

	/**
	 * Takes seconds, so 5 becomes 5000 ms. A malformed address returns early with url and the
	 * interval unchanged; with url still null, run's fetch fails and it returns without notifying.
	 */
	public void init(String feedURL, Integer updateInterval) {
		try {
		
			url = new URL(feedURL);
		
		} catch(MalformedURLException e) {
			
			return;
		}
		
		if(updateInterval.intValue() != -1)
			slideUpdateInterval = (updateInterval.intValue() * 1000);
	}
	
	public void run() {
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Document dom;	
		
		try {
			
			DocumentBuilder builder = factory.newDocumentBuilder();
			
			dom = builder.parse(url.openStream());
			
			Element root = dom.getDocumentElement();
			
			// Only direct root children named slide become slides, and only their imageUrl and
			// linkUrl attributes are read.
			NodeList slideNodes = root.getChildNodes();
			
			int noOfSlides = slideNodes.getLength();

			slides = new ArrayList<SlideItem>();
			
			for(int slideIdx = 0; slideIdx < noOfSlides; slideIdx++) {
				
				Node slideNode = slideNodes.item(slideIdx);
				
				if(slideNode.getNodeName() != null && slideNode.getNodeName().equals(SLIDE_ITEM_TAG)) {
					
					SlideItem slide = new SlideItem();
					slide.addObserver(theFeed);
					
					slides.add(slide);
					
					NamedNodeMap attributes = slideNode.getAttributes();
					
					for(int i = 0; i < attributes.getLength(); i++) {
						
						Attr attribute = (Attr) attributes.item(i);
						
						if(attribute.getNodeName().equals("imageUrl")) {
							
							slide.setImageUrl(attribute.getNodeValue());
							
						} else if(attribute.getNodeName().equals("linkUrl")) {
							
							slide.setLinkUrl(attribute.getNodeValue());
						}
					}
				}
			}
			
			// With no slide elements this throws, so the catch makes run return before feedRunning
			// is set.
			slides.get(0).loadImage();
			
		} catch(Exception e) {
			
			return;
		}

		try { //sleep a little bit to give the first image a chance to load.
			
			Thread.sleep(2000);
			
		} catch (InterruptedException e) {}
		
		feedRunning = true;
		
		// The identity check lets stopFeed end this loop even after a newer thread has set
		// feedRunning true again.
		while(feedRunning && Thread.currentThread() == updateThread) {			
			
			if(slides != null) {
				
				setChanged();
				notifyObservers(slides.get(currentSlideIdx));
				
				// Wraps around: with 3 slides the index runs 0, 1, 2, 0. The next image then loads
				// during the sleep before it is sent.
				if(currentSlideIdx < slides.size()-1)
					currentSlideIdx++;
				else
					currentSlideIdx = 0;
				
				slides.get(currentSlideIdx).loadImage();
			}
			
			try {
				
				Thread.sleep(slideUpdateInterval);
				
			} catch (InterruptedException e) {}
		}
	}
	
	public synchronized void startFeed() {
		
		if(updateThread == null) {
			  updateThread = new Thread(this);
			  updateThread.setDaemon(true);
			  updateThread.start();
			}
	}
	
	public synchronized void stopFeed() {
		
		if(updateThread != null) {
			  feedRunning = false;
			  Thread moribund = updateThread;
			  updateThread = null;
			  moribund.interrupt();
			}
	}
	
	/**
	 * Because run advances right after notifying, this is the slide to be sent next: once slide 0
	 * is sent it returns slide 1.
	 */
	public SlideItem getCurrentSlide() {
		
		if(slides != null && slides.size() > currentSlideIdx)
			return slides.get(currentSlideIdx);
		
		return null;
	}
	
	public void clean() {
		
		// No interrupt, so the loop ends when its current sleep finishes.
		feedRunning = false;
		
		if(slides != null) {
			for(int idx=0; idx<slides.size(); idx++) {
				slides.get(idx).clean();
				slides.get(idx).deleteObservers();
			}
			currentSlideIdx = 0;
		}
	}
	
	@Override
	public void update(Observable observable, Object data) {}
}
