/*
 * Downloads missing live cover images into the app files dir behind a cancelable progress dialog
 * and returns the list it was given. doInBackground walks the list and skips null entries, covers
 * already on disk and names that resolve outside the files dir. Progress callbacks update the
 * dialog with the running file index and kilobytes. Cancelling the dialog cancels the task, which
 * ends the loop at the next entry or disconnects the current request.
 */
package org.Calmevan.LLPractice;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class CoversAsyncTask extends AsyncTask<ArrayList<liveinfo>,Long,ArrayList<liveinfo>>{
	ProgressDialog pd;
	Resources res = LLPractice.getMe().getResources();
	/**
	 * Index shown in progress messages, read on the UI thread. It counts every non-null entry
	 * handled, including covers already cached.
	 */
	int currentfile = 0;
	/**
	 * Saved so onCancelled can pass the list on.
	 */
	ArrayList<liveinfo> infos;

	private static boolean isInsideDir(File base, File target) {
		try {
			return target.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	protected ArrayList<liveinfo> doInBackground(
			ArrayList<liveinfo>... params) {
		infos = params[0];
		final String mFileDirectory = LLPractice.getMe().getFilesDir().getPath();
		// Covers are fetched only on Wi-Fi or when mobile downloads are enabled; otherwise the
		// list returns untouched.
		if(Helpers.NetHelper.getNetWorkType(LLPractice.getMe()) == Helpers.NetHelper.NETWORKTYPE_WIFI
				|| LLPractice.EnableMobile)
			for (liveinfo i : params[0]) {
				if (isCancelled()) {
					return params[0];
				}
				if (i == null)
					continue;
				// Cover_filename comes from the list entries, so the path is checked with
				// isInsideDir before anything is written.
				File localCoverfile = new File(mFileDirectory+File.separator+i.Cover_filename);
				if (!localCoverfile.exists()
						&& isInsideDir(new File(mFileDirectory), localCoverfile)) {
					final HttpRequest r = HttpRequest.get(
							Helpers.LinkHelper.getcoverlink(i.Cover_filename)
					);
					// Each progress tick disconnects the request if the task was cancelled, then
					// publishes bytes so far and the total.
					r.progress(new HttpRequest.UploadProgress() {
                        @Override
                        public void onUpload(long uploaded, long total) {
                            if(isCancelled()){
                                r.disconnect();
                            }
                            CoversAsyncTask.this.publishProgress(uploaded,total);
                        }
					});
					try {
						Helpers.NetHelper.Perform_Write_to_file(r, mFileDirectory+File.separator+i.Cover_filename);
					}catch(Exception e){
						e.printStackTrace();
						// An InterruptedException deletes the partly written file, which would
						// otherwise pass the exists check and never be refetched, and ends the
						// loop.
						if(e instanceof InterruptedException) {
							localCoverfile.delete();
							return params[0];
						}
					}
				}
				currentfile++;
			}
		return params[0];
	}

	@Override
	protected void onPreExecute() {
		pd = ProgressDialog.show(LLPractice.getMe(), "", res.getString(R.string.getlivelist));
		// Cancelable, so dismissing the dialog triggers the listener below.
		pd.setCancelable(true);
		pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				CoversAsyncTask.this.cancel(true);
			}
		});
	}

	@Override
	protected void onProgressUpdate(Long... values) {
		// A first value of -1 shows a toast naming the current index instead; otherwise bytes
		// become KB, e.g. 51200 gives 50.0KB.
		if(values[0] == -1){
			Toast.makeText(LLPractice.getMe(),"下载第"+currentfile+"个封面出现了问题",Toast.LENGTH_SHORT).show();
		}else {
			double downkbytes = values[0] / 1024.0;
			pd.setMessage("正在下载第" + currentfile + "个封面, 已下载" + downkbytes + "KB");
		}
	}

	@Override
	protected void onCancelled() {
		Toast.makeText(LLPractice.getMe(),"封面下载操作取消",Toast.LENGTH_SHORT).show();
		// Passes the saved list to onPostExecute, so an override of it also runs after a cancel.
		onPostExecute(infos);
	}
}
