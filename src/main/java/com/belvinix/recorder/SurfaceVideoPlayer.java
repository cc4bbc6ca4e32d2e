/*
 * Plays a local video file on a square SurfaceView through a single MediaPlayer and tracks
 * progress in a PlayState field. play resets the player, sets the data source and display, and
 * starts asynchronous preparation; onPrepared then seeks to the start and calls togglePlayback,
 * which starts playback because the state is PREPARE. The surface holder is only known after
 * surfaceCreated, and surfaceDestroyed releases the player, so the next play builds a new one.
 * Listener callbacks report start, pause, completion, readiness, release and file errors.
 */
package com.belvinix.recorder;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.File;
import java.io.IOException;

/**
 * @功能说明：用于播放视频的SurfaceView
 * 
 */
public class SurfaceVideoPlayer extends SurfaceView implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnPreparedListener, SurfaceHolder.Callback, PlayerView {

	private SurfaceHolder surfaceHolder;
	private MediaPlayer mediaPlayer;
	private PlayerListener listener;

	private PlayState playState = PlayState.RESET;
	/**
	 * This is only stored and read back through setReady and isReady; DownloadTask plays a file
	 * only while it is false.
	 */
	private boolean ready = true;

	public SurfaceVideoPlayer(Context context) {
		super(context);
		init(context);
	}

	public void setReady(boolean change) {
		this.ready = change;
	}

	public boolean isReady() {
		return ready;
	}

	private void init(Context context) {
		getHolder().addCallback(this);
		createPlayer();
	}

	private void createPlayer() {
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnErrorListener(this);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width is used for both sides, which keeps the view square.
		int size = View.MeasureSpec.getSize(widthMeasureSpec);
		setMeasuredDimension(size, size);
	}

	public void togglePlayback() {
		if (playState == PlayState.PLAY) {
			playState = PlayState.PAUSE;
			if (mediaPlayer != null) {
				mediaPlayer.pause();
			}
			if (listener != null) {
				listener.onPause();
			}
		} else {
			if (listener != null) {
				listener.onStart();
			}
			// From RESET nothing starts, although the listener has already been told onStart; from
			// PREPARE, PAUSE or COMPLETE, with a player present, it starts and the state becomes
			// PLAY.
			if (mediaPlayer != null && playState != PlayState.RESET) {
				mediaPlayer.start();
				playState = PlayState.PLAY;
			}
		}
	}

	public void play(String path) {
		if (mediaPlayer == null) {
			createPlayer();
		}
		prepare(path);
	}

	public void pause() {
		if (mediaPlayer != null && playState == PlayState.PLAY) {
			playState = PlayState.PAUSE;
			if (listener != null) {
				listener.onPause();
			}
			mediaPlayer.pause();
		}
	}

	public void reset() {
		playState = PlayState.RESET;
		if (mediaPlayer != null) {
			mediaPlayer.reset();
		}
	}

	public void prepare(String path) {
		try {
			// reset returns the MediaPlayer to its idle state, which setDataSource requires, and
			// sets RESET so that a failure below leaves toggle and seek inert.
			reset();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setDataSource(path);
			mediaPlayer.setDisplay(surfaceHolder);
			mediaPlayer.prepareAsync();
			playState = PlayState.PREPARE;
		} catch (IOException e) {
			Log.i("video", "文件错误");
			File file = new File(path);
			// A file that fails to open is deleted and reported through onFileError; a missing
			// file is only logged.
			if (file != null && file.exists()) {
				file.delete();
				if (listener != null) {
					listener.onFileError(path);
				}
			}
		} catch (Exception e) {
			Log.i("video", "prepare错误" + e.toString() + "__" + path);
		}
	}

	public PlayState getPlayState() {
		return playState;
	}

	/**
	 * @param position
	 *            目标位置。
	 * @brief 定位
	 */
	public void seekTo(int position) {
		if (mediaPlayer != null && playState != PlayState.RESET) {
			mediaPlayer.seekTo(position);
		}
	}

	@Override
	public void setMediaStateListener(PlayerListener mediaStateLitenser) {
		this.listener = mediaStateLitenser;
	}

	public void notifyResult(boolean isSuccess) {
		if (listener != null) {
			listener.onResult(isSuccess);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (listener != null) {
			listener.onCompletion();
		}
		playState = PlayState.COMPLETE;

	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		seekTo(0);
		togglePlayback();

		if (listener != null) {
			listener.onReady();
		}

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i("video", "surfaceCreated");
		surfaceHolder = holder;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.i("video", "surfaceChanged");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i("video", "surfaceDestroyed");
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (listener != null) {
			listener.onRelease();
		}
	
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.i("video", "error" + what + "__" + extra);
		// Returning false lets MediaPlayer go on to call onCompletion, which sets COMPLETE.
		return false;
	}
}
