/*
 * Runs a two-step phone check: a mobile number is sent for lookup, then a typed code is checked,
 * and a passing check opens Login and closes this screen. onClick validates the input and starts
 * one of two requests. The ids of those requests are kept in fields so onReponse can tell the
 * replies apart. onReponse parses the JSON body and either opens Login or posts a message to
 * handler, which closes the progress dialog and shows feedback. A successful lookup switches the
 * layout through upateStep(0), which starts a 120-second countdown that re-enables the resend
 * button through message 3.
 */
package com.belvinix.activity.login;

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

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPassword extends BaseActivity implements View.OnClickListener,
		ResponseListener {

	private EditText mobileInput;
	private EditText codeInput;
	private Button submitButton;
	private ImageButton backButton;
	private TextView titleView;
	/**
	 * Ids returned by the two requests; onReponse compares the reply id with each one to pick the
	 * branch that handles it.
	 */
	private Object findRequestId;
	private Object checkCodeRequestId;
	private ImageButton delMobileButton;
	private ImageButton delCodeButton;
	private Button regetButton;
	private Button submitCodeButton;
	/**
	 * Seconds left before resend is enabled again; the countdown runnable decrements it and
	 * message 3 resets it to 120.
	 */
	private int countdownSeconds = 120;

	/**
	 * Every message first closes the dialog opened by showDialog(0). Every what value comes from
	 * onReponse, except 3, which the countdown sends.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			dismissMyDialog(0);
			switch (msg.what) {
			case 1:
				// A lookup answer with data 1 shows a confirm dialog and moves the screen to the
				// code-entry step.
				AppUtils.showConfirmDialog(GetPassword.this, "\u9a8c\u8bc1\u7801\u5df2\u53d1\u9001", 1, null);
				upateStep(0);
				break;
			case -1:
				AppUtils.showToast(GetPassword.this, "\u9a8c\u8bc1\u7801\u8f93\u5165\u9519\u8bef");
				break;
			case -2:
				AppUtils.showToast(GetPassword.this, "\u624b\u673a\u53f7\u6ca1\u6709\u6ce8\u518c");
				break;
			// 300, 400 and 500 are the server's data values passed through unchanged, each with
			// its own toast.
			case 300:
				AppUtils.showToast(GetPassword.this, "\u53d1\u9001\u8d85\u8fc7\u4e09\u6b21");
				break;
			case 400:
				AppUtils.showToast(GetPassword.this, "\u70b9\u7684\u592a\u5feb\u4e86\uff0c\u7a0d\u5fae\u4f11\u606f\u4e00\u4e0b\u5427");
				break;
			case 500:
				AppUtils.showToast(GetPassword.this, "\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u624b\u673a\u53f7");
				break;
			case 3:
				// Countdown finished: the start value is restored so the next upateStep(0) counts
				// the full 120 again.
				countdownSeconds = 120;
				regetButton.setEnabled(true);
				break;
			// Any other what value shows the same toast text as 500.
			default:
				AppUtils.showToast(GetPassword.this, "\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u624b\u673a\u53f7");
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_getpassword);
		mobileInput = (EditText) findViewById(R.id.login_gp_mobile);
		submitButton = (Button) findViewById(R.id.login_gp_submit);
		backButton = (ImageButton) findViewById(R.id.header_btn_left);
		titleView = (TextView) findViewById(R.id.header_text_center);
		regetButton = (Button) findViewById(R.id.btn_code_reget);
		submitCodeButton = (Button) findViewById(R.id.login_gp_submitcode);
		codeInput = (EditText) findViewById(R.id.login_gp_code);
		delMobileButton = (ImageButton) findViewById(R.id.btn_del_mobile);
		delCodeButton = (ImageButton) findViewById(R.id.btn_del_code);
		titleView.setText(this.getResources().getString(R.string.login_getpasswd));
		backButton.setVisibility(View.VISIBLE);
		submitButton.setOnClickListener(this);
		// Submit is usable only while the number has exactly 11 characters; typing the 11th digit
		// enables it, and deleting one disables it again.
		mobileInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() == 11) {
					submitButton.setEnabled(true);
					submitButton.setClickable(true);
				} else {
					submitButton.setEnabled(false);
					submitButton.setClickable(false);
				}
			}
		});

		backButton.setOnClickListener(this);
		regetButton.setOnClickListener(this);
		submitCodeButton.setOnClickListener(this);
		delMobileButton.setOnClickListener(this);
		delCodeButton.setOnClickListener(this);

		// Shared by both fields, so a change in either one re-evaluates both clear buttons and the
		// code submit state.
		TextWatcher watcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String inputMobile = mobileInput.getText().toString();
				String inputCode = codeInput.getText().toString();
				if (!"".equals(inputMobile)) {
					delMobileButton.setVisibility(View.VISIBLE);
				} else {
					delMobileButton.setVisibility(View.GONE);
				}
				if (!"".equals(inputCode)) {
					delCodeButton.setVisibility(View.VISIBLE);
					// Exactly 5 characters enables code submit through upateStep(1); any other
					// non-empty length, such as 4 or 6, disables it.
					if (inputCode.length() == 5) {
						upateStep(1);
					} else {
						submitCodeButton.setEnabled(false);
					}
				} else {
					submitCodeButton.setEnabled(false);
					delCodeButton.setVisibility(View.GONE);
				}
			}
		};
		mobileInput.addTextChangedListener(watcher);
		codeInput.addTextChangedListener(watcher);
	}

	/**
	 * Step 0 swaps the submit button for a disabled resend button, shows both code boxes and
	 * starts the countdown; step 1 only enables code submit.
	 */
	private void upateStep(int flag) {
		switch (flag) {
		case 0:
			submitButton.setEnabled(false);
			regetButton.setVisibility(View.VISIBLE);
			submitButton.setVisibility(View.GONE);
			regetButton.setEnabled(false);
			findViewById(R.id.write_code_box).setVisibility(View.VISIBLE);
			findViewById(R.id.get_code_box).setVisibility(View.VISIBLE);
			// counts the resend button down once per second
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Starting from 120, the label shows 120 down to 1, one step per second; at 0
					// the label loses its number and message 3 resets the counter and enables
					// resend.
					if (countdownSeconds > 0) {
						regetButton.setText("\u91cd\u65b0\u83b7\u53d6(" + countdownSeconds + ")");
						countdownSeconds--;
						handler.postDelayed(this, 1000);
					} else if (countdownSeconds == 0) {
						regetButton.setText("\u91cd\u65b0\u83b7\u53d6");
						handler.removeCallbacks(this);
						handler.sendEmptyMessage(3);
					}
				}
			}, 1000);
			break;
		case 1:
			submitCodeButton.setEnabled(true);
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_btn_left:
			finish();
			break;
		case R.id.login_gp_submit:
		// First submit and resend share one check (non-empty, 11 characters,
		// AppUtils.isValidMobile) before the lookup is sent.
		case R.id.btn_code_reget:
			String mobile = mobileInput.getText().toString();
			if ("".equals(mobile) || mobile.length() != 11 || !AppUtils.isValidMobile(mobile)) {
				AppUtils.showToast(this, "\u8bf7\u586b\u5199\u6b63\u786e\u7684\u624b\u673a\u53f7");
			} else {
				sendMobileLookup(mobile);
			}
			break;
		case R.id.btn_del_mobile:
			mobileInput.setText("");
			break;
		case R.id.login_gp_submitcode:
			String mobileNumber = mobileInput.getText().toString();
			String codeNumber = codeInput.getText().toString();
			// The number is checked again because it can be edited after the lookup; the code must
			// then be exactly 5 characters.
			if ("".equals(mobileNumber) || mobileNumber.length() != 11
					|| !AppUtils.isValidMobile(mobileNumber)) {
				AppUtils.showToast(this, "\u8bf7\u586b\u5199\u6b63\u786e\u7684\u624b\u673a\u53f7");
			} else if ("".equals(codeNumber) || codeNumber.length() != 5) {
				AppUtils.showToast(this, "\u8bf7\u586b\u5199\u6b63\u786e\u7684\u9a8c\u8bc1\u7801");
			} else {
				submitCodeCheck(mobileNumber, codeNumber);
			}
			break;
		case R.id.btn_del_code:
			codeInput.setText("");
			break;
		default:
			break;
		}
	}

	/**
	 * Shows the progress dialog that handler closes on reply, and embeds the number in a JSON form
	 * parameter; the returned id is stored for matching in onReponse.
	 */
	public void sendMobileLookup(String mobileNumber) {
		showDialog(0);
		findRequestId = hs
				.request(this, new String[] {
						"cmiajax/?",
						"mod=login&func=find&form={\"mobile\":\""
								+ mobileNumber + "\"}" }, null,
						"REQUEST_TYPE_DATA",
						"SERVER_TYPE_NORMAL");
	}

	/**
	 * Works like the lookup but uses func=checkcode with both mobile and code in the form; the id
	 * is stored in checkCodeRequestId.
	 */
	public void submitCodeCheck(String mobile, String code) {
		showDialog(0);
		Log.i("testMobile", mobile);
		checkCodeRequestId = hs.request(this, new String[] {
				"cmiajax/?",
				"mod=login&func=checkcode&form={\"mobile\":\""+mobile+"\",\"code\":\"" + code
						+ "\"}" }, null, "REQUEST_TYPE_DATA",
				"SERVER_TYPE_NORMAL");
	}

	@Override
	public void onReponse(Object id, InputStream inputStream)
			throws IOException {
		// The whole body is read and then decoded with the platform default charset before
		// parsing.
		byte[] byteArray = CommonUtils.readBytes(inputStream);
		String result = new String(byteArray);
		Log.i("zhangsan-test", result + "-----");

		// One message is obtained up front and is sent at most once, by whichever branch runs.
		Message msg = handler.obtainMessage();
		try {
			// A body that is not JSON or has no retcode falls into the catch, which sends -1.
			JSONObject jsonObject = new JSONObject(result);
			String retcode = jsonObject.getString("retcode");
			// Lookup reply: retcode 1 forwards a data value of 1, 300, 400 or 500 as the message
			// what, and other data values send nothing. retcode -2 sends -2, and any other retcode
			// sends -1.
			if (id.equals(findRequestId)) {
				hs.removeRequest(id);
				if ("1".equals(retcode)) {
					int data = jsonObject.getInt("data");
					switch (data) {
					case 1:
						msg.what = 1;
						handler.sendMessage(msg);
						break;
					case 300:
						msg.what = 300;
						handler.sendMessage(msg);
						break;
					case 400:
						msg.what = 400;
						handler.sendMessage(msg);
						break;
					case 500:
						msg.what = 500;
						handler.sendMessage(msg);
						break;
					default:
						break;
					}
				} else if ("-2".equals(retcode)) {
					msg.what = -2;
					handler.sendMessage(msg);
				} else {
					msg.what = -1;
					handler.sendMessage(msg);
				}
			}
			// Check reply: retcode 1 opens Login and finishes this activity without going through
			// handler; any other retcode sends -1.
			if (id.equals(checkCodeRequestId)) {
				hs.removeRequest(id);
				if ("1".equals(retcode)) {
					Intent goIntent = new Intent(this, Login.class);
					startActivity(goIntent);
					finish();
				} else {
					msg.what = -1;
					handler.sendMessage(msg);
				}
			}
		} catch (JSONException e) {
			msg.what = -1;
			handler.sendMessage(msg);
		}
	}

	@Override
	protected void onDestroy() {
		// Drops pending countdown runnables and queued messages so none runs after the activity is
		// destroyed.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * Required by ResponseListener; left empty here.
	 */
	@Override
	public void onFileDownloaded(Object id, InputStream inputStream)
			throws IOException {
	}
}
