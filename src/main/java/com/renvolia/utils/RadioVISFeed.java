package com.renvolia.utils;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Observable;
import java.util.StringTokenizer;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

/**
 * Receives slide and text frames from a feed server on a background thread and schedules each item
 * by trigger time. Observers are notified with this feed whenever the shown slide or text changes,
 * on whichever thread made the change.
 */
public class RadioVISFeed extends Observable implements Runnable {
	
    private static final String TAG = RadioVISFeed.class.getSimpleName();
    private static final String DEFAULT_HOST = "vis.feed.example";
    private static final int DEFAULT_PORT = 61613;
    /**
     * Slide entries at index 16 or beyond, counted from the newest, are recycled and dropped once
     * a slide is due.
     */
    private static final int SLIDE_BUFFER_SIZE = 16;
    private static final int DEFAULT_DELAY = 30000;

    enum RadioVISState {
    	RADIO_VIS_DISCONNECTED, RADIO_VIS_CONNECTING, RADIO_VIS_CONNECTED, RADIO_VIS_SUBSCRIBING, RADIO_VIS_SUBSCRIBED
    }
    
    private Socket echoSocket = null;
    private PrintWriter out = null;
    private BufferedReader in = null;

    private volatile Thread updateThread;
    
    
    private RadioVISSlide currentSlide = null;
    private RadioVISText currentText = null;
   
    private boolean interrupted = false;
   
	private ArrayList<RadioVISSlide> slideList = new ArrayList<RadioVISSlide>();
	private ArrayList<RadioVISText> textList = new ArrayList<RadioVISText>();

	private String host = DEFAULT_HOST;
	private int port = DEFAULT_PORT;
	private String imageChannelID = null;
	private String textChannelID = null;
	private String defaultText = null;
	private String defaultLinkURL = null;
	private int delay = DEFAULT_DELAY;
	private long timeToFillBuffer = 0;
	private long totalDelay = 0;
	private boolean visible = false;
	private boolean running = false;
	
	private Handler handler = null;

	   private Runnable checkSlideListTask = new Runnable() {
	        public void run() {	            
	        	processSlides();
	        }
	    };
	    
	    private Runnable checkTextListTask = new Runnable() {
	        public void run() {	            
	        	processText();
	        }
	    };
	   
	public RadioVISFeed(String name, Handler theHandler) 
	{
		this.handler = theHandler;
	}
	
	/**
	 * delay is given in seconds: 30 becomes 30000 ms. totalDelay starts equal to it, so items
	 * trigger that long after arrival until setTimeToFillBuffer adds the buffer time.
	 */
	public void init(String host, int port, String imageChannelID, String imageURL, String textChannelID, String defaultText, String defaultLinkURL, int delay ) 
	{
		this.host = host;
		this.port = port;
		this.imageChannelID = imageChannelID;
		this.textChannelID = textChannelID;
		this.defaultText = defaultText;
		this.defaultLinkURL = defaultLinkURL;
		this.delay = delay * 1000;
		this.totalDelay = this.delay;
	}
	
	/**
	 * Only later SHOW and TEXT frames use the new totalDelay; trigger times already queued keep
	 * their old offset. For example, a delay of 30000 plus 5000 makes items trigger 35000 ms after
	 * arrival.
	 */
	public void setTimeToFillBuffer(long timeToFillBuffer)
	{
		if (this.timeToFillBuffer != timeToFillBuffer)
		{
			this.timeToFillBuffer = timeToFillBuffer;
			this.totalDelay = this.delay + timeToFillBuffer;
			
			processSlides();	
		}
	}
	
	/**
	 * The thread is a daemon, so it never keeps the process alive. A second start() while one
	 * thread exists does nothing.
	 */
	public synchronized void start() {
	    if (updateThread == null) {
	        updateThread = new Thread(this);
	        updateThread.setDaemon(true);
	        updateThread.start();	        
	    }	 
	}

	/**
	 * Closing the socket and streams unblocks the reader thread's readLine. Any exception is
	 * ignored, including one from fields the thread has not set yet; a thread that connects after
	 * stop() closes its socket once it has subscribed. updateThread is cleared before the
	 * interrupt so start() can create a new thread.
	 */
	public synchronized void stop() {
	    if (updateThread != null) {
	    	try {
		    	Log.d(TAG, "echoSocket.shutdownInput();");
	    		this.echoSocket.shutdownInput();
		    	Log.d(TAG, "echoSocket.close();");
	    		this.echoSocket.close();
		    	Log.d(TAG, "out.close();");
	    		this.out.close();
		    	Log.d(TAG, "in.close();");
	    		this.in.close();
	    	} 
	    	catch (Exception e) { }
	        Thread oldThread = updateThread;
	        updateThread = null;
	        oldThread.interrupt();	     	     
	    }	    
	}
	
