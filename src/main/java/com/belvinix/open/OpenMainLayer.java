/*
 * Shows a list of sharing targets, lets the user pick one, and sends the choice to a share screen,
 * a contacts invite screen, or an authorization flow first. onCreate reads the share payload from
 * the launching intent, creates the ShareSDK platform objects and fills four parallel lists
 * through openPlatformIsOpen; the adapter and the click listener read those lists by row position.
 * For an unbound target, gotoAuth shows a confirm dialog, runs the SDK authorization, stores the
 * returned tokens under the current uid, and checkBindId sends them to the server. onReponse
 * passes the reply to myHandler, which opens the share screen only when the reply's data field is
 * true. ShareSDK is started in onCreate and stopped in onDestroy.
 */
package com.belvinix.open;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.belvinix.R;
import com.belvinix.activity.ActivityConstants;
import com.belvinix.activity.setting.InviteFriendsActivity;
import com.belvinix.service.AppServices;
import com.belvinix.service.user.UserInfo;
import com.belvinix.service.user.UserManager;
import com.belvinix.service.http.RequestSender;
import com.belvinix.service.http.ResponseListener;
import com.belvinix.util.AppUtils;
import com.belvinix.util.DeviceInfo;
import com.belvinix.util.CommonUtils;
import com.belvinix.util.NetworkUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as click listener only for the cancel button, and as ResponseListener only for the reply to
 * the bind request.
 */
public class OpenMainLayer extends Activity implements View.OnClickListener, ResponseListener {

    /**
     * userManager supplies the logged-in uid; openUserManager holds the third-party token record
     * stored under that same uid.
     */
    protected UserManager userManager;
    protected UserManager openUserManager;
    
    /**
     * The four lists are parallel: entry i of each describes row i of the list view, so they must
     * always be appended together and in the same order. allPlatform holds the icon drawn when the
     * target is usable now, and allPlatform_unbind holds the icon drawn otherwise.
     */
    protected ArrayList<Integer> allPlatform = new ArrayList<Integer>();
    protected ArrayList<Integer> allPlatform_unbind = new ArrayList<Integer>();
    protected ArrayList<String> allPlatform_name = new ArrayList<String>();
    /**
     * Platform flag (1 to 8) for each row; shareOpenPlatform, gotoAuth, checkBindId and the
     * adapter all switch on this value.
     */
    protected ArrayList<Integer> allPlatfrom_flat = new ArrayList<Integer>();

    /**
     * Stays 0 unless the intent carries a "from" extra, and is forwarded unchanged to whichever
     * screen opens next.
     */
    protected int from=0;
    
    protected RequestSender requestSender;
    protected Context mContext;
    protected ListView openBox;
    protected Button button_dialog_cancel;
    protected openAdapter myAdapter;

    protected Platform qq;
    protected Platform tencentWeibo;
    protected Platform renren;
    protected Platform sinaWeibo;
    protected Platform qzone; 
    protected Platform wechat;
    protected Platform wechatMoment;
    /**
     * Handle returned by requestSender.request for the bind call; onReponse compares each incoming
     * id against it to pick out that reply.
     */
    protected Object checkOpenID;

