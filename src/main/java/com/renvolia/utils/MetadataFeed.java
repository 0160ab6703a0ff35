/*
 * Polls a stream server's status page on a background thread every two seconds, cuts the current
 * title out of the reply and, when it changes, tells observers through a Runnable posted to the
 * given Handler. init parses the URL, builds the raw HTTP request and starts the polling thread.
 * run keeps looping while feedRunning is true, and clean clears that flag. currentTitle is written
 * on the polling thread and read by sendUpdate on the Handler's thread. setTimeToFillBuffer sets
 * how long every title change after the first waits before observers hear of it.
 */
package com.renvolia.utils;

import android.os.Handler;

import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URL;
import java.util.Observable;

public class MetadataFeed extends Observable implements Runnable {
	
	// DEBUG
	private static final String TAG = MetadataFeed.class.getSimpleName();
	
	private URL url = null;
	private Thread t = null;
	private boolean feedRunning = false;
	private String host = null;
	private String requestString = null;
	private int port = 80;
	private String currentTitle = null;
	private long timeToFillBuffer = 0;
	private Handler handler = null;

	public MetadataFeed(Handler theHandler) {

		handler = theHandler;

	}

	/**
	 * Interrupting an earlier polling thread ends it if it is sleeping, because its sleep then
	 * throws and the loop breaks.
	 */
	public void init(final String urlText) {

		if (t != null) {
			t.interrupt();
		}

		// If the URL is malformed, url keeps its old value (null on the first call), and run then
		// skips polling until a later init succeeds.
		try {

			url = new URL(urlText);
			host = url.getHost();
			port = url.getPort();
			// URL.getPort gives -1 when the URL names no port, so plain HTTP's 80 is used.
			if (port == -1) {
				port = 80;
			}
			// Always asks for the fixed path /7.html on the URL's host and port, whatever path the
			// URL had; println adds a line separator after the trailing NUL.
			requestString = "GET /7.html HTTP/1.1\r\n" + "Host: " + host + ":" + port + "\r\n"
					+ "User-Agent: Mozilla/5.0 (Windows; U; Windows NT 5.1; en-GB; rv:1.9.2.8) Gecko/20100722 Firefox/3.6.8 (.NET CLR 3.5.30729)\r\n"
					+ "Accept: text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8\r\n"
					+ "Accept-Language: en-gb,en;q=0.5\r\n" + "Accept-Encoding: gzip,deflate\r\n"
					+ "Accept-Charset: ISO-8859-1,utf-8;q=0.7,*;q=0.7\r\nKeep-Alive: 115\r\n"
					+ "Connection: keep-alive\r\n" + "Cache-Control: max-age=0\r\n\r\n" + "\0";

		} catch (Exception e) {
		}

		// Started once the fields are set, so the thread never polls with a half-updated request.
		t = new Thread(this);
		t.start();

	}

	public void setTimeToFillBuffer(final long timeTofill) {

		timeToFillBuffer = timeTofill;

	}

	public void run() {

		feedRunning = true;

		while (feedRunning) {

			if (url != null) {

				Socket echoSocket = null;
				try {

					// Opens a new connection on every pass. Only one read of up to 512 chars is
					// parsed; if it returns -1, the String constructor throws and the catch closes
					// the socket.
					echoSocket = new Socket(host, port);

					PrintWriter out = new PrintWriter(echoSocket.getOutputStream(), true);
					out.println(requestString);

					InputStreamReader is = new InputStreamReader(echoSocket.getInputStream());
					char[] buffer = new char[512];
					int size = is.read(buffer);

					String html = new String(buffer, 0, size);
					// The title is the text after the sixth comma (listeners, status, peak, max,
					// unique, bitrate), up to "</body>". For example "...,128,Artist, The - Song</body>"
					// gives "Artist, The - Song".
					int start = html.indexOf("<body>");
					for (int field = 0; field < 6; field++)
						start = html.indexOf(',', start + 1);
					start++;
					int end = html.lastIndexOf("</body>");
					String title = html.substring(start, end);

					// The first title is posted at once (delay 0); each later change waits
					// timeToFillBuffer ms.
					long timeToUpdate = timeToFillBuffer;
					if (currentTitle == null) {
						timeToUpdate = 0;
					}

					if (currentTitle == null || !currentTitle.equals(title)) {

						currentTitle = title;

						// Drops a still-pending notice so only the newest title is posted;
						// sendUpdate reads currentTitle when it runs, not when it was posted.
						handler.removeCallbacks(sendUpdate);
						handler.postDelayed(sendUpdate, timeToUpdate);

					}

					echoSocket.close();

				} catch (Exception e) {

					// echoSocket is still null if the Socket constructor threw, and the inner
					// catch absorbs the resulting exception.
					try {
						echoSocket.close();
					} catch (Exception e1) {
					}

				}

			}

			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				break;
			}

		}

	}

	private Runnable sendUpdate = new Runnable() {

		public void run() {

			// Without setChanged, notifyObservers sends nothing.
			setChanged();
			notifyObservers(currentTitle);

		}

	};

	/**
	 * The loop stops only at its next check, after the current poll and sleep; an already posted
	 * sendUpdate still runs.
	 */
	public void clean() {

		feedRunning = false;

	}



}
