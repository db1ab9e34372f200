/*
 * Reads the login session from the logininfo preferences on every call, so a change is seen
 * immediately and lasts across restarts. Each getter has a default for a missing key: false, empty
 * text, uid 0 and, for the portrait, the text "null".
 */
package org.Calmevan.LLPractice;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The session that LoginUtils keeps in the "logininfo" preferences, read afresh at each call.
 */
public class LoginInfo {
	/**
	 * Needs LLPractice.getMe to be set, which onCreate does first; called before that, it throws
	 * NullPointerException.
	 */
	private SharedPreferences sp() {
		return LLPractice.getMe().getSharedPreferences("logininfo", Context.MODE_PRIVATE);
	}

	public boolean getislogin() {
		return sp().getBoolean("islogin", false);
	}

	public String getlogincookie() {
		return sp().getString("logincookie", "");
	}

	public String getToken() {
		return sp().getString("token", "");
	}

	public String getusername() {
		return sp().getString("username", "");
	}

	public int getuid() {
		return sp().getInt("uid", 0);
	}

	public String getPortrait() {
		return sp().getString("portrait", "null");
	}
}