	/**
	 * Share payload copied from intent extras; each stays null when its extra is absent and is
	 * forwarded as is. allAnswers goes only to the share screen, never to the contacts screen.
	 */
	protected String qid,content,pic,myoption_value,allAnswers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_main_layer);

        mContext = this;
        openBox = (ListView)findViewById(R.id.openBox);
        button_dialog_cancel = (Button)findViewById(R.id.button_dialog_cancel);

        // All three come from the same application-level service holder, so they are shared with
        // other screens rather than owned here.
        userManager = AppServices.getInstance(getApplicationContext()).getUserManager();
        openUserManager = AppServices.getInstance(getApplicationContext()).getOpenUserManager();
        requestSender = AppServices.getInstance(getApplicationContext()).getRequestSender();

        // 接收参数
        if (getIntent().hasExtra("from"))
            from=getIntent().getIntExtra("from",0);
        if (getIntent().hasExtra("qid"))
             qid=getIntent().getStringExtra("qid");
        if (getIntent().hasExtra("content"))
            content=getIntent().getStringExtra("content");
        if (getIntent().hasExtra("pic"))
            pic=getIntent().getStringExtra("pic");
        if (getIntent().hasExtra("myoption_value"))
            myoption_value=getIntent().getStringExtra("myoption_value");
        if (getIntent().hasExtra("allAnswers"))
            allAnswers=getIntent().getStringExtra("allAnswers");

        // The SDK is initialized before any getPlatform call, because the platform objects below
        // are obtained from it.
        ShareSDK.initSDK(this);
        qq = ShareSDK.getPlatform(mContext, QQ.NAME);
        sinaWeibo = ShareSDK.getPlatform(mContext, SinaWeibo.NAME);
        renren = ShareSDK.getPlatform(mContext, Renren.NAME);
        qzone= ShareSDK.getPlatform(mContext, QZone.NAME);
        tencentWeibo= ShareSDK.getPlatform(mContext, TencentWeibo.NAME);
        wechat= ShareSDK.getPlatform(mContext, Wechat.NAME);
        wechatMoment= ShareSDK.getPlatform(mContext, WechatMoments.NAME);

        tencentWeibo.SSOSetting(true);
        renren.SSOSetting(true);

        // Must run before the adapter is attached, since getCount and getView read the lists it
        // fills.
        openPlatformIsOpen();

        myAdapter = new openAdapter(mContext);
        openBox.setAdapter(myAdapter);
        openBox.setOnItemClickListener(
            new android.widget.AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
                    // Row position maps to a flag through allPlatfrom_flat. For example, with only
                    // flags 2 and 6 enabled, tapping row 1 calls shareOpenPlatform(6).
                    shareOpenPlatform(allPlatfrom_flat.get(position));
                }
            }
        );

        button_dialog_cancel.setOnClickListener(this);
    }

    /**
     * Sorts the chosen flag into ready (isAuth), needs binding (toAuth) or neither. Flags 2, 3 and
     * 5 rely only on AppUtils.isAuth for the current uid; flag 4 also needs qq.isValid(); flags 6
     * and 7 need only a valid WeChat platform object; flag 8 needs a SIM card. Any flag outside 2
     * to 8 falls to default and leaves both booleans false, so the tap has no effect. The two
     * booleans are never both true.
     */
    public void shareOpenPlatform(int pf){
        boolean toAuth = false;
        boolean isAuth = false;

        switch(pf){
            case 2:
                if (AppUtils.isAuth(mContext, userManager.getCurrentUser().uid, 2)) {
                    isAuth = true;
                } else {
                    toAuth = true;
                }
                break;
            case 3:
                if (AppUtils.isAuth(mContext, userManager.getCurrentUser().uid, 3)) {
                    isAuth = true;
                } else {
                    toAuth = true;
                }
                break;
            case 4:
                if (AppUtils.isAuth(mContext, userManager.getCurrentUser().uid, 4) && qq.isValid()) {
                    isAuth = true;
                } else {
                    toAuth = true;
                }
                break;
            case 5:
                if (AppUtils.isAuth(mContext, userManager.getCurrentUser().uid, 5)) {
                    isAuth = true;
                } else {
                    toAuth = true;
                }
                break;
            case 6:
                if (wechat.isValid()) {
                    isAuth = true;
                }else{
                    // WeChat targets never enter the bind flow: they are either ready or rejected
                    // with a toast.
                    AppUtils.showLayoutToast(mContext, "未安装微信客户端");
                }
                break;
            case 7:
                if (wechatMoment.isValid()) {
                    isAuth = true;
                }else{
                    AppUtils.showLayoutToast(mContext, "未安装微信客户端");
                }
                break;
            case 8:
                if(DeviceInfo.hasSimCard(mContext)){
                    isAuth = true;
                }else{
                    AppUtils.showLayoutToast(mContext, "未插入手机SIM卡");
                }
                break;
            default:
                break;
        }

        // Flag 8 opens the contacts invite screen; every other ready flag opens ShareMain with
        // that flag.
        if (isAuth) {
            //已授权的
            if (pf == 8) {
                gotoContacts();
            }else{
                gotoShareIntent(pf);
            }
        }

        if(toAuth){
            // 判断是否安装QQ客户端
            if ((pf == 1 || pf == 4) && !qq.isValid()) {
                AppUtils.showToast(mContext, "未安装QQ客户端，不能分享该平台"); 
            } else {
                //未授权的
                gotoAuth(pf);
            }
        }
    }

    /**
     * Opens InviteFriendsActivity with type 1 and the payload, then finishes this screen, so going
     * back does not return to the chooser.
     */
    public void gotoContacts(){
        Intent intent_invite_friends = new Intent(OpenMainLayer.this,InviteFriendsActivity.class);
                    intent_invite_friends.putExtra("type", 1);
                    intent_invite_friends.putExtra("qid", qid);
                    intent_invite_friends.putExtra("content", content);
                    intent_invite_friends.putExtra("pic", pic);
                    intent_invite_friends.putExtra("from", from);
                    intent_invite_friends.putExtra("myoption_value", myoption_value);

                    startActivity(intent_invite_friends);
                    finish();
    }

    /**
     * Passes the flag as "pf" together with the whole payload to ShareMain, then finishes this
     * screen.
     */
    public void gotoShareIntent(int platformFlag){
        Intent sendToIntent = new Intent(OpenMainLayer.this, ShareMain.class);
        sendToIntent.putExtra("from",from);
        sendToIntent.putExtra("pf", platformFlag);
        sendToIntent.putExtra("qid", qid);
        sendToIntent.putExtra("content", content);
        sendToIntent.putExtra("pic", pic);
        sendToIntent.putExtra("myoption_value",myoption_value);
        sendToIntent.putExtra("allAnswers",allAnswers);

        startActivity(sendToIntent);
        finish();
    }

    /**
     * Shows a titled dialog that is given a handler; authorization starts only when that handler
     * receives a message with what == 1. allPf is indexed by the flag: index 0 is empty and 1 to 5
     * hold names, and callers only reach here with 2 to 5. For example, pf 3 gives the title
     * "未绑定人人网".
     */
    public void gotoAuth(final int platformFlag){
        final int pf = platformFlag;
        String[] allPf= new String[] {
            "","腾讯QQ","新浪微博","人人网","腾讯空间","腾讯微博"
        };
        // 确认绑定后开始授权
        final Handler handler = new Handler() {
            public void handleMessage(android.os.Message msg) {

                if(msg.what==1){

                    // Network is checked before authorization starts; without it the whole
                    // activity closes after the toast.
                    if(!NetworkUtil.isNetworkAvailable(mContext)){
                        AppUtils.showToast(mContext, "网络环境不太好噢，稍后再试试");
                        finish();
                    }else{

                        switch(pf){
                            case 2:
                                // The listener is set before authorize() so the SDK callbacks
                                // reach it. Cancelling does nothing, and an error only posts 10002
                                // to myHandler for a toast.
                                sinaWeibo.setPlatformActionListener(new PlatformActionListener(){

                                    public void onCancel(Platform arg0, int arg1) {}
                                    public void onError(Platform arg0, int arg1, Throwable arg2) {

                                        myHandler.sendEmptyMessage(10002);
                                    }

                                    public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {

                                        UserInfo openUserInfo;
                                        // Reuses the stored record for this uid when there is one,
                                        // so tokens already saved for other platforms survive and
                                        // only the sina fields change. The expiry time is cut by
                                        // integer division by 1000, for example 1234567 becomes
                                        // "1234".
                                        if(openUserManager.getUser(userManager.getCurrentUser().uid) == null){
                                            openUserInfo = new UserInfo();
                                            openUserInfo.uid = userManager.getCurrentUser().uid;
                                        }else{
                                            openUserInfo = openUserManager.getUser(userManager.getCurrentUser().uid);
                                        }

                                        openUserInfo.sinaOpenid = sinaWeibo.getDb().getUserId();
                                        openUserInfo.sinaToken = sinaWeibo.getDb().getToken();
                                        openUserInfo.sinaExpiresIn = String.valueOf(sinaWeibo.getDb().getExpiresIn());
                                        openUserInfo.sinaExpiresTime = String.valueOf(sinaWeibo.getDb().getExpiresTime()/1000);

                                        // saveUser and then updateUser are both called with the
                                        // same record; keep the pair together when changing this
                                        // path.
                                        openUserManager.saveUser(openUserInfo);
                                        openUserManager.updateUser(openUserInfo);
                                        // Runs only after the record is saved, because checkBindId
                                        // reads the tokens back from openUserManager.
                                        checkBindId(2);
                                    }

                                });

                                sinaWeibo.authorize();
                                break;
                            case 3:
                                // Same pattern as the sina case, but onError posts 10003 and
                                // authorize is given ActivityConstants.permissionNames.
                                renren.setPlatformActionListener(new PlatformActionListener(){

                                    public void onCancel(Platform arg0, int arg1) {}
                                    public void onError(Platform arg0, int arg1, Throwable arg2) {

                                        myHandler.sendEmptyMessage(10003);
                                    }
                                    public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {

                                        UserInfo openUserInfo;
                                        if(openUserManager.getUser(userManager.getCurrentUser().uid) == null){
                                            openUserInfo = new UserInfo();
                                            openUserInfo.uid = userManager.getCurrentUser().uid;
                                        }else{
                                            openUserInfo = openUserManager.getUser(userManager.getCurrentUser().uid);
                                        }

                                        openUserInfo.renrenOpenid = renren.getDb().getUserId();
                                        openUserInfo.renrenToken = renren.getDb().getToken();
                                        openUserInfo.renrenExpiresIn = String.valueOf(renren.getDb().getExpiresIn());
                                        openUserInfo.renrenExpiresTime = String.valueOf(renren.getDb().getExpiresTime()/1000);
                                        
                                        openUserManager.saveUser(openUserInfo);
                                        openUserManager.updateUser(openUserInfo);
                                        checkBindId(3);
                                    }

                                });

                                renren.authorize(ActivityConstants.permissionNames);
                                break;
                            case 4:
                                // Same pattern for QZone; onError posts 10004 and authorize is
                                // given ActivityConstants.apiNames.
                                qzone.setPlatformActionListener(new PlatformActionListener(){

                                    public void onCancel(Platform arg0, int arg1) {}
                                    public void onError(Platform arg0, int arg1, Throwable arg2) {

                                        myHandler.sendEmptyMessage(10004);
                                    }
                                    public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {

                                        UserInfo openUserInfo;
                                        if(openUserManager.getUser(userManager.getCurrentUser().uid) == null){
                                            openUserInfo = new UserInfo();
                                            openUserInfo.uid = userManager.getCurrentUser().uid;
                                        }else{
                                            openUserInfo = openUserManager.getUser(userManager.getCurrentUser().uid);
                                        }
                                        // The QZone result is written twice, once to the qzone
                                        // fields and once to the qq fields, with the same openid,
                                        // token and expiry. checkBindId(4) reads the qq copies.
                                        openUserInfo.qzoneOpenid = qzone.getDb().getUserId();
                                        openUserInfo.qzoneExpiresIn = String.valueOf(qzone.getDb().getExpiresIn());
                                        openUserInfo.qzoneToken = qzone.getDb().getToken();
                                        openUserInfo.qzoneExpiresTime = String.valueOf(qzone.getDb().getExpiresTime()/1000);
                                        // 用户的qq_openid
                                        openUserInfo.qqOpenid = qzone.getDb().getUserId();
                                        openUserInfo.qqExpiresIn = String.valueOf(qzone.getDb().getExpiresIn());
                                        openUserInfo.qqToken = qzone.getDb().getToken();
                                        openUserInfo.qqExpiresTime = String.valueOf(qzone.getDb().getExpiresTime()/1000);
                                        
                                        openUserManager.saveUser(openUserInfo);
                                        openUserManager.updateUser(openUserInfo);
                                        checkBindId(4);
                                    }

                                });

                                qzone.authorize(ActivityConstants.apiNames);
                                break;
                            case 5:
                                // Same pattern for Tencent Weibo, with onError posting 10005.
                                tencentWeibo.setPlatformActionListener(new PlatformActionListener(){

                                    public void onCancel(Platform arg0, int arg1) {}
                                    public void onError(Platform arg0, int arg1, Throwable arg2) {

                                        myHandler.sendEmptyMessage(10005);
                                    }
                                    public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
                                        
                                        UserInfo openUserInfo;
                                        if(openUserManager.getUser(userManager.getCurrentUser().uid) == null){
                                            openUserInfo = new UserInfo();
                                            openUserInfo.uid = userManager.getCurrentUser().uid;
                                        }else{
                                            openUserInfo = openUserManager.getUser(userManager.getCurrentUser().uid);
                                        }

                                        openUserInfo.tencentWeiboOpenid = tencentWeibo.getDb().getUserId();
                                        openUserInfo.tencentWeiboExpiresIn = String.valueOf(tencentWeibo.getDb().getExpiresIn());

                                        openUserInfo.tencentWeiboToken =tencentWeibo.getDb().getToken();
                                        openUserInfo.tencentWeiboExpiresTime = String.valueOf(tencentWeibo.getDb().getExpiresTime()/1000);

                                        openUserManager.saveUser(openUserInfo);
                                        openUserManager.updateUser(openUserInfo);
                                        checkBindId(5);
                                    }

                                });

                                tencentWeibo.authorize();

                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        };

        // The last two arguments pass the mode value 2 and the handler above through to AppUtils.
        AppUtils.showTitledDialog(mContext, "未绑定"+allPf[pf], "现在就去绑定，与好友一起互动吧", 2, handler);
    }

    /**
     * Only the cancel button is handled: it closes the chooser. Any other view id is ignored.
     */
    public void onClick(View v){

        switch(v.getId()){
            case R.id.button_dialog_cancel:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Holds a row's views on its tag, so a recycled row skips the findViewById lookups. pf_id is
     * set to the row position.
     */
    static class ViewHolder
    {
        TextView pf_name;
        ImageView pf_icon;
        int pf_id;
        LinearLayout openItemBox;
    }

    /**
     * Reads the outer activity's parallel lists directly. getItem and getItemId both return the
     * position itself.
     */
    public class openAdapter extends BaseAdapter
    {
        public Context context;
        public int count = 0;

        public openAdapter(Context c){
            context = c;
        }

        @Override
        public int getCount()
        {
            // Refreshed on every call, so the row count always equals the current number of names.
            count = allPlatform_name.size();
            return count;

        }

        public Object getItem(int i){
            return i;
        }

        public long getItemId(int i)
        {
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup)
        {

            ViewHolder viewHolder = null;

            // A null view means a fresh row that must be inflated and tagged. Otherwise the holder
            // is taken back from the tag of the recycled row.
            if (view == null)
            {
                view = LayoutInflater.from(mContext).inflate(R.layout.open_main_layer_tpl, null);

                viewHolder = new ViewHolder();
                viewHolder.pf_name = (TextView) view.findViewById(R.id.pf_name);
                viewHolder.pf_icon = (ImageView) view.findViewById(R.id.pf_icon);
                viewHolder.openItemBox = (LinearLayout) view.findViewById(R.id.openItemBox);

                view.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder) view.getTag();
            }

            // Applies the same readiness rules as shareOpenPlatform, without toasts, to pick the
            // icon. Flag 1 has no case here, so its row always shows the unbound icon.
            int pfFlag = allPlatfrom_flat.get(position);
            viewHolder.pf_name.setText(allPlatform_name.get(position));
            boolean isCanShare = false;
            //检查是否绑定平台
            switch (pfFlag) {
                case 2:
                case 3:
                case 5:
                    if (AppUtils.isAuth(mContext, userManager.getCurrentUser().uid, pfFlag)) {
                        isCanShare = true;
                    }
                    break;
                case 4:
                    if (AppUtils.isAuth(mContext, userManager.getCurrentUser().uid, pfFlag) && qq.isValid()) {
                        isCanShare = true;
                    } 
                    break;
                case 6:
                    if (wechat.isValid()) {
                        isCanShare = true;
                    }
                    break;
                case 7:
                    if (wechatMoment.isValid()) {
                        isCanShare = true;
                    }
                    break;
                case 8:
                    if (DeviceInfo.hasSimCard(mContext)) {
                        isCanShare = true;
                    }
                    break;
                default:
                    break;
            }

            if(isCanShare){
                // Both drawables come from the lists at this same position, so their order must
                // match allPlatfrom_flat.
                viewHolder.pf_icon.setBackgroundDrawable(getResources().getDrawable(allPlatform.get(position)));
            }else{
                viewHolder.pf_icon.setBackgroundDrawable(getResources().getDrawable(allPlatform_unbind.get(position)));
            }

            
            viewHolder.pf_id = position;

            return view;
        }
  }

    /**
     * Reads the current uid's stored record and picks the openid, token and expiry for the
     * platform. Flags 1 and 4 both read the qq fields. If the openid or the token is empty, only a
     * failure toast is shown and no request is sent.
     */
    protected void checkBindId(int platform){

        String openid = "";
        String access_token = "";
        String expires_in = "";

        UserInfo openUserInfo = openUserManager.getUser(userManager.getCurrentUser().uid);

        switch (platform) {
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
            case 1:
                openid = openUserInfo.qqOpenid;
                access_token = openUserInfo.qqToken;
                expires_in = openUserInfo.qqExpiresIn;
                break;
            case 4:
                openid = openUserInfo.qqOpenid;
                access_token = openUserInfo.qqToken;
                expires_in = openUserInfo.qqExpiresIn;
                break;
        }

        if (CommonUtils.isEmpty(openid) || CommonUtils.isEmpty(access_token)) {
            AppUtils.showToast(mContext, "登录失败，授权出现错误");
        } else {
            // Remembered for myHandler, which needs it after the reply arrives, either to open the
            // share screen or to clear stored info.
            currentPf = platform;
            
            // The server receives type 1 for flag 4 because the QZone token is stored as the QQ
            // token, while currentPf keeps 4. So platform 4 sends openid_type=1, yet the share
            // screen later gets pf 4.
            int bindPf = platform;
            if (platform == 4) 
                bindPf = 1;

            // refresh_token carries the same access-token value, and replace=true is always sent.
            // The reply comes back through onReponse, matched by this handle.
            checkOpenID = requestSender.request(this, new String[]{
                "cmiajax/?",
                "mod=profile&func=add_openid&replace=true&access_token=" 
                + access_token 
                + "&openid_type=" + bindPf 
                + "&openid=" + openid 
                + "&refresh_token=" + access_token 
                + "&expires_in=" + expires_in
            }, null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
        }
    }

    /**
     * Reads the whole body into a string before checking the id; only the bind reply is handled.
     * That request is removed from requestSender and the body is posted to myHandler as what 1.
     */
    @Override
    public void onReponse(Object id, InputStream data) throws IOException {
        String str = new String(CommonUtils.readBytes(data));
        if (id.equals(checkOpenID)) {
            requestSender.removeRequest(id);
            Message msg = myHandler.obtainMessage();
            msg.what = 1;
            msg.obj = str;
            myHandler.sendMessage(msg);
        }
    }

    /**
     * Downloads are not used by this screen, so this callback is empty.
     */
    public void onFileDownloaded(Object id, InputStream data) throws IOException {}

    /**
     * Set by checkBindId just before the bind request goes out.
     */
    protected int currentPf;
    /**
     * Message 1 carries the bind reply from onReponse. Messages 10002 to 10005 come from the
     * onError callbacks in gotoAuth, and 10001 is handled the same way.
     */
    protected Handler myHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            case 1:
                try {
                    String qd_result = msg.obj.toString();
                    // optBoolean returns false when "data" is missing or is not a boolean or the
                    // string "true". For example, {"data":true} opens the share screen, while
                    // {"data":0} clears the stored info for currentPf and shows open_bind_error.
                    boolean result = new JSONObject(qd_result).optBoolean("data");
                    if (result) {
                        gotoShareIntent(currentPf);
                    } else {
                        AppUtils.clearPlatformUserInfo(mContext, currentPf);
                        AppUtils.showToast(mContext, getResources().getString(R.string.open_bind_error));
                    }
                } catch (JSONException e) {
                    // A body that is not valid JSON also clears the platform info, but shows
                    // bind_error instead.
                    AppUtils.clearPlatformUserInfo(mContext, currentPf);
                    AppUtils.showToast(mContext, getResources().getString(R.string.bind_error));
                }
                break;
            case 10001:
                AppUtils.showToast(mContext, "腾讯QQ授权失败");
                break;
            case 10002:
                AppUtils.showToast(mContext, "新浪微博授权失败");
                break;
            case 10003:
                AppUtils.showToast(mContext, "人人网授权失败");
                break;
            case 10004:
                AppUtils.showToast(mContext, "腾讯空间授权失败");
                break;
            case 10005:
                AppUtils.showToast(mContext, "腾讯微博授权失败");
                break;
            }
        }
    };

    @Override
    protected void onDestroy(){
        // Stops the SDK started in onCreate before the activity is torn down.
        ShareSDK.stopSDK(mContext);
        super.onDestroy();
    }

    /**
     * Adds nothing beyond the default pause handling.
     */
    @Override
    protected void onPause(){
        super.onPause();
    }

    //所有支持的授权平台
    public void openPlatformIsOpen(){
        //平台flag,平台icon, 未用平台icon
        if(ActivityConstants.requiredFlags[1]){
            //腾讯qq
            allPlatfrom_flat.add(1);
            // Each block runs only when requiredFlags at that flag's index is true, and appends
            // the flag, name, bound icon and unbound icon at the same index of the four lists.
            // Rows therefore appear in flag order 1 to 8. Index 0 of requiredFlags is never read,
            // but the array must have at least 9 entries. This method is called once from
            // onCreate; a second call would add every enabled row again.
            allPlatform_name.add("腾讯QQ");
            allPlatform.add(R.drawable.set_14);
            allPlatform_unbind.add(R.drawable.set_14_1);
        }
        // Sina Weibo row: flag 2, which binds through the sina case of gotoAuth.
        if(ActivityConstants.requiredFlags[2]){
            //新浪微博
            allPlatfrom_flat.add(2);
            allPlatform_name.add("新浪微博");
            allPlatform.add(R.drawable.share1_1);
            allPlatform_unbind.add(R.drawable.share1);
        }
        if(ActivityConstants.requiredFlags[3]){
            //人人网
            allPlatfrom_flat.add(3);
            allPlatform_name.add("人人网");
            allPlatform.add(R.drawable.share3_1);
            allPlatform_unbind.add(R.drawable.share3);
        }
        // QZone row: flag 4, whose token is bound to the server as type 1.
        if(ActivityConstants.requiredFlags[4]){
            //腾讯空间
            allPlatfrom_flat.add(4);
            allPlatform_name.add("腾讯空间");
            allPlatform.add(R.drawable.share6_1);
            allPlatform_unbind.add(R.drawable.share6);
        }
        if(ActivityConstants.requiredFlags[5]){
            //腾讯微博
            allPlatfrom_flat.add(5);
            allPlatform_name.add("腾讯微博");
            allPlatform.add(R.drawable.share2_1);
            allPlatform_unbind.add(R.drawable.share2);
        }
        if(ActivityConstants.requiredFlags[6]){
            //微信好友
            allPlatfrom_flat.add(6);
            allPlatform_name.add("微信好友");
            allPlatform.add(R.drawable.share4_1);
            allPlatform_unbind.add(R.drawable.share4);
        }
        if(ActivityConstants.requiredFlags[7]){
            //微信朋友圈
            allPlatfrom_flat.add(7);
            allPlatform_name.add("微信朋友圈");
            allPlatform.add(R.drawable.share5_1);
            allPlatform_unbind.add(R.drawable.share5);
        }
        // Contacts row: flag 8 needs only a SIM card and opens the invite screen instead of
        // ShareMain.
        if(ActivityConstants.requiredFlags[8]){
            //通讯录
            allPlatfrom_flat.add(8);
            allPlatform_name.add("通讯录");
            allPlatform.add(R.drawable.share7_1);
            allPlatform_unbind.add(R.drawable.share7);
        }
    }
}
