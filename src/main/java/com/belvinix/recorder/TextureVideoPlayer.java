/*
 * Plays a local video file on a square TextureView through one MediaPlayer and tracks progress in
 * a PlayState field. Unlike the SurfaceView variant, prepare runs synchronously, so play itself
 * seeks to the start and calls togglePlayback right after preparing, and onPrepared only tells the
 * listener it is ready. The SurfaceTexture arrives through onSurfaceTextureAvailable and is
 * wrapped in a new Surface on each prepare. onSurfaceTextureDestroyed releases both the player and
 * that Surface, so a later play has to create a new player.
 */
package com.belvinix.recorder;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import java.io.File;
import java.io.IOException;

/**
 * @功能说明：用于播放视频的TextureView
 * 
 */
public class TextureVideoPlayer extends TextureView implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnPreparedListener, TextureView.SurfaceTextureListener,
		PlayerView {

	private SurfaceTexture surfaceTexture;
	private Surface playSurface;
	private MediaPlayer mediaPlayer;
	private PlayerListener listener;

	private PlayState playState = PlayState.RESET;
	/**
	 * This is only stored and read back through setReady and isReady; DownloadTask starts playback
	 * only while it is false.
	 */
	private boolean ready = true;

	public TextureVideoPlayer(Context context) {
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
		setSurfaceTextureListener(this);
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
		int size = View.MeasureSpec.getSize(widthMeasureSpec);
		// The width is used for both sides, which keeps the view square.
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
			// From RESET nothing starts, although onStart has already been sent; after a
			// successful prepare the state is PREPARE, so the call from play starts playback.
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
		// If prepare failed, the state is still RESET, so this seek and the toggle below do
		// nothing to the player.
		seekTo(0);
		togglePlayback();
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
			// reset puts the MediaPlayer back to idle, which setDataSource needs, and marks the
			// state RESET until preparation succeeds.
			reset();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setDataSource(path);
			// surfaceTexture is null until onSurfaceTextureAvailable. A new Surface is wrapped on
			// every prepare, and the previous one is released.
			if (playSurface != null) {
				playSurface.release();
			}
			playSurface = new Surface(surfaceTexture);
			mediaPlayer.setSurface(playSurface);
			mediaPlayer.prepare();
			playState = PlayState.PREPARE;
		} catch (IOException e) {
			Log.i("video", "文件错误");
			File file = new File(path);
			// Only an existing file is deleted and reported through onFileError; a missing path is
			// just logged.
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
		if (listener != null) {
			listener.onReady();
		}

	}

	/**
	 * 通知SurfaceTexture已经初始化完毕 onSurfaceTextureAvailable：surface可用
	 * onSurfaceTextureDestroyed：surface被销毁
	 * onSurfaceTextureSizeChanged：surface的size发生改变
	 * onSurfaceTextureUpdated：surface有更新的时候调用此方法
	 */
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
			int height) {
		Log.i("video", "onSurfaceTextureAvailable__" + surface.toString());
		this.surfaceTexture = surface;
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		Log.i("video", "onSurfaceTextureDestroyed__" + surface.toString());
		// Going back to RESET keeps togglePlayback and seekTo inert until play prepares a new
		// player.
		playState = PlayState.RESET;

		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (playSurface != null) {
			playSurface.release();
			playSurface = null;
		}

		if (listener != null) {
			listener.onRelease();
		}
		// Returning true tells the TextureView that the SurfaceTexture may be released, so no
		// frames are drawn to it after this.
		return true;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
			int height) {
		Log.i("video", "onSurfaceTextureSizeChanged");

	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {

	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.i("video", "error" + what + "__" + extra);
		// Returning false lets MediaPlayer go on to call onCompletion, which sets COMPLETE.
		return false;
	}
}
