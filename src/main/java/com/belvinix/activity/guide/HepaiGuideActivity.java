/*
 * Shows a single guide image full screen, closes when the first touch is released, and reports
 * result code 100 to the caller.
 */
package com.belvinix.activity.guide;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.belvinix.R;

/**
 * 合拍向导类
 *
 */
public class HepaiGuideActivity extends Activity {
	private Bitmap bitmap;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(0, 0);
		setContentView(R.layout.activity_heipa_guide);
		ImageView image = (ImageView) findViewById(R.id.hepai_guide);
		bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.teach_07); 
		image.setImageBitmap(bitmap);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Action 1 is MotionEvent.ACTION_UP, so the guide closes when the finger lifts.
		if(1==event.getAction()){
			finish();
		}
		return super.onTouchEvent(event);
	}
	
	@Override
	public void finish() {
		// The result is set before finishing, so the caller gets 100 whether the guide is closed
		// by touch or by back.
		setResult(100);
		super.finish();
		overridePendingTransition(0, 0);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(bitmap!=null && !bitmap.isRecycled())
			bitmap.recycle();
	}
	
}
