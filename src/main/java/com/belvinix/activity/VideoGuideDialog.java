/*
 * Full-screen translucent guide overlay that shows two decoded images. Tapping either the close
 * button or the bottom button closes it and releases both bitmaps.
 */
package com.belvinix.activity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.belvinix.R;

public class VideoGuideDialog extends Dialog implements View.OnClickListener{

	private Context context;
	private ImageView topImage;
	private ImageView centerImage;
	private ImageView closeButton;
	private ImageView bottomButton;
	private Bitmap textBitmap;
	private Bitmap focusBitmap;
	public VideoGuideDialog(Context context) {  
		super(context,	android.R.style.Theme_Translucent_NoTitleBar);
		this.context = context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_guide);
		closeButton = (ImageView) findViewById(R.id.video_guide_close);
		bottomButton = (ImageView) findViewById(R.id.video_guide_bottom);
		topImage = (ImageView) findViewById(R.id.video_guide_top);
		centerImage = (ImageView) findViewById(R.id.video_guide_center);
		// The images are decoded into fields rather than set as resources so that dismiss can
		// recycle them, which means the fields exist only after onCreate has run.
		textBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.guide_text);
		focusBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.guide_focus);
		topImage.setImageBitmap(textBitmap);
		centerImage.setImageBitmap(focusBitmap);
		closeButton.setOnClickListener(this);
		bottomButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.video_guide_close:
		case R.id.video_guide_bottom:
			// Both buttons take this path, so either one frees the bitmaps through the overridden
			// dismiss.
			this.dismiss();
			break;

		default:
			break;
		}
	}

	@Override
	public void dismiss() {
		// Recycling before super.dismiss frees the bitmap memory. This relies on onCreate having
		// created both bitmaps, because a dialog that was never shown still has these fields null.
		textBitmap.recycle();
		focusBitmap.recycle();
		super.dismiss();
	}
}
