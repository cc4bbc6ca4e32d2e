/*
 * Reads device and SIM details through the telephony service. The device id falls back to
 * ANDROID_ID when the IMEI is refused or null, and the phone number becomes null when permission
 * is missing.
 */
package com.belvinix.util;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * 设备和 SIM 卡信息
 */
public final class DeviceInfo {

	private DeviceInfo() {
	}

	private static TelephonyManager telephony(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/** IMEI; 系统不给 (无权限) 时用 ANDROID_ID */
	public static String getDeviceId(Context context) {
		try {
			String id = telephony(context).getDeviceId();
			if (id != null) return id;
		} catch (SecurityException e) {
		}
		// Reached both when permission is refused and when the telephony service returns no id.
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/** 本机号码, 读不到时为 null */
	public static String getPhoneNumber(Context context) {
		try {
			return telephony(context).getLine1Number();
		} catch (SecurityException e) {
			return null;
		}
	}

	public static boolean hasSimCard(Context context) {
		// Only SIM_STATE_READY counts, so an absent, locked or not-yet-ready SIM all give false.
		return telephony(context).getSimState() == TelephonyManager.SIM_STATE_READY;
	}
}
