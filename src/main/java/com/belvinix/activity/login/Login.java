/*
 * Runs the sign-in screen. It supports a phone-number and password login, and third-party sign-in
 * through QQ/QZone, Sina Weibo and Renren via ShareSDK, which is then bound to an app account.
 * Every server call goes through hs.request. onReponse routes each reply, by its stored request
 * id, to one of two Handlers, so all parsing and UI work run on the thread that built the
 * activity. A password login chains three requests in a fixed order: login, user info, then the
 * list of bound open-platform accounts; after the last one, navigateAfterLogin leaves the screen.
 * Third-party sign-in authorizes with the platform, saves the credentials through oum and sends a
 * bind request; if the account is already bound it joins the same user-info chain, and otherwise
 * it opens LoginBind. The fields platformType, bindType, bindOpenid and openidValue carry state
 * between these asynchronous steps.
 */
package com.belvinix.activity.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.renren.Renren;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;

import com.belvinix.R;
import com.belvinix.activity.ActivityConstants;
import com.belvinix.activity.AgentApplication;
import com.belvinix.activity.BaseActivity;
import com.belvinix.activity.MainTab;
import com.belvinix.activity.Start;
import com.belvinix.activity.StartAnim;
import com.belvinix.activity.StartV3Activity;
import com.belvinix.activity.register.Profile;
import com.belvinix.activity.register.Register;
import com.belvinix.service.AppConstants;
import com.belvinix.service.AppServices;
import com.belvinix.service.chat.UpdateAllContacts;
import com.belvinix.service.event.EventCenter;
import com.belvinix.service.http.ResponseListener;
import com.belvinix.service.event.EventListener;
import com.belvinix.service.settings.SettingsManager;
import com.belvinix.service.settings.UserConfig;
import com.belvinix.service.user.UserInfo;
import com.belvinix.service.user.UserManager;
import com.belvinix.util.AppUtils;
import com.belvinix.util.CommonUtils;
import com.belvinix.util.JsonUtil;
import com.belvinix.util.NetworkUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen activity. It is the click listener for all of its own buttons, and as a
 * ResponseListener it receives every request result in onReponse.
 */
public class Login extends BaseActivity implements View.OnClickListener,ResponseListener,EventListener {                         //定义登录类Login
    //定义变量
    protected Object loginRequestId;
    /**
     * loginRequestId, userInfoRequestId, bindRequestId and openidListRequestId each hold the value
     * returned by hs.request for that kind of call. onReponse compares incoming ids against them
     * with equals. Starting a new request of the same kind replaces the stored id, so a reply to
     * the earlier request no longer matches any of them.
     */
    protected Object userInfoRequestId;
    protected Object bindRequestId;
    protected Object openidListRequestId;
    /**
     * Filled by hasAutoLogin with the stored user for the saved auto-login id. It stays null when
     * no id is saved or when no user is stored under that id.
     */
    protected UserInfo autoLoginUser;
    /**
     * Read once in onCreate, right after a location request. submitLogin appends its latitude and
     * longitude to every login or bind form.
     */
    protected Location location;
    protected Context context;
    /**
     * The ShareSDK platform objects are fetched in onCreate. QQ sign-in authorizes through
     * qzonePlatform; qqPlatform is only asked isValid to choose between platform types 1 and 4.
     */
    protected Platform sinaPlatform;
    protected Platform qqPlatform;
    protected Platform qzonePlatform;
    protected Platform renrenPlatform;
    /**
     * Copied from the checkbox when a login is submitted, not when the box is clicked. It is read
     * only after the user-info reply arrives, to decide whether to record the auto-login id.
     */
    private boolean rememberPassword;
    /**
     * Assigned in onCreate from the application's event dispatcher.
     */
    protected EventCenter eventCenter;

    protected ImageButton  headerBackButton;
    protected ImageButton  clearMobileButton;
    protected ImageButton  clearPasswdButton;
    protected ImageButton  qqButton;
    protected ImageButton  renrenButton;
    protected ImageButton  sinaButton;
    protected EditText mobileInput;
    protected EditText passwdInput;
    protected CheckBox rememberCheckBox;
    protected TextView forgetPasswordView;
    protected TextView titleView;
    protected Button loginButton;
    protected Button headerRightButton;
    protected RelativeLayout headerBox;
    /**
     * The private "appinfo" preferences and their editor are opened in bindViews.
     */
    protected SharedPreferences appPreferences;
    protected SharedPreferences.Editor prefsEditor;
    /**
     * The default preferences hold the last username, the login flag, the register type and the
     * trueAuthPlatform marker. They are assigned in onCreate only after bindViews has run, so
     * nothing that bindViews calls synchronously may read them. The response handlers run later,
     * from the message queue, so they can use them.
     */
    protected SharedPreferences defaultPreferences;
    protected SharedPreferences.Editor defaultPrefsEditor;
    //存储用户登录信息
    protected String mobileValue;
    /**
     * mobileValue and passwordValue are set either from the trimmed form fields on submit or from
     * the auto-login user. They are later copied into the saved UserInfo and passed on to Profile.
     */
    protected String passwordValue;
    protected LinearLayout openPlatformBox;
    protected LinearLayout warmBox;
    /**
     * One watcher is shared by both input fields, so a change in either one re-evaluates both.
     */
    protected TextWatcher textWatcher;

    //判断第三方的登录类型
    protected int platformType = -1;
    /**
     * Replaced by the "from" extra whenever the intent has extras. "LoginBind" puts the screen
     * into bind mode and switches every analytics event to its bind-mode name. If extras exist
     * without a "from" key it becomes null, which simply matches none of the "LoginBind" checks.
     */
    protected String fromPage="start";
    //要绑定的类型：1：qq，2：新浪微博，3：人人
    protected int bindType = 0;
    /**
     * bindType and bindOpenid come either from the "pf" and "openid" extras or from a bind reply
     * reporting an existing account. When both are set on the LoginBind page, submitLogin sends a
     * bind instead of a login. When both are set and oum has a current record, the user-info
     * handler moves that platform's credentials to the logged-in uid.
     */
    protected String bindOpenid = null;
    //绑定请求使用的openid
    protected String openidValue = null;
    /**
     * Set to "openid" when a bind reply reports an already bound account. Reset to "normal" at the
     * start of every click.
     */
    protected String loginMode = "normal";
    //用于提交登录跳转后提交的qid
    protected String linkQid = "";

    //离开页面时的控制标志，为"1"时返回启动页
    protected String exitType;

