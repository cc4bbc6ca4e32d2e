package com.belvinix.service.file;

import android.os.Environment;
import android.os.StatFs;

/**
 * SD 卡状态、可用空间和缓存上限 (MB)。
 */
public final class StorageUtils {

	/** FileCacheManager 记录的缓存文件总量上限 */
	public static final int cacheLimitMb = 50;

	/** 记录清空后单个文件的上限: 有 SD 卡时 */
	public static final int sdCardLimitMb = 200;

	/** 同上, 没有 SD 卡时 */
	public static final int internalLimitMb = 20;

	private StorageUtils() {
	}

	public static boolean hasSdCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** SD 卡可用空间 (MB), 没有 SD 卡时为 0 */
	public static double getAvailableSpace() {
		if (!hasSdCard()) {
			return 0;
		}
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return stat.getAvailableBytes() / 1024D / 1024D;
	}

}
