/*
 * Tests browsing the grid: picking a category, moving between pages, refreshing, and the video
 * background list. A test can set the page size in the Cocos2dxPrefsFile preferences before
 * launch, since onCreate reads it once. waitForPage compares the grid's live names in order, and
 * on a timeout it reports what was shown and the last toast.
 */
package org.Calmevan.LLPractice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class BrowseTest extends AppTest {
	/**
	 * The preferences that onCreate reads Count_In_Single_Page from; a value set here must be
	 * committed before launch.
	 */
	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
	}

	void waitForPage(List<String> lives) {
		try {
			waitFor(() -> names(grid()).equals(lives));
		} catch (AssertionError e) {
			// Rethrown with the grid contents and the last toast, which says more than a bare
			// timeout.
			throw new AssertionError("grid shows " + names(grid()) + " toast " + toast());
		}
	}

	String pagecount() {
		return ((EditText) app.findViewById(R.id.Pagecount)).getText().toString();
	}

	@Test
	public void pickingACategoryShowsItsLivesAndSendsTheEvent() {
		launch();
		pick("REMIX");
		waitForPage(List.of("Neon Rain", "Paper Moon", "Night Drive"));
		// The event is logged as the category, action, label and value joined by "|".
		assertTrue(events().contains("Navigation|NAVI!|Catagory:REMIX|0"));
	}

	@Test
	public void pagesGoForwardBackAndSkipWithinTheirRange() {
		// Four per page: the six lives of this category fill page 1 with four and page 2 with two.
		prefs().edit().putInt("Count_In_Single_Page", 4).commit();
		launch();
		pick("最新");
		List<String> first = List.of("Starlight Parade", "Paper Moon", "Neon Rain", "Blue Orbit");
		List<String> second = List.of("Sunrise Step", "Night Drive");
		waitForPage(first);
		click(R.id.NextPage);
		waitForPage(second);
		assertEquals("2", pagecount());
		click(R.id.NextPage);
		// No wait is needed, because the page bounds are checked on the tap and answered with a
		// toast at once.
		assertEquals(string(R.string.err_lastpage), toast());
		click(R.id.LastPage);
		waitForPage(first);
		click(R.id.LastPage);
		assertEquals(string(R.string.err_firstpage), toast());
		((EditText) app.findViewById(R.id.Pagecount)).setText("3");
		click(R.id.Skip);
		assertEquals(string(R.string.err_page_outofrange), toast());
		((EditText) app.findViewById(R.id.Pagecount)).setText("0");
		click(R.id.Skip);
		assertEquals(string(R.string.err_page_outofrange), toast());
		((EditText) app.findViewById(R.id.Pagecount)).setText("2");
		click(R.id.Skip);
		waitForPage(second);
		// Emptying the shown list first proves that Refresh fetches the page again rather than
		// redrawing the old one.
		app.rtnliveinfo = new ArrayList<>();
		app.llphandler.refreshUI();
		click(R.id.Refresh);
		waitForPage(second);
		// a page the service answers with an error status
		String api = Helpers.LinkHelper.API_getlivelist;
		// The list URL is a static field, so it is restored in finally for the tests that follow.
		Helpers.LinkHelper.API_getlivelist = "https://m.api.example/API/nolist?";
		try {
			click(R.id.Refresh);
			waitForToast(string(R.string.generic_fail));
		} finally {
			Helpers.LinkHelper.API_getlivelist = api;
		}
	}

	@Test
	public void videoBackgroundLivesAreScannedKeptAndPaged() {
		// One live per page, so the two scanned lives sit on pages 1 and 2.
		prefs().edit().putInt("Count_In_Single_Page", 1).commit();
		launch();
		click(R.id.VideoBG);
		waitForPage(List.of("Neon Rain"));
		// The scan is kept in VideoBGs.json and holds only lives with a video background.
		String kept = Helpers.StorageHelper.parse_liveinfo_JSON(Helpers.StorageHelper.local_readliveinfo("VideoBGs.json")).toString();
		assertTrue(kept, kept.contains("Neon Rain") && kept.contains("Blue Orbit") && !kept.contains("Sunrise Step"));
		click(R.id.NextPage);
		waitForPage(List.of("Blue Orbit"));
		click(R.id.NextPage);
		assertEquals(string(R.string.err_lastpage), toast());

		// Refresh keeps a scan younger than a week, and scans again when it is older
		long dayAgo = System.currentTimeMillis() - 24 * 3600 * 1000L;
		// A stamp a day old: Refresh keeps the stored scan, leaves the stamp unchanged and stays
		// on page 2.
		prefs().edit().putLong("Cooldown_VideoBG", dayAgo).commit();
		click(R.id.Refresh);
		waitForPage(List.of("Blue Orbit"));
		assertEquals(dayAgo, prefs().getLong("Cooldown_VideoBG", 0));
		long weekAgo = System.currentTimeMillis() - 8 * 24 * 3600 * 1000L;
		// Both the stamp and the file's time are made old; a later stamp shows that a new scan
		// ran, and the page stays at 2.
		prefs().edit().putLong("Cooldown_VideoBG", weekAgo).commit();
		new File(app.getFilesDir(), "VideoBGs.json").setLastModified(0);
		click(R.id.Refresh);
		waitFor(() -> prefs().getLong("Cooldown_VideoBG", 0) > weekAgo);
		waitForPage(List.of("Blue Orbit"));
	}
}
