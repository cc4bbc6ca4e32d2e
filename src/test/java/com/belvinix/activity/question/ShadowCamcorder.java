/*
 * Replaces MediaRecorder's stop for tests that record video, linking the recorder's output path to
 * the data that Robolectric's metadata retriever returns for that path.
 */
package com.belvinix.activity.question;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

/** The phone's recorder: on stop the clip is in the output file, 8 s of 320x240 video whose frames the retriever can read. */
@Implements(MediaRecorder.class)
public class ShadowCamcorder extends ShadowMediaRecorder {
	@Implementation
	@Override
	protected void stop() {
		// The parent's stop runs first, so the recorder's own state changes as usual before the
		// file is filled.
		super.stop();
		String path = getOutputPath();
		try (FileOutputStream out = new FileOutputStream(path)) {
			// Fixed bytes make the file exist and be non-empty.
			out.write(new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2' });
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		// The retriever's answers are keyed by this path, so they apply only when it is opened on
		// the same file.
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "8000");
		Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		// Frames sit at 0 and 4,000,000 microseconds, the start and the middle of the 8000 ms
		// clip.
		ShadowMediaMetadataRetriever.addFrame(path, 0, frame);
		ShadowMediaMetadataRetriever.addFrame(path, 4_000_000, frame);
	}
}
