// Stand-in for the ShareSDK 2.x sign-in and sharing service, written for development and tests.
package cn.sharesdk.wechat.utils;

public class WXAppExtendObject implements WXMediaMessage.IMediaObject {
	/** Set by the sharing app, e.g. "linkApp|<qid>". */
	public String extInfo;
}
