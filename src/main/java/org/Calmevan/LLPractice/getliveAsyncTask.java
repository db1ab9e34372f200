/*
 * Takes a live id, asks getlive for that live, and builds a liveinfo from the list fields plus the
 * files and video background named in its live_setting. Retrivingliveinfo is set in onPreExecute
 * and cleared in onPostExecute, both on the main thread. There a null result becomes an error
 * toast, and a live opens ShowSongInfoDialog.
 */
package org.Calmevan.LLPractice;

import android.os.AsyncTask;
import android.widget.Toast;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches one live's detail and opens the song dialog on it. Retrivingliveinfo is true while it
 * runs, so taps on other tiles are ignored.
 */
class getliveAsyncTask extends AsyncTask<String, Long, liveinfo> {
	@Override
	protected void onPreExecute() {
		LLPractice.Retrivingliveinfo = true;
	}

	@Override
	protected liveinfo doInBackground(String... params) {
		try {
			LinkedHashMap<String, String> query = new LinkedHashMap<String, String>();
			// params[0] is the live id; a call without one throws inside the try and ends in the
			// failure toast.
			query.put("live_id", params[0]);
			JSONObject jo = new JSONObject(Helpers.NetHelper.Perform_Read_plain_text(
					Helpers.NetHelper.Perform_Request(query, Helpers.LinkHelper.API_getlive, "GET")));
			// An answer with succeed false gives null, which onPostExecute shows as the getlive
			// failure toast.
			if (!jo.getBoolean("succeed"))
				return null;
			JSONObject content = jo.getJSONObject("content");
			// The single live is wrapped in a one-element array so the list parser can read it,
			// and its only entry is taken.
			liveinfo info = Helpers.InfoHelper.Readliveinfos(new JSONArray().put(content)).get(0);
			// optInt gives 0 when like_count is missing, unlike the setting keys read below.
			info.like_count = content.optInt("like_count");
			// live_setting is JSON text inside the answer, so it is parsed a second time.
			JSONObject setting = new JSONObject(content.getString("live_setting"));
			// getString throws if bgimg, bgm or map is missing, so a live that lacks any of them
			// is reported as a failure.
			info.bgimg_filename = setting.getString("bgimg");
			info.Music_filename = setting.getString("bgm");
			info.Beatmap_filename = setting.getString("map");
			// The youku key alone decides support, and YoukuVideoBG is null when that key is
			// absent.
			info.supportVideoBG = setting.has("youku");
			info.YoukuVideoBG = setting.optString("youku", null);
			return info;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(liveinfo info) {
		// Cleared for either outcome so that the next tap on a tile is handled.
		LLPractice.Retrivingliveinfo = false;
		if (info == null)
			Toast.makeText(LLPractice.getMe(), LLPractice.getMe().getResources().getString(R.string.err_getlive_fail),
					Toast.LENGTH_SHORT).show();
		else
			ShowSongInfoDialog.Show_SongInfoDialog(info);
	}
}
