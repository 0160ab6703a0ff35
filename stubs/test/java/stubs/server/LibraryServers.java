/*
 * Stand-in (test side) for the remote servers that the com.renvolia.utils library calls and the app
 * does not: an HTTP server for feeds, images, JSON, playlists and a Shoutcast v1 /7.html page, and a
 * STOMP-like TCP server for RadioVIS. Plain JDK, on loopback ports the system picks.
 * Http: replies are set per path by the test (put, status, auth), HEAD is answered with the headers
 * only, every reply carries Date and is written in one piece (Shoutcast clients read it in one
 * read); a path set with auth answers 401 unless Basic user:pass is sent. The heads of all requests
 * are kept. Vis: answers CONNECT with CONNECTED, keeps the SUBSCRIBE frames and sends MESSAGE frames
 * whose body line is a RadioVIS command (SHOW, TEXT).
 */
package stubs.server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class LibraryServers {

	/** A solid-colour 8x8 PNG. */
	public static byte[] png(int rgb) {
		BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = img.getGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, 8, 8);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", b);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return b.toByteArray();
	}

	private static ServerSocket listen(Closeable owner, Handler handler) throws IOException {
		ServerSocket ss = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (!ss.isClosed()) {
				try {
					Socket s = ss.accept();
					Thread c = new Thread(() -> {
						try (Socket client = s) {
							handler.handle(client);
						} catch (IOException e) {
							// client gone
						}
					});
					c.setDaemon(true);
					c.start();
				} catch (IOException e) {
					return;
				}
			}
		}, owner.getClass().getSimpleName());
		t.setDaemon(true);
		t.start();
		return ss;
	}

	private interface Handler {
		void handle(Socket s) throws IOException;
	}

	/** HTTP/1.0 server with replies set per path (the query is ignored); unknown paths give 404. */
	public static class Http implements Closeable {
		private static final class Reply {
			final int status;
			final String type;
			final byte[] body;
			final String[] headers;
			final String auth;

			Reply(int status, String type, byte[] body, String auth, String[] headers) {
				this.status = status;
				this.type = type;
				this.body = body;
				this.auth = auth;
				this.headers = headers;
			}
		}

		private final Map<String, Reply> replies = new ConcurrentHashMap<>();
		private final List<String> requests = new CopyOnWriteArrayList<>();
		private final ServerSocket socket;

		public Http() throws IOException {
			socket = listen(this, this::serve);
		}

		public String url(String path) {
			return "http://127.0.0.1:" + socket.getLocalPort() + path;
		}

		/** Serves body at path; headers are extra "Name: value" lines. */
		public Http put(String path, String type, byte[] body, String... headers) {
			replies.put(path, new Reply(200, type, body, null, headers));
			return this;
		}

		public Http put(String path, String type, String body, String... headers) {
			return put(path, type, body.getBytes(StandardCharsets.UTF_8), headers);
		}

		/** Serves body at path only to a request with Basic authorisation user:pass. */
		public Http auth(String path, String userPass, String type, String body) {
			replies.put(path, new Reply(200, type, body.getBytes(StandardCharsets.UTF_8), userPass, new String[0]));
			return this;
		}

		/** Answers path with this status and no body. */
		public Http status(String path, int status) {
			replies.put(path, new Reply(status, "text/plain", new byte[0], null, new String[0]));
			return this;
		}

		/** The heads (request line and header lines) of the requests received, oldest first. */
		public List<String> requests() {
			return requests;
		}

		/** How many requests with this method asked for path. */
		public int count(String method, String path) {
			int n = 0;
			for (String r : requests)
				if (r.startsWith(method + " " + path + " ") || r.startsWith(method + " " + path + "?"))
					n++;
			return n;
		}

		@Override
		public void close() throws IOException {
			socket.close();
		}

		private void serve(Socket s) throws IOException {
			s.setSoTimeout(5000);
			InputStream in = s.getInputStream();
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			int c;
			while ((c = in.read()) != -1) {
				head.write(c);
				String h = head.toString("ISO-8859-1");
				if (h.endsWith("\r\n\r\n") || h.endsWith("\n\n"))
					break;
			}
			String text = head.toString("ISO-8859-1").trim();
			if (text.isEmpty())
				return;
			requests.add(text);
			String[] line = text.split("\r?\n")[0].split(" ");
			String path = line.length > 1 ? line[1].replaceFirst("\\?.*", "") : "/";
			Reply r = replies.get(path);
			if (r == null)
				r = new Reply(404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8), null, new String[0]);
			else if (r.auth != null && !authorised(text, r.auth))
				r = new Reply(401, "text/plain", new byte[0], null, new String[] {"WWW-Authenticate: Basic realm=\"feeds\""});
			SimpleDateFormat date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
			date.setTimeZone(TimeZone.getTimeZone("GMT"));
			StringBuilder sb = new StringBuilder("HTTP/1.0 ").append(r.status).append(r.status == 200 ? " OK" : " Error")
					.append("\r\nDate: ").append(date.format(new Date())).append("\r\nContent-Type: ").append(r.type)
					.append("\r\nContent-Length: ").append(r.body.length).append("\r\nConnection: close\r\n");
			for (String h : r.headers)
				sb.append(h).append("\r\n");
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			reply.write(sb.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
			if (!"HEAD".equals(line[0]))
				reply.write(r.body);
			OutputStream out = s.getOutputStream();
			out.write(reply.toByteArray());
			out.flush();
			s.shutdownOutput();
			try {
				while (in.read() != -1) {
					// let the client finish before closing, so no reset reaches it
				}
			} catch (IOException e) {
				// timed out
			}
		}

		private static boolean authorised(String head, String userPass) {
			for (String h : head.split("\r?\n"))
				if (h.toLowerCase(Locale.US).startsWith("authorization: basic "))
					return userPass.equals(new String(Base64.getMimeDecoder().decode(h.substring(21).trim()), StandardCharsets.UTF_8));
			return false;
		}
	}

	/** STOMP-like RadioVIS server for one client at a time. */
	public static class Vis implements Closeable {
		private final List<String> frames = new CopyOnWriteArrayList<>();
		private final ServerSocket socket;
		private volatile OutputStream out;
		private final AtomicInteger accepted = new AtomicInteger(), open = new AtomicInteger();

		public Vis() throws IOException {
			socket = listen(this, this::serve);
		}

		public int port() {
			return socket.getLocalPort();
		}

		/** The destinations of the SUBSCRIBE frames received, in order. */
		public List<String> subscriptions() {
			List<String> list = new ArrayList<>();
			for (String f : frames)
				if (f.startsWith("SUBSCRIBE"))
					for (String h : f.split("\n"))
						if (h.startsWith("destination:"))
							list.add(h.substring(12).trim());
			return list;
		}

		/** Sends a MESSAGE frame for destination whose body is one command line. */
		public synchronized void send(String destination, String command) throws IOException {
			out.write(("MESSAGE\ndestination:" + destination + "\nmessage-id:" + frames.size() + "\n\n" + command + "\n\0\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
		}

		/** Closes the connection to the client, as a server that goes away does. */
		public synchronized void drop() throws IOException {
			out.close();
		}

		@Override
		public void close() throws IOException {
			socket.close();
		}

		/** Connections accepted so far, and those of them still open. */
		public int accepted() {
			return accepted.get();
		}

		public int open() {
			return open.get();
		}

		private void serve(Socket s) throws IOException {
			accepted.incrementAndGet();
			open.incrementAndGet();
			try {
				InputStream in = s.getInputStream();
				ByteArrayOutputStream frame = new ByteArrayOutputStream();
				int c;
				while ((c = in.read()) != -1) {
					if (c != 0) {
						frame.write(c);
						continue;
					}
					String f = frame.toString("UTF-8").trim();
					frame.reset();
					frames.add(f);
					if (f.startsWith("CONNECT")) {
						out = s.getOutputStream();
						synchronized (this) {
							out.write("CONNECTED\nsession:1\n\n\0\n".getBytes(StandardCharsets.UTF_8));
							out.flush();
						}
					}
				}
			} finally {
				open.decrementAndGet();
			}
		}
	}
}
