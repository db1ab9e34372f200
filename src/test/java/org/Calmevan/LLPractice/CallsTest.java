/*
 * Tests paths driven by calls rather than by the main grid: the update messages of UpdateHandler,
 * the offline video background, LoginUtils.requesttest and AnalActions.genStatistics. send posts
 * one message to UpdateHandler.Update and waits until the handler has taken it, so each test can
 * check the result right after. The update tests write update.apk in the files directory
 * themselves and follow it through the copy, UpdateProvider and the install intent.
 */
package org.Calmevan.LLPractice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.cocos2dx.lib.OfflineVideoViewHolder;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

public class CallsTest extends AppTest {
	static void send(int what) {
		UpdateHandler.Update.obtainMessage(what).sendToTarget();
		// hasMessages turns false once the looper has taken the message, so the handler has run
		// when this returns.
		waitFor(() -> !UpdateHandler.Update.hasMessages(what));
	}

	@Test
	public void updateCompleteCopiesTheApkAndStartsTheInstaller() throws Exception {
		launch();
		send(UpdateHandler.START);
		assertTrue(dialog() instanceof ProgressDialog && dialog().isShowing());
		// A few bytes are enough; the test only checks that they arrive unchanged through the
		// content URI.
		try (FileOutputStream apk = new FileOutputStream(new File(app.getFilesDir(), "update.apk"))) {
			apk.write("apk bytes".getBytes());
		}
		send(UpdateHandler.COMPLETE);
		// After COMPLETE the download is gone from the files directory, no copy is left on
		// external storage, and FirstRun is set.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "update.apk").exists());
		assertFalse(new File(app.getFilesDir(), "update.apk").exists());
		assertTrue(app.getSharedPreferences("Runconf", Context.MODE_PRIVATE).getBoolean("FirstRun", false));
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
		// the installer reads the private copy through the granted content URI
		assertEquals("content", install.getData().getScheme());
		assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// Reading through the content resolver goes to UpdateProvider, which serves the copy in
		// the cache directory.
		try (InputStream apk = app.getContentResolver().openInputStream(install.getData())) {
			assertEquals("apk bytes", new String(apk.readAllBytes()));
		}
	}

	@Test
	public void updateWithoutTheFileIsCancelledAndInterruptShowsTheFailure() throws Exception {
		launch();
		send(UpdateHandler.START);
		// COMPLETE with no update.apk gives the cancelled toast.
		send(UpdateHandler.COMPLETE);
		assertEquals(string(R.string.err_download_canceled), toast());
		// a copy that fails keeps the download and starts no installer
		send(UpdateHandler.START);
		File download = new File(app.getFilesDir(), "update.apk");
		// A directory at the cache path makes the copy fail, because the file can't be written
		// there.
		assertTrue(download.createNewFile() && new File(app.getCacheDir(), "update.apk").mkdirs());
		send(UpdateHandler.COMPLETE);
		assertEquals(string(R.string.err_generic_fail), toast());
		assertTrue(download.exists());
		assertNull(shadowOf(app).getNextStartedActivity());
		send(UpdateHandler.INTERRUPT);
		assertEquals(string(R.string.err_nowifi), toast());
		// INTERRUPT shows the no-WiFi toast and an alert whose message is the generic failure.
		assertEquals(string(R.string.err_generic_fail), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void videoBackgroundPreparesPausesResumesAndEnds() {
		launch();
		liveinfo live = new liveinfo();
		// The file isn't created; the test only checks that the path reaches the video view.
		live.YoukuVideoBG = new File(app.getFilesDir(), "orbitclip.mp4").getPath();
		OfflineVideoViewHolder.prepare(live);
		assertTrue(OfflineVideoViewHolder.ready());
		VideoView view = OfflineVideoViewHolder.getVideoView();
		ShadowVideoView video = shadowOf(view);
		assertEquals(live.YoukuVideoBG, video.getVideoURIString());
		OfflineVideoViewHolder.resume();
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		OfflineVideoViewHolder.pause();
		assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
		// rewind leaves no state to check; terminate then stops the view and clears ready.
		OfflineVideoViewHolder.rewind();
		OfflineVideoViewHolder.terminate();
		assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());
		assertFalse(OfflineVideoViewHolder.ready());
	}

	@Test
	public void requesttestLogsTheMemberOnlyLive() {
		launch();
		loginAs("carol", "moonlit3");
		// Runs after login and logs the reply under the memberonly tag; the wait allows for the
		// reply to arrive later.
		LoginUtils.requesttest();
		waitFor(() -> !ShadowLog.getLogsForTag("memberonly").isEmpty());
		String reply = ShadowLog.getLogsForTag("memberonly").get(0).msg;
		assertTrue(reply, reply.contains("\"succeed\":true") && reply.contains("Paper Moon"));
	}

	@Test
	public void statisticsLabelForAScoreAndNone() {
		Score score = new Score();
		score.p = 120;
		score.gr = 30;
		score.gd = 4;
		score.bd = 2;
		score.ms = 1;
		score.score = 456789;
		// The fields appear in a fixed order as name=value pairs joined by commas, and an action
		// with no score gives empty text.
		assertEquals("p=120,gr=30,gd=4,bd=2,ms=1,sc=456789", AnalActions.genStatistics(AnalActions.Action_RESULTS, score));
		assertEquals("", AnalActions.genStatistics(AnalActions.Action_MUSIC_START, null));
	}
}
