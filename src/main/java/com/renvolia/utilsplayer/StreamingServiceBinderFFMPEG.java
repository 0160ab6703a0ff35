/*
 * Relays an internet audio stream to a native FFmpeg-based player through a loopback socket. A
 * start spawns a streamer thread that opens a local server socket on a port picked by the system,
 * points the player at it and waits for the player to connect. The thread then opens a plain
 * socket to the remote host, sends a hand-built GET, answers the player with a minimal 200 OK
 * carrying the remote content type, and copies audio bytes across, optionally into a recording
 * file. The metadata variant requests ICY metadata, cuts each metadata block out of the audio and
 * hands it to parseMetaData. Player status callbacks drive the listener state, time the initial
 * buffering and resume a start that had to wait for the player to stop; streamer failures go
 * through retryOnError, which walks the playlist and schedules a delayed restart.
 */
package com.renvolia.utilsplayer;

import android.util.Log;

import com.renvolia.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;

public class StreamingServiceBinderFFMPEG extends StreamingServiceBinder implements FFMpegPlayer.StatusCallback {

	private static final String TAG = StreamingServiceBinderFFMPEG.class.getSimpleName();
	private static final int DEFAULT_BUFFER_SIZE = 200000;

	static {
		// Runs once at class initialization, before any player is built; if any of these libraries
		// cannot be loaded, class initialization fails with UnsatisfiedLinkError.
		System.loadLibrary("avutil");
		System.loadLibrary("avcore");
		System.loadLibrary("avcodec");
		System.loadLibrary("swscale");
		System.loadLibrary("avfilter");
		System.loadLibrary("avformat");
		System.loadLibrary("avdevice");
		System.loadLibrary("avjni");
	}

	private FFMpegPlayer player;

	/**
	 * Volatile because the streamer thread reads it to check whether it is still the current
	 * thread, while start and stop replace it from the calling thread.
	 */
	private volatile Thread streamer;

	private boolean onError = false;

	private int serverSocketPort = 0;

	private FileOutputStream recordingFileStream;
	/**
	 * Summed across every session; nothing shown resets it, unlike bufferingBytesDownloaded, which
	 * each download method zeroes at its start.
	 */
	private long totalBytesDownloaded = 0;
	private long bufferingBytesDownloaded = 0;
	private boolean recording = false;
	/**
	 * False from each download start until the first PLAYING status; gates the buffering-time
	 * measurement and the retry-count reset in onStatusChange.
	 */
	private boolean prepared = false;
	/**
	 * Set by stopStreaming and cleared by startStreaming and the STOPPED callback; tells the
	 * streamer's catch block and onStatusChange that a stop was requested from here.
	 */
	private boolean stopping = false;
	private long bufferingStartTime = 0;

	public StreamingServiceBinderFFMPEG() {
		Log.d(TAG, "StreamingServiceBinderFFMPEG ()");

		player = new FFMpegPlayer();
		player.setBufferSize(DEFAULT_BUFFER_SIZE);

		// Registers this object, so player status changes arrive in onStatusChange.
		player.setStatusCallback(this);
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy ()");
		super.onDestroy();
	}

	/**
	 * Only records the stream; nothing starts here. The playlist index goes back to 0, so a new
	 * URL is tried from its first entry.
	 */
	public void setSelectedStream(String selectedStream, String stationName, String stationDesc) {
		Log.d(TAG, "setSelectedStream (" + selectedStream + ")");
		currentStationName = stationName;
		currentStationDesc = stationDesc;
		mediaURL = selectedStream;
		playlistIdx = 0;
	}

	@Override
	public void startStreaming() {
		startStreaming(parseShoutcastMetaData);
	}

