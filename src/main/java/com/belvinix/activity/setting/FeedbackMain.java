/*
 * Sends free-text feedback. onClick rejects blank text, URL-encodes the rest into one request and
 * keeps its id. onReponse forwards the matching reply to resultHandler on the UI thread. There,
 * retcode 1 closes the screen and anything else shows the request_error toast.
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
import com.belvinix.util.AppUtils;
import com.belvinix.util.CommonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 意见反馈
 */
public class FeedbackMain extends BaseActivity implements View.OnClickListener {

	private EditText contentInput;
	protected Object feedbackRequestId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_feedbackmain);
		ImageButton backButton = (ImageButton) findViewById(R.id.header_btn_left);
		TextView titleText = (TextView) findViewById(R.id.header_text_center);
		Button sendButton = (Button) findViewById(R.id.header_btn_right1);
		contentInput = (EditText) findViewById(R.id.content);

		backButton.setVisibility(View.VISIBLE);
		titleText.setText("意见反馈");
		backButton.setOnClickListener(this);
		sendButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_btn_left:
			finish();
			break;
		case R.id.header_btn_right1:
			String content = contentInput.getText().toString().trim();
			// The content is trimmed first, so text made only of spaces counts as empty.
			if ("".equals(content)) {
				AppUtils.showToast(this, "请填写反馈内容");
			} else {
				showDialog(2);
				// URLEncoder.encode declares UnsupportedEncodingException, a subclass of
				// IOException, which is why this call sits in a try.
				try {
					// UTF-8 URL encoding keeps characters such as &, = and Chinese text from
					// breaking the query; for example, "a&b" is sent as "a%26b".
					feedbackRequestId = hs.request(this, new String[] { "cmiajax/?",
							"mod=feedback&func=add_feedback&content=" + URLEncoder.encode(content, "UTF-8") },
							null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
				} catch (IOException e) {
				}
			}
			break;
		}
	}

	@Override
	public void onReponse(Object id, InputStream data) throws IOException {
		String str = new String(CommonUtils.readBytes(data), "utf-8");
		if (id.equals(feedbackRequestId)) {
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
			// Empty default, so an unparsable reply reaches the error toast.
			String retcode = "";
			try {
				retcode = new JSONObject(msg.obj.toString()).optString("retcode");
			} catch (Exception e) {
			}
			// On failure the screen stays open and the typed text is kept for another try.
			if ("1".equals(retcode)) {
				AppUtils.showToast(FeedbackMain.this, "感谢您的反馈");
				finish();
			} else {
				AppUtils.showToast(FeedbackMain.this, getString(R.string.request_error));
			}
		}
	};
}
