/*
 * Base class for the Robolectric app tests. It starts the service through StandIn once per class,
 * resets LLPractice's static flags and the network before each test, and offers helpers that act
 * like a user. Almost every helper ends by idling the main looper or by calling waitFor, so
 * results posted by AsyncTasks and handlers reach the screen before the test checks it.
 * dialogWith, tap, pick and login find and operate dialogs and grids by what they show rather than
 * by their order.
 */
package org.Calmevan.LLPractice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.cocos2dx.cpp.MusicPlay;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * What every app test shares: the API stand-in, the launch of LLPractice and the waits a user
 * would sit through.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * Set by launch; the per-instance helpers need launch to have run first.
	 */
	LLPractice app;

	/**
	 * Runs once before any test in a subclass, so all tests of a class share the service.
	 */
	@BeforeClass
	public static void standIn() throws Exception {
		StandIn.start();
	}

	/**
	 * Statics outlive a test inside one JVM, so flags left set by one test would change the next.
	 * Tests start on a mobile network unless they call onWifi.
	 */
	@Before
	public void clearStatics() {
		LLPractice.Retrivingliveinfo = false;
		LLPractice.gameisrunning = false;
		MusicPlay.EnableMediaPlayer = false;
		network(ConnectivityManager.TYPE_MOBILE, "MOBILE");
	}

	/** Launches the main screen and waits for its first page of lives. */
	LLPractice launch() {
		app = Robolectric.buildActivity(LLPractice.class).setup().get();
		// Returns only once the grid shows at least one live, so the categories and the first page
		// have loaded.
		waitFor(() -> grid().getCount() > 0);
		return app;
	}

	static void waitFor(BooleanSupplier done) {
		// A 20-second limit; past it, the assertion fails the test with "timed out waiting".
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			// Idling runs pending main-thread work, such as AsyncTask onPostExecute, while the
			// sleep gives background threads time to run.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// One more idle flushes work posted by the step that made the condition true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void onWifi() {
		network(ConnectivityManager.TYPE_WIFI, "WIFI");
	}

	/** A connected network of that type, named as a device names it. */
	static void network(int type, String name) {
		// Connected and available, with subtype 0.
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED);
		// The name is set by reflection, since newInstance takes no name, so getTypeName reports
		// the given one, such as WIFI or MOBILE.
		ReflectionHelpers.setField(info, "mTypeName", name);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	GridView grid() {
		return (GridView) app.findViewById(R.id.SongGrid);
	}

	static List<String> names(AdapterView<?> grid) {
		List<String> names = new ArrayList<>();
		// Works for any adapter whose items are liveinfo; any other item type throws
		// ClassCastException.
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			names.add(((liveinfo) grid.getAdapter().getItem(i)).live_name);
		return names;
	}

	/** Taps the tile of the named live. */
	static void tap(AdapterView<?> grid, String name) {
		int i = names(grid).indexOf(name);
		assertTrue(name + " is not on the grid", i >= 0);
		// getView with no recycled view gives a fresh tile to pass as the clicked view, and the
		// position also serves as the id.
		grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
	}

	/** Picks a category in the category dialog. */
	void pick(String category) {
		click(R.id.Catagory);
		Dialog d = dialog();
		// The category dialog's content is a bare ListView, the first child of the content frame.
		ListView list = (ListView) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++)
			names.add((String) list.getItemAtPosition(i));
		// The exact four categories in order, as the service answers them; a change there fails
		// every test that picks a category.
		assertEquals(List.of("精选", "最新", "CLASSIC", "REMIX"), names);
		int i = names.indexOf(category);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	/** Opens the song dialog of a live of that category (null: the first page at start). */
	Dialog open(String category, String live) {
		if (category != null)
			pick(category);
		// Waits for the live to show before tapping, since picking a category loads its page
		// asynchronously.
		waitFor(() -> names(grid()).contains(live));
		tap(grid(), live);
		return dialogWith(R.id.Description, live);
	}

	void click(int id) {
		app.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A tap, which reaches only a view that is clickable and enabled. */
	static void click(View v) {
		// performClick runs the listener even on a disabled or unclickable view, so this check
		// fails the test where a user couldn't tap.
		assertTrue("can't be tapped", v.isClickable() && v.isEnabled());
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Waits for a showing dialog that holds the view with that id, the newest first, and gives it. */
	static Dialog dialogWith(int id) {
		return dialogWith(id, "");
	}

	/** The same, where that view is a TextView that shows the text. */
	static Dialog dialogWith(int id, String text) {
		// A one-element array, because the lambda can only capture effectively final variables.
		Dialog[] found = new Dialog[1];
		waitFor(() -> {
			List<Dialog> shown = ShadowDialog.getShownDialogs();
			// Walks from the newest dialog down and skips hidden ones, so a dismissed dialog
			// holding the same view is never returned.
			for (int i = shown.size() - 1; i >= 0 && found[0] == null; i--) {
				View v = shown.get(i).isShowing() ? shown.get(i).findViewById(id) : null;
				// An empty text matches any view and skips the TextView cast, so dialogWith(id)
				// works for views that aren't TextViews.
				if (v != null && (text.isEmpty() || ((TextView) v).getText().toString().contains(text)))
					found[0] = shown.get(i);
			}
			return found[0] != null;
		});
		return found[0];
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static void waitForToast(String text) {
		waitFor(() -> text.equals(toast()));
	}

	String string(int id) {
		return app.getString(id);
	}

	static List<String> events() {
		List<String> events = new ArrayList<>();
		// Each message logged under the Analytics tag, such as "Navigation|NAVI!|Catagory:REMIX|0"
		// in BrowseTest.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics"))
			events.add(item.msg);
		return events;
	}

	/** Logs in through the main screen's login button. */
	void login(String name, String password) {
		click(R.id.login);
		AlertDialog form = (AlertDialog) dialogWith(R.id.Email);
		((EditText) form.findViewById(R.id.Email)).setText(name);
		((EditText) form.findViewById(R.id.Password)).setText(password);
		// Uses the asserting click, so a disabled positive button fails the test.
		click(form.getButton(AlertDialog.BUTTON_POSITIVE));
	}

	void loginAs(String name, String password) {
		login(name, password);
		// Waits until the name label shows the name, so the login has reached the screen.
		waitFor(() -> ((TextView) app.findViewById(R.id.myname)).getText().toString().equals(name));
	}
}
