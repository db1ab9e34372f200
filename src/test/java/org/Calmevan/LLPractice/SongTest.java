/*
 * Covers the song dialog opened from a grid tile: its description, member-only lives, the advanced
 * options, downloading and starting a game, favourites and likes, and clearing a live's files.
 * Helpers open the advanced dialog, press start and accept the download prompt, and join what the
 * native helper logged, which shows the arguments a game was started with. Files are checked in
 * the app's files directory, where downloads land, and the beatmap is read back through AESUtils
 * because it is stored encrypted.
 */
package org.Calmevan.LLPractice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cocos2dx.lib.OfflineVideoViewHolder;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.github.kevinsawicki.http.HttpRequest;

public class SongTest extends AppTest {
	@Before
	public void musicPlaysOnThisHost() {
		// Gives every media source a length of 1000 ms and no preparation delay, so the music can
		// be prepared under Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	File file(String name) {
		return new File(app.getFilesDir(), name);
	}

	/**
	 * Joins every message logged under nativehelper, one per line, so a test can search them and
	 * print them when it fails.
	 */
	static String nativeLog() {
		StringBuilder s = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("nativehelper"))
			s.append(item.msg).append('\n');
		return s.toString();
	}

	/** Start in the song dialog, then OK when it asks to download. */
	static void startAndAcceptDownload(Dialog song) {
		click(song.findViewById(R.id.DOWN_START));
		// The download prompt is the newest alert dialog, and its positive button accepts.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		click(ask.getButton(AlertDialog.BUTTON_POSITIVE));
	}

	static Dialog advanced(Dialog song) {
		click(song.findViewById(R.id.Advanced));
		// Waits for the game-mode spinner, which only the advanced dialog holds.
		return dialogWith(R.id.GameMode);
	}

	@Test
	public void songDialogShowsTheLiveAndItsPlayCountRises() {
		launch();
		// Reads the count before opening, because opening the live adds one play.
		int clicks = ((liveinfo) grid().getAdapter().getItem(0)).click_count;
		Dialog song = open(null, "Sunrise Step");
		String text = ((TextView) song.findViewById(R.id.Description)).getText().toString();
		// The description starts with the name and then one star for each level, nine here.
		assertTrue(text, text.startsWith(string(R.string.songname) + "Sunrise Step" + string(R.string.level) + "☆".repeat(9) + "\n"));
		assertTrue(text, text.contains("Aurora Band") && text.contains("2016-03-01 10:00") && text.contains("A bright warm-up map"));
		// This live has no video, so the unsupported-video note follows the play count.
		assertTrue(text, text.contains(string(R.string.playcount) + (clicks + 1) + "\n" + string(R.string.not_support_video)));
	}

	@Test
	public void memberOnlyLiveNeedsALogin() {
		launch();
		pick("REMIX");
		waitFor(() -> names(grid()).contains("Paper Moon"));
		tap(grid(), "Paper Moon");
		// A member-only live gives the not-logged-in toast and no dialog.
		assertEquals(string(R.string.err_notlogin), toast());
		loginAs("carol", "moonlit3");
		Dialog song = open(null, "Paper Moon");
		assertTrue(((TextView) song.findViewById(R.id.Description)).getText().toString().contains("Lantern"));
	}

	@Test
	public void autoPlayFromLevel11AndVideoOnlyWhereSupported() {
		launch();
		CheckBox auto = (CheckBox) advanced(open(null, "Sunrise Step")).findViewById(R.id.EnableAuto);
		// For the first live, auto play cannot be clicked and the video box is disabled; the
		// CLASSIC live allows both.
		assertFalse(auto.isClickable());
		assertFalse(((CheckBox) dialog().findViewById(R.id.EnableVideoBG)).isEnabled());
		Dialog advanced = advanced(open("CLASSIC", "Blue Orbit"));
		assertTrue(advanced.findViewById(R.id.EnableAuto).isClickable());
		assertTrue(advanced.findViewById(R.id.EnableVideoBG).isEnabled());
	}

	@Test
	public void downloadKeepsTheFilesAndPlaysInTheChosenMode() throws Exception {
		onWifi();
		launch();
		Dialog song = open("CLASSIC", "Blue Orbit");
		Dialog advanced = advanced(song);
		Spinner mode = (Spinner) advanced.findViewById(R.id.GameMode);
		// Spinner index 3 selects night mode.
		mode.setSelection(3);
		waitFor(() -> ShowSongInfoDialog.gamemode == ShowSongInfoDialog.MODE_NIGHT);
		click(advanced.findViewById(R.id.EnableAuto));
		// another mode keeps auto while its box stays checked
		mode.setSelection(2);
		// The auto flag is added to the mode value, so it stays through a mode change while its
		// box is checked.
		waitFor(() -> ShowSongInfoDialog.gamemode == ShowSongInfoDialog.MODE_RANDOM_NEW + ShowSongInfoDialog.MODE_AUTO);
		mode.setSelection(3);
		waitFor(() -> ShowSongInfoDialog.gamemode == ShowSongInfoDialog.MODE_NIGHT + ShowSongInfoDialog.MODE_AUTO);
		startAndAcceptDownload(song);
		waitFor(() -> LLPractice.gameisrunning);
		// The native log shows the live, files and mode the game started with; night plus auto is
		// passed as 12.
		assertTrue(nativeLog(), nativeLog().contains("live=LIVE0002 path=" + app.getFilesDir().getPath()
				+ " music=music2.wav map=map2.json gamemode=12"));
		assertTrue(file("music2.wav").length() > 0);
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		// With inJustDecodeBounds only the size is read: the background is stored at 1080 by 720.
		BitmapFactory.decodeFile(file("bg2.png").getPath(), bounds);
		assertEquals(1080, bounds.outWidth);
		assertEquals(720, bounds.outHeight);
		String map = file("map2.json").getPath();
		// The stored beatmap has no plain notes key; decrypting it with the key derived from its
		// path gives JSON with a bpm of 140.
		assertFalse(new String(Files.readAllBytes(file("map2.json").toPath())).contains("notes"));
		assertEquals(140, new JSONObject(new String(AESUtils.decryptfromFile(AESUtils.getSecretKey(map), map))).getInt("bpm"));
		// The downloaded live is also recorded in Downloads.json.
		assertEquals("LIVE0002", Helpers.StorageHelper.local_readliveinfo("Downloads.json").get(0).live_id);
	}

	@Test
	public void downloadNeedsWifiOrMobileData() {
		launch();
		startAndAcceptDownload(open(null, "Sunrise Step"));
		// With neither Wi-Fi nor mobile data allowed, the download is refused before any file is
		// written.
		assertEquals(string(R.string.err_download_no_wifi), toast());
		assertFalse(file("music1.wav").exists());
	}

	@Test
	public void playFetchesTheVideoAndAnUnreadableBeatmapAgain() throws Exception {
		onWifi();
		launch();
		startAndAcceptDownload(open("CLASSIC", "Blue Orbit"));
		waitFor(() -> LLPractice.gameisrunning);
		// Resets the flag, so the wait below only passes on a new game start.
		LLPractice.gameisrunning = false;
		// Overwrites the beatmap with bytes that are not encrypted JSON, which the next play must
		// fetch again.
		try (FileOutputStream broken = new FileOutputStream(file("map2.json"))) {
			broken.write("not a beatmap".getBytes());
		}
		Dialog song = open("CLASSIC", "Blue Orbit");
		click(advanced(song).findViewById(R.id.EnableVideoBG));
		click(song.findViewById(R.id.DOWN_START));
		waitFor(() -> LLPractice.gameisrunning);
		String map = file("map2.json").getPath();
		// The beatmap is readable again, and the video was fetched because the video background
		// was turned on.
		assertNotNull(new JSONObject(new String(AESUtils.decryptfromFile(AESUtils.getSecretKey(map), map))));
		assertTrue(file("orbitclip.mp4").length() > 0);
		assertTrue(OfflineVideoViewHolder.ready());
		assertNotNull(app.getWindow().getDecorView().findViewWithTag("GameSurface"));
		// Starting a game records a Game event that names the live.
		assertTrue(events().contains("Game|live!|lv:LIVE0002|0"));
	}

	@Test
	public void favouriteAddsAndLikesOnceOnly() throws Exception {
		launch();
		loginAs("alice", "sunrise1");
		Button fav = (Button) open("REMIX", "Night Drive").findViewById(R.id.Favorate);
		// The button shows the favourite count in brackets; adding a favourite raises it by one,
		// and a second press only reports that it exists.
		assertEquals("收藏♥(0)", fav.getText().toString());
		click(fav);
		waitFor(() -> fav.getText().toString().equals("收藏♥(1)"));
		assertEquals(string(R.string.info_favorate), toast());
		LinkedHashMap<String, String> query = new LinkedHashMap<>();
		query.put("type", "favorite");
		String favourites = Helpers.NetHelper.Perform_Read_plain_text(
				Helpers.NetHelper.Perform_Request(query, Helpers.LinkHelper.API_getFavorites, "GET"));
		assertTrue(favourites, favourites.contains("LIVE0006"));
		click(fav);
		waitForToast(string(R.string.err_favorate_exists));
		assertEquals("收藏♥(1)", fav.getText().toString());

		// the network fails on the like that follows a favourite: the count stays, the app runs on
		List<Throwable> crashes = new CopyOnWriteArrayList<>();
		// Keeps the old handler to restore later; the new one collects uncaught exceptions from
		// background threads so they fail the assert and do not end the run.
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		// Fails only the likeLive request, so the favourite itself still reaches the service.
		HttpRequest.setConnectionFactory(new HttpRequest.ConnectionFactory() {
			public HttpURLConnection create(URL url) throws IOException {
				if (url.getPath().endsWith("likeLive"))
					throw new IOException("network down");
				return (HttpURLConnection) url.openConnection();
			}

			public HttpURLConnection create(URL url, Proxy proxy) throws IOException {
				return (HttpURLConnection) url.openConnection(proxy);
			}
		});
		try {
			Button other = (Button) open(null, "Neon Rain").findViewById(R.id.Favorate);
			String count = other.getText().toString();
			click(other);
			waitForToast(string(R.string.info_favorate));
			click(other);
			waitForToast(string(R.string.err_favorate_exists));
			// The count is unchanged and no thread crashed.
			assertEquals(count, other.getText().toString());
			assertEquals(List.of(), crashes);
		} finally {
			// Restores the default connection factory and the old handler, so later tests are not
			// affected.
			HttpRequest.setConnectionFactory(null);
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
	}

	@Test
	public void clearCacheDeletesTheFilesAndTheRecords() throws Exception {
		launch();
		for (String name : new String[] { "music1.wav", "bg1.png", "map1.json", "cover1.png" })
			assertTrue(file(name).createNewFile() || file(name).exists());
		// A second record that must survive, since clearing a live removes only its own entry from
		// both lists.
		liveinfo other = new liveinfo();
		other.live_id = "LIVE0006";
		other.live_name = "Night Drive";
		other.artist = "Lantern";
		other.Cover_filename = "cover6.png";
		java.util.ArrayList<liveinfo> list = new java.util.ArrayList<>();
		list.add((liveinfo) grid().getAdapter().getItem(0));
		list.add(other);
		Helpers.StorageHelper.local_storeliveinfo(Helpers.StorageHelper.parse_liveinfo_JSON(list), "Downloads.json");
		Helpers.StorageHelper.local_storeliveinfo(Helpers.StorageHelper.parse_liveinfo_JSON(list), "Favorite.json");
		// Clearing the cache deletes the live's four files and drops its record from
		// Downloads.json and Favorite.json.
		click(open(null, "Sunrise Step").findViewById(R.id.ClearCache));
		assertEquals(string(R.string.delete_song), toast());
		for (String name : new String[] { "music1.wav", "bg1.png", "map1.json", "cover1.png" })
			assertFalse(name, file(name).exists());
		for (String kept : new String[] { "Downloads.json", "Favorite.json" }) {
			java.util.ArrayList<liveinfo> left = Helpers.StorageHelper.local_readliveinfo(kept);
			assertEquals(1, left.size());
			assertEquals("LIVE0006", left.get(0).live_id);
		}
	}
}
