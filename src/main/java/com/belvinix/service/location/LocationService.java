/*
 * Keeps one Location object whose coordinates and time start at 0, seeds it from the newest
 * last-known fix of the enabled providers, and overwrites it in place on every fresh fix so anyone
 * holding the result of getLocation sees the update. Each fix that reaches onLocationChanged is
 * also saved to preferences.
 */
package com.belvinix.service.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

/**
 * 位置: 最近一次定位(没有时经纬度为0)。新的定位写进同一个 Location 对象(调用者持有它等待定位)，
 * 并存到 "userinfo" 的 location_lng / location_lat
 */
public class LocationService implements LocationListener {
	protected Context context;
	protected LocationManager locationManager;
	protected final Location location = new Location("");

	public LocationService(Context context) {
		this.context = context;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			for (String provider : locationManager.getProviders(true)) {
				Location last = locationManager.getLastKnownLocation(provider);
				// The >= test lets the newest fix win across providers; since the start time is 0,
				// any real fix replaces the blank one.
				if (last != null && last.getTime() >= location.getTime()) location.set(last);
			}
		} catch (SecurityException e) {
		}
		// Saves only if a fix was found, so a blank 0,0 is not written.
		if (location.getTime() > 0) save();
	}

	public Location getLocation() {
		return location;
	}

	/** 向可用的定位方式各要一次新的定位 */
	public void requestLocation() {
		try {
			for (String provider : locationManager.getProviders(true)) {
				locationManager.requestSingleUpdate(provider, this, Looper.getMainLooper());
			}
		} catch (SecurityException e) {
		}
	}

	protected void save() {
		context.getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit()
				.putString("location_lng", String.valueOf(location.getLongitude()))
				.putString("location_lat", String.valueOf(location.getLatitude())).commit();
	}

	@Override
	public void onLocationChanged(Location fix) {
		location.set(fix);
		save();
	}
}
