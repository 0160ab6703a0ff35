package com.renvolia.utilsplayer;

import android.media.MediaPlayer;
import android.util.Log;

import com.renvolia.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;

public class StreamingServiceBinderSocket extends StreamingServiceBinder {

	private static final String TAG = StreamingServiceBinderSocket.class.getSimpleName();

	//=========================================
	// Member variables (class specific)
	//=========================================

	private FileOutputStream recordingFileStream;

	private boolean onError = false;
	private int serverSocketPort = 0;
	private long totalBytesDownloaded = 0;
	private long bufferingBytesDownloaded = 0;
	private boolean recording = false;
	
	//
	// Thread variable to handle streaming
	//

	private volatile Thread streamer;

	//=========================================
	// Runnables
	//=========================================
	
	// Runnable that stop currently streaming (used when setting a sleep timer)
	
	private Runnable stopOnSleepTimerTask = new Runnable() {
		@Override
		public void run() {
			Log.d(TAG, "stopOnSleepTimerTask()");
			stopStreaming();
		}
	};
	
	// Runnable that start currently streaming (used when setting an alarm)
	
	private Runnable startOnAlarmTask = new Runnable() {
		@Override
		public void run() {
			Log.d(TAG, "startOnAlarmTask()");
			startStreaming();
		}
	};

	//=========================================
	// Streamer commands
	//=========================================
	
	public StreamingServiceBinderSocket() {
		Log.d(TAG, "StreamingServiceBinderSocket ()");
		
	}

	/**
	 * Used to set the URI of the stream
	 */
	
	public void setSelectedStream(String selectedStream, String stationName, String stationDesc) {
		Log.d(TAG, "setSelectedStream ("+selectedStream+")");
		currentStationName = stationName;
		currentStationDesc = stationDesc;
		mediaURL = selectedStream;
		// Resetting playlistIdx makes the new stream start from its first URL.
		playlistIdx = 0; // Reset index so current stream is not changed
	}

	/**
	 * Used to start the stream requested in setSelectedStream by
	 * instantiating a new Thread that will handle things
	 */
	@Override
	public void startStreaming() {
		startStreaming(parseShoutcastMetaData);
	}
	@Override
	public void startStreaming(boolean parseShoutcastMetaData) {
		Log.d(TAG, "startStreaming ("+parseShoutcastMetaData+")");
		// Only one download thread runs at a time. stopStreaming nulls streamer, which allows a
		// new start.
		if (streamer == null) {
			this.parseShoutcastMetaData = parseShoutcastMetaData;
			onError = false;
			serverSocketPort ++;
			if (mediaPlayer != null) {
				// The old player is reset and released on its own thread so the caller does not
				// wait on it. release still runs if reset throws.
				final MediaPlayer oldMediaPlayer = mediaPlayer;
				Thread t = new Thread() {
					@Override
					public void run() {
						try {
							Log.d(TAG, "oldMediaPlayer.reset();");
							oldMediaPlayer.reset();
						}
						catch (Exception e) {Log.e(TAG, "Exception: "+e.getMessage());}
						Log.d(TAG, "oldMediaPlayer.release();");
						oldMediaPlayer.release();
					}
				};
				t.start();
			}
			// The new player must exist before the thread starts, because the download methods
			// call setDataSource on mediaPlayer.
			mediaPlayer = createMediaPlayer();
			Runnable r = new Runnable() {
				@Override
				public void run() {
					try {
						if (parseShoutcastMetaData) downloadAudioWithMetaData(getStreamingUrl(mediaURL,playlistIdx));
						else downloadAudio(getStreamingUrl(mediaURL,playlistIdx));
					} catch (Exception e) {
						Log.e(TAG, e.getClass().getName()+": "+e.getMessage());
						e.printStackTrace();
						Utils.handleAcraException(e);
						// A failure in the current download thread leads to a stop and a delayed
						// restart. A thread that a stop or a newer start replaced ends quietly.
						if (streamer == Thread.currentThread()) retryOnError();
					}
				}
			};
			streamer = new Thread(r);
			streamer.start();
			if (streamingServiceListener != null) streamingServiceListener.setState(StreamingApplication.PlayerState.BUFFERING);
			lock(true);
		}
	}

	/**
	 * Used to stop the currently playing stream
	 */
	
