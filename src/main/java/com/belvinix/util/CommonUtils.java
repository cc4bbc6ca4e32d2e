/*
 * Static helpers used across the app: string-to-number parsing that falls back to zero, stream
 * reading, server time formatting, screen metrics, one preference write, a cache read through the
 * app's file manager, and bitmap work. The bitmap helpers work as a chain: decodeBitmap does a
 * bounds-only decode, uses computeSampleSize to choose how far to shrink the image, then decodes
 * for real. readPictureDegree and rotateBitmap can then turn a photo upright, and scaleBitmap and
 * toRoundCorner prepare it for display. The methods keep no state.
 */
package com.belvinix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.preference.PreferenceManager;

import com.belvinix.service.AppServices;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 通用工具: 字符串、数字、流、屏幕尺寸和图片处理
 */
public final class CommonUtils {

	private CommonUtils() {
	}

	/** null 或 "" */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/** 读完整个流; null 流得到空数组 */
	public static byte[] readBytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buf = new byte[4096];
			// Reads 4096-byte chunks until read returns -1; the stream is left open, so closing it
			// is the caller's job.
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
		}
		return out.toByteArray();
	}

	/** UTF-8 解码 */
	public static String toString(byte[] data) {
		return new String(data, StandardCharsets.UTF_8);
	}

	public static void closeQuietly(Closeable c) {
		if (c == null) return;
		try {
			c.close();
		} catch (IOException e) {
		}
	}

	/** 解析整数, 出错为 0 */
	public static int toInt(String str) {
		try {
			// A null str throws inside the try and is caught, so null, blank and non-numeric input
			// all give 0.
			return Integer.parseInt(str.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/** 解析小数, 出错为 0 */
	public static Double toDouble(String str) {
		try {
			return Double.valueOf(str.trim());
		} catch (Exception e) {
			return 0d;
		}
	}

	/** 保存一个状态值 (登录/退出) 到默认配置 */
	public static void saveValue(Context context, String key, String value) {
		// commit() writes synchronously on the calling thread, so the value is on disk when this
		// returns.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
	}

	/** 某个请求(不含位置参数)上次缓存的应答, 没有时为 null */
	public static InputStream readCache(Context context, String url) {
		return AppServices.getInstance(context).getFileManager().read(url, null);
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static int getDensityDpi(Context context) {
		return context.getResources().getDisplayMetrics().densityDpi;
	}

	public static String formatTime(Date date) {
		// A new formatter is made on each call, and it uses the device's default time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
	}

	/** 服务器时间: 秒或毫秒时间戳则格式化, 其它文字原样返回 */
	public static String formatTime(String time) {
		if (isEmpty(time) || !time.matches("\\d+")) return time;
		long t = Long.parseLong(time);
		// Ten or fewer digits are read as seconds and multiplied by 1000; longer runs, such as 13
		// digits, are already milliseconds.
		return formatTime(new Date(time.length() <= 10 ? t * 1000 : t));
	}

	/** 等比缩放到 w x h 之内 */
	public static Bitmap scaleBitmap(Bitmap bm, int w, int h) {
		// The smaller ratio keeps both sides inside the box: 400x200 into 100x100 gives min(0.25,
		// 0.5) = 0.25, so the result is 100x50; Math.max keeps each side at least 1 px.
		float scale = Math.min((float) w / bm.getWidth(), (float) h / bm.getHeight());
		return Bitmap.createScaledBitmap(bm, Math.max(1, Math.round(bm.getWidth() * scale)),
				Math.max(1, Math.round(bm.getHeight() * scale)), true);
	}

	public static Bitmap rotateBitmap(Bitmap bm, float degrees) {
		Matrix m = new Matrix();
		m.setRotate(degrees);
		return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
	}

	/** 圆角图片, roundPx 为圆角半径 */
	public static Bitmap toRoundCorner(Bitmap bm, float roundPx) {
		// ARGB_8888 gives the output an alpha channel, so the cut-off corners stay transparent.
		Bitmap output = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bm.getWidth(), bm.getHeight());
		paint.setAntiAlias(true);
		canvas.drawRoundRect(new RectF(rect), roundPx, roundPx, paint);
		// SRC_IN keeps the source bitmap only where the rounded rect was already drawn, which
		// clips it to that shape.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bm, rect, rect, paint);
		return output;
	}

	/** 按最小边长和最大像素数采样解码图片文件 */
	public static Bitmap decodeBitmap(String path, int minSideLength, int maxNumOfPixels) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass only fills outWidth/outHeight without allocating pixels; the second pass
		// decodes at the computed sample size.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = computeSampleSize(options, minSideLength, maxNumOfPixels);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/** 采样率 (2 的幂, 大于 8 时取 8 的倍数); -1 表示不限制 */
	public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth, h = options.outHeight;
		// Example: 4000x3000 with maxNumOfPixels 1,000,000 gives ceil(sqrt(12)) = 4, and with
		// minSideLength -1 that becomes the initial value, so the result is 4.
		int lower = maxNumOfPixels == -1 ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
		int upper = minSideLength == -1 ? 128
				: (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));
		int initial = upper < lower ? lower
				: (maxNumOfPixels == -1 && minSideLength == -1) ? 1 : minSideLength == -1 ? lower : upper;
		// Above 8 the value rounds up to a multiple of 8 (10 becomes 16); otherwise it rounds up
		// to the next power of two (3 becomes 4, 6 becomes 8).
		if (initial > 8) return (initial + 7) / 8 * 8;
		int size = 1;
		while (size < initial) size <<= 1;
		return size;
	}

	/** 照片 EXIF 中的旋转角度 */
	public static int readPictureDegree(String path) {
		try {
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90: return 90;
			case ExifInterface.ORIENTATION_ROTATE_180: return 180;
			case ExifInterface.ORIENTATION_ROTATE_270: return 270;
			}
		} catch (IOException e) {
		}
		// Any other orientation value, or a file that can't be read, counts as 0 degrees.
		return 0;
	}
}
