// Stand-in for the ShareSDK 2.x sign-in and sharing service, written for development and tests.
package cn.sharesdk.wechat.utils;

public class WXMediaMessage {
	/** What a WeChat message carries, e.g. a WXAppExtendObject. */
	public interface IMediaObject {
	}

	public IMediaObject mediaObject;
}