	@Override
	public void startStreaming(final boolean parseShoutcastMetaData) {
		Log.d(TAG, "startStreaming (" + parseShoutcastMetaData + ")");
		stopping = false;
		if (streamer == null) {
			if (player.getStatus() != FFMpegPlayer.FFMPEG_PLAYER_STATUS_STOPPED) {
				Log.d(TAG, "Waiting for the player to stop before we restart");
				restart = true;

			} else {
				this.parseShoutcastMetaData = parseShoutcastMetaData;
				onError = false;
				serverSocketPort++;
				Runnable r = new Runnable() {
					@Override
					public void run() {
						try {
							// The flag picks the relay: with metadata parsing the request asks for
							// ICY blocks and strips them from the audio; without it, bytes are
							// copied as they arrive.
							if (parseShoutcastMetaData) {
								downloadAudioWithMetaData(getStreamingUrl(mediaURL, playlistIdx));
							} else {
								downloadAudio(getStreamingUrl(mediaURL, playlistIdx));
							}
						} catch (Exception e) {
							Log.e(TAG, e.getClass().getName() + ": " + e.getMessage());
							e.printStackTrace();
							Utils.handleAcraException(e);
							// A thread that a stop or a newer start replaced ends without a retry
							if (!stopping && streamer == Thread.currentThread()) {
								retryOnError();
							}
						}
					}
				};
				// The field is assigned before the thread starts, so the identity check in its
				// catch block already sees this thread.
				streamer = new Thread(r);
				streamer.start();

				if (streamingServiceListener != null) {
					streamingServiceListener.setState(StreamingApplication.PlayerState.BUFFERING);
				}
				lock(true);
				Log.d(TAG, "startStreaming (" + parseShoutcastMetaData + ") - DONE");
			}
		}
	}

	@Override
	public void stopStreaming() {
		Log.d(TAG, "stopStreaming ()");
		stopping = true;

		player.stop();

		metaDataList.clear();

		handler.removeCallbacks(sendMetaDataTask);
		if (streamer != null) {
			streamer.interrupt();
			streamer = null;
		}
		if (notify != null) {
			notify.cancelAll();
		}
		if (streamingServiceListener != null) {
			streamingServiceListener.setState(StreamingApplication.PlayerState.STOPPED);
		}
		lock(false);
		Log.d(TAG, "stopStreaming () - DONE");
	}

	@Override
	public boolean isPlaying() {
		Log.d(TAG, "isPlaying ()");
		return (player.getStatus() == FFMpegPlayer.FFMPEG_PLAYER_STATUS_PLAYING || player.getStatus() == FFMpegPlayer.FFMPEG_PLAYER_STATUS_BUFFERING);
	}

	@Override
	public boolean isPlayingOnly() {
		Log.d(TAG, "isPlaying ()");
		return (player.getStatus() == FFMpegPlayer.FFMPEG_PLAYER_STATUS_PLAYING);
	}

	@Override
	public void clean() {
		Log.d(TAG, "clean ()");
		stopStreaming();
		if (notify != null) {
			notify.cancelAll();
		}
		if (streamingService != null) {
			streamingService.stopSelf();
		}
	}

