/*
 * Lets the user enter a new mobile number and asks the server to send it a verification code, then
 * hands the number to PhoneCheck. onClick validates the number, sends the request and keeps its id
 * in sendCodeRequestId. onReponse passes the matching reply to codeHandler, which runs on the UI
 * thread and decides by retcode whether to move on or show an error.
 */
package com.belvinix.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belvinix.R;
import com.belvinix.activity.BaseActivity;
import com.belvinix.service.user.UserInfo;
import com.belvinix.util.AppUtils;
import com.belvinix.util.CommonUtils;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * 更换绑定的手机号：填新号码，发验证码后到PhoneCheck验证
 */
public class ChangePassport extends BaseActivity implements View.OnClickListener {

	private EditText phoneInput;
	private Button codeButton;
	protected String phoneNumber;
	protected Object sendCodeRequestId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_change_passport);
		ImageButton backButton = (ImageButton) findViewById(R.id.header_btn_left);
		TextView titleText = (TextView) findViewById(R.id.header_text_center);
		TextView phoneText = (TextView) findViewById(R.id.show_my_phone);
		phoneInput = (EditText) findViewById(R.id.write_phone);
		codeButton = (Button) findViewById(R.id.btn_get_phonecode);

		backButton.setVisibility(View.VISIBLE);
		titleText.setText("更换手机号");
		UserInfo user = um.getCurrentUser();
		// The current user's username is shown as the bound phone number; with no current user the
		// label ends empty.
		phoneText.setText("当前绑定的手机号：" + (user == null ? "" : user.username));
		backButton.setOnClickListener(this);
		codeButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_btn_left:
			finish();
			break;
		case R.id.btn_get_phonecode:
			// Stored in a field because codeHandler passes this same number to PhoneCheck once the
			// reply arrives.
			phoneNumber = phoneInput.getText().toString().trim();
			if (!AppUtils.isValidMobile(phoneNumber)) {
				AppUtils.showToast(this, "请输入正确的手机号");
			} else {
				// Disabled until the reply comes back, so a second tap cannot send another code
				// request meanwhile.
				codeButton.setEnabled(false);
				showDialog(0);
				sendCodeRequestId = hs.request(this, new String[] { "cmiajax/?",
						"mod=profile&func=get_phone_code&phone=" + phoneNumber },
						null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
			}
			break;
		}
	}

	@Override
	public void onReponse(Object id, InputStream data) throws IOException {
		String str = new String(CommonUtils.readBytes(data), "utf-8");
		if (id.equals(sendCodeRequestId)) {
			hs.removeRequest(id);
			Message msg = codeHandler.obtainMessage();
			msg.obj = str;
			codeHandler.sendMessage(msg);
		}
	}

	protected Handler codeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			dismissMyDialog(0);
			codeButton.setEnabled(true);
			// Starts empty, so an unparsable reply falls through to the generic failure toast.
			String retcode = "";
			try {
				retcode = new JSONObject(msg.obj.toString()).optString("retcode");
			} catch (Exception e) {
			}
			// retcode 1 moves on to PhoneCheck and closes this screen. -3 means the number is
			// already registered, and -2 tells the user to wait a minute before asking again.
			if ("1".equals(retcode)) {
				Intent intent = new Intent(ChangePassport.this, PhoneCheck.class);
				intent.putExtra("phoneNumber", phoneNumber);
				startActivity(intent);
				finish();
			} else if ("-3".equals(retcode)) {
				AppUtils.showToast(ChangePassport.this, "您的手机号码已经被注册过，不能用于验证");
			} else if ("-2".equals(retcode)) {
				AppUtils.showToast(ChangePassport.this, "请在1分钟未收到短信验证码，再重新获取");
			} else {
				AppUtils.showToast(ChangePassport.this, "手机验证码发送失败");
			}
		}
	};
}
