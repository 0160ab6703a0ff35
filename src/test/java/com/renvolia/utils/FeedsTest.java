/*
 * Tests the feed classes against local servers under a simulated device clock: RadioVIS over a
 * subscription server, advert and ad-call XML, RSS alerts, a slide carousel, a status-page title
 * feed, and JSON, text and cached-stream feeds with their retry and restart rules. Every observer
 * appends to the shared told list, so the assertions count notifications and inspect what was
 * passed. Waits use device.runUntil with a time limit rather than fixed sleeps where an outcome is
 * expected.
 */
package com.renvolia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static stubs.server.LibraryServers.png;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import stubs.server.LibraryServers.Vis;

/** Jobs 18-23: RadioVIS, adverts, alerts, carousel, Shoutcast now playing, feed variants. */
public class FeedsTest extends LibraryCase {
	/**
	 * Copy-on-write because observers are called from feed threads while the test thread reads the
	 * list.
	 */
	private final List<Object> told = new CopyOnWriteArrayList<>();

	private RadioVISFeed vis(Vis server) {
		RadioVISFeed feed = new RadioVISFeed("vis", main);
		// Subscribes to an image topic and a text topic; On air is the text shown before any
		// message arrives, as the first test checks.
		feed.init("127.0.0.1", server.port(), "/topic/image", null, "/topic/text", "On air", "http://radio.example/", 1);
		feed.addObserver((o, a) -> told.add(a));
		feed.start();
		// Returning only once both topics are subscribed means messages sent afterwards cannot be
		// missed.
		assertTrue(device.runUntil(() -> server.subscriptions().size() == 2, 5000));
		return feed;
	}

	@Test
	public void radioVisShowsSlideAndTextAfterTheStreamDelay() throws Exception {
		http.put("/s1.png", "image/png", png(0xCC2222));
		try (Vis server = new Vis()) {
			RadioVISFeed feed = vis(server);
			assertEquals(Arrays.asList("/topic/image", "/topic/text"), server.subscriptions());
			server.send("/topic/image", "SHOW " + http.url("/s1.png") + " http://radio.example/a NOW");
			server.send("/topic/text", "TEXT Now playing: A - B");
			// After 400 ms nothing has changed: the feed holds received items back for a delay
			// before showing them.
			device.run(400);
			assertEquals("On air", feed.getCurrentText());
			assertNull(feed.getCurrentImage());
			// the feed thread sets the text, then tells its observers
			assertTrue(device.runUntil(() -> feed.getCurrentImage() != null && "Now playing: A - B".equals(feed.getCurrentText()) && told.size() >= 2, 5000));
			assertEquals("http://radio.example/a", feed.getCurrentLinkURL());
			feed.stop();
		}
	}

	@Test
	public void radioVisKeepsTheShownItemsUntilNewerOnesAreDue() throws Exception {
		http.put("/s1.png", "image/png", png(0x22CC22));
		try (Vis server = new Vis()) {
			RadioVISFeed feed = vis(server);
			server.send("/topic/text", "TEXT First");
			assertTrue(device.runUntil(() -> "First".equals(feed.getCurrentText()), 5000));
			server.send("/topic/text", "TEXT Second");
			// Second arrives while First is showing and is likewise held back, so First is still
			// current after 400 ms.
			device.run(400);
			assertEquals("First", feed.getCurrentText());
			assertTrue(device.runUntil(() -> "Second".equals(feed.getCurrentText()), 5000));
			server.send("/topic/image", "SHOW " + http.url("/s1.png"));
			assertTrue(device.runUntil(() -> feed.getCurrentImage() != null, 5000));
			server.send("/topic/image", "SHOW " + http.url("/s1.png") + " http://radio.example/two");
			assertTrue(device.runUntil(() -> "http://radio.example/two".equals(feed.getCurrentLinkURL()), 5000));
			server.send("/topic/image", "SHOW " + http.url("/s1.png") + ",http://radio.example/later," + at(3600));
			device.run(500);
			assertEquals("http://radio.example/two", feed.getCurrentLinkURL());
			feed.stop();
		}
	}

