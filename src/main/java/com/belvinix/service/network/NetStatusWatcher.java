/*
 * Tracks connectivity as string constants for state, network type and APN type, refreshed from the
 * active NetworkInfo at construction and on each connectivity broadcast. onReceive compares the
 * new values with the previous ones and dispatches at most one event, a state change taking
 * priority over a wifi-to-mobile switch. The constructor registers the receiver on the given
 * context itself.
 */
package com.belvinix.service.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belvinix.service.AppServices;

/**
 * 当前的网络状态；网络接通/断开、wifi 切换到手机网络时在事件总线上发出
 * NETWORK_CONNECTION_ON / NETWORK_CONNECTION_OFF / NETWORK_CONNECTION_ON_WIFI2GPRS
 */
public class NetStatusWatcher extends BroadcastReceiver {
	protected Context context;
	protected String state;
	protected String type;
	protected String apnType;

	public NetStatusWatcher(Context context) {
		this.context = context;
		update();
		context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** "NETWORK_CONNECTION_ON" / "NETWORK_CONNECTION_OFF" */
	public String getState() {
		return state;
	}

	/** "NETWORK_CONNECTION_TYPE_WIFI" / "NETWORK_CONNECTION_TYPE_GPRS" */
	public String getType() {
		return type;
	}

	/** "CONNECTION_APN_TYPE_WAP" / "CONNECTION_APN_TYPE_NET" */
	public String getApnType() {
		return apnType;
	}

	@Override
	public void onReceive(Context ctx, Intent intent) {
		String oldState = state, oldType = type;
		update();
		String event = null;
		// state is never null here because update() always assigns it.
		if (!state.equals(oldState)) event = state;
		else if ("NETWORK_CONNECTION_TYPE_WIFI".equals(oldType) && "NETWORK_CONNECTION_TYPE_GPRS".equals(type))
			event = "NETWORK_CONNECTION_ON_WIFI2GPRS";
		if (event != null) AppServices.getInstance(context).getEventDispatcher().dispatch(this, event);
	}

	protected void update() {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
			state = "NETWORK_CONNECTION_ON";
			// Any connected network type other than wifi counts as GPRS.
			type = info.getType() == ConnectivityManager.TYPE_WIFI ? "NETWORK_CONNECTION_TYPE_WIFI" : "NETWORK_CONNECTION_TYPE_GPRS";
			String apn = info.getExtraInfo();
			apnType = apn != null && apn.toLowerCase().contains("wap") ? "CONNECTION_APN_TYPE_WAP" : "CONNECTION_APN_TYPE_NET";
		} else {
			state = "NETWORK_CONNECTION_OFF";
		}
	}
}
