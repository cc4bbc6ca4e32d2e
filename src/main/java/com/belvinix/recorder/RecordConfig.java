/*
 * Holds recording parameters whose defaults are fixed in the constructor and depend on the
 * platform version; only video quality and audio bit rate can be changed afterwards.
 */
package com.belvinix.recorder;

import android.os.Build;

/**
 * 录制设置
 */
public class RecordConfig {

	// 文件容器的格式
	private String fileFormat;
	// 系统版本是否为 API 10 及以上
	private static boolean useNewApi;

	// 编码
	private int videoEncoder;
	// 帧率、只针对视频
	private int frameRate;

	// 质量
	private int videoQuality;
	// 分辨率
	private int videoSize;
	// 视频码率
	private int videoBitRate;
	// 采样率
	private int audioSampleRate;
	// 通道数
	private int audioChannels;
	// 音频码率
	private int audioBitRate;
	static {
		// This is evaluated once when the class loads, so every instance picks the same branch.
		useNewApi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1;
	}

	public RecordConfig() {
		videoEncoder = 13;
		frameRate = 30;
		videoQuality = 12;
		// From API 10 on, the defaults are mp4, 44100 Hz audio and the first size value; below it,
		// they fall back to 3gp, 8000 Hz and the second.
		videoSize = useNewApi ? 86018 : 73728;
		audioChannels = 1;
		audioBitRate = 96000;
		// 1 * 1000 * 1000 gives 1,000,000 bits per second.
		videoBitRate = 1 * 1000 * 1000;
		audioSampleRate = useNewApi ? 44100 : 8000;
		fileFormat = useNewApi ? "mp4" : "3gp";
	}

	public String getFileFormat() {
		return fileFormat;
	}

	public int getAudioSampleRate() {
		return audioSampleRate;
	}

	public int getVideoEncoder() {
		return videoEncoder;
	}

	public int getFrameRate() {
		return frameRate;
	}

	public int getVideoQuality() {
		return videoQuality;
	}

	public void setVideoQuality(int videoQuality) {
		this.videoQuality = videoQuality;
	}

	public int getVideoSize() {
		return videoSize;
	}

	public int getAudioBitRate() {
		return audioBitRate;
	}

	public void setAudioBitRate(int audioBitrate) {
		this.audioBitRate = audioBitrate;
	}

	public int getVideoBitRate() {
		return videoBitRate;
	}
}
