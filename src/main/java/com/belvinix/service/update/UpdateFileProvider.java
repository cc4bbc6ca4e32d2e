/*
 * Serves the one downloaded update package read-only through a fixed content URI, so the system
 * installer can read a file in this app's storage. Only openFile does anything; query, insert,
 * delete and update return null or 0.
 */
package com.belvinix.service.update;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 把 UpdateService 下载的安装包以 content://com.belvinix.update/update.apk 交给系统安装界面（只读）
 */
public class UpdateFileProvider extends ContentProvider {

	public static final Uri APK_URI = Uri.parse("content://com.belvinix.update/update.apk");

	/** UpdateService 下载安装包的位置 */
	public static File apkFile(android.content.Context context) {
		// Falls back to internal storage when getExternalFilesDir returns null; UpdateService
		// writes and this provider reads the same path from this method.
		File dir = context.getExternalFilesDir(null);
		return new File(dir == null ? context.getFilesDir() : dir, "update.apk");
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Any other URI is refused, so only that one file can be opened.
		if (!APK_URI.equals(uri)) {
			throw new FileNotFoundException(uri.toString());
		}
		return ParcelFileDescriptor.open(apkFile(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		return "application/vnd.android.package-archive";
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
