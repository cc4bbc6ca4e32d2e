// Stand-in for the ShareSDK 2.x sign-in and sharing service, written for development and tests.
package cn.sharesdk.sina.weibo;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class SinaWeibo extends Platform {
	public static final String NAME = SinaWeibo.class.getSimpleName();

	public static class ShareParams extends Platform.ShareParams {
	}

	public SinaWeibo(Context context) {
		super(context, NAME);
	}
}
