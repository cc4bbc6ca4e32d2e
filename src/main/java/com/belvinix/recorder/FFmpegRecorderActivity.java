/*
 * Records a short portrait video with MediaRecorder on the camera, saves a thumbnail beside it and
 * passes both paths back to the question screen. The camera opens in onResume and is released in
 * onPause. The preview starts from whichever of onResume or surfaceCreated comes last, because it
 * needs both the camera and the surface. recorder is non-null exactly while a recording runs, so
 * the record button starts recording when it is null and stops it otherwise. The 8-second limit
 * also ends recording through onInfo.
 */
package com.belvinix.recorder;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belvinix.R;
import com.belvinix.activity.AgentApplication;
import com.belvinix.activity.BaseActivity;
import com.belvinix.util.AppUtils;
import com.belvinix.util.CommonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 录8秒视频：相机预览，点“录制”开始，再点或满8秒停止；取视频的缩略图存成 jpg，
 * 提问页还开着（isQuestionMode）就带着 type=video、imagePath、videoPath 回到启动它的提问页（onNewIntent 收到）。
 */
public class FFmpegRecorderActivity extends BaseActivity implements View.OnClickListener,
		SurfaceHolder.Callback, MediaRecorder.OnInfoListener {
	/**
	 * Recording limit in milliseconds, passed to setMaxDuration; reaching it raises the info event
	 * handled in onInfo.
	 */
	private final int maxDuration = 8000;
	private final RecordConfig config = new RecordConfig();
	private SurfaceHolder holder;
	private boolean surfaceReady = false;
	private Camera camera;
	private MediaRecorder recorder;
	private Button recordButton;
	private TextView stateView;
	private String videoPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recorder);
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.recorder_surface);
		holder = surfaceView.getHolder();
		holder.addCallback(this);
		stateView = (TextView) findViewById(R.id.recorder_surface_state);
		recordButton = (Button) findViewById(R.id.recorder_video);
		recordButton.setOnClickListener(this);
		findViewById(R.id.recorder_cancel).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Camera.open throws a RuntimeException when the camera cannot be opened, and the
			// screen then closes.
			camera = Camera.open();
			// Rotates the preview 90 degrees for portrait; setOrientationHint(90) tags the
			// recorded file with the same turn.
			camera.setDisplayOrientation(90);
		} catch (RuntimeException e) {
			AppUtils.showToast(this, "无法打开相机");
			finish();
			return;
		}
		startPreview();
	}

	@Override
	protected void onPause() {
		// Leaving the screen drops an unfinished recording.
		if (recorder != null) {
			stopRecorder();
			new File(videoPath).delete();
		}
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	private void startPreview() {
		// Returns quietly until both are present; the later of onResume and surfaceCreated then
		// starts the preview.
		if (camera == null || !surfaceReady) {
			return;
		}
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		surfaceReady = true;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		// Only the flag is cleared; the next surfaceCreated restarts the preview.
		surfaceReady = false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.recorder_video:
			if (recorder == null) {
				startRecording();
			} else {
				finishRecording();
			}
			break;
		case R.id.recorder_cancel:
			finish();
			break;
		}
	}

	private void startRecording() {
		if (camera == null) {
			return;
		}
		// The file name is the current time in milliseconds plus the configured format, so each
		// take gets its own file.
		videoPath = fs.getDirectory(RecorderHelper.VIDEO_DIR) + System.currentTimeMillis() + "." + config.getFileFormat();
		// The camera must be unlocked before MediaRecorder can use it, and it is locked again each
		// time the recorder is released.
		camera.unlock();
		recorder = new MediaRecorder();
		recorder.setCamera(camera);
		// MediaRecorder needs this order: sources, then output format, then encoders and rates,
		// then output file, then prepare and start.
		recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		recorder.setVideoFrameRate(config.getFrameRate());
		recorder.setVideoEncodingBitRate(config.getVideoBitRate());
		recorder.setAudioSamplingRate(config.getAudioSampleRate());
		recorder.setAudioEncodingBitRate(config.getAudioBitRate());
		recorder.setOrientationHint(90);
		recorder.setMaxDuration(maxDuration);
		recorder.setOnInfoListener(this);
		recorder.setOutputFile(videoPath);
		recorder.setPreviewDisplay(holder.getSurface());
		try {
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			e.printStackTrace();
			// On failure the recorder is dropped and the camera relocked, so a later tap starts
			// again from the same state.
			recorder.release();
			recorder = null;
			camera.lock();
			AppUtils.showToast(this, "无法录制视频");
			return;
		}
		recordButton.setText("停止");
		stateView.setText("正在录制，最长8秒");
	}

	/** Returns false when the recorder had no data yet (stopped too soon). */
	private boolean stopRecorder() {
		// MediaRecorder.stop throws a RuntimeException when no valid data was written. The
		// recorder is released and the camera relocked either way.
		boolean saved = true;
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			saved = false;
		}
		recorder.release();
		recorder = null;
		camera.lock();
		return saved;
	}

	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
		// The recorder check ignores this event if recording was already stopped by a tap.
		if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED && recorder != null) {
			finishRecording();
		}
	}

	private void finishRecording() {
		// A failed stop deletes the partial file and resets the button and label, so the user can
		// record again on this screen.
		if (!stopRecorder()) {
			new File(videoPath).delete();
			recordButton.setText("录制");
			stateView.setText("录制时间太短，请重新录制");
			return;
		}
		// The thumbnail sits beside the video, named as the video path plus ".jpg".
		String imagePath = videoPath + ".jpg";
		Bitmap thumb = null;
		try {
			// A null result or an exception leaves no jpg written, but imagePath is still sent.
			thumb = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		if (thumb != null) {
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(imagePath);
				// JPEG at quality 90 out of 100.
				thumb.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				CommonUtils.closeQuietly(out);
			}
		}
		// Both question screens set isQuestionMode while open; the one that started the recorder is brought back.
		if (((AgentApplication) getApplication()).isQuestionMode) {
			Intent intent = new Intent(this, RecorderHelper.getQuestionScreen());
			// CLEAR_TOP with SINGLE_TOP reuses the open question screen and delivers these extras
			// to its onNewIntent instead of creating a new copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("type", "video");
			intent.putExtra("imagePath", imagePath);
			intent.putExtra("videoPath", videoPath);
			startActivity(intent);
		}
		// This screen closes whether or not a question screen was sent the paths.
		finish();
	}
}
