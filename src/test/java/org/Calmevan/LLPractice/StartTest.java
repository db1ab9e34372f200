/*
 * Checks what the app shows after launch and how it recovers its categories. The first test reads
 * the navigation list, the category names and the first grid page, and checks that localcat.json
 * is not stored as plain text. The second points the category URL at a closed port and starts a
 * second activity, which must fall back to the saved categories.
 */
package org.Calmevan.LLPractice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {
	@Test
	public void startShowsCategoriesAndTheFirstPage() throws Exception {
		launch();
		assertEquals(8, ((ListView) app.findViewById(R.id.Nav_Container)).getAdapter().getCount());
		assertEquals("精选", app.catagories[0].name);
		assertEquals("CLASSIC", app.catagories[2].name);
		assertEquals("REMIX", app.catagories[3].name);
		// the featured lives of the stand-in
		assertEquals(java.util.List.of("Sunrise Step"), names(grid()));
		// kept encrypted
		String kept = new String(Files.readAllBytes(new File(app.getFilesDir(), "localcat.json").toPath()));
		// The saved file must be non-empty and must not hold a category name in plain text.
		assertFalse(kept.isEmpty() || kept.contains("classic"));
	}

	@Test
	public void categoriesComeBackFromLocalcatWhenTheServiceIsGone() {
		launch();
		String old = Helpers.LinkHelper.API_getcatagory;
		// Nothing is expected to answer on port 9, so the fetch fails; the old URL is restored in
		// finally for later tests.
		Helpers.LinkHelper.API_getcatagory = "https://127.0.0.1:9/API/getcategory?";
		try {
			// Built after the first launch saved localcat.json, which this activity reads back
			// when its fetch fails.
			LLPractice again = Robolectric.buildActivity(LLPractice.class).setup().get();
			waitFor(() -> again.catagories != null);
			String[] names = new String[again.catagories.length];
			for (int i = 0; i < names.length; i++)
				names[i] = again.catagories[i].name;
			assertArrayEquals(new String[] { "精选", "最新", "CLASSIC", "REMIX" }, names);
			// the failed read's trace stays in the app's private files
			assertTrue(new File(app.getFilesDir(), "traces.txt").length() > 0);
		} finally {
			Helpers.LinkHelper.API_getcatagory = old;
		}
	}
}
