/*
 * Stand-in for the hosted analytics service that the app sent its events to, which can't be had
 * here: it only writes each event to the log under the tag "Analytics".
 */
package org.Calmevan.LLPractice;

import android.util.Log;

class AnalyticsTracker {
	static void sendEvent(String category, String action, String label, long value) {
		Log.i("Analytics", category + "|" + action + "|" + label + "|" + value);
	}
}
