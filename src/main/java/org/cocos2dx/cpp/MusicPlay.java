/*
 * Holds at most one MediaPlayer, prepared synchronously from a file path.
 */
package org.cocos2dx.cpp;

import android.media.MediaPlayer;

/**
 * The music of the live that the game plays.
 */
public class MusicPlay {
	public static boolean audiotrackOK = false;
	public static boolean EnableMediaPlayer = false;
	static MediaPlayer player;

	/**
	 * Prepares the file for playing; false when it can't be read.
	 */
	public static boolean PrepareMusic(String path) {
		// The earlier player is released first, so preparing twice never keeps two players.
		if (player != null)
			player.release();
		player = new MediaPlayer();
		try {
			player.setDataSource(path);
			player.prepare();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			player.release();
			player = null;
			return false;
		}
	}
}
