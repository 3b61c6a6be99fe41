/*
 * Follows playback from a page's play link through CustomWeb, PlaylistLoader and SegmentsLoader
 * into PlayerActivity, and also checks DownloadFile. Each test runs against a fresh Site. The
 * helpers build on each other: tapPlay opens a page and follows its play link. play also checks
 * the wait dialog and returns the player intent. player builds PlayerActivity and waits until the
 * video length is known. The tests read LibVLC.getInstance to see which media and position the
 * player set.
 */
package com.seltelio.playse.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.seltelio.playse.R;

import java.io.File;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.videolan.libvlc.LibVLC;

/** From a page's play link through CustomWeb into PlayerActivity, and DownloadFile. */
@RunWith(RobolectricTestRunner.class)
public class PlayingTest {
	/**
	 * This video's streams and subtitles are served under the same path, for example VIDEO +
	 * /995.m3u8.
	 */
	static final String VIDEO = "http://www.svtplay.se/video/1";
	Site site;
	MainActivity main;
	WebView web;
	CustomWeb customWeb;

	@Before
	public void open() throws Exception {
		site = new Site();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		web = main.mwebview;
		customWeb = main.customWeb;
		// Waits for the first page, so later loads are not confused with it.
		Site.await(() -> customWeb.getCurrentPageUrl() != null);
	}

	@After
	public void close() {
		site.stop();
	}

	/** Opens page and taps its play link as the WebView would. */
	void tapPlay(String page) throws Exception {
		customWeb.loadPage(web, page);
		Site.await(() -> page.equals(customWeb.getCurrentPageUrl()));
		String data = shadowOf(web).getLastLoadDataWithBaseURL().data;
		// Cuts the first android?play= link out of the page HTML, up to its closing quote. It is
		// resolved against the page url as a tap in the WebView would send it.
		String link = data.substring(data.indexOf("android?play="));
		customWeb.shouldOverrideUrlLoading(web, new URL(new URL(page), link.substring(0, link.indexOf('"'))).toString());
	}

	/** Taps a play link to the playlist at path on the site, as a page's link would. */
	void tapPlaylist(String path) throws Exception {
		// The playlist address travels URL-encoded in the play parameter, so path may name any
		// playlist the test registers.
		customWeb.shouldOverrideUrlLoading(web, "http://www.svtplay.se/android?play="
				+ URLEncoder.encode("http://www.svtplay.se" + path, "UTF-8"));
	}

