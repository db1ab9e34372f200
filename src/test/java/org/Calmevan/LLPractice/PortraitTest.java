/*
 * Exercises the custom-portrait tools in the settings dialog: making a pack from a folder of nine
 * PNG images and loading a pack back into the app's cache. settings opens the settings entry,
 * clicks the custom portrait box and returns the dialog, whose make, load and help buttons the
 * tests press. png writes a blank 40 by 30 image, so the rescaling on load can be checked by size
 * alone.
 */
package org.Calmevan.LLPractice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PortraitTest extends AppTest {
	static void png(File f) throws Exception {
		try (FileOutputStream out = new FileOutputStream(f)) {
			// A blank image is enough, because only its format, its name and its rescaled size are
			// checked.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	Dialog settings() {
		ListView nav = (ListView) app.findViewById(R.id.Nav_Container);
		nav.performItemClick(nav.getAdapter().getView(3, null, nav), 3, 3);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog settings = dialogWith(R.id.make);
		// Clicks the custom portrait box before returning, so each test presses make or load with
		// the box checked.
		click(settings.findViewById(R.id.customportrait));
		return settings;
	}

	@Test
	public void makeRefusesABadFolderThenPacksAndLoadRescales() throws Exception {
		launch();
		Dialog settings = settings();
		File folder = new File(Environment.getExternalStorageDirectory(), "Portraits");
		// Before the folder exists, make stops at the folder check; each later press fails at the
		// next rule, first the image count and then the file type, until all nine are PNG.
		click(settings.findViewById(R.id.make));
		assertEquals("Destination Dir unaccessable", toast());
		assertTrue(folder.mkdirs());
		for (int i = 1; i <= 8; i++)
			png(new File(folder, "card" + i + ".png"));
		click(settings.findViewById(R.id.make));
		assertEquals("Number of Pictures != 9", toast());
		png(new File(folder, "card9.jpg"));
		click(settings.findViewById(R.id.make));
		assertEquals("Picture is not a PNG format", toast());
		// a name in other than Latin letters keeps its name in the pack
		assertTrue(new File(folder, "card9.jpg").renameTo(new File(folder, "卡片9.png")));
		click(settings.findViewById(R.id.make));

		// The pack is written into the source folder and holds the nine images plus a
		// Protraits.json index.
		File pack = new File(folder, "Cards.zip");
		List<String> entries = new ArrayList<>();
		try (ZipFile zip = new ZipFile(pack)) {
			zip.stream().forEach(e -> entries.add(e.getName()));
		}
		// Zip entry order is not fixed, so the names are sorted before they are compared.
		Collections.sort(entries);
		assertEquals(List.of("Protraits.json", "card1.png", "card2.png", "card3.png", "card4.png", "card5.png",
				"card6.png", "card7.png", "card8.png", "卡片9.png"), entries);

		// Load reads Cards.zip from the top of external storage, not from the Portraits folder, so
		// the pack is copied there first.
		Files.copy(pack.toPath(), new File(Environment.getExternalStorageDirectory(), "Cards.zip").toPath());
		click(settings.findViewById(R.id.LoadProtrait));
		assertEquals(string(R.string.unzip_success), toast());
		Bitmap loaded = BitmapFactory.decodeFile(new File(app.getCacheDir(), "Portraits/card5.png").getPath());
		// Loading rescales each portrait from 40 by 30 to 152 by 152, the one with a non-Latin
		// name included.
		assertEquals(152, loaded.getWidth());
		assertEquals(152, loaded.getHeight());
		assertEquals(152, BitmapFactory.decodeFile(new File(app.getCacheDir(), "Portraits/卡片9.png").getPath()).getWidth());
	}

	@Test
	public void loadWithoutAPackSaysSoAndHelpShowsTheInstructions() throws Exception {
		launch();
		Dialog settings = settings();
		click(settings.findViewById(R.id.LoadProtrait));
		// With no pack present, load reports the unpacking error.
		assertEquals("Error Unpacking Portraits", toast());
		// a pack whose index lists a portrait it lacks
		try (ZipOutputStream pack = new ZipOutputStream(
				new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "Cards.zip")))) {
			// The index names card1.png but the zip holds no such entry, so unpacking must fail in
			// the same way.
			pack.putNextEntry(new ZipEntry(CustomPortrait.JS));
			pack.write("[{\"portrait\":\"card1.png\"}]".getBytes());
		}
		// Clears earlier toasts, so the toast read next comes from this load.
		ShadowToast.reset();
		click(settings.findViewById(R.id.LoadProtrait));
		assertEquals("Error Unpacking Portraits", toast());
		click(settings.findViewById(R.id.Doc_portraits));
		TextView help = (TextView) ((ViewGroup) dialog().findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(string(R.string.portrait_ins), help.getText().toString());
	}
}
