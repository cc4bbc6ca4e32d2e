/*
 * Full-screen image viewer. It loads the URL from the "pic_large" extra into a PhotoView through
 * the shared image loader. Loading dialog 0 stays up until the loader reports completion, failure
 * or cancellation. A confirmed single tap finishes the screen.
 */
package com.belvinix.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.belvinix.R;
import com.belvinix.service.file.ImageLoadListener;
import com.nostra13.universalimageloader.core.assist.FailReason;

import uk.co.senab.photoview.PhotoView;

/**
 * 显示大图的界面
 *
 */
public class ShowLargePhotoActivity extends BaseActivity {
	private GestureDetector gestureDetector;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate, so this fade replaces the transition pair set there.
		overridePendingTransition( R.anim.fade_in, 0);
		// The loading dialog (id 0) is closed in the image callbacks, whether the load succeeds, fails or is cancelled.
		showDialog(0);
		setContentView(R.layout.standard_image);
		gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener(){
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				finish();
				return true;
			}
		});
		String photoUrl = getIntent().getStringExtra("pic_large");
		PhotoView imageView = (PhotoView) findViewById(R.id.image);
		imageLoader.displayImage(photoUrl, imageView, new ImageLoadListener(){
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage){
				dismissMyDialog(0);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason){
				dismissMyDialog(0);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view){
				dismissMyDialog(0);
			}
		});
	}

	@Override
	public void finish() {
		super.finish();
		// Called after BaseActivity.finish has set its finish animations, so this fade-out takes
		// their place.
		overridePendingTransition(0, R.anim.fade_out);
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Events the detector reports as handled stop here; the rest follow normal dispatch, so
		// the PhotoView still receives its touches.
		return gestureDetector.onTouchEvent(ev) ? true : super.dispatchTouchEvent(ev);

	}
}
