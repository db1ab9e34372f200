/*
 * Plain fields only; other code fills and reads them directly.
 */
package org.Calmevan.LLPractice;

/**
 * A user's profile as user_info returns it.
 */
class userinfo {
	int UID;
	String username;
	String portrait_filename;
	int total_comments;
	int post_count;
	int totalclicks;
}