	@Override
	public void stopStreaming() {
		Log.d(TAG, "stopStreaming ()");
		// Queued metadata and pending metadata sends are dropped so nothing from the old stream is
		// shown later.
		metaDataList.clear();
		handler.removeCallbacks(sendMetaDataTask);
		if (streamer != null) {
			// The download loop checks the interrupt flag only after a read returns, so the thread
			// ends at the next read.
			streamer.interrupt();
			streamer = null;
		}
		if (mediaPlayer != null) {
			final MediaPlayer oldMediaPlayer = mediaPlayer;
			Thread t = new Thread() {
				@Override
				public void run() {
					oldMediaPlayer.reset();
					oldMediaPlayer.release();
				}
			};
			t.start();
			// Clearing the field immediately makes the listeners treat the old player as stale.
			mediaPlayer = null;
		}
		if (notify != null) notify.cancelAll();
		if (streamingServiceListener != null) streamingServiceListener.setState(StreamingApplication.PlayerState.STOPPED);
		lock(false);
	}

	/**
	 * Used to determine if there is a stream being played
	 * @return false if not playing, true otherwise
	 */
	@Override
	public boolean isPlaying() {
		Log.d(TAG, "isPlaying ()");
		// With no player created, nothing is playing.
		return mediaPlayer != null ? mediaPlayer.isPlaying() : false;		
	}

	/**
	 * Used to determine if there is a stream being played
	 * @return false if not playing, true otherwise
	 */
	@Override
	public boolean isPlayingOnly() {
		return isPlaying();	
	}
	
	/**
	 * Stop and/or release all players and AudioTracks
	 */
	@Override
	public void clean() {
		Log.d(TAG, "clean ()");
		// stopStreaming runs only when a player exists, but the notification and service are
		// handled either way.
		if (mediaPlayer != null) stopStreaming();
		if (notify != null) notify.cancelAll();
		if (streamingService != null) streamingService.stopSelf();
	}
	
	//==========================================================================
	// Establishes connections Media Player
	//==========================================================================

