/*
 * Action codes, each a distinct single bit from 0x80 to 0x400.
 */
package org.Calmevan.LLPractice;

class Flags_Todo {
	public static final int ACTION_GET_INFO = 0x000200;
	public static final int ACTION_DOWNLOAD_COVER = 0x000100;
	public static final int ACTION_DOWNLOAD_BEATMAP = 0x000080;

	public static final int ACT_GETLIVE = 0x000400;
}
