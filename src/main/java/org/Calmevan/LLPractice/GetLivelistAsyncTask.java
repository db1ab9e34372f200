/*
 * Fetches one page of the live list from the server. When the query carries a videoBG key, it
 * instead builds and caches a list of the lives whose settings mention youku. In that mode a
 * cached VideoBGs.json is reused when present, and with RefreshVideoBG only while the last scan is
 * under a week old. A fresh scan requests every live and then each live's detail, with progress
 * updates driving a dialog. onPostExecute turns the result code into a toast, an init run, or a
 * page stored on LLPractice whose covers load before the UI refreshes.
 */
package org.Calmevan.LLPractice;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class GetLivelistAsyncTask extends
		AsyncTask<LinkedHashMap<String, String>, Long, Integer> {
	/**
	 * Server-side live count from the latest response, shown as the denominator of the scan
	 * progress.
	 */
	int total = 0;
	LinkedHashMap<String, String> params;
	Resources res = LLPractice.getMe().getResources();
	protected ArrayList<liveinfo> rtnliveinfo;
	ProgressDialog pd;
	String VideoBGFile = LLPractice.getMe().getFilesDir().getPath()
			+ File.separator + "VideoBGs.json";

	/**
	 * These codes are negative so they can't clash with 0 for success or with the HTTP status
	 * codes above 400 that doInBackground returns as they are.
	 */
	final static int STATE_MOBILE_NETWORK = -4;
	final static int STATE_INIT_REQUIRED = -2;
	final static int STATE_REQUEST_UNSUCCESSFUL = -1;
	final static int REQUEST_VIDEO_BG_LIST = -8;
	final static int STATE_REQUEST_VIDEO_COOLDOWN = -16;
	

	void setMaxCount(int Count) {
		LLPractice.getMe().Total_Songnum_current = Count;
	}
	/**
	 * The page of the list that offset and limit give. For example, offset 10, limit 10 and size
	 * 25 give items 10 to 19, and offset 20 gives items 20 to 24.
	 */
	ArrayList<liveinfo> fetchlocalpart() {
		int offset = Integer.valueOf(params.get("offset"));
		int limit = Integer.valueOf(params.get("limit"));
		int last = Math.min(offset + limit, rtnliveinfo.size());
		// An offset past the end gives an empty page: offset 30, limit 10 and size 25 give last 25
		// and first 25.
		int first = Math.min(offset, last);
		return new ArrayList<liveinfo>(rtnliveinfo.subList(first, last));
	}

	@Override
	protected Integer doInBackground(LinkedHashMap<String, String>... params) {


		// Working on a copy lets keys be removed or overwritten while params[0] still shows what
		// the caller asked for.
		this.params = new LinkedHashMap<String, String>(params[0]);
		SharedPreferences sp = LLPractice.getMe().getSharedPreferences(
				"Cocos2dxPrefsFile", Context.MODE_PRIVATE);
		boolean need_refresh = false;
		if (params[0].containsKey("videoBG")) {
			this.params.remove("videoBG");
			if (!params[0].containsKey("RefreshVideoBG")) {
				if (new File(VideoBGFile).exists()) {
					rtnliveinfo = Helpers.StorageHelper.local_readliveinfo("VideoBGs.json");
					return STATE_REQUEST_VIDEO_COOLDOWN;
				}
			} else {
				// A value of -1 means no scan time has been stored yet, which always forces a
				// refresh.
				long Cooldown = sp.getLong("Cooldown_VideoBG",
						-1);
				this.params.remove("RefreshVideoBG");

				// the cached video background list is reused for a week
				need_refresh = (Cooldown < 0 || System.currentTimeMillis()
						- Cooldown > 1000 * 60 * 60 * 24 * 7);
				
				if (!need_refresh && new File(VideoBGFile).exists()) {
					rtnliveinfo = Helpers.StorageHelper.local_readliveinfo("VideoBGs.json");
					return STATE_REQUEST_VIDEO_COOLDOWN;
				}
			}
		}
		HttpRequest req = Helpers.NetHelper.Perform_Request(this.params,
				Helpers.LinkHelper.API_getlivelist, "GET");

		JSONArray items;
		try {
			int code = req.code();
			// Codes above 400 go to onPostExecute as the result; 502 gets its own message there
			// and the rest the generic failure toast.
			if (code > 400) {
				return code;
			}
			JSONObject response = new JSONObject(
					Helpers.NetHelper.Perform_Read_plain_text(req));
			if (!response.getBoolean("succeed")) {
				return STATE_REQUEST_UNSUCCESSFUL;
			}

			total = response.getJSONObject("content").getInt("count");
			
			// The check reads params[0] because the copy no longer holds videoBG.
			if (params[0].containsKey("videoBG")) {
					publishProgress(-1L);
					
					// The first request only supplied the count; this one asks for all lives in a
					// single page.
					this.params.put("offset", "0");
					this.params.put("limit", "" + total);
					req = Helpers.NetHelper.Perform_Request(this.params,
							Helpers.LinkHelper.API_getlivelist, "GET");
					response = new JSONObject(
							Helpers.NetHelper.Perform_Read_plain_text(req));
					if (!response.getBoolean("succeed")) {
						return STATE_REQUEST_UNSUCCESSFUL;
					}
					items = response.getJSONObject("content").getJSONArray(
							"items");
					rtnliveinfo = Helpers.InfoHelper.Readliveinfos(items);

					ArrayList<liveinfo> videobgs = new ArrayList<liveinfo>();
					LinkedHashMap<String, String> getliveparams = new LinkedHashMap<String, String>();
					for (int i = 0; i < rtnliveinfo.size(); i++) {
						getliveparams.put("live_id", rtnliveinfo.get(i).live_id);
						req = Helpers.NetHelper.Perform_Request(getliveparams,
								Helpers.LinkHelper.API_getlive, "GET");
						JSONObject liveObject;
						try {
							liveObject = new JSONObject(
									Helpers.NetHelper.Perform_Read_plain_text(req))
									.getJSONObject("content");
						} catch (NullPointerException | JSONException e) {
							// A detail that can't be read (a member-only live without a login)
							// skips this live instead of ending the scan.
							continue;
						}
						String livesettings = liveObject
								.getString("live_setting");
						if (livesettings.contains("youku")) {
							videobgs.add(rtnliveinfo.get(i));

						}
						// Reports the zero-based index of the live just checked and how many
						// matches have been found so far.
						publishProgress(0L + i, 0L + videobgs.size());
					}
					publishProgress(-2L);
					rtnliveinfo = videobgs;
					SharedPreferences.Editor ed = sp.edit();
					// Stores the scan time that the week-long cooldown is measured from.
					ed.putLong("Cooldown_VideoBG", System.currentTimeMillis());
					ed.commit();

					Helpers.StorageHelper.local_storeliveinfo(
							Helpers.StorageHelper.parse_liveinfo_JSON(rtnliveinfo), "VideoBGs.json");
					// Restores the caller's offset and limit, overwritten above, so fetchlocalpart
					// pages the scanned list as requested.
					this.params = params[0];
					return REQUEST_VIDEO_BG_LIST;
			
			}
			items = response.getJSONObject("content").getJSONArray("items");
			setMaxCount(response.getJSONObject("content").getInt("count"));
		} catch (Exception e ) {
			// The dialog exists only once the video scan has published -1, so only then is it
			// dismissed.
			if (pd != null){
				publishProgress(-2L);
			}
			return STATE_REQUEST_UNSUCCESSFUL;

		}
		// Without loaded categories the page is dropped and onPostExecute starts the app's init
		// task instead.
		if (LLPractice.getMe().catagories != null) {
			rtnliveinfo = Helpers.InfoHelper.Readliveinfos(items);

			return 0;
		} else {
			return STATE_INIT_REQUIRED;
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		switch (result) {
		case 0:
			break;
		case STATE_INIT_REQUIRED:
			LLPractice.getMe().new initAsync().execute();
			return;
		case STATE_REQUEST_UNSUCCESSFUL:
		default: // any other error status, such as 404 or 500
			Toast.makeText(LLPractice.getMe(),
					res.getString(R.string.generic_fail), Toast.LENGTH_SHORT)
					.show();
			return;
		case REQUEST_VIDEO_BG_LIST:
		case STATE_REQUEST_VIDEO_COOLDOWN:
			// For video lists the total count is the size of the full cached or scanned list, and
			// only the requested page is kept.
			setMaxCount(rtnliveinfo.size());
			rtnliveinfo = fetchlocalpart();
			break;
		case 502: {
			Toast.makeText(LLPractice.getMe(), "已经翻过了第一页", Toast.LENGTH_LONG).show();
			return;
		}
		}
		// An empty page still goes on, replacing the shown list with nothing.
		if(rtnliveinfo.size() <= 0){
			Toast.makeText(LLPractice.getMe(), "已经超出最后一页", Toast.LENGTH_LONG).show();
		}
		LLPractice.getMe().rtnliveinfo = rtnliveinfo;

		// Covers for the page load in another task, whose completion dismisses the dialog and
		// refreshes the UI.
		new CoversAsyncTask() {
			@Override
			protected void onPostExecute(ArrayList<liveinfo> liveinfos) {
				pd.dismiss();
				LLPractice.getMe().llphandler.refreshUI();
			}
		}.execute(rtnliveinfo);
		Toast.makeText(LLPractice.getMe(), res.getString(R.string.wait),
				Toast.LENGTH_SHORT).show();

	}

	@Override
	protected void onProgressUpdate(Long... values) {
		// A value of -1 opens the dialog, values below -1 close it, and any other values carry the
		// index and match count.
		if (values[0] == -1) {
			pd = ProgressDialog.show(LLPractice.getMe(),
					res.getString(R.string.wait), res.getString(R.string.wait));
		} else if (values[0] < -1) {
			pd.dismiss();
		} else {
			pd.setMessage("正在分析 " + values[0] + "/" + total + ", 找到 "
					+ values[1] + " 个视频谱面");
		}
	}

}
