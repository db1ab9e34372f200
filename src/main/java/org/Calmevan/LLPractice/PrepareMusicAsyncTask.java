/*
 * Prepares one live for play in the background: it may download a background video, checks that
 * the stored encrypted beatmap decrypts to JSON and fetches it again if not, then prepares the
 * music file. A progress dialog opened in onPreExecute covers the work, and cancelling the dialog
 * cancels the task. Progress values double as codes: positive byte counts update the dialog text,
 * -3 readies the offline video view, and other values show an error. onPostExecute either reports
 * failure or records analytics, passes the file paths to native code and starts the game surface.
 */
package org.Calmevan.LLPractice;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;

import org.cocos2dx.cpp.MusicPlay;
import org.cocos2dx.lib.Cocos2dSurfaceViewHelper;
import org.cocos2dx.lib.OfflineVideoViewHolder;
import org.json.JSONException;
import org.json.JSONObject;

public class PrepareMusicAsyncTask extends AsyncTask<liveinfo, Long, Boolean> {
    ProgressDialog pd;
    /**
     * Set from the first parameter on the background thread, then read on the UI thread by the
     * progress and completion callbacks.
     */
    liveinfo info;
    @Override
    protected Boolean doInBackground(final liveinfo... params) {
        try {
        	info=params[0];
            if (info.enableVideoBG) {
            	final HttpRequest r = Helpers.NetHelper.get_youku_video(info);
            	if (r != null) {
            		r.userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/44.0.2403.157 Safari/537.36");
            		r.header("Host", "k.youku.com");

                    // A status of 400 or above ends the whole preparation with false, not just the
                    // video step.
                    if (r.code() >= 400) return false;
                    String[] urlparts=r.url().getPath().split("/");

                    // The last path segment names the local file, so a path /a/b/x.mp4 becomes
                    // x.mp4 in the files directory, and a video already there is reused instead of
                    // downloaded again.
                    final String filename=urlparts[urlparts.length-1];
                    info.YoukuVideoBG=LLPractice.getMe().getFilesDir().getPath()+ File.separator+filename;
                    File f = new File(info.YoukuVideoBG);
                    if (!f.exists()) {
                        r.progress(new HttpRequest.UploadProgress() {
                            @Override
                            public void onUpload(long uploaded, long total) {
                                publishProgress(uploaded,total);
                            }
                        });
                        Helpers.NetHelper.Perform_Write_to_file(r, LLPractice.getMe().getFilesDir().getPath() + File.separator + filename);
                        // -3 tells the UI thread that the video file is ready, both after a
                        // download and when the file already existed.
                        publishProgress(-3L);
                    }
                    else
                        publishProgress(-3L);
            	} else {
                    // -1 means no video request was built; the beatmap and music are still
                    // prepared.
                    publishProgress(-1L);
                }
            }
            String map = LLPractice.getMe().getFilesDir() + File.separator + params[0].Beatmap_filename;

            // The beatmap is missing or unreadable: fetch it again from the server
            try {
				// Decrypting and parsing only proves that the stored beatmap is valid JSON; the
				// parsed object is discarded.
				new JSONObject(new String(AESUtils.decryptfromFile(AESUtils.getSecretKey(map),map)));
			} catch (JSONException | FileNotFoundException | NullPointerException e) {
				e.printStackTrace();
                try {
                    LinkedHashMap<String,String> queries=new LinkedHashMap<String, String>();
                    queries.put("live_id", params[0].live_id);
                    queries.put("file_id",params[0].Beatmap_filename);
                	Helpers.NetHelper.Perforn_Write_to_crypted_file(Helpers.NetHelper.Perform_Request(queries, Helpers.LinkHelper.API_getFile, "GET"),map);
                } catch (Exception e1) {
                    return false;
                }
			} catch (KeyGenException e) {
                  e.printStackTrace();
                  return false;
			}
            // The task's result is whatever the music preparation returns.
            return MusicPlay.PrepareMusic(LLPractice.getMe().getFilesDir().getPath()+ File.separator+params[0].Music_filename);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    
    }

    protected void onPostExecute(Boolean result) {
        // pd always exists here, because onPreExecute creates it before the background work
        // starts.
        pd.dismiss();
        if (!result) {
                Toast.makeText(LLPractice.getMe(), "Error , Operation Interrupted", Toast.LENGTH_LONG).show();
            } else {
        	
        				String Liveid = "lv:" + info.live_id;
        				LLPractice.SendEventAnalytics(AnalActions.Catagory_game,AnalActions.Action_MUSIC_START, AnalActions.genStatistics(null, null)+Liveid, 0L);
        				// The last argument is true when MusicPlay.audiotrackOK is false or
        				// MusicPlay.EnableMediaPlayer is set.
        				nativehelper.SetPath(info,LLPractice.getMe().getFilesDir().getPath(),(!MusicPlay.audiotrackOK)||MusicPlay.EnableMediaPlayer);
        				Cocos2dSurfaceViewHelper.getHelper(LLPractice.getMe()).performonCreate();
        				LLPractice.gameisrunning=true;
            }
    }

    protected void onPreExecute() {
    	pd = ProgressDialog.show(LLPractice.getMe(), LLPractice.getMe().getResources().getString(R.string.wait), LLPractice.getMe().getResources().getString(R.string.wait));
    	pd.setCancelable(true);
    	pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

    		@Override
    		public void onCancel(DialogInterface dialog) {
    			// Once the task is cancelled, onPostExecute is not called, so no game is started.
    			PrepareMusicAsyncTask.this.cancel(true);
    		}
    	});
        
    }

    protected void onProgressUpdate(Long... values) {
        if (values[0]>0) {
        	// Bytes become KB, so 2048 bytes shows as 2.0 KB.
        	double d=values[0].longValue();
        	d=d/1024;
            pd.setMessage("Downloading 视频背景，" + d + " KB Done");
        }
        else if (values[0]==-2) {
        	pd.setMessage("正在准备");
        } else if (values[0]==-3) {
            // The view holder is shut down first and then prepared with the current info.
            OfflineVideoViewHolder.terminate();
            OfflineVideoViewHolder.prepare(info);
        } else {
            Toast.makeText(LLPractice.getMe(), "Error downloading 视频背景", Toast.LENGTH_LONG).show();
        }
    }
 }
