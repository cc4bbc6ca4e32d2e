// Stand-in for the ShareSDK 2.x sign-in and sharing service, written for development and tests.
package cn.sharesdk.wechat.moments;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.wechat.utils.WechatHelper;

public class WechatMoments extends Platform {
	public static final String NAME = WechatMoments.class.getSimpleName();

	public static class ShareParams extends WechatHelper.ShareParams {
	}

	public WechatMoments(Context context) {
		super(context, NAME);
	}
}
