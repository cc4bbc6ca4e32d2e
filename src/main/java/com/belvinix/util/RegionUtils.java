/*
 * Converts between the wheel index, id and name of provinces and cities, reading string arrays
 * from resources on each call. Province ids and names are parallel arrays. For province i, entry i
 * of the two tables names its city-name array and its city-id array, which are also parallel.
 * indexOf matches a key against an id/name pair, and item() reads an entry safely by index.
 * Together they let a caller go from a stored id or a located name to wheel positions and back.
 */
package com.belvinix.util;

import android.content.Context;

import com.belvinix.R;

/**
 * 省份/城市在 滚轮序号、id 和名称之间的换算 (数据在 res/values/arrays.xml).
 * 找不到时序号为 -1, id 和名称为 "".
 */
public final class RegionUtils {

	/** 第 i 个省的城市名称数组 */
	private static final int[] CITY_NAME_ARRAYS = {
			R.array.work_location_name_array_0, R.array.work_location_name_array_1,
			R.array.work_location_name_array_2, R.array.work_location_name_array_3,
			R.array.work_location_name_array_4, R.array.work_location_name_array_5,
			R.array.work_location_name_array_6, R.array.work_location_name_array_7,
			R.array.work_location_name_array_8, R.array.work_location_name_array_9,
			R.array.work_location_name_array_10, R.array.work_location_name_array_11,
			R.array.work_location_name_array_12, R.array.work_location_name_array_13,
			R.array.work_location_name_array_14, R.array.work_location_name_array_15,
			R.array.work_location_name_array_16, R.array.work_location_name_array_17,
			R.array.work_location_name_array_18, R.array.work_location_name_array_19,
			R.array.work_location_name_array_20, R.array.work_location_name_array_21,
			R.array.work_location_name_array_22, R.array.work_location_name_array_23,
			R.array.work_location_name_array_24, R.array.work_location_name_array_25,
			R.array.work_location_name_array_26, R.array.work_location_name_array_27,
			R.array.work_location_name_array_28, R.array.work_location_name_array_29,
			R.array.work_location_name_array_30, R.array.work_location_name_array_31,
			R.array.work_location_name_array_32, R.array.work_location_name_array_33 };

	/** 第 i 个省的城市 id 数组 */
	private static final int[] CITY_CODE_ARRAYS = {
			R.array.work_location_code_array_0, R.array.work_location_code_array_1,
			R.array.work_location_code_array_2, R.array.work_location_code_array_3,
			R.array.work_location_code_array_4, R.array.work_location_code_array_5,
			R.array.work_location_code_array_6, R.array.work_location_code_array_7,
			R.array.work_location_code_array_8, R.array.work_location_code_array_9,
			R.array.work_location_code_array_10, R.array.work_location_code_array_11,
			R.array.work_location_code_array_12, R.array.work_location_code_array_13,
			R.array.work_location_code_array_14, R.array.work_location_code_array_15,
			R.array.work_location_code_array_16, R.array.work_location_code_array_17,
			R.array.work_location_code_array_18, R.array.work_location_code_array_19,
			R.array.work_location_code_array_20, R.array.work_location_code_array_21,
			R.array.work_location_code_array_22, R.array.work_location_code_array_23,
			R.array.work_location_code_array_24, R.array.work_location_code_array_25,
			R.array.work_location_code_array_26, R.array.work_location_code_array_27,
			R.array.work_location_code_array_28, R.array.work_location_code_array_29,
			R.array.work_location_code_array_30, R.array.work_location_code_array_31,
			R.array.work_location_code_array_32, R.array.work_location_code_array_33 };

	private RegionUtils() {
	}

	/**
	 * Not cached: every lookup reads the array from resources again.
	 */
	private static String[] array(Context context, int resId) {
		return context.getResources().getStringArray(resId);
	}

	private static String item(String[] items, int index) {
		// Negative or out-of-range indexes give "" instead of throwing.
		return index >= 0 && index < items.length ? items[index] : "";
	}

	/** key 为 id 或名称; 名称可带后缀 (定位得到的 "广东省"、"深圳市") */
	private static int indexOf(String[] ids, String[] names, String key) {
		if (key == null) return -1;
		// The first pass wants an exact id or name match; it reads names[i] for each id, so names
		// must be at least as long as ids.
		for (int i = 0; i < ids.length; i++) {
			if (key.equals(ids[i]) || key.equals(names[i])) return i;
		}
		// The second pass takes the first name, in array order, that the key starts with, so an
		// earlier short name wins over a later one.
		for (int i = 0; i < names.length; i++) {
			if (key.startsWith(names[i])) return i;
		}
		return -1;
	}

	public static int getProvinceIndex(Context context, String provinceId) {
		// Returns -1 for a null id or one that matches nothing.
		return indexOf(array(context, R.array.work_location_code_array), array(context, R.array.work_location_array), provinceId);
	}

	public static String getProvinceId(Context context, int index) {
		return item(array(context, R.array.work_location_code_array), index);
	}

	public static String getProvinceName(Context context, int index) {
		return item(array(context, R.array.work_location_array), index);
	}

	/** 第 pIndex 个省的城市名称数组的资源 id */
	public static int getCityArrayResId(int pIndex) {
		// pIndex must be in 0..33; any other value throws ArrayIndexOutOfBoundsException.
		return CITY_NAME_ARRAYS[pIndex];
	}

	public static int getCityIndex(Context context, int pIndex, String cityId) {
		// Guards the table index; the city arrays themselves are then searched by indexOf.
		if (pIndex < 0 || pIndex >= CITY_CODE_ARRAYS.length) return -1;
		return indexOf(array(context, CITY_CODE_ARRAYS[pIndex]), array(context, CITY_NAME_ARRAYS[pIndex]), cityId);
	}

	public static String getCityId(Context context, int pIndex, int cIndex) {
		if (pIndex < 0 || pIndex >= CITY_CODE_ARRAYS.length) return "";
		return item(array(context, CITY_CODE_ARRAYS[pIndex]), cIndex);
	}

	/** withProvince 时前面加上省名 */
	public static String getCityName(Context context, int pIndex, int cIndex, boolean withProvince) {
		if (pIndex < 0 || pIndex >= CITY_NAME_ARRAYS.length) return "";
		String name = item(array(context, CITY_NAME_ARRAYS[pIndex]), cIndex);
		// The province name and city name are joined with no separator.
		return withProvince ? getProvinceName(context, pIndex) + name : name;
	}
}
