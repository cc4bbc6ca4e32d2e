// Stand-in for the ShareSDK 2.x sign-in and sharing service, written for development and tests.
// The account of one platform, kept in memory only. Expires-in is in seconds; expires-time is the
// moment (ms) the token runs out, counted from when the expires-in was put.
package cn.sharesdk.framework;

public class PlatformDb {
	private String userId;
	private String token;
	private long expiresIn;
	private long savedAt;

	public synchronized String getUserId() {
		return userId;
	}

	public synchronized String getToken() {
		return token;
	}

	public synchronized long getExpiresIn() {
		return expiresIn;
	}

	public synchronized long getExpiresTime() {
		return savedAt + expiresIn * 1000L;
	}

	public synchronized void putUserId(String userId) {
		this.userId = userId;
	}

	public synchronized void putToken(String token) {
		this.token = token;
	}

	public synchronized void putExpiresIn(long expiresIn) {
		this.expiresIn = expiresIn;
		this.savedAt = System.currentTimeMillis();
	}

	/** A token is stored and, when an expires-in was given, has not run out. */
	synchronized boolean isValid() {
		if (token == null || token.length() == 0)
			return false;
		return expiresIn == 0 || getExpiresTime() > System.currentTimeMillis();
	}

	synchronized void clear() {
		userId = null;
		token = null;
		expiresIn = 0;
		savedAt = 0;
	}
}