	@Test
	public void radioVisReadsAfterARestartAndEndsWhenTheServerDropsOrAtOnceStopped() throws Exception {
		try (Vis server = new Vis()) {
			RadioVISFeed feed = vis(server);
			feed.stop();
			assertTrue(device.runUntil(() -> !feed.isRunning(), 5000));
			feed.start();
			// Four subscriptions in all: two from the first start and two from the restart.
			assertTrue(device.runUntil(() -> server.subscriptions().size() == 4, 5000));
			server.send("/topic/text", "TEXT Back");
			assertTrue(device.runUntil(() -> "Back".equals(feed.getCurrentText()), 5000));
			// Dropping the connection from the server side must end the feed's thread on its own.
			server.drop();
			assertTrue(device.runUntil(() -> !feed.isRunning(), 5000));
			feed.stop();
			feed.start();
			// This quick start and stop makes the third accepted connection counted below.
			feed.stop();
			// The thread stopped before or while it connects closes its connection all the same
			assertTrue(device.runUntil(() -> server.accepted() == 3 && server.open() == 0 && !feed.isRunning(), 10000));
		}
	}

	@Test
	public void advertFeedLoadsItsFirstAdvertWithImage() {
		http.put("/ad.png", "image/png", png(0x2255CC));
		http.put("/adverts.xml", XML, "<adverts><group><advertItem title=\"Ad\" uri=\"" + http.url("/ad.png")
				+ "\" link=\"http://shop.example/\"/></group><advertItem title=\"Later\" uri=\"" + http.url("/none.png") + "\"/></adverts>");
		AdvertFeed feed = new AdvertFeed();
		feed.addObserver((o, a) -> told.add(a));
		feed.init(http.url("/adverts.xml"));
		// Waits for the single notification sent once the first advert and its image are ready.
		assertTrue(device.runUntil(() -> told.size() == 1, 5000));
		AdvertItem ad = feed.getCurrentAdvert();
		assertEquals("Ad", ad.getTitle());
		assertEquals("http://shop.example/", ad.getLinkUrl());
		assertNotNull(ad.getBitmap());
	}

	private AdvertManager adCall(String xml) {
		http.put("/adcall.xml", XML, xml);
		AdvertManager manager = new AdvertManager();
		manager.addObserver((o, a) -> told.add(String.valueOf(a)));
		manager.load(http.url("/adcall.xml"));
		assertTrue(device.runUntil(() -> told.size() == 1, 5000));
		// The manager notifies with a null argument once parsing finishes; String.valueOf turns it
		// into the text null.
		assertEquals("null", told.get(0));
		return manager;
	}

	@Test
	public void advertManagerReadsAnAdCall() {
		AdvertManager m = adCall("<adcall>\n<source>Web</source><url>http://ads.example/ad.html</url><preroll>yes</preroll>"
				+ "<prerollid>PR1</prerollid><prerollduration>15</prerollduration><GA>UA-1</GA><FA>F1</FA></adcall>");
		assertEquals(AdvertManager.WEB_TYPE, m.getType());
		assertEquals("http://ads.example/ad.html", m.getUrl());
		assertTrue(m.hasPreRoll());
		assertEquals("PR1", m.getPreRollID());
		// prerollduration is given in seconds and returned in milliseconds: 15 becomes 15000.
		assertEquals(15000, m.getPreRollDuration());
		assertEquals("UA-1", m.getGoogleAnalyticsID());
		assertEquals("F1", m.getFlurryAnalyticsID());
	}

	@Test
	public void advertManagerTakesOtherSourcesAsSomaAndReadsPastAnEmptyElement() {
		AdvertManager m = adCall("<adcall><source>other</source><somapublisherid>P9</somapublisherid>"
				+ "<somaadspaceid>S9</somaadspaceid><url></url><GA>UA-2</GA></adcall>");
		assertEquals(AdvertManager.SOMA_TYPE, m.getType());
		assertEquals("P9", m.getSomaPubID());
		assertEquals("S9", m.getSomaAdSpaceID());
		// An empty url element yields null, and parsing still reaches GA after it.
		assertNull(m.getUrl());
		assertEquals("UA-2", m.getGoogleAnalyticsID());
		assertFalse(m.hasPreRoll());
	}

