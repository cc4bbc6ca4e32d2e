package com.belvinix.service.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.belvinix.R;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Listener for ImageLoader.displayImage / loadImage. Made with a sex (0 female, 1 male), it shows
 * that sex's default avatar while loading and whenever loading ends with no bitmap (an empty
 * address, for which the loader clears the view, or a failure).
 */
public class ImageLoadListener extends SimpleImageLoadingListener {

	protected int defaultAvatar;

	public ImageLoadListener() {
	}

	public ImageLoadListener(Context context, int sex) {
		defaultAvatar = sex == 0 ? R.drawable.default_f_130 : R.drawable.default_m_130;
	}

	@Override
	public void onLoadingStarted(String imageUri, View view) {
		showDefaultAvatar(view);
	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		if (loadedImage == null) {
			showDefaultAvatar(view);
		}
	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		showDefaultAvatar(view);
	}

	protected void showDefaultAvatar(View view) {
		if (defaultAvatar != 0 && view instanceof ImageView) {
			((ImageView) view).setImageResource(defaultAvatar);
		}
	}

}
