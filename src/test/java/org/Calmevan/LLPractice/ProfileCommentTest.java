/*
 * Checks the mapper profile and the comment dialog, both reached from a live's song dialog.
 * comments opens a live, presses its comment button and waits until the comment list, the first
 * child of the content_comments layout, has an adapter; list and row read that list and build a
 * row view for an index. The tests cover the profile's counts and lives, comment rows and the @
 * button, the posting rules that depend on login and on the text, and logout when the service
 * rejects the stored cookie.
 */
package org.Calmevan.LLPractice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;

import com.github.kevinsawicki.http.HttpRequest;

public class ProfileCommentTest extends AppTest {
	static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	Dialog comments(String category, String live) {
		click(open(category, live).findViewById(R.id.Comment));
		Dialog d = dialogWith(R.id.content_comments);
		// The adapter is set only once the comments have loaded; before that it is null.
		waitFor(() -> list(d).getAdapter() != null);
		return d;
	}

	static ListView list(Dialog d) {
		return (ListView) ((LinearLayout) d.findViewById(R.id.content_comments)).getChildAt(0);
	}

	static View row(Dialog d, int i) {
		// Passing no convertView makes every call build a fresh view that holds that row's data.
		return list(d).getAdapter().getView(i, null, list(d));
	}

	@Test
	public void mapperProfileShowsCountsAndPublicLives() {
		launch();
		View author = open(null, "Sunrise Step").findViewById(R.id.Author);
		// The author label is the view_mapper prefix followed by the mapper's user name, and
		// tapping it opens the profile.
		assertEquals(string(R.string.view_mapper) + "alice", ((TextView) author).getText().toString());
		click(author);
		Dialog profile = dialogWith(R.id.user_commits);
		GridView lives = (GridView) profile.findViewById(R.id.user_commits);
		// The profile grid fills after a network load and is ready once it holds the mapper's two
		// public lives.
		waitFor(() -> lives.getAdapter() != null && lives.getAdapter().getCount() == 2);
		assertEquals("ID : alice", text(profile, R.id.username));
		// The total is 3 while the grid lists 2 lives, so the count includes a live the grid does
		// not show.
		assertEquals(string(R.string.author_total_posts) + 3, text(profile, R.id.totalcommits));
		assertTrue(text(profile, R.id.totalclick).startsWith(string(R.string.author_playcount)));
		assertEquals(java.util.List.of("Sunrise Step", "Neon Rain"), names(lives));
		// Opening the profile saves the mapper's avatar in the app's files directory.
		assertTrue(new File(app.getFilesDir(), "avatar_alice.jpg").length() > 0);
		tap(lives, "Neon Rain");
		dialogWith(R.id.Description, "Neon Rain");
	}

	@Test
	public void commentsListWithPortraitsAndAtPutsTheName() {
		launch();
		Dialog d = comments(null, "Sunrise Step");
		assertTrue(list(d).getAdapter().getCount() >= 2);
		View second = row(d, 1);
		assertEquals("carol says at 2016-03-03 18:30", ((TextView) second.findViewById(R.id.Title)).getText().toString());
		assertEquals("@alice the ending is tough", ((TextView) second.findViewById(R.id.CommentBody)).getText().toString());
		// The @ button appends @ and that row's commenter name to the text box.
		click(second.findViewById(R.id.athim));
		assertTrue(text(d, R.id.comment2send).endsWith("@carol"));
		assertTrue(new File(app.getFilesDir(), "avatar_carol.jpg").length() > 0);
		// Loading the comments writes the default avatar file as well.
		assertTrue(new File(app.getFilesDir(), "default_avatar.jpg").length() > 0);
	}

	@Test
	public void postingChecksTextAndLoginThenAddsTheComment() {
		launch();
		Dialog d = comments("REMIX", "Night Drive");
		EditText box = (EditText) d.findViewById(R.id.comment2send);
		box.setText("a good one");
		click(d.findViewById(R.id.postcomment));
		// Login is checked first; the default text and too-short text are refused only after
		// login, each with its own error.
		assertEquals(string(R.string.err_notlogin), toast());

		loginAs("bob", "orbit22");
		box.setText(string(R.string.default_comment));
		click(d.findViewById(R.id.postcomment));
		waitForToast("Error : " + string(R.string.err_lazy));
		box.setText("ok!");
		click(d.findViewById(R.id.postcomment));
		waitForToast("Error : " + string(R.string.err_comment_short));

		// A valid post adds one row, resets the box to the default text and appears in the
		// service's comment list for the live.
		int before = list(d).getAdapter().getCount();
		box.setText("Smooth drive @carol");
		click(d.findViewById(R.id.postcomment));
		waitForToast(string(R.string.comment_success));
		assertEquals(before + 1, list(d).getAdapter().getCount());
		assertEquals(string(R.string.default_comment), box.getText().toString());
		assertTrue(HttpRequest.get(Helpers.LinkHelper.getCommentlink("LIVE0006")).body().contains("Smooth drive @carol"));
	}

	@Test
	public void aLoginTheServiceRejectsIsLoggedOut() {
		launch();
		Dialog d = comments(null, "Sunrise Step");
		// Marks the app as logged in with a cookie the service does not accept.
		app.getSharedPreferences("logininfo", Context.MODE_PRIVATE).edit().putBoolean("islogin", true)
				.putString("logincookie", "expired").commit();
		((EditText) d.findViewById(R.id.comment2send)).setText("a fine comment");
		click(d.findViewById(R.id.postcomment));
		waitForToast(string(R.string.err_chklogin_fail));
		// A failed login check clears the app's login state.
		assertFalse(LLPractice.logininfo.getislogin());
	}
}
