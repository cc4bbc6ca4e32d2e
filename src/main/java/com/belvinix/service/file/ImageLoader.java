package com.belvinix.service.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.belvinix.R;
import com.belvinix.service.AppServices;
import com.belvinix.util.Md5Util;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;

/**
 * 图片加载: universal-image-loader, with its disk cache in FileCache's default directory (a file
 * is named by the MD5 of its URL, so getCachedFile(url, null) finds it), plus load(url, listener),
 * whose callbacks run on the UI thread.
 */
public class ImageLoader extends com.nostra13.universalimageloader.core.ImageLoader {

	public ImageLoader(Context context) {
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).handler(new Handler(Looper.getMainLooper())).build();
		File dir = new File(AppServices.getInstance(context).getFileManager().getDirectory(null));
		init(new ImageLoaderConfiguration.Builder(context).defaultDisplayImageOptions(options)
				.diskCache(new UnlimitedDiskCache(dir, null, new FileNameGenerator() {

					@Override
					public String generate(String imageUri) {
						return Md5Util.md5(imageUri);
					}
				})).build());
	}

	/**
	 * Loads url: listener gets onStart, then onResponse (isImmediate when the bitmap came from
	 * the memory cache during this call; for an empty url a null bitmap, then onError) or onError. After
	 * cancel() on the returned response nothing more is delivered.
	 */
	public ImageResponse load(String url, final ImageLoadListener listener) {
		final ImageResponse response = new ImageResponse();
		listener.onStart();
		ImageSize size = listener.maxPx > 0 ? new ImageSize(listener.maxPx, listener.maxPx) : null;
		loadImage(url, size, new SimpleImageLoadingListener() {

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				if (!response.cancelled) {
					response.bitmap = loadedImage;
					listener.onResponse(response, !response.returned);
					if (loadedImage == null) {
						listener.onError(new VolleyError("no image at " + imageUri));
					}
				}
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				if (!response.cancelled) {
					listener.onError(new VolleyError(failReason.getType().name(), failReason.getCause()));
				}
			}
		});
		response.returned = true;
		return response;
	}

	/** 把图片设到 view 上 */
	public static ImageLoadListener forImage(ImageView view) {
		return forImage(view, 0);
	}

	/** 同上, 图片解码到边长不超过 maxPx (0 不限) */
	public static ImageLoadListener forImage(ImageView view, int maxPx) {
		return new ViewListener(view, maxPx, -1);
	}

	/** 头像: 加载中和失败时 view 为空 */
	public static ImageLoadListener forAvatar(ImageView view) {
		return forAvatar(view, 0);
	}

	/** 头像: 加载中和失败时显示默认头像, sex 1 女, 2 男 */
	public static ImageLoadListener forAvatar(ImageView view, int sex) {
		return new ViewListener(view, 0, sex == 1 ? R.drawable.default_f_130
				: sex == 2 ? R.drawable.default_m_130 : 0);
	}

	/** load() 的回调, 都在 UI 线程 */
	public static abstract class ImageLoadListener {

		/** 解码的最大边长, 0 不限 */
		int maxPx;

		public void onStart() {
		}

		public abstract void onResponse(ImageResponse response, boolean isImmediate);

		public void onError(VolleyError error) {
		}
	}

	/** load() 的结果 */
	public static class ImageResponse {

		Bitmap bitmap;

		volatile boolean cancelled;

		boolean returned;

		public Bitmap getBitmap() {
			return bitmap;
		}

		/** 不再回调这次加载的结果 */
		public void cancel() {
			cancelled = true;
		}
	}

	/** Sets the loaded bitmap on the view; with a placeholder (>= 0) shows it on start and error. */
	static class ViewListener extends ImageLoadListener {

		final ImageView view;

		final int placeholder;

		ViewListener(ImageView view, int maxPx, int placeholder) {
			this.view = view;
			this.maxPx = maxPx;
			this.placeholder = placeholder;
		}

		@Override
		public void onStart() {
			if (placeholder >= 0) {
				view.setImageResource(placeholder);
			}
		}

		@Override
		public void onResponse(ImageResponse response, boolean isImmediate) {
			if (response.getBitmap() != null) {
				view.setImageBitmap(response.getBitmap());
			}
		}

		@Override
		public void onError(VolleyError error) {
			onStart();
		}
	}

}