	/**
	 * Recomputes text and slide and notifies observers only on the change from hidden to visible;
	 * repeated calls do nothing.
	 */
	public void show() 
	{
		if (this.visible == false)
		{
			this.visible = true;
			
			processText();
			processSlides(); 
			
			setChanged();
			notifyObservers(this);
		}
	}

	public void hide() 
	{
		this.visible = false;
	}
	
	public boolean isRunning() 
	{
		return running;
	}
	
	public Bitmap getCurrentImage() 
	{
		return this.currentSlide != null ? this.currentSlide.getBitmap() : null;
	}
	
	public String getCurrentText() 
	{
		return this.currentText != null ? this.currentText.getText() : this.defaultText;
	}

	public String getCurrentLinkURL() 
	{
		return this.currentSlide != null ? this.currentSlide.getLinkURL() : this.defaultLinkURL;
	}
	
	/**
	 * Frames go out in a fixed order: CONNECT, then its reply is read, then the image and text
	 * subscriptions. A failed connect ends the thread at once with no frames sent.
	 */
	public void run() 
	{
		this.running = true;
		
		try  
		{ 
			echoSocket = new Socket(this.host, this.port);
			out = new PrintWriter(echoSocket.getOutputStream(), true);
			in = new BufferedReader(new InputStreamReader(echoSocket.getInputStream()), 8192);
		} 
		catch (UnknownHostException e) { this.running = false; return; } 
		catch (IOException e) { this.running = false; return; }
	
		// Send CONNECT frame
		sendConnectFrame();		
		// Process CONNECTED frame
		processFrame();
		
		// Send first SUBSCRIBE frame - Images
		sendSubscribeFrame(this.imageChannelID);
		// Send second SUBSCRIBE frame - Text
		sendSubscribeFrame(this.textChannelID);
		// Main message reader loop. A read error or end of stream left by an earlier thread is
		// cleared first.
		interrupted = false;
		while (interrupted == false && Thread.currentThread() == updateThread)
		{
			// The loop ends after a read error or the end of the stream sets interrupted, or
			// once stop() has replaced this thread.
			processFrame();
		}

		try {
			echoSocket.close();
			out.close();
			in.close();
		} catch (IOException e) { }

		// Recycles slide bitmaps and drops pending handler checks.
		clean();
		
		this.running = false;
	}
	
	 /**
	  * println on the autoflush writer sends the frame at once. The frame ends with a blank line
	  * and a NUL character after the header lines.
	  */
	 private void sendFrame(String frame)
	 {
		 out.println(frame + "\n\n\0");
	 }
	
	 private void sendConnectFrame()
	 {
		 sendFrame("CONNECT");
	 }

	 private void sendSubscribeFrame(String id)
	 {
		 sendFrame("SUBSCRIBE\ndestination: " + id + "\nack: auto");
	 }

	 /**
	  * A frame ends at a null read or a line of zero or one character, such as a line holding only
	  * the NUL terminator. At most 16 lines are kept; further lines are read and discarded. A read
	  * error, or the end of the stream when the server closes the connection, stops the main loop.
	  */
	 private void processFrame()
	 {
		 String[] message = new String[16];
		 
		 try
		 {
			 int lineCount = 0;
			 
			 String line = in.readLine();
			 message[lineCount] = line;
			 
			 if (line == null)
				 interrupted = true;
			 
			 // Read in the frame header and body lines.
			 while (line != null && line.length() > 1)
			 {
				 line = in.readLine();
				 if (lineCount + 1 < message.length)
				 {
					 lineCount++;
					 message[lineCount] = line;
				 }
			 }
		 }
		 catch (IOException e)
		 {
			 interrupted = true;
			 return;
		 }

		// Process the frame according to the frame type in the header line.
		if (message[0] != null) {

			// SHOW and TEXT carry arguments on the same line, so they match by prefix; the other
			// types need an exact match.
			if (message[0].equals("CONNECTED")) 
			{
				processConnectedFrame(message);
			} 
			else if (message[0].equals("SUBSCRIBED")) 
			{
				processSubscribedFrame(message);
			}
			else if (message[0].equals("MESSAGE"))
			{
				processMessageFrame(message);	
			}
			else if (message[0].startsWith("SHOW"))
			{
				processShowFrame(message);
			}
			else if (message[0].startsWith("TEXT"))
			{
				processTextFrame(message);
			}
		}
	 }
	
