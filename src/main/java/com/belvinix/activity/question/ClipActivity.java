/*
 * Lets the user pick a crop rectangle over an image already laid out on screen, and returns that
 * rectangle in the image's own pixel coordinates. onCreate reads these values from the launching
 * intent: the image's on-screen edges, its pixel size, the minimum crop size and the clip, drag
 * and square flags. It passes them to the MyClipView. The save button maps the view's final
 * rectangle back into image pixels and finishes with RESULT_OK. The back image and the system back
 * key both finish with RESULT_CANCELED.
 */
package com.belvinix.activity.question;

import android.app.Activity;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvinix.R;
import com.belvinix.widget.MyClipView;

public class ClipActivity extends Activity {
	private boolean clipEnabled;
	private boolean dragEnabled;
	private boolean squareMode;
	protected float left;//最大的剪切边界左
	protected float right;
	protected float top;
	protected float bottom;
	/**
	 * Pixel size of the bitmap being cropped; the save handler scales screen distances by these
	 * values.
	 */
	protected float originalWidth;
	protected float originalHeight;
	protected int minWidth;
	protected int minHeight;
	private TextView titleView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.question_clip);
		Intent intent = getIntent();
		left = intent.getFloatExtra("left", 0);
		right = intent.getFloatExtra("right", 0);
		top = intent.getFloatExtra("top", 0);
		bottom = intent.getFloatExtra("bottom", 0);
		originalWidth = intent.getFloatExtra("owidth", 0);
		originalHeight = intent.getFloatExtra("oheight", .0f);
		minWidth = intent.getIntExtra("minWidth", 0);
		minHeight = intent.getIntExtra("minHeight", 0);
		clipEnabled = intent.getBooleanExtra("isClip", true);
		dragEnabled = intent.getBooleanExtra("drag", false);
		squareMode = intent.getBooleanExtra("isSquare", false);
		final MyClipView mcv = (MyClipView) findViewById(R.id.area);
		// The minimum is passed on only when both values are nonzero; a zero in either leaves
		// MyClipView's minimum unset by this screen.
		if (minHeight != 0 && minWidth != 0) {
			mcv.setMinBounds(minWidth, minHeight);
		}
		// With clipping off, the crop view is hidden but still configured, and save then returns
		// the whole image, from 0,0 to owidth,oheight.
		if (!clipEnabled)
			mcv.setVisibility(View.INVISIBLE);
		if (dragEnabled)
			mcv.setIsScale(false);
		mcv.setSquare(squareMode);
		mcv.setPos(left, right, top, bottom);
		ImageButton save = (ImageButton) findViewById(R.id.btn_useit);
		ImageView back = (ImageView) findViewById(R.id.btn_back);
		
		back.setOnClickListener(new View.OnClickListener () {
			@Override
			public void onClick(View v) {
				ClipActivity.this.setResult(RESULT_CANCELED);
				ClipActivity.this.finish();
			}
			
		});
		
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 RectF rect = mcv.getFinalPos();
                 float realleft = 0;
                 float realright = originalWidth;
                 float realtop = 0;
                 float realbottom = originalHeight;
                 // Linear mapping from the screen span left..right onto 0..originalWidth, and
                 // likewise vertically. For example, left 100, right 500 and originalWidth 800
                 // turn rect.left 200 into (200 - 100) * 800 / 400 = 200. The spans right - left
                 // and bottom - top must be nonzero, or the float division yields infinity or NaN.
                 if (clipEnabled) {
                     realleft = (rect.left - left)
                                 * originalWidth / (right - left);
                     realright = (rect.right - left)
                                 * originalWidth / (right - left);
                     realtop = (rect.top - top)
                                 * originalHeight / (bottom - top);
                     realbottom = (rect.bottom - top)
                                 * originalHeight / (bottom - top);
                 }
				// This intent only carries the result extras back to the caller; the ClipPhoto
				// component set on it is not started here.
				Intent intent = new Intent(ClipActivity.this, ClipPhoto.class);
				Bundle bundle = new Bundle();
				 bundle.putFloat("realleft", realleft);
				 bundle.putFloat("realtop", realtop);
				 bundle.putFloat("realright", realright);
				 bundle.putFloat("realbottom", realbottom);
				intent.putExtras(bundle);
				ClipActivity.this.setResult(RESULT_OK, intent);
				ClipActivity.this.finish();
			}
		});
		titleView = (TextView) findViewById(R.id.header_text_center);
		titleView.setText("图片设置");
	}
	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putFloat("left", left);
		outState.putFloat("right", right);
		outState.putFloat("top", top);
		outState.putFloat("bottom", bottom);
		outState.putFloat("owidth", originalWidth);
		outState.putFloat("oheight", originalHeight);
		outState.putInt("minWidth", minWidth);
		outState.putInt("minHeight", minHeight);
	}
	/**
	 * Runs after onCreate, so the restored edges and sizes replace the intent values that the save
	 * handler reads at click time. The flags are not saved and are read from the intent again in
	 * onCreate.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		left = savedInstanceState.getFloat("left");
		right = savedInstanceState.getFloat("right");
		top = savedInstanceState.getFloat("top");
		bottom = savedInstanceState.getFloat("bottom");
		originalWidth = savedInstanceState.getFloat("owidth");
		originalHeight = savedInstanceState.getFloat("oheight");
		minWidth = savedInstanceState.getInt("minWidth");
		minHeight = savedInstanceState.getInt("minHeight");
	}
}