	/**
	 * Method used to create a new instance of the Media Player and set its
	 * Error, Info, Buffering, Prepared and Completion Listeners.
	 * @return mediaplayer, the initialised MediaPlayer.
	 */
	private MediaPlayer createMediaPlayer() {
		Log.d(TAG,"createMediaPlayer ()");
		MediaPlayer mPlayer = new MediaPlayer();
		mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Callbacks from a player that has already been replaced or released are ignored.
				// stopStreaming nulls mediaPlayer right away for this reason.
				if (mp == mediaPlayer) {
					Log.e(TAG, "onError ["+what+"] with extra ["+extra+"]");
					onError = true;
					retryOnError();
				}
				// Returning false makes MediaPlayer also call the completion listener. onError is
				// set first so that listener does not start a second retry.
				return false;
			}
		});
		mPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
					Log.e(TAG, "MEDIA_INFO_BUFFERING_START");
					if (streamingServiceListener != null) streamingServiceListener.setState(StreamingApplication.PlayerState.BUFFERING);
				}
				else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
					Log.d(TAG, "MEDIA_INFO_BUFFERING_END");
					Log.d(TAG, "bufferTime: "+bufferTime+"msecs");
					if (streamingServiceListener != null) streamingServiceListener.setState(StreamingApplication.PlayerState.PLAYING);
				}				
				return false;
			}
		});
		mPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
			}
		});
		mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				if (mp == mediaPlayer) {
					Log.d(TAG, "onPrepared ("+mp.toString()+")");
					// Bits buffered divided by kbit/s gives milliseconds. 65536 bytes at 128
					// kbit/s gives 65536 * 8 / 128 = 4096 ms, using integer division.
					bufferTime = (bufferingBytesDownloaded * 8)/bitRateKBSec;
					Log.d(TAG, "bufferTime: "+bufferTime+"msecs");
					Log.d(TAG, "bufferSize: "+bufferingBytesDownloaded/1024+"kb");
					onError = false;
					mediaPlayer.start();
					sendAllMetaData();
					// A successful prepare resets retryCount, so the limit of three applies only
					// to consecutive failures.
					retryCount = 0;
					if (streamingServiceListener != null) streamingServiceListener.setState(StreamingApplication.PlayerState.PLAYING);
				}
			}
		});
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				Log.d(TAG, "onCompletion ("+mp.toString()+")");
				if (mp == mediaPlayer) {
					// A live stream that completes has ended at the source, so it is restarted
					// unless an error has already scheduled a retry.
					if (!onError) {
						Log.e(TAG,"Trying to restart the stream...");
						retryOnError();
					}
				}
			}
		});
		return mPlayer;
	}

	//=============================================================
	// Method to download the audio using a ServerSocket class
	//=============================================================

	/**
	 * Method to download the audio using a ServerSocket class in order to
	 * transcribe the audio stream into a cache that can be directly read by
	 * the MediaPlayer. ShoutCast parsing is disabled
	 * @throws IOException 
	 * @throws URISyntaxException 
	 * @throws UnknownHostException 
	 */
	public void downloadAudio(String mediaUrl) throws IOException, URISyntaxException, UnknownHostException {
		Log.d(TAG, "downloadAudio("+mediaUrl+")");
		URI mediaUri = new URI(mediaUrl);
		bufferingBytesDownloaded = 0;
		//
		// Create a server socket bound to a local port. The MediaPlayer will
		// connect to this local port to get the audio data
		//

		ServerSocket serverSocket = new ServerSocket(0);
		serverSocketPort = serverSocket.getLocalPort();
		mediaPlayer.setDataSource("http://127.0.0.1:" + serverSocketPort + "/");
		// prepareAsync makes the player connect to the local port, which releases the blocking
		// accept below.
		mediaPlayer.prepareAsync();

		//
		// Block until the MediaPlayer connects to our server. And then connect
		// to source URI
		//
		
		Socket writeSocket = serverSocket.accept(); // Accept the localhost connection by mediaPlayer 
		BufferedOutputStream out = new BufferedOutputStream(writeSocket.getOutputStream());
		
		//
		// Connect to source (live streaming station)
		//
		
		Socket readSocket = new Socket(mediaUri.getHost(), (mediaUri.getPort() == -1 ? 80 : mediaUri.getPort()));
		try {
		// A timeout of 0 means reads from the source block with no time limit.
		readSocket.setSoTimeout(DEFAULT_READ_TIMEOUT);
		BufferedInputStream in = new BufferedInputStream(readSocket.getInputStream());
		PrintWriter outHTTP = new PrintWriter(readSocket.getOutputStream(), true); // Used to send the HTTP request to the source
		// An empty path is requested as "/".
		String requestString = "GET " + (mediaUri.getPath().length() >= 1 ? mediaUri.getPath() : "/");
		if (mediaUri.getQuery() != null) {
			requestString = requestString + "?"+ mediaUri.getQuery()+ " HTTP/1.1\r\nHost: " + mediaUri.getHost() + "\r\n\r\n";
		} else {
			requestString = requestString + " HTTP/1.1\r\nHost: " + mediaUri.getHost() + "\r\n\r\n";
		}
		outHTTP.println(requestString);
		Log.d(TAG, "Request: "+requestString);

		//
		// We will have a HTTP header, followed by the stream. It would be easier
		// if we could use a BufferedReader for this i.e. easily pick up the HTTP
		// header, but that makes it harder to send the rest of the stream using
		// the Socket streams later
		//
		
		
		int readBytes = 0;
		
		//
		// Initiate reading of source (streaming station)
		//
		
		byte[] headerBuffer = new byte[1024];
		byte[] audioBuffer = new byte[8192];
		readBytes = Math.max(in.read(headerBuffer, 0, headerBuffer.length), 0); // First read
		int bufferedBytes = 0;
		// The header is parsed once all 1024 bytes of headerBuffer are filled or the reply has
		// ended, so the header's end must fall inside those first 1024 bytes to be found.
		for (int n = readBytes; (n != -1) && (readBytes < headerBuffer.length); ) {
			n = in.read(headerBuffer, readBytes, headerBuffer.length - readBytes);
			readBytes += Math.max(n, 0);
		}				
		int headerEndIdx = -1;
		boolean parsingHeader = false, parsedHeader = false;
		// parsingHeader is set on the first pass, so the buffered header is examined only once.
		while ((readBytes != -1) && (!parsedHeader)) {
			if (!parsingHeader) {
				parsingHeader = true;
				String header = new String(headerBuffer);
				Log.e(TAG, "Header: "+header);
				if ((headerEndIdx = header.indexOf("\r\n\r\n")) != -1) {
					//
					// Found end of HTTP header. Need to parse the header in order
					// to interpret the HTTP response code
					//
					Log.d(TAG,"Found end of HTTP header");
					HashMap<String, String> headers = parseHTTPHeader(header.substring(0, headerEndIdx));
					// Send an HTTP response header to the MediaPlayer
					outHTTP = new PrintWriter(writeSocket.getOutputStream(), true);
					Log.d(TAG, "HTTP/1.1 200 OK\nContent-Type: "+headers.get("content-type"));
					// The MediaPlayer always receives a plain 200 reply carrying only the source's
					// content type, whatever status line the source sent.
					outHTTP.println("HTTP/1.1 200 OK\r\nContent-Type: "+headers.get("content-type")+"\r\n\r\n");
					String httpLocation = headers.get("location");
					// A Location header means the stream has moved. Streaming restarts on the new
					// URL with metadata parsing off, and the sockets of this attempt are closed.
					if (httpLocation == null) {
						parsedHeader = true;
						// Bytes after the blank line that ends the header are already audio, so
						// they are moved to the start of audioBuffer. If the header ends at index
						// 300, 1024 - 304 = 720 bytes are carried over.
						System.arraycopy(headerBuffer, headerEndIdx + 4, audioBuffer,
								0, readBytes - (headerEndIdx + 4));
						bufferedBytes = readBytes - (headerEndIdx + 4);
					} else {
						// Redirect to new Stream URL
						Log.d(TAG, "Stream moved to "+httpLocation);
						stopStreaming();
						setSelectedStream(httpLocation, currentStationName, currentStationDesc);
						startStreaming(false);
						Log.d(TAG, "Closing sockets");
						outHTTP.close();
						out.close();
						serverSocket.close();
						writeSocket.close();
						return;
					}
				} else {
					Log.e(TAG, "Not found end of HTTP header");
					throw new IOException("Not found end of HTTP header");
				}
			}
		}
		// If was reading from buffer, continue from there
		notify.updateNotification(NOTIFICATION_ID, "Buffering...", currentStationName, currentStationDesc);
		readBytes = in.read(audioBuffer, bufferedBytes, audioBuffer.length - bufferedBytes);
		bufferedBytes += readBytes;
		bufferTime = 0;
		while (readBytes != -1) {
			if (bufferedBytes < audioBuffer.length) {
				// Continue reading the standard data until the audio buffer is full
				readBytes = in.read(audioBuffer, bufferedBytes, audioBuffer.length - bufferedBytes);
				bufferedBytes += readBytes;
			} else {
				out.write(audioBuffer,0,audioBuffer.length);
				totalBytesDownloaded += audioBuffer.length;
				bufferingBytesDownloaded += audioBuffer.length;
				if (recording) recordingFileStream.write(audioBuffer); // For recording streams into files
				// Start filling the audio buffer again
				readBytes = in.read(audioBuffer, 0, audioBuffer.length);	
				// Data goes to the player in whole 8192-byte blocks.
				bufferedBytes = readBytes;
			}
			Thread.yield();
			if (Thread.currentThread().isInterrupted()) {
				Log.d(TAG, "Interrupted");
				break;
			}
		}
		Log.d(TAG, "Closing sockets");
		outHTTP.close();
		out.close();
		serverSocket.close();
		writeSocket.close();
		} finally {
			readSocket.close();
		}
	}
	
	public void downloadAudioWithMetaData2(String mediaUrl) throws IOException, URISyntaxException, UnknownHostException, NumberFormatException {
		Log.d(TAG, "downloadAudioWithMetaData("+mediaUrl+")");
		//
		// Create a server socket bound to a local port. The MediaPlayer will
		// connect to this local port to get the audio data
		//

		ServerSocket serverSocket = new ServerSocket(0);
		serverSocket.setSoTimeout(0);
		serverSocketPort = serverSocket.getLocalPort();
		mediaPlayer.setDataSource("http://127.0.0.1:" + serverSocketPort + "/");
        mediaPlayer.prepareAsync();

		//
		// Block until the MediaPlayer connects to our server. Now connect
		// to source URI
		//

		Socket writeSocket = serverSocket.accept();
		URL url = new URL(mediaUrl);
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setReadTimeout(DEFAULT_READ_TIMEOUT);
		con.setRequestProperty( "icy-metadata", "1");
		InputStream in = con.getInputStream();
		// Integer.parseInt throws NumberFormatException when the icy-metaint header is absent or
		// not a number.
		int icyMetaInt = Integer.parseInt(con.getHeaderField("icy-metaint"));
		OutputStream out = writeSocket.getOutputStream();
		
		//
		// Initiate reading of source (streaming station)
		//
		
		notify.updateNotification(NOTIFICATION_ID, "Buffering...", currentStationName, currentStationDesc);
		byte[] audioBuffer = new byte[8192];
		int totalBytesSinceLastICYMetaData = 0, bufferedBytes = 0;
		Log.e(TAG,"1");
		int readBytes = 0;
		// The read never asks for more than remains before the next metadata block.
		readBytes = in.read(audioBuffer, bufferedBytes, Math.min(audioBuffer.length - bufferedBytes, icyMetaInt - totalBytesSinceLastICYMetaData));
		if (readBytes > 0) {
			bufferedBytes += readBytes;
			totalBytesSinceLastICYMetaData += readBytes;
		}
		bufferTime = 0;
		while (readBytes != -1) {
			if (totalBytesSinceLastICYMetaData < icyMetaInt) {
				if (bufferedBytes == audioBuffer.length) {
					out.write(audioBuffer, 0, bufferedBytes);
					if (recording) recordingFileStream.write(audioBuffer, 0, bufferedBytes); // For recording streams into files
					bufferedBytes = 0;
				}
				// Continue reading the standard data until icyMetaInt buffersize is reached
				readBytes = in.read(audioBuffer, bufferedBytes, Math.min(audioBuffer.length - bufferedBytes, icyMetaInt - totalBytesSinceLastICYMetaData));
				if (readBytes > 0) {
					totalBytesDownloaded += readBytes;
					bufferedBytes += readBytes;
					totalBytesSinceLastICYMetaData += readBytes;
				}
			} else {
				out.write(audioBuffer, 0, bufferedBytes);
				if (recording) recordingFileStream.write(audioBuffer, 0, bufferedBytes); // For recording streams into files
				bufferedBytes = 0;
				// Parse ICY meta data contents (if available)
				int metaDataLength = in.read() * 16; // Get meta data length
				if (metaDataLength > 0) {
					byte[] metaDataBuffer = new byte[metaDataLength];
					readBytes = in.read(metaDataBuffer, 0, metaDataLength);
					while (readBytes < metaDataLength) {
						readBytes += in.read(metaDataBuffer, readBytes, metaDataLength - readBytes);
					}
					parseMetaData(metaDataBuffer, 0, metaDataLength);
				}
				// Reset totalBytesRead to keep track of shoutcast metadata chunks size
				totalBytesSinceLastICYMetaData = 0;
			}
			Thread.yield();
			if (Thread.currentThread().isInterrupted()) {
				Log.d(TAG, "Interrupted");
				break;
			}
		}
		Log.d(TAG, "Closing sockets");
		out.close();
		serverSocket.close();
		writeSocket.close();
	}

	/**
	 * Method to download the audio using a ServerSocket class in order to
	 * transcribe the audio stream into a cache that can be directly read by
	 * the MediaPlayer. ShoutCast parsing is enabled
	 * @throws IOException 
	 * @throws URISyntaxException 
	 * @throws UnknownHostException 
	 * @throws NumberFormatException 
	 */
	public void downloadAudioWithMetaData(String mediaUrl) throws IOException, URISyntaxException, UnknownHostException, NumberFormatException {
		Log.d(TAG, "downloadAudioWithMetaData("+mediaUrl+")");
		URI mediaUri = new URI(mediaUrl);
		bufferingBytesDownloaded = 0;
		//
		// Create a server socket bound to a local port. The MediaPlayer will
		// connect to this local port to get the audio data
		//

		Log.d(TAG, "Buffering start");
		bufferTime = 0;
		ServerSocket serverSocket = new ServerSocket(0);
		serverSocketPort = serverSocket.getLocalPort();
		mediaPlayer.setDataSource("http://127.0.0.1:" + serverSocketPort + "/");
		mediaPlayer.prepareAsync();

		//
		// Block until the MediaPlayer connects to our server. And then connect
		// to source URI
		//
		
		Socket writeSocket = serverSocket.accept(); // Accept the localhost connection by mediaPlayer 
		BufferedOutputStream out = new BufferedOutputStream(writeSocket.getOutputStream());
		
		//
		// Connect to source (live streaming station)
		//
		
		Socket readSocket = new Socket(mediaUri.getHost(), (mediaUri.getPort() == -1 ? 80 : mediaUri.getPort()));
		try {
		readSocket.setSoTimeout(DEFAULT_READ_TIMEOUT);
		BufferedInputStream in = new BufferedInputStream(readSocket.getInputStream());
		PrintWriter outHTTP = new PrintWriter(readSocket.getOutputStream(), true); // Used to send the HTTP request to the source
		String requestString = "GET " + (mediaUri.getPath().length() >= 1 ? mediaUri.getPath() : "/");
		if (mediaUri.getQuery() != null) {
			// Asking for icy-metadata makes the server interleave a metadata block after every
			// icy-metaint bytes of audio. The loop below depends on that layout.
			requestString += "?"+ mediaUri.getQuery()+ " HTTP/1.1\r\nHost: " + mediaUri.getHost() + "\nicy-metadata:1\r\n\r\n";
		} else {
			requestString += " HTTP/1.1\r\nHost: " + mediaUri.getHost() + "\nicy-metadata:1"+"\r\n\r\n";
		}
		outHTTP.println(requestString);
		Log.d(TAG, "Request: "+requestString);

		//
		// We will have a HTTP header, followed by the stream. It would be easier
		// if we could use a BufferedReader for this i.e. easily pick up the HTTP
		// header, but that makes it harder to send the rest of the stream using
		// the Socket streams later
		//
		
		
		int readBytes = 0;
		
		//
		// Initiate reading of source (streaming station)
		//
		
		byte[] headerBuffer = new byte[1024];
		byte[] audioBuffer = new byte[8192];
		readBytes = Math.max(in.read(headerBuffer, 0, headerBuffer.length), 0); // First read
		int totalBytesSinceLastICYMetaData = 0, ICYMetaInt = 0;
		for (int n = readBytes; (n != -1) && (readBytes < headerBuffer.length); ) {
			n = in.read(headerBuffer, readBytes, headerBuffer.length - readBytes);
			readBytes += Math.max(n, 0);
		}				
		int headerEndIdx = -1;
		boolean parsingHeader = false, parsedHeader = false;
		while ((readBytes != -1) && (!parsedHeader)) {
			if (!parsingHeader) {
				parsingHeader = true;
				String header = new String(headerBuffer);
				if ((headerEndIdx = header.indexOf("\r\n\r\n")) != -1) {
					//
					// Found end of shoutcast header. Need to parse the header in order
					// to interpret the shoutcast response code
					//
					Log.d(TAG,"Found end of SHOUTcast header");
					HashMap<String, String> headers = parseHTTPHeader(header.substring(0, headerEndIdx));
					String icyMetaIntHeader = headers.get("icy-metaint");
					if (icyMetaIntHeader != null) {
						ICYMetaInt = 0;
						// An unparsable value leaves ICYMetaInt at 0, which the check below treats
						// as absent.
						try {ICYMetaInt = Integer.parseInt(icyMetaIntHeader);} catch (NumberFormatException nfe) {};
					}
					// A missing, unparsable or non-positive icy-metaint means the stream cannot be
					// split into audio and metadata, so playback restarts without metadata
					// parsing.
					if (ICYMetaInt <= 0) {
						// If no such header is found clean up and restart streaming WITHOUT parsing ShoutCast header
						Log.e(TAG,"No icy-metaint header");
						stopStreaming();
						startStreaming(false);
						Log.d(TAG, "Closing sockets");
						outHTTP.close();
						out.close();
						serverSocket.close();
						writeSocket.close();
						return;
					} else {
						String httpLocation = headers.get("location");
						if (httpLocation == null) {
							// Send an HTTP response header to the MediaPlayer
							outHTTP = new PrintWriter(writeSocket.getOutputStream(), true);
							Log.d(TAG, "HTTP/1.1 200 OK\r\ncontent-type:"+headers.get("content-type"));
							outHTTP.println("HTTP/1.1 200 OK\r\ncontent-type:"+headers.get("content-type")+"\r\n\r\n");
							parsedHeader = true;
							System.arraycopy(headerBuffer, headerEndIdx + 4, audioBuffer,
									0, readBytes - (headerEndIdx + 4));
							totalBytesSinceLastICYMetaData = readBytes - (headerEndIdx + 4);
						} else {
							// Redirect to new Stream URL
							Log.d(TAG, "Stream moved to "+httpLocation);
							stopStreaming();
							setSelectedStream(httpLocation, currentStationName, currentStationDesc);
							// This redirect keeps metadata parsing on for the new URL.
							startStreaming(true);
							Log.d(TAG, "Closing sockets");
							outHTTP.close();
							out.close();
							serverSocket.close();
							writeSocket.close();
							return;
						}
					}
				} else {
					Log.e(TAG, "Not found end of SHOUTcast header");
					throw new IOException("Not found end of SHOUTcast header");
				}
			}
		}
		// If was reading from buffer, continue from there
		notify.updateNotification(NOTIFICATION_ID, "Buffering...", currentStationName, currentStationDesc);
		int bufferedBytes = totalBytesSinceLastICYMetaData;
		// Each read is capped at both the free space in audioBuffer and the bytes left before the
		// next metadata block, so audio and metadata never mix in one read. With ICYMetaInt 16000,
		// audio goes out as 8192 and then 7808 bytes before each metadata block.
		readBytes = in.read(audioBuffer, bufferedBytes, Math.min(audioBuffer.length - bufferedBytes, ICYMetaInt - totalBytesSinceLastICYMetaData));
		if (readBytes > 0) {
			bufferedBytes += readBytes;
			totalBytesSinceLastICYMetaData += readBytes;
		}
		while (readBytes != -1) {
			if (totalBytesSinceLastICYMetaData < ICYMetaInt) {
				if (bufferedBytes == audioBuffer.length) {
					out.write(audioBuffer, 0, bufferedBytes);
					totalBytesDownloaded += bufferedBytes;
					bufferingBytesDownloaded += bufferedBytes;
					if (recording) recordingFileStream.write(audioBuffer, 0, bufferedBytes); // For recording streams into files
					bufferedBytes = 0;
				}
				// Continue reading the standard data until icyMetaInt buffersize is reached
				readBytes = in.read(audioBuffer, bufferedBytes, Math.min(audioBuffer.length - bufferedBytes, ICYMetaInt - totalBytesSinceLastICYMetaData));
				if (readBytes > 0) {
					bufferedBytes += readBytes;
					totalBytesSinceLastICYMetaData += readBytes;
				}
			} else {
				out.write(audioBuffer, 0, bufferedBytes);
				totalBytesDownloaded += bufferedBytes;
				bufferingBytesDownloaded += bufferedBytes;
				if (recording) recordingFileStream.write(audioBuffer, 0, bufferedBytes); // For recording streams into files
				bufferedBytes = 0;
				// Parse ICY meta data contents (if available)
				int metaDataLength = in.read() * 16; // Get meta data length
				if (metaDataLength > 0) {
					byte[] metaDataBuffer = new byte[metaDataLength];
					readBytes = in.read(metaDataBuffer, 0, metaDataLength);
					// A single read may return fewer bytes than asked, so this keeps reading until
					// the whole metadata block is in the buffer.
					while (readBytes < metaDataLength) {
						readBytes += in.read(metaDataBuffer, readBytes, metaDataLength - readBytes);
					}
					parseMetaData(metaDataBuffer, 0, metaDataLength);
				}
				// Reset totalBytesRead to keep track of shoutcast metadata chunks size	
				totalBytesSinceLastICYMetaData = 0;
			}
			Thread.yield();
			if (Thread.currentThread().isInterrupted()) {
				Log.d(TAG, "Interrupted");
				break;
			}
		}
		Log.d(TAG, "Closing sockets");
		outHTTP.close();
		out.close();
		serverSocket.close();
		writeSocket.close();
		} finally {
			readSocket.close();
		}
	}	

	/**
	 * Method used to parse a HTTP Header
	 * 
	 * @param header
	 *            , the HTTP Header to parse
	 * @return headersHash, the parsed HTTP Headers
	 */
	private HashMap<String, String> parseHTTPHeader(String header) {
		// Spaces are stripped from the whole header, values included. Keys are lower-cased and
		// values keep their case. The first line is stored under "status", and only the first
		// colon splits a line, so Location URLs keep their own colons.
		String[] headers = header.replace(" ", "").split("\r\n");
		HashMap<String, String> headersHash = new HashMap<String, String>();
		headersHash.put("status", headers[0]);// the very first line is the status line
		for (int i = 1; i < headers.length; ++i) {
			String[] pairs = headers[i].split(":", 2);
			if (pairs.length == 2) {
				headersHash.put(pairs[0].toLowerCase(), pairs[1]);
			}
		}
		return headersHash;
	}

	/**
	 * Used to start recording from a shoutcast stream
	 * @param path
	 */
	
	public void startRecording(String path) {
		Log.d(TAG,"startRecording("+path+")");
		File file = new File(path);
		try {
			// createNewFile returns false when the file exists. The stream is opened anyway and
			// overwrites the file.
			file.createNewFile();
			if (file.exists()) {
				recordingFileStream = new FileOutputStream(file);
				recording = true;
			}
		} catch (IOException e) {Log.d(TAG, "IOException: "+e.getMessage());}
	}

	/**
	 * Used to stop recording from a shoutcast stream
	 */
	
	public void stopRecording() {
		Log.d(TAG,"stopRecording()");
		// recording is cleared before closing so the download loop stops writing to the file.
		recording = false;
		if (recordingFileStream != null) {
			try {
				recordingFileStream.flush();
				recordingFileStream.close();	
			} catch (IOException e) {Log.d(TAG, "IOException: "+e.getMessage());}	
		}
	}	

	/**
	 * Used to get how many bytes have been downloaded until now
	 */

	public long getTotalBytesDownloaded() {
		Log.d(TAG,"getTotalBytesDownloaded()");
		return totalBytesDownloaded;
	}

	/**
	 * Used to get the buffer time based on the latest buffer size
	 */
	
	@Override
	public long getBufferTime() {
		Log.d(TAG,"getBufferTime()");
		return bufferTime;
	}

	/**
	 * Used to set the bitRate (so that buffer time can be based on the latest buffer size)
	 */
	
	@Override
	public void setBitRateKBSec(String bitRate) {
		Log.d(TAG,"setBitRateKBSec()");
		try {bitRateKBSec = Integer.parseInt(bitRate);} catch (NumberFormatException nfe) {}
	}

	/**
	 * Used to set a timer. It stops playback after time is up.
	 */
	
	public void setSleepTimer(long delayMs) {
		Log.d(TAG,"setSleepTimer("+delayMs+")");
		// A delay of zero or less cancels a pending sleep timer instead of scheduling one.
		if (delayMs > 0) handler.postDelayed(stopOnSleepTimerTask, delayMs);
		else handler.removeCallbacks(stopOnSleepTimerTask);
	}

	/**
	 * Used to set an alarm timer. It starts playback when time is up.
	 */
	
	public void setAlarmTimer(long delayMs) {
		Log.d(TAG,"setAlarmTimer("+delayMs+")");
		// A delay of zero or less cancels a pending alarm instead of scheduling one.
		if (delayMs > 0) handler.postDelayed(startOnAlarmTask, delayMs);
		else handler.removeCallbacks(startOnAlarmTask);
	}

	/**
	 * Used to set a restart timer
	 */
	
	@Override
	public void setRestartTimer(long delayMs) {
		Log.d(TAG,"setRestartTimer("+delayMs+")");
		// Any pending restart is removed first, so only one restart is ever queued.
		handler.removeCallbacks(startOnRestartTask);
		handler.postDelayed(startOnRestartTask, delayMs);
	}	

	/**
	 * Used to set player specific parameter
	 */
	
	@Override
	public void setStreamParams(String streamParams) {
		Log.d(TAG,"setStreamParams("+streamParams+")");
		this.streamParams = streamParams;
	}

	/**
	 * Stops the stream and schedules a restart, moving on to the next
	 * URL in the playlist if there is one.
	 */
	
	private void retryOnError() {
		Log.d(TAG, "retryOnError()");
		stopStreaming();
		// Get next URL
		if (getStreamingUrl(mediaURL, playlistIdx+1) != null) {
			Log.d(TAG, "Switching to next URL in playlist...");
			playlistIdx ++;
		} else {
			playlistIdx = 0;
		}
		//
		// Try to restart streaming (max attempts: 3)
		//
		Log.d(TAG, "retryCount: "+retryCount);
		// At most three restarts in a row, each 2 s apart. After that the counter resets and the
		// player stays stopped until it is started again.
		if (retryCount < DEFAULT_MAX_RETRY) {
			notify.updateNotification(NOTIFICATION_ID, "Restarting stream...", currentStationName, currentStationDesc);
			retryCount++;
			if (streamingServiceListener != null) streamingServiceListener.setState(StreamingApplication.PlayerState.BUFFERING);
			setRestartTimer(DEFAULT_RETRY_INTERVAL);
		}
		else {
			notify.updateNotification(NOTIFICATION_ID, "Failed to restart stream...", currentStationName, currentStationDesc);
			retryCount = 0;
			if (streamingServiceListener != null) streamingServiceListener.setState(StreamingApplication.PlayerState.STOPPED);
		}
	}
}
