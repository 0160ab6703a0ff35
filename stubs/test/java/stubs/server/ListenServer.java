/*
 * Stand-in for the app's remote side: the listen API server (init, accounts, settings, follow,
 * events, in-stream, podcasts, playout feeds, placeholder images and web pages), the radio stream
 * server (ICY over HTTP with icy-metaint metadata, .pls/.m3u playlists, a redirecting path) and the
 * Twitter status-update endpoint. Plain JDK, one raw ServerSocket per listener; every answer is
 * computed from the server's own state (accounts, sessions, favourites, listens, a schedule against
 * the clock) and the request. What it received is kept for tests (see the public accessors).
 *
 * Start: new ListenServer().start(8090), or `java stubs.server.ListenServer [port [twitterPort]]`.
 * Base URL http://localhost:PORT/ is the config's urls/listenApiUrl. Besides the API paths:
 * stream/{id}/{hq|lq}[/2] (ICY), playlist/{id}/{hq|lq}.{pls|m3u}, redirect/{id}/{hq|lq},
 * playout/{id}.xml, image/{name}.png, audio/{episode}.mp3, pages/{name}.html,
 * adswizz-click/{context}, POST statuses/update.xml (Twitter).
 */
package stubs.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * Runs acceptor threads, one per bound listener, that hand each accepted socket to a daemon pool
 * of up to MAX_THREADS workers; a socket the pool cannot take at once is closed. A worker reads
 * one request, records its target, and either sends a stream or metadata-paced ICY body in a loop
 * until stop clears running, or builds a Reply through route and writes it with Connection: close.
 * Accounts, sessions and the user id counter are guarded by the instance lock, while the
 * received-data lists are copy-on-write so the accessors can snapshot them from test threads.
 * start must come before startTwitter's listener or any request; stop closes the listeners, waits
 * for the acceptors, closes the open sockets and drops the pool, after which start can run again.
 */
public class ListenServer {

