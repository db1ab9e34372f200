/*
 * Asks the getunread API in the background for the count under content. Back on the main thread,
 * it writes that count into the messages button as messages(count). Any failure gives null and
 * leaves the label as it was, and the arguments passed to execute are ignored.
 */
package org.Calmevan.LLPractice;

import android.os.AsyncTask;
import android.widget.Button;

import java.util.LinkedHashMap;

import org.json.JSONObject;

/**
 * Shows the logged-in user's unread count on the messages button.
 */
class getUnreadcountAsyncTask extends AsyncTask<String, Long, Integer> {
	@Override
	protected Integer doInBackground(String... params) {
		try {
			JSONObject jo = new JSONObject(Helpers.NetHelper.Perform_Read_plain_text(Helpers.NetHelper.Perform_Request(
					new LinkedHashMap<String, String>(), Helpers.LinkHelper.API_getunread, "GET")));
			return jo.getJSONObject("content").getInt("count");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(Integer count) {
		// Null means the request or the parsing failed, so the label keeps its previous text, such
		// as (0).
		if (count == null)
			return;
		Button infoCenter = (Button) LLPractice.getMe().findViewById(R.id.infocenter);
		infoCenter.setText(LLPractice.getMe().getResources().getString(R.string.messages) + "(" + count + ")");
	}
}
