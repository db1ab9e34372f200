/*
 * Holds one comment's fields, filled by parsing and read by adapter rows.
 */
package org.Calmevan.LLPractice;

public class CommentElement{
	int cmtid;
	int type;
	String username;
	int uid;
	String content;
	String portrait_filename;
	String commentdate;
	String live_id;
	String live_name;
}
