/*
 * Handles callbacks from WeChat by opening the Enter activity. A plain request always opens the
 * main tab. A show-message request carrying extInfo such as "linkApp|42" opens Enter with that
 * question id, or falls back to the main tab when the id is not positive.
 */
package com.belvinix.wxapi;

import android.content.Intent;
import android.os.Bundle;

import cn.sharesdk.wechat.utils.WXAppExtendObject;
import cn.sharesdk.wechat.utils.WXMediaMessage;
import cn.sharesdk.wechat.utils.WechatHandlerActivity;

import com.belvinix.activity.Enter;
import com.belvinix.util.CommonUtils;

public class WXEntryActivity extends WechatHandlerActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android requires every Activity to call the superclass onCreate.
		super.onCreate(savedInstanceState);

	}

	// 微信发送请求到第三方应用时，会回调到该方法
	@Override
	public void onGetMessageFromWXReq(WXMediaMessage msg) {
		// 打开Enter
		Intent newIntent = new Intent(this, Enter.class);
		newIntent.putExtra("pushName", "MainTab");
		newIntent.putExtra("which", 0);
		this.startActivity(newIntent);
	}

	// 微信请求第三方应用展示消息时，会回调到该方法
	@Override
	public void onShowMessageFromWXReq(WXMediaMessage msg) {
		if (msg != null && msg.mediaObject != null
				&& (msg.mediaObject instanceof WXAppExtendObject)) {
			WXAppExtendObject obj = (WXAppExtendObject) msg.mediaObject;
			// 格式: linkApp|qid
			String[] myInfo = obj.extInfo.toString().split("\\|");
			// split always returns at least one element, so index 0 is safe; "linkApp|42" gives
			// ["linkApp","42"], while a bare "linkApp" has length 1 and is ignored.
			if (myInfo[0].equals("linkApp") && myInfo.length > 1 && myInfo[1] != null
					&& !CommonUtils.isEmpty(myInfo[1])) {
				// 分享链接进入
				int qid = CommonUtils.toInt(myInfo[1]);
				Intent wxIntent = new Intent(this, Enter.class);
				// A qid of zero or below gets the same main-tab extras as onGetMessageFromWXReq.
				if (qid > 0) {
					wxIntent.putExtra("linkQid", myInfo[1]);
				} else {
					wxIntent.putExtra("pushName", "MainTab");
					wxIntent.putExtra("which", 0);
				}
				this.startActivity(wxIntent);
			}
		}
	}

}
