/*
 * Stand-in for the remote listen API's podcast service (part of ListenServer): channels with their
 * episodes (published at times computed from the server's start), favourites per user, listen
 * stats, and the podcast list, favourite and channel-page documents built from that state.
 */
package stubs.server;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Podcasts {

	static final int PAGE_SIZE = 10, TOP_PICKS = 5;
	static final long NEW_SECONDS = 7 * 24 * 3600L;
	private static final DateTimeFormatter PUB_DATE = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy", Locale.US).withZone(ZoneOffset.UTC);
	private static final String[] TOPICS = {"the big reunion", "one hit wonders", "studio secrets", "listener requests", "road trip songs",
			"lost B-sides", "the live sessions", "summer anthems", "cover versions", "first records"};
	/** id, title, category, episodes, days between episodes, days since the newest, first episode without audio. */
	private static final Object[][] CHANNELS = {
			{11, "Nineties Flashback", "Music", 25, 7, 2, false},
			{12, "Breakfast Bites", "Comedy", 8, 1, 0, false},
			{13, "Album Stories", "Music", 6, 14, 20, false},
			{14, "Backstage Pass", "Interviews", 12, 7, 5, false},
			{15, "Chart Rewind", "Music", 5, 7, 30, false},
			{16, "Gig Guide", "Events", 4, 3, 1, true},
			{17, "Big Quiz Night", "Entertainment", 7, 7, 9, false},
			{18, "Vinyl Hour", "Music", 9, 10, 3, false}};

	static final class Channel {
		final int id;
		final String title, category;
		final List<Episode> episodes = new ArrayList<Episode>();
		int listens;

		Channel(int id, String title, String category) {
			this.id = id;
			this.title = title;
			this.category = category;
		}

		long newest() {
			return episodes.get(0).published;
		}
	}

	static final class Episode {
		final int id;
		final Channel channel;
		final String title, description;
		final long published;
		final boolean audio;

		Episode(int id, Channel channel, String title, String description, long published, boolean audio) {
			this.id = id;
			this.channel = channel;
			this.title = title;
			this.description = description;
			this.published = published;
			this.audio = audio;
		}
	}

	private final Map<Integer, Channel> channels = new LinkedHashMap<Integer, Channel>();
	private final Map<Integer, Episode> episodes = new HashMap<Integer, Episode>();
	private final Map<Integer, Set<Integer>> favourites = new HashMap<Integer, Set<Integer>>();
	private final Map<Integer, Set<Integer>> listened = new HashMap<Integer, Set<Integer>>();

	Podcasts(long now) {
		for (Object[] c : CHANNELS) {
			Channel ch = new Channel((Integer) c[0], (String) c[1], (String) c[2]);
			int count = (Integer) c[3];
			for (int n = count; n >= 1; n--) {
				long published = now - 86400L * ((Integer) c[5] + (long) (count - n) * (Integer) c[4]) - 3600L * (ch.id % 5);
				boolean audio = !(n == 1 && (Boolean) c[6]);
				String title = audio ? "Episode " + n + ": " + TOPICS[(n + ch.id) % TOPICS.length] : "Coming soon (text only)";
				String description = audio ? ch.title + " on " + TOPICS[(n + ch.id) % TOPICS.length] + ", part " + n + " of the series."
						: "What " + ch.title + " has planned. No audio for this one.";
				Episode e = new Episode(ch.id * 100 + n, ch, title, description, published, audio);
				ch.episodes.add(e);
				episodes.put(e.id, e);
			}
			channels.put(ch.id, ch);
		}
	}

	synchronized boolean hasChannel(int id) {
		return channels.containsKey(id);
	}

	synchronized Episode episode(int id) {
		return episodes.get(id);
	}

	/** Episodes of the channel newer than a week that the user has not listened to. */
	synchronized int newCount(Channel ch, int userId, long now) {
		Set<Integer> heard = listened.get(userId);
		int n = 0;
		for (Episode e : ch.episodes) {
			if (now - e.published < NEW_SECONDS && (heard == null || !heard.contains(e.id))) n++;
		}
		return n;
	}

	/** The init feed's badge: new episodes of the user's favourites, or of every channel for a guest. */
	synchronized int newCount(int userId, long now) {
		int n = 0;
		for (Channel ch : channels.values()) {
			if (userId <= 0 || favouriteIds(userId).contains(ch.id)) n += newCount(ch, userId, now);
		}
		return n;
	}

	synchronized List<Integer> favouriteIds(int userId) {
		Set<Integer> f = favourites.get(userId);
		return f == null ? new ArrayList<Integer>() : new ArrayList<Integer>(f);
	}

	/** Adds or removes a favourite; false when the command is neither. */
	synchronized boolean setFavourite(int userId, int channelId, String command) {
		Set<Integer> f = favourites.get(userId);
		if (f == null) favourites.put(userId, f = new LinkedHashSet<Integer>());
		if (command.equals("add")) f.add(channelId);
		else if (command.equals("remove")) f.remove(channelId);
		else return false;
		return true;
	}

	/** Records a listen: the channel's count and the user's heard episodes. */
	synchronized void listen(Episode e, int userId) {
		e.channel.listens++;
		if (userId > 0) {
			Set<Integer> heard = listened.get(userId);
			if (heard == null) listened.put(userId, heard = new LinkedHashSet<Integer>());
			heard.add(e.id);
		}
	}

	/** The list document: favourites (with badges), top picks by listens, new by newest episode, A-Z by title. */
	synchronized String list(int userId, String base, long now) {
		List<Channel> all = new ArrayList<Channel>(channels.values());
		List<Channel> top = new ArrayList<Channel>(all);
		Collections.sort(top, new Comparator<Channel>() {
			public int compare(Channel a, Channel b) {
				return b.listens - a.listens;
			}
		});
		top = top.subList(0, Math.min(TOP_PICKS, top.size()));
		List<Channel> fresh = new ArrayList<Channel>();
		for (Channel ch : all) {
			if (now - ch.newest() < NEW_SECONDS) fresh.add(ch);
		}
		Collections.sort(fresh, new Comparator<Channel>() {
			public int compare(Channel a, Channel b) {
				return Long.compare(b.newest(), a.newest());
			}
		});
		List<Channel> az = new ArrayList<Channel>(all);
		Collections.sort(az, new Comparator<Channel>() {
			public int compare(Channel a, Channel b) {
				return a.title.compareTo(b.title);
			}
		});
		StringBuilder b = new StringBuilder("<podcasts>");
		b.append(favouritesSection(userId, base, now));
		section(b, "toppicks", top, base);
		section(b, "new", fresh, base);
		section(b, "az", az, base);
		return b.append("</podcasts>").toString();
	}

	/** The user's favourites, each with its new-episodes badge (also the add/remove reply). */
	synchronized String favouritesSection(int userId, String base, long now) {
		StringBuilder b = new StringBuilder("<favourites>");
		for (int id : favouriteIds(userId)) {
			Channel ch = channels.get(id);
			b.append("<channel id=\"").append(ch.id).append("\" new=\"").append(newCount(ch, userId, now)).append("\">").append(channelBody(ch, base)).append("</channel>");
		}
		return b.append("</favourites>").toString();
	}

	private void section(StringBuilder b, String tag, List<Channel> list, String base) {
		b.append('<').append(tag).append('>');
		for (Channel ch : list) {
			b.append("<channel id=\"").append(ch.id).append("\">").append(channelBody(ch, base)).append("</channel>");
		}
		b.append("</").append(tag).append('>');
	}

	private String channelBody(Channel ch, String base) {
		return "<title>" + Station.esc(ch.title) + "</title><image>" + base + "image/podcast-" + ch.id + ".png</image><category>" + Station.esc(ch.category) + "</category>";
	}

	/**
	 * Channel document with the episodes of pages from..to (1-based, newest first); a page past the
	 * end gives none and morePagesAvailable="no".
	 */
	synchronized String pages(int channelId, int userId, int from, int to, String base) {
		Channel ch = channels.get(channelId);
		int first = (from - 1) * PAGE_SIZE, last = Math.min(to * PAGE_SIZE, ch.episodes.size());
		boolean more = last < ch.episodes.size();
		StringBuilder b = new StringBuilder("<channel id=\"" + ch.id + "\" morePagesAvailable=\"" + (more ? "yes" : "no") + "\" favourite=\""
				+ (favouriteIds(userId).contains(ch.id) ? "yes" : "no") + "\">");
		for (int i = first; i < last; i++) {
			Episode e = ch.episodes.get(i);
			b.append("<podcast id=\"").append(e.id).append("\"><title>").append(Station.esc(e.title)).append("</title><pubDate>")
					.append(PUB_DATE.format(Instant.ofEpochSecond(e.published))).append("</pubDate><description>").append(Station.esc(e.description))
					.append("</description>");
			if (e.audio) b.append("<guid>").append(base).append("audio/").append(e.id).append(".mp3</guid>");
			b.append("<link>").append(base).append("pages/podcast-").append(e.id).append(".html</link></podcast>");
		}
		return b.append("</channel>").toString();
	}
}
