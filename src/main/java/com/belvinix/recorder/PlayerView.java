/*
 * Common contract for the video views in this package: a player that plays a local path, reports
 * its PlayState and forwards lifecycle events and download results to one PlayerListener.
 */
package com.belvinix.recorder;

import android.view.View;

/**
 * 播放封装
 * 
 */
public interface PlayerView {
	enum PlayState {
		PREPARE(1), COMPLETE(2), PLAY(3), PAUSE(4), RESET(5);
		private int value;

		private PlayState(int value) {
			this.value = value;
		}
	}

	public interface PlayerListener {
		void onStart();

		void onPause();

		void onCompletion();

		void onResult(boolean isReady);

		void onReady();

		void onRelease();

		void onFileError(String path);
	}

	void setMediaStateListener(PlayerListener listener);

	public void play(String videoPath);

	public void pause();

	void togglePlayback();

	PlayState getPlayState();
	
	void setReady(boolean ready);

	boolean isReady();

	/**
	 * Both views here only forward the flag to PlayerListener.onResult.
	 */
	void notifyResult(boolean isReady);

	void setOnClickListener(View.OnClickListener listener);

	void setVisibility(int visibile);
}
