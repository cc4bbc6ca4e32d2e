// Stand-in for the ShareSDK 2.x sign-in and sharing service, written for development and tests.
// It does not talk to any platform; see Platform for what it does and for the test hooks.
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.renren.Renren;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import java.util.HashMap;

public class ShareSDK {
	/** One Platform per name, kept for the life of the process (Platform.reset() clears it). */
	static final HashMap<String, Platform> PLATFORMS = new HashMap<String, Platform>();

	public static void initSDK(Context context) {
	}

	/** Keeps the platforms and their accounts, as the real SDK keeps them on disk. */
	public static void stopSDK(Context context) {
	}

	/** The same object for the same name every time; null for a name the stand-in does not know. */
	public static Platform getPlatform(Context context, String name) {
		synchronized (PLATFORMS) {
			Platform platform = PLATFORMS.get(name);
			if (platform == null) {
				platform = create(context, name);
				if (platform != null)
					PLATFORMS.put(name, platform);
			}
			return platform;
		}
	}

	private static Platform create(Context context, String name) {
		if (SinaWeibo.NAME.equals(name)) return new SinaWeibo(context);
		if (QQ.NAME.equals(name)) return new QQ(context);
		if (QZone.NAME.equals(name)) return new QZone(context);
		if (TencentWeibo.NAME.equals(name)) return new TencentWeibo(context);
		if (Renren.NAME.equals(name)) return new Renren(context);
		if (Wechat.NAME.equals(name)) return new Wechat(context);
		if (WechatMoments.NAME.equals(name)) return new WechatMoments(context);
		return null;
	}
}
