package com.belvinix;

import android.content.Context;

import com.belvinix.service.AppServices;
import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import com.belvinix.service.http.HttpConfig;

import org.robolectric.util.ReflectionHelpers;


import backend.BackendServer;
import backend.Store;

/** Starts the stand-in backend where the app's own http_config.xml points, and stops it with the app's services. */
public final class TestBackend {
	/** The password of the users that tests add. */
	public static final String PASSWORD = "abc123";

	private TestBackend() {
	}

	/** A registered user in the stand-in with a finished profile; sex "1" man, "0" woman. */
	public static Store.User addUser(BackendServer server, String phone, String nick, String sex) {
		synchronized (server.store()) {
			Store.User u = server.store().newUser(phone);
			u.password = PASSWORD;
			u.nick = nick;
			u.sex = sex;
			u.birthday = "1990-05-06";
			u.gid = "1";
			return u;
		}
	}

	public static BackendServer start(Context context) throws Exception {
		// LocalActivityManager (MainTab's tabs) launches through ActivityThread, whose SDK-sandbox check
		// needs a system context and package service that Robolectric does not have: the check is off.
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
		// a late call of the previous test's worker may have made the services again on that test's app
		AppServices.getInstance(context).release();
		HttpConfig config = new HttpConfig();
		config.load(context, "http_config.xml");
		BackendServer server = BackendServer.start(config.port, config.port + 1);
		// the app keeps a request's id only after queueing it, so a reply must not come back at once
		server.latencyMillis = 20;
		return server;
	}

	public static void stop(Context context, BackendServer server) {
		AppServices.getInstance(context).release();
		if (server != null) server.stop();
	}
}