	 private void processConnectedFrame(String[] message)
	 {
	
	 }

	 private void processSubscribedFrame(String[] message)
	 {
	
	 }

	 private void processMessageFrame(String[] message)
	 {
	 }

	 private synchronized void processShowFrame(String[] message)
	 {
		// SHOW frame: "SHOW <image url>[ <link url or time>][ <time>]", tokens separated
		// by spaces or commas. A time of NOW triggers the slide after the current delay.
		 
		StringTokenizer st = new StringTokenizer(message[0], " ,");
		int tokens = st.countTokens();
		
		RadioVISSlide nextSlide = new RadioVISSlide();
		
		st.nextToken();// SHOW bit
		// A bare "SHOW" adds nothing and schedules no check.
		if (tokens >= 2)
		{
			String aSlideURL = st.nextToken();
			nextSlide.setBitmap(aSlideURL);
		
			if (tokens >= 3)
			{
				String aLinkURL = st.nextToken();
				
				if (aLinkURL.startsWith("http://"))
				{
					nextSlide.setLinkURL(aLinkURL);
				}
				else
				{
					if (aLinkURL.startsWith("NOW") == true)
					{
						nextSlide.setTriggerTime((new Date()).getTime() + totalDelay);
					}
					else
					{
						try 
						{
							GregorianCalendar calendar = new GregorianCalendar();
							calendar.setTime(DateUtils.parseDate(aLinkURL));
							nextSlide.setTriggerTime(calendar.getTimeInMillis() + totalDelay);
			    		} 
			    		catch (DateParseException e) { }							
					}
					
					nextSlide.setLinkURL(this.defaultLinkURL);
				}
			}
			else
			{
				nextSlide.setLinkURL(this.defaultLinkURL);
			}
		
			if (tokens >= 4)
			{
				String aTimeText = st.nextToken();
				
				if (aTimeText.startsWith("NOW") == true)
				{
					nextSlide.setTriggerTime((new Date()).getTime() + totalDelay);
				}
				else 
				{
					try 
					{
						GregorianCalendar calendar = new GregorianCalendar();
						calendar.setTime(DateFormatManager.timeFormat.parse(aTimeText));
						nextSlide.setTriggerTime(calendar.getTimeInMillis() + totalDelay);
					} 
					catch (ParseException e) { }
				}
			}
			
			// Added at the top, so among equal trigger times (SHOW with no time) the newest
			// sorts first and is shown.
			slideList.add (0, nextSlide);
			
			// Sort the list of scheduled slides with the most recent at the 
			// top of the list.
			Collections.sort(slideList, new Comparator<RadioVISSlide>() {
			    public int compare(RadioVISSlide one, RadioVISSlide two) {
			        // Newest trigger first: a slide due at 2000 sorts ahead of one due at 1000.
			        return one.triggerTime < two.triggerTime ? 1 : (one.triggerTime > two.triggerTime ? -1 : 0);
			    }
			});
			
			processSlides();
		}
	}
	
	 /**
	  * The text is everything after the first space: "TEXT Now playing" gives "Now playing".
	  * Without a space, the whole line, including TEXT, is kept. Every text triggers totalDelay
	  * after arrival.
	  */
	 private synchronized void processTextFrame(String[] message)
	{
		RadioVISText aText = new RadioVISText();
		
		int pos = message[0].indexOf(' ');

		aText.setText (message[0].substring(pos + 1));		
		aText.setTriggerTime((new Date()).getTime() + totalDelay);
		
		textList.add (aText);
		
		// Sort the list of scheduled texts with the most recent at the 
		// top of the list.
		Collections.sort(textList, new Comparator<RadioVISText>() {
		    public int compare(RadioVISText one, RadioVISText two) {
		        // Newest trigger first, the same order as the slide list.
		        return (int)(two.triggerTime - one.triggerTime);
		    }
		});
		
		processText();
	}

	 private void clean() 
	{
		for (RadioVISSlide tempSlide: slideList)
			tempSlide.clean();
		
		slideList.clear();
		
		if (this.handler != null)
		{
			this.handler.removeCallbacks(this.checkSlideListTask);	
			this.handler.removeCallbacks(this.checkTextListTask);
		}
	}
	 
