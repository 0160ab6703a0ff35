/*
 * Stand-in for the remote listen API and stream server (part of ListenServer): one station of the
 * stand-in, with its init-feed attributes and a programme schedule of its own computed against the
 * clock (songs, advert breaks, shows). It answers the station's event, in-stream and playout
 * documents and the ICY metadata of its stream from that schedule and the time asked for.
 */
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Station {

	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).withZone(ZoneOffset.UTC);
	static final int BREAK_SECONDS = 30;

	private static final String[] ARTISTS = {"Copper Lanterns", "Mila Ostrand", "The Quiet Pylons", "Dax Morrow", "Juniper Vale",
			"Static Orchard", "Nora Penhallow", "Tin Meridian", "Harbour Mice", "Ola Brandt"};
	private static final String[] TITLES = {"Paper Skies", "Slow Lightning", "Glass Avenue", "Northbound Heart", "Velvet Static",
			"Summer In Reverse", "Chalk And Cinder", "Lanterns Over Water", "Echo Street", "Ferris Wheel Blues", "Tidal Radio", "Neon Rain"};
	/** One cycle of the schedule: song lengths in seconds, 0 = an advert break of BREAK_SECONDS. */
	private static final int SONGS_PER_BREAK = 3, SLOTS = 12;
	/** UTC hour blocks of the day's shows: start hour, end hour, name. */
	private static final Object[][] SHOWS = {{0, 6, "Overnight"}, {6, 10, "Breakfast"}, {10, 13, "Mid-Mornings"}, {13, 16, "Afternoons"},
			{16, 19, "Drivetime"}, {19, 22, "Evenings"}, {22, 24, "Late Show"}};

	/** One entry of the schedule: a song or an advert break. */
	static final class Slot {
		final long start;
		final int seconds;
		final String artist, title, album;
		final boolean advert;

		Slot(long start, int seconds, String artist, String title, String album, boolean advert) {
			this.start = start;
			this.seconds = seconds;
			this.artist = artist;
			this.title = title;
			this.album = album;
			this.advert = advert;
		}

		long end() {
			return start + seconds;
		}

		String streamTitle() {
			return advert ? title : artist + " - " + title;
		}
	}

	final String id, name, description;
	final int index;
	final Map<String, String> attributes = new LinkedHashMap<String, String>();
	private final int[] lengths = new int[SLOTS];
	private final long cycle, offset;
	/** Breaks inserted into the live stream: {start, seconds}. */
	private final List<long[]> inserted = new ArrayList<long[]>();

	Station(int index, String id, String name, String description) {
		this.index = index;
		this.id = id;
		this.name = name;
		this.description = description;
		long total = 0;
		for (int i = 0; i < SLOTS; i++) {
			lengths[i] = ((i + 1) % (SONGS_PER_BREAK + 1) == 0) ? BREAK_SECONDS : 150 + (i * 53 + index * 37) % 110;
			total += lengths[i];
		}
		cycle = total;
		offset = index * 97L;
	}

	/** The regular schedule's slot playing at the given epoch second. */
	Slot at(long time) {
		long pos = Math.floorMod(time - offset, cycle);
		long cycleNo = Math.floorDiv(time - offset, cycle);
		long start = time - pos;
		int songNo = 0;
		for (int i = 0; i < SLOTS; i++) {
			boolean advert = lengths[i] == BREAK_SECONDS;
			if (pos < lengths[i]) {
				if (advert) return new Slot(start, lengths[i], name, "Advert break", "", true);
				long k = cycleNo * SLOTS + songNo;
				int a = (int) Math.floorMod(k * 3 + index * 3, (long) ARTISTS.length);
				int t = (int) Math.floorMod(k * 7 + index, (long) TITLES.length);
				return new Slot(start, lengths[i], ARTISTS[a], TITLES[t], ARTISTS[a] + " Live", false);
			}
			pos -= lengths[i];
			start += lengths[i];
			if (!advert) songNo++;
		}
		throw new IllegalStateException("time outside the cycle");
	}

	/** What the live stream plays: an inserted break when one is on, else the regular slot. */
	synchronized Slot live(long time) {
		for (Iterator<long[]> it = inserted.iterator(); it.hasNext(); ) {
			long[] b = it.next();
			if (time >= b[0] + b[1]) it.remove();
			else if (time >= b[0]) return new Slot(b[0], (int) b[1], name, "Advert break", "", true);
		}
		return at(time);
	}

	synchronized void insertBreak(long start, int seconds) {
		inserted.add(new long[] {start, seconds});
	}

	Slot previousSong(Slot s) {
		Slot p = at(s.start - 1);
		return p.advert ? at(p.start - 1) : p;
	}

	Slot nextSong(Slot s) {
		Slot n = at(s.end());
		return n.advert ? at(n.end()) : n;
	}

	/** The show on air at the given epoch second: {start, seconds, name}. */
	Object[] show(long time) {
		ZonedDateTime t = Instant.ofEpochSecond(time).atZone(ZoneOffset.UTC);
		long dayStart = t.toLocalDate().atStartOfDay(ZoneOffset.UTC).toEpochSecond();
		for (Object[] s : SHOWS) {
			if (t.getHour() < (Integer) s[1]) {
				long start = dayStart + 3600L * (Integer) s[0];
				return new Object[] {start, (int) (3600L * ((Integer) s[1] - (Integer) s[0])), name + " " + s[2]};
			}
		}
		throw new IllegalStateException();
	}

	/** ICY metadata text for the live stream at the given epoch second. */
	String metadata(long time, String base) {
		Slot s = live(time);
		String text = "StreamTitle='" + s.streamTitle() + "';StreamUrl='" + base + "pages/nowplaying.html?station=" + id + "&Time=" + s.start + "';";
		if (s.advert) {
			int ms = s.seconds * 1000;
			text += "durationMilliseconds='" + ms + "';insertionType='midroll';metadata='adswizzContext=" + context(s.start, ms) + "';";
		}
		return text;
	}

	/** The break's context as the ad server names it: URL-safe Base64 of its key=value pairs. */
	String context(long start, int ms) {
		String plain = "station=" + id + "&start=" + start + "&duration=" + ms;
		return Base64.getUrlEncoder().withoutPadding().encodeToString(plain.getBytes(StandardCharsets.UTF_8));
	}

	/** Decodes a context made by context(); null when it is not one of this server's. */
	static Map<String, String> decodeContext(String ctx) {
		try {
			String plain = new String(Base64.getUrlDecoder().decode(ctx), StandardCharsets.UTF_8);
			Map<String, String> m = new HashMap<String, String>();
			for (String pair : plain.split("&")) {
				String[] kv = pair.split("=", 2);
				if (kv.length == 2) m.put(kv[0], kv[1]);
			}
			return m.containsKey("station") && m.containsKey("start") ? m : null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** Event feed: justplayed, current and future around the time asked for, no whitespace between. */
	String events(long time, String base) {
		Slot cur = at(time), prev = previousSong(cur), next = nextSong(cur);
		StringBuilder b = new StringBuilder("<events station=\"" + id + "\">");
		b.append("<justplayed timestamp=\"").append(prev.start).append("\">")
				.append(cdata("html", songHtml("Just played", prev, base)))
				.append(cdata("pasthtml", songHtml("Played at " + clock(prev.start), prev, base)))
				.append(cdata("social", "I just heard " + prev.title + " by " + prev.artist + " on " + name))
				.append(cdata("pastsocial", "I heard " + prev.title + " by " + prev.artist + " on " + name))
				.append("</justplayed>");
		b.append("<current timestamp=\"").append(cur.start).append("\">");
		if (cur.advert) {
			b.append(cdata("html", "<div><h3>" + name + "</h3><p>Advert break, back in " + cur.seconds + " seconds</p></div>"))
					.append(cdata("pasthtml", "<div><p>Advert break at " + clock(cur.start) + "</p></div>"));
		} else {
			b.append(cdata("html", songHtml("On now", cur, base)))
					.append(cdata("pasthtml", songHtml("Played at " + clock(cur.start), cur, base)))
					.append(cdata("social", "I'm listening to " + cur.title + " by " + cur.artist + " on " + name))
					.append(cdata("pastsocial", "I heard " + cur.title + " by " + cur.artist + " on " + name));
		}
		b.append("</current>");
		b.append("<future timestamp=\"").append(next.start).append("\">")
				.append(cdata("html", songHtml("Coming up at " + clock(next.start), next, base)))
				.append(cdata("pasthtml", songHtml("Coming up", next, base)))
				.append("</future>");
		return b.append("</events>").toString();
	}

	/** In-stream document for a break the stream announced (its context) as the request describes it. */
	String instream(Map<String, String> ctx, int durationMs, String insertionType, String quality, int userId, String base, String rawContext) {
		long start = Long.parseLong(ctx.get("start"));
		int seconds = Math.max(1, durationMs / 1000);
		String who = userId > 0 ? "listener " + userId : "guest listener";
		String click = base + "adswizz-click/" + rawContext;
		String page = "<html><body style=\"margin:0;background:#202040;color:#fff;font-family:sans-serif\">"
				+ "<h2>" + name + " (" + quality + ")</h2><p>" + insertionType + " break of " + seconds + " s for " + who + "</p>"
				+ "<p><a href=\"" + click + "\"><img src=\"" + base + "image/advert-" + id + ".png\" width=\"200\" height=\"120\"/></a></p>"
				+ "<p><button id=\"close\" onclick=\"jsinterface.closePanel()\">Close</button></p>"
				+ "<script>setTimeout(function(){jsinterface.closePanel();}," + durationMs + ");</script></body></html>";
		return "<instream timestamp=\"" + start + "\">" + cdata("html", "<div><p>Advert break on " + name + ", back at " + clock(start + seconds) + "</p></div>")
				+ cdata("pasthtml", "<div><p>Advert break at " + clock(start) + "</p></div>") + cdata("fullscreenhtml", page) + "</instream>";
	}

	/** Playout feed: recent songs, the song on now and the next one, plus the shows on now and next. */
	String playout(long now, String base) {
		Slot cur = at(now);
		List<Slot> songs = new ArrayList<Slot>();
		Slot s = cur.advert ? previousSong(cur) : cur;
		for (int i = 0; i < 4; i++) {
			songs.add(0, s);
			s = previousSong(s);
		}
		songs.add(nextSong(cur));
		StringBuilder b = new StringBuilder("<playout station=\"" + id + "\"><playoutData>");
		for (Slot p : songs) {
			String status = p.start > now ? "next" : (p.end() > now ? "playing" : "history");
			b.append("<playoutItem title=\"").append(esc(p.title)).append("\" artist=\"").append(esc(p.artist))
					.append("\" album=\"").append(esc(p.album)).append("\" type=\"song\" status=\"").append(status)
					.append("\" buyUrl1=\"").append(base).append("pages/buy-").append(p.start).append(".html\" imageUrl=\"").append(base)
					.append("image/song-").append(Math.abs(p.title.hashCode())).append(".png\" time=\"").append(TIME.format(Instant.ofEpochSecond(p.start)))
					.append("\" duration=\"").append(hms(p.seconds)).append("\"/>");
		}
		Object[] show = show(now), nextShow = show((Long) show[0] + (Integer) show[1]);
		b.append("</playoutData><epgData>").append(epgItem(show, base)).append("</epgData><epgDataNext>").append(epgItem(nextShow, base));
		return b.append("</epgDataNext></playout>").toString();
	}

	private String epgItem(Object[] show, String base) {
		return "<epgItem name=\"" + esc((String) show[2]) + "\" description=\"" + esc(description) + "\" imageUrl=\"" + base + "image/show-" + id
				+ ".png\" time=\"" + TIME.format(Instant.ofEpochSecond((Long) show[0])) + "\" duration=\"" + hms((Integer) show[1]) + "\"/>";
	}

	private String songHtml(String heading, Slot s, String base) {
		return "<div><img src=\"" + base + "image/song-" + Math.abs(s.title.hashCode()) + ".png\" width=\"64\" height=\"64\"/><p>" + heading
				+ "</p><h3>" + s.title + "</h3><p>" + s.artist + "</p></div>";
	}

	static String hms(int seconds) {
		return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	static String clock(long epochSecond) {
		return DateTimeFormatter.ofPattern("HH:mm", Locale.US).withZone(ZoneOffset.UTC).format(Instant.ofEpochSecond(epochSecond));
	}

	static String cdata(String tag, String text) {
		return "<" + tag + "><![CDATA[" + text.replace("]]>", "]]]]><![CDATA[>") + "]]></" + tag + ">";
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
