/*
 * Tests the podcasts screen opened from the player's Podcasts button. open starts a run,
 * optionally stores a registered user, taps the button and waits until the progress indicator
 * hides. Helpers then read list rows through the adapters, tap rows, press Back, and read the
 * flipper page: 0 is the channel list, 1 a channel with its episodes, and 2 a single episode.
 * Tests cover the tabs, A-Z letter sections, search, episode paging, playing an episode,
 * favourites and stepping back. The run, activity and user fields are shared by the helpers.
 */
package com.bratebex.absolutelistenbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.bratebex.absolutelistenbase.data.PodcastItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Job 14: podcasts from the player's Podcasts button, against the stand-in server's channels. */
@RunWith(RobolectricTestRunner.class)
public class PodcastsTest {
	/**
	 * Header rows count as list positions, so in this list position 5 is Breakfast Bites, 7 is
	 * Chart Rewind and 11 is Nineties Flashback, as the taps below expect.
	 */
	private static final String AZ = "#A,Album Stories,#B,Backstage Pass,Big Quiz Night,Breakfast Bites,#C,Chart Rewind,#G,Gig Guide,"
			+ "#N,Nineties Flashback,#V,Vinyl Hour";
	private AppRun run;
	private PodcastsActivity a;
	/**
	 * Stays -1 unless open(true) registers a user; the favourites test reads the server's list for
	 * this id.
	 */
	private int user = -1;

	@After
	public void tearDown() {
		if (run != null)
			run.stop();
	}

	/** Launch, on to the player (signed in or not), tap Podcasts; ends when the channel list shows. */
	private void open(boolean signedIn) throws Exception {
		run = AppRun.start();
		if (signedIn)
			AppRun.storeUser(user = run.register("pods@example.com", "pw1"));
		PlayerActivity player = run.toPlayer();
		// The button is found by its visible text, not by its id.
		button(player.getWindow().getDecorView(), "Podcasts").performClick();
		a = run.waitFor(PodcastsActivity.class, 10000);
		assertTrue(run.device.runUntil(this::idle, 10000));
	}

