// Stand-in for the ShareSDK 2.x sign-in and sharing service, written for development and tests.
package cn.sharesdk.tencent.qzone;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class QZone extends Platform {
	public static final String NAME = QZone.class.getSimpleName();

	public static class ShareParams extends Platform.ShareParams {
		public String title;
		public String titleUrl;
		public String site;
		public String siteUrl;
		public String comment;
		public String imageUrl;
	}

	public QZone(Context context) {
		super(context, NAME);
	}
}
