// Stand-in for the ShareSDK 2.x sign-in and sharing service, written for development and tests.
// The real activity receives WeChat's requests; here a test calls the two methods directly.
package cn.sharesdk.wechat.utils;

import android.app.Activity;

public class WechatHandlerActivity extends Activity {
	public void onGetMessageFromWXReq(WXMediaMessage msg) {
	}

	public void onShowMessageFromWXReq(WXMediaMessage msg) {
	}
}
