// Stand-in for the ShareSDK 2.x sign-in and sharing service, written for development and tests.
// It is not the service and does not pretend to be the platforms: it holds no accounts of its own.
// Each platform keeps its PlatformDb in memory; authorize, share and customerProtocol answer
// through the listener, synchronously on the calling thread, with what a test put in:
//   Platform.nextAuthorize(name, userId, token, expiresIn)  the account the next authorize() gets
//   Platform.nextAuthorizeFails(name) / nextAuthorizeCancels(name)
//   Platform.nextShareFails(name)                           the next share() answers onError
//   Platform.answerRequest(url, response)                   what customerProtocol(url, ...) returns
//   Platform.shared() / Platform.requests()                 what was shared / requested so far
//   Platform.reset()                                        forget all of the above and all platforms
// With nothing put in, authorize and customerProtocol answer onError.
package cn.sharesdk.framework;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public abstract class Platform {
	private static final int ACTION_AUTHORIZING = 1;
	private static final int ACTION_SHARE = 9;
	private static final int ACTION_CUSTOMER = 0xA0000; // the listener gets ACTION_CUSTOMER | customerAction

	/** Base of every platform's share parameters. */
	public static class ShareParams {
		public String text;
		public String imagePath;
	}

	/** One share() call, as recorded for tests. */
	public static final class Shared {
		public final String platform;
		public final ShareParams params;

		Shared(String platform, ShareParams params) {
			this.platform = platform;
			this.params = params;
		}
	}

	/** One customerProtocol() call, as recorded for tests. */
	public static final class Request {
		public final String platform;
		public final String url;
		public final String method;
		public final short customerAction;
		public final HashMap<String, Object> values;
		public final HashMap<String, String> filePathes;

		Request(String platform, String url, String method, short customerAction,
				HashMap<String, Object> values, HashMap<String, String> filePathes) {
			this.platform = platform;
			this.url = url;
			this.method = method;
			this.customerAction = customerAction;
			this.values = values;
			this.filePathes = filePathes;
		}
	}

	private static final class Answer {
		final int kind; // 0 account, 1 error, 2 cancel
		final String userId;
		final String token;
		final long expiresIn;

		Answer(int kind, String userId, String token, long expiresIn) {
			this.kind = kind;
			this.userId = userId;
			this.token = token;
			this.expiresIn = expiresIn;
		}
	}

	private static final HashMap<String, Answer> NEXT_AUTHORIZE = new HashMap<String, Answer>();
	private static final HashSet<String> FAIL_NEXT_SHARE = new HashSet<String>();
	private static final HashMap<String, HashMap<String, Object>> RESPONSES = new HashMap<String, HashMap<String, Object>>();
	private static final ArrayList<Shared> SHARED = new ArrayList<Shared>();
	private static final ArrayList<Request> REQUESTS = new ArrayList<Request>();

	private final String name;
	private final PlatformDb db = new PlatformDb();
	private PlatformActionListener listener;

	protected Platform(Context context, String name) {
		this.name = name;
	}

	// ---- test hooks ----

	/** The next authorize() on that platform stores this account and answers onComplete. */
	public static synchronized void nextAuthorize(String name, String userId, String token, long expiresIn) {
		NEXT_AUTHORIZE.put(name, new Answer(0, userId, token, expiresIn));
	}

	/** The next authorize() on that platform answers onError. */
	public static synchronized void nextAuthorizeFails(String name) {
		NEXT_AUTHORIZE.put(name, new Answer(1, null, null, 0));
	}

	/** The next authorize() on that platform answers onCancel. */
	public static synchronized void nextAuthorizeCancels(String name) {
		NEXT_AUTHORIZE.put(name, new Answer(2, null, null, 0));
	}

	/** The next share() on that platform is recorded but answers onError. */
	public static synchronized void nextShareFails(String name) {
		FAIL_NEXT_SHARE.add(name);
	}

	/** What every customerProtocol call for this url answers with; null takes it away. */
	public static synchronized void answerRequest(String url, HashMap<String, Object> response) {
		if (response == null)
			RESPONSES.remove(url);
		else
			RESPONSES.put(url, response);
	}

	public static synchronized List<Shared> shared() {
		return new ArrayList<Shared>(SHARED);
	}

	public static synchronized List<Request> requests() {
		return new ArrayList<Request>(REQUESTS);
	}

	public static synchronized void reset() {
		NEXT_AUTHORIZE.clear();
		FAIL_NEXT_SHARE.clear();
		RESPONSES.clear();
		SHARED.clear();
		REQUESTS.clear();
		synchronized (ShareSDK.PLATFORMS) {
			ShareSDK.PLATFORMS.clear();
		}
	}

	// ---- the members the app calls ----

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	/** Single sign-on through the platform's own app: nothing to do here. */
	public void SSOSetting(boolean disabled) {
	}

	public PlatformDb getDb() {
		return db;
	}

	public boolean isValid() {
		return db.isValid();
	}

	public void removeAccount() {
		db.clear();
	}

	public void authorize() {
		authorize(null);
	}

	public void authorize(String[] permissions) {
		Answer answer;
		synchronized (Platform.class) {
			answer = NEXT_AUTHORIZE.remove(name);
		}
		PlatformActionListener l = listener;
		if (answer != null && answer.kind == 0) {
			db.putUserId(answer.userId);
			db.putToken(answer.token);
			db.putExpiresIn(answer.expiresIn);
			if (l != null)
				l.onComplete(this, ACTION_AUTHORIZING, new HashMap<String, Object>());
		} else if (l == null) {
			return;
		} else if (answer != null && answer.kind == 2) {
			l.onCancel(this, ACTION_AUTHORIZING);
		} else {
			l.onError(this, ACTION_AUTHORIZING, new Throwable("stand-in: no account was set for " + name));
		}
	}

	public void share(ShareParams params) {
		boolean fail;
		synchronized (Platform.class) {
			SHARED.add(new Shared(name, params));
			fail = FAIL_NEXT_SHARE.remove(name);
		}
		PlatformActionListener l = listener;
		if (l == null)
			return;
		if (fail)
			l.onError(this, ACTION_SHARE, new Throwable("stand-in: share to " + name + " was set to fail"));
		else
			l.onComplete(this, ACTION_SHARE, new HashMap<String, Object>());
	}

	public void customerProtocol(String url, String method, short customerAction,
			HashMap<String, Object> values, HashMap<String, String> filePathes) {
		HashMap<String, Object> response;
		synchronized (Platform.class) {
			REQUESTS.add(new Request(name, url, method, customerAction, values, filePathes));
			response = RESPONSES.get(url);
		}
		PlatformActionListener l = listener;
		if (l == null)
			return;
		int action = ACTION_CUSTOMER | (customerAction & 0xFFFF);
		if (response != null)
			l.onComplete(this, action, new HashMap<String, Object>(response));
		else
			l.onError(this, action, new Throwable("stand-in: no answer was set for " + url));
	}
}
