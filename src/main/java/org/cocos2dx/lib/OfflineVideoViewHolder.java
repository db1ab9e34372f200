/*
 * Keeps one shared VideoView for a background video, created lazily with LLPractice.getMe() as its
 * context, and lets callers load a liveinfo's video address and then pause, resume, rewind or tear
 * it down. All state is static: the view and the last paused position. pause records the position
 * that resume seeks back to, and terminate clears both so the next getVideoView builds a new view.
 */
package org.cocos2dx.lib;

import android.net.Uri;
import android.util.Log;
import android.widget.VideoView;

import org.Calmevan.LLPractice.LLPractice;
import org.Calmevan.LLPractice.liveinfo;

public class OfflineVideoViewHolder {
	private static int isstarted =0;
	private static VideoView mVideoView = null;
	/**
	 * Position in milliseconds saved by pause and restored by resume; terminate and rewind reset
	 * it to 0.
	 */
	private static int mlastplace = 0;
	public static VideoView getVideoView() {
		if(mVideoView==null){
			mVideoView = new VideoView(LLPractice.getMe());
		}
		return mVideoView;
	}
	public static void prepare(liveinfo alive){
		String URIaddress = alive.YoukuVideoBG;
		// getVideoView creates the view if needed, so prepare can be the first call.
		getVideoView().setVideoURI(Uri.parse(URIaddress));
		Log.v("VideoBG", "-------------------------------------------------");
		Log.v("VideoBG", "Preparing "+alive.YoukuVideoBG+" at"+mVideoView.toString());
		Log.v("VideoBG", "-------------------------------------------------");
	}
	public static void pause(){
		if(mVideoView != null){
			mlastplace=mVideoView.getCurrentPosition();
			mVideoView.pause();
			Log.v("VideoBG", "-------------------------------------------------");
			Log.v("VideoBG", "Pausing at"+mVideoView.toString());
			Log.v("VideoBG", "-------------------------------------------------");
		}
	}
	/**
	 * If pause has not run since the last terminate or rewind, playback starts from 0.
	 */
	public static void resume(){
		if(mVideoView!=null){
			mVideoView.seekTo(mlastplace);
			mVideoView.start();
			Log.v("VideoBG", "-------------------------------------------------");
			Log.v("VideoBG", "Resuming at"+mVideoView.toString());
			Log.v("VideoBG", "-------------------------------------------------");
		}
	}
	public static void terminate(){
		if(mVideoView != null){
			mVideoView.stopPlayback();
			Log.v("VideoBG", "-------------------------------------------------");
			Log.v("VideoBG", "Destroying "+mVideoView.toString());
			Log.v("VideoBG", "-------------------------------------------------");
		}
		mlastplace=0;
		mVideoView = null;
	}
	public static void rewind(){
		mlastplace=0;
		if(mVideoView!=null){
			mVideoView.seekTo(mlastplace);
			Log.v("VideoBG", "-------------------------------------------------");
			Log.v("VideoBG", "Seeking at"+mVideoView.toString());
			Log.v("VideoBG", "-------------------------------------------------");
		}
	}
	/**
	 * True once getVideoView or prepare has created the view and terminate has not cleared it
	 * since.
	 */
	public static boolean ready(){
		return mVideoView!=null;
	}
}
