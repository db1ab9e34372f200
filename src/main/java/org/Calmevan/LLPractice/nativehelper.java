/*
 * Declares one JNI method, whose body comes from the library LLPractice loads in onCreate.
 */
package org.Calmevan.LLPractice;

/**
 * Hands a live to the game in libcocos2dcpp.
 */
public class nativehelper {
	public static native void SetPath(liveinfo info, String path, boolean useMediaPlayer);
}
