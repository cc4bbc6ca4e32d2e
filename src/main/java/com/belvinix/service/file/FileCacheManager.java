/*
 * Tracks cached files and their byte lengths so the cache stays under a size limit, and stores
 * that list through the app file manager. Call loadCacheInfo first to restore the list and the
 * total. recordFileLength adds up the sizes of files that are still pending. requeueFile moves a
 * pending file into the ordered list. reserveSpace evicts files from the front of that list until
 * a new length fits. Each change to the list is saved under infoKey.
 */
package com.belvinix.service.file;

import android.content.Context;

import com.belvinix.service.AppServices;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileCacheManager {
	
	/**
	 * Kept oldest first: addRecord appends to the end and reserveSpace evicts from index 0.
	 */
	protected List<FileRecord<String>> records;
	
	protected FileCacheInfo cacheInfo;
	
	protected long savedTotal;

	protected volatile long totalLength;

	public long getTotalLength() {
		return totalLength;
	}
	
	public Context context;
	
	protected String infoKey = "fileSeiralInfo";

	/**
	 * Files whose size is still adding up; this map is not saved and is not counted in totalLength
	 * until requeueFile moves the file into the list.
	 */
	protected Map<String, FileRecord<String>> recordsByName = new ConcurrentHashMap<String, FileRecord<String>>();

	public void loadCacheInfo() {
		cacheInfo = (FileCacheInfo) AppServices.getInstance(context).getFileManager().readObject(infoKey, null);
		if (cacheInfo == null) {
			cacheInfo = new FileCacheInfo();
		}
		savedTotal = cacheInfo.savedTotal;
		totalLength = savedTotal;
		records = cacheInfo.records;
		if (records == null) {
			records = new ArrayList<FileRecord<String>>();
		}
	}
	
	public void forgetFile(String name) {
		recordsByName.remove(name);
	}

	public void requeueFile(String name) {
		FileRecord<String> record = recordsByName.remove(name);
		addRecord(record);
	}

	/**
	 * Lengths add up across calls, so recording 100 and then 50 bytes for one file gives 150.
	 */
	public void recordFileLength(String file, long len) {
		FileRecord<String> r = recordsByName.get(file);
		if (r == null) {
			r = new FileRecord<String>();
			r.value = file;
			recordsByName.put(file, r);
		}
		if (r.length == null) {
			r.length = len;
		} else {
			r.length += len;
		}
	}
	
	protected void addRecord(FileRecord<String> record) {
		if (record.length != null) {
			totalLength += record.length;
		}
		records.add(record);
		saveCacheInfo();
	}

	/**
	 * Write failures are ignored, so the saved copy can fall behind the state in memory.
	 */
	protected synchronized void saveCacheInfo() {
		cacheInfo.records = records;
		cacheInfo.savedTotal = totalLength;
		try {
			AppServices.getInstance(context).getFileManager().writeObject(cacheInfo, infoKey, null);
		} catch (IOException e) {
		}
	}

	public void removeRecord(String file) {
		for (FileRecord<String> fileRecord : records) {
			if (fileRecord.value.equalsIgnoreCase(file)) {
				// Returning right after the removal stops the for-each loop from going on over the
				// changed list.
				records.remove(fileRecord);
				if (fileRecord.length != null) {
					totalLength -= fileRecord.length;
				}
				saveCacheInfo();
				return;
			}
		}
	}

	// Deletes the oldest recorded files while the new length does not fit into the cache limit.
	public boolean reserveSpace(long len) {
		boolean delAbnormal = false;
		boolean can = true;
		// For example, with a 10 MB limit (10485760 bytes), a total of 10000000 plus len 600000 is
		// over the limit, so the oldest file is deleted.
		while (totalLength + len > StorageUtils.cacheLimitMb * 1024D * 1024D) {
			if (records.size() > 0) {
				FileRecord<String> oldest = records.get(0);
				if (oldest != null) {
					AppServices.getInstance(context).getFileManager().deleteFile(oldest.value, null);
					if (oldest.length != null) {
						totalLength -= oldest.length;
					}
				}
				records.remove(0);
			} else {
				// The list is empty and there is still no room, so the total is reset, all files
				// are cleared in the background, and nothing is saved.
				delAbnormal = true;
				totalLength = 0L;
			
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						AppServices.getInstance(context).getFileManager().clear(null);
					}
				}).start();
				if(StorageUtils.hasSdCard()) {
					if (totalLength + len > StorageUtils.sdCardLimitMb * 1024L * 1024L) {
						can = false;
					}
				}else {
					if (totalLength + len > StorageUtils.internalLimitMb * 1024L * 1024L) {
						can = false;
					}
				}
				break;
			}
		}
		if (!delAbnormal) {
			saveCacheInfo();
		}
		return can;
	}
	
}
