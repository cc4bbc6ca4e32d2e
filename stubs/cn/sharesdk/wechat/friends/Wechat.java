// Stand-in for the ShareSDK 2.x sign-in and sharing service, written for development and tests.
package cn.sharesdk.wechat.friends;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.wechat.utils.WechatHelper;

public class Wechat extends Platform {
	public static final String NAME = Wechat.class.getSimpleName();

	public static class ShareParams extends WechatHelper.ShareParams {
	}

	public Wechat(Context context) {
		super(context, NAME);
	}
}
