/*
 * Serves one file, update.apk in the app's cache directory, to any holder of a granted content
 * URI, and ignores the URI's path. openFile always opens the file read-only, whatever mode is
 * asked. getType gives the package-archive type, so the reader treats the file as an APK. The
 * query and change methods do nothing.
 */
package org.Calmevan.LLPractice;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Lets the installer read the update that UpdateHandler keeps in the private cache, through the
 * read permission that the install intent grants; it serves nothing else.
 */
public class UpdateProvider extends ContentProvider {
	/**
	 * The authority of the content URIs this provider answers.
	 */
	static final String AUTHORITY = "org.Calmevan.LLPractice.update";

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// A missing file makes open throw FileNotFoundException, which reaches whoever opens the
		// URI.
		return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), "update.apk"),
				ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		return "application/vnd.android.package-archive";
	}

	@Override
	public boolean onCreate() {
		// Returning true reports the provider as loaded; there is nothing to set up.
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