	@Test
	public void alertsTellObserversOnceEveryImageIsTried() {
		http.put("/a.png", "image/png", png(0xEEAA00));
		http.put("/alerts.xml", XML, "<rss><channel><title>Travel</title><item><title>Road closed</title><link>http://news.example/1</link>"
				+ "<description>Main Street</description><pubDate>Mon, 01 Jan 2024 12:00:00 +0000</pubDate><image><url>" + http.url("/a.png")
				+ "</url></image></item><item><title>Delays</title><pubDate>soon</pubDate><image><url>" + http.url("/missing.png")
				+ "</url></image></item><item><title>Clear</title></item></channel></rss>");
		Alerts alerts = new Alerts();
		alerts.addObserver((o, a) -> told.add(a));
		assertTrue(alerts.load(http.url("/alerts.xml")));
		// Load returns at once; observers are told once, after every item's image has been tried,
		// including the one that is not served.
		assertTrue(device.runUntil(() -> told.size() == 1, 5000));
		// A further 200 ms with no second notification shows that the failed image adds no extra
		// one.
		device.run(200);
		assertEquals(1, told.size());
		assertEquals(3, alerts.getTotalAlerts());
		assertEquals("Road closed", alerts.getOption(0, "title"));
		assertEquals("http://news.example/1", alerts.getOption(0, "link"));
		assertEquals("Main Street", alerts.getOption(0, "description"));
		// A date that parses is reformatted with toLocaleString; one that does not, like soon, is
		// kept as written.
		assertEquals(new Date(1704110400000L).toLocaleString(), alerts.getOption(0, "pubDate"));
		assertEquals("soon", alerts.getOption(1, "pubDate"));
		assertNotNull(alerts.getBitmap(0));
		// No bitmap for the item whose image path is not served.
		assertNull(alerts.getBitmap(1));
		assertTrue(alerts.load(http.url("/alerts.xml")));
		assertTrue(device.runUntil(() -> told.size() == 2, 5000));
	}

	@Test
	public void carouselRotatesItsSlidesEveryInterval() {
		http.put("/1.png", "image/png", png(0xAA0000));
		http.put("/2.png", "image/png", png(0x00AA00));
		// A stray title element between the slides is skipped, leaving two slides.
		http.put("/slides.xml", XML, "<slides><slide imageUrl=\"" + http.url("/1.png") + "\" linkUrl=\"http://a.example/\"/><title/><slide imageUrl=\""
				+ http.url("/2.png") + "\" linkUrl=\"http://b.example/\"/></slides>");
		CarouselFeed feed = new CarouselFeed();
		feed.addObserver((o, a) -> told.add(a));
		feed.init(http.url("/slides.xml"), 1);
		CarouselFeed stopped = new CarouselFeed();
		List<Object> shown = new CopyOnWriteArrayList<>();
		stopped.addObserver((o, a) -> shown.add(a));
		stopped.init(http.url("/slides.xml"), 1);
		stopped.startFeed();
		// Stopped right after starting, this feed must never notify, which is checked after the
		// main feed has run.
		stopped.stopFeed();
		feed.startFeed();
		assertTrue(device.runUntil(() -> told.size() >= 3, 8000));
		feed.stopFeed();
		assertTrue(shown.isEmpty());
		assertEquals("http://a.example/", ((SlideItem) told.get(0)).getLinkUrl());
		assertEquals("http://b.example/", ((SlideItem) told.get(1)).getLinkUrl());
		// The third notification wraps round to the first slide.
		assertEquals(told.get(0), told.get(2));
		assertNotNull(((SlideItem) told.get(0)).getBitmap());
		assertNotNull(((SlideItem) told.get(1)).getBitmap());
	}

