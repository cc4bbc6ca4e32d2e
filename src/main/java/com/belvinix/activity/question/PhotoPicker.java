/*
 * Gets an image file for the caller's activity, from the camera or the gallery, into a file named
 * fileName inside the FileCache directory. init must run first, because it sets the activity and
 * directory that the other methods use. takePhoto and pickPhoto start activities on the caller
 * with request codes 123 and 456. The caller passes its onActivityResult arguments to
 * handleResult, which returns the file or null.
 */
package com.belvinix.activity.question;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.belvinix.service.AppServices;
import com.belvinix.service.file.FileCache;
import com.belvinix.service.file.StorageUtils;
import com.belvinix.util.AppUtils;
import com.belvinix.util.CommonUtils;
import com.belvinix.util.Md5Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PhotoPicker {

	protected File imageFile;
	protected Activity activity;
	protected FileCache fileStorage;
	protected String fileName = "temp";
	protected String directory;

	public PhotoPicker() {
		super();
	}

	public void init(Activity activity) {
		this.activity = activity;

		fileStorage = AppServices.getInstance(activity.getApplicationContext()).getFileManager();

		this.directory = fileStorage.getDirectory(null);
	}

	/**
	 * The stored name is Md5Util.md5(cName) rather than cName.
	 */
	public void setFileName(String cName) {
		this.fileName = Md5Util.md5(cName);
	}

	public void takePhoto() {

		Intent innerIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// The camera writes into this file, and handleResult returns the same File for code 123.
		imageFile = new File(directory, fileName);

		innerIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
		activity.startActivityForResult(innerIntent, 123);
	}

	/**
	 * 选取照片
	 */
	public void pickPhoto() {
		Intent innerIntent = new Intent(Intent.ACTION_PICK, null);
		innerIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				"image/*");
		activity.startActivityForResult(innerIntent, 456);
	}

	public File handleResult(int requestCode, int resultCode, Intent data) {
		File resultFile = null;
		// Result code 0 is RESULT_CANCELED and yields null; an unknown request code also yields
		// null.
		if (resultCode == 0) {
			return resultFile;
		}
		if (requestCode == 123) {
			resultFile = imageFile;
		} else if (requestCode == 456) {
			InputStream inputStream = null;
			try {
				inputStream = activity.getContentResolver().openInputStream(
						data.getData());
				// available() gives the stream's estimate in bytes, compared against
				// getAvailableSpace multiplied by 1024 * 1024, so that value is taken as
				// megabytes.
				if (inputStream.available() > StorageUtils.getAvailableSpace() * 1024 * 1024) {
					AppUtils.showToast(activity, "内存卡空间不足。");
				} else {
					resultFile = copyUriToFile(data.getData());
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				CommonUtils.closeQuietly(inputStream);
			}
		}

		return resultFile;
	}

	public File copyUriToFile(Uri uri) {
		OutputStream outputStream = null;
		InputStream inputStream = null;
		// Camera and gallery share the same target name, so each new image replaces the earlier
		// file. Any exception during the copy makes this method return null.
		File pickPhoto = new File(directory, fileName);
		pickPhoto.delete();

		try {
			inputStream = activity.getContentResolver().openInputStream(uri);
			FileOutputStream fos = new FileOutputStream(pickPhoto);
			outputStream = fos;
			byte[] buffer = new byte[1024];
			int count = inputStream.read(buffer);
			while (count != -1) {
				fos.write(buffer, 0, count);
				count = inputStream.read(buffer);
			}
			fos.flush();
		} catch (Exception e) {
			e.printStackTrace();
			pickPhoto = null;
		} finally {
			CommonUtils.closeQuietly(outputStream);
			CommonUtils.closeQuietly(inputStream);
		}
		return pickPhoto;
	}

}