	public static final int DEFAULT_PORT = 8090;
	public static final int METAINT = 8192;
	static final int MAX_THREADS = 48;
	private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);
	private static final DateTimeFormatter TWEET_DATE = DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).withZone(ZoneOffset.UTC);
	private static final String[][] STATIONS = {
			{"ab9", "Bratebex 90s", "The biggest songs of the 1990s"},
			{"ab0", "Bratebex 00s", "Hits from 2000 to 2009"},
			{"ab6", "Bratebex 60s", "Sixties pop, soul and beat"},
			{"ab7", "Bratebex 70s", "Seventies glam, disco and rock"},
			{"ab8", "Bratebex 80s", "Eighties synth and pop"},
			{"abc", "Bratebex Classic Rock", "Rock anthems from every decade"},
			{"abr", "Bratebex Radio", "The main station, local to the city"},
			{"abx", "Bratebex Xtreme", "Loud new rock for members"}};
	/** abr is local: hidden when the listener is outside this polygon (lat lng pairs). */
	private static final String LOCAL_POLYGON = "{51.0 -1.0, 52.0 -1.0, 52.0 1.0, 51.0 1.0 }";

	/** A registered listener. */
	public static final class Account {
		public final int id;
		public final String name, email, gender, birthday, location, device;
		public final long created, expires;
		public volatile String md5;
		public volatile boolean newsletter, occasional;

		Account(int id, String name, String email, String gender, String birthday, String location, String device, String md5, boolean newsletter, boolean occasional) {
			this.id = id;
			this.name = name;
			this.email = email;
			this.gender = gender;
			this.birthday = birthday;
			this.location = location;
			this.device = device;
			this.md5 = md5;
			this.newsletter = newsletter;
			this.occasional = occasional;
			this.created = now();
			this.expires = created + 365L * 86400;
		}
	}

	/** One podcast listen stat as received. */
	public static final class Listen {
		public final int episodeId, channelId, userId;
		public final String device;
		public final long time;

		Listen(int episodeId, int channelId, int userId, String device) {
			this.episodeId = episodeId;
			this.channelId = channelId;
			this.userId = userId;
			this.device = device;
			this.time = now();
		}
	}

	/** The init feed's ad source: none (default), web, admob or mocean. */
	public volatile String adSource = "none";
	/** The init feed's popup message: shown once per id by the app. */
	public volatile String popupId = "welcome-1";
	public volatile String popupText = "Welcome! Every station now has podcasts: tap Podcasts on the player.";
	/** The follow list: title, description, and a full URL or a page name on this server. */
	public final List<String[]> followLinks = new CopyOnWriteArrayList<String[]>(Arrays.asList(
			new String[] {"Bratebex on Twitter", "News and what is on air", "follow-twitter"},
			new String[] {"Bratebex on Facebook", "Photos, competitions and chat", "follow-facebook"},
			new String[] {"Bratebex on YouTube", "Sessions and interviews", "follow-youtube"}));

	private final List<Station> stations = new ArrayList<Station>();
	private final Podcasts podcasts = new Podcasts(now());
	private final Map<Integer, Account> accounts = new LinkedHashMap<Integer, Account>();
	private final Set<Integer> sessions = new HashSet<Integer>();
	private int lastUserId = 0;
	private final List<String> requests = new CopyOnWriteArrayList<String>();
	private final List<String> streamPaths = new CopyOnWriteArrayList<String>();
	private final List<String> resets = new CopyOnWriteArrayList<String>();
	private final List<Listen> listens = new CopyOnWriteArrayList<Listen>();
	private final List<String> tweets = new CopyOnWriteArrayList<String>();
	private final Map<String, String> lastTweetByToken = new HashMap<String, String>();
	private volatile String lastMetadata;
	private volatile int activeStreams;

	private final List<ServerSocket> listeners = new CopyOnWriteArrayList<ServerSocket>();
	private final List<Thread> acceptors = new CopyOnWriteArrayList<Thread>();
	private final Set<Socket> open = Collections.synchronizedSet(new HashSet<Socket>());
	private ThreadPoolExecutor pool;
	private volatile boolean running;
	private int port = -1;

	public ListenServer() {
		for (int i = 0; i < STATIONS.length; i++) {
			Station s = new Station(i, STATIONS[i][0], STATIONS[i][1], STATIONS[i][2]);
			s.attributes.put("email", "studio." + s.id + "@radio.example");
			s.attributes.put("sms", "8" + (1090 + i));
			s.attributes.put("telephone", "0207946" + (1000 + i * 11));
			s.attributes.put("loginRequired", s.id.equals("abx") ? "yes" : "no");
			s.attributes.put("loginMessage", "Sign in to listen to " + s.name + ": it is free.");
			s.attributes.put("hideIfLocationUnknown", s.id.equals("abr") ? "true" : "false");
			s.attributes.put("locationPolygon", s.id.equals("abr") ? LOCAL_POLYGON : "");
			stations.add(s);
		}
	}

	// ---------------------------------------------------------------- lifecycle

	/** Starts the API and stream listener on the port (0 = any free port). */
	public synchronized ListenServer start(int port) throws IOException {
		if (pool == null) {
			pool = new ThreadPoolExecutor(0, MAX_THREADS, 30, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), r -> {
				Thread t = new Thread(r, "listen-server");
				t.setDaemon(true);
				return t;
			});
		}
		running = true;
		this.port = listen(port);
		return this;
	}

	/** Starts a second listener for the Twitter stand-in (e.g. port 80, with twitter.com pointed here). */
	public synchronized int startTwitter(int port) throws IOException {
		if (pool == null) start(0);
		return listen(port);
	}

	private int listen(int port) throws IOException {
		final ServerSocket ss = new ServerSocket();
		ss.setReuseAddress(true);
		ss.bind(new InetSocketAddress(port));
		listeners.add(ss);
		Thread t = new Thread(() -> {
			while (running && !ss.isClosed()) {
				try {
					final Socket s = ss.accept();
					open.add(s);
					try {
						pool.execute(() -> serve(s));
					} catch (RejectedExecutionException e) {
						close(s);
					}
				} catch (IOException e) {
					// closed by stop()
				}
			}
		}, "listen-server-accept-" + ss.getLocalPort());
		t.setDaemon(true);
		acceptors.add(t);
		t.start();
		return ss.getLocalPort();
	}

	public synchronized void stop() {
		running = false;
		for (ServerSocket ss : listeners) {
			try {
				ss.close();
			} catch (IOException e) {
			}
		}
		listeners.clear();
		// a thread still inside accept() keeps the port bound for a moment after close(), and a
		// socket it takes then must reach the pool: wait for it, or a restart on the port can fail
		for (Thread t : acceptors) {
			try {
				t.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		acceptors.clear();
		synchronized (open) {
			for (Socket s : open) close(s);
			open.clear();
		}
		if (pool != null) pool.shutdownNow();
		pool = null;
	}

	public int port() {
		return port;
	}

	public String baseUrl() {
		return "http://localhost:" + port + "/";
	}

	public static void main(String[] args) throws Exception {
		final ListenServer server = new ListenServer().start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		if (args.length > 1) server.startTwitter(Integer.parseInt(args[1]));
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		System.out.println("ListenServer on " + server.baseUrl() + (args.length > 1 ? " (Twitter stand-in on port " + args[1] + ")" : ""));
		new CountDownLatch(1).await();
	}

	// ---------------------------------------------------------------- what was received (for tests)

	/** Every request target (path and query) in the order received, on all listeners. */
	public List<String> requests() {
		return new ArrayList<String>(requests);
	}

	/** Paths of the stream connections made (one entry per connection, redirects included). */
	public List<String> streamPaths() {
		return new ArrayList<String>(streamPaths);
	}

	public int streamConnections() {
		return streamPaths.size();
	}

	public int activeStreams() {
		return activeStreams;
	}

	/** The last ICY metadata text sent on any stream, or null. */
	public String lastMetadata() {
		return lastMetadata;
	}

	public synchronized Map<Integer, Account> accounts() {
		return new LinkedHashMap<Integer, Account>(accounts);
	}

	public synchronized Account account(String email) {
		for (Account a : accounts.values()) {
			if (a.email.equalsIgnoreCase(email)) return a;
		}
		return null;
	}

	public synchronized boolean signedIn(int userId) {
		return sessions.contains(userId);
	}

	/** Emails whose password reset was accepted. */
	public List<String> resets() {
		return new ArrayList<String>(resets);
	}

	public List<Listen> listens() {
		return new ArrayList<Listen>(listens);
	}

	public Listen lastListen() {
		return listens.isEmpty() ? null : listens.get(listens.size() - 1);
	}

	/** The user's favourite channel ids, in the order added. */
	public List<Integer> favourites(int userId) {
		return podcasts.favouriteIds(userId);
	}

	/** Statuses the Twitter stand-in accepted. */
	public List<String> tweets() {
		return new ArrayList<String>(tweets);
	}

	/** "Artist - Title" (or "Advert break") that the station's stream plays at the epoch second. */
	public String streamTitle(String stationId, long epochSecond) {
		return station(stationId).live(epochSecond).streamTitle();
	}

	/** Start (epoch seconds) of the schedule item on at the epoch second: the stream's Time= value. */
	public long slotStart(String stationId, long epochSecond) {
		return station(stationId).live(epochSecond).start;
	}

	/** Puts an advert break on the station's live stream from now for the given seconds. */
	public void startBreak(String stationId, int seconds) {
		station(stationId).insertBreak(now(), seconds);
	}

	// ---------------------------------------------------------------- HTTP plumbing

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private static final class Request {
		String method, target, path, query = "";
		final Map<String, String> headers = new HashMap<String, String>();
		byte[] body = new byte[0];
		String[] parts;
	}

	private static final class Reply {
		final int status;
		final String type;
		final byte[] body;
		final List<String> headers = new ArrayList<String>();

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	private static Reply xml(String doc) {
		return new Reply(200, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + doc).getBytes(StandardCharsets.UTF_8));
	}

	private static Reply error(String message) {
		return xml("<error message=\"" + Station.esc(message) + "\"/>");
	}

	private static Reply status(int status, String text) {
		return new Reply(status, "text/plain; charset=utf-8", (status + " " + text + "\n").getBytes(StandardCharsets.UTF_8));
	}

	private static String reason(int status) {
		switch (status) {
		case 200: return "OK";
		case 302: return "Found";
		case 400: return "Bad Request";
		case 401: return "Unauthorized";
		case 403: return "Forbidden";
		case 404: return "Not Found";
		case 405: return "Method Not Allowed";
		case 411: return "Length Required";
		default: return "Error";
		}
	}

	private static void close(Socket s) {
		try {
			s.close();
		} catch (IOException e) {
		}
	}

	/** Reads a line ending in LF (a CR before it is dropped); null at the end of the stream. */
	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (b.size() > 16384) throw new IOException("line too long");
			b.write(c);
		}
		if (c == -1 && b.size() == 0) return null;
		String s = b.toString(StandardCharsets.ISO_8859_1.name());
		return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
	}

	private static Request read(InputStream in) throws IOException {
		String first = line(in);
		while (first != null && first.isEmpty()) first = line(in);
		if (first == null) return null;
		String[] rl = first.split(" ");
		if (rl.length < 2) throw new IOException("bad request line");
		Request r = new Request();
		r.method = rl[0];
		r.target = rl[1];
		int q = r.target.indexOf('?');
		r.path = q < 0 ? r.target : r.target.substring(0, q);
		if (q >= 0) r.query = r.target.substring(q + 1);
		String h;
		while ((h = line(in)) != null && !h.isEmpty() && r.headers.size() < 100) {
			int c = h.indexOf(':');
			if (c > 0) r.headers.put(h.substring(0, c).trim().toLowerCase(Locale.US), h.substring(c + 1).trim());
		}
		String length = r.headers.get("content-length");
		if (length != null) {
			r.body = in.readNBytes(Integer.parseInt(length));
		}
		String p = r.path.startsWith("/") ? r.path.substring(1) : r.path;
		r.parts = p.isEmpty() ? new String[0] : p.split("/", -1);
		return r;
	}

	private void serve(Socket s) {
		try {
			s.setSoTimeout(10000);
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			Request r = read(in);
			if (r == null) return;
			requests.add(r.target);
			String host = r.headers.getOrDefault("host", "localhost");
			host = host.startsWith("[") ? host.substring(0, host.indexOf(']') + 1) : host.split(":")[0];
			String base = "http://" + host + ":" + s.getLocalPort() + "/";
			if (r.parts.length > 0 && (r.parts[0].equals("stream") || r.parts[0].equals("redirect")) && r.method.equals("GET")) {
				stream(s, out, r, base);
				return;
			}
			// A request with Transfer-Encoding is refused with 411 here, whereas an HTTP/1.1
			// server is required to accept a chunked request body; only a body sized by
			// Content-Length is read.
			if (r.headers.containsKey("transfer-encoding")) {
				send(out, r, status(411, reason(411)));
				return;
			}
			Reply reply;
			try {
				reply = route(r, base);
			} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
				reply = status(400, "Bad Request: " + e.getMessage());
			}
			send(out, r, reply);
		} catch (IOException e) {
			// client went away
		} finally {
			open.remove(s);
			close(s);
		}
	}

	private void send(OutputStream out, Request r, Reply reply) throws IOException {
		StringBuilder h = new StringBuilder("HTTP/1.1 " + reply.status + " " + reason(reply.status) + "\r\n");
		h.append("Date: ").append(HTTP_DATE.format(Instant.now())).append("\r\n");
		h.append("Server: stand-in listen server\r\n");
		h.append("Content-Type: ").append(reply.type).append("\r\n");
		h.append("Content-Length: ").append(reply.body.length).append("\r\n");
		for (String x : reply.headers) h.append(x).append("\r\n");
		h.append("Connection: close\r\n\r\n");
		out.write(h.toString().getBytes(StandardCharsets.ISO_8859_1));
		if (!r.method.equals("HEAD")) out.write(reply.body);
		out.flush();
	}

	private Station station(String id) {
		for (Station s : stations) {
			if (s.id.equals(id)) return s;
		}
		throw new IllegalArgumentException("no station " + id);
	}

	private Station findStation(String id) {
		for (Station s : stations) {
			if (s.id.equals(id)) return s;
		}
		return null;
	}

	/** Form-style decoding of a path segment (the app encodes with URLEncoder). */
	private static String dec(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	// ---------------------------------------------------------------- routes

	private Reply route(Request r, String base) throws IOException {
		String[] p = r.parts;
		String head = p.length > 0 ? p[0] : "";
		int n = p.length;
		if (head.equals("statuses") && n == 2 && p[1].equals("update.xml")) {
			return r.method.equals("POST") ? tweet(r) : status(405, reason(405));
		}
		if (!r.method.equals("GET") && !r.method.equals("HEAD")) return status(405, reason(405));
		switch (head) {
		case "init":
			if (n == 4 || n == 5) return init(p[1], n == 5 ? Integer.parseInt(p[4]) : -1, base);
			break;
		case "login":
			if (n == 6) return login(p[1], dec(p[4]), p[5], base);
			break;
		case "register":
			if (n == 11) return register(p[1], dec(p[3]), dec(p[4]), dec(p[5]), dec(p[6]), dec(p[7]), p[8], p[9].equals("y"), p[10].equals("y"), base);
			break;
		case "reset":
			// the app does not encode the email here: only %-escapes are undone, '+' stays
			if (n == 4) return reset(dec(p[3].replace("+", "%2B")));
			break;
		case "settings":
			if (n == 8 && p[1].equals("save")) return save(Integer.parseInt(p[4]), p[5], p[6].equals("y"), p[7].equals("y"));
			break;
		case "logout":
			if (n == 4) return logout(Integer.parseInt(p[3]));
			break;
		case "follow":
			if (n == 3) return follow(base);
			break;
		case "event":
			if (n == 5) return event(p[3], Long.parseLong(p[4]), base);
			break;
		case "instream":
			if (n == 9 || n == 10) return instream(p, base);
			break;
		case "podcast":
			return podcast(p, base);
		case "playout":
			if (n == 2 && p[1].endsWith(".xml")) return playout(p[1].substring(0, p[1].length() - 4), base);
			break;
		case "playlist":
			if (n == 3) return playlist(p[1], p[2], base);
			break;
		case "image":
			if (n == 2 && p[1].endsWith(".png")) return image(p[1].substring(0, p[1].length() - 4));
			break;
		case "audio":
			if (n == 2 && p[1].endsWith(".mp3")) return audio(Integer.parseInt(p[1].substring(0, p[1].length() - 4)));
			break;
		case "pages":
			if (n == 2 && p[1].endsWith(".html")) return page(dec(p[1].substring(0, p[1].length() - 5)), r.query);
			break;
		case "adswizz-click":
			if (n == 2) return adclick(p[1]);
			break;
		default:
		}
		return status(404, reason(404));
	}

	// ---- accounts and init

	private Reply init(String device, int userId, String base) {
		Account a;
		synchronized (this) {
			a = accounts.get(userId);
			// a stored user starting the app is signed in again
			if (a != null) sessions.add(a.id);
		}
		return xml(initDocument("init", a, base));
	}

	private String initDocument(String root, Account a, String base) {
		long now = now();
		StringBuilder b = new StringBuilder("<" + root + ">");
		if (a != null) b.append("<userID>").append(a.id).append("</userID>");
		b.append("<stations>");
		for (Station s : stations) {
			b.append("<station id=\"").append(s.id).append("\" name=\"").append(Station.esc(s.name)).append("\" description=\"").append(Station.esc(s.description))
					.append("\" website=\"").append(base).append("pages/station-").append(s.id).append(".html\"");
			for (Map.Entry<String, String> e : s.attributes.entrySet()) {
				b.append(' ').append(e.getKey()).append("=\"").append(Station.esc(e.getValue())).append('"');
			}
			b.append(" playoutFeedUrl=\"").append(base).append("playout/").append(s.id).append(".xml\" lowQualityStreamDelay=\"0\" highQualityStreamDelay=\"0\"")
					.append(" highQualityStreamUrl=\"").append(base).append("stream/").append(s.id).append("/hq\"")
					.append(" lowQualityStreamUrl=\"").append(base).append("stream/").append(s.id).append("/lq\"")
					.append(" highQualityStreamPlaylistUrl=\"").append(base).append("playlist/").append(s.id).append("/hq.pls\"")
					.append(" lowQualityStreamPlaylistUrl=\"").append(base).append("playlist/").append(s.id).append("/lq.m3u\"")
					.append(" showInAndroidApp=\"true\"/>");
		}
		b.append("</stations><settings>");
		b.append("<hqOptions>").append(a != null ? "yes" : "no").append("</hqOptions>");
		b.append("<shouldNag>").append(a != null ? "no" : "yes").append("</shouldNag>");
		b.append("<streamParams>?listener=").append(a != null ? a.id : 0).append("</streamParams>");
		b.append("<newsletter>").append(a != null && a.newsletter ? 1 : 0).append("</newsletter>");
		b.append("<spam>").append(a != null && a.occasional ? 1 : 0).append("</spam>");
		b.append("<expireTime>").append(Station.TIME.format(Instant.ofEpochSecond(a != null ? a.expires : now + 86400))).append("</expireTime>");
		b.append("<podcasts new=\"").append(podcasts.newCount(a != null ? a.id : -1, now)).append("\"/>");
		b.append("</settings><adcall>");
		String source = adSource;
		b.append("<source>").append(Station.esc(source)).append("</source>");
		if (source.equals("admob")) b.append("<admobid>standin-admob-").append(stations.get(0).id).append("</admobid>");
		if (source.equals("mocean")) b.append("<sourceid>").append(100 + (a != null ? a.id % 10 : 0)).append("</sourceid>");
		if (source.equals("web")) b.append("<url>").append(base).append("pages/advert-banner.html</url>");
		b.append("<preroll>no</preroll><GA></GA><FA></FA></adcall>");
		String text = a != null ? "Hello " + a.name + ". " + popupText : popupText;
		b.append("<popupMessage id=\"").append(Station.esc(popupId)).append("\">").append(Station.esc(text)).append("</popupMessage>");
		return b.append("</").append(root).append(">").toString();
	}

	private static boolean isMd5(String s) {
		return s.matches("[0-9a-fA-F]{32}");
	}

	private Reply login(String device, String email, String md5, String base) {
		Account a = account(email);
		if (a == null || !a.md5.equalsIgnoreCase(md5)) return error("Wrong email or password");
		synchronized (this) {
			sessions.add(a.id);
		}
		return xml(initDocument("login", a, base));
	}

	private Reply register(String device, String name, String email, String gender, String location, String birthday, String md5, boolean newsletter,
			boolean occasional, String base) {
		if (name.trim().isEmpty()) return error("Please enter your name");
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return error("Please enter a valid email address");
		if (!isMd5(md5)) return error("Please choose a password");
		Account a;
		synchronized (this) {
			if (account(email) != null) return error("This email address is already registered");
			a = new Account(++lastUserId, name, email, gender, birthday, location, device, md5.toLowerCase(Locale.US), newsletter, occasional);
			accounts.put(a.id, a);
			sessions.add(a.id);
		}
		return xml(initDocument("register", a, base));
	}

	private Reply reset(String email) {
		Account a = account(email);
		if (a == null) return error("No account uses " + email);
		resets.add(a.email);
		return xml("<reset email=\"" + Station.esc(a.email) + "\"/>");
	}

	private Reply save(int userId, String md5, boolean newsletter, boolean occasional) {
		synchronized (this) {
			Account a = accounts.get(userId);
			if (a == null) return error("Unknown account");
			if (!sessions.contains(userId)) return error("Please sign in again");
			if (!a.md5.equalsIgnoreCase(md5)) return error("Wrong password");
			a.newsletter = newsletter;
			a.occasional = occasional;
			return xml("<saved newsletter=\"" + (newsletter ? "y" : "n") + "\" occasional=\"" + (occasional ? "y" : "n") + "\"/>");
		}
	}

	private Reply logout(int userId) {
		synchronized (this) {
			if (!accounts.containsKey(userId)) return error("Unknown account");
			sessions.remove(userId);
		}
		return xml("<logout/>");
	}

	private Reply follow(String base) {
		StringBuilder b = new StringBuilder("<follow>");
		for (String[] f : followLinks) {
			String url = f[2].startsWith("http") ? f[2] : base + "pages/" + f[2] + ".html";
			b.append("<item><title>").append(Station.esc(f[0])).append("</title><description>").append(Station.esc(f[1]))
					.append("</description><url>").append(Station.esc(url)).append("</url></item>");
		}
		return xml(b.append("</follow>").toString());
	}

	// ---- events, in-stream, playout

	private Reply event(String stationId, long time, String base) {
		Station s = findStation(stationId);
		if (s == null) return status(404, "no station " + stationId);
		return xml(s.events(time == 0 ? now() : time, base));
	}

	/** instream/{dev}/{app}/{station}/[{user}/]{durationMs}/{insertionType}/{metadata}/{HQ|SQ}/{lat,lng} */
	private Reply instream(String[] p, String base) {
		int n = p.length;
		Station s = findStation(p[3]);
		if (s == null) return status(404, "no station " + p[3]);
		int userId = n == 10 ? Integer.parseInt(p[4]) : -1;
		int durationMs = Integer.parseInt(p[n - 5]);
		String meta = dec(p[n - 3]);
		int at = meta.indexOf("adswizzContext=");
		String raw = at < 0 ? "" : meta.substring(at + "adswizzContext=".length()).split("&")[0];
		Map<String, String> ctx = Station.decodeContext(raw);
		if (ctx == null || !ctx.get("station").equals(s.id)) return status(400, "unknown ad context");
		return xml(s.instream(ctx, durationMs, dec(p[n - 4]), p[n - 2], userId, base, raw));
	}

	private Reply playout(String stationId, String base) {
		Station s = findStation(stationId);
		if (s == null) return status(404, "no station " + stationId);
		long now = now();
		Reply r = xml(s.playout(now, base));
		r.headers.add("Last-Modified: " + HTTP_DATE.format(Instant.ofEpochSecond(s.at(now).start)));
		r.headers.add("Cache-Control: no-cache");
		return r;
	}

	// ---- podcasts

	private Reply podcast(String[] p, String base) {
		int n = p.length;
		String what = n > 1 ? p[1] : "";
		long now = now();
		if (what.equals("list") && (n == 4 || n == 5)) {
			return xml(podcasts.list(n == 5 ? Integer.parseInt(p[4]) : -1, base, now));
		}
		if (what.equals("favourite") && n == 7) {
			int channelId = Integer.parseInt(p[4]), userId = Integer.parseInt(p[6]);
			synchronized (this) {
				if (!accounts.containsKey(userId)) return error("Please sign in to keep favourites");
			}
			if (!podcasts.hasChannel(channelId)) return status(404, "no channel " + channelId);
			if (!podcasts.setFavourite(userId, channelId, p[5])) return status(400, "unknown command " + p[5]);
			return xml(podcasts.favouritesSection(userId, base, now));
		}
		if (what.equals("favourite") && (n == 5 || n == 6)) {
			Podcasts.Episode e = podcasts.episode(Integer.parseInt(p[4]));
			if (e == null) return status(404, "no episode " + p[4]);
			int userId = n == 6 ? Integer.parseInt(p[5]) : -1;
			podcasts.listen(e, userId);
			listens.add(new Listen(e.id, e.channel.id, userId, p[2]));
			// page 1: the app shows this reply as a new episode list whose paging starts again at page 2
			return xml(podcasts.pages(e.channel.id, userId, 1, 1, base));
		}
		if (what.equals("channel") && n == 7) {
			int channelId = Integer.parseInt(p[4]), page = Integer.parseInt(p[6]);
			if (!podcasts.hasChannel(channelId)) return status(404, "no channel " + channelId);
			if (page < 1) return status(400, "page " + page);
			return xml(podcasts.pages(channelId, Integer.parseInt(p[5]), page, page, base));
		}
		return status(404, reason(404));
	}

	private Reply audio(int episodeId) {
		Podcasts.Episode e = podcasts.episode(episodeId);
		if (e == null || !e.audio) return status(404, "no audio for " + episodeId);
		// a short silent recording: 5 s at 128 kbps
		return new Reply(200, "audio/mpeg", new Mp3(128).next(5 * 128 * 125));
	}

	// ---- placeholder images and pages

	private Reply image(String name) throws IOException {
		int h = name.hashCode();
		Color c = new Color(64 + (h & 0x7f), 64 + ((h >> 8) & 0x7f), 64 + ((h >> 16) & 0x7f));
		BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(c);
		g.fillRect(0, 0, 96, 96);
		g.setColor(c.brighter());
		g.fillRect(24, 24, 48, 48);
		g.dispose();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(img, "png", b);
		return new Reply(200, "image/png", b.toByteArray());
	}

	private Reply page(String name, String query) {
		String title = name.replace('-', ' ');
		StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + Station.esc(title) + "</title></head><body><h1>"
				+ Station.esc(title) + "</h1>");
		for (String kv : query.split("&")) {
			if (!kv.isEmpty()) b.append("<p>").append(Station.esc(dec(kv).replace("=", ": "))).append("</p>");
		}
		return new Reply(200, "text/html; charset=utf-8", b.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
	}

	private Reply adclick(String context) {
		Map<String, String> ctx = Station.decodeContext(context);
		if (ctx == null) return status(404, "unknown ad");
		return page("advertiser-page", "station=" + ctx.get("station") + "&break=" + ctx.get("start"));
	}

	// ---- Twitter

	private Reply tweet(Request r) {
		String auth = r.headers.getOrDefault("authorization", "");
		int t = auth.indexOf("oauth_token=\"");
		// Only an Authorization header starting with "OAuth " that contains an oauth_token is
		// required; the signature is never checked, so any token passes, unlike the real Twitter
		// API, which verifies the OAuth signature and rejects tokens it did not issue.
		if (!auth.startsWith("OAuth ") || t < 0) {
			return new Reply(401, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><hash><error>Could not authenticate you.</error></hash>".getBytes(StandardCharsets.UTF_8));
		}
		String token = auth.substring(t + 13, auth.indexOf('"', t + 13));
		String status = null;
		for (String kv : new String(r.body, StandardCharsets.UTF_8).split("&")) {
			if (kv.startsWith("status=")) status = dec(kv.substring(7));
		}
		String refused = status == null || status.isEmpty() ? "Status is missing." : status.codePointCount(0, status.length()) > 140 ? "Status is over 140 characters." : null;
		synchronized (lastTweetByToken) {
			if (refused == null && status.equals(lastTweetByToken.get(token))) refused = "Status is a duplicate.";
			if (refused == null) {
				lastTweetByToken.put(token, status);
				tweets.add(status);
			}
		}
		if (refused != null) {
			return new Reply(403, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><hash><request>/statuses/update.xml</request><error>" + refused
					+ "</error></hash>").getBytes(StandardCharsets.UTF_8));
		}
		return xml("<status><created_at>" + TWEET_DATE.format(Instant.now()) + "</created_at><id>" + tweets.size() + "</id><text>" + Station.esc(status)
				+ "</text><source>web</source><truncated>false</truncated></status>");
	}

	// ---------------------------------------------------------------- streams

	private Reply playlist(String stationId, String file, String base) {
		Station s = findStation(stationId);
		int dot = file.lastIndexOf('.');
		String q = dot < 0 ? "" : file.substring(0, dot), ext = dot < 0 ? "" : file.substring(dot + 1);
		if (s == null || !(q.equals("hq") || q.equals("lq"))) return status(404, reason(404));
		String[] urls = {base + "stream/" + s.id + "/" + q, base + "stream/" + s.id + "/" + q + "/2"};
		StringBuilder b = new StringBuilder();
		if (ext.equals("pls")) {
			b.append("[playlist]\nNumberOfEntries=").append(urls.length).append('\n');
			for (int i = 0; i < urls.length; i++) {
				b.append("File").append(i + 1).append('=').append(urls[i]).append("\nTitle").append(i + 1).append('=').append(s.name).append(" (")
						.append(q.toUpperCase(Locale.US)).append(" relay ").append(i + 1).append(")\nLength").append(i + 1).append("=-1\n");
			}
			b.append("Version=2\n");
			return new Reply(200, "audio/x-scpls", b.toString().getBytes(StandardCharsets.UTF_8));
		}
		if (ext.equals("m3u")) {
			b.append("#EXTM3U\n");
			for (int i = 0; i < urls.length; i++) {
				b.append("#EXTINF:-1,").append(s.name).append(" (").append(q.toUpperCase(Locale.US)).append(" relay ").append(i + 1).append(")\n").append(urls[i]).append('\n');
			}
			return new Reply(200, "audio/x-mpegurl", b.toString().getBytes(StandardCharsets.UTF_8));
		}
		return status(404, reason(404));
	}

	/** Pads a header to at least 1024 bytes: the app's stream clients read exactly 1024 bytes first. */
	private static byte[] padded(String header) {
		byte[] h = header.getBytes(StandardCharsets.ISO_8859_1);
		return Arrays.copyOf(h, Math.max(1024, h.length));
	}

	/** stream/{station}/{hq|lq}[/{relay}] streams; redirect/{station}/{hq|lq} answers a Location to the stream. */
	private void stream(Socket sock, OutputStream out, Request r, String base) throws IOException {
		streamPaths.add(r.target);
		String[] p = r.parts;
		Station s = p.length >= 3 ? findStation(p[1]) : null;
		boolean known = s != null && (p[2].equals("hq") || p[2].equals("lq")) && p.length <= (p[0].equals("stream") ? 4 : 3);
		if (!known) {
			String body = "HTTP/1.0 404 Not Found\r\nContent-Type: text/plain\r\nConnection: close\r\n\r\nno such stream\n";
			out.write(padded(body));
			out.flush();
			return;
		}
		boolean hq = p[2].equals("hq");
		if (p[0].equals("redirect")) {
			String location = base + "stream/" + s.id + "/" + p[2] + (r.query.isEmpty() ? "" : "?" + r.query);
			String h = "HTTP/1.0 302 Found\r\nLocation: " + location + "\r\nContent-Type: audio/mpeg\r\nicy-metaint: " + METAINT + "\r\nConnection: close\r\n";
			// the padding is the body, so header and body fill the 1024 bytes the client reads first
			int pad = 1024 - (h + "Content-Length: 0000\r\n\r\n").length();
			out.write(padded(h + "Content-Length: " + String.format(Locale.US, "%04d", pad) + "\r\n\r\n"));
			out.flush();
			return;
		}
		boolean meta = "1".equals(r.headers.get("icy-metadata"));
		int kbps = hq ? 128 : 64, bytesPerSecond = kbps * 125;
		String header = "ICY 200 OK\r\nicy-notice1:<BR>Stand-in stream server<BR>\r\nicy-name:" + s.name + "\r\nicy-genre:" + s.description + "\r\nicy-url:" + base
				+ "pages/station-" + s.id + ".html\r\nContent-Type: audio/mpeg\r\nicy-pub:0\r\nicy-br:" + kbps + "\r\n" + (meta ? "icy-metaint:" + METAINT + "\r\n" : "") + "\r\n";
		Mp3 frames = new Mp3(kbps);
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		buf.write(header.getBytes(StandardCharsets.ISO_8859_1));
		long t0 = System.nanoTime(), sent = 0, burst = 2L * bytesPerSecond;
		synchronized (this) {
			activeStreams++;
		}
		try {
			while (running) {
				buf.write(frames.next(METAINT));
				sent += METAINT;
				if (meta) {
					String text = s.metadata(now(), base);
					lastMetadata = text;
					byte[] t = text.getBytes(StandardCharsets.UTF_8);
					int blocks = Math.min(255, t.length / 16 + 1);
					buf.write(blocks);
					buf.write(Arrays.copyOf(t, blocks * 16 - 1));
					buf.write(0);
				}
				out.write(buf.toByteArray());
				out.flush();
				buf.reset();
				long wait = (t0 + (sent - burst) * 1000000000L / bytesPerSecond - System.nanoTime()) / 1000000L;
				if (wait > 0) Thread.sleep(wait);
			}
		} catch (InterruptedException e) {
			// stopped
		} finally {
			synchronized (this) {
				activeStreams--;
			}
		}
	}

	/**
	 * MPEG-1 Layer III frames at 44.1 kHz stereo with zero side information: a valid, silent
	 * stream. Each frame's last four bytes (ancillary data) carry its sequence number.
	 */
	static final class Mp3 {
		private static final int[] KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
		private final int kbps, index;
		private int remainder, number, pos;
		private byte[] frame = new byte[0];

		Mp3(int kbps) {
			this.kbps = kbps;
			this.index = Arrays.binarySearch(KBPS, kbps);
			if (index < 1) throw new IllegalArgumentException("bit rate " + kbps);
		}

		private byte[] frame() {
			remainder += 144000 * kbps % 44100;
			int pad = remainder >= 44100 ? 1 : 0;
			remainder -= pad * 44100;
			byte[] f = new byte[144000 * kbps / 44100 + pad];
			f[0] = (byte) 0xFF;
			f[1] = (byte) 0xFB;
			f[2] = (byte) (index << 4 | pad << 1);
			f[3] = (byte) 0x04;
			int k = number++;
			for (int i = 0; i < 4; i++) f[f.length - 1 - i] = (byte) (k >>> (8 * i));
			return f;
		}

		/** The next n bytes of the frame stream (frames run on across calls). */
		byte[] next(int n) {
			byte[] b = new byte[n];
			for (int off = 0; off < n; ) {
				if (pos == frame.length) {
					frame = frame();
					pos = 0;
				}
				int c = Math.min(n - off, frame.length - pos);
				System.arraycopy(frame, pos, b, off, c);
				off += c;
				pos += c;
			}
			return b;
		}
	}
}
