/*
 * Confirms a new phone number with an SMS code and, on success, logs the user out and returns to
 * the start screen. The number arrives as the "phoneNumber" intent extra; onCreate shows it and
 * starts the 60-second resend countdown. The resend and check buttons each send a request and
 * store its id. onReponse matches the reply by id and hands the body to countdownHandler as
 * message 2 or 1, and handleMessage acts on the JSON retcode on the UI thread. countdownHandler
 * also carries the countdown Runnable, so clearing it in onDestroy stops both the timer and any
 * queued replies.
 */
package com.belvinix.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belvinix.R;
import com.belvinix.activity.BaseActivity;
import com.belvinix.activity.Start;
import com.belvinix.activity.StartAnim;
import com.belvinix.service.AppServices;
import com.belvinix.service.settings.SettingsManager;
import com.belvinix.service.http.ResponseListener;
import com.belvinix.service.user.UserInfo;
import com.belvinix.util.AppUtils;
import com.belvinix.util.CommonUtils;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * 设置手机验证
 */

public class PhoneCheck extends BaseActivity implements View.OnClickListener, ResponseListener {

    /**
     * 上下文
     */
    protected Context context;

    /**
     * 系统设置管理
     */
    protected SettingsManager settingsManager;

    /**
     * 显示当前绑定手机号的TextView
     */
    private TextView phoneText;

    /**
     * 设置验证码EditText
     */
    private EditText codeInput;

    /**
     * 手机验证button
     */
    private Button checkButton;

    /**
     * 重新获取验证码button
     */
    private Button regetButton;

    /**
     * 设置手机号码
     */
    protected String phoneNumber;

    /**
     * 标题
     */
    private TextView titleText;

    /**
     * 返回按钮
     */
    private ImageButton backButton;
    
    /**
     * 计时器
     */
    protected int countdownSeconds = 60;

    /**
     * 更换绑定的手机号码的HttpRequest ID
     */
    protected Object changePhoneRequestId;

    /**
     * 重新获取验证码的HttpRequest ID
     */
    protected Object sendCodeRequestId;

