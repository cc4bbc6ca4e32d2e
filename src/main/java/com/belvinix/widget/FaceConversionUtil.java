/*
 * Singleton that loads emoji lists once and turns bracketed codes in text into image spans. On
 * first use, load() reads four lists through AppUtils.loadEmojiList. List 1 fills the panel's
 * normal faces; list 4 fills the panel's animated faces. The text map starts as a copy of list 1,
 * then lists 2 and 3 overwrite or add entries. getExpressionStringAll draws from the text map, and
 * the panel getters return the live panel maps.
 */
package com.belvinix.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.belvinix.util.AppUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情转换：把文字里的表情代码（如“[微笑]”）显示成图片。
 * 表情表第一次用到时从assets读，每行“图片名,代码”（图片在drawable里）：
 * emoji 面板上的普通表情；emoji_small 同一代码在文字里用的小图；
 * emoji_anim 动画表情在文字里用的图；emoji_anim_png 动画表情在面板上的图。
 */
public class FaceConversionUtil {

	/**
	 * Matches a '[' , one or more characters that are not brackets, and a ']', so "[[a]" only
	 * matches "[a]".
	 */
	private static final Pattern FACE_PATTERN = Pattern.compile("\\[[^\\[\\]]+\\]");
	private static FaceConversionUtil instance;

	/** 代码 -> 文字里用的图 */
	private final Map<String, Integer> textFaces = new HashMap<String, Integer>();
	/** 面板上的普通表情：代码 -> 图 */
	private final Map<String, Integer> faces = new LinkedHashMap<String, Integer>();
	/** 面板上的动画表情：代码 -> 图 */
	private final Map<String, Integer> cartoonFaces = new LinkedHashMap<String, Integer>();
	private boolean loaded = false;

	/**
	 * Lazily created under the class lock, so threads share one instance.
	 */
	public static synchronized FaceConversionUtil getInstace() {
		if (instance == null) {
			instance = new FaceConversionUtil();
		}
		return instance;
	}

	/**
	 * 把text里认得的表情代码换成图片。
	 * @param unused 调用方都传null
	 * @param width 图片宽（像素），0为默认20dp
	 * @param height 图片高（像素），0为默认20dp
	 */
	public SpannableString getExpressionStringAll(Context context, String text, Object unused, int width, int height) {
		load(context);
		// A null text becomes an empty string; codes not found in the text map stay as plain text.
		SpannableString spannable = new SpannableString(text == null ? "" : text);
		// 20dp in pixels: at density 3 this is 60 px, used for each side not given as a positive
		// value.
		int defaultSize = (int) (20 * context.getResources().getDisplayMetrics().density);
		Matcher matcher = FACE_PATTERN.matcher(spannable);
		while (matcher.find()) {
			Integer resId = textFaces.get(matcher.group());
			if (resId == null) {
				continue;
			}
			Drawable drawable = context.getResources().getDrawable(resId);
			// Each match gets its own Drawable bounds, so spans don't share a size.
			drawable.setBounds(0, 0, width > 0 ? width : defaultSize, height > 0 ? height : defaultSize);
			spannable.setSpan(new ImageSpan(drawable), matcher.start(), matcher.end(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spannable;
	}

	/** 面板上的普通表情 */
	Map<String, Integer> getFaces(Context context) {
		load(context);
		return faces;
	}

	/** 面板上的动画表情 */
	Map<String, Integer> getCartoonFaces(Context context) {
		load(context);
		return cartoonFaces;
	}

	private synchronized void load(Context context) {
		if (loaded) {
			return;
		}
		// Set under the lock before reading, so later callers skip loading.
		loaded = true;
		readList(context, 1, faces);
		// The copy happens after list 1 and before lists 2 and 3, so a code that also has a small
		// image uses that image in text.
		textFaces.putAll(faces);
		readList(context, 2, textFaces);
		readList(context, 3, textFaces);
		readList(context, 4, cartoonFaces);
	}

	private void readList(Context context, int type, Map<String, Integer> target) {
		List<String> lines = AppUtils.loadEmojiList(context, type);
		if (lines == null) {
			return;
		}
		for (String line : lines) {
			// The limit of 2 keeps any later commas inside the code; lines without a comma are
			// skipped.
			String[] parts = line.split(",", 2);
			if (parts.length < 2) {
				continue;
			}
			int resId = context.getResources().getIdentifier(parts[0].trim(), "drawable",
					context.getPackageName());
			// Names that don't match a drawable give id 0 and are skipped; for a duplicate code
			// the later line wins.
			if (resId != 0) {
				target.put(parts[1].trim(), resId);
			}
		}
	}
}
