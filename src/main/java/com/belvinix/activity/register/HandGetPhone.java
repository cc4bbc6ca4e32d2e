/*
 * Lets the user type a mobile number, request an SMS verification code for it, and submit that
 * code before moving on to the profile screen. Button clicks build small JSON forms and send them
 * through hs.request, keeping the returned ids. onReponse matches each response to one of those
 * ids and forwards the body as message 1 or 2 to the activity's handler. The handler shows toasts
 * and, for a confirmed code, calls goToProfile. A successful send also starts a one-second
 * countdown on the same handler that keeps the reget button disabled, and the binding extras
 * received at start are forwarded only when they describe a bind flow.
 */
package com.belvinix.activity.register;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belvinix.R;
import com.belvinix.activity.BaseActivity;
import com.belvinix.service.http.ResponseListener;
import com.belvinix.util.AppUtils;
import com.belvinix.util.CommonUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class HandGetPhone extends BaseActivity implements View.OnClickListener,
    ResponseListener {

  protected EditText mobileInput; // 手机号码输入框
  protected EditText codeInput; // 验证码输入框

  protected Button submitButton; // 提交按钮
  protected Button regetButton; // 重新获取验证码按钮
  protected Button submitCodeButton; // 提交验证码按钮

  protected ImageButton backButton; // 返回按钮
  protected ImageButton deleteMobileButton; // 删除手机号码按钮
  protected ImageButton deleteCodeButton; // 删除验证码按钮
  protected TextView titleView; // 标题

  protected Context context;

  /**
   * Ids returned by hs.request; onReponse compares each response id against these two to tell a
   * send result from a verify result.
   */
  protected Object sendCodeRequestId; // 发送短信验证码的请求
  protected Object verifyCodeRequestId; // 匹配短信验证码
  /**
   * Seconds left before the reget button is enabled again; the countdown runnable decrements it
   * once per tick and puts it back to 60 when it reaches zero.
   */
  protected int countdown = 60;
  protected String uniqueId; // 唯一标识符
  protected String from = null;
  /**
   * Stays 0 when no pf extra arrives, which makes goToProfile leave out the binding extras.
   */
  protected int platform = 0; // 平台
  protected String openId = null; // 用户开放平台id

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.register_hand_get_phone);

    // 初始化变量
    context = this;

    // 接收传递过来的数据
    Intent myIntent = getIntent();
    // Register.goToHandGetPhone always puts uniqueId into the intent; it is kept here only to pass
    // on to Profile.
    uniqueId = myIntent.getExtras().getString("uniqueId");
    if (myIntent.hasExtra("pf")) {
      platform = myIntent.getIntExtra("pf", 1);
    }
    if (myIntent.hasExtra("openid")) {
      openId = myIntent.getStringExtra("openid");
    }
    if (myIntent.hasExtra("from")) {
      from = myIntent.getStringExtra("from");
    }

    // 初始化界面元素,获取按钮的引用
    mobileInput = (EditText) findViewById(R.id.login_gp_mobile);
    submitButton = (Button) findViewById(R.id.login_gp_submit);
    backButton = (ImageButton) findViewById(R.id.header_btn_left);
    titleView = (TextView) findViewById(R.id.header_text_center);

    regetButton = (Button) findViewById(R.id.btn_code_reget);
    submitCodeButton = (Button) findViewById(R.id.login_gp_submitcode);
    codeInput = (EditText) findViewById(R.id.login_gp_code);

    deleteMobileButton = (ImageButton) findViewById(R.id.btn_del_mobile);
    deleteCodeButton = (ImageButton) findViewById(R.id.btn_del_code);

    // 设定界面元素
    titleView.setText(getResources().getString(R.string.register_handgetphone_title));
    backButton.setVisibility(View.VISIBLE);

    // 绑定监听事件

    submitButton.setOnClickListener(this);
    backButton.setOnClickListener(this);
    regetButton.setOnClickListener(this);
    submitCodeButton.setOnClickListener(this);
    deleteMobileButton.setOnClickListener(this);
    deleteCodeButton.setOnClickListener(this);

    // One watcher serves both fields and re-reads both texts on every edit, so a change in either
    // field refreshes both delete buttons and the submit-code state.
    TextWatcher textWatcher = new TextWatcher() {

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void afterTextChanged(Editable s) {

        String inputMobile = mobileInput.getText().toString();
        String inputCode = codeInput.getText().toString();
        if (!"".equals(inputMobile)) {
          deleteMobileButton.setVisibility(View.VISIBLE);
        } else {
          deleteMobileButton.setVisibility(View.GONE);
        }

        if (!"".equals(inputCode)) {
          deleteCodeButton.setVisibility(View.VISIBLE);

          // Only a code of exactly six characters enables submit; five or seven characters leave
          // it disabled, matching the length check in onClick.
          if (inputCode.length() == 6) {
            HandGetPhone.this.updateCodeStep(1);
          } else {
            submitCodeButton.setEnabled(false);
          }

        } else {
          submitCodeButton.setEnabled(false);
          deleteCodeButton.setVisibility(View.GONE);

        }
      }
    };

    mobileInput.addTextChangedListener(textWatcher);
    codeInput.addTextChangedListener(textWatcher);
  }

  /**
   * Flag 0 switches the screen to code entry after a send succeeds and starts the countdown; flag
   * 1 only enables the submit-code button; any other value does nothing.
   */
  private void updateCodeStep(int flag) {

    switch (flag) {
      case 0:
        // 隐藏提交按钮，显示重新获取按钮并开始倒计时
        submitButton.setEnabled(false);
        regetButton.setVisibility(View.VISIBLE);
        submitButton.setVisibility(View.GONE);
        regetButton.setEnabled(false);

        findViewById(R.id.write_code_box).setVisibility(View.VISIBLE);
        findViewById(R.id.get_code_box).setVisibility(View.VISIBLE);

        // The first tick fires one second after the send succeeds. Starting from 60, tick k shows
        // 61-k, so the label counts 60 down to 1 over the first 60 seconds. The 61st tick sees 0,
        // restores 60 and the plain label, and enables the button again.
        handler.postDelayed(new Runnable() {

          @Override
          public void run() {
            if (countdown > 0) {
              regetButton.setText("重新获取(" + countdown + ")");
              countdown--;
              // Ticks go through the activity's handler, which drops them at destroy. postDelayed
              // runs the Runnable itself, so handleMessage is not involved.
              handler.postDelayed(this, 1000);
            } else if (countdown == 0) {
              countdown = 60;
              regetButton.setText("重新获取");
              regetButton.setEnabled(true);
            }

          }
        }, 1000);
        break;
      case 1:
        submitCodeButton.setEnabled(true);
        break;
    }

  }

  @Override
  public void onClick(View v) {
    // Each case reports an analytics event before acting, and the send and reget buttons share one
    // path, so a resend is the same request as the first send.
    switch (v.getId()) {
      case R.id.header_btn_left:
        MobclickAgent.onEvent(context, "zhuce3_back");
        finish();
        break;
      case R.id.login_gp_submit:
      case R.id.btn_code_reget:
        MobclickAgent.onEvent(context, "zhuce3_checkcode");
        String mobile = mobileInput.getText().toString();
        // The number must be 11 characters and pass AppUtils.isValidMobile; a failure shows a
        // toast and returns before any dialog or request.
        if ("".equals(mobile) || mobile.length() != 11 || !AppUtils.isValidMobile(mobile)) {
          AppUtils.showToast(this, "请填写正确的手机号");
          return;
        }
        sendMobileCode(mobile);
        break;
      case R.id.btn_del_mobile:
        // Clearing the text fires the watcher, which hides this delete button again.
        mobileInput.setText("");
        mobileInput.setEnabled(true);
        break;
      case R.id.btn_del_code:
        // Clearing the code also makes the watcher disable the submit-code button.
        codeInput.setText("");
        codeInput.setEnabled(true);
        break;
      case R.id.login_gp_submitcode:
        MobclickAgent.onEvent(context, "zhuce3_submit");

        // The mobile is re-read at submit time, so the number verified is whatever the field holds
        // now, not necessarily the one the code was sent to.
        String mobileNumber = mobileInput.getText().toString();
        String codeNumber = codeInput.getText().toString();
        if ("".equals(mobileNumber) || mobileNumber.length() != 11
            || !AppUtils.isValidMobile(mobileNumber)) {
          AppUtils.showToast(context, "请填写正确的手机号");
          return;
        }

        if ("".equals(codeNumber) || codeNumber.length() != 6) {
          AppUtils.showToast(context, "请填写正确的验证码");
          return;
        }
        verifyMobileCode(mobileNumber, codeNumber);
        break;
    }

  }

  /**
   * 请求发送验证码短信
   */
  public void sendMobileCode(String mobileNumber) {
    // Dialog 0 stays up until handleMessage dismisses it, which it does first for every message.
    showDialog(0);

    // The form is JSON built by concatenation and placed in the query string; callers pass a
    // mobile that has already passed the checks in onClick.
    String form = "{\"mobile\":\"" + mobileNumber + "\"}";
    sendCodeRequestId =
        hs.request(this, new String[] {"cmiajax/?",
            "mod=register&func=sendMobileCode&form=" + form}, null, "REQUEST_TYPE_DATA",
            "SERVER_TYPE_NORMAL");

  }

  /**
   * 验证短信验证码
   */
  public void verifyMobileCode(String mobileNumber, String codeNumber) {
    showDialog(0);

    // Same form shape as sendMobileCode with mobile_code added; the func parameter selects
    // valMobileCode instead.
    String form =
        "{\"mobile\":\"" + mobileNumber + "\",\"mobile_code\":\"" + codeNumber + "\"}";
    verifyCodeRequestId =
        hs.request(HandGetPhone.this, new String[] {"cmiajax/?",
            "mod=register&func=valMobileCode&form=" + form}, null, "REQUEST_TYPE_DATA",
            "SERVER_TYPE_NORMAL");

  }

  /**
   * Created with the no-argument constructor while the activity is being constructed, so it is
   * bound to the main thread's looper and handleMessage runs there.
   */
  protected Handler handler = new Handler() {

    @Override
    public void handleMessage(Message msg) {

      // Dismissing before parsing closes the dialog on success, failure and parse errors alike.
      dismissMyDialog(0);
      switch (msg.what) {
        case 1:
          // 获取验证码是否发送成功
          try {

            String str = msg.obj.toString();
            Log.i("alpha-test", "handgetphone-str:" + str);
            JSONObject myJSONObject = new JSONObject(str);
            String retcode = myJSONObject.optString("retcode");
            // retcode "1" means the SMS was sent and the code step starts; "-1" means the number
            // is already registered; anything else, including a missing retcode for which
            // optString gives an empty string, is a generic failure.
            if ("1".equals(retcode)) {
              // 发送成功,更新按钮显示
              AppUtils.showToast(context, "您的验证码已由短信形式发送至您的手机中，请注意查收");
              updateCodeStep(0);
            } else if ("-1".equals(retcode)) {
              AppUtils.showToast(context, "手机号已经注册，请更换手机号");
            } else {
              AppUtils.showToast(context, "验证码发送失败");
            }

          } catch (Exception e) {
            AppUtils.showToast(context, "发送验证码失败，请重新获取");
          }
          break;
        case 2:

          // 匹配短信码验证成功
          try {
            String str = msg.obj.toString();
            JSONObject myJSONObject = new JSONObject(str);
            String retcode = myJSONObject.optString("retcode");
            if ("1".equals(retcode)) {
              // Only retcode "1" together with data 1 counts as a matching code.
              int successCode = myJSONObject.optInt("data");
              if (successCode == 1) {
                // 校验验证码值成功
                String mobile = mobileInput.getText().toString();
                goToProfile(mobile);
                // This break leaves the switch and skips the error toast below; every other path,
                // including a thrown exception, falls through to that toast.
                break;
              }
            }

          } catch (Exception e) {

          }
          AppUtils.showToast(context, "请输入正确的验证码");
          break;
        default:
          break;
      }

    }

  };

  /**
   * 使用这个函数进入完善资料的界面
   */
  public void goToProfile(String mobile) {
    // Finishing after startActivity keeps back from returning here. Binding extras go along only
    // when from is "LoginBind", platform is positive and openId is set, and from is rewritten to
    // "regBind" for Profile.
    Intent goIntent = new Intent(context, Profile.class);
    goIntent.putExtra("mobile", mobile);
    goIntent.putExtra("uniqueId", uniqueId);
    goIntent.putExtra("regType", "0");
    if ("LoginBind".equals(from) && platform > 0 && openId != null) {
      goIntent.putExtra("pf", platform);
      goIntent.putExtra("openid", openId);
      goIntent.putExtra("from", "regBind");
    }
    startActivity(goIntent);
    finish();
  }

  @Override
  public void onReponse(Object id, InputStream data) throws IOException {
    // new String uses the platform default charset. A response whose id matches neither stored id
    // is neither removed nor forwarded.
    String str = new String(CommonUtils.readBytes(data));

    if (id.equals(sendCodeRequestId)) {
      hs.removeRequest(id);

      android.os.Message msg = handler.obtainMessage();
      msg.what = 1;
      msg.obj = str;
      // Parsing and UI updates happen in handleMessage on the main thread, whichever thread calls
      // onReponse.
      handler.sendMessage(msg);
    }

    if (id.equals(verifyCodeRequestId)) {
      hs.removeRequest(id);
      android.os.Message msg = handler.obtainMessage();
      msg.what = 2;
      msg.obj = str;
      handler.sendMessage(msg);
    }

  }

  @Override
  public void onFileDownloaded(Object id, InputStream data) throws IOException {

  }

  @Override
  protected void onDestroy() {
    // A null token removes every pending callback and message on this handler, both countdown
    // ticks and undelivered responses.
    handler.removeCallbacksAndMessages(null);
    super.onDestroy();
  }
}
