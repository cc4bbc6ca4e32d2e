/*
 * Crops the image file at path, and can rotate and downscale it, writing the result back to that
 * same file. onCreate reads the path and size limits, and loadImage decodes, orients and shows the
 * bitmap. A delayed handler message then calls startClip, which measures where the image sits on
 * screen and starts ClipActivity with those edges. onActivityResult takes the chosen rectangle in
 * bitmap pixels, cuts and scales it from the shared bitmap field, and saves it as JPEG; a result
 * code of 100 instead rotates the bitmap and reopens the clip screen. The saveFailed flag, set by
 * saveBitmap, decides between RESULT_OK and RESULT_CANCELED.
 */
package com.belvinix.activity.question;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvinix.R;
import com.belvinix.util.CommonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ClipPhoto extends Activity {

	protected ImageView imageView;
	private Bitmap bitmap;
	private String path;
	private int minWidth;
	private int minHeight;
	private int maxWidth;
	private int maxHeight;
	private long fileSize;
	private boolean dragEnabled = false;
	private final int jpegQuality = 90;
	private boolean clipEnabled = true;
	private boolean saveFailed = false;
	private boolean squareMode = false;
	private boolean avatarMode = false;
	private TextView titleView;
	public Context context;

	/**
	 * Message 0 runs startClip with auto true after the first load; message 1 runs it with auto
	 * false after a rotation.
	 */
	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				startClip(true);
			} else if (msg.what == 1) {
				startClip(false);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.question_clip_photo);
		context = this;
		imageView = (ImageView) findViewById(R.id.iv);

		Intent intent = getIntent();
		this.path = intent.getStringExtra("path");
		minWidth = intent.getIntExtra("minWidth", 0);
		minHeight = intent.getIntExtra("minHeight", 0);
		maxWidth = intent.getIntExtra("maxWidth", 0);
		maxHeight = intent.getIntExtra("maxHeight", 0);
		fileSize = intent.getIntExtra("fileSize", 0);
		clipEnabled = intent.getBooleanExtra("isClip", true);
		dragEnabled = intent.getBooleanExtra("drag", false);
		squareMode = intent.getBooleanExtra("isSquare", false);
		avatarMode = intent.getBooleanExtra("isAvatar", false);
		loadImage();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	/**
	 * Fills only outWidth and outHeight without decoding pixels, then clears inJustDecodeBounds so
	 * the same options could decode the image. If the file cannot be decoded, BitmapFactory leaves
	 * both sizes at -1.
	 */
	protected BitmapFactory.Options decodeBounds(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inSampleSize = CommonUtils.computeSampleSize(options, -1,
				16384);
		options.inTempStorage = new byte[12 * 1024];
		BitmapFactory.decodeFile(path, options);
		options.inJustDecodeBounds = false;
		return options;
	}

	private void loadImage() {
		titleView = (TextView) findViewById(R.id.header_text_center);
		titleView.setText("图片设置");
		BitmapFactory.Options options = decodeBounds(this.path);

		// Result 501 means the file could not be read as an image, and 500 means it is smaller
		// than minHeight or minWidth in either dimension. The return is needed because finish()
		// does not stop this method.
		if (options.outHeight == -1 || options.outWidth == -1) {
			setResult(501);
			finish();
			return;
		}

		if (options.outHeight < minHeight || options.outWidth < minWidth) {
			setResult(500);
			finish();
			return;
		}
		int sampleSize = (options.outHeight / CommonUtils.getScreenHeight(context)
				+ options.outWidth / CommonUtils.getScreenWidth(context)) / 2;

		sampleSize = sampleSize <= 0 ? 1 : sampleSize;
		options.inSampleSize = sampleSize;

		bitmap = CommonUtils.decodeBitmap(this.path, 1024, 1024 * 1024);
		int degree = CommonUtils.readPictureDegree(this.path);
		// When readPictureDegree reports a rotation, the bitmap is replaced by a rotated copy. On
		// OutOfMemoryError, each retry takes a smaller top-left region at 90 percent per side,
		// truncated to int, so 1000 by 800 becomes 900 by 720, until createBitmap succeeds.
		if (degree != 0) {
			Matrix m = new Matrix();
			m.setRotate(degree);
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			Bitmap copyBitmap = null;
			while (copyBitmap == null) {
				try {
					copyBitmap = Bitmap.createBitmap(bitmap, 0, 0, width,
							height, m, true);
				} catch (OutOfMemoryError e) {
					width *= 0.9;
					height *= 0.9;
				}
			}
			bitmap = copyBitmap;
		}
		
		imageView.setAdjustViewBounds(true);
		imageView.setMaxHeight(imageView.getMeasuredHeight());
		imageView.setMaxWidth(imageView.getMeasuredWidth());
		// The tag holds the bitmap now on screen; startClip reads its size from the tag, and
		// rotateBitmap updates both tag and image.
		imageView.setTag(bitmap);
		imageView.setImageBitmap(bitmap);
		// The 100 ms delay lets the view be laid out before startClip reads its position and image
		// matrix.
		handler.sendEmptyMessageDelayed(0, 100);
	}

	/**
	 * Switches the view to its image matrix and maps the drawable's bounds through it. It then
	 * offsets the result by the view's left and top, giving the image's edges in the parent's
	 * coordinates for ClipActivity.
	 */
	private void startClip(boolean auto) {
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		Matrix matrix = imageView.getImageMatrix();
		Bitmap copybm = (Bitmap) imageView.getTag();
		MappedBounds bounds = computeImageBounds(matrix, imageView);
		Intent intent = new Intent(ClipPhoto.this, ClipActivity.class);
		Bundle bundle = new Bundle();
		bundle.putFloat("left", imageView.getLeft() + bounds.left);
		bundle.putFloat("right", imageView.getLeft() + bounds.right);
		bundle.putFloat("top", imageView.getTop() + bounds.top);
		bundle.putFloat("bottom", imageView.getTop() + bounds.bottom);
		bundle.putFloat("owidth", copybm.getWidth());
		bundle.putFloat("oheight", copybm.getHeight());
		// Widths are truncated to whole pixels. If the image shows 1000 wide for a 500-pixel
		// bitmap and 800 high for 400, scale is 2, and a minWidth of 100 becomes 100 * 2 + 2 = 202
		// screen pixels. At a scale of 1 or less, the minimum is passed unchanged.
		float width = (int) (bounds.right - bounds.left);
		float height = (int) (bounds.bottom - bounds.top);
		float sx = width / copybm.getWidth();
		float sy = height / copybm.getHeight();
		float scale = Math.min(sx, sy);
		int clipMinWidth = minWidth;
		int clipMinHeight = minHeight;
		if (scale > 1) {
			clipMinWidth = (int) (minWidth * scale + 2);
			clipMinHeight = (int) (minHeight * scale + 2);
		}
		bundle.putInt("minWidth", clipMinWidth);
		bundle.putInt("minHeight", clipMinHeight);
		bundle.putBoolean("auto", auto);
		bundle.putBoolean("isClip", clipEnabled);
		bundle.putBoolean("drag", dragEnabled);
		bundle.putBoolean("isSquare", squareMode);
		intent.putExtras(bundle);
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data == null) {
			finish();
		}
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				// These coordinates are in bitmap pixels, as computed by ClipActivity.
				float realleft = data.getFloatExtra("realleft", 0);
				float realright = data.getFloatExtra("realright", 0);
				float realtop = data.getFloatExtra("realtop", 0);
				float realbottom = data.getFloatExtra("realbottom", 0);
				float realwidth = realright - realleft;
				float realheight = realbottom - realtop;
				Bitmap copybm = null;
				Matrix matrix = new Matrix();
				// Scaling applies only when all four limits are positive; otherwise the crop keeps
				// its size.
				if (maxHeight > 0 && maxWidth > 0 && minHeight > 0
						&& minWidth > 0) {
					float scale_max = 1.0f;
					float scale_y = 1.0f;
					// Only the longer side is capped, and no scale exceeds 1. For 800 wide by 600
					// high with maxWidth 400, scale_y is 0.5; 0.5 * 600 = 300 and 0.5 * 800 = 400
					// both meet minimums of 100, so the saved crop is 400 by 300. A scale that
					// takes a side below its minimum is raised to reach it, but never above 1.
					if (realheight > realwidth) {
						scale_max = maxHeight / realheight;
					} else {
						scale_y = maxWidth / realwidth;
					}
					if (scale_max > 1.0f)
						scale_max = 1.0f;
					if (scale_y > 1.0f)
						scale_y = 1.0f;
					scale_max = Math.min(scale_y, scale_max);
					if (scale_max * realheight < minHeight) {
						scale_max = minHeight / realheight;
					} else if (scale_max * realwidth < minWidth) {
						scale_max = minWidth / realwidth;
					}
					if (scale_max > 1.0f)
						scale_max = 1.0f;
					matrix.postScale(scale_max, scale_max);
				} else {
					matrix.postScale(1.0f, 1.0f);
				}
				// On OutOfMemoryError the origin and size all shrink by 10 percent before the copy
				// is retried, so a retried crop is smaller and sits nearer the top-left corner.
				while (copybm == null) {
					try {
						copybm = Bitmap.createBitmap(bitmap, (int) realleft,
								(int) realtop, (int) realwidth, (int) realheight,
								matrix, true);
					} catch (OutOfMemoryError e) {
						realleft *= 0.9;
						realtop *= 0.9;
						realwidth *= 0.9;
						realheight *= 0.9;
					}
				}
				File file = new File(path);

				// The crop overwrites the source file at path, and the result returns that same
				// path.
				saveBitmap(copybm, jpegQuality, file);
				imageView.setVisibility(View.GONE);
				Intent intent = new Intent();
				intent.putExtra("path", this.path);
				// Avatar mode also writes the whole current bitmap, not the crop, under path plus
				// "_avatar".
				if (avatarMode) {
					String avatarPath = path + "_avatar";
					File fileTemp = new File(avatarPath);
					saveBitmap(bitmap, jpegQuality, fileTemp);
					intent.putExtra("avatarPath", avatarPath);
				}
				// saveFailed is never cleared, so a failure in either save turns the result into
				// RESULT_CANCELED.
				if (saveFailed) {
					setResult(RESULT_CANCELED);
				} else {
					setResult(RESULT_OK, intent);
				}
				finish();
			} else if (resultCode == 100) {
				int degree = data.getIntExtra("degree", 0);
				if (degree != 0) {
					rotateBitmap(degree);
				}
				handler.sendEmptyMessageDelayed(1, 100);
			} else if (resultCode == RESULT_CANCELED) {
				finish();
			}
		}
	}

	/**
	 * Writes JPEG into file. A false return from compress or an IOException sets saveFailed, and
	 * the stream is closed either way.
	 */
	private void saveBitmap(Bitmap copybm, int jpegQuality, File file) {
		OutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(file);
			if (!copybm.compress(Bitmap.CompressFormat.JPEG, jpegQuality,
					outputStream)) {
				saveFailed = true;
			}
			outputStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
			saveFailed = true;
		} finally {
			CommonUtils.closeQuietly(outputStream);
		}
	}

	/**
	 * Replaces the bitmap with a rotated copy and updates the view. It switches the view to
	 * CENTER_INSIDE when either side of the bitmap exceeds the screen width.
	 */
	private void rotateBitmap(int degree) {
		Matrix m = new Matrix();
		m.setRotate(degree);
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), m, true);
		if (bitmap.getWidth() > CommonUtils.getScreenWidth(context)
				|| bitmap.getHeight() > CommonUtils.getScreenWidth(context)) {
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		}
		imageView.setTag(bitmap);
		imageView.setImageBitmap(bitmap);
	}

	/**
	 * Applies the matrix's scale, skew and translation to the drawable bounds. Left and top map
	 * the point (r.left, r.top), while right and bottom map (width, height), which is the far
	 * corner when the bounds start at 0,0. With scale 2 and translation 10, a 100-wide drawable
	 * spans 10 to 210.
	 */
	public MappedBounds computeImageBounds(Matrix m, ImageView imageView) {
		float[] values = new float[9];
		Rect r = imageView.getDrawable().getBounds();

		m.getValues(values);
		MappedBounds bounds = new MappedBounds();
		bounds.left = r.left * values[Matrix.MSCALE_X] + r.top
				* values[Matrix.MSKEW_X] + values[Matrix.MTRANS_X];
		bounds.top = r.left * values[Matrix.MSKEW_Y] + r.top
				* values[Matrix.MSCALE_Y] + values[Matrix.MTRANS_Y];
		bounds.right = values[Matrix.MTRANS_X] + r.width()
				* values[Matrix.MSCALE_X] + r.height()
				* values[Matrix.MSKEW_X];
		bounds.bottom = values[Matrix.MTRANS_Y] + r.width()
				* values[Matrix.MSKEW_Y] + r.height()
				* values[Matrix.MSCALE_Y];
		return bounds;
	}

	/**
	 * Holder for the mapped image edges in the view's own coordinates.
	 */
	class MappedBounds {
		public float left;
		public float right;
		public float top;
		public float bottom;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The decoded pixels are not saved; onCreate decodes them again from path.
		outState.putString("path", path);
		outState.putInt("minWidth", minWidth);
		outState.putInt("minHeight", minHeight);
		outState.putInt("maxWidth", maxWidth);
		outState.putInt("maxHeight", maxHeight);
		outState.putLong("fileSize", fileSize);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState.containsKey("bm")) {
			bitmap = savedInstanceState.getParcelable("bm");
		}
		path = savedInstanceState.getString("path");
		minWidth = savedInstanceState.getInt("minWidth");
		minHeight = savedInstanceState.getInt("minHeight");
		maxWidth = savedInstanceState.getInt("maxWidth");
		maxHeight = savedInstanceState.getInt("maxHeight");
		fileSize = savedInstanceState.getLong("fileSize");
	}
}
