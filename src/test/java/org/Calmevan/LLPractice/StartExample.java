/*
 * Launches the app on Wi-Fi, prints the tile names of the main grid and draws the window's decor
 * view into a bitmap saved as target/start-screen.png under the stub.basedir directory.
 */
package org.Calmevan.LLPractice;

import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;

/**
 * The start, as the README runs it: LLPractice on Wi-Fi against the API stand-in. Prints the names
 * on the grid's tiles and saves the screen to target/start-screen.png.
 */
public class StartExample extends AppTest {
	@Test
	public void start() throws Exception {
		onWifi();
		launch();
		List<String> tiles = names(grid());
		System.out.println("Tiles on the main screen: " + tiles);
		assertFalse(tiles.isEmpty());
		View screen = app.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; a zero width or height would make
		// createBitmap throw.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		File out = new File(System.getProperty("stub.basedir"), "target/start-screen.png");
		try (FileOutputStream fos = new FileOutputStream(out)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, fos);
		}
		System.out.println("Screenshot: " + out);
	}
}
