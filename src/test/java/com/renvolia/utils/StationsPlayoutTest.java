/*
 * Tests station loading, playlist parsing, playout and EPG feeds and the RSS podcast feed, mostly
 * against documents served by the per-test HTTP server. Stations come from LibraryCase.stations,
 * which loads station One with its playlists and playout feed and station Two, while a third is
 * hidden. Two playout feed classes are exercised: PlayoutFeed in this package, fed Hashtables
 * directly or polled through PlayoutFeedManager, and the one in the playout subpackage, which
 * parses a whole document. Feed threads report their results asynchronously, so tests record
 * observer notifications in told and poll with device.runUntil before asserting.
 */
package com.renvolia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static stubs.server.LibraryServers.png;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Jobs 24-26: stations with their playlists, playout and EPG feeds, RSS podcasts. */
public class StationsPlayoutTest extends LibraryCase {
	/**
	 * A copy-on-write list, because observers may add to it from a feed thread while the test
	 * thread reads it.
	 */
	private final List<Object> told = new CopyOnWriteArrayList<>();

	@Test
	public void stationsKeepVisibleStationsWithTheirPlaylists() {
		Stations s = stations();
		// The station with showInAndroidApp false is dropped, so index 0 is One and 1 is Two.
		assertEquals(2, s.getTotalStations());
		assertEquals("One", s.getStations()[0].getAttribute("name"));
		assertEquals("First", s.getOption(0, "description"));
		assertFalse(s.hasOption(0, "website"));
		assertEquals("640", s.getPhotoUploadOption(0, "maxWidth"));
		assertFalse(s.hasPhotoUploadOption(1, "maxWidth"));
		assertEquals("http://radio.example/one-hq", s.getStream(0).file);
		// For One the PLS gives the advert first and the stream second; the low-quality M3U holds
		// only a stream, so there is no advert.
		assertEquals("http://ads.example/pre.mp3", s.getAdvert(0).file);
		assertEquals("http://radio.example/one-lq", s.getStream(0, false).file);
		assertNull(s.getAdvert(0, false));
		// Two's direct URLs are used as given for both qualities.
		assertEquals("http://radio.example/two-hq", s.getStream(1, true).file);
		assertEquals("http://radio.example/two-lq", s.getStream(1, false).file);
		// A successful download is kept as android_stations.xml in the app's files.
		assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath("android_stations.xml").exists());
		http.put("/stations.xml", XML, "<stations><station name=\"A\" highQualityStreamUrl=\"http://radio.example/a-hq\"/><station name=\"B\""
				+ " highQualityStreamUrl=\"http://radio.example/b-hq\" lowQualityStreamUrl=\"http://radio.example/b-lq\"/></stations>");
		s = new Stations();
		assertTrue(s.load(RuntimeEnvironment.getApplication(), http.url("/stations.xml"), R.raw.android_config_6_2));
		assertNull(s.getStream(0, false)); // A has no low quality stream
		assertEquals("http://radio.example/b-lq", s.getStream(1, false).file);
	}

	@Test
	public void stationsFallBackToTheBuiltInFileThenToTheCache() {
		Stations builtIn = new Stations();
		// No list is served yet, and load still succeeds from the built-in file.
		assertTrue(builtIn.load(RuntimeEnvironment.getApplication(), http.url("/stations.xml"), R.raw.android_config_6_2));
		assertEquals(0, builtIn.getTotalStations()); // the built-in file names no station
		// This serves the full list, which the load then saves as the cache.
		stations();
		http.status("/stations.xml", 500);
		Stations cached = new Stations();
		// With the server failing, the cached copy supplies both stations.
		assertTrue(cached.load(RuntimeEnvironment.getApplication(), http.url("/stations.xml"), R.raw.android_config_6_2));
		assertEquals("Two", cached.getOption(1, "name"));
		http.put("/stations.xml", XML, "<stations><station name=\"One\" description=\"Fi"); // the download cut short
		cached = new Stations();
		// A truncated document is also passed over in favour of the cache.
		assertTrue(cached.load(RuntimeEnvironment.getApplication(), http.url("/stations.xml"), R.raw.android_config_6_2));
		assertEquals("Two", cached.getOption(1, "name"));
	}

	@Test
	public void playListsReadPlsAndM3uEntries() {
		// The first URL has no #EXTINF line before it and is expected as the advert; the one after
		// #EXTINF is the stream.
		http.put("/a.m3u", "audio/x-mpegurl", "#EXTM3U\nhttp://radio.example/pre\n#EXTINF:-1,Live\nhttp://radio.example/live\n");
		PlayList m3u = new PlayList();
		assertTrue(m3u.parse(http.url("/a.m3u")));
		assertEquals("http://radio.example/pre", m3u.getAdvert().file);
		assertEquals("http://radio.example/live", m3u.getStream().file);
		// No stream is held at index 2.
		assertNull(m3u.getStream(2));
		PlayList direct = new PlayList();
		// A plain stream URL is accepted as a single stream of length -1 with no advert.
		assertTrue(direct.parse("http://radio.example/live?x=1"));
		assertNull(direct.getAdvert());
		assertEquals(-1, direct.getStream().length);
		PlayLists gone = new PlayLists();
		// A missing playlist makes parse return false and leaves no stream, for the PLS list class
		// and the M3U class alike.
		assertFalse(gone.parse(http.url("/gone.pls")));
		assertNull(gone.getStream(0));
		assertFalse(new PlayList().parse(http.url("/gone.m3u")));
	}

	/**
	 * Builds a playout document: a history item from 400 s ago, Song A playing since 60 s ago with
	 * an action and a custom field, a lower-case playoutitem Jingle, and one EPG show started 30
	 * minutes ago.
	 */
	private String playoutXml() {
		return "<playout><playoutData><playoutItem title=\"Old Song\" status=\"history\" time=\"" + at(-400) + "\" duration=\"00:03:00\"/>"
				+ "<playoutItem title=\"Song A\" artist=\"Artist A\" status=\"playing\" time=\"" + at(-60) + "\" duration=\"00:03:30\">"
				+ "<actions><action type=\"uri\" uri=\"http://shop.example/a\" id=\"buy\" name=\"Buy\"/></actions>"
				+ "<customFields><customField name=\"label\" value=\"L1\"/></customFields></playoutItem>"
				+ "<playoutitem title=\"Jingle\" status=\"playing\" time=\"" + at(-5) + "\" duration=\"00:00:05\"/></playoutData>"
				+ "<epgData><epgItem name=\"Morning Show\" description=\"Wake up\" time=\"" + at(-1800) + "\" duration=\"01:00:00\"/></epgData></playout>";
	}

	@Test
	public void playoutFeedManagerFollowsEachStationsFeed() {
		Stations stations = stations();
		// The same Last-Modified header is served with both versions of the document.
		String stamp = "Last-Modified: Mon, 01 Jan 2024 10:00:00 GMT";
		// Only the first 120 characters are served, so the first fetch cannot give a complete
		// feed.
		http.put("/playout.xml", XML, playoutXml().substring(0, 120), stamp); // the first fetch is cut short
		PlayoutFeedManager manager = new PlayoutFeedManager();
		// init binds the manager to the stations and the main handler before any feed is added.
		manager.init(stations, main);
		manager.addObserver((o, a) -> told.add(a));
		assertTrue(manager.add(0));
		manager.show();
		PlayoutFeed feed = manager.getPlayoutFeed(0);
		// Until a feed is read, the items are the station's defaults from defaultNowPlayingTitle
		// and defaultNowEpgTitle.
		assertEquals("One live", feed.getCurrentPlayoutItem().title);
		assertEquals("Non-stop", feed.getCurrentEPGItem().name);
		// The test waits for at least one GET before serving the full document.
		assertTrue(device.runUntil(() -> http.count("GET", "/playout.xml") > 0, 20000));
		http.put("/playout.xml", XML, playoutXml(), stamp);
		// the feed thread sets the playout item, then the EPG item, telling observers of each
		assertTrue(device.runUntil(() -> "Morning Show".equals(feed.getCurrentEPGItem().name) && told.contains(feed.getCurrentEPGItem()), 20000));
		feed.clean();
		assertEquals("Song A", feed.getCurrentPlayoutItem().title);
		assertTrue(told.contains(feed.getCurrentPlayoutItem()));
		// The served action is named Buy, yet the first action's text is expected to be Share
		// Track.
		assertEquals("Share Track", feed.getCurrentPlayoutItem().getActions().get(0).getText());
		assertEquals("L1", feed.getCurrentPlayoutItem().getCustomFields().get("label"));
		assertEquals(2, feed.getPlayoutItems().size());
		assertEquals("Old Song", feed.getPlayoutHistoryItems().get(0).title);
		// At least one HEAD request is expected alongside the GETs.
		assertTrue(http.count("HEAD", "/playout.xml") >= 1);
	}

	/**
	 * Builds the attribute table a feed item takes: the title or name under key, plus time and
	 * duration.
	 */
	private static Hashtable<String, String> item(String key, String name, String time, String duration) {
		Hashtable<String, String> t = new Hashtable<>();
		t.put(key, name);
		t.put("time", time);
		t.put("duration", duration);
		return t;
	}

	@Test
	public void playoutFeedChoosesTheItemHeardNow() {
		PlayoutFeed feed = new PlayoutFeed(main, 0);
		feed.initDefaultItems(stations(), 0);
		feed.setStreamDelay(5000, 20000);
		feed.addPlayoutItem(item("title", "Early", at(-30), "00:00:20"));
		feed.addPlayoutItem(item("title", "Late", at(-10), "00:01:00"));
		// Of these four items, only two are kept.
		feed.addPlayoutItem(item("title", "Short", at(-3), "00:00:08"));
		feed.addPlayoutItem(item("title", "Broken", at(-3), "3 minutes"));
		// An EPG item with an unreadable duration is still kept and chosen.
		feed.addEPGItem(item("name", "Any length", at(-600), "soon"));
		assertEquals(2, feed.getPlayoutItems().size());
		feed.updateLists();
		// With high quality the heard moment is 20 s back, inside Early (from -30 s to -10 s).
		assertEquals("Early", feed.getCurrentPlayoutItem().title);
		assertEquals("Any length", feed.getCurrentEPGItem().name);
		feed.setHighQuality(false);
		feed.updateLists();
		// Low quality moves the heard moment to 5 s back, inside Late (from -10 s to +50 s).
		assertEquals("Late", feed.getCurrentPlayoutItem().title);
		feed.setTimeToFillBuffer(15000);
		feed.updateLists();
		// The 15000 ms buffer is added to the 5 s delay, giving 20 s back and Early again.
		assertEquals("Early", feed.getCurrentPlayoutItem().title);
		feed.setFeedDelay(100);
		feed.updateLists();
		// With a feed delay of 100, no kept item matches, and the station's default title returns.
		assertEquals("One live", feed.getCurrentPlayoutItem().title);
		feed.clean();
	}

	@Test
	public void feedTimesAndDurationsAreParsed() {
		PlayoutItem p = new PlayoutItem();
		p.populate(item("title", "Song", "2024-01-01T12:00:00Z", "00:03:25"));
		assertEquals(1704110400000L, p.time);
		// 00:03:25 is 3 * 60 + 25 = 205 s, stored as 205000 ms and shown as 03:25 without an hour
		// field.
		assertEquals(205000, p.duration);
		assertEquals("03:25", p.durationText);
		EPGItem e = new EPGItem();
		e.populate(item("name", "Show", "yesterday", "02:00:00"));
		// An unreadable time falls back to the current time, checked to within 5 s.
		assertTrue(Math.abs(System.currentTimeMillis() - e.time) < 5000);
		assertEquals(7200000, e.duration);
	}

	@Test
	public void playoutPackageFeedFollowsItsDocument() {
		Stations stations = stations();
		// Song A is history, Song B starts 2 s after the document is built, Sting started 2 s
		// before for 9 s; the EPG has a current show without a duration and a next show.
		http.put("/feed.xml", XML, "<feed><playoutItem title=\"Song A\" status=\"history\" time=\"" + at(-60) + "\" duration=\"00:03:30\">"
				+ "<customFields><customField name=\"label\" value=\"L1\"/></customFields></playoutItem><playoutItem title=\"Song B\" time=\""
				+ at(2) + "\" duration=\"00:03:00\"/><playoutItem title=\"Sting\" time=\"" + at(-2) + "\" duration=\"00:00:09\"/>"
				+ "<epgData><epgItem name=\"Morning Show\" time=\"" + at(-1800) + "\"/></epgData>"
				+ "<epgDataNext><epgItem name=\"Lunch\"/></epgDataNext></feed>");
		com.renvolia.utils.playout.PlayoutFeed feed = new com.renvolia.utils.playout.PlayoutFeed(main, 0);
		feed.initDefaultItems(stations, 0);
		feed.setStreamDelay(0, 2000);
		feed.setBufferTime(0);
		feed.addObserver((o, a) -> told.add(a));
		feed.setUpdateInterval(0);
		feed.setUrl(http.url("/feed.xml"));
		// Before the feed starts, the EPG item is the station's default.
		assertEquals("Non-stop", feed.getCurrentEPGItem().name);
		feed.startFeed();
		// the feed thread sets the playout item, then the EPG item
		assertTrue(device.runUntil(() -> "Morning Show".equals(feed.getCurrentEPGItem().name), 5000));
		assertEquals("Song A", feed.getCurrentPlayoutItem().name);
		// epgDataNext supplies the attributes of the next show.
		assertEquals("Lunch", feed.getEpgItemNextAttribute("name"));
		assertEquals(2, feed.getPlayoutItems().size());
		assertEquals("L1", feed.getCurrentPlayoutItem().getCustomFields().get("label"));
		assertEquals("Song A", feed.getPlayoutHistoryItems().get(0).name);
		// Song B starts 2 s after the document was built, so within 8 s it must become current and
		// observers must have been told of it.
		assertTrue(device.runUntil(() -> "Song B".equals(feed.getCurrentPlayoutItem().name) && told.contains(feed.getCurrentPlayoutItem()), 8000));
		feed.clean();
	}

	@Test
	public void playoutListsAtTheirCapDropTheOldestItem() {
		Stations stations = stations();
		com.renvolia.utils.playout.PlayoutFeed feed = new com.renvolia.utils.playout.PlayoutFeed(main, 0);
		PlayoutFeed old = new PlayoutFeed(main, 0);
		feed.initDefaultItems(stations, 0);
		old.initDefaultItems(stations, 0);
		feed.setBufferTime(0);
		// Zero delays make the item heard the one on air now.
		old.setStreamDelay(0);
		StringBuilder doc = new StringBuilder("<feed>");
		for (int i = 0; i < 24; i++) { // the item on air and 23 before it
			// Song i started 60 + 180 * i seconds ago and runs 180 s, so Song 0 covers now (from
			// -60 s to +120 s) and each older song ends as the next begins.
			doc.append("<playoutItem title=\"Song ").append(i).append("\" time=\"").append(at(-60 - 180 * i)).append("\" duration=\"00:03:00\"/>");
			old.addPlayoutItem(item("title", "Song " + i, at(-60 - 180 * i), "00:03:00"));
		}
		feed.parseData(new InputSource(new StringReader(doc + "</feed>")));
		old.updateLists();
		// Next starts at +120 s, when Song 0 ends, and pushes both lists past their cap.
		feed.parseData(new InputSource(new StringReader("<feed><playoutItem title=\"Next\" time=\"" + at(120) + "\" duration=\"00:03:00\"/></feed>")));
		old.addPlayoutItem(item("title", "Next", at(120), "00:03:00"));
		old.updateLists();
		// The dropped item must be an old one, not the one on air, so Song 0 stays current in both
		// classes.
		assertEquals("Song 0", feed.getCurrentPlayoutItem().name);
		assertEquals("Song 0", old.getCurrentPlayoutItem().title);
		feed.clean();
		old.clean();
	}

	@Test
	public void podcastFeedReadsChannelItemsAndPodcastLoadsItsImage() {
		http.put("/logo.png", "image/png", png(0x7722AA));
		// Ep 1 has every field, Ep 2 only a title, and Stray sits outside the channel.
		http.put("/podcasts.xml", XML, "<rss><channel><title>Shows</title><item><title>Ep 1</title><link>http://pods.example/1</link>"
				+ "<description>First</description><pubDate>Mon, 01 Jan 2024</pubDate><guid>http://pods.example/ep1.mp3</guid>"
				+ "<enclosure url=\"http://pods.example/ep1.mp3\" type=\"audio/mpeg\"/></item><item><title>Ep 2</title></item></channel>"
				+ "<item><title>Stray</title></item></rss>");
		PodcastFeed feed = new PodcastFeed();
		feed.addObserver((o, a) -> told.add(a));
		feed.setUpdateInterval(0);
		feed.setUrl(http.url("/podcasts.xml"));
		feed.startFeed();
		// A single notification marks the feed as read.
		assertTrue(device.runUntil(() -> told.size() == 1, 5000));
		// Only the two items inside the channel count.
		assertEquals(2, feed.getTotal());
		PodcastItem ep = feed.getItems()[0];
		assertEquals(Arrays.asList("Ep 1", "http://pods.example/1", "First", "Mon, 01 Jan 2024", "http://pods.example/ep1.mp3"),
				Arrays.asList(ep.title, ep.link, ep.description, ep.pubDate, ep.guid));
		assertEquals("Ep 2", feed.getItems()[1].title);

		Podcast podcast = new Podcast();
		podcast.addObserver((o, a) -> told.add(a));
		Hashtable<String, String> attributes = new Hashtable<>();
		attributes.put("title", "Shows");
		podcast.setAttributes(attributes);
		Hashtable<String, String> image = new Hashtable<>();
		image.put("url", http.url("/logo.png"));
		podcast.setImageInfo(image);
		// The test waits for a second notification before expecting the bitmap from the image URL.
		assertTrue(device.runUntil(() -> told.size() == 2, 5000));
		assertEquals("Shows", podcast.getAttribute("title"));
		assertNotNull(podcast.getBitmap());
	}
}
