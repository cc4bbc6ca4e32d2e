// Stand-in for the ShareSDK 2.x sign-in and sharing service, written for development and tests.
package cn.sharesdk.tencent.qq;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class QQ extends Platform {
	public static final String NAME = QQ.class.getSimpleName();

	public static class ShareParams extends Platform.ShareParams {
		public String title;
		public String titleUrl;
		public String imageUrl;
	}

	public QQ(Context context) {
		super(context, NAME);
	}
}