    //处理第三方绑定请求的结果
    protected Handler  openidResponseHandler= new Handler() {
        // Built with the no-argument Handler constructor while the activity is constructed, so its
        // messages run on that thread. what 2 is posted by a platform's onComplete callback and
        // starts bindOpenAccount; what 1 carries the text of the bind reply from onReponse.
        @Override  
        public void handleMessage(Message msg) 
        {  
            switch (msg.what) 
            {
                case 1:
                    try{
                        String result = msg.obj.toString();
                        Log.i("dev-test", "login-open-result:"+result);
                        JSONObject jsonObject = new JSONObject(result);
                        // optInt yields 0 when retcode is missing or not a number, so such a reply
                        // takes the case 0 path. A code not listed below matches no case and
                        // nothing further happens.
                        int retcode = jsonObject.optInt("retcode");
                        Log.i("dev-test", "login-open-result-retcode:"+retcode);
                        switch(retcode){
                            // Code 0 opens LoginBind so the user can link the authorized platform
                            // to an account. The openid passed there is read from oum's current
                            // record, using the platform chosen by platformType.
                            case 0:
                                UserInfo openUserInfo = null;
                                // When oum has no current record, a fresh UserInfo with uid
                                // "12345" is created and saved in its place before LoginBind
                                // starts.
                                if(oum.getCurrentUser()==null){
                                    openUserInfo = new UserInfo();
                                    openUserInfo.uid = "12345";
                                } else {
                                    openUserInfo = oum.getCurrentUser();
                                }
                                String currentGetOpenid = null;
                                // platformType is 1, 2 or 3 here. bindOpenAccount has already
                                // turned type 4 into 1 before this reply could arrive, so a QQ
                                // authorization reads qqOpenid.
                                if(platformType==1){
                                    currentGetOpenid = openUserInfo.qqOpenid;
                                } else if(platformType==2){
                                    currentGetOpenid = openUserInfo.sinaOpenid;
                                } else if(platformType==3){
                                    currentGetOpenid = openUserInfo.renrenOpenid;
                                }               
                                oum.saveUser(openUserInfo);
                                controlDialog("hideLoading");
                                //跳转到绑定页面
                                Intent jpIntent = new Intent(context, LoginBind.class);
                                jpIntent.putExtra("pf", platformType);
                                jpIntent.putExtra("openid", currentGetOpenid);
                                startActivity(jpIntent);
                                break;
                            // Code 1 means the platform account is already bound. bindType and
                            // bindOpenid are filled so that the user-info handler later moves the
                            // platform credentials to the uid it receives. The loading dialog
                            // stays up while the chain continues with the user-info request.
                            case 1:
                                loginMode = "openid";
                                bindType = platformType;
                                bindOpenid = openidValue;
                                //请求用户信息
                                requestUserInfo();
                                break;
                            // Each negative code only hides the loading dialog and shows a
                            // message. The screen stays open for another try.
                            case -1:
                                controlDialog("hideLoading");
                                AppUtils.showToast(context,"手机号或密码错误，请重新收入");
                                break;
                            case -2:
                                controlDialog("hideLoading");
                                AppUtils.showToast(context,"该帐号被加入黑名单，不能绑定");
                                break;
                            case -10:
                                controlDialog("hideLoading");
                                AppUtils.showToast(context,"请求参数错误");
                                break;
                        }
                    }catch(JSONException e){
                        // A reply that is not valid JSON ends the same way as a negative code.
                        controlDialog("hideLoading");
                        AppUtils.showToast(context, "请求失败，请重试");
                    }
                    break;
                // Posted from a platform's onComplete callback, after the new credentials have
                // been saved through oum. The bind request is therefore built here, on this
                // handler's thread.
                case 2:
                    bindOpenAccount();
                    break;
            }
        }


    };
    /**
     * Handles the three steps of the password-login chain, keyed by the msg.what values that
     * onReponse assigns: 1 is the login reply, 2 the user info, 3 the list of bound open-platform
     * accounts. A null or empty response skips every step and only hides the dialog with an error
     * toast.
     */
    protected Handler  loginResponseHandler= new Handler() {
        @Override  
        public void handleMessage(Message msg) 
        {

            String responsResult = null;
            if(msg.obj!=null){
                responsResult = msg.obj.toString();                
            }
            if(!"".equals(responsResult) && responsResult!=null){
                switch (msg.what) 
                {
                    // 登录请求的结果
                    case 1:
                        try{
                            Log.i("dev-test", "login-str:"+responsResult);
                            // 获取服务端返回的 JSON 格式的结果
                            JSONObject  jsonObject = new JSONObject(responsResult);
                            // optString returns "" for a missing key, so a reply without retcode
                            // or data lands in the error branch instead of throwing.
                            String retcode = jsonObject.optString("retcode");
                            String dataFlag = jsonObject.optString("data");

                            // Login counts as successful only when retcode and data are both the
                            // string "1". The progress dialog stays up while the user-info request
                            // runs; any other pair hides it and shows the login-error text.
                            if("1".equals(retcode) && "1".equals(dataFlag)){
                                //请求用户信息
                                requestUserInfo();
                            } else {
                                controlDialog("hide");
                                AppUtils.showToast(context,getResources().getString(R.string.warm_login_error));
                            }                       
                            break;
                        }catch(Exception e){
                            e.printStackTrace();
                            controlDialog("hide");
                            AppUtils.showToast(context,"登录失败，请稍后再试");
                        }
                        break;
                    case 2:
                        try{
                            // 获取服务端返回的 JSON 格式的结果
                            JSONObject  jsonObject = new JSONObject(responsResult);
                            // getString throws for a missing key. Such a reply drops into the
                            // catch below and shows the login-failed toast.
                            String retcode = jsonObject.getString("retcode");
                            String contentFlag = jsonObject.getString("retmean");
                            // Both retcode "1" and retmean CMI_AJAX_RET_CODE_SUCC are required.
                            // The data member is fetched as text and parsed a second time as its
                            // own JSONObject.
                            if("1".equals(retcode) && "CMI_AJAX_RET_CODE_SUCC".equals(contentFlag)) {

                                JSONObject getdata = new JSONObject(jsonObject.getString("data"));
                                String uid = JsonUtil.getString(getdata, "uid");
                                //如果有存储用户信息，则获取,否则新建新用户
                                UserInfo user = um.getUser(uid);
                                if (user == null) {
                                    user = new UserInfo();
                                }

                                //发送登录广播
                                sendBroadcast(new Intent("com.belvinix.uninstall.login").putExtra("uid",uid));

                                user.init(getApplicationContext());

                                user.uid = uid;
                                user.sex = JsonUtil.getString(getdata, "sex");
                                user.nick = JsonUtil.getString(getdata, "nick");
                                // Username and password come from the submitted values, not from
                                // the reply. bindViews later resubmits these two fields for an
                                // auto-login.
                                user.password = passwordValue;
                                user.username = mobileValue;
                                user.score = JsonUtil.getString(getdata, "score");

                                //生日年月日分别保存
                                String birthStr = JsonUtil.getString(getdata, "birthday");
                                // split("-") on a value with three dash-separated parts, such as
                                // "x-y-z", fills year, month and day. With fewer parts only the
                                // whole string is stored and the three parts keep their previous
                                // values. An empty birthday splits into one element, so it also
                                // takes that path.
                                String[] birthArray = birthStr.split("-");
                                user.birthday = birthStr;
                                if (birthArray.length >= 3) {
                                    user.birthYear = birthArray[0];
                                    user.birthMonth = birthArray[1];
                                    user.birthDayOfMonth = birthArray[2];
                                }

                                user.birthpet = JsonUtil.getString(getdata, "birthpet");
                                user.star = JsonUtil.getString(getdata, "star");
                                user.height = JsonUtil.getString(getdata, "height");
                                user.weight = JsonUtil.getString(getdata, "weight");
                                user.body = JsonUtil.getString(getdata, "body");
                                user.liveLocation = JsonUtil.getString(getdata, "live_location");
                                user.liveSublocation = JsonUtil.getString(getdata, "live_sublocation");
                                user.household = JsonUtil.getString(getdata, "household");
                                user.householdSub = JsonUtil.getString(getdata, "household_sub");
                                user.hometown = JsonUtil.getString(getdata, "hometown");
                                user.hometownSub = JsonUtil.getString(getdata, "hometown_sub");
                                user.marriage = JsonUtil.getString(getdata, "marriage");
                                user.education = JsonUtil.getString(getdata, "education");
                                user.salary = CommonUtils.toInt(JsonUtil.getString(getdata, "salary"));
                                user.house = JsonUtil.getString(getdata, "house");
                                user.car = JsonUtil.getString(getdata, "car");
                                user.status = JsonUtil.getString(getdata, "status");
                                user.gid = JsonUtil.getString(getdata, "gid");
                                user.completed = JsonUtil.getString(getdata, "completed");
                                user.modReason = JsonUtil.getString(getdata, "modreason");
                                user.mark = JsonUtil.getString(getdata, "mark");
                                user.updateTime = JsonUtil.getString(getdata, "update_time");
                                user.template = JsonUtil.getString(getdata, "template");
                                user.age = JsonUtil.getString(getdata, "age");
                                // saveTime is the current time in milliseconds as text. loginFlag
                                // marks the record as logged in.
                                user.saveTime = "" + System.currentTimeMillis();
                                user.loginFlag = "true";

                                //解析avatar头像
                                if (getdata.has("avatar")) {
                                    // hasAvatar is 0 when the key is absent. Otherwise the text
                                    // value is converted with CommonUtils.toInt.
                                    user.hasAvatar = CommonUtils.toInt(JsonUtil.getString(getdata, "avatar"));
                                } else {
                                    user.hasAvatar = 0;
                                }

                                String avatarStr = JsonUtil.getString(getdata, "avatars");
                                // avatars is a JSON object keyed by size. The "130" entry fills
                                // both avatar and avatar130, and a missing size becomes an empty
                                // string through optString. A null or empty avatars value leaves
                                // all stored avatar fields as they were.
                                if (avatarStr != null && !"".equals(avatarStr)) {
                                    JSONObject avatarArray = new JSONObject(avatarStr);
                                    user.avatar = avatarArray.optString("130");
                                    user.avatar20 = avatarArray.optString("20");
                                    user.avatar50 = avatarArray.optString("50");
                                    user.avatar50b = avatarArray.optString("50b");
                                    user.avatar70 = avatarArray.optString("70");
                                    user.avatar100 = avatarArray.optString("100");
                                    user.avatar130 = avatarArray.optString("130");
                                }

                                user.photoCount = JsonUtil.getString(getdata, "photocount");

                                //修改用户用户绑定信息
                                if(bindType>0 && bindOpenid!=null && oum.getCurrentUser()!=null){
                                    // During a pending bind, oum's current record holds the
                                    // credentials saved at authorization time. Those for the bound
                                    // platform are copied into the record kept under the real uid
                                    // and then blanked on the current record, so afterwards they
                                    // live only under the logged-in uid. bindType 1 moves both the
                                    // qq and qzone sets; 2 moves the four sina fields; 3 the four
                                    // renren fields.
                                    UserInfo openUserInfo = oum.getCurrentUser();
                                    UserInfo saveOpenUserInfo = oum.getUser(user.uid);
                                    // There is no record for this uid yet, so a new one is keyed
                                    // by the logged-in uid before the credentials are copied in.
                                    if(saveOpenUserInfo == null){
                                        saveOpenUserInfo = new UserInfo();
                                        saveOpenUserInfo.uid = user.uid;
                                    }
                                    if(bindType==1){
                                        //绑定的是QQ
                                        saveOpenUserInfo.qqToken = openUserInfo.qqToken;
                                        saveOpenUserInfo.qqExpiresIn = openUserInfo.qqExpiresIn;
                                        saveOpenUserInfo.qqExpiresTime = openUserInfo.qqExpiresTime;
                                        saveOpenUserInfo.qqOpenid = openUserInfo.qqOpenid;
                                        saveOpenUserInfo.qzoneToken = openUserInfo.qzoneToken;
                                        saveOpenUserInfo.qzoneExpiresIn = openUserInfo.qzoneExpiresIn;
                                        saveOpenUserInfo.qzoneExpiresTime = openUserInfo.qzoneExpiresTime;
                                        saveOpenUserInfo.qzoneOpenid = openUserInfo.qzoneOpenid;
                                        openUserInfo.qqToken = "";
                                        openUserInfo.qqExpiresIn = "";
                                        openUserInfo.qqExpiresTime = "";
                                        openUserInfo.qqOpenid = "";
                                        openUserInfo.qzoneToken = "";
                                        openUserInfo.qzoneExpiresIn = "";
                                        openUserInfo.qzoneExpiresTime = "";
                                        openUserInfo.qzoneOpenid = "";
                                    } else if(bindType==2){
                                        //绑定的是微博
                                        saveOpenUserInfo.sinaToken = openUserInfo.sinaToken;
                                        saveOpenUserInfo.sinaExpiresIn = openUserInfo.sinaExpiresIn;
                                        saveOpenUserInfo.sinaExpiresTime = openUserInfo.sinaExpiresTime;
                                        saveOpenUserInfo.sinaOpenid = openUserInfo.sinaOpenid;
                                        openUserInfo.sinaToken = "";
                                        openUserInfo.sinaExpiresIn = "";
                                        openUserInfo.sinaExpiresTime = "";
                                        openUserInfo.sinaOpenid = "";
                                    } else if(bindType==3){
                                        //绑定的是人人
                                        saveOpenUserInfo.renrenToken = openUserInfo.renrenToken;
                                        saveOpenUserInfo.renrenExpiresIn = openUserInfo.renrenExpiresIn;
                                        saveOpenUserInfo.renrenExpiresTime = openUserInfo.renrenExpiresTime;
                                        saveOpenUserInfo.renrenOpenid = openUserInfo.renrenOpenid;
                                        openUserInfo.renrenToken = "";
                                        openUserInfo.renrenExpiresIn = "";
                                        openUserInfo.renrenExpiresTime = "";
                                        openUserInfo.renrenOpenid = "";
                                    }
                                    // The uid record is written with updateUser, and the
                                    // now-emptied current record is written back with saveUser.
                                    oum.updateUser(saveOpenUserInfo);
                                    oum.saveUser(openUserInfo);
                                }
                                //保存用户信息
                                um.saveUser(user);

                                //记住密码时保存自动登录帐号
                                if (rememberPassword) {
                                    // Only a box that was checked at submit time records the uid
                                    // for auto-login. An unchecked box does not clear an
                                    // auto-login id saved earlier.
                                    um.setAutoLoginId(user.uid);
                                }
                                // The current user must be set before the next line, which reads
                                // um.getCurrentUser().username.
                                um.setCurrentUser(user.uid);

                                //保存用户名信息
                                String cname = um.getCurrentUser().username;
                                // The username is stored in default preferences so that onCreate
                                // can prefill the mobile field next time. The login flag is set to
                                // true in the same commit.
                                defaultPrefsEditor.putString("username", cname);
                                defaultPrefsEditor.putBoolean("login",true);
                                defaultPrefsEditor.commit();

                                // Force-cookie is switched back off once the user-info reply has
                                // succeeded; requestUserInfo turns it on before asking.
                                hs.setForceCookie(false);

                                SettingsManager settingsManager = AppServices.getInstance(getApplicationContext()).getSettingsManager();
                                UserConfig userConfig = new UserConfig();
                                // An existing UserConfig for the uid is reused. Otherwise a new
                                // one is keyed by the uid from the reply. getUserConfig is called
                                // a second time to fetch the existing one.
                                if (settingsManager.getUserConfig(user.uid) == null) {
                                    userConfig.uid = JsonUtil.getString(getdata, "uid");
                                } else {
                                    userConfig = settingsManager.getUserConfig(user.uid);
                                }

                                String userMatchString = JsonUtil.getString(getdata, "user_match");
                                // user_match is a nested JSON object sent as text. Its sex value
                                // "1" sets heterosexual to "true" and any other value sets
                                // "false". A missing or empty user_match leaves the stored flag
                                // unchanged.
                                if (userMatchString != null && !"".equals(userMatchString)) {
                                    JSONObject userMatchObject = new JSONObject(userMatchString);
                                    String heterosexualString = JsonUtil.getString(userMatchObject, "sex");
                                    if ("1".equals(heterosexualString)) {
                                        userConfig.heterosexual = "true";
                                    } else {
                                        userConfig.heterosexual = "false";
                                    }
                                }

                                //保存用户配置信息
                                settingsManager.saveConfig(userConfig);

                                // The login event is dispatched, and the same key is also saved
                                // with the value "loginSuccess" through CommonUtils.saveValue.
                                AppServices.getInstance(getApplicationContext()).getEventDispatcher().dispatch(context, AppConstants.LOGIN_EVENT);

                                CommonUtils.saveValue(context,AppConstants.LOGIN_EVENT,"loginSuccess");

                                //启动服务更新通讯录
                                Intent updateIntent = new Intent(context, UpdateAllContacts.class);
                                // UpdateAllContacts is started as a service before the
                                // open-platform list is requested, so the contact refresh does not
                                // wait for the last step of the chain.
                                startService(updateIntent);

                                //请求第三方开放平台列表
                                requestOpenidList();


                            } else {
                                // A reply without the success pair only hides the dialog and shows
                                // the login error. Nothing has been saved at this point.
                                controlDialog("hide");
                                AppUtils.showToast(context,getResources().getString(R.string.warm_login_error));
                            }                       
                            break;
                        }catch(Exception e){
                            controlDialog("hide");
                            AppUtils.showToast(context, "登录失败，请稍后再试");
                        }
                        break;
                    case 3:
                        try{
                            // 获取服务端返回的 JSON 格式的结果
                            JSONObject  jsonObject = new JSONObject(responsResult);
                            String retcode = jsonObject.getString("retcode");
                            // Only retcode "1" rewrites the stored open-platform accounts. Any
                            // other code, and even an exception caught below, still ends in
                            // navigateAfterLogin, because the login itself already succeeded in
                            // the previous step.
                            if("1".equals(retcode)) {

                                JSONArray data = jsonObject.getJSONArray("data");
                                //保存开放平台的openid账号
                                UserInfo saveOpenUserInfo  = oum.getUser(um.getCurrentUser().uid);
                                if(saveOpenUserInfo==null){
                                    saveOpenUserInfo = new UserInfo();
                                    saveOpenUserInfo.uid = um.getCurrentUser().uid;
                                } else {
                                    saveOpenUserInfo.qqToken = "";
                                    saveOpenUserInfo.qqExpiresIn = "";
                                    saveOpenUserInfo.qqOpenid = "";
                                    saveOpenUserInfo.qqExpiresTime = "";
                                    saveOpenUserInfo.qzoneToken = "";
                                    saveOpenUserInfo.qzoneExpiresIn = "";
                                    saveOpenUserInfo.qzoneOpenid = "";
                                    saveOpenUserInfo.qzoneExpiresTime = "";

                                    saveOpenUserInfo.sinaToken = "";
                                    saveOpenUserInfo.sinaExpiresIn = "";
                                    saveOpenUserInfo.sinaOpenid = "";
                                    saveOpenUserInfo.sinaExpiresTime = "";

                                    saveOpenUserInfo.renrenToken = "";
                                    saveOpenUserInfo.renrenExpiresIn = "";
                                    saveOpenUserInfo.renrenOpenid = "";
                                    saveOpenUserInfo.renrenExpiresTime = "";

                                    saveOpenUserInfo.tencentWeiboToken = "";
                                    saveOpenUserInfo.tencentWeiboExpiresIn = "";
                                    saveOpenUserInfo.tencentWeiboExpiresTime = "";
                                    saveOpenUserInfo.tencentWeiboOpenid = "";
                                }
                                if(data.length()>0){
                                    for(int i=0;i<data.length();i++){
                                        String tempStr = data.getString(i);
                                        JSONObject json = new JSONObject(tempStr);
                                        int type = json.getInt("type");
                                        long currTime = System.currentTimeMillis()/1000;
                                        String access_token = json.optString("token");
                                        String expires_time = json.optString("expires_in");
                                        String openid = json.optString("openid");
                                        if(CommonUtils.isEmpty(expires_time)){
                                            expires_time = String.valueOf(currTime);
                                        }
                                        // In this list expires_in is an absolute time in seconds,
                                        // compared with the current time in seconds. Example: with
                                        // the clock at 1000 and expires_in "4600", expiresIn is
                                        // 3600 and the token is stored. An empty expires_in is
                                        // replaced by the current time, giving 0, so that entry is
                                        // skipped. A non-numeric value makes Long.valueOf throw,
                                        // which goes to the catch.
                                        long expiresIn = Long.valueOf(expires_time)-currTime;
                                        switch(type){
                                            // Type 1 fills the QQ and QZone fields with the same
                                            // token, openid and expiry, just as
                                            // authorizeThirdParty stores a QQ authorization. Types
                                            // 2, 3 and 5 fill the Sina, Renren and tencentWeibo
                                            // fields. Any other type is ignored.
                                            case 1://QQ
                                                if(expiresIn>0){
                                                    saveOpenUserInfo.qqToken = access_token;
                                                    saveOpenUserInfo.qqOpenid = openid;
                                                    saveOpenUserInfo.qqExpiresIn = String.valueOf(expiresIn);
                                                    saveOpenUserInfo.qqExpiresTime = expires_time;

                                                    saveOpenUserInfo.qzoneToken = access_token;
                                                    saveOpenUserInfo.qzoneOpenid = openid;
                                                    saveOpenUserInfo.qzoneExpiresIn = String.valueOf(expiresIn);
                                                    saveOpenUserInfo.qzoneExpiresTime = expires_time;
                                                }
                                                break;
                                            case 2://新浪微博
                                                if(expiresIn>0){
                                                    saveOpenUserInfo.sinaToken = access_token;
                                                    saveOpenUserInfo.sinaOpenid = openid;
                                                    saveOpenUserInfo.sinaExpiresIn = String.valueOf(expiresIn);
                                                    saveOpenUserInfo.sinaExpiresTime = expires_time;
                                                }
                                                break;
                                            case 3://人人网
                                                if(expiresIn>0){
                                                    saveOpenUserInfo.renrenToken = access_token;
                                                    saveOpenUserInfo.renrenOpenid = openid;
                                                    saveOpenUserInfo.renrenExpiresIn = String.valueOf(expiresIn);
                                                    saveOpenUserInfo.renrenExpiresTime = expires_time;
                                                }
                                                break;
                                            case 5:
                                                if(expiresIn>0){
                                                    saveOpenUserInfo.tencentWeiboToken = access_token;
                                                    saveOpenUserInfo.tencentWeiboOpenid = openid;
                                                    saveOpenUserInfo.tencentWeiboExpiresIn = String.valueOf(expiresIn);
                                                    saveOpenUserInfo.tencentWeiboExpiresTime = expires_time;
                                                }
                                                break;
                                        }
                                    }
                                }
                                //保存的我的开放平台账号openid等
                                oum.updateUser(saveOpenUserInfo);
                            }
                            navigateAfterLogin();
                            break;
                        }catch(Exception e){
                            e.printStackTrace();
                            controlDialog("hide");
                            navigateAfterLogin();
                        }
                        break;
                }
            } else {
                controlDialog("hide");
                AppUtils.showToast(context,"请求返回结果错误");
            }
        }
    };

