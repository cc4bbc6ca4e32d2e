package com.belvinix;

import android.content.Context;

import com.belvinix.service.AppServices;
import com.belvinix.service.http.HttpConfig;


import backend.BackendServer;

/** Starts the stand-in backend where the app's own http_config.xml points, and stops it with the app's services. */
public final class TestBackend {
	private TestBackend() {
	}

	public static BackendServer start(Context context) throws Exception {
		HttpConfig config = new HttpConfig();
		config.load(context, "http_config.xml");
		return BackendServer.start(config.port, config.port + 1);
	}

	public static void stop(Context context, BackendServer server) {
		AppServices.getInstance(context).release();
		if (server != null) server.stop();
	}
}