	/** Taps the play link on page and returns the intent that starts the player. */
	Intent play(String page) throws Exception {
		tapPlay(page);
		// The wait dialog must show while the playlist loads and be gone once the player intent
		// has started.
		assertTrue(customWeb.showingProgressDialog());
		Site.await(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertFalse(customWeb.showingProgressDialog());
		return shadowOf(main).getNextStartedActivity();
	}

	PlayerActivity player(Intent intent) {
		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
		// 34500 ms is the sum of the 995 playlist's segment lengths, so reaching it means
		// SegmentsLoader has reported.
		Site.await(() -> player.videoLength == 34500);
		return player;
	}

	String text(PlayerActivity player, int id) {
		return ((TextView) player.findViewById(id)).getText().toString();
	}

	@Test
	public void playLinkStartsThePlayerWithTheBestStreamNotAboveTheSetting() throws Exception {
		Intent intent = play(VIDEO);
		assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
		// At the 995000 b/s setting the 995 stream is chosen. Title, live flag, bandwidth and
		// subtitle text travel as extras.
		assertEquals(VIDEO + "/995.m3u8", intent.getDataString());
		assertEquals("Nyheter 16 december", intent.getStringExtra("itemTitle"));
		assertFalse(intent.getBooleanExtra("itemLive", true));
		assertEquals(995000, intent.getIntExtra("itemBandwidth", 0));
		assertTrue(intent.getStringExtra("itemSub").contains("<36>God morgon och välkommen\ntill nyheterna.\n"));
	}

	@Test
	public void liveChannelIsTitledByItsNameAndShowsLive() throws Exception {
		// A channel has no subtitles, so itemSub is empty rather than missing, and its title is
		// the channel name in capitals.
		Intent intent = play("http://www.svtplay.se/kanaler/kanal1");
		assertEquals("KANAL1", intent.getStringExtra("itemTitle"));
		assertTrue(intent.getBooleanExtra("itemLive", false));
		assertEquals("", intent.getStringExtra("itemSub"));

		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
		// Idling the main looper lets the player hand its media to LibVLC before getMrl is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://www.svtplay.se/play/kanaler/kanal1-995.m3u8", LibVLC.getInstance().getMrl());
		assertEquals("KANAL1", text(player, R.id.textTitle));
		assertEquals("Live", text(player, R.id.currentTime));
		assertEquals("Live", text(player, R.id.totalTime));

		customWeb.loadPage(web, VIDEO);
		Site.await(() -> VIDEO.equals(customWeb.getCurrentPageUrl()));
		// Tapping the same channel from another page must still title it by the channel, not by
		// that page.
		tapPlaylist("/play/kanaler/kanal1");
		Site.await(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals("KANAL1", shadowOf(main).getNextStartedActivity().getStringExtra("itemTitle"));
	}

	@Test
	public void playlistErrorsShowTheirDialogsAndALostConnectionRetries() throws Exception {
		// The three failures cover PlaylistLoader's errors: a 403 status, an HTML body without
		// #EXTM3U, and a lost connection. Each must show its own message and leave the wait dialog
		// closed.
		site.put("/403.m3u8", 403, "Forbidden").put("/page.m3u8", 200, "<html></html>").put("/lost.m3u8", 0, null);
		String[][] cases = {{"/403.m3u8", "Denna videon är inte tillgänglig utanför Sverige."},
				{"/page.m3u8", "Denna videon är inte tillgänglig på mobiltelefoner."},
				{"/lost.m3u8", "Anslutningen misslyckades. SVT Play går för tillfället inte att nå."}};
		for (String[] c : cases) {
			tapPlaylist(c[0]);
			Site.await(() -> !customWeb.showingProgressDialog());
			assertEquals(c[1], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		}
		// None of the failures may start the player.
		assertNull(shadowOf(main).peekNextStartedActivity());

		// Once the lost playlist has a real master body, retry must reach the player. Its relative
		// stream resolves against /lost.m3u8 at the site root, giving /995.m3u8 there.
		site.put("/lost.m3u8", 200, new String(Files.readAllBytes(new File("stubs/site/video/1/master.m3u8").toPath()), "UTF-8"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Site.await(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals("http://www.svtplay.se/995.m3u8", shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void streamChoiceTakesTheHighestNotAboveTheSettingElseTheLowest() throws Exception {
		// A single 560000 b/s stream, below the 995000 setting, is still chosen.
		site.put("/last.m3u8", 200, "#EXTM3U\n#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=560000\n560.m3u8\n");
		tapPlaylist("/last.m3u8");
		Site.await(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals(560000, shadowOf(main).getNextStartedActivity().getIntExtra("itemBandwidth", 0));

		// The list is unsorted. At 600000 the highest stream not above it is mid. At 200000 none
		// fits, so the lowest, low, is taken.
		customWeb.streamList = new ArrayList<PlayItem>(Arrays.asList(
				new PlayItem(1200000, "high", ""), new PlayItem(300000, "low", ""), new PlayItem(600000, "mid", "")));
		customWeb.setBandwidth(600000);
		assertEquals("mid", customWeb.getCorrectStream().url);
		customWeb.setBandwidth(200000);
		assertEquals("low", customWeb.getCorrectStream().url);
	}

	@Test
	public void playerLoadsTheSegmentsKeepsThePlaceAndResumesThere() throws Exception {
		Intent intent = play(VIDEO);
		PlayerActivity player = player(intent);
		LibVLC vlc = LibVLC.getInstance();
		assertEquals(VIDEO + "/995.m3u8", vlc.getMrl());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("00:34", text(player, R.id.totalTime));

		// Seeking to 17250 of 34500 ms is half the video, so LibVLC's position becomes 0.5.
		SeekBar seekBar = (SeekBar) player.findViewById(R.id.seekbar);
		player.onStartTrackingTouch(seekBar);
		seekBar.setProgress(17250);
		player.onStopTrackingTouch(seekBar);
		assertEquals(0.5f, vlc.getPosition(), 0.001f);
		// Leaving and reopening with the same intent must resume at the saved half-way point.
		player.onBackPressed();
		assertTrue(player.isFinishing());

		player(intent);
		assertEquals(0.5f, vlc.getPosition(), 0.001f);

		// A plain ACTION_VIEW intent with a media url must be passed to LibVLC as given.
		Robolectric.buildActivity(PlayerActivity.class, new Intent(Intent.ACTION_VIEW).setData(
				android.net.Uri.parse(VIDEO + "/clip.mp4"))).setup();
		assertEquals(VIDEO + "/clip.mp4", vlc.getMrl());
	}

	@Test
	public void playerControlsPauseResizeToggleSubtitlesHideAndEnd() throws Exception {
		ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, play(VIDEO)).setup();
		PlayerActivity player = controller.get();
		Site.await(() -> player.videoLength == 34500);
		LibVLC vlc = LibVLC.getInstance();

		// Each tap toggles between play and pause and swaps the icon to show the next action.
		ImageView playPause = (ImageView) player.findViewById(R.id.imagePlayPause);
		playPause.performClick();
		assertEquals(R.drawable.playn, shadowOf(playPause.getDrawable()).getCreatedFromResId());
		assertFalse(vlc.isPlaying());
		playPause.performClick();
		assertEquals(R.drawable.pausen, shadowOf(playPause.getDrawable()).getCreatedFromResId());

		SurfaceView surface = (SurfaceView) player.findViewById(R.id.player2_surface);
		player.setSurfaceSize(640, 480, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		ArrayList<String> sizes = new ArrayList<String>();
		// For a 640x480 video, the first size is read before any tap. The sixth tap gives 640x480,
		// and the seventh wraps back to 320 wide.
		for (int i = 0; i < 7; i++) {
			sizes.add(surface.getLayoutParams().width + "x" + surface.getLayoutParams().height);
			player.findViewById(R.id.imageResize).performClick();
		}
		assertEquals(Arrays.asList("320x240", "320x240", "626x470", "320x470", "320x180", "320x240", "640x480"), sizes);
		assertEquals(320, surface.getLayoutParams().width);

		// Turning to landscape must size the surface for the new screen, here 426 wide.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(426, surface.getLayoutParams().width);

		// A new 200x100 layout reaches PlayerLayout.onSizeChanged. The wait ends once the player
		// has resized the surface away from the marker width of 1.
		surface.getLayoutParams().width = 1;
		player.findViewById(R.id.PlayerLayout).layout(0, 0, 200, 100);
		Site.await(() -> surface.getLayoutParams().width != 1);

		player.findViewById(R.id.imageSubtitles).performClick();
		assertEquals(" Textning på ", text(player, R.id.infoView));

		// A tap on the surface hides the controls at the next position update, and a second tap
		// shows them again.
		View bottom = player.findViewById(R.id.playerUIbottom);
		player.findViewById(R.id.player2_surface).performClick();
		vlc.setPosition(0.1f);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, bottom.getVisibility());
		player.findViewById(R.id.player2_surface).performClick();
		vlc.setPosition(0.2f);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, bottom.getVisibility());

		// Reaching position 1, the end, must kill the app's own process. The killed list is
		// cleared first, so only this kill counts.
		ShadowProcess.clearKilledProcesses();
		vlc.setPosition(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void subtitlesShowTheParagraphAtThePlayingTimeInItsColour() throws Exception {
		// Appends a cue at 20 s after those in the test file, so a time past the other cues is
		// also checked.
		site.put("/video/1/subs.vtt", 200, new String(Files.readAllBytes(new File("stubs/site/video/1/subs.vtt").toPath()),
				"UTF-8") + "\n00:00:20.000 --> 00:00:21.000\n<32>Slut\n");
		PlayerActivity player = player(play(VIDEO));
		LibVLC vlc = LibVLC.getInstance();
		TextView row1 = (TextView) player.findViewById(R.id.subRow1);
		TextView row2 = (TextView) player.findViewById(R.id.subRow2);
		player.findViewById(R.id.imageSubtitles).performClick();

		// Each time plus 10 ms is divided by the 34500 ms length to get a LibVLC position. At 4500
		// ms no cue is active, so row 1 is hidden. Going back to 3000 ms must find the first cue
		// again.
		Object[][] times = {{2000, " God morgon och välkommen ", Color.rgb(0, 255, 255)}, {4500, null, 0},
				{6000, " Först till vädret: ", Color.YELLOW}, {13000, " Och sporten ", Color.GREEN},
				{20500, " Slut ", Color.GREEN}, {3000, " God morgon och välkommen ", Color.rgb(0, 255, 255)}};
		for (Object[] t : times) {
			vlc.setPosition(((Integer) t[0] + 10) / 34500f);
			shadowOf(Looper.getMainLooper()).idle();
			if (t[1] == null) {
				assertEquals(View.GONE, row1.getVisibility());
				continue;
			}
			assertEquals(View.VISIBLE, row1.getVisibility());
			assertEquals(t[1], row1.getText().toString());
			assertEquals(t[2], row1.getCurrentTextColor());
		}
		// The last time checked is inside the two-line first cue, so row 2 holds its second line.
		assertEquals(" till nyheterna. ", row2.getText().toString());

		player.findViewById(R.id.imageSubtitles).performClick();
		assertEquals(View.GONE, row1.getVisibility());
	}

	@Test
	public void segmentsLoaderSizesTheSegmentsAndSavesTheKey() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		// The callback fills got, and the waits poll got[3], the result.
		Object[] got = new Object[4];
		PlayerCallback callback = (segments, length, crypt, result) -> {
			got[0] = segments; got[1] = length; got[2] = crypt; got[3] = result;
		};
		new SegmentsLoader(callback, 800000, dir).execute(VIDEO + "/995.m3u8");
		Site.await(() -> got[3] != null);
		ArrayList<Segment> segments = (ArrayList<Segment>) got[0];
		// The three earlier segments add up to 3000000 bytes, which is 30 s at 800000 b/s. With
		// the last 4.5 s this gives the 34500 ms total.
		assertEquals(4, segments.size());
		assertEquals(34500L, got[1]);
		assertEquals("crypt.key", got[2]);
		assertEquals("0123456789abcdef", new String(Files.readAllBytes(new File(dir, "crypt.key").toPath()), "UTF-8"));
		Segment last = segments.get(3);
		assertEquals(3, last.id);
		assertEquals(4500, last.length);
		assertEquals(450000, last.size);
		assertEquals(3000000, last.startPosition);
		assertEquals(VIDEO + "/segment4_995.ts", last.url);

		got[3] = null;
		// A playlist without a key tag leaves cryptName empty and still succeeds.
		new SegmentsLoader(callback, 800000, dir).execute("http://www.svtplay.se/play/kanaler/kanal1-560.m3u8");
		Site.await(() -> got[3] != null);
		assertEquals("", got[2]);
		assertEquals(true, got[3]);

		got[3] = null;
		// An unreachable address must end with result false.
		new SegmentsLoader(callback, 800000, dir).execute("http://www.svtplay.se:81/995.m3u8");
		Site.await(() -> got[3] != null);
		assertEquals(false, got[3]);
	}

	@Test
	public void downloadSavesTheFileInPlaySEWithProgressOrReportsAnError() throws Exception {
		ArrayList<String> reports = new ArrayList<String>();
		DownloadFileCallback callback = new DownloadFileCallback() {
			public void downloadComplete() { reports.add("complete"); }
			public void downloadError() { reports.add("error"); }
			public void downloadProgress(long total, int percent) { reports.add(total + ":" + percent); }
		};
		// The file must be saved byte for byte under PlaySE in external storage, with a progress
		// report of its full length at 100 percent.
		new DownloadFile(callback, "subs.vtt").execute(VIDEO + "/subs.vtt");
		Site.await(() -> reports.contains("complete"));
		File saved = new File(Environment.getExternalStorageDirectory(), "PlaySE/subs.vtt");
		byte[] original = Files.readAllBytes(new File("stubs/site/video/1/subs.vtt").toPath());
		assertTrue(Arrays.equals(original, Files.readAllBytes(saved.toPath())));
		assertTrue(reports.contains(original.length + ":100"));

		reports.clear();
		// For this response only completion may be reported, with no progress entry.
		site.put("/chunked", -200, "data");
		new DownloadFile(callback, "chunked").execute("http://www.svtplay.se/chunked");
		Site.await(() -> reports.contains("complete"));
		assertEquals(Arrays.asList("complete"), reports);

		// An unreachable address must end in downloadError.
		new DownloadFile(callback, "none").execute("http://www.svtplay.se:81/none");
		Site.await(() -> reports.contains("error"));
	}
}