    /**
     * Sets up ShareSDK, location and the request machinery before bindViews. bindViews may submit
     * an auto-login straight away, and that submission reads location.
     */
    @Override  
    protected void onCreate(Bundle savedInstanceState)
    {                                         //重写onCreate
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_main);

        // hs.start is called before bindViews, since bindViews can issue a request through
        // auto-login.
        hs.start();
        context = this;              //初始化参数

        //ShareSDK初始化
        ShareSDK.initSDK(this);
        qqPlatform = ShareSDK.getPlatform(context, QQ.NAME);
        qzonePlatform = ShareSDK.getPlatform(context, QZone.NAME);
        sinaPlatform = ShareSDK.getPlatform(context, SinaWeibo.NAME);
        renrenPlatform = ShareSDK.getPlatform(context, Renren.NAME);
        //人人网的SSO设置
        renrenPlatform.SSOSetting(true);

        //获取地理位置
        AppServices.getInstance(context).getLocationService().requestLocation();
        // requestLocation is asked first and getLocation is read immediately after, so location
        // holds whatever the location service has at that moment.
        location = AppServices.getInstance(getApplicationContext()).getLocationService().getLocation();
        eventCenter = AppServices.getInstance(getApplicationContext()).getEventDispatcher();

        //第一步：绑定控制
        bindViews();
        //初始化保存的信息
        defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        defaultPrefsEditor = defaultPreferences.edit();
        //如果保存过用户名，则填入用户名
        String name = defaultPreferences.getString("username", "");
        // A saved username fills the mobile field and moves focus to the password field. This runs
        // after bindViews, so it replaces whatever auto-login put into that field. setText also
        // fires textWatcher, which updates the clear button and the login button.
        if (!"".equals(name)) {
            // 设置默认用户名
            EditText loginText = (EditText) findViewById(R.id.login_mobile);
            loginText.setText(name);
            EditText pwdText = (EditText) findViewById(R.id.login_passwd);
            pwdText.requestFocus();
        }

