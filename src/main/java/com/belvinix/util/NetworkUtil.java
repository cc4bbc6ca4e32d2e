/*
 * Checks whether the device has a connected network, and holds one HttpClient that every caller
 * shares.
 */
package com.belvinix.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

/**
 * 网络状态和共用的 HttpClient
 */
public final class NetworkUtil {

	private NetworkUtil() {
	}

	/** 当前是否有连通的网络 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network the info is null, which gives false.
		return info != null && info.isConnected();
	}

	/** 多线程共用的 HttpClient, 第一次使用时创建 */
	public static class HttpClientHolder {
		/**
		 * The JVM creates the holder class only when getClient is first called; the pooling
		 * connection manager lets several threads use the one client at once.
		 */
		private static final HttpClient CLIENT = new DefaultHttpClient(new PoolingClientConnectionManager());

		public static HttpClient getClient() {
			return CLIENT;
		}
	}
}
