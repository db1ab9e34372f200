/*
 * Downloads a live's music, background image and beatmap from the file API into the app's files
 * directory, while a cancellable progress dialog shows the kilobytes done. The three target paths
 * are checked first, the files are then fetched one after another, and any failure ends the task
 * with false. The background is resized to 1080 by 720 when its size differs, the live is appended
 * to Downloads.json, and on success onPostExecute hands the same liveinfo to
 * PrepareMusicAsyncTask.
 */
package org.Calmevan.LLPractice;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

class DownloadSongAsyncTask extends
		AsyncTask<liveinfo, Long, Boolean> {
	String File_BG;
	String File_BGM;
	String File_MAP;
	liveinfo info;
	ProgressDialog pd = null;
	/**
	 * Label for the file being downloaded, used in progress messages and the failure toast;
	 * doInBackground changes it just before the background and beatmap writes.
	 */
	String DownObject = "音乐";

	Resources res = LLPractice.getMe().getResources();

	@Override
	protected void onProgressUpdate(Long... values) {
		if (pd != null) {
			// A first value of -1 reports a failed download rather than a byte count.
			if (values[0] == -1) {
				Toast.makeText(LLPractice.getMe(),
						"下载" + DownObject + "时出现了问题", Toast.LENGTH_SHORT)
						.show();
			} else {
				// Only values[0], the bytes done so far, is shown, with integer division: 51200
				// shows as 50 KB.
				pd.setMessage("Downloading " + DownObject + ", " + values[0]
						/ 1024 + " KB Done");
			}
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		pd.dismiss();
		if (result) {
			new PrepareMusicAsyncTask().execute(info);
		}
	}

	@Override
	protected void onCancelled() {
		Toast.makeText(LLPractice.getMe(), res.getString(R.string.cancel),
				Toast.LENGTH_SHORT).show();
		// Clearing the dialog makes later progress updates, which check for null, do nothing.
		pd = null;
	}

	@Override
	protected void onPreExecute() {
		pd = ProgressDialog.show(LLPractice.getMe(),
				res.getString(R.string.wait), res.getString(R.string.wait));
		// The positive button cancels the task with interruption allowed, so onCancelled runs
		// instead of onPostExecute.
		pd.setButton(DialogInterface.BUTTON_POSITIVE,
				res.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DownloadSongAsyncTask.this.cancel(true);
					}
				});
	}

	/**
	 * Both paths are resolved canonically, so a name such as "../a.png" lands outside the files
	 * directory and fails. The added separator also rejects a sibling directory whose name only
	 * starts with the same text. An IOException while resolving counts as outside.
	 */
	private static boolean isInFilesDir(String path) {
		try {
			String base = LLPractice.getMe().getFilesDir().getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	protected Boolean doInBackground(liveinfo... params) {
		liveinfo info = params[0];
		this.info = info;
		String BG_Filename = info.bgimg_filename;
		String BGM_Filename = info.Music_filename;
		String Beatmap_filename = info.Beatmap_filename;
		HttpRequest HTPR_GetBG, HTPR_GetMusic, HTPR_Beatmap;

		// Each query shares live_id and adds its own file_id; copying the base map keeps the three
		// queries separate.
		LinkedHashMap<String, String> queries = new LinkedHashMap<String, String>();
		queries.put("live_id", info.live_id);
		LinkedHashMap<String, String> q_bg = new LinkedHashMap<String, String>(queries);
		q_bg.put("file_id", info.bgimg_filename);
		LinkedHashMap<String, String> q_music = new LinkedHashMap<String, String>(queries);
		q_music.put("file_id", info.Music_filename);
		LinkedHashMap<String, String> q_map = new LinkedHashMap<String, String>(queries);
		q_map.put("file_id", info.Beatmap_filename);
		
		File_BG  = LLPractice.getMe().getFilesDir().getPath() + File.separator
				+ BG_Filename;
		File_BGM = LLPractice.getMe().getFilesDir().getPath() + File.separator
				+ BGM_Filename;
		File_MAP = LLPractice.getMe().getFilesDir().getPath() + File.separator
				+ Beatmap_filename;
		// All three paths are checked before any request, so one bad name stops the task before
		// anything is written.
		if (!isInFilesDir(File_BG) || !isInFilesDir(File_BGM)
				|| !isInFilesDir(File_MAP)) {
			return false;
		}


		
		try {
			HTPR_GetMusic = Helpers.NetHelper
					.Perform_Request(q_music, Helpers.LinkHelper.API_getFile, "GET");

			HTPR_GetMusic.progress(new HttpRequest.UploadProgress() {
				@Override
				public void onUpload(long current, long total) {
					publishProgress(current, total);
				}
			});
			// The order is music, background, beatmap; an exception at any step leaves the files
			// already written in place and returns false.
			Helpers.NetHelper.Perform_Write_to_file(HTPR_GetMusic, File_BGM);
			HTPR_GetBG = Helpers.NetHelper.Perform_Request(q_bg, Helpers.LinkHelper.API_getFile, "GET");
			HTPR_GetBG.progress(new HttpRequest.UploadProgress() {
				@Override
				public void onUpload(long current, long total) {
					publishProgress(current, total);
				}
			});
			DownObject = "背景";
			Helpers.NetHelper.Perform_Write_to_file(HTPR_GetBG, File_BG);
			
			HTPR_Beatmap = Helpers.NetHelper.Perform_Request(q_map, Helpers.LinkHelper.API_getFile, "GET");
			HTPR_Beatmap.progress(new HttpRequest.UploadProgress() {
				@Override
				public void onUpload(long current, long total) {
					publishProgress(current, total);
				}
			});
			DownObject = "谱面";
			// The beatmap is written through Perforn_Write_to_crypted_file rather than the plain
			// writer used for the other two files.
			Helpers.NetHelper.Perforn_Write_to_crypted_file(HTPR_Beatmap,
					File_MAP);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(LLPractice.getMe().getFilesDir().getPath()
				+ File.separator + info.bgimg_filename, opt);
		int picHeight = opt.outHeight;
		int picWidth = opt.outWidth;
		// Any size other than exactly 1080 wide by 720 high is resized; a 1920 by 1080 image
		// becomes 1080 by 720 without keeping its aspect ratio.
		if (picHeight != 720 || picWidth != 1080) {

			try {
				Bitmap bm = BitmapFactory.decodeFile(LLPractice.getMe()
						.getFilesDir().getPath()
						+ File.separator + info.bgimg_filename);
				// A file that doesn't decode as an image is left as downloaded.
				if (bm != null) {
					bm = Bitmap.createScaledBitmap(bm, 1080, 720, false);
					FileOutputStream fos = new FileOutputStream(LLPractice
							.getMe().getFilesDir().getPath()
							+ File.separator + info.bgimg_filename);
					// The scaled image overwrites the downloaded file as PNG, whatever its
					// original format.
					bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		// The live is recorded by reading the stored list, appending to it and writing the whole
		// list back.
		ArrayList<liveinfo> array = Helpers.StorageHelper.local_readliveinfo("Downloads.json");
		
			array.add(info);
			Helpers.StorageHelper.local_storeliveinfo(Helpers.StorageHelper.parse_liveinfo_JSON(array), "Downloads.json");
    	return true;
	}
}
