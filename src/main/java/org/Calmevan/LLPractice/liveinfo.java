/*
 * A plain data holder with public fields and no logic. getliveAsyncTask fills the detail fields
 * such as the file names and video background, and nativehelper.SetPath passes a whole instance to
 * the game.
 */
package org.Calmevan.LLPractice;

/**
 * One live as the service describes it: the list fields, the detail fields from getlive and the
 * choices made in the song dialog. Callers fill the fields directly.
 */
public class liveinfo {
	public String live_id;
	public String live_name;
	public String artist;
	public int level;
	public String Cover_filename;
	public boolean memberonly;
	public int click_count;
	public String state;
	public String update_time;
	public String info;
	public int uid;
	public String username;
	public String userportrait;
	public String bgimg_filename;
	public String Music_filename;
	public String Beatmap_filename;
	public boolean supportVideoBG;
	public boolean enableVideoBG;
	public String YoukuVideoBG;
	public int gamemode;
	public int like_count;
	public long _id;
}