    /**
     * 注销并返回启动页重新登录
     */
    protected Handler relogHandler = new Handler() {
        // Only what == 1 does anything: logout clears the stored user state, then the start screen
        // is opened and this activity finished.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            	case 1 :
            		logout();

            		Intent relogIntent = null;
            		// The selector is the constant 3, so the case 2/3/default branch always runs
            		// and StartAnim is the screen opened.
            		switch (3) {
            			case 0 :
            				relogIntent = new Intent(context, StartAnim.class);
            				break;
            			case 1 :
            				relogIntent = new Intent(context, Start.class);
            				break;
            			case 2 :
            			case 3 :
            			default :
            				relogIntent = new Intent(context, StartAnim.class);
            		}
            		startActivity(relogIntent);
            		finish();
            		break;
            }
        }
    };

    /**
     * 接收异步请求的返回
     */
    protected Handler countdownHandler = new Handler() {
        @Override
    	public void handleMessage(Message msg) {
            // The progress dialog is dismissed for every reply before parsing, whatever the
            // outcome.
            dismissMyDialog(0);

            // msg.obj must be non-null; onReponse always sets it to the response body.
            String str = msg.obj.toString();

            switch (msg.what) {
            	case 1 :
                    // 更换绑定的手机号码
                    try {
                        String retcode = new JSONObject(str).optString("retcode");
                        if ("1".equals(retcode)) {
                        	// 设置新手机成功
                            AppUtils.showConfirmDialog(context, "帐号更新成功，请重新使用新帐号进行登录", 1, relogHandler);
                        } else if ("-3".equals(retcode)) {
                        	AppUtils.showToast(context, "验证码不正确");
                        } else if ("-4".equals(retcode)) {
                        	AppUtils.showToast(context, "手机验证失败");
                        } else if ("-2".equals(retcode)) {
                        	AppUtils.showToast(context, "验证码不存在或已过期");
                        }
                        // Any code other than "1", including an unknown one that shows no toast,
                        // re-enables the submit button so the user can try again. On success the
                        // button stays disabled while the re-login dialog is shown.
                        if (!"1".equals(retcode)) {
                            checkButton.setEnabled(true);
                        }
                    } catch (Exception e) {
                        // A body that is not JSON counts as a failed check and also re-enables the
                        // button.
                        AppUtils.showToast(context, "手机验证失败");
                        checkButton.setEnabled(true);
                    }
                    break;
            	case 2 :
                    // 发送验证码
                    try {
                        // Unlike the change reply, a send reply that cannot be parsed is dropped
                        // without any toast.
                        String retcode = new JSONObject(str).optString("retcode");
                        if ("1".equals(retcode)) {
                            AppUtils.showToast(context, "验证码已发送，请注意查收");
                            // A resend click has already restarted the countdown and disabled the
                            // button, so this branch restarts it only if the button was enabled
                            // again before the reply arrived. Starting it while a countdown runs
                            // would add a second Runnable decrementing the same countdownSeconds.
                            if (regetButton.isEnabled()) {
                                startCountdown();
                            }
                        } else if ("-3".equals(retcode)) {
                            AppUtils.showToast(context, "您的手机号码已经被注册过，不能用于验证");
                        } else if ("-2".equals(retcode)) {
                        	AppUtils.showToast(context, "请在1分钟未收到短信验证码，再重新获取");
                        } else if ("-4".equals(retcode)) {
                        	AppUtils.showToast(context, "手机验证码发送失败");
                        } else if ("-1".equals(retcode)) {
                        	AppUtils.showToast(context, "参数错误");
                        }
                    } catch (Exception e) {
                    }
            		break;
            }
    	}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_phone_check);
        // context is kept for the toasts and dialogs shown from the handlers.
        context = this;
        settingsManager = AppServices.getInstance(getApplicationContext()).getSettingsManager();

        phoneText = (TextView) findViewById(R.id.show_my_phone);
        codeInput = (EditText) findViewById(R.id.write_code);
        checkButton = (Button) findViewById(R.id.btn_check_phonecode);
        regetButton = (Button) findViewById(R.id.btn_reget_link);
        backButton = (ImageButton)findViewById(R.id.header_btn_left);
        titleText = (TextView)findViewById(R.id.header_text_center);

        backButton.setVisibility(View.VISIBLE);
        titleText.setText(this.getResources().getString(R.string.check_title));

        Intent myIntent = getIntent();
        // getExtras() must be non-null; if the "phoneNumber" key is missing, phoneNumber is null
        // and the label ends in "null".
        phoneNumber = myIntent.getExtras().getString("phoneNumber");
        String prefixString = this.getResources().getString(R.string.check_mobile_title);
        phoneText.setText(prefixString + phoneNumber);

        checkButton.setOnClickListener(this);
        regetButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        // 开始倒计时
        startCountdown();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
	        case R.id.header_btn_left:
	            finish();
	            break;
	        case R.id.btn_reget_link:
	            // 重发验证码
	            startCountdown();
	        	// Opens dialog 0, which handleMessage closes with dismissMyDialog(0) when the
	        	// reply comes back.
	        	showDialog(0);
	            String[] s = {
	                    "cmiajax/?",
	                    "mod=profile&func=get_phone_code&phone=" + phoneNumber
	            };
	            // The returned id is kept so onReponse can tell this reply from a change reply;
	            // the array holds the path and the query, with the number appended as is.
	            sendCodeRequestId = hs.request(PhoneCheck.this, s, null, "REQUEST_TYPE_DATA",
	                    "SERVER_TYPE_NORMAL");
	            break;
	        case R.id.btn_check_phonecode:
	        	// 更换绑定的手机号码
	            String get_code = codeInput.getText().toString();
	
	            // Any input that is not exactly 6 characters is rejected here, with a toast and no
	            // request.
	            if ("".equals(get_code) || (get_code.length() != 6)) {
	            	AppUtils.showToast(this, "验证码填写有误");
	            } else {
	            	// Disabled before sending so a second tap cannot issue a duplicate change
	            	// request; handleMessage case 1 re-enables it on failure.
	            	checkButton.setEnabled(false);
	                showDialog(0);
	                String[] s_code = {
	                        "cmiajax/?",
	                        "mod=profile&func=change_phone&phone="
	                                + phoneNumber + "&vcode=" + get_code
	                };
	                changePhoneRequestId = hs.request(PhoneCheck.this, s_code, null,
	                        "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
	            }
	            break;
        }
    }

    /**
     * 开始重发验证码按钮的倒计时
     */
    private void startCountdown() {
    	// 重发验证码倒计时
        countdownSeconds = 60;
        // The disabled button keeps a click from starting a second timer chain while one is
        // running.
        regetButton.setEnabled(false);
        Runnable timerRunnable = new Runnable() {
            @Override
            public void run() {
                // Trace: the first tick, 1 s after start, shows 重新获取(60) and leaves 59; the
                // sixtieth tick shows (1) and leaves 0. The tick after that, about 61 s in,
                // restores the plain label and re-enables the button without posting again.
                if (countdownSeconds > 0) {
                    String text = "重新获取" + "(" + countdownSeconds + ")";
                    regetButton.setText(text);
                    countdownSeconds--;
                    // Ticks are posted to countdownHandler, which drops them at destroy. Posted
                    // Runnables run directly and never reach its handleMessage.
                    countdownHandler.postDelayed(this, 1000);
                } else if (countdownSeconds == 0) {
                    regetButton.setText("重新获取");
                    regetButton.setEnabled(true);
                }
            }
        };
        countdownHandler.postDelayed(timerRunnable, 1000);
    }

    @Override
    public void onReponse(Object id, InputStream data) throws IOException {
        // The whole stream is read into one String with the platform default charset before
        // routing.
        String str = new String(CommonUtils.readBytes(data));

        // 更换手机
        if (id.equals(changePhoneRequestId)) {
            // The request id is dropped with removeRequest once its reply is in. The two ids are
            // checked independently, and an id matching neither is ignored.
            hs.removeRequest(id);
            Message msg = countdownHandler.obtainMessage();
            msg.what = 1;
            msg.obj = str;
            // The body goes through countdownHandler so the view changes in handleMessage run on
            // the UI thread, whatever thread called onReponse.
            countdownHandler.sendMessage(msg);
        }

        // 重发验证码
        if (id.equals(sendCodeRequestId)) {
            hs.removeRequest(id);
            Message msg = countdownHandler.obtainMessage();
            msg.what = 2;
            msg.obj = str;
            countdownHandler.sendMessage(msg);
        }
    }

    /**
     * Both requests here are data requests, so this callback ignores its data.
     */
    @Override
    public void onFileDownloaded(Object id, InputStream data) throws IOException {}

    /**
     * 注销操作
     */
    public void logout() {

        //清除导入的通讯录
        if (um.getUserId() != null) {
            // removeUser is called for the current id and then for a null id; both calls are
            // skipped when getUserId returns null.
            um.removeUser(um.getUserId());
            um.removeUser((String) null);
        }

        //清除空间和用户信息
        um.setAutoLoginId(null);
        um.setCurrentUser((UserInfo) null);

        // deleteUserConfig is only called when a config exists.
        if (settingsManager.getUserConfig() != null) {
            settingsManager.deleteUserConfig(settingsManager.getUserConfig());
        }

        //清楚session
        SharedPreferences spf;
        SharedPreferences.Editor ed;
        spf = PreferenceManager.getDefaultSharedPreferences(this);
        ed = spf.edit();
        // commit writes synchronously, so "login" is already false when the handler starts the
        // start screen after logout returns.
        ed.putBoolean("login", false);
        ed.commit();
        //清除网络服务
        hs.clearState();
    }

    @Override
    protected void onDestroy() {
        // Besides the countdown ticks, any reply message already queued is dropped, so no toast or
        // re-login dialog appears after the screen is gone.
        countdownHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
