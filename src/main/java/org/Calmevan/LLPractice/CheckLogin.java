/*
 * Checks whether the stored login cookie is still valid with a signed GET request in the
 * background. The result string is the reply body on status 200, the status code as text otherwise
 * (for example "403"), or the exception message on failure. Subclasses must read it in
 * onPostExecute.
 */
package org.Calmevan.LLPractice;

import android.os.AsyncTask;

import com.github.kevinsawicki.http.HttpRequest;

import java.util.Date;

abstract class CheckLogin extends AsyncTask<String, Integer, String> {
	@Override
	protected String doInBackground(String... params) {
		String API = Helpers.LinkHelper.API_checklogin;
		String logincookie = LLPractice.logininfo.getlogincookie();
		long timestamp = new Date().getTime();
		String s = null;
		try {
			// The query starts with "&", and this same string is both signed and appended to the
			// API link.
			String query_str = "&" + "logincookie=" + logincookie + "&" + "timestamp=" + timestamp;
			String Xsign = LoginUtils.GenSHA256(query_str + LLPractice.logininfo.getToken());
			HttpRequest r = HttpRequest.get(API + query_str);
			r.header("X-sign", Xsign);
			r.header("content-type", "application/json");
			int code = r.code();
			if (code == 200) {
				StringBuilder sb = new StringBuilder();
				r.receive(sb);
				s = sb.toString();
			} else {
				s = String.valueOf(code);
			}
		} catch (HttpRequest.HttpRequestException e) {
			s = e.getMessage();
		}
		return s;

	}

	@Override
	protected abstract void onPostExecute(String result);
}
