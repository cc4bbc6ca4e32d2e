package com.belvinix.recorder;

/**
 * Progress of FileCache.save: onProgress gets the share saved so far in percent (0-100, only when
 * the length is known), onSaved the path of the finished file.
 */
public interface DownloadListener {

	void onProgress(int offset);

	void onSaved(String filePath);

}
