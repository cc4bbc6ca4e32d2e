/*
 * Lets the signed-in user link or unlink external sharing accounts for platform codes 1 to 5,
 * shown as one list row per enabled code. Clicking an unbound row opens a confirm dialog, then
 * ShareSDK authorisation; the token is saved locally, then usually sent to the server by
 * bindPlatform. The server reply comes back through onReponse and bindResultHandler. Clicking a
 * bound row confirms, then asks the server to unlink and clears local data on success.
 * currentPlatform carries the chosen code across these asynchronous steps, so only one flow should
 * be running at a time.
 */
package com.belvinix.activity.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.renren.Renren;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.tencent.weibo.TencentWeibo;

import com.belvinix.R;
import com.belvinix.activity.ActivityConstants;
import com.belvinix.activity.BaseActivity;
import com.belvinix.service.http.ResponseListener;
import com.belvinix.service.user.UserInfo;
import com.belvinix.util.AppUtils;
import com.belvinix.util.CommonUtils;
import com.belvinix.util.NetworkUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own click listener for the back button and as the ResponseListener for both server
 * requests, so onReponse tells replies apart by request id.
 */
public class SettingOpenAccount extends BaseActivity implements View.OnClickListener,
        ResponseListener {

    protected Context context;
    protected ListView listView;
    protected ImageButton btnBack;
    protected TextView titleText;

    protected AccountAdapter adapter;

    /**
     * One ShareSDK Platform per supported service, fetched once in onCreate. QQ codes 1 and 4 both
     * authorise through qzonePlatform; qqPlatform is only checked for isValid.
     */
    protected Platform tencentWeiboPlatform;
    protected Platform sinaWeiboPlatform;
    protected Platform renrenPlatform;
    protected Platform qzonePlatform;
    protected Platform qqPlatform;
    /**
     * The rows in display order. A row's list position differs from its platform code whenever an
     * earlier code is hidden.
     */
    protected ArrayList<PlatformItem> platformItems = new ArrayList<PlatformItem>();

    /**
     * Platform code of the flow in progress, or -1 when none. It is set on click, may be changed
     * from 1 to 4, and is read later by handlers and by requestUnbind.
     */
    protected int currentPlatform = -1;
    protected int selectedIndex = -1;

    /**
     * Ids returned by hs.request. onReponse compares incoming ids against them to route each
     * reply.
     */
    protected Object unbindRequestId;
    protected Object bindRequestId;

    /**
     * Default shared preferences plus a kept editor, used to record trueAuthPlatform when QQ
     * authorisation falls back to code 4.
     */
    protected SharedPreferences prefs;
    protected SharedPreferences.Editor prefsEditor;

    protected String pendingOpenid = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_open_account);

        context = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefsEditor = prefs.edit();

        // The SDK is started before any getPlatform call and stopped in onDestroy. The platform
        // fields stay valid only between those two points.
        ShareSDK.initSDK(this);
        tencentWeiboPlatform = ShareSDK.getPlatform(context, TencentWeibo.NAME);
        sinaWeiboPlatform = ShareSDK.getPlatform(context, SinaWeibo.NAME);
        renrenPlatform = ShareSDK.getPlatform(context, Renren.NAME);
        qzonePlatform = ShareSDK.getPlatform(context, QZone.NAME);
        qqPlatform = ShareSDK.getPlatform(context, QQ.NAME);

        tencentWeiboPlatform.SSOSetting(true);// 设置腾讯微博SSO授权
        renrenPlatform.SSOSetting(true);

        // platformItems must be filled before initViews attaches the adapter, because getCount
        // reads the list size.
        initPlatforms();
        initViews();
    }

    public void initViews() {
        btnBack = (ImageButton) findViewById(R.id.header_btn_left);
        listView = (ListView) findViewById(R.id.setting_open_account_list);
        titleText = (TextView) findViewById(R.id.header_text_center);

        adapter = new AccountAdapter(this);
        listView.setAdapter(adapter);

        btnBack.setOnClickListener(this);
        btnBack.setVisibility(View.VISIBLE);
        titleText.setText(getResources().getString(
                R.string.setting_open_account_title));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The row's tag is the ViewHolder that getView filled on its last bind. So the
                // platform code and bound flag match what the row currently shows.
                ViewHolder viewHolder = (ViewHolder) view.getTag();
                currentPlatform = viewHolder.platform;
                selectedIndex = viewHolder.position;

                if (viewHolder.bound) {// 已经绑定
                    Handler handler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            if (msg.what == 1) {
                                // With codes 1 to 5 this branch does not run, so every bound row
                                // goes through the server unlink request first.
                                if (currentPlatform > 5) {// 删除本地授权信息
                                    refreshAfterUnbind();
                                } else {
                                    requestUnbind();
                                }
                            } else {
                                currentPlatform = -1;
                            }
                        }

                    };
                    // The label is looked up by the holder's list position, not by platform code,
                    // because the two differ when some codes are hidden.
                    String unbindTxt = "确定要解绑" + platformItems.get(viewHolder.position).label + "？";
                    AppUtils.showConfirmDialog(context, unbindTxt, 2, handler);
                } else {
                    String bindTxt = "是否要绑定" + platformItems.get(viewHolder.position).label
                            + "平台？";

                    // If code 1 has no valid QQ session, the choice is recorded in preferences and
                    // switched to 4, the QZone path. authorizeHandler sends codes 1 and 4 through
                    // the same branch anyway.
                    if (currentPlatform == 1 && !qqPlatform.isValid()) {// 手机QQ未授权时改用QQ空间授权
                        prefsEditor.putInt("trueAuthPlatform", 1);
                        prefsEditor.commit();
                        currentPlatform = 4;
                    }
                    // authorizeHandler runs after the dialog closes. A message with what == 1
                    // means the user confirmed.
                    AppUtils.showConfirmDialog(context, bindTxt, 2, authorizeHandler);
                }
            }
        });
    }

    // 点击后激活授权
    protected Handler authorizeHandler = new Handler() {

        // Starts the authorisation chosen by currentPlatform. Each branch registers a listener
        // whose onComplete copies the SDK's stored user id, token and expiry into the local user
        // record, then messages refreshHandler. Any other what value cancels by resetting
        // currentPlatform.
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // The offline check comes first, so no SDK call is made without a network.
                if (!NetworkUtil.isNetworkAvailable(context)) {
                    AppUtils.showDeviceOfflineTip(SettingOpenAccount.this);
                    return;
                }
                switch (currentPlatform) {
                    case 3:
                    	if (NetworkUtil.isNetworkAvailable(context)) {
                    		renrenPlatform.setPlatformActionListener(new PlatformActionListener() {
    							@Override
    							public void onError(Platform arg0, int arg1, Throwable arg2) {
    							}
    							
    							@Override
    							public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
    								UserInfo openUserInfo;
    								// Reuses the current user's stored record if one exists, so
    								// tokens for other platforms already saved there are kept.
    								// Otherwise it starts a fresh record with only the uid.
    								if (oum.getUser(um.getCurrentUser().uid) == null) {
    									openUserInfo = new UserInfo();
    									openUserInfo.uid = um.getCurrentUser().uid;
    								} else {
    									openUserInfo = oum.getUser(um.getCurrentUser().uid);
    								}
    								openUserInfo.renrenOpenid = renrenPlatform.getDb().getUserId();
    								openUserInfo.renrenToken = renrenPlatform.getDb().getToken();
    								openUserInfo.renrenExpiresIn = String.valueOf(renrenPlatform.getDb().getExpiresIn());
    								// The SDK expiry time is divided by 1000 before storing. For
    								// example, 1700000000000 becomes "1700000000", so the stored
    								// value is in seconds.
    								openUserInfo.renrenExpiresTime = String.valueOf(renrenPlatform.getDb().getExpiresTime() / 1000);
    				            	oum.saveUser(openUserInfo);
    				            	
    								// Message 2 makes refreshHandler show the progress dialog and
    								// call bindPlatform with currentPlatform, which sends the
    								// server bind request.
    								refreshHandler.sendEmptyMessage(2);
    							}
    							
    							@Override
    							public void onCancel(Platform arg0, int arg1) {
    							}
    						});
    						renrenPlatform.authorize(ActivityConstants.permissionNames);
    					} else {
    						AppUtils.showNetworkErrorTip(SettingOpenAccount.this);
    					}
                        break;
                    case 5:
                    	tencentWeiboPlatform.setPlatformActionListener(new PlatformActionListener() {
							@Override
							public void onError(Platform arg0, int arg1, Throwable arg2) {
							}
							
							@Override
							public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
								UserInfo openUserInfo;
								if (oum.getUser(um.getCurrentUser().uid) == null) {
									openUserInfo = new UserInfo();
									openUserInfo.uid = um.getCurrentUser().uid;
								} else {
									openUserInfo = oum.getUser(um.getCurrentUser().uid);
								}
								openUserInfo.tencentWeiboOpenid = tencentWeiboPlatform.getDb().getUserId();
								openUserInfo.tencentWeiboExpiresIn = String.valueOf(tencentWeiboPlatform.getDb().getExpiresIn());
								openUserInfo.tencentWeiboToken = tencentWeiboPlatform.getDb().getToken();
								openUserInfo.tencentWeiboExpiresTime = String.valueOf(tencentWeiboPlatform.getDb().getExpiresTime() / 1000);
				            	oum.saveUser(openUserInfo);
								
				            	// Code 5 sends message 3, which only redraws the list. No server
				            	// bind request is made, and getView reads this row's status
				            	// through AppUtils.isAuth.
				            	refreshHandler.sendEmptyMessage(3);
							}
							
							@Override
							public void onCancel(Platform arg0, int arg1) {
							}
						});
                    	tencentWeiboPlatform.authorize();
                        break;
                    case 2:
                    	if (NetworkUtil.isNetworkAvailable(context)) {
                    		sinaWeiboPlatform.setPlatformActionListener(new PlatformActionListener() {
    							@Override
    							public void onError(Platform arg0, int arg1, Throwable arg2) {
    							}
    							
    							@Override
    							public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
    								UserInfo openUserInfo;
    								if (oum.getUser(um.getCurrentUser().uid) == null) {
    									openUserInfo = new UserInfo();
    									openUserInfo.uid = um.getCurrentUser().uid;
    								} else {
    									openUserInfo = oum.getUser(um.getCurrentUser().uid);
    								}
    								openUserInfo.sinaOpenid = sinaWeiboPlatform.getDb().getUserId();
    								openUserInfo.sinaToken = sinaWeiboPlatform.getDb().getToken();
    								openUserInfo.sinaExpiresIn = String.valueOf(sinaWeiboPlatform.getDb().getExpiresIn());
    								openUserInfo.sinaExpiresTime = String.valueOf(sinaWeiboPlatform.getDb().getExpiresTime() / 1000);
    				            	oum.saveUser(openUserInfo);
    				            	
    								refreshHandler.sendEmptyMessage(2);
    							}
    							
    							@Override
    							public void onCancel(Platform arg0, int arg1) {
    							}
    						});
                    		sinaWeiboPlatform.authorize();
    					} else {
    						AppUtils.showNetworkErrorTip(SettingOpenAccount.this);
    					}
                        break;
                    case 4:
                    case 1:
                    	// The QZone account is removed before authorising, so the SDK asks for a
                    	// fresh login rather than reusing stored credentials.
                    	qzonePlatform.removeAccount();
                    	qzonePlatform.setPlatformActionListener(new PlatformActionListener() {
							@Override
							public void onError(Platform arg0, int arg1, Throwable arg2) {
							}
							
							@Override
							public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
								UserInfo openUserInfo;
								if (oum.getUser(um.getCurrentUser().uid) == null) {
									openUserInfo = new UserInfo();
									openUserInfo.uid = um.getCurrentUser().uid;
								} else {
									openUserInfo = oum.getUser(um.getCurrentUser().uid);
								}
								// One QZone authorisation fills both the qzone and the qq fields
								// with the same openid, token and expiry. bindPlatform reads the
								// qq fields for both codes 1 and 4.
								String openid = qzonePlatform.getDb().getUserId();
								String accessToken = qzonePlatform.getDb().getToken();
								long expiresIn = qzonePlatform.getDb().getExpiresIn();
								long expiresTime = qzonePlatform.getDb().getExpiresTime();
								openUserInfo.qzoneOpenid = openid;
								openUserInfo.qzoneExpiresIn = String.valueOf(expiresIn);
								openUserInfo.qzoneToken = accessToken;
								openUserInfo.qzoneExpiresTime = String.valueOf(expiresTime / 1000);
								openUserInfo.qqOpenid = openid;
								openUserInfo.qqExpiresIn = String.valueOf(expiresIn);
								openUserInfo.qqToken = accessToken;
								openUserInfo.qqExpiresTime = String.valueOf(expiresTime / 1000);
				            	oum.saveUser(openUserInfo);
				            	
								refreshHandler.sendEmptyMessage(2);
							}
							
							@Override
							public void onCancel(Platform arg0, int arg1) {
							}
						});
                        // Codes 1 and 4 use this same branch, so the row the user clicked affects
                        // only currentPlatform, not which SDK platform authorises.
                        qzonePlatform.authorize(ActivityConstants.apiNames);
                        break;
                }
            } else {
                currentPlatform = -1;
            }
        }

    };

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_btn_left:
                this.finish();
                break;
        }
    }

    /**
     * Copies currentPlatform into the type parameter of the unlink call. The reply reaches
     * onReponse under unbindRequestId.
     */
    public void requestUnbind() {
        int platform = currentPlatform;
        unbindRequestId = hs.request(this, new String[] { "cmiajax/?",
                        "mod=profile&func=del_openid_list&type=" + platform }, null,
                "REQUEST_TYPE_DATA",
                "SERVER_TYPE_NORMAL");
    }

    protected Handler refreshHandler = new Handler() {

        // Runs on the thread that created the activity, so list refreshes and dialogs from SDK
        // callbacks and network replies happen there. Message 1 carries the unlink reply body,
        // message 2 starts the server bind, and message 3 only redraws.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:// 解绑回调
                    String body = msg.obj.toString();
                    try {
                        JSONObject object = new JSONObject(body);
                        // getInt throws if retcode is missing, and the empty catch ignores that.
                        // Only retcode 1 clears local data. Any other code leaves the row bound.
                        int retcode = object.getInt("retcode");
                        switch (retcode) {
                            case 1:// 解绑授权成功，删除本地信息
                                refreshAfterUnbind();
                                break;
                        }
                    } catch (Exception e) {
                    }
                    break;
                // Dialog 0 stays up until bindResultHandler dismisses it. If bindPlatform sends no
                // request, bindPlatform closes it itself.
                case 2:// 重新授权回调
                    showDialog(0);
                    bindPlatform(currentPlatform);
                    break;
                case 3:
                    adapter.notifyDataSetChanged();
                    break;
            }
        }

    };

    // 刷新解绑状态
    public void refreshAfterUnbind() {
        // Local data for currentPlatform is cleared before notifyDataSetChanged, so getView's next
        // bind reads the row as unbound.
        AppUtils.clearPlatformUserInfo(context, currentPlatform);
        adapter.notifyDataSetChanged();
    }

    /**
     * The body is read once, before the id checks, so the stream is consumed even when neither id
     * matches. Each matching request is removed from hs, then its body is handed to a handler.
     */
    public void onReponse(Object id, InputStream data) throws IOException {
        String body = new String(CommonUtils.readBytes(data));
        if (id.equals(unbindRequestId)) {
            hs.removeRequest(id);
            Message msg = refreshHandler.obtainMessage();
            msg.what = 1;
            msg.obj = body;
            refreshHandler.sendMessage(msg);
        }
        // Checked separately from the unlink id, so each reply is routed by its own id. Only
        // bindResultHandler closes dialog 0.
        if (id.equals(bindRequestId)) {
            hs.removeRequest(id);
            Message msg = bindResultHandler.obtainMessage();
            msg.what = 1;
            msg.obj = body;
            bindResultHandler.sendMessage(msg);
        }
    }

    protected Handler bindResultHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Dialog 0 is closed before parsing, whatever the result, so a failed parse cannot
            // leave the progress dialog up.
            dismissMyDialog(0);
            String result = msg.obj.toString();
            switch (msg.what) {
                case 1:
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // optInt yields 0 when retcode is absent. Then nothing happens beyond
                        // closing the dialog, and the local token stays saved.
                        int retcode = jsonObject.optInt("retcode");
                        if (retcode == 1) {
                            // On retcode 1, data true means the server accepted the link and the
                            // row is redrawn. data false clears the local token and shows
                            // open_bind_error.
                            boolean data = jsonObject.getBoolean("data");
                            if (data) {
                                adapter.notifyDataSetChanged();
                            } else {
                                // 取消授权
                                AppUtils.clearPlatformUserInfo(context, currentPlatform);
                                AppUtils.showToast(context, getResources()
                                        .getString(R.string.open_bind_error));
                            }
                        }
                    } catch (JSONException e) {
                        // Any JSON error, including a missing data field under getBoolean, clears
                        // the local token and shows bind_error. The row then reverts to unbound.
                        AppUtils.clearPlatformUserInfo(context, currentPlatform);
                        AppUtils.showToast(context, getResources().getString(
                                R.string.bind_error));
                    }
                    break;
            }
        }
    };

    public void onFileDownloaded(Object id, InputStream data) throws IOException {
    }

    // 授权以后绑定到服务器端
    // 参数是授权类别
    protected void bindPlatform(int platform) {
        String openid = "";
        String access_token = "";
        String expires_in = "";

        // Reads back what the authorisation listener just saved for the current user. Codes 1 and
        // 4 share the qq fields.
        UserInfo openUserInfo = oum.getUser(um.getCurrentUser().uid);
        switch (platform) {
            case 1:
            case 4:
                openid = openUserInfo.qqOpenid;
                access_token = openUserInfo.qqToken;
                expires_in = openUserInfo.qqExpiresIn;
                break;
            case 5:
                openid = openUserInfo.tencentWeiboOpenid;
                access_token = openUserInfo.tencentWeiboToken;
                expires_in = openUserInfo.tencentWeiboExpiresIn;
                break;
            case 2:
                openid = openUserInfo.sinaOpenid;
                access_token = openUserInfo.sinaToken;
                expires_in = openUserInfo.sinaExpiresIn;
                break;
            case 3:
                openid = openUserInfo.renrenOpenid;
                access_token = openUserInfo.renrenToken;
                expires_in = openUserInfo.renrenExpiresIn;
                break;
            default:
                break;
        }

        // The bind request is sent only when both openid and token are non-empty. An unknown
        // platform code leaves them empty, closes dialog 0 and shows the error toast.
        if (!CommonUtils.isEmpty(openid) && !CommonUtils.isEmpty(access_token)) {
            currentPlatform = platform;
            pendingOpenid = openid;
            // bindPf is the openid_type sent to the server. Code 4 maps to 1, so a QZone
            // authorisation binds as type 1, while currentPlatform keeps 4.
            int bindPf = platform;
            // QQ空间绑定时使用QQ的类型
            if (platform == 4) {
                bindPf = 1;
            }
            // access_token is sent both as access_token and as refresh_token, and replace=true
            // goes with every bind. The values are concatenated into the query without encoding.
            bindRequestId = hs.request(
                    this,
                    new String[] { "cmiajax/?",
                            "mod=profile&func=add_openid"
                                    + "&replace=true&access_token=" + access_token + "&openid_type=" + bindPf
                                    + "&openid=" + openid + "&refresh_token=" + access_token
                                    + "&expires_in=" + expires_in }, null,
                    "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
        } else {
            dismissMyDialog(0);
            AppUtils.showToast(context, "登录失败，授权出现错误");
        }
    }

    /**
     * One row description: the platform code, its label, and the two icons used for bound and
     * unbound states.
     */
    public class PlatformItem {
        int platform;
        String label;
        int iconRes;
        int iconPressedRes;
    }

    public class AccountAdapter extends BaseAdapter {

        public Context context;

        public AccountAdapter(Context context) {
            this.context = context;
        }

        public int getCount() {
            return platformItems.size();
        }

        /**
         * Returns the position itself, not the PlatformItem. Callers needing the item read
         * platformItems directly.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView,
                ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.listview_global_tpl, null);
                holder.icon = (ImageView) convertView
                        .findViewById(R.id.listview_left_img);
                holder.nameView = (TextView) convertView
                        .findViewById(R.id.listview_left_openname);
                holder.statusView = (TextView) convertView
                        .findViewById(R.id.listview_right_txt);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Bound state is re-read on every bind rather than cached, so notifyDataSetChanged is
            // enough to show a change after a bind or unlink.
            int platform = platformItems.get(position).platform;

            boolean isBind;
            // Codes 1 to 3 use AppUtils.isBind, and codes 4 and 5 use AppUtils.isAuth. Code 4 is
            // therefore judged separately from code 1, even though both store the same qq token.
            if (platform < 4) {
                isBind = AppUtils.isBind(SettingOpenAccount.this.context, um.getCurrentUser().uid, platform);
            } else {// 另行判断
                isBind = AppUtils.isAuth(SettingOpenAccount.this.context, um.getCurrentUser().uid, platform);
            }

            String bindText;

            // Bound rows show iconRes and font_color2 with the text 解绑. Unbound rows show
            // iconPressedRes and font_color3 with 未绑定.
            if (isBind) {
                bindText = "解绑";
                holder.icon.setImageResource(platformItems.get(position).iconRes);
                holder.nameView.setTextColor(getResources().getColor(R.color.font_color2));
                holder.statusView.setTextColor(getResources().getColor(R.color.font_color2));
            } else {
                bindText = "未绑定";
                holder.icon.setImageResource(platformItems.get(position).iconPressedRes);
                holder.nameView.setTextColor(getResources().getColor(R.color.font_color3));
                holder.statusView.setTextColor(getResources().getColor(R.color.font_color3));
            }
            holder.nameView.setText(platformItems.get(position).label);
            holder.statusView.setText(bindText);

            // These three fields are rewritten on each bind, because recycled views carry a holder
            // from a previous position. The click listener reads them back from the tag.
            holder.platform = platform;
            holder.bound = isBind;
            holder.position = position;

            return convertView;
        }

    }

    /**
     * Holds the row's child views plus the platform, bound flag and position from the last
     * getView, for the click listener.
     */
    public class ViewHolder {
        ImageView icon;
        TextView nameView;
        TextView statusView;
        boolean bound = false;
        int platform = 0;
        int position = 0;
    }

    @Override
    protected void onDestroy() {
        // Ends the ShareSDK session begun by initSDK in onCreate.
        ShareSDK.stopSDK(context);
        super.onDestroy();
    }

    /**
     * Adds rows in fixed code order 1, 2, 3, 4, 5, keeping only codes whose visibleFlags entry is
     * true. visibleFlags is indexed by platform code. For example, if visibleFlags[1] is false,
     * code 2 takes list position 0.
     */
    public void initPlatforms() {
        if (ActivityConstants.visibleFlags[1]) {
            PlatformItem item = new PlatformItem();
            item.platform = 1;
            item.label = "腾讯QQ";
            item.iconRes = R.drawable.set_14;
            item.iconPressedRes = R.drawable.set_14_1;
            platformItems.add(item);
        }

        if (ActivityConstants.visibleFlags[2]) {
            PlatformItem item = new PlatformItem();
            item.platform = 2;
            item.label = "新浪微博";
            item.iconRes = R.drawable.set_10;
            item.iconPressedRes = R.drawable.set_10_1;
            platformItems.add(item);
        }

        if (ActivityConstants.visibleFlags[3]) {
            PlatformItem item = new PlatformItem();
            item.platform = 3;
            item.label = "人人网";
            item.iconRes = R.drawable.set_12;
            item.iconPressedRes = R.drawable.set_12_1;
            platformItems.add(item);
        }

        if (ActivityConstants.visibleFlags[4]) {
            PlatformItem item = new PlatformItem();
            item.platform = 4;
            item.label = "腾讯空间";
            item.iconRes = R.drawable.set_11;
            item.iconPressedRes = R.drawable.set_11_1;
            platformItems.add(item);
        }

        if (ActivityConstants.visibleFlags[5]) {
            PlatformItem item = new PlatformItem();
            item.platform = 5;
            item.label = "腾讯微博";
            item.iconRes = R.drawable.set_13;
            item.iconPressedRes = R.drawable.set_13_1;
            platformItems.add(item);
        }
    }

}
