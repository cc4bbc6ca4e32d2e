/*
 * Handles a server redirect. It stores the new host under IM_SERVER_HOST in the default shared
 * preferences, drops the current connection and dispatches the login event so the service connects
 * again. Unlike the push clients, init does not register this object; SocketManager does that.
 */
package com.belvinix.service.socket;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.belvinix.service.AppConstants;
import com.belvinix.service.AppServices;
import com.belvinix.service.socket.protocol.Protocol;
import com.belvinix.service.socket.protocol.RedirectProtocol;
import com.belvinix.util.CommonUtils;

public class RedirectProtocolClient implements SocketListener {

	public Context mContext;
	protected SocketService socketService;

	public void init(Context ctx, SocketService ss) {
		mContext = ctx;
		socketService = ss;
		Log.i("bob-test-received:init", "bob-test-received:init");
	}

	@Override
	public void onConnectionStatusChanged(String status) {
	}

	@Override
	public void onDataReceived(Protocol protocol) {
		RedirectProtocol rep = (RedirectProtocol) protocol;
		// An encoded colon becomes a real separator, so "host%3A8080" becomes "host:8080". Only
		// the upper-case "%3A" form is replaced.
		String hostAndportString = rep.getRedirectHost().replace("%3A", ":");
		Log.i("bob-test-received:ip", hostAndportString);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("IM_SERVER_HOST", hostAndportString);
		// commit writes synchronously, so the new host is stored before the reconnect below is
		// triggered.
		editor.commit();

		// The redirect arrives on a live connection, and the login event reconnects only when
		// there is none, so the old connection is dropped first.
		socketService.clearConnection();
		AppServices.getInstance(mContext).getEventDispatcher()
				.dispatch(mContext, AppConstants.LOGIN_EVENT);
		CommonUtils.saveValue(mContext, AppConstants.LOGIN_EVENT, "loginSuccess");

	}

}
