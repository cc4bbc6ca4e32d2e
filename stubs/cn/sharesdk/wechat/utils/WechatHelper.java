// Stand-in for the ShareSDK 2.x sign-in and sharing service, written for development and tests.
package cn.sharesdk.wechat.utils;

import cn.sharesdk.framework.Platform;

public class WechatHelper {
	/** WeChat share parameters; shareType 1 = text, 4 = web page, 7 = app message with extInfo. */
	public static class ShareParams extends Platform.ShareParams {
		public String title;
		public String url;
		public String extInfo;
		public int shareType;
	}
}
