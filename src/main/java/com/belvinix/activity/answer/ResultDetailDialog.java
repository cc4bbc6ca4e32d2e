/*
 * Activity shown as a top-anchored dialog that fetches the review of one answered question, named
 * by the "qid" extra. It displays the question text, the chosen options, a picture and one tag.
 * loadDetail sends the request, and onReponse reads the body and posts it through handler with
 * what 100. showDetail then parses it and fills the views. Tapping the box or the button closes
 * the activity, with a fade on open and on close.
 */
package com.belvinix.activity.answer;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvinix.R;
import com.belvinix.activity.BaseActivity;
import com.belvinix.service.AppServices;
import com.belvinix.service.http.ResponseListener;
import com.belvinix.service.file.ImageLoader;
import com.belvinix.util.AppUtils;
import com.belvinix.util.CommonUtils;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResultDetailDialog extends BaseActivity implements ResponseListener {
	
	protected Context context = this;
	private ImageLoader imageLoader;
	private Object requestId;
	private String uid;
	private Handler handler;
	private ImageView picView;
	protected TextView contentView;
	protected TextView optionView;
	protected TextView optionHeView;
	protected TextView optionHeNickView;
	protected TextView tagsView;
	protected TextView optionTitleView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.fade_in,0);
		getWindow().setGravity(Gravity.TOP);
		setContentView(R.layout.answer_result_detail_dialog);
		imageLoader = AppServices.getInstance(getApplicationContext()).getImageLoader();
		contentView = (TextView)findViewById(R.id.answer_result_dialog_content);
		optionView = (TextView)findViewById(R.id.answer_result_dialog_option);
		picView = (ImageView)findViewById(R.id.answer_result_dialog_pic);
		optionTitleView = (TextView)findViewById(R.id.answer_result_dialog_option_title);
		optionHeView = (TextView)findViewById(R.id.answer_result_dialog_option_he);
		optionHeNickView = (TextView)findViewById(R.id.answer_result_dialog_option_he_nick);
		tagsView = (TextView)findViewById(R.id.detail_tags);
		String qid = getIntent().getStringExtra("qid");
		uid = getIntent().getStringExtra("uid");
		// The handler must exist before loadDetail, since a response can be posted as soon as the
		// request is sent.
		initHandler();
		loadDetail(qid);
		RelativeLayout allLayout = (RelativeLayout) findViewById(R.id.answer_result_dialog_box);
		allLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ResultDetailDialog.this.finish();
			}
		});
		Button finishButton = (Button) findViewById(R.id.answer_result_dialog_know);
		finishButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ResultDetailDialog.this.finish();
			}
		});
		int screenWidth = CommonUtils.getScreenWidth(context);
		// Width is the screen width less 20 pixels, so 1080 becomes 1060. The bottom margin is
		// also in raw pixels, not dp.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(screenWidth-20, FrameLayout.LayoutParams.WRAP_CONTENT);
		lp.bottomMargin = 150;
		allLayout.setLayoutParams(lp);
	}
	
	private void initHandler() {
		// No Looper is passed, so the handler binds to the thread running onCreate, and showDetail
		// runs there whichever thread delivered the response.
		handler = new Handler() {
			public void dispatchMessage(Message msg) {
				switch (msg.what) {
				case 100:// async request result
					showDetail(msg.obj.toString());
					break;
				}
			};
		};
	}
	
	private void loadDetail(String qid)
	{
		// The returned id is kept so onReponse can tell this response apart from others.
		requestId = hs.request(this, new String[]{"cmiajax/?","mod=question&func=review&qid="+qid}, null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
	}
	
	private void showDetail(String jsonString)
	{
		JSONObject jsonObject = null;
		// Any exception below is logged, leaving the remaining views unfilled. This covers bad
		// JSON, a missing "tags" object and an option outside A to Z.
		try {
			if(jsonString!=null)
			{
				jsonObject = new JSONObject(jsonString);
				String retcode = jsonObject.optString("retcode");
				if("1".equals(retcode))
				{
					JSONObject object = jsonObject.getJSONObject("data");
					String content = object.optString("content");
					// finish() only schedules closing, so the method goes on filling the views
					// below before the activity goes away.
					if(content==null||content.equals("null")||content.equals(""))
					{
						AppUtils.showToast(this, "该问题已被删除");
						finish();
					}
					contentView.setText(content);
					// Options are numbered from 1 in the JSON, and subtracting 1 indexes this
					// table. Option 3 shows as "C", and a missing field falls back to 1, which
					// shows as "A".
					String[] titleTag = new String[]{"A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z"};
					// When the viewer is the user named by the "uid" extra, only their own choice
					// is shown. Otherwise the other person's choice is shown unless flag is "2".
					// Because opt returns the raw value, that test matches only the string "2".
					if(um.getCurrentUser().uid.equals(uid))
					{
						optionTitleView.setText("我选");
						optionHeNickView.setVisibility(View.GONE);
						optionHeView.setVisibility(View.GONE);
					}
					else if("2".equals(object.opt("flag")))
					{
						optionHeNickView.setVisibility(View.GONE);
						optionHeView.setVisibility(View.GONE);
					}
					else
					{
						optionHeNickView.setText(Html.fromHtml(object.optString("nick")+"选"));
						int herSel = object.optInt("own_option",1)-1;
						optionHeView.setText(titleTag[herSel]+" "+object.optString("own_option_value"));
					}
					int mySel = object.optInt("my_option",1)-1;
					// When option_latest is "1" and the stored text is the free-answer phrase,
					// that text is shown alone without a letter.
					if("1".equals(object.optString("option_latest"))&&"我有其它答案".equals(object.optString("my_option_value")))
					{
						optionView.setText(object.optString("my_option_value"));
					}
					else
					{
						optionView.setText(titleTag[mySel]+" "+object.optString("my_option_value"));
					}
					// A flag of "4" shows a small video icon; any other value clears the image
					// before the picture is loaded.
					if("4".equals(object.optString("flag")))
					{
						picView.setImageResource(R.drawable.icn_video_small);
					}
					else
					{
						picView.setImageBitmap(null);      
					}
					String picString = object.optString("pic_small");
					int height = getResources().getDimensionPixelSize(R.dimen.global_px150dp);
					imageLoader.load(picString, ImageLoader.forImage(picView,height));
					// getJSONObject throws when "tags" is missing or not an object, and the catch
					// handles that. Otherwise only the value under the first name in the object is
					// shown.
					JSONObject array = object.getJSONObject("tags");
					if(array!=null)
					{
						JSONArray array2 = array.names();
						tagsView.setText(array.getString(array2.getString(0)));
					}
				}
			}
		} catch (Exception e) {
			Log.e("ResultDetailDialog", "Failed to show result detail", e);
		}
	}

	@Override
	public void onReponse(Object id, InputStream data) throws IOException {
		String responseText = new String(CommonUtils.readBytes(data));
		hs.removeRequest(id);
		Message msg = handler.obtainMessage();
		// A response for any other id still sends a message, but with what left at 0, which the
		// handler ignores.
		if (id.equals(requestId)) {
			msg.what = 100;
			msg.obj = responseText;
		} 
		handler.sendMessage(msg);
	}

	@Override
	public void onFileDownloaded(Object id, InputStream data) throws IOException {
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0,R.anim.fade_out);
	}
}