	/**
	 * Download audio stream and relay it to the local player socket.
	 * 
	 * @throws IOException
	 * @throws URISyntaxException
	 * @throws UnknownHostException
	 */
	public void downloadAudio(final String mediaUrl) throws IOException, URISyntaxException, UnknownHostException {
		Log.d(TAG, "downloadAudio(" + mediaUrl + ")");

		URI mediaUri = new URI(mediaUrl);

		notify.updateNotification(NOTIFICATION_ID, "Buffering...", currentStationName, currentStationDesc);
		bufferingBytesDownloaded = 0;

		// Port 0 lets the system choose a free port; the player is pointed at that loopback port
		// before the remote connection exists.
		ServerSocket serverSocket = new ServerSocket(0);

		serverSocketPort = serverSocket.getLocalPort();

		prepared = false;
		restart = false;
		player.setDataSource("http://127.0.0.1:" + serverSocketPort + "/");
		player.start();

		// Blocks until the player connects, so the remote request is sent only once the player is
		// ready to read.
		Socket writeSocket = serverSocket.accept();

		BufferedOutputStream out = new BufferedOutputStream(writeSocket.getOutputStream());

		int port = mediaUri.getPort();
		String host = mediaUri.getHost();

		// Uses port 80 when the URL names no port.
		port = (port == -1) ? 80 : port;

		Socket readSocket = new Socket(host, port);
		try {
		// The read timeout turns a stalled remote stream into a SocketTimeoutException, which
		// reaches the catch in the streamer Runnable and leads to retryOnError. The finally below
		// closes readSocket on every exit.
		readSocket.setSoTimeout(DEFAULT_READ_TIMEOUT);

		BufferedInputStream in = new BufferedInputStream(readSocket.getInputStream());

		PrintWriter outHTTP = new PrintWriter(readSocket.getOutputStream(), true);

		String requestString = "GET ";
		requestString += (mediaUri.getPath().length() >= 1) ? mediaUri.getPath() : "/";
		if (mediaUri.getQuery() != null) {
			requestString += "?" + mediaUri.getQuery() + " HTTP/1.1\r\nHost: " + mediaUri.getHost() + "\r\n\r\n";
		} else {
			requestString += " HTTP/1.1\r\nHost: " + mediaUri.getHost() + "\r\n\r\n";
		}
		outHTTP.println(requestString);

		Log.d(TAG, "Request: " + requestString);

		byte[] headerBuffer = new byte[1024];
		byte[] audioBuffer = new byte[8192];
		// Clamped to 0 so an immediate end of stream (-1) leaves the count at 0 instead of -1.
		int bytesRead = Math.max(in.read(headerBuffer, 0, headerBuffer.length), 0);

		// Reads until the buffer is full or the reply ends
		for (int n = bytesRead; (n != -1) && (bytesRead < headerBuffer.length); ) {
			n = in.read(headerBuffer, bytesRead, headerBuffer.length - bytesRead);
			bytesRead += Math.max(n, 0);
		}

		boolean parsingHeader = false;
		boolean parsedHeader = false;
		// The body runs only once: its first pass either marks the header parsed, returns after a
		// redirect or throws, so the continue branch is never reached.
		while ((bytesRead != -1) && (!parsedHeader)) {
			if (!parsingHeader) {
				parsingHeader = true;
			} else {
				continue;
			}
			// Decodes all 1024 bytes; headerEndIdx is then used as a byte offset, which holds
			// while every header byte decodes to one char.
			String header = new String(headerBuffer);
			Log.e(TAG, "Header: " + header);
			int headerEndIdx = header.indexOf("\r\n\r\n");

			if (headerEndIdx == -1) {
				Log.e(TAG, "Not found end of HTTP header");
				throw new IOException("Not found end of HTTP header");
			} else {
				Log.d(TAG, "Found end of HTTP header");
				HashMap<String, String> headers = parseHTTPHeader(header.substring(0, headerEndIdx));
				
				outHTTP = new PrintWriter(writeSocket.getOutputStream(), true);
				Log.d(TAG, "HTTP/1.1 200 OK\nContent-Type: " + headers.get("content-type"));
				// If the remote reply has no Content-Type, the text "null" is sent in its place.
				outHTTP.println("HTTP/1.1 200 OK\r\nContent-Type: " + headers.get("content-type") + "\r\n\r\n");
				String httpLocation = headers.get("location");
				if (httpLocation == null) {
					// Moves the audio bytes that followed the blank line to the front of
					// audioBuffer. Example: 1024 bytes read with headerEndIdx 200 copies bytes 204
					// to 1023, so 820 bytes, and bytesRead becomes 820.
					System.arraycopy(headerBuffer, (headerEndIdx + 4), audioBuffer, 0, bytesRead - (headerEndIdx + 4));
					bytesRead -= (headerEndIdx + 4);
					parsedHeader = true;
				} else {
					Log.d(TAG, "Stream moved to " + httpLocation);
					// Redirect: stops, selects the Location URL and starts again; the new start
					// either launches a new streamer thread or, while the player has not reported
					// STOPPED, defers through restart to onStatusChange.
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
			}
		}

		int totalBytesRead, bytesReadFromStream;
		totalBytesRead = bytesRead;
		bytesReadFromStream = in.read(audioBuffer, totalBytesRead, audioBuffer.length - totalBytesRead);
		bytesRead = bytesReadFromStream;
		totalBytesRead += bytesReadFromStream;

		bufferTime = 0;
		// Fills audioBuffer to its full 8192 bytes before writing it to the player in one piece;
		// the loop ends at end of stream, on interrupt or when a read throws.
		while (bytesReadFromStream != -1) {

			if (totalBytesRead < audioBuffer.length) {
				bytesReadFromStream = in.read(audioBuffer, totalBytesRead, audioBuffer.length - totalBytesRead);
				totalBytesRead += bytesReadFromStream;
				bytesRead = bytesReadFromStream;

			} else {
				out.write(audioBuffer, 0, audioBuffer.length);
				totalBytesDownloaded += audioBuffer.length;
				bufferingBytesDownloaded += audioBuffer.length;
				// Recording receives exactly the bytes relayed to the player.
				if (recording) {
					recordingFileStream.write(audioBuffer);
				}
				totalBytesRead = 0;
				bytesReadFromStream = in.read(audioBuffer, totalBytesRead, audioBuffer.length);
				bytesRead = bytesReadFromStream;
				totalBytesRead += bytesRead;
			}
			// The interrupt flag is checked after each read, so stopStreaming ends the loop at the
			// next read that returns.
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

	public void downloadAudioWithMetaData(final String mediaUrl) throws IOException, URISyntaxException, UnknownHostException,
			NumberFormatException {
		int icyMetaInt = 0;
		Log.d(TAG, "downloadAudioWithMetaData(" + mediaUrl + ")");

		URI mediaUri = new URI(mediaUrl);

		notify.updateNotification(NOTIFICATION_ID, "Buffering...", currentStationName, currentStationDesc);
		bufferingBytesDownloaded = 0;
		Log.d(TAG, "Buffering start");
		bufferTime = 0;

		ServerSocket serverSocket = new ServerSocket(0);

		serverSocketPort = serverSocket.getLocalPort();

		restart = false;
		prepared = false;
		player.setDataSource("http://127.0.0.1:" + serverSocketPort + "/");
		player.start();

		Socket writeSocket = serverSocket.accept();

		BufferedOutputStream out = new BufferedOutputStream(writeSocket.getOutputStream());

		int port = mediaUri.getPort();
		String host = mediaUri.getHost();

		port = (port == -1) ? 80 : port;

		Socket readSocket = new Socket(host, port);
		try {
		readSocket.setSoTimeout(DEFAULT_READ_TIMEOUT);

		BufferedInputStream in = new BufferedInputStream(readSocket.getInputStream());

		PrintWriter outHTTP = new PrintWriter(readSocket.getOutputStream(), true);

		String requestString = "GET ";
		requestString += (mediaUri.getPath().length() >= 1) ? mediaUri.getPath() : "/";
		if (mediaUri.getQuery() != null) {
			// Adds an optional User-Agent line and icy-metadata:1, which asks the server to
			// interleave metadata blocks into the audio.
			requestString += "?" + mediaUri.getQuery() + " HTTP/1.1\r\nHost: " + mediaUri.getHost()
					+ ((userAgent == null) ? "" : "\nUser-Agent: " + userAgent) + "\nicy-metadata:1\r\n\r\n";
		} else {
			requestString += " HTTP/1.1\r\nHost: " + mediaUri.getHost() + ((userAgent == null) ? "" : "\nUser-Agent: " + userAgent)
					+ "\nicy-metadata:1\r\n\r\n";
		}
		outHTTP.println(requestString);

		Log.d(TAG, "Request: " + requestString);

		byte[] headerBuffer = new byte[1024];
		byte[] audioBuffer = new byte[8192];
		int bytesRead = Math.max(in.read(headerBuffer, 0, headerBuffer.length), 0);

		// Reads until the buffer is full or the reply ends
		for (int n = bytesRead; (n != -1) && (bytesRead < headerBuffer.length); ) {
			n = in.read(headerBuffer, bytesRead, headerBuffer.length - bytesRead);
			bytesRead += Math.max(n, 0);
		}

		boolean parsingHeader = false;
		boolean parsedHeader = false;
		while ((bytesRead != -1) && (!parsedHeader)) {
			if (!parsingHeader) {
				parsingHeader = true;
			} else {
				continue;
			}
			String header = new String(headerBuffer);
			int headerEndIdx = header.indexOf("\r\n\r\n");

			if (headerEndIdx == -1) {
				Log.e(TAG, "Not found end of SHOUTcast header");
				throw new IOException("Not found end of SHOUTcast header");
			} else {
				Log.d(TAG, "Found end of SHOUTcast header");
				HashMap<String, String> headers = parseHTTPHeader(header.substring(0, headerEndIdx));

				// Number of audio bytes between metadata blocks
				String icyMetaIntHeader = headers.get("icy-metaint");
				if (icyMetaIntHeader != null) {
					icyMetaInt = 0;
					try {
						icyMetaInt = Integer.parseInt(icyMetaIntHeader);
					} catch (NumberFormatException e) {
					}
				}

				// A missing, unparseable or non-positive interval restarts the stream through the
				// plain relay, startStreaming(false).
				if (icyMetaInt <= 0) {
					Log.e(TAG, "No icy-metaint header");
					stopStreaming();
					startStreaming(false);
					Log.d(TAG, "Closing sockets");
					outHTTP.close();
					out.close();
					serverSocket.close();
					writeSocket.close();
					return;
				}

				// Reached only when icy-metaint was valid; a redirect reply without it takes the
				// branch above and restarts the old URL without metadata.
				String httpLocation = headers.get("location");
				if (httpLocation == null) {
					outHTTP = new PrintWriter(writeSocket.getOutputStream(), true);
					Log.d(TAG, "HTTP/1.1 200 OK\r\ncontent-type:" + headers.get("content-type"));
					outHTTP.println("HTTP/1.1 200 OK\r\ncontent-type:" + headers.get("content-type") + "\r\n\r\n");

					System.arraycopy(headerBuffer, (headerEndIdx + 4), audioBuffer, 0, bytesRead - (headerEndIdx + 4));
					bytesRead -= (headerEndIdx + 4);
					parsedHeader = true;
				} else {
					Log.d(TAG, "Stream moved to " + httpLocation);
					stopStreaming();
					setSelectedStream(httpLocation, currentStationName, currentStationDesc);
					startStreaming(true);
					Log.d(TAG, "Closing sockets");
					outHTTP.close();
					out.close();
					serverSocket.close();
					writeSocket.close();
					return;
				}
			}
		}

		int totalBytesRead, bytesReadFromStream, metaDataLength;
		// Audio between metadata blocks is relayed in chunks of at most the audio buffer size
		int audioBytesSinceMetaData = 0;
		// Example: icy-metaint 16000 with an 8192-byte buffer relays 8192, then min(16000 - 8192,
		// 8192) = 7808; after that, 16000 audio bytes have passed and one metadata block is read.
		int chunkLength = Math.min(icyMetaInt, audioBuffer.length);
		totalBytesRead = bytesRead;
		// Header leftover bytes already in audioBuffer count toward the first chunk.
		bytesReadFromStream = in.read(audioBuffer, totalBytesRead, chunkLength - totalBytesRead);
		bytesRead = bytesReadFromStream;
		totalBytesRead += bytesReadFromStream;

		while (bytesReadFromStream != -1) {

			if (totalBytesRead < chunkLength) {
				bytesReadFromStream = in.read(audioBuffer, totalBytesRead, chunkLength - totalBytesRead);
				totalBytesRead += bytesReadFromStream;
				bytesRead = bytesReadFromStream;

			} else {
				out.write(audioBuffer, 0, chunkLength);
				totalBytesDownloaded += chunkLength;
				bufferingBytesDownloaded += chunkLength;
				if (recording) {
					recordingFileStream.write(audioBuffer, 0, chunkLength);
				}
				audioBytesSinceMetaData += chunkLength;

				if (audioBytesSinceMetaData >= icyMetaInt) {
					// The length byte counts 16-byte units; 2 means a 32-byte block and 0 means no
					// metadata in this interval. At end of stream read() gives -1, so -16, and the
					// block is skipped.
					metaDataLength = 16 * in.read();

					if (metaDataLength > 0) {
						byte[] metaDataBuffer = new byte[metaDataLength];
						bytesRead = in.read(metaDataBuffer, 0, metaDataBuffer.length);
						int totalRead = bytesRead;
						// A single read may return fewer bytes, so this repeats until the whole
						// block is in the buffer before it is parsed.
						while (totalRead < metaDataBuffer.length) {
							totalRead += in.read(metaDataBuffer, totalRead, metaDataBuffer.length - totalRead);
						}
						parseMetaData(metaDataBuffer, 0, metaDataLength);
					}
					audioBytesSinceMetaData = 0;
				}
				// Resets to a full chunk after a metadata block, or takes what is left of the
				// interval otherwise.
				chunkLength = Math.min(icyMetaInt - audioBytesSinceMetaData, audioBuffer.length);
				totalBytesRead = 0;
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

	private HashMap<String, String> parseHTTPHeader(String header) {
		// Removes every space, including those inside values, so "icy-name: My Radio" becomes
		// "MyRadio". Names are lowercased, values keep their case, and the first line is stored
		// under "status".
		String[] headers = header.replace(" ", "").split("\r\n");
		HashMap<String, String> headersHash = new HashMap<String, String>();
		headersHash.put("status", headers[0]);
		for (int i = 1; i < headers.length; i++) {
			// Splits at the first colon only, so values that contain colons, such as a Location
			// URL, stay whole; lines without a colon are dropped, and a repeated name keeps its
			// last value.
			String[] pairs = headers[i].split(":", 2);
			if (pairs.length == 2) {
				headersHash.put(pairs[0].toLowerCase(), pairs[1]);
			}
		}

		return headersHash;
	}

	public void startRecording(String path) {
		Log.d(TAG, "startRecording(" + path + ")");
		File file = new File(path);
		try {
			// An existing file passes the exists check and is truncated by FileOutputStream;
			// recording is set only once the stream is open, and on failure the exception is
			// logged and the flag keeps its previous value.
			file.createNewFile();
			if (file.exists()) {
				recordingFileStream = new FileOutputStream(file);
				recording = true;
			}
		} catch (IOException e) {
			Log.d(TAG, "IOException: " + e.getMessage());
		}
	}

	public void stopRecording() {
		Log.d(TAG, "stopRecording()");
		// Cleared before the stream is closed; the relay loops test this flag before each write to
		// the file.
		recording = false;
		if (recordingFileStream != null) {
			try {
				recordingFileStream.flush();
				recordingFileStream.close();
			} catch (IOException e) {
				Log.d(TAG, "IOException: " + e.getMessage());
			}
		}
	}

	public long getTotalBytesDownloaded() {
		Log.d(TAG, "getTotalBytesDownloaded()");
		return totalBytesDownloaded;
	}

	@Override
	public long getBufferTime() {
		Log.d(TAG, "getBufferTime()");
		return bufferTime;
	}

	@Override
	public void setBitRateKBSec(String bitRate) {
		Log.d(TAG, "setBitRateKBSec()");
		try {
			// A non-numeric value leaves the previous bit rate unchanged.
			bitRateKBSec = Integer.parseInt(bitRate);
		} catch (NumberFormatException e) {
		}
	}

	public void setSleepTimer(long delayMs) {
		Log.d(TAG, "setSleepTimer(" + delayMs + ")");
		// A positive delay schedules a stop and a zero or negative one cancels pending stops; each
		// positive call posts another task.
		if (delayMs > 0) {
			handler.postDelayed(stopOnSleepTimerTask, delayMs);
		} else {
			handler.removeCallbacks(stopOnSleepTimerTask);
		}
	}

	public void setAlarmTimer(long delayMs) {
		Log.d(TAG, "setAlarmTimer(" + delayMs + ")");
		if (delayMs > 0) {
			handler.postDelayed(startOnAlarmTask, delayMs);
		} else {
			handler.removeCallbacks(startOnAlarmTask);
		}
	}

	@Override
	public void setRestartTimer(long delayMs) {
		Log.d(TAG, "setRestartTimer(" + delayMs + ")");
		// Removes any pending restart first, so at most one restart from this method is queued.
		handler.removeCallbacks(startOnRestartTask);
		handler.postDelayed(startOnRestartTask, delayMs);
	}

	@Override
	public void setStreamParams(String streamParams) {
		Log.d(TAG, "setStreamParams(" + streamParams + ")");
		this.streamParams = streamParams;
	}

	private void retryOnError() {
		Log.d(TAG, "retryOnError()");
		stopStreaming();

		// Moves to the next playlist entry when getStreamingUrl returns one for it, otherwise
		// wraps to the first.
		if (getStreamingUrl(mediaURL, playlistIdx + 1) != null) {
			Log.d(TAG, "Switching to next URL in playlist...");
			playlistIdx++;
		} else {
			playlistIdx = 0;
		}

		Log.d(TAG, "retryCount: " + retryCount);
		// retryCount is reset to 0 on the first PLAYING status after a start, so the limit counts
		// consecutive failures; reaching it also resets the count so that a later failure starts
		// retrying again.
		if (retryCount < DEFAULT_MAX_RETRY) {
			notify.updateNotification(NOTIFICATION_ID, "Restarting stream...", currentStationName, currentStationDesc);
			retryCount++;
			if (streamingServiceListener != null) {
				streamingServiceListener.setState(StreamingApplication.PlayerState.BUFFERING);
			}
			setRestartTimer(DEFAULT_RETRY_INTERVAL);
		} else {
			notify.updateNotification(NOTIFICATION_ID, "Failed to restart stream...", currentStationName, currentStationDesc);
			retryCount = 0;
			if (streamingServiceListener != null) {
				streamingServiceListener.setState(StreamingApplication.PlayerState.STOPPED);
			}
		}
	}

	private Runnable stopOnSleepTimerTask = new Runnable() {

		@Override
		public void run() {
			Log.d(TAG, "stopOnSleepTimerTask()");
			stopStreaming();
		}
	};

	private Runnable startOnAlarmTask = new Runnable() {

		@Override
		public void run() {
			Log.d(TAG, "startOnAlarmTask()");
			startStreaming();
		}
	};

	/**
	 * The STOPPED branch clears stopping at its end, so the next stop or failure is judged fresh;
	 * BUFFERING and PLAYING report the state and, until prepared is set, measure the initial
	 * buffering.
	 */
	@Override
	public void onStatusChange(final int status) {
		if (status == FFMpegPlayer.FFMPEG_PLAYER_STATUS_STOPPED) {
			Log.d(TAG, "FFMpegPlayer.FFMPEG_PLAYER_STATUS_STOPPED");
			if (streamingServiceListener != null) {
				streamingServiceListener.setState(StreamingApplication.PlayerState.STOPPED);
			}
			if (restart && !stopping) {
				// If we're here, we were trying to restart a stream while it was stopping
				Log.d(TAG, "Now we can start streaming again");
				startStreaming();
			} else if (!stopping) {
				// The player stopped without a stop from here (audio init failed, the stream ended or
				// buffering timed out): end the stream as a stop does
				stopStreaming();
			}
			stopping = false;
		} else if (status == FFMpegPlayer.FFMPEG_PLAYER_STATUS_BUFFERING) {
			Log.d(TAG, "FFMpegPlayer.FFMPEG_PLAYER_STATUS_BUFFERING");
			if (streamingServiceListener != null) {
				streamingServiceListener.setState(StreamingApplication.PlayerState.BUFFERING);
			}
			// Only the buffering before the first PLAYING of a session is timed; later rebuffering
			// does not move the start time.
			if (!prepared) {
				bufferingStartTime = new Date().getTime();
			}
		} else if (status == FFMpegPlayer.FFMPEG_PLAYER_STATUS_PLAYING) {
			Log.d(TAG, "FFMpegPlayer.FFMPEG_PLAYER_STATUS_PLAYING");
			if (!prepared) {
				long playTimeStamp = new Date().getTime();
				// Example: buffering reported at 1000 ms and playing at 3500 ms gives a bufferTime
				// of 2500 ms, which getBufferTime returns.
				bufferTime = playTimeStamp - bufferingStartTime;
				Log.d(TAG, "bufferTime: " + bufferTime + "msecs");
				Log.d(TAG, "bufferSize: " + (bufferingBytesDownloaded / 1024) + "kb");

				onError = false;
				sendAllMetaData();

				retryCount = 0;
				prepared = true;
			}
			if (streamingServiceListener != null) {
				streamingServiceListener.setState(StreamingApplication.PlayerState.PLAYING);
			}
		} else if (status == FFMpegPlayer.FFMPEG_PLAYER_STATUS_STOPPING) {
			Log.d(TAG, "FFMpegPlayer.FFMPEG_PLAYER_STATUS_STOPPING");
		}
	}
}