	/**
	 * Depth-first search for the first TextView, buttons included, whose text equals the given
	 * text; returns null when no view in the tree matches.
	 */
	private static View button(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = button(((ViewGroup) v).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	private boolean idle() {
		// The activity counts as idle while android.R.id.progress is not visible; every wait after
		// a tap uses this.
		return a.findViewById(android.R.id.progress).getVisibility() != View.VISIBLE;
	}

	private boolean shown(int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private ListView channels() {
		// The A-Z tab has its own container and the other tabs share lytNormal; both hold a list
		// with the id lstItems, so the visible container decides which list is read.
		return (ListView) a.findViewById(shown(R.id.lytAZ) ? R.id.lytAZ : R.id.lytNormal).findViewById(R.id.lstItems);
	}

	private ListView episodes() {
		return (ListView) a.findViewById(R.id.lstPodcasts);
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The rows as the list shows them: "#X" for a letter header, else the row's title. */
	private String rows(ListView l, int count) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < count; i++) {
			// With a null convertView, each row is built fresh from the adapter, so all rows are
			// read whatever the scroll position. Header rows carry txtRowHeader; other rows carry
			// txtPodcastsTitle.
			View row = l.getAdapter().getView(i, null, l);
			TextView header = (TextView) row.findViewById(R.id.txtRowHeader);
			b.append(i > 0 ? "," : "").append(header != null ? "#" + header.getText() : ((TextView) row.findViewById(R.id.txtPodcastsTitle)).getText());
		}
		return b.toString();
	}

	private String rows(ListView l) {
		return rows(l, l.getAdapter().getCount());
	}

	private void tap(ListView l, int position) {
		// Clicks with the built row, its position and its adapter id, then waits for loading to
		// end.
		l.performItemClick(l.getAdapter().getView(position, null, l), position, l.getAdapter().getItemId(position));
		assertTrue(run.device.runUntil(this::idle, 10000));
	}

	private void back() {
		// Calls onKeyDown on the activity directly, then runs the device for 100 to let the page
		// change settle.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		run.device.run(100);
	}

	private int page() {
		return ((ViewFlipper) a.findViewById(R.id.flpPodcasts)).getDisplayedChild();
	}

	/**
	 * Podcast request paths end in the channel, 0, then the page; "/11/0/2" is page 2 of channel
	 * 11.
	 */
	private boolean asked(String tail) {
		return run.server.requests().stream().anyMatch(p -> p.startsWith("/podcast/") && p.endsWith(tail));
	}

	/** Scrolls to the end of the episode list while it ends in the loading row; answers the counts seen. */
	private String scrollToEnd() {
		ListView l = episodes();
		StringBuilder counts = new StringBuilder("" + l.getAdapter().getCount());
		// A null last item is the loading row.
		while (l.getAdapter().getItem(l.getAdapter().getCount() - 1) == null) {
			int n = l.getAdapter().getCount();
			l.setSelection(n - 2); // the last episode; the loading row under it cannot be selected
			// Selecting near the end must load the next page. For "11,21,25", the list holds 10
			// episodes plus the loading row, then 20 plus the row, then all 25 with the row gone.
			assertTrue(run.device.runUntil(() -> l.getAdapter().getCount() != n, 10000));
			counts.append(",").append(l.getAdapter().getCount());
		}
		return counts.toString();
	}

	@Test
	public void openShowsBadgeAndTopPicksWithLogos() throws Exception {
		open(false);
		assertTrue(run.server.requests().stream().anyMatch(p -> p.startsWith("/podcast/list/")));
		int badge = AppRun.app().initFeed.settingsItem.newPodcasts;
		assertTrue(badge > 0);
		// The player's badge text has two spaces on each side of the count.
		assertEquals("  " + badge + "  ", text(R.id.txtNewPodcasts));
		assertEquals("Nineties Flashback,Breakfast Bites,Album Stories,Backstage Pass,Chart Rewind", rows(channels()));
		// getChildAt(0) is the row actually on screen, unlike the rows built by rows(), so its
		// logo loads on its own; channel 11 is the first top pick.
		View row = channels().getChildAt(0);
		assertEquals("Music", ((TextView) row.findViewById(R.id.txtPodcastsCategory)).getText().toString());
		assertEquals(View.GONE, row.findViewById(R.id.txtNewPodcasts).getVisibility());
		assertTrue(run.device.runUntil(() -> ((ImageView) row.findViewById(R.id.imgPodcastsLogo)).getDrawable() != null, 10000));
		assertTrue(run.server.requests().contains("/image/podcast-11.png"));
	}

	@Test
	public void tabsNewAZInLetterSectionsAndFavouritesSignInPrompt() throws Exception {
		open(false);
		run.click(R.id.btnNew);
		assertEquals("Breakfast Bites,Gig Guide,Nineties Flashback,Vinyl Hour,Backstage Pass", rows(channels()));
		run.click(R.id.btnAZ);
		assertEquals(AZ, rows(channels()));
		// a tap below the headers opens the channel at that place, in any section
		tap(channels(), 11);
		assertEquals("Nineties Flashback", text(R.id.txtPodcastsDetailTitle));
		back();
		tap(channels(), 5);
		assertEquals("Breakfast Bites", text(R.id.txtPodcastsDetailTitle));
		back();
		run.click(R.id.btnFavourites);
		// Signed out, the Favourites tab shows the login prompt instead of the add-favourites
		// hint.
		assertTrue(shown(R.id.lytLogin));
		assertFalse(shown(R.id.lytAddFavourites));
		// signing in from the prompt comes back to the tab without it: no favourites yet, so the hint
		int id = run.register("later@example.com", "pw2");
		run.click(R.id.btnSignIn);
		run.waitFor(LoginActivity.class, 5000);
		run.type(R.id.edtEmailAddress, "later@example.com");
		run.type(R.id.edtPassword, "pw2");
		run.click(R.id.btnSignIn);
		// Signing in must return to the same PodcastsActivity instance, and the init feed must
		// then hold the new user id.
		assertEquals(a, run.waitFor(PodcastsActivity.class, 10000));
		assertEquals(id, AppRun.app().initFeed.userId);
		assertFalse(shown(R.id.lytLogin));
		assertTrue(shown(R.id.lytAddFavourites));
	}

	@Test
	public void searchFiltersAtEachKeystrokeByTitleOrCategory() throws Exception {
		open(false);
		run.click(R.id.btnAZ);
		EditText search = (EditText) a.findViewById(R.id.edtSearchString);
		// Matching ignores case and looks at the title or the category. After "m", Backstage Pass
		// and Gig Guide are gone; after "mUS", only "mus" matches, which no remaining title
		// contains, so the category decides.
		search.append("m");
		assertEquals("#A,Album Stories,#B,Big Quiz Night,Breakfast Bites,#C,Chart Rewind,#N,Nineties Flashback,#V,Vinyl Hour", rows(channels()));
		search.append("US");
		assertEquals("#A,Album Stories,#C,Chart Rewind,#N,Nineties Flashback,#V,Vinyl Hour", rows(channels()));
		search.setText("B");
		assertEquals("#A,Album Stories,#B,Backstage Pass,Big Quiz Night,Breakfast Bites,#N,Nineties Flashback", rows(channels()));
		// Position 4 in the filtered list is Big Quiz Night, so a tap follows the filtered list.
		tap(channels(), 4);
		assertEquals("Big Quiz Night", text(R.id.txtPodcastsDetailTitle));
		back();
		// another tab and back to A-Z shows the whole list again, and taps follow it
		run.click(R.id.btnTopPicks);
		run.click(R.id.btnAZ);
		assertEquals(AZ, rows(channels()));
		tap(channels(), 7);
		assertEquals("Chart Rewind", text(R.id.txtPodcastsDetailTitle));
		back();
		// The field still held "B" through the tab change; clearing it must also leave the full
		// list.
		search.setText("");
		assertEquals(AZ, rows(channels()));
	}

	@Test
	public void channelShowsDetailThenEpisodePagesUntilNoMore() throws Exception {
		open(false);
		tap(channels(), 0);
		// Tapping a channel moves to page 1, the channel detail.
		assertEquals(1, page());
		assertEquals("Nineties Flashback", text(R.id.txtPodcastsDetailTitle));
		assertEquals(a.getString(R.string.podcast_genre_text) + " Music", text(R.id.txtPodcastsDetailGenre));
		// Signed out, neither favourite button shows.
		assertFalse(shown(R.id.btnPodcastsDetailAddFavourite) || shown(R.id.btnPodcastsDetailRemoveFavourite));
		assertTrue(run.device.runUntil(() -> ((ImageView) a.findViewById(R.id.imgPodcastsDetailLogo)).getDrawable() != null, 10000));
		// page 1 and the loading row; each scroll to the end appends the next page, the last page ends the list
		assertEquals("11,21,25", scrollToEnd());
		// Episodes run newest first, from Episode 25 down to Episode 1.
		assertTrue(rows(episodes()).matches("Episode 25: [^,]*,Episode 24: .*,Episode 1: [^,]*"));
		assertTrue(asked("/11/0/1") && asked("/11/0/2") && asked("/11/0/3"));
		// Once the list has ended, no fourth page is asked for.
		assertFalse(asked("/11/0/4"));
		// a channel whose first page says no more pages still asks for page 2, which ends the list
		run.click(R.id.btnPodcasts);
		tap(channels(), 2);
		assertEquals("Album Stories", text(R.id.txtPodcastsDetailTitle));
		// Six episodes plus the loading row come first; page 2 adds nothing and the row goes.
		assertEquals("7,6", scrollToEnd());
		assertTrue(asked("/13/0/2"));
		assertFalse(asked("/13/0/3"));
	}

	/**
	 * Opens the episode at position, then presses Play. checkActivities(true) makes Robolectric
	 * refuse to start an intent no activity resolves, and when player is true a resolver is
	 * registered for the audio/mpeg view intent of the episode's guid (an empty Uri when the guid
	 * is null). Returns the started intent, or null when nothing was started.
	 */
	private Intent play(int position, boolean player) {
		tap(episodes(), position);
		PodcastItem episode = (PodcastItem) episodes().getAdapter().getItem(position);
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(episode.guid == null ? "" : episode.guid), "audio/mpeg");
		if (player) {
			ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			info.activityInfo.packageName = "player.app";
			info.activityInfo.name = "player.app.Play";
			shadowOf(a.getPackageManager()).addResolveInfoForIntent(view, info);
		}
		// The listen count before Play, so the wait below can see a new listen arrive.
		int listens = run.server.listens().size();
		a.findViewById(R.id.btnPodcastPlay).performClick();
		ShadowActivity.IntentForResult started = shadowOf(a).peekNextStartedActivityForResult();
		// the listen reply has been shown once the one-shot feed has let go of its observer
		assertTrue(run.device.runUntil(() -> run.server.listens().size() > listens && AppRun.app().podcastFeed.countObservers() == 0, 10000));
		run.device.run(100);
		// The listen reported last must be for the episode that was played.
		assertEquals(episode.id, run.server.lastListen().episodeId);
		return started == null ? null : started.intent;
	}

	@Test
	public void episodePlaysInAnOutsidePlayerAndTheListenIsReported() throws Exception {
		open(false);
		// the radio playing, as the player's Play would start it
		AppRun.app().currentStation = AppRun.app().initFeed.getStation("ab9");
		AppRun.app().startStreaming();
		assertTrue(run.device.runUntil(() -> AppRun.app().isPlaying(), 10000));
		tap(channels(), 0);
		// Selecting row 9 of the first page (10 episodes plus the loading row) loads page 2, which
		// makes 21 rows.
		episodes().setSelection(9);
		assertTrue(run.device.runUntil(() -> episodes().getAdapter().getCount() == 21, 10000));
		// Position 12 holds episode 13, whose title shows in capitals on page 2.
		Intent started = play(12, true);
		assertEquals(2, page());
		assertTrue(text(R.id.txtPodcastTitle).matches("EPISODE 13: [A-Z -]+"));
		assertTrue(text(R.id.txtPodcastDescription).startsWith("Nineties Flashback on "));
		assertTrue(run.device.runUntil(() -> ((ImageView) a.findViewById(R.id.imgPodcastLogo)).getDrawable() != null, 10000));
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(run.server.baseUrl() + "audio/1113.mp3", started.getDataString());
		assertEquals("audio/mpeg", started.getType());
		// Handing the episode to the outside player stops the radio stream.
		assertFalse(AppRun.app().isPlaying());
		assertFalse(ShadowToast.showedToast(a.getString(R.string.podcast_no_player_text)));
		// the listen reply is page 1 again, and paging on from it repeats no episode
		back();
		// Back on page 1 after the listen reply, paging must run 11, 21, 25 again, with no extra
		// rows from repeated episodes.
		assertEquals("11,21,25", scrollToEnd());
	}

	@Test
	public void playToastsWhenTheEpisodeHasNoAudioOrNoPlayerIsThere() throws Exception {
		open(false);
		run.click(R.id.btnNew);
		tap(channels(), 1);
		assertEquals("Gig Guide", text(R.id.txtPodcastsDetailTitle));
		// Even with a player registered, an episode with no audio starts nothing and shows the
		// no-audio toast.
		assertNull(play(3, true));
		assertTrue(ShadowToast.showedToast(a.getString(R.string.podcast_no_audio_text)));
		back();
		// With no resolver registered, nothing starts and the no-player toast shows.
		assertNull(play(0, false));
		assertTrue(ShadowToast.showedToast(a.getString(R.string.podcast_no_player_text)));
	}

	@Test
	public void favouriteAddedAndRemovedOnTheServerShowsInFavourites() throws Exception {
		open(true);
		run.click(R.id.btnFavourites);
		assertTrue(shown(R.id.lytAddFavourites));
		assertFalse(shown(R.id.lytLogin));
		run.click(R.id.btnTopPicks);
		tap(channels(), 0);
		run.click(R.id.btnPodcastsDetailAddFavourite);
		assertTrue(run.device.runUntil(this::idle, 10000));
		// The server's favourites for the user must be exactly channel 11 after adding.
		assertEquals(Arrays.asList(11), run.server.favourites(user));
		assertTrue(shown(R.id.btnPodcastsDetailRemoveFavourite) && !shown(R.id.btnPodcastsDetailAddFavourite));
		run.click(R.id.btnPodcasts);
		run.click(R.id.btnFavourites);
		assertFalse(shown(R.id.lytAddFavourites));
		assertEquals("Nineties Flashback", rows(channels()));
		// A favourite row pads its new-episode count with one space on each side.
		assertEquals(" 1 ", ((TextView) channels().getChildAt(0).findViewById(R.id.txtNewPodcasts)).getText().toString());
		tap(channels(), 0);
		run.click(R.id.btnPodcastsDetailRemoveFavourite);
		assertTrue(run.device.runUntil(this::idle, 10000));
		assertTrue(run.server.favourites(user).isEmpty());
		run.click(R.id.btnPodcasts);
		// Once the last favourite is removed, the list is empty and the add-favourites hint shows
		// again.
		assertEquals(0, channels().getAdapter().getCount());
		assertTrue(shown(R.id.lytAddFavourites));
	}

	@Test
	public void backAndPodcastsButtonStepBackThroughThePages() throws Exception {
		open(false);
		tap(channels(), 0);
		tap(episodes(), 0);
		assertEquals(2, page());
		// Page 2 shows btnBack and hides btnPodcasts; page 1 shows the reverse.
		assertTrue(shown(R.id.btnBack) && !shown(R.id.btnPodcasts));
		back();
		assertEquals(1, page());
		assertTrue(shown(R.id.btnPodcasts) && !shown(R.id.btnBack));
		tap(episodes(), 0);
		run.click(R.id.btnBack);
		assertEquals(1, page());
		run.click(R.id.btnPodcasts);
		assertEquals(0, page());
		// On page 0, btnBack shows again. A second Back there finishes the activity, and the
		// player comes back.
		assertTrue(shown(R.id.btnBack));
		tap(channels(), 0);
		back();
		assertEquals(0, page());
		back();
		assertTrue(a.isFinishing());
		run.waitFor(PlayerActivity.class, 5000);
	}
}