	/**
	 * This runs from the reader thread, from show() and setTimeToFillBuffer(), and from the
	 * handler; synchronized serializes these callers. It needs a non-null handler once any slide
	 * exists. Because the list is newest first, the first entry already due is the one to show,
	 * and the entry just above it is the next to become due.
	 */
	public synchronized void processSlides() 
	{
		long nextTriggerInterval = -1; // No next trigger.
		
		long currentTime = (new Date()).getTime();
		RadioVISSlide currentItem;

		if (!slideList.isEmpty())
		{
			// Check for items that need to be selected.
			int slideIdx = 0;
			
			while (slideIdx < slideList.size())
			{
				currentItem = slideList.get(slideIdx);
				
				// We found the current slide.
				if (currentItem.triggerTime < currentTime)
				{
					if (currentSlide != currentItem)
					{
						if (currentSlide != null)
						{
							currentSlide.setCurrent(false);
						}
						
						currentItem.setCurrent(true);
						
						currentSlide = currentItem;

						// Only notify observers if the image has been loaded.
						if (currentSlide.getBitmap() != null)
						{
							setChanged();
							notifyObservers(this);
						}
					}
					
					// If there is a newer slide in the list, 
					// schedule a check for its trigger time.
					if (slideIdx > 0) {
						// This is the wait until that newer slide is due. For example, a trigger
						// 10000 ms ahead gives a 10000 ms post.
						nextTriggerInterval = (slideList.get (slideIdx - 1).getTriggerTime() - currentTime);
					}

					// Found a slide, exit the loop.
					break;
				}
				
				slideIdx++;
			}

			// No slide is due yet: schedule a check for the earliest one.
			if (slideIdx > 0 && slideIdx == slideList.size())
			{
				// With nothing due, the last entry holds the earliest trigger, so the check is
				// posted for it.
				nextTriggerInterval = (slideList.get (slideIdx - 1).getTriggerTime() - currentTime);
			}
			else
			{
				// Remove old items beyond the slide buffer.
				while (slideIdx < slideList.size())
				{
					if (slideIdx >= SLIDE_BUFFER_SIZE)
					{
						currentItem = slideList.get(slideIdx);
						
						Bitmap aBitmap = currentItem.getBitmap();
						
						if (aBitmap != null) {
							aBitmap.recycle();
						}
						
						slideList.remove(currentItem);
					}
					
					slideIdx++;
				}
			}

			// Remove previously scheduled call to this method, if present.
			handler.removeCallbacks(checkSlideListTask);

			// If the next slide does not have a defined trigger, assuming inactive
			// until next image arrives.
			
			if (nextTriggerInterval != -1)
				handler.postDelayed(checkSlideListTask, nextTriggerInterval);
		}
	}
	
	/**
	 * Clears currentText first, so getCurrentText falls back to defaultText when no text is due.
	 * When one is due, observers are always notified. Scanning and scheduling follow the same
	 * newest-first rule as processSlides.
	 */
	public synchronized void processText() 
	{
		long nextTriggerInterval = -1; // No next trigger.
		RadioVISText currentItem;

		if (!textList.isEmpty())
		{
			currentText = null;
			long currentTime = (new Date()).getTime();
			int textIdx = 0;
			
			while (textIdx < textList.size())
			{				
				currentItem = textList.get(textIdx);
				
				// We found the current text.
				if (currentItem.triggerTime < currentTime)
				{
					if (currentText != currentItem)
					{
						currentText = currentItem;

						setChanged();
						notifyObservers(this);
					}
					
					// Schedule a check for the next newer text, if present.
					if (textIdx > 0)
						nextTriggerInterval = (textList.get (textIdx - 1).getTriggerTime() - currentTime);
					
					// Found a text, exit the loop.
					break;
				}
				
				textIdx++;
			}

			if (textIdx != textList.size())
			{
				// Remove the items below the current one.
				while (textIdx + 1 < textList.size())
				{
					textList.remove(textIdx + 1);
				}
			}
			else
			{
				// No text is due yet: schedule a check for the earliest one.
				nextTriggerInterval = (textList.get (textIdx - 1).getTriggerTime() - currentTime);
			}

			handler.removeCallbacks(checkTextListTask);

			if (nextTriggerInterval != -1)
				handler.postDelayed(checkTextListTask, nextTriggerInterval);
		}
	}
}
