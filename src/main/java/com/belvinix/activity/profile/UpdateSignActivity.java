/*
 * Lets the user edit the profile signature passed in through the "sign" extra, with a live
 * character count, and sends a changed value to the server. saveSign checks the text, builds a
 * form-style query and passes a ResponseListener whose onReponse posts the raw reply to
 * resultHandler. dispatchMessage then parses the JSON and, on success, finishes with result code
 * 600. Leaving through the header back button or the Back key goes through confirmExit, which asks
 * before discarding edits. signText and originalSign are the state both paths compare.
 */
package com.belvinix.activity.profile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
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

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateSignActivity extends BaseActivity implements
				View.OnClickListener {

	
	private EditText			signInput = null;
	private TextView			wordCountView = null;
	/**
	 * Captured when save or exit starts; the success branch returns this value, not whatever the
	 * field holds when the reply arrives.
	 */
	private String				signText;
	private Handler				resultHandler;
	/**
	 * Taken from the "sign" extra and may be null, in which case any text, even empty, counts as a
	 * change in confirmExit.
	 */
	private String				originalSign = null;
	private final Button		saveButton = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_update_sign);
		
		initViews();
		
		resultHandler = new Handler() {
			
			@Override
			public void dispatchMessage(Message msg) {
				switch (msg.what) {
				case 1:
					try {
						JSONObject jsonObject = new JSONObject(msg.obj.toString());
						
						// Success needs retcode "1" and a data field that is boolean true; any
						// other reply, including malformed JSON, shows the failure toast and keeps
						// the screen open.
						if ("1".equals(jsonObject.optString("retcode")) && jsonObject.optBoolean("data")) {
							AppUtils.showToast(UpdateSignActivity.this, "修改签名成功");
							
							Intent intent = new Intent();
							intent.putExtra("update", true);
							intent.putExtra("sign", signText);
							setResult(600, intent);
							
							finish();
						} else {
							AppUtils.showToast(UpdateSignActivity.this, "修改签名失败");
						}
					} catch (JSONException e) {
						e.printStackTrace();
						AppUtils.showToast(UpdateSignActivity.this, "修改签名失败");
					}
					break;
				default:
					break;
				}
			}
			
		};
	}
	
	private void initViews(){ 
		
		ImageButton backButton = (ImageButton)findViewById(R.id.header_btn_left);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(this);
		
		TextView title = (TextView)findViewById(R.id.header_text_center);
		title.setText("我的签名");
		
		ImageButton shareButton = (ImageButton)findViewById(R.id.header_btn_right2);
		shareButton.setImageResource(R.drawable.button_globaltop_ok);
		shareButton.setVisibility(View.VISIBLE);
		shareButton.setOnClickListener(this);
		
		wordCountView = (TextView)findViewById(R.id.profile_wordnum);
		signInput = (EditText)findViewById(R.id.profile_update_sign);
		TextWatcher textWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Shows the length in chars, e.g. a 12-char signature shows 12.
				wordCountView.setText(s.length() + "");
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}
			
		};
		// Registered before setText so the prefilled signature also sets the counter.
		signInput.addTextChangedListener(textWatcher);
		originalSign = getIntent().getStringExtra("sign");
		signInput.setText(originalSign);
		// setSelection puts the cursor at the end; it is skipped for null because there is no
		// length to take.
		if (originalSign != null) {
			signInput.setSelection(originalSign.length());
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_btn_left:
			MobclickAgent.onEvent(mContext, "profile_editsignatrue_back");
			confirmExit();
			break;
			
		case R.id.header_btn_right2:
			MobclickAgent.onEvent(mContext, "profile_editsignatrue_save");
			saveSign();
			break;
			
		default:
			break;
		}
	}
	
	private void saveSign() {
		
		signText = signInput.getText().toString();
		
		// The order matters: exactly empty text gets one message and whitespace-only text such as
		// "   " another; otherwise the untrimmed text is what gets saved.
		if (signText.equals("")) {
			AppUtils.showToast(this, "签名不能为空");
		} else if (signText.trim().equals("")){
			AppUtils.showToast(this, "输入签名有误，请重新输入");
		} else {
			// Unchanged text finishes with result code 1000 and update=false, and no request is
			// made.
			if (signText.equals(originalSign)) {
				Intent intent = new Intent();
				intent.putExtra("update", false);
				intent.putExtra("sign", signText);
				setResult(1000, intent);
				
				finish();
				return;
			}
			StringBuilder requestData = new StringBuilder();

			String sign = signText;
			
			
	        
			// 增加其他请求参数
			requestData.append("mod=profile&func=update_user_intro");
	        // Uri.encode escapes the signature so characters like & or = cannot split the query
	        // into extra parameters.
	        requestData.append("&").append("comment=").append(Uri.encode(sign));
			
			hs.request(
					new ResponseListener() {

						@Override
						public void onReponse(Object identifier,
								InputStream inputStream) throws IOException {
							String dataStr = new String(CommonUtils
									.readBytes(inputStream));
							
							hs.removeRequest(identifier);
							
							// The body goes to resultHandler as what 1, so parsing, toasts and
							// finish run in dispatchMessage on the thread that created the handler
							// in onCreate.
							Message msg = resultHandler.obtainMessage();
							msg.what = 1;
							msg.obj = dataStr;
							
							resultHandler.sendMessage(msg);
							
						}

						@Override
						public void onFileDownloaded(Object identifier,
								InputStream inputStream) {
							
						}
					},
					new String[] { "cmiajax/?", requestData.toString() },
					null,	
					"REQUEST_TYPE_DATA",
					"SERVER_TYPE_NORMAL");
		}
	}
	
	private void confirmExit() {
		
		signText = signInput.getText().toString();
		
		// When originalSign is null this is always true and the dialog shows; its handler finishes
		// only on what 1.
		if (!signText.equals(originalSign)) {
			AppUtils.showConfirmDialog(this, "是否放弃当前修改？", 2, new Handler(){
				@Override
				public void dispatchMessage(Message msg) {
					switch (msg.what) {
					case 1:
						finish();
						break;
	
					default:
						break;
					}
				}
				
			});
		} else {
			finish();
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back is consumed and routed to confirmExit; other keys return false without calling the
		// superclass.
		boolean bRet = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			confirmExit();
			bRet = true;
		}
		return bRet;
	}
}