        Intent myIntent = getIntent();
        Bundle myBundle = myIntent.getExtras();
        // With no extras at all, exitType becomes "0". With extras but no form_exit_activity key,
        // getString gives null. Only "1" makes leaveScreen open a start screen.
        if (myBundle != null) {                                       //如果消息不为空
            exitType = myBundle.getString("form_exit_activity");      //获取传递过来的离开页面标志
        } else {
            exitType = "0";
        }
        // linkQid keeps its empty default unless the extra is present. navigateAfterLogin forwards
        // it to MainTab.
        if(getIntent().hasExtra("linkQid")){
            linkQid = getIntent().getStringExtra("linkQid");
        }

    }

    /**
     * Looks up the views, wires the click, text and focus listeners, applies the bind-mode layout
     * from the intent, and finally tries an auto-login. It runs inside onCreate before
     * defaultPreferences is assigned.
     */
    public void bindViews() {
        //常规控件
        headerBackButton = (ImageButton) findViewById(R.id.header_btn_left);
        mobileInput = (EditText) findViewById(R.id.login_mobile);
        passwdInput = (EditText) findViewById(R.id.login_passwd);
        rememberCheckBox = (CheckBox)findViewById(R.id.btn_login_rempasswd);
        forgetPasswordView= (TextView) findViewById(R.id.btn_login_getpasswd);
        loginButton = (Button) findViewById(R.id.login_submit);
        //第三方平台登录
        qqButton = (ImageButton) findViewById(R.id.login_btn_qqpf);
        renrenButton = (ImageButton) findViewById(R.id.login_btn_renrenpf);
        sinaButton = (ImageButton) findViewById(R.id.login_btn_sinapf);
        openPlatformBox = (LinearLayout) findViewById(R.id.login_openpf_box);
        warmBox = (LinearLayout) findViewById(R.id.login_warm_box);

        //控制和文本
        headerRightButton = (Button) findViewById(R.id.header_btn_right1);
        titleView = (TextView)findViewById(R.id.header_text_center);
        clearMobileButton = (ImageButton) findViewById(R.id.btn_del_mobile);
        clearPasswdButton = (ImageButton) findViewById(R.id.btn_del_passwd);
        headerBox = (RelativeLayout) findViewById(R.id.global_header_box);

        //按钮绑定
        headerBackButton.setOnClickListener(this);
        forgetPasswordView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        qqButton.setOnClickListener(this);
        renrenButton.setOnClickListener(this);
        sinaButton.setOnClickListener(this);
        headerRightButton.setOnClickListener(this);
        clearMobileButton.setOnClickListener(this);
        clearPasswdButton.setOnClickListener(this);
        rememberCheckBox.setOnClickListener(this);
        // The forget-password label is wrapped in <u> tags and parsed by Html.fromHtml, so it
        // shows underlined.
        forgetPasswordView.setText(Html.fromHtml("<u>" + getString(R.string.login_getpasswd) + "</u>"));

        //表单验证处理
        textWatcher = new TextWatcher(){
            public void onTextChanged(CharSequence s, int start, int before, int count){}
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            // Runs after a change in either field and recomputes both clear buttons and the login
            // button from the current text of both fields, not only from the edited one.
            public void afterTextChanged(Editable s){
                String inputMobile = mobileInput.getText().toString();
                String inputPasswd = passwdInput.getText().toString();
                //条件判断
                if(!"".equals(inputMobile)){
                    clearMobileButton.setVisibility(View.VISIBLE);
                } else {
                    clearMobileButton.setVisibility(View.GONE);
                }
                if(!"".equals(inputPasswd)){
                    clearPasswdButton.setVisibility(View.VISIBLE);
                } else {
                    clearPasswdButton.setVisibility(View.GONE);
                }
                //按钮激活判断
                if(!"".equals(inputPasswd) && !"".equals(inputMobile) && inputPasswd.length()>=6 && inputMobile.length()==11){
                    loginButton.setEnabled(true);
                    loginButton.setClickable(true);
                } else {
                    loginButton.setEnabled(false);
                    loginButton.setClickable(false);
                }
            }
        };

        mobileInput.addTextChangedListener(textWatcher);
        passwdInput.addTextChangedListener(textWatcher);

        //统计
        mobileInput.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            // Each time a field gains focus, one analytics event is sent. Bind mode uses separate
            // event names.
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if ("LoginBind".equals(fromPage)) {
                        MobclickAgent.onEvent(context, "login_openbind_uname");
                    } else {
                        MobclickAgent.onEvent(context, "login_uname");
                    }
                }
            }
        });

        passwdInput.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            public void onFocusChange(View v, boolean hasFocus){
                if (hasFocus) {
                    if ("LoginBind".equals(fromPage)) {
                        MobclickAgent.onEvent(context, "login_openbind_pwd");
                    } else {
                        MobclickAgent.onEvent(context, "login_pwd");
                    }
                }
            }
        });

        //按照参数设置进行判断
        headerBackButton.setVisibility(View.VISIBLE);                  //显示后退按钮
        // The right header button is styled as a text button and, per onClick, opens registration.
        headerRightButton.setBackgroundResource(R.drawable.button_globaltop_txt);
        headerRightButton.setVisibility(View.VISIBLE);                 //显示右边注册按钮
        titleView.setText(getResources().getString(R.string.login_title));
        appPreferences = getSharedPreferences("appinfo",Context.MODE_PRIVATE);
        prefsEditor = appPreferences.edit();



        Bundle intentInfo  = getIntent().getExtras();
        // When extras exist, from, pf and openid are read. A missing pf yields 0 through getInt,
        // so bindType stays inactive unless the bind page supplied it. LoginBind mode hides the
        // header and the third-party buttons, shows the warning box and relabels the login button
        // as the bind action.
        if(intentInfo!=null){
            fromPage = intentInfo.getString("from");
            bindType = intentInfo.getInt("pf");
            bindOpenid = intentInfo.getString("openid");
            if("LoginBind".equals(fromPage)){
                headerBox.setVisibility(View.GONE);
                openPlatformBox.setVisibility(View.GONE);
                warmBox.setVisibility(View.VISIBLE);
                loginButton.setText(getResources().getString(R.string.login_btn_bind_name));
            }
        }

        //判断当前的登录帐号
        if(hasAutoLogin() && autoLoginUser != null){
            rememberCheckBox.setChecked(true);
            String autologin_username = autoLoginUser.username;
            String autologin_password = autoLoginUser.password;
            mobileInput.setText(autologin_username);
            passwdInput.requestFocus();
            if (autologin_username != null && autologin_password != null)
            {
                passwdInput.setText(autologin_password);
                passwdInput.setSelection(passwdInput.getText().length());// 设置光标位置
                mobileValue = autologin_username;
                passwordValue = autologin_password;
                submitLogin(autologin_username,autologin_password);
            }
        }
        if(rememberCheckBox.isChecked()){
            rememberCheckBox.setChecked(true);
        } else {
            rememberCheckBox.setChecked(false);
        }
    }

    //请求用户用户信息
    public void requestUserInfo(){
        // Force-cookie is turned on for this request and turned off again by the user-info handler
        // after a successful reply. The returned id goes to userInfoRequestId, which onReponse
        // routes to message 2.
        hs.setForceCookie(true);
        StringBuilder sBuilder =new StringBuilder();
        sBuilder.append("mod=profile&func=get_user_info");
        userInfoRequestId = hs.request(Login.this,
                new String[]{"cmiajax/?",sBuilder.toString()},
                null,
                "REQUEST_TYPE_DATA",
                "SERVER_TYPE_NORMAL");
    }

    //请求用户开放平台账号列表
    public void requestOpenidList(){
        // The reply to this request is routed to message 3, the last step before
        // navigateAfterLogin.
        StringBuilder sb = new StringBuilder();
        sb.append("mod=profile&func=get_openid_list");
        openidListRequestId = hs.request(Login.this,
                new String[]{"cmiajax/?",sb.toString()},
                null,
                "REQUEST_TYPE_DATA",
                "SERVER_TYPE_NORMAL");
    }

    //取消登录 注册 登录的触发事件
    public void onClick(View v) {
        // Every click resets platformType to 0 and loginMode to "normal" before dispatch; the
        // third-party cases then set platformType to 1, 2, 3 or 4. bindType and bindOpenid are not
        // reset here, so values from the intent survive clicks.
        platformType = 0;
        loginMode = "normal";
        switch(v.getId())
        {              //根据不同的控件标识符做不同的处理
            case R.id.header_btn_left:
                if("LoginBind".equals(fromPage)){
                    MobclickAgent.onEvent(context, "login_openbind_bakc");
                } else {
                    MobclickAgent.onEvent(context, "login_back");
                }
                leaveScreen();                                         //离开当前页面
                break;
            case R.id.header_btn_right1:                              //注册
                if("LoginBind".equals(fromPage)){
                    MobclickAgent.onEvent(context, "login_openbind_reg");
                } else {
                    MobclickAgent.onEvent(context, "login_reg");
                }
                // Register type "0", which is also the default when unset, opens Register. Any
                // other value opens Profile with that value as regType.
                String register_type = defaultPreferences.getString("appConfig_register_type","0");
                if(register_type.equals("0")){                        //根据配置判断跳转方向
                    Intent backIntent = new Intent(context,Register.class);
                    startActivity(backIntent);
                } else {
                    Intent backIntent = new Intent(context,Profile.class);
                    backIntent.putExtra("regType",register_type);
                    startActivity(backIntent);
                }
                break;
            case R.id.btn_del_mobile://清空手机号
                mobileInput.setText("");
                break;
            case R.id.btn_del_passwd://清空密码输入框
                passwdInput.setText("");
                break;
            // The remember checkbox only logs an event here. Its checked state is read in
            // submitLogin.
            case R.id.btn_login_rempasswd:
                if("LoginBind".equals(fromPage)){
                    MobclickAgent.onEvent(context, "login_openbind_remember_pwd");
                } else {
                    MobclickAgent.onEvent(context, "login_remember_pwd");
                }
                break;
            case R.id.btn_login_getpasswd:                           //找回密码
                if("LoginBind".equals(fromPage)){
                    MobclickAgent.onEvent(context, "login_openbind_forget_pwd");
                } else {
                    MobclickAgent.onEvent(context, "login_find_pwd");
                }
                Intent gpIntent = new Intent(context,GetPassword.class);
                startActivity(gpIntent);
                break;
            case R.id.login_submit:                                 //登录按钮
                if("LoginBind".equals(fromPage)){
                    MobclickAgent.onEvent(context, "reg3_binding_ok");
                } else {
                    MobclickAgent.onEvent(context, "login_ok");
                }
                //获取表单输入框的值，并做相应处理
                AppUtils.hideKeyboard(context, passwdInput);
                AppUtils.hideKeyboard(context, mobileInput);
                // Both values are trimmed with AppUtils.trimWhitespace before validation. They are
                // kept in fields for the saved user record and for Profile.
                mobileValue = AppUtils.trimWhitespace(mobileInput.getText().toString());
                passwordValue = AppUtils.trimWhitespace(passwdInput.getText().toString());
                //提交登录
                submitLogin(mobileValue, passwordValue);
                break;
            case R.id.login_btn_sinapf:                             //新浪登陆
                MobclickAgent.onEvent(context, "login_sina");
                platformType = 2;
                // When the device is offline, no authorization starts and only the offline tip is
                // shown. The same rule applies to QQ and Renren.
                if (NetworkUtil.isNetworkAvailable(this)) {
                    //授权登录
                    authorizeThirdParty();
                } else {
                    AppUtils.showDeviceOfflineTip(this);
                }
                break;
            case R.id.login_btn_qqpf:
                MobclickAgent.onEvent(context, "login_qq");
                // A valid QQ platform gives type 1. Otherwise the type is 4 and trueAuthPlatform 1
                // is committed to default preferences. Both types authorize through QZone, and
                // onComplete turns 4 into 1.
                if(qqPlatform.isValid()){
                    platformType = 1;
                } else {
                    defaultPrefsEditor.putInt("trueAuthPlatform",1);
                    defaultPrefsEditor.commit();
                    platformType = 4;
                }
                if (NetworkUtil.isNetworkAvailable(context)) {
                    //授权登录
                    authorizeThirdParty();
                } else {
                    AppUtils.showDeviceOfflineTip(this);
                }
                break;
            case R.id.login_btn_renrenpf:                           //人人登陆
                MobclickAgent.onEvent(context, "login_renren");
                platformType = 3;
                if (NetworkUtil.isNetworkAvailable(this)) {
                    //授权登录
                    authorizeThirdParty();
                } else {
                    AppUtils.showDeviceOfflineTip(this);
                }
                break;
        }			  
    }

    //使用第三方授权
    public void authorizeThirdParty(){
        // Shows loading dialog 6 before authorizing. onError and onCancel hide it; onComplete
        // leaves it up for the bind request that follows, and later steps hide it.
        controlDialog("showLoading");
        switch(platformType){
            case 1:
            case 4:
                //QQ通过QZone授权
                qzonePlatform.removeAccount();
                qzonePlatform.setPlatformActionListener(new PlatformActionListener() {
                    public void onError(Platform platform, int action, Throwable throwable) {
                        throwable.printStackTrace();
                        controlDialog("hideLoading");
                    }
                    public void onComplete(Platform platform, int action, HashMap<String, Object> data) {
                        // A fresh UserInfo with uid "12345" is saved through oum with the new
                        // credentials. bindOpenAccount later reads them back from
                        // oum.getCurrentUser().
                        UserInfo openUserInfo = new UserInfo();
                        openUserInfo.uid = "12345";
                        String get_openid = qzonePlatform.getDb().getUserId();
                        String get_access_token = qzonePlatform.getDb().getToken();
                        long get_expires_in = qzonePlatform.getDb().getExpiresIn();
                        long get_expires_time = qzonePlatform.getDb().getExpiresTime();
                        //qzone
                        openUserInfo.qzoneOpenid = get_openid;
                        openUserInfo.qzoneExpiresIn = String.valueOf(get_expires_in);
                        openUserInfo.qzoneToken = get_access_token;
                        // The expiry time is divided by 1000 before storing; for example, 7200000
                        // becomes "7200". The expires-in value is stored as returned.
                        openUserInfo.qzoneExpiresTime = String.valueOf(get_expires_time/1000);
                        //qq
                        openUserInfo.qqOpenid = get_openid;
                        openUserInfo.qqExpiresIn = String.valueOf(get_expires_in);
                        openUserInfo.qqToken = get_access_token;
                        openUserInfo.qqExpiresTime = String.valueOf(get_expires_time/1000);
                        oum.saveUser(openUserInfo);
                        // Type 4 becomes 1 here, so the bind reply handler treats the
                        // authorization as QQ.
                        platformType = 1;
                        // The message hands control to openidResponseHandler, which calls
                        // bindOpenAccount on its own thread instead of inside this callback.
                        openidResponseHandler.sendEmptyMessage(2);
                    }

                    public void onCancel(Platform platform, int action) {
                        controlDialog("hideLoading");
                    }
                });
                // The permission list for QZone comes from ActivityConstants.apiNames.
                qzonePlatform.authorize(ActivityConstants.apiNames);
                break;
            case 2:
                // Sina follows the same pattern as QQ but fills only the sina fields, does not
                // remove the account first and authorizes without a permission list.
                sinaPlatform.setPlatformActionListener(new PlatformActionListener() {
                    public void onError(Platform platform, int action, Throwable throwable) {
                        throwable.printStackTrace();
                        controlDialog("hideLoading");
                    }
                    public void onComplete(Platform platform, int action, HashMap<String, Object> data) {
                        UserInfo openUserInfo = new UserInfo();
                        openUserInfo.uid = "12345";
                        openUserInfo.sinaOpenid = sinaPlatform.getDb().getUserId();
                        openUserInfo.sinaToken = sinaPlatform.getDb().getToken();
                        openUserInfo.sinaExpiresIn = String.valueOf(sinaPlatform.getDb().getExpiresIn());
                        openUserInfo.sinaExpiresTime = String.valueOf(sinaPlatform.getDb().getExpiresTime()/1000);
                        oum.saveUser(openUserInfo);
                        openidResponseHandler.sendEmptyMessage(2);
                    }

                    public void onCancel(Platform platform, int action) {
                        controlDialog("hideLoading");
                    }
                });  
                sinaPlatform.authorize();
                break;
            case 3:
                // Renren likewise fills only the renren fields and authorizes with
                // ActivityConstants.permissionNames. SSO was enabled for it in onCreate.
                renrenPlatform.setPlatformActionListener(new PlatformActionListener(){
                    public void onError(Platform platform, int action, Throwable throwable) {
                        controlDialog("hideLoading");
                    }
                    public void onComplete(Platform platform, int action, HashMap<String, Object> data) {
                        UserInfo openUserInfo = new UserInfo();
                        openUserInfo.uid = "12345";
                        openUserInfo.renrenOpenid = renrenPlatform.getDb().getUserId();
                        openUserInfo.renrenToken = renrenPlatform.getDb().getToken();
                        openUserInfo.renrenExpiresIn = String.valueOf(renrenPlatform.getDb().getExpiresIn());
                        openUserInfo.renrenExpiresTime = String.valueOf(renrenPlatform.getDb().getExpiresTime()/1000);
                        oum.saveUser(openUserInfo);
                        openidResponseHandler.sendEmptyMessage(2);
                    }

                    public void onCancel(Platform platform, int action) {
                        controlDialog("hideLoading");
                    }
                });
                renrenPlatform.authorize(ActivityConstants.permissionNames);
                break;
        }
    }

    //提交登录或绑定请求
    public void submitLogin(String my_username, String my_password){
        //进行条件判断
        if("".equals(my_username)){
            // Checks run in order and stop at the first failure with a toast: empty username,
            // username shorter than 11, empty password, password shorter than 6, then the pattern
            // check. An input that fails shows only a toast and sends nothing.
            AppUtils.showToast(context, "请输入手机号");
        }else if(my_username.length()<11){
            AppUtils.showToast(context, "手机号长度不正确");
        }else if("".equals(my_password)){
            AppUtils.showToast(context, "请输入密码");
        }else if(my_password.length()<6){
            AppUtils.showToast(context, "密码长度不正确");
        }else{
            // The password may contain only ASCII letters and digits. For example, "abc123" passes
            // and "abc-12" is rejected. Passwords are therefore never quoted or escaped when
            // placed into the form.
            Pattern pattern = Pattern.compile("^[A-Za-z0-9]+$");
            Matcher matcher = pattern.matcher(my_password);
            if(!matcher.matches()){
                AppUtils.showToast(context,"输入密码有误，请重新输入");
            } else {
                //如果网络连接没有 不显示提示框
                if(NetworkUtil.isNetworkAvailable(context)){
                    // When the device is offline, the progress dialog is not shown, but the
                    // request below is still issued.
                    controlDialog("show");
                }
                //判断是否记住密码
                rememberPassword = rememberCheckBox.isChecked();
                //判断是否是绑定状态
                StringBuilder sb = new StringBuilder();
                String formStr = "";
                if("LoginBind".equals(fromPage) && bindType>0 && bindOpenid!=null){
                    //获取第三方平台授权信息
                    String access_token = "";
                    // Bind mode needs all three conditions: the LoginBind page, a positive
                    // bindType and an openid. Token and expiry come from oum's current record for
                    // that platform, and the access token is also sent as refresh_token. A
                    // bindType other than 1, 2 or 3 leaves all three strings empty.
                    String expires_in = "";
                    String refresh_token = "";
                    if(bindType==1){
                        access_token = oum.getCurrentUser().qqToken;
                        expires_in = oum.getCurrentUser().qqExpiresIn;
                        refresh_token = oum.getCurrentUser().qqToken;
                    } else if(bindType==2){
                        access_token = oum.getCurrentUser().sinaToken;
                        expires_in = oum.getCurrentUser().sinaExpiresIn;
                        refresh_token = oum.getCurrentUser().sinaToken;
                    } else if(bindType==3){
                        access_token = oum.getCurrentUser().renrenToken;
                        expires_in = oum.getCurrentUser().renrenExpiresIn;
                        refresh_token = oum.getCurrentUser().renrenToken;
                    }
                    // The form is JSON built by string concatenation and left open. The closing
                    // brace is added only after lat and lng are appended below, so both branches
                    // must end without one.
                    formStr = "{\"name\":\""+my_username+"\",\"password\":\""+my_password+"\",\"openid\":\""+bindOpenid+"\",\"openid_type\":\""+bindType+"\",\"access_token\":\""+access_token+"\",\"expires_in\":\""+expires_in+"\",\"refresh_token\":\""+refresh_token+"\"";
                    sb.append("mod=login&func=bind");
                } else {
                    formStr = "{\"name\":\""+my_username+"\",\"password\":\""+my_password+"\"";
                    sb.append("mod=login&func=login");
                }
                // A finished login form looks like
                // {"name":"…","password":"…","lat":"…","lng":"…"}. A bind form has openid,
                // openid_type, access_token, expires_in and refresh_token between password and
                // lat.
                formStr += ",\"lat\":\"" + location.getLatitude() + "\""
                        + ",\"lng\":\"" + location.getLongitude() + "\"}";
                sb.append("&form=");
                sb.append(formStr);
                // The form text is appended as is after &form= in the query. The reply is routed
                // to message 1 of loginResponseHandler.
                loginRequestId = hs.request(Login.this,
                        new String[]{"cmiajax/?",sb.toString()},
                        null,
                        "REQUEST_TYPE_DATA",
                        "SERVER_TYPE_NORMAL");
            }
        }
    }

    //登录成功以后的方向
    public void navigateAfterLogin(){
        // Hides login dialog 1 first. A current user whose gid is "0" goes to Profile with the
        // submitted mobile and password and from=login. Any other user, or no current user, goes
        // to MainTab.
        controlDialog("hide");
        UserInfo user = um.getCurrentUser();
        if(user!=null && "0".equals(user.gid)){
            //跳转完善个人资料
            Intent startIntent = new Intent(this,Profile.class);
            startIntent.putExtra("mobile",mobileValue);
            startIntent.putExtra("password",passwordValue);
            //登录标志
            startIntent.putExtra("from","login");
            startActivity(startIntent);
        } else {
            //跳转首页
            boolean isStartPageShowing = true;
            // isStartPageShowing is set to true just above, so this branch runs: MainTab gets the
            // login and type extras, plus linkQid when it is non-empty.
            if(isStartPageShowing){
                Intent startIntent = new Intent(this,MainTab.class);
                startIntent.putExtra("login","login");
                startIntent.putExtra("type", "userLogin");
                if(linkQid!=null && !CommonUtils.isEmpty(linkQid)){
                    startIntent.putExtra("linkQid", linkQid);
                }
                // finishCurrentActivity on AgentApplication runs before MainTab starts. The
                // finish() call at the end of this method closes this screen on both paths.
                AgentApplication agentApplication = (AgentApplication)getApplicationContext();
                agentApplication.finishCurrentActivity();                   
                startActivity(startIntent);
            } else {
                Intent startIntent = new Intent(this,MainTab.class);
                if(linkQid!=null && !CommonUtils.isEmpty(linkQid)){
                    startIntent.putExtra("linkQid", linkQid);
                }
                AgentApplication agentApplication = (AgentApplication)getApplicationContext();
                agentApplication.finishCurrentActivity();                   
                startActivity(startIntent);
            }
            //发送登录状态广播
            Intent timerIntent  = new Intent(AppConstants.ACTION_TIMER);
            // The timer broadcast carries the action userLoginBroadcast. It goes out only on the
            // MainTab path, not when Profile is opened.
            timerIntent.putExtra("action", "userLoginBroadcast");
            sendBroadcast(timerIntent); 
        }
        finish();
    }

    // 控制显示 等待对话框
    public void controlDialog(String type){
        // Maps names to dialog ids: "show" and "hide" use 1 for the password-login chain, and
        // "showLoading" and "hideLoading" use 6 for the third-party steps. Any other string does
        // nothing.
        if("show".equals(type)){
            showDialog(1);
        } else if("hide".equals(type)){
            dismissMyDialog(1);
        } else if("showLoading".equals(type)){
            showDialog(6);
        } else if("hideLoading".equals(type)){
            dismissMyDialog(6);
        }
    }

    /**
     * Reads the credentials that the authorization callback stored through oum, picking the fields
     * by platformType, and sends a bind request whose reply reaches openidResponseHandler as what
     * 1. oum must have a current record. If the openid or the token is empty, the loading dialog
     * is hidden and an error toast is shown instead.
     */
    protected void bindOpenAccount(){
        String openid = "";
        String access_token = "";
        String expires_in = "";
        String refresh_token = "";
        UserInfo openUserInfo = oum.getCurrentUser();
        switch(platformType){
            case 1:
            case 4:
                openid = openUserInfo.qqOpenid;
                access_token = openUserInfo.qqToken;
                expires_in = openUserInfo.qqExpiresIn;
                refresh_token = openUserInfo.qqToken;
                break;
            case 2:
                openid = openUserInfo.sinaOpenid;
                access_token = openUserInfo.sinaToken;
                expires_in = openUserInfo.sinaExpiresIn;
                refresh_token = openUserInfo.sinaToken;
                break;
            case 3:
                openid = openUserInfo.renrenOpenid;
                access_token = openUserInfo.renrenToken;
                expires_in = openUserInfo.renrenExpiresIn;
                refresh_token = openUserInfo.renrenToken;
                break;
        }
        if(!CommonUtils.isEmpty(openid) && !CommonUtils.isEmpty(access_token)){
            //记录当前的openid
            openidValue = openid;
            StringBuilder sb = new StringBuilder();
            sb.append("mod=login&func=bind");
            sb.append("&form=");
            //类型4按QQ提交
            platformType = platformType==4?1:platformType;
            // As in submitLogin, the access token is sent twice, once as refresh_token and once as
            // access_token.
            String form = "{\"openid_type\":\""+platformType+"\",\"openid\":\""+openid+"\",\"expires_in\":\""+expires_in+"\",\"refresh_token\":\""+refresh_token+"\",\"access_token\":\""+access_token+"\"}";
            sb.append(form);
            bindRequestId = hs.request(Login.this,
                    new String[]{"cmiajax/?",sb.toString()},
                    null,
                    "REQUEST_TYPE_DATA",
                    "SERVER_TYPE_NORMAL");
        } else {
            controlDialog("hideLoading");
            AppUtils.showToast(context, "登录失败，授权出现错误");
        }
    }

    /**
     * Reads the whole stream into a String using the platform default charset. When the id equals
     * one of the four stored request ids, that request is removed and the text is posted to the
     * matching step: login 1, user info 2 and openid list 3 to loginResponseHandler, and bind 1 to
     * openidResponseHandler. Unknown ids are ignored. Posting makes all parsing run on the
     * handlers' thread, whichever thread calls this.
     */
    @Override
    public void onReponse(Object id, InputStream data) throws IOException {
        String responseText = new String(CommonUtils.readBytes(data));
        if(id.equals(loginRequestId)){
            hs.removeRequest(id);
            Message msg = loginResponseHandler.obtainMessage();
            msg.what = 1;
            msg.obj = responseText;
            loginResponseHandler.sendMessage(msg);
        } else if(id.equals(userInfoRequestId)){
            //获取用户信息后发送的请求
            hs.removeRequest(id);
            Message msg = loginResponseHandler.obtainMessage();
            msg.what = 2;
            msg.obj = responseText;
            loginResponseHandler.sendMessage(msg);
        } else if(id.equals(bindRequestId)){
            //绑定请求
            hs.removeRequest(id);
            Message msg = openidResponseHandler.obtainMessage();
            msg.what = 1;
            msg.obj = responseText;
            openidResponseHandler.sendMessage(msg);
        } else if(id.equals(openidListRequestId)){
            //请求列表
            hs.removeRequest(id);
            Message msg = loginResponseHandler.obtainMessage();
            msg.what = 3;
            msg.obj = responseText;
            loginResponseHandler.sendMessage(msg);
        }
    }

    @Override
    public void onFileDownloaded(Object id, InputStream data) throws IOException {

    }

    /**
     * Returns true whenever a non-empty auto-login id is saved, even if no user is stored under
     * it. autoLoginUser is set as a side effect, which is why bindViews also checks it for null.
     */
    public boolean hasAutoLogin(){
        boolean hasAutoLogin = false;
        UserManager userManager = AppServices.getInstance(getApplicationContext()).getUserManager();
        final String autoLoginId = userManager.getAutoLoginId();
        if(autoLoginId == null || autoLoginId.equals("")) return false;
        autoLoginUser = userManager.getUser(autoLoginId);
        hasAutoLogin = true;
        return hasAutoLogin;
    }

    /**
     * Only exitType "1" opens a start screen before finishing. The switch on the constant 3
     * selects StartV3Activity, which receives the login and from extras. Every path ends in
     * finish().
     */
    private void leaveScreen(){
        if("1".equals(exitType)){
            Intent intent = null;
            switch(3){
                case 1:
                    intent = new Intent(context, Start.class);
                    break;
                case 3:
                    intent = new Intent(context, StartV3Activity.class);
                    break;
                default:
                    intent = new Intent(context, StartAnim.class);
                    break;
            }
            intent.putExtra("login", "login");
            intent.putExtra("from", "login");
            startActivity(intent);          
        }
        this.finish();
    }

    /**
     * Back goes through leaveScreen, so it follows the same exitType rule as the header back
     * button instead of the default behaviour.
     */
    @Override
    public void onBackPressed(){
        leaveScreen();
    }

    @Override
    protected void onDestroy()
    {
        // Clears linkQid and stops ShareSDK, matching the initSDK call in onCreate, before the
        // superclass teardown.
        linkQid = "";
        // 在onDestory方法中停止ShareSDK的使用  
        ShareSDK.stopSDK(context);  
        super.onDestroy();  
    }
}