	@Test
	public void metadataFeedReportsTheShoutcastTitle() {
		http.put("/7.html", "text/html", "<html><body>1,1,10,100,1,128,Artist - Title</body></html>");
		MetadataFeed feed = new MetadataFeed(main);
		feed.addObserver((o, a) -> told.add(a));
		feed.init(http.url("/stream"));
		assertTrue(device.runUntil(() -> told.contains("Artist - Title"), 6000));
		// The feed derives its request from the stream URL, asking for /7.html on the same server.
		assertTrue(http.requests().get(0).startsWith("GET /7.html HTTP/1.1"));
		feed.setTimeToFillBuffer(300);
		// A title containing a comma must come through whole, so everything after the leading
		// numeric fields is taken as the title.
		http.put("/7.html", "text/html", "<html><body>1,1,10,100,1,128,Crosby, Stills - Song</body></html>");
		assertTrue(device.runUntil(() -> told.contains("Crosby, Stills - Song"), 6000));
		feed.clean();
	}

	static class Titles extends JSONFeed {
		final List<String> titles = new CopyOnWriteArrayList<>();

		@Override
		public void parseData(JSONArray array) {
			try {
				for (int i = 0; i < array.length(); i++)
					titles.add(array.getJSONObject(i).getString("title"));
			} catch (JSONException e) {
				// Wrapping the checked exception makes a bad document fail the parse as an
				// unchecked error.
				throw new IllegalStateException(e);
			}
		}
	}

	private Titles json(String path, String user) {
		Titles feed = new Titles();
		if (user != null)
			feed.setHTTPAuthorization(user, "se?cret");
		feed.addObserver((o, a) -> told.add(a));
		feed.setUpdateInterval(0);
		feed.setUrl(http.url(path));
		feed.startFeed();
		return feed;
	}

	@Test
	public void feedVariantsHandOverJsonTextAndCachedBodies() throws Exception {
		http.put("/open.json", "application/json", "[{\"title\":\"A\"},{\"title\":\"B\"}]");
		http.auth("/members.json", "listener:se?cret", "application/json", "[{\"title\":\"Members\"}]");
		Titles open = json("/open.json", null), members = json("/members.json", "listener");
		assertTrue(device.runUntil(() -> open.titles.size() == 2 && members.titles.size() == 1, 5000));
		assertEquals(Arrays.asList("A", "B"), open.titles);
		assertEquals("Members", members.titles.get(0));

		http.put("/notes.txt", "text/plain", "line one\nline two");
		String[] text = new String[1];
		FeedStream stream = new FeedStream() {
			@Override
			public void parseData(String data) {
				text[0] = data;
			}
		};
		stream.setUrl(http.url("/notes.txt"));
		stream.load();
		assertEquals("line one\nline two", text[0]);

		http.put("/news.xml", XML, "<news>first</news>");
		com.renvolia.utils.feed.Feed cached = new com.renvolia.utils.feed.Feed() {
			@Override
			public void parseData(InputStream is) {
				text[0] = new Scanner(is, "UTF-8").useDelimiter("\\A").next();
			}
		};
		cached.useCacheFile(RuntimeEnvironment.getApplication(), "news.xml");
		cached.setUrl(http.url("/news.xml"));
		// No cache file exists before the first load, so this reports false.
		assertFalse(cached.loadCacheFile());
		cached.load();
		assertEquals("<news>first</news>", text[0]);
		http.status("/news.xml", 503);
		text[0] = null;
		// With the server answering 503, load does not call parseData, but the body saved by the
		// first load is still in the cache file.
		cached.load();
		assertNull(text[0]);
		assertTrue(cached.loadCacheFile());
		assertEquals("<news>first</news>", text[0]);
	}

	@Test
	public void jsonFeedWithoutCredentialsGivesUpAfterItsRetries() {
		http.auth("/members.json", "listener:secret", "application/json", "[]");
		Titles feed = new Titles();
		// One allowed load error means two requests in all before the feed gives up and passes an
		// Exception to its observers.
		feed.setMaxLoadErrors(1);
		feed.addObserver((o, a) -> told.add(a));
		feed.setUrl(http.url("/members.json"));
		feed.startFeed();
		assertTrue(device.runUntil(() -> told.size() == 1, 9000));
		assertTrue(told.get(0) instanceof Exception);
		assertEquals(2, http.count("GET", "/members.json"));
		assertFalse(feed.hasDataLoaded());
	}

