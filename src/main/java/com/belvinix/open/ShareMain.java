/*
 * Lets the user edit a prefilled message and post it, with an optional picture, to one or several
 * social platforms through ShareSDK, or send it by SMS to a list of phone numbers. onCreate reads
 * the target platform code, source mode and content from intent extras, loads the picture and
 * fills the text box. The send button goes through sendShare to one method per platform. Each
 * platform method first copies stored tokens into the SDK with initRefreshAuth, then registers a
 * listener whose callbacks post numbered messages to sendCompleteHandler, which closes dialogs,
 * shows toasts and ends the activity. Renren needs a chain of up to three requests, and each
 * request replaces the listener.
 */
package com.belvinix.open;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.renren.Renren;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.belvinix.R;
import com.belvinix.activity.BaseActivity;
import com.belvinix.service.file.ImageLoadListener;
import com.belvinix.util.AppUtils;
import com.belvinix.util.JsonConverter;
import com.belvinix.util.NetworkUtil;
import com.belvinix.util.CommonUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareMain extends BaseActivity implements View.OnClickListener {

	/**
	 * This activity itself, set in onCreate and used for SDK calls, toasts and analytics events.
	 */
	protected Context mContext;
	protected ImageButton header_btn_left;
	protected Button header_btn_right1;
	protected TextView header_text_center;

	protected EditText shareTxt;
	protected ImageView shareImage;

	/**
	 * Platform code from the "pf" extra, indexing titleAll: 1 QQ friends, 2 Sina Weibo, 3 Renren,
	 * 4 QZone, 5 Tencent Weibo, 6 WeChat friends, 7 WeChat Moments, 8 phone contacts by SMS; -1
	 * means no extra was passed, and sendShare then matches no case.
	 */
	protected int pf = -1;
	protected String shareQid = null;
	/**
	 * sharePic is a remote picture URL that QQ and QZone receive as imageUrl; shareImagePath below
	 * is the JPEG copy written after that picture loads, and only the Renren photo upload reads
	 * it.
	 */
	protected String sharePic = null;
	protected String shareContent = null;
	protected Bitmap shareBitmap = null;
	protected String shareData = null;
	protected String shareImagePath = null;

	protected Platform sinaWeibo;
	protected Platform renren;
	protected Platform qzone;
	protected Platform tencentWeibo;
	protected Platform weChat;
	protected Platform weChatMoment;
	protected Platform qq;

	/**
	 * Scratch values that initRefreshAuth fills for the platform about to share; expires_time is
	 * an absolute time in seconds and expires_in is the seconds remaining.
	 */
	protected String tokenStr;
	protected String uid;
	protected long expires_in;
	protected long expires_time;

	protected String[] titleAll = { "", "QQ好友", "新浪微博", "人人网", "QQ空间",
			"QQ腾讯微博", "微信好友", "微信朋友圈", "通讯录" };

	/**
	 * Phone numbers for pf 8; sendMobileFriends iterates this list, so SMS sending needs the
	 * "allMobile" extra.
	 */
	protected ArrayList<String> allMobile = null;
	protected final String DELIVERED_SMS_ACTION = "DELIVERED_SMS_ACTION";
	protected final String SENT_SMS_ACTION = "SENT_SMS_ACTION";

	/**
	 * Local image file, taken from the extra and overwritten with the cache path once the picture
	 * loads; Sina Weibo, Tencent Weibo and both WeChat targets get it as imagePath.
	 */
	protected String imagePath = null;
	protected String allAnswers = "";
	protected String myoption_value = null;
	/**
	 * Per-platform selection flags, indexed like pf and nine entries long; read only when from is
	 * 2.
	 */
	protected boolean[] pfAll = { false, false, false, false, false, false,
			false, false, false };
	/**
	 * Source mode that picks the default text template in onCreate; the value 2 also switches the
	 * send button to multi-platform sending and previews the local image.
	 */
	protected int from = 0;
	/**
	 * Same value as the customerAction code passed with every Renren custom request below.
	 */
	protected final short ACTION_RENREN_COMMENT = 300;

	/**
	 * The SDK and every Platform object are created here, before any send method can use them.
	 * Each extra is optional, and its field keeps its default when absent. Any exception while
	 * reading extras shows a toast and calls finish(), but the header setup below still runs.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_main);
		mContext = this;

		ShareSDK.initSDK(mContext);

		sinaWeibo = ShareSDK.getPlatform(mContext, SinaWeibo.NAME);
		renren = ShareSDK.getPlatform(mContext, Renren.NAME);
		qzone = ShareSDK.getPlatform(mContext, QZone.NAME);
		tencentWeibo = ShareSDK.getPlatform(mContext, TencentWeibo.NAME);
		weChat = ShareSDK.getPlatform(mContext, Wechat.NAME);
		weChatMoment = ShareSDK.getPlatform(mContext, WechatMoments.NAME);
		qq = ShareSDK.getPlatform(mContext, QQ.NAME);

		// Single sign-on is switched on only for Tencent Weibo and Renren.
		tencentWeibo.SSOSetting(true);
		renren.SSOSetting(true);

		header_btn_left = (ImageButton) findViewById(R.id.header_btn_left);
		header_btn_right1 = (Button) findViewById(R.id.header_btn_right1);
		header_text_center = (TextView) findViewById(R.id.header_text_center);
		shareTxt = (EditText) findViewById(R.id.shareTxt);
		shareImage = (ImageView) findViewById(R.id.shareImage);

		try {
			if (getIntent().hasExtra("imagePath")) {
				imagePath = getIntent().getExtras().getString("imagePath");
			}
			if (getIntent().hasExtra("pf")) {
				pf = getIntent().getExtras().getInt("pf");
			}
			if (getIntent().hasExtra("qid")) {
				shareQid = getIntent().getExtras().getString("qid");
			}
			if (getIntent().hasExtra("content")) {
				shareContent = getIntent().getExtras().getString("content");
			}
			if (getIntent().hasExtra("pic")) {
				sharePic = getIntent().getExtras().getString("pic");
			}
			if (getIntent().hasExtra("allMobile")) {
				allMobile = getIntent().getStringArrayListExtra("allMobile");
			}
			if (getIntent().hasExtra("myoption_value")) {
				myoption_value = getIntent().getExtras().getString(
						"myoption_value");
			}
			if (getIntent().hasExtra("from")) {
				from = getIntent().getExtras().getInt("from");
			}
			if (getIntent().hasExtra("pfAll")) {
				pfAll = getIntent().getBooleanArrayExtra("pfAll");
			}
			if (getIntent().hasExtra("allAnswers")) {
				allAnswers = getIntent().getStringExtra("allAnswers");
			} else {
				allAnswers = "";
			}
			// In mode 1, with no picture and any non-SMS target (pf below 8), a fixed default
			// picture is used, so social posts in that mode always carry an image.
			if (from == 1
					&& (sharePic == null || CommonUtils.isEmpty(sharePic))
					&& pf < 8) {
				sharePic = "http://img.app-home.example/cms/2014/0417/20140417052859413.png";
			}
			if (null != sharePic && !CommonUtils.isEmpty(sharePic)) {
				shareImage.setVisibility(View.VISIBLE);
				// Loading is asynchronous, and the callback rewrites imagePath and sets
				// shareImagePath. A send made before it finishes sees the extra's imagePath (or
				// null) and no JPEG copy.
				imageLoader.loadImage(sharePic, new ImageLoadListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						// For the default picture the view shows the bundled icon, but the
						// downloaded bitmap is still saved to disk below.
						if (sharePic
								.equals("http://img.app-home.example/cms/2014/0417/20140417052859413.png")) {
							shareImage.setImageResource(R.drawable.icon);
						} else {
							shareImage.setImageBitmap(loadedImage);
						}
						// The JPEG is written to the cache path with ".jpg" appended, e.g.
						// "/cache/abc" becomes "/cache/abc.jpg", so the cached file itself stays
						// untouched.
						imagePath = fs.getCachedFile(sharePic, null);
						FileOutputStream fos = null;
						try {
							shareImagePath = imagePath + ".jpg";
							File file = new File(shareImagePath);
							file.createNewFile();
							fos = new FileOutputStream(file);
							loadedImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
							fos.flush();
							fos.close();
						} catch (Exception e) {
						} finally {
							CommonUtils.closeQuietly(fos);
						}
					}
				});

			}
			// Mode 2 previews the local file named by the extra.
			if (from > 0 && from == 2 && !CommonUtils.isEmpty(imagePath)) {
				shareImage.setVisibility(View.VISIBLE);
				Bitmap bm = BitmapFactory.decodeFile(imagePath);
				shareImage.setImageBitmap(bm);
			}
		} catch (Exception e) {
			AppUtils.showToast(mContext, "参数接收失败");
			finish();
		}

		header_text_center.setText("分享");
		header_btn_right1.setBackgroundResource(R.drawable.button_globaltop_txt);
		header_btn_right1.setText("发送");
		header_btn_left.setVisibility(View.VISIBLE);
		header_btn_right1.setVisibility(View.VISIBLE);

		header_btn_left.setOnClickListener(this);
		header_btn_right1.setOnClickListener(this);

		// Modes 1 and 5 use the default text. Modes 2, 3 and 4 format templates with content,
		// answers and qid, and in modes 3 and 4 pf 8 (SMS) swaps in the app-specific answer
		// template.
		String shareText = getResources().getString(R.string.default_share);
		if (!CommonUtils.isEmpty(shareContent)) {
			switch (from) {
			case 1:
			case 5:
				shareTxt.setText(shareText);
				break;
			case 2:
				shareText = getString(R.string.default_share_question,
						shareContent, allAnswers, shareQid);
				shareTxt.setText(shareText);
				break;
			case 3:
				if (pf == 8) {
					shareText = getString(R.string.default_share_answer_app,
							shareContent, shareQid);
				} else {
					shareText = getString(R.string.default_share_answer,
							shareContent, shareQid);
				}
				shareTxt.setText(shareText);
				break;
			case 4:
				if (pf == 8) {
					shareText = getString(R.string.default_share_answer_app,
							shareContent, shareQid);
				} else {
					shareText = getString(R.string.default_share_result,
							shareContent, allAnswers, shareQid);
				}
				shareTxt.setText(shareText);
				break;
			default:
				break;
			}
		} else {
			// Without content, only mode 1 prefills; the other modes leave the box empty.
			if (from == 1) {
				shareTxt.setText(shareText);
			}
		}
		// Moves the cursor to the end. Every setText above passes shareText, so its length equals
		// the box text whenever the box is non-empty.
		if (shareTxt.getText().length() > 0) {
			shareTxt.setSelection(shareText.length());
		}

	}

	/**
	 * Copies the current user's stored token, open id and expiry for one platform from the
	 * inherited oum store into that platform's SDK database, so sharing can reuse the saved login.
	 * expires_in is expiry minus now in seconds, e.g. 5,000 − 1,400 = 3,600; a past expiry gives a
	 * negative value. Codes 6, 7 and any other value fall to default and change nothing.
	 */
	public void initRefreshAuth(int pfFlag) {
		Long currTm = System.currentTimeMillis() / 1000;
		switch (pfFlag) {
		case 1:
			tokenStr = oum.getUser(um.getCurrentUser().uid).qqToken;
			uid = oum.getUser(um.getCurrentUser().uid).qqOpenid;
			expires_time = Long.valueOf(oum.getUser(um.getCurrentUser().uid).qqExpiresTime);
			expires_in = expires_time - currTm;
			qq.getDb().putExpiresIn(expires_in);
			qq.getDb().putToken(tokenStr);
			qq.getDb().putUserId(uid);
			break;
		case 2:
			tokenStr = oum.getUser(um.getCurrentUser().uid).sinaToken;
			uid = oum.getUser(um.getCurrentUser().uid).sinaOpenid;
			expires_time = Long.valueOf(oum.getUser(um.getCurrentUser().uid).sinaExpiresTime);
			expires_in = expires_time - currTm;
			sinaWeibo.getDb().putExpiresIn(expires_in);
			sinaWeibo.getDb().putToken(tokenStr);
			sinaWeibo.getDb().putUserId(uid);
			break;
		case 3:
			tokenStr = oum.getUser(um.getCurrentUser().uid).renrenToken;
			uid = oum.getUser(um.getCurrentUser().uid).renrenOpenid;
			expires_time = Long.valueOf(oum.getUser(um.getCurrentUser().uid).renrenExpiresTime);
			expires_in = expires_time - currTm;
			renren.getDb().putExpiresIn(expires_in);
			renren.getDb().putToken(tokenStr);
			renren.getDb().putUserId(uid);

			break;
		case 4:
			tokenStr = oum.getUser(um.getCurrentUser().uid).qzoneToken;
			uid = oum.getUser(um.getCurrentUser().uid).qzoneOpenid;
			expires_time = Long.valueOf(oum.getUser(um.getCurrentUser().uid).qzoneExpiresTime);
			expires_in = expires_time - currTm;
			qzone.getDb().putExpiresIn(expires_in);
			qzone.getDb().putToken(tokenStr);
			qzone.getDb().putUserId(uid);
			break;
		case 5:
			tokenStr = oum.getUser(um.getCurrentUser().uid).tencentWeiboToken;
			uid = oum.getUser(um.getCurrentUser().uid).tencentWeiboOpenid;
			expires_time = Long.valueOf(oum.getUser(um.getCurrentUser().uid).tencentWeiboExpiresTime);
			expires_in = expires_time - currTm;
			tencentWeibo.getDb().putExpiresIn(expires_in);
			tencentWeibo.getDb().putToken(tokenStr);
			tencentWeibo.getDb().putUserId(uid);
			break;
		default:
			break;
		}
	}

	/**
	 * Back closes the screen. Send checks the network first, logs an analytics event, then shares
	 * once for pf or, in mode 2, once per selected platform.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_btn_left:
			finish();
			break;
		case R.id.header_btn_right1:
			if (!NetworkUtil.isNetworkAvailable(mContext)) {
				AppUtils.showNetworkErrorTip(this);
				break;
			}
			MobclickAgent.onEvent(mContext, "answer_share_send");
			if (from > 0 && from == 2) {
				int allSendPfNum = 0;
				// Only indices 2–6 (Sina Weibo, Renren, QZone, Tencent Weibo, WeChat friends) are
				// eligible here, so the QQ, Moments and SMS flags are ignored. All sends report to
				// the same handler, so the first success message finishes the activity.
				for (int i = 2; i <= 6; i++) {
					if (pfAll[i]) {
						allSendPfNum++;
						sendShare(i);
					}
				}
				// No platform selected means there is nothing to send, and the screen closes.
				if (allSendPfNum == 0) {
					finish();
				}
			} else {
				sendShare(pf);
			}
			break;
		}
	}

	/**
	 * Reads the trimmed text and rejects a blank message with a toast. Empty image strings become
	 * null. QQ and QZone get the remote URL, Renren reads shareImagePath itself, and the others
	 * get the local path. Codes outside 1–8 do nothing.
	 */
	public void sendShare(int platform) {
		String content = shareTxt.getText().toString().trim();
		String imgPath = null;
		String sharePict = null;
		if (!CommonUtils.isEmpty(imagePath)) {
			imgPath = imagePath;
		}
		if (!CommonUtils.isEmpty(sharePic)) {
			sharePict = sharePic;
		}
		if (TextUtils.isEmpty(content)) {
			AppUtils.showToast(mContext, "请填写分享内容");
		} else {
			switch (platform) {
			case 1:
				sendQq(content, sharePict);
				break;
			case 2:
				sendSinaWiebo(content, imgPath);
				break;
			case 3:
				getRenrenAlbum(content);
				break;
			case 4:
				sendQzone(content, sharePict);
				break;
			case 5:
				sendTencentWeibo(content, imgPath);
				break;
			case 6:
				sendWechat(content, imgPath);
				break;
			case 7:
				sendWechatMoments(content, imgPath);
				break;
			case 8:
				sendMobileFriends(content);
				break;
			}
		}
	}

	// 分享给QQ
	public void sendQq(String content, final String sharePic) {

		// Builds a QQ share titled with the app name, linking to the question page formatted with
		// qid or to the site home, with a picture only when a remote URL exists. Success posts 5,
		// so finalDone closes without a toast; errors post 4 and cancels post 2. The listener must
		// be set before share(). When the platform reports invalid, only a toast appears and no
		// dialog is opened.
		initRefreshAuth(1);

		QQ.ShareParams spQq = new QQ.ShareParams();
		spQq.title = getResources().getString(R.string.app_name);
		if (null != shareQid && !CommonUtils.isEmpty(shareQid)) {
			spQq.titleUrl = getString(R.string.default_share_question_url,
					shareQid);
		} else {
			spQq.titleUrl = "http://www.app-home.example";// 标题的超链接
		}
		spQq.text = content;
		if (!CommonUtils.isEmpty(sharePic)) {
			spQq.imageUrl = sharePic;
		}
		qq.setPlatformActionListener(new PlatformActionListener() {

			@Override
			public void onError(Platform platform, int action, Throwable t) {
				t.printStackTrace();
				sendCompleteHandler.sendEmptyMessage(4);
			}

			@Override
			public void onComplete(Platform platform, int action,
					HashMap<String, Object> res) {
				sendCompleteHandler.sendEmptyMessage(5);
			}

			@Override
			public void onCancel(Platform platform, int action) {
				sendCompleteHandler.sendEmptyMessage(2);
			}

		});

		if (qq.isValid()) {
			showDialog(2);
			qq.share(spQq);
		} else {
			AppUtils.showToast(mContext, "您没有安装QQ客户端，暂时无法分享");
		}
	}

	// 分享给新浪微博
	public void sendSinaWiebo(final String content, final String imagePath) {

		// Opens the progress dialog before sharing; every outcome below posts a message that
		// closes it or finishes the activity.
		initRefreshAuth(2);

		showDialog(2);
		SinaWeibo.ShareParams spWeibo = new SinaWeibo.ShareParams();
		spWeibo.text = content;
		if (!CommonUtils.isEmpty(imagePath)) {
			spWeibo.imagePath = imagePath;
		}
		sinaWeibo.setPlatformActionListener(new PlatformActionListener() {

			// The error message is parsed as JSON. Code 20012 posts 6, the length-limit toast; any
			// other code, or a message that is not JSON, posts the generic failure 4.
			@Override
			public void onError(Platform platform, int action, Throwable t) {
				t.printStackTrace();
				String errMsg = t.getMessage();
				try {
					JSONObject jo = new JSONObject(errMsg);
					int error_code = jo.optInt("error_code");
					switch (error_code) {
					case 20012:
						sendCompleteHandler.sendEmptyMessage(6);
						break;
					default:
						sendCompleteHandler.sendEmptyMessage(4);
						break;
					}
				} catch (Exception e) {
					sendCompleteHandler.sendEmptyMessage(4);
				}
			}

			@Override
			public void onComplete(Platform plat, int action,
					HashMap<String, Object> res) {
				sendCompleteHandler.sendEmptyMessage(1);
			}

			@Override
			public void onCancel(Platform platform, int action) {
				sendCompleteHandler.sendEmptyMessage(2);
			}
		});
		sinaWeibo.share(spWeibo);
	}

	// 查找人人网相册，然后发送到人人网
	public void getRenrenAlbum(final String content) {

		// First step of the Renren chain: lists the user's first 50 albums. initRefreshAuth(3)
		// must run before the request because it sets uid, which Long.valueOf turns into the owner
		// id.
		showDialog(2);
		initRefreshAuth(3);

		renren.setPlatformActionListener(new PlatformActionListener() {
			@Override
			public void onError(Platform platform, int action, Throwable t) {
				sendCompleteHandler.sendEmptyMessage(4);
				t.printStackTrace();
			}

			@Override
			public void onComplete(Platform plat, int action,
					HashMap<String, Object> res) {
				JsonConverter jsonConverter = new JsonConverter();
				String json = jsonConverter.toJson(res);
				try {
					JSONObject jsonObject = new JSONObject(json);
					JSONArray albumArray = jsonObject.optJSONArray("response");
					long albumId = 0;
					// Searches for the album with the fixed name, and the first match wins. If
					// there is no match or the id is missing, albumId stays 0 and a new album is
					// created.
					if (albumArray.length() > 0) {
						for (int i = 0; i < albumArray.length(); i++) {
							JSONObject myJson = albumArray.optJSONObject(i);
							if (myJson.optString("name").equals("嗒哩相册")) {
								albumId = myJson.optLong("id");
								break;
							}
						}
					}
					if (albumId > 0) {
						sendRenren(String.valueOf(albumId), content);
					} else {
						createRenrenAlbum(content);
					}
				} catch (JSONException e) {
					sendCompleteHandler.sendEmptyMessage(4);
				}
			}

			@Override
			public void onCancel(Platform platform, int action) {
				sendCompleteHandler.sendEmptyMessage(2);
			}
		});
		String url = "https://api.renren.com/v2/album/list";
		String method = "GET";
		short customerAction = 300;
		HashMap<String, Object> values = new HashMap<String, Object>();
		values.put("ownerId", Long.valueOf(uid));
		values.put("pageSize", 50);
		values.put("pageNumber", 1);
		renren.customerProtocol(url, method, customerAction, values, null);
	}

	// 创建人人网相册
	public void createRenrenAlbum(final String content) {
		// Replaces the listener so that this POST's completion is handled here. It reads the new
		// album's id (0 if absent) and continues to sendRenren.
		renren.setPlatformActionListener(new PlatformActionListener() {
			@Override
			public void onError(Platform platform, int action, Throwable t) {
				sendCompleteHandler.sendEmptyMessage(4);
				t.printStackTrace();
			}

			@Override
			public void onComplete(Platform plat, int action,
					HashMap<String, Object> res) {
				JsonConverter jsonConverter = new JsonConverter();
				String json = jsonConverter.toJson(res);
				try {
					JSONObject jsonObject = new JSONObject(json);
					JSONObject albumObject = jsonObject
							.optJSONObject("response");
					long albumId = albumObject.optLong("id");
					sendRenren(String.valueOf(albumId), content);
				} catch (JSONException e) {
					sendCompleteHandler.sendEmptyMessage(4);
				}
			}

			@Override
			public void onCancel(Platform platform, int action) {
				sendCompleteHandler.sendEmptyMessage(2);
			}
		});
		String url = "https://api.renren.com/v2/album/put";
		String method = "POST";
		short customerAction = 300;
		HashMap<String, Object> values = new HashMap<String, Object>();
		values.put("name", "嗒哩相册");
		values.put("accessControl", "PUBLIC");
		values.put("description",
				"嗒哩网是示例软件企业研制开发的问答形式的免费交友平台。"
						+ "通过各种有趣的题目轻松产生搭讪话题，快速找到趣味相投的异性。"
						+ "你问我答，聊出缘分！嗒哩网由85后策划、设计和开发，更年轻，更懂你！"
						+ "嗒哩为年轻人搭建的恋爱交友平台。"
						+ "不要压力，要有趣！这里没有剩男剩女，只有搭讪达人！"
						+ "嗒哩有趣的题目 轻松的搭讪 靠谱的聊天");
		renren.customerProtocol(url, method, customerAction, values, null);
	}

	// 发送给人人网
	public void sendRenren(String albumId, final String content) {

		// Uploads the JPEG copy as a photo into the album when it exists, and otherwise posts the
		// text as a plain status. After a successful upload the copy is deleted and the field is
		// cleared, so a later Renren share posts text only.
		renren.setPlatformActionListener(new PlatformActionListener() {

			@Override
			public void onError(Platform platform, int action, Throwable t) {
				sendCompleteHandler.sendEmptyMessage(4);
				t.printStackTrace();
			}

			@Override
			public void onComplete(Platform plat, int action,
					HashMap<String, Object> res) {
				sendCompleteHandler.sendEmptyMessage(1);
				// 分享成功删除缓存图片
				if (shareImagePath != null) {
					File tempFile = new File(shareImagePath);
					if (tempFile.exists() && tempFile.isFile()) {
						tempFile.delete();
						shareImagePath = null;
					}
				}
			}

			@Override
			public void onCancel(Platform platform, int action) {
				sendCompleteHandler.sendEmptyMessage(2);
			}
		});
		if (null != shareImagePath) {
			String url = "https://api.renren.com/v2/photo/upload";
			String method = "POST";
			short customerAction = 300;
			HashMap<String, Object> values = new HashMap<String, Object>();
			values.put("description", content);
			values.put("albumId", Long.valueOf(albumId));
			HashMap<String, String> filePathes = new HashMap<String, String>();
			filePathes.put("file", shareImagePath);
			renren.customerProtocol(url, method, customerAction, values,
					filePathes);
		} else {
			String url = "https://api.renren.com/v2/status/put";
			String method = "POST";
			short customerAction = 300;
			HashMap<String, Object> values = new HashMap<String, Object>();
			values.put("content", content);
			renren.customerProtocol(url, method, customerAction, values, null);
		}

	}

	// 发送给Qzone
	public void sendQzone(String content, final String sharePic) {

		// Non-empty content is shared through sendQq on the QQ platform. The QZone request below
		// runs only for empty content.
		if (!CommonUtils.isEmpty(content)) {
			sendQq(content, sharePic);
		} else {
			initRefreshAuth(4);
			showDialog(2);
			QZone.ShareParams spQzone = new QZone.ShareParams();
			spQzone.title = getResources().getString(R.string.app_name);
			spQzone.titleUrl = "http://www.app-home.example"; // 标题的超链接
			spQzone.site = getResources().getString(R.string.app_name);
			spQzone.siteUrl = "http://www.app-home.example";
			spQzone.text = content; // 要分享给Qzone说说的内容
			spQzone.comment = "看看咱们的缘分如何？";

			if (!CommonUtils.isEmpty(sharePic)) {
				spQzone.imageUrl = sharePic;
			}

			qzone.setPlatformActionListener(new PlatformActionListener() {

				@Override
				public void onError(Platform platform, int action, Throwable t) {
					t.printStackTrace();
					sendCompleteHandler.sendEmptyMessage(4);
				}

				@Override
				public void onComplete(Platform platform, int action,
						HashMap<String, Object> res) {
					sendCompleteHandler.sendEmptyMessage(1);
				}

				@Override
				public void onCancel(Platform platform, int action) {
					sendCompleteHandler.sendEmptyMessage(2);
				};

			});

			qzone.share(spQzone);
		}

	}

	// 发送给腾讯微博
	public void sendTencentWeibo(final String content, final String imagePath) {

		// Same flow as Sina Weibo, except that every error posts the generic failure 4 without
		// parsing.
		initRefreshAuth(5);

		showDialog(2);
		TencentWeibo.ShareParams spTweibo = new TencentWeibo.ShareParams();
		spTweibo.text = content;
		if (!CommonUtils.isEmpty(imagePath)) {
			spTweibo.imagePath = imagePath;
		}
		tencentWeibo.setPlatformActionListener(new PlatformActionListener() {

			@Override
			public void onError(Platform platform, int action, Throwable t) {
				sendCompleteHandler.sendEmptyMessage(4);
			}

			@Override
			public void onComplete(Platform plat, int action,
					HashMap<String, Object> res) {
				sendCompleteHandler.sendEmptyMessage(1);
			}

			@Override
			public void onCancel(Platform platform, int action) {
				sendCompleteHandler.sendEmptyMessage(2);
			}
		});

		tencentWeibo.share(spTweibo);
	}

	// 发送给微信好友
	public void sendWechat(final String content, final String imagePath) {

		// initRefreshAuth(6) matches no case. If the platform reports invalid, the WeChat download
		// page opens instead. With an image, shareType 7 is used and extInfo is "linkApp|" plus
		// qid or "0", e.g. qid "42" gives "linkApp|42"; text only uses shareType 1.
		initRefreshAuth(6);

		if (!weChat.isValid()) {
			gotoWxPage();
		} else {
			showDialog(2);
			Wechat.ShareParams spWechat = new Wechat.ShareParams();
			spWechat.title = getResources().getString(R.string.app_name);
			spWechat.text = content;
			spWechat.shareType = 1;
			if (!CommonUtils.isEmpty(imagePath)) {
				spWechat.shareType = 7;
				StringBuilder sb = new StringBuilder();
				sb.append("linkApp").append("|");
				if (!CommonUtils.isEmpty(shareQid)) {
					sb.append(shareQid);
				} else {
					sb.append("0");
				}

				spWechat.extInfo = sb.toString();
				spWechat.imagePath = imagePath;
			}
			weChat.setPlatformActionListener(new PlatformActionListener() {

				@Override
				public void onError(Platform platform, int action, Throwable t) {
					t.printStackTrace();
					sendCompleteHandler.sendEmptyMessage(4);
				}

				@Override
				public void onComplete(Platform plat, int action,
						HashMap<String, Object> res) {
					sendCompleteHandler.sendEmptyMessage(1);
				}

				@Override
				public void onCancel(Platform platform, int action) {
					sendCompleteHandler.sendEmptyMessage(2);
				}
			});
			weChat.share(spWechat);
		}

	}

	// 发送给微信朋友圈
	public void sendWechatMoments(String content, final String imagePath) {

		// With an image, the content becomes the title, and the post links to the question page
		// for qid or to the site home. Without one, it is plain text with shareType 1.
		initRefreshAuth(7);

		if (!weChatMoment.isValid()) {
			gotoWxPage();
		} else {
			showDialog(2);
			WechatMoments.ShareParams spWechatMoment = new WechatMoments.ShareParams();
			if (!CommonUtils.isEmpty(imagePath)) {
				spWechatMoment.title = content;
				spWechatMoment.shareType = 4;
				if (!CommonUtils.isEmpty(shareQid)) {
					spWechatMoment.url = getString(
							R.string.default_share_link, shareQid);
				} else {
					spWechatMoment.url = "http://www.app-home.example";// 标题的超链接
				}
				spWechatMoment.imagePath = imagePath;
			} else {
				spWechatMoment.text = content;
				spWechatMoment.shareType = 1;
			}
			weChatMoment.setPlatformActionListener(new PlatformActionListener() {
				@Override
				public void onError(Platform platform, int action, Throwable t) {
					t.printStackTrace();
					sendCompleteHandler.sendEmptyMessage(4);
				}

				@Override
				public void onComplete(Platform plat, int action,
						HashMap<String, Object> res) {
					sendCompleteHandler.sendEmptyMessage(1);
				}

				@Override
				public void onCancel(Platform platform, int action) {
					sendCompleteHandler.sendEmptyMessage(2);
				}
			});

			weChatMoment.share(spWechatMoment);
		}
	}

	// 发送给通讯录
	public void sendMobileFriends(String content) {

		// divideMessage splits the content into SMS-sized parts, and each non-empty part goes to
		// each non-empty number, e.g. 2 numbers and 3 parts give 6 sends. The activity reports
		// success and finishes right away without waiting for results; sentPI wraps an empty
		// intent.
		showDialog(0);
		PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent(),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		SmsManager sms = SmsManager.getDefault();
		for (int i = 0; i < allMobile.size(); i++) {
			String mobile = allMobile.get(i).toString();
			if (!TextUtils.isEmpty(mobile)) {
				ArrayList<String> list = sms.divideMessage(content);
				for (String text : list) {
					if (CommonUtils.isEmpty(text))
						continue;
					sms.sendTextMessage(mobile, null, text, sentPI, null);
				}
			}
		}
		sendCompleteHandler.sendEmptyMessage(3);
		AppUtils.showToast(mContext, "分享发送成功");
		finish();
	}

	/**
	 * Message codes: 1 success toast and finish; 2 cancel, closing the progress dialog but
	 * staying; 3 close the SMS dialog; 4 failure toast, staying so the user can retry; 5 silent
	 * finish (QQ); 6 Sina Weibo length-limit toast. Created without a Looper, it binds to the
	 * thread that builds the activity, so the listener callbacks' UI work runs there.
	 */
	public Handler sendCompleteHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				finalDone(true);
				break;
			case 2:
				dismissDialog(2);
				break;
			case 3:
				dismissDialog(0);
				break;
			case 4:
				dismissDialog(2);
				AppUtils.showToast(mContext, "分享失败，请重试！");
				break;
			case 5:
				finalDone(false);
				break;
			case 6:
				dismissDialog(2);
				AppUtils.showToast(mContext, "错误：分享内容字数请少于140字");
				break;
			}
		};
	};

	// 跳转到下载微信
	public void gotoWxPage() {
		// Opens the WeChat site with a VIEW intent and closes this screen.
		Intent downIntent = new Intent();
		downIntent.setData(Uri.parse("http://weixin.qq.com"));
		downIntent.setAction("android.intent.action.VIEW");
		startActivity(downIntent);
		finish();
	}

	/**
	 * Closes the inherited loading and submit dialogs if they are still showing when the screen
	 * returns to the foreground.
	 */
	@Override
	protected void onResume() {
		if (null != loadData && loadData.isShowing()) {
			loadData.dismiss();
		}
		if (null != submitData && submitData.isShowing()) {
			submitData.dismiss();
		}
		super.onResume();
	}

	/**
	 * Releases the SDK started by initSDK in onCreate.
	 */
	@Override
	protected void onDestroy() {
		ShareSDK.stopSDK(mContext);
		super.onDestroy();
	}

	/**
	 * The toast text follows pf, not the platform that completed; pf 1 and unmatched codes keep
	 * the generic text. Closes dialog 2 and finishes either way.
	 */
	public void finalDone(boolean isShowToast) {
		String warmStr = "分享成功";
		switch (pf) {
		case 2:
			warmStr = "新浪微博分享成功";
			break;
		case 3:
			warmStr = "人人网分享成功";
			break;
		case 4:
			warmStr = "QQ空间分享成功";
			break;
		case 5:
			warmStr = "腾讯微博分享成功";
			break;
		case 6:
			warmStr = "微信好友分享成功";
			break;
		case 7:
			warmStr = "微信朋友圈分享成功";
			break;
		case 8:
			warmStr = "通讯录分享成功";
			break;
		}
		if (isShowToast) {
			AppUtils.showToast(mContext, warmStr);
		}
		dismissMyDialog(2);
		finish();
	}

}
