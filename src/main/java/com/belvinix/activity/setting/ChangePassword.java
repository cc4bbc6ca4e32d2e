/*
 * Changes the account password. onClick checks the three inputs, sends the old and new password in
 * one request and keeps its id. onReponse hands the matching reply to resultHandler on the UI
 * thread. On success the value in newPassword is also written to the stored current user before
 * the screen closes, so newPassword must not change between sending and the reply.
 */
package com.belvinix.activity.setting;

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
 * 修改密码：原密码、新密码、确认新密码
 */
public class ChangePassword extends BaseActivity implements View.OnClickListener {

	private EditText currentInput;
	private EditText passwordInput;
	private EditText repasswordInput;
	protected String newPassword;
	protected Object changeRequestId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_change_password);
		ImageButton backButton = (ImageButton) findViewById(R.id.header_btn_left);
		TextView titleText = (TextView) findViewById(R.id.header_text_center);
		Button submitButton = (Button) findViewById(R.id.header_btn_right1);
		currentInput = (EditText) findViewById(R.id.current_password);
		passwordInput = (EditText) findViewById(R.id.write_password);
		repasswordInput = (EditText) findViewById(R.id.write_repassword);

		backButton.setVisibility(View.VISIBLE);
		titleText.setText("修改密码");
		backButton.setOnClickListener(this);
		submitButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_btn_left:
			finish();
			break;
		case R.id.header_btn_right1:
			// Checks run in order and stop at the first failure: empty old password, then new
			// password format, then confirmation match. Every field is trimmed before it is
			// compared.
			String current = currentInput.getText().toString().trim();
			newPassword = passwordInput.getText().toString().trim();
			if ("".equals(current)) {
				AppUtils.showToast(this, "请输入原密码");
			} else if (!newPassword.matches("[A-Za-z0-9]{6,16}")) {
				AppUtils.showToast(this, "新密码为6-16位字母或数字");
			} else if (!newPassword.equals(repasswordInput.getText().toString().trim())) {
				AppUtils.showToast(this, "两次输入的新密码不一致");
			} else {
				showDialog(2);
				changeRequestId = hs.request(this, new String[] { "cmiajax/?",
						"mod=profile&func=update_password&old_password=" + current + "&password=" + newPassword },
						null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
			}
			break;
		}
	}

	@Override
	public void onReponse(Object id, InputStream data) throws IOException {
		String str = new String(CommonUtils.readBytes(data), "utf-8");
		if (id.equals(changeRequestId)) {
			hs.removeRequest(id);
			Message msg = resultHandler.obtainMessage();
			msg.obj = str;
			resultHandler.sendMessage(msg);
		}
	}

	protected Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			dismissMyDialog(2);
			// Empty default, so an unparsable reply reaches the generic failure toast.
			String retcode = "";
			try {
				retcode = new JSONObject(msg.obj.toString()).optString("retcode");
			} catch (Exception e) {
			}
			if ("1".equals(retcode)) {
				// 自动登录用保存的密码，一并更新
				UserInfo user = um.getCurrentUser();
				// With no current user the server-side change still succeeds; only the stored copy
				// is skipped.
				if (user != null) {
					user.password = newPassword;
					um.updateUser(user);
				}
				AppUtils.showToast(ChangePassword.this, "密码修改成功");
				finish();
			} else if ("-1".equals(retcode)) {
				AppUtils.showToast(ChangePassword.this, "原密码不正确");
			} else {
				AppUtils.showToast(ChangePassword.this, "密码修改失败，请稍后再试");
			}
		}
	};
}
