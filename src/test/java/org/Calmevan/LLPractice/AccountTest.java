/*
 * Checks the account features end to end against the service that AppTest starts: login with a
 * wrong and a right password, and logout. It also covers the unread count and the message list,
 * the user's own profile, and a session kept across a new activity. Each test launches the main
 * screen and logs in through the real dialog, then compares the labels and the logininfo
 * preferences. unread asks the service directly, so the label can be matched against its current
 * answer.
 */
package org.Calmevan.LLPractice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import com.github.kevinsawicki.http.HttpRequest;

public class AccountTest extends AppTest {
	/**
	 * Text of any TextView on the main screen, which includes the Button labels since Button
	 * extends TextView.
	 */
	String label(int id) {
		return ((TextView) app.findViewById(id)).getText().toString();
	}

	/**
	 * The same preferences that LoginInfo reads, so the assertions see exactly what the app sees.
	 */
	SharedPreferences session() {
		return app.getSharedPreferences("logininfo", Context.MODE_PRIVATE);
	}

	/**
	 * Read directly so the expected label follows the service rather than a fixed number; opening
	 * the message list brings it to 0.
	 */
	static int unread() throws Exception {
		return new JSONObject(Helpers.NetHelper.Perform_Read_plain_text(Helpers.NetHelper.Perform_Request(
				new LinkedHashMap<>(), Helpers.LinkHelper.API_getunread, "GET"))).getJSONObject("content").getInt("count");
	}

	@Test
	public void loginAndLogoutChangeTheScreenAndTheSession() throws Exception {
		launch();
		// A wrong password gives the incorrect-password toast and stores no session.
		login("alice", "wrong");
		waitForToast(string(R.string.err_pswd_incorrect));
		assertFalse(session().getBoolean("islogin", false));

		loginAs("alice", "sunrise1");
		assertEquals(string(R.string.logout), label(R.id.login));
		assertTrue(session().getBoolean("islogin", false));
		// uid is the number the service gives this account; 0 would mean it wasn't stored.
		assertEquals(1, session().getInt("uid", 0));
		int count = unread();
		// The count is read after login, and the label must then reach messages(count). The label
		// starts as messages_notlogin, so this also shows it was rewritten.
		waitFor(() -> label(R.id.infocenter).equals(string(R.string.messages) + "(" + count + ")"));
		assertTrue(app.findViewById(R.id.infocenter).isClickable());

		// Logout shows at once: the labels are checked right after the click, with no wait.
		click(R.id.login);
		assertEquals(string(R.string.login), label(R.id.login));
		assertEquals(string(R.string.messages_notlogin), label(R.id.infocenter));
		assertFalse(app.findViewById(R.id.infocenter).isClickable());
		assertEquals("", label(R.id.myname));
		assertFalse(session().getBoolean("islogin", true));
		// The default here is null, so getting empty text shows that the cookie key was written as
		// empty, not removed.
		assertEquals("", session().getString("logincookie", null));
	}

	@Test
	public void messagesShowTheUnreadCountListAndClearIt() throws Exception {
		// carol comments on alice's live and mentions her
		String carol = new JSONObject(HttpRequest.post("https://m.llpractice.example/API/login?")
				.send("{\"username\":\"carol\",\"password\":\"" + LoginUtils.GenSHA256("SALT_PLACEHOLDER" + "moonlit3") + "\"}")
				.body()).getJSONObject("content").getString("logincookie");
		// The comment is posted with the other account's cookie as a query parameter, which gives
		// the logged-in account a mention to count.
		HttpRequest.post(Helpers.LinkHelper.API_postComment + "logincookie=" + carol + "&timestamp=1")
				.send("{\"live_id\":\"LIVE0001\",\"comment\":\"@alice lovely\",\"type\":\"public\"}").code();
		launch();
		loginAs("alice", "sunrise1");
		int count = unread();
		// At least 4, matching the mention, the comment and the two review results checked below.
		assertTrue(count >= 4);
		waitFor(() -> label(R.id.infocenter).equals(string(R.string.messages) + "(" + count + ")"));

		click(R.id.infocenter);
		Dialog messages = dialogWith(R.id.content_comments);
		ListView list = (ListView) ((LinearLayout) messages.findViewById(R.id.content_comments)).getChildAt(0);
		// The adapter appears only after the list is fetched, and by then the service reports 0
		// unread, so opening the list marks the messages read.
		waitFor(() -> list.getAdapter() != null);
		assertEquals(0, unread());
		List<String> titles = new java.util.ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.Title)).getText().toString());
		String you = string(R.string.your_post);
		assertTrue(titles.toString(), titles.contains(you + "Starlight Parade" + string(R.string.rejected)));
		assertTrue(titles.toString(), titles.contains(you + "Sunrise Step" + string(R.string.pass)));
		// Rows 0 and 1 are the mention and the comment, each marked with --->; the review results
		// come later in the list.
		assertTrue(titles.toString(), titles.get(0).endsWith("--->" + string(R.string.you_are_at) + "Sunrise Step" + string(R.string.be_at)));
		assertTrue(titles.toString(), titles.get(1).endsWith("--->" + you + "Sunrise Step" + string(R.string.be_commented)));
		// a review result's row, recycled while scrolling, shows a reply's portrait and text again
		View recycled = list.getAdapter().getView(titles.indexOf(you + "Sunrise Step" + string(R.string.pass)), null, list);
		// Row 1 is drawn into the view first made for the review row, which is how a ListView
		// reuses rows while scrolling.
		list.getAdapter().getView(1, recycled, list);
		assertEquals(View.VISIBLE, recycled.findViewById(R.id.Portrait).getVisibility());
		assertEquals(View.VISIBLE, recycled.findViewById(R.id.CommentBody).getVisibility());

		// The athim view in the mention row must be tappable; tapping it opens the live's song
		// dialog and closes the message list.
		click(list.getAdapter().getView(0, null, list).findViewById(R.id.athim));
		dialogWith(R.id.Description, "Sunrise Step");
		assertFalse(messages.isShowing());
	}

	@Test
	public void myNameOpensMyOwnProfileWithAllMyLives() {
		launch();
		loginAs("alice", "sunrise1");
		click(R.id.myname);
		Dialog profile = dialogWith(R.id.user_commits);
		GridView lives = (GridView) profile.findViewById(R.id.user_commits);
		// Waits for exactly three lives, the account's own, before checking the labels.
		waitFor(() -> lives.getAdapter() != null && lives.getAdapter().getCount() == 3);
		// The profile label puts "ID : " before the user name.
		assertEquals("ID : alice", ((TextView) profile.findViewById(R.id.username)).getText().toString());
		assertTrue(names(lives).contains("Starlight Parade"));
	}

	@Test
	public void aStoredLoginShowsAtStart() {
		launch();
		loginAs("bob", "orbit22");
		// A second activity, built after the login, reads the stored session in onCreate and
		// starts with the logout label and the name.
		LLPractice again = org.robolectric.Robolectric.buildActivity(LLPractice.class).setup().get();
		assertEquals(string(R.string.logout), ((Button) again.findViewById(R.id.login)).getText().toString());
		assertEquals("bob", ((TextView) again.findViewById(R.id.myname)).getText().toString());
	}
}