	private void take(String body) {
		// A body of broken makes every parser throw, so each feed's first parse fails.
		if (body.equals("broken"))
			throw new IllegalStateException("malformed feed");
		told.add(body);
	}

	@Test
	public void feedsLoadAgainAfterAFailedLoadUnderAnUnchangedLastModified() {
		String[] paths = {"/a.xml", "/b.json", "/c.txt", "/d.xml"};
		// Every path keeps the same Last-Modified header before and after its body changes.
		for (String p : paths)
			http.put(p, "text/plain", "broken", "Last-Modified: Mon, 01 Jan 2024 00:00:00 GMT");
		Feed a = new Feed() {
			@Override
			public void parseData(InputSource s) {
				take(new Scanner(s.getByteStream(), "UTF-8").useDelimiter("\\A").next());
			}
		};
		Titles b = new Titles();
		FeedStream c = new FeedStream() {
			@Override
			public void parseData(String data) {
				take(data);
			}
		};
		com.renvolia.utils.feed.Feed d = new com.renvolia.utils.feed.Feed() {
			@Override
			public void parseData(InputStream is) {
				take(new Scanner(is, "UTF-8").useDelimiter("\\A").next());
			}
		};
		// With setIgnoreUnmodified on, the test expects that a failed parse does not count the
		// unchanged Last-Modified as handled, so the good body is still parsed.
		a.setIgnoreUnmodified(true); a.setUpdateInterval(1); a.setUrl(http.url(paths[0])); a.startFeed();
		b.setIgnoreUnmodified(true); b.setUpdateInterval(1); b.setUrl(http.url(paths[1])); b.startFeed();
		c.setIgnoreUnmodified(true); c.setUpdateInterval(1); c.setUrl(http.url(paths[2])); c.startFeed();
		d.setIgnoreUnmodified(true); d.setUpdateInterval(1); d.setUrl(http.url(paths[3])); d.startFeed();
		assertTrue(device.runUntil(() -> Arrays.stream(paths).allMatch(p -> http.count("GET", p) > 0), 8000));
		for (String p : paths)
			http.put(p, "text/plain", p.endsWith("json") ? "[{\"title\":\"good\"}]" : "good", "Last-Modified: Mon, 01 Jan 2024 00:00:00 GMT");
		// Three bodies reach told, from a, c and d, and the JSON feed records one title, showing
		// that each feed reloaded after its failure.
		assertTrue(device.runUntil(() -> told.size() == 3 && b.titles.size() == 1, 15000));
		a.stopFeed(); b.stopFeed(); c.stopFeed(); d.stopFeed();
	}

	@Test
	public void aFeedRestartedWhileItParsesLeavesOneThreadPolling() {
		http.put("/news.xml", XML, "<news/>");
		CountDownLatch parsed = new CountDownLatch(1);
		List<Thread> parsers = new CopyOnWriteArrayList<>();
		com.renvolia.utils.feed.Feed news = new com.renvolia.utils.feed.Feed() {
			@Override
			public void parseData(InputStream is) {
				parsers.add(Thread.currentThread());
				// Only the first parser blocks until the latch opens; later parsers find the list
				// longer and return at once.
				while (parsers.size() == 1 && parsed.getCount() > 0) // a slow first parse
					try {
						parsed.await();
					} catch (InterruptedException e) {
						// still parsing
					}
			}
		};
		news.setUpdateInterval(1);
		news.setUrl(http.url("/news.xml"));
		news.startFeed();
		assertTrue(device.runUntil(() -> parsers.size() == 1, 8000));
		// Restarting while the first parse is still blocked must start a second polling thread.
		news.stopFeed();
		news.startFeed();
		assertTrue(device.runUntil(() -> parsers.size() == 2, 8000));
		parsed.countDown();
		// With the latch released, polling continues for at least six parses in all.
		assertTrue(device.runUntil(() -> parsers.size() >= 6, 15000));
		news.stopFeed();
		// The first thread appears only once, so after its blocked parse it stopped instead of
		// polling beside the new one.
		assertEquals(1, Collections.frequency(parsers, parsers.get(0)));
	}
}
