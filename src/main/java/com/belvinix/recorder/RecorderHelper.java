package com.belvinix.recorder;

import android.content.Context;

import com.belvinix.service.AppServices;

/**
 * 视频录制的文件目录：录像和缩略图存在缓存的 VIDEO_DIR 目录里，App 启动时清掉上次留下的文件。
 */
public class RecorderHelper {
	public static final String VIDEO_DIR = "video";

	public static void init(Context context) {
		AppServices.getInstance(context).getFileManager().clear(VIDEO_DIR);
	}
}
