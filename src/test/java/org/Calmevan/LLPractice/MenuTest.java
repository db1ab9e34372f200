/*
 * Drives each entry of the navigation list and checks what it opens: keyword search and the
 * keyword list, favourites with login and deletion, the kept downloads, the settings dialog, the
 * website intent, the message form and the FAQ. menu taps an entry by position and then idles the
 * main looper, so dialogs and toasts exist before the test looks for them. results finds the
 * result grid in the shown dialog and waits for its adapter. The tests use the launch, login and
 * dialog helpers of AppTest and the data the local API server serves.
 */
package org.Calmevan.LLPractice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class MenuTest extends AppTest {
	/**
	 * Builds the row view for the position and passes it to performItemClick, as a real tap would;
	 * the tests use 0 for search, 1 favourites, 2 downloads, 3 settings, 4 the website, 5 the
	 * message form and 6 the FAQ.
	 */
	void menu(int position) {
		ListView nav = (ListView) app.findViewById(R.id.Nav_Container);
		nav.performItemClick(nav.getAdapter().getView(position, null, nav), position, position);
		// Runs the work the click posted to the main thread, so its dialog or toast is shown
		// before the caller reads it.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	static GridView results() {
		GridView grid = (GridView) dialogWith(R.id.SearchResults).findViewById(R.id.SearchResults);
		// The adapter is set only after the results load, so reading the grid earlier would find
		// no items.
		waitFor(() -> grid.getAdapter() != null);
		return grid;
	}

	/**
	 * Calls the listener's start and stop around setProgress, so code in either tracking callback
	 * runs as it would on a real drag.
	 */
	static void drag(SeekBar bar, int progress) {
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(bar);
		bar.setProgress(progress);
		listener.onStopTrackingTouch(bar);
	}

	@Test
	public void searchByKeywordAndFromTheKeywordList() {
		launch();
		menu(0);
		Dialog search = dialogWith(R.id.SearchContent);
		((EditText) search.findViewById(R.id.SearchContent)).setText("orbit");
		click(search.findViewById(R.id.BeginSearch));
		GridView found = results();
		// The lower-case keyword matches exactly one title.
		assertEquals(List.of("Blue Orbit"), names(found));
		Dialog resultDialog = dialogWith(R.id.SearchResults);
		tap(found, "Blue Orbit");
		dialogWith(R.id.Description, "Blue Orbit");
		// Choosing a result must close the result dialog and open that live's description.
		assertFalse(resultDialog.isShowing());

		menu(0);
		click(dialogWith(R.id.LLKeys).findViewById(R.id.LLKeys));
		// The keyword dialog has no id on its list, so the list is read as the first child of the
		// content view.
		ListView keys = (ListView) ((ViewGroup) dialog().findViewById(android.R.id.content)).getChildAt(0);
		List<String> words = new ArrayList<>();
		for (int i = 0; i < keys.getCount(); i++)
			words.add((String) keys.getItemAtPosition(i));
		assertEquals(List.of("Sunrise", "Orbit", "Moon", "Star", "Rain"), words);
		// Tapping the third keyword runs a search for it, which finds one live.
		keys.performItemClick(keys.getAdapter().getView(2, null, keys), 2, 2);
		assertEquals(List.of("Paper Moon"), names(results()));
	}

	@Test
	public void favouritesNeedALoginListOpenAndDelete() throws Exception {
		launch();
		menu(1);
		// Without a login, favourites give an error toast and no list.
		assertEquals(string(R.string.err_notlogin), toast());
		loginAs("bob", "orbit22");
		menu(1);
		tap(results(), "Sunrise Step");
		dialogWith(R.id.Description, "Sunrise Step");

		menu(1);
		GridView favourites = results();
		// A long press on the first favourite asks for confirmation, and the positive button
		// deletes it.
		favourites.getOnItemLongClickListener().onItemLongClick(favourites, null, 0, 0);
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
		waitForToast(string(R.string.del_favorate));
		assertEquals(0, favourites.getAdapter().getCount());
		LinkedHashMap<String, String> query = new LinkedHashMap<>();
		query.put("type", "favorite");
		// Checks the service as well: the favourites it returns for the logged-in user no longer
		// hold the deleted live's id.
		assertFalse(Helpers.NetHelper.Perform_Read_plain_text(Helpers.NetHelper.Perform_Request(query,
				Helpers.LinkHelper.API_getFavorites, "GET")).contains("LIVE0001"));
	}

	@Test
	public void downloadsListTheKeptLives() {
		launch();
		ArrayList<liveinfo> kept = new ArrayList<>();
		kept.add((liveinfo) grid().getAdapter().getItem(0));
		// Writes the first grid entry to Downloads.json in the app's own stored format, so the
		// downloads entry has one record to list.
		Helpers.StorageHelper.local_storeliveinfo(Helpers.StorageHelper.parse_liveinfo_JSON(kept), "Downloads.json");
		menu(2);
		GridView downloads = results();
		assertEquals(List.of("Sunrise Step"), names(downloads));
		tap(downloads, "Sunrise Step");
		dialogWith(R.id.Description, "Sunrise Step");
	}

	@Test
	public void settingsOkSavesAndTheNextPageHasTheNewSize() {
		launch();
		SharedPreferences prefs = app.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
		menu(3);
		Dialog settings = dialogWith(R.id.OKSetting);
		drag((SeekBar) settings.findViewById(R.id.Timingadapterbar), 60);
		drag((SeekBar) settings.findViewById(R.id.Countinsinglepage), 50);
		click(settings.findViewById(R.id.EnableMobileNetwork));
		click(settings.findViewById(R.id.CancelSetting));
		// Cancel discards the drags: nothing is written and the page size stays at 8.
		assertFalse(prefs.contains("Count_In_Single_Page"));
		assertEquals(8, LLPractice.SongCount_in_single_page);

		menu(3);
		settings = dialogWith(R.id.OKSetting);
		drag((SeekBar) settings.findViewById(R.id.Timingadapterbar), 60);
		drag((SeekBar) settings.findViewById(R.id.Countinsinglepage), 17);
		click(settings.findViewById(R.id.EnableMobileNetwork));
		click(settings.findViewById(R.id.customportrait));
		// Empties the grid's list, so the count of 4 seen after picking a category must come from
		// a new fetch that uses the saved size.
		app.rtnliveinfo = new ArrayList<>();
		click(settings.findViewById(R.id.OKSetting));
		// The dialog saves converted values, not slider positions: position 60 is stored as 16 and
		// position 17 as a page size of 4.
		assertEquals(16, prefs.getInt("Timing", 0));
		assertEquals(4, prefs.getInt("Count_In_Single_Page", 0));
		assertTrue(prefs.getBoolean("EnableMobile", false) && prefs.getBoolean("CustomPortrait", false));
		assertTrue(LLPractice.EnableMobile);
		assertEquals(0, grid().getCount());
		pick("最新");
		waitFor(() -> grid().getCount() == 4);
	}

	@Test
	public void websiteOpensThePortal() {
		launch();
		menu(4);
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://m.portal.example", view.getDataString());
	}

	@Test
	public void messageToTheDeveloperIsCheckedThenSent() {
		launch();
		menu(5);
		Dialog d = dialogWith(R.id.messagetome_body);
		EditText body = (EditText) d.findViewById(R.id.messagetome_body);
		// An empty body gets the contact prompt as a toast, a 201-character body the too-long
		// error, and only a valid body is sent.
		click(d.findViewById(R.id.SendMessage));
		assertEquals(string(R.string.title_contact_dev), toast());
		body.setText("x".repeat(201));
		click(d.findViewById(R.id.SendMessage));
		assertEquals(string(R.string.err_msg_too_long), toast());
		body.setText("Please add a mirror mode");
		click(d.findViewById(R.id.SendMessage));
		assertEquals("Sent", toast());
		// The sent message is recorded as a bar-separated event, with the body before a trailing
		// 0.
		assertTrue(events().toString(), events().stream().anyMatch(e -> e.startsWith("MessagetoDev|Question ")
				&& e.endsWith("|Please add a mirror mode|0")));
	}

	@Test
	public void faqShowsTheServicesText() {
		launch();
		menu(6);
		// The FAQ text arrives after the dialog opens, so the test waits until a ScrollView is the
		// dialog's content.
		waitFor(() -> dialog().findViewById(android.R.id.content) != null
				&& ((ViewGroup) dialog().findViewById(android.R.id.content)).getChildAt(0) instanceof ScrollView);
		ScrollView faq = (ScrollView) ((ViewGroup) dialog().findViewById(android.R.id.content)).getChildAt(0);
		String text = ((TextView) faq.getChildAt(0)).getText().toString();
		assertTrue(text, text.startsWith("Q: How do I play a live?\nA: Tap its cover"));
	}
}
