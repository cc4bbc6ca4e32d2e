/*
 * Serves a fixed two-contact address book as a ContentProvider that the tests register under
 * ContactsContract's authority. Every query, whatever its URI or selection, returns both contacts
 * as name-then-number rows; writes and getType do nothing.
 */
package com.belvinix.open;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/** The phone's address book for the tests: contacts with their numbers, served at ContactsContract's authority. */
public class ContactsFixture extends ContentProvider {
	/**
	 * The first number has dashes; ShareJobsTest expects the SMS to go to it without them.
	 */
	static final String[][] CONTACTS = { { "王芳", "139-0000-0401" }, { "李雷", "13900000402" } };

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The cursor takes the caller's projection, and each row supplies two values, so a
		// projection with a different column count makes addRow throw.
		MatrixCursor cursor = new MatrixCursor(projection);
		for (String[] contact : CONTACTS) cursor.addRow(new Object[] { contact[0], contact[1] });
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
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
