/*
 * Shows one profile question in a fixed-size dialog, lists its answer options as tappable rows,
 * and posts either the chosen option or a typed custom answer to the server. onCreate builds the
 * handler and the views before it requests the question, so every reply has somewhere to go.
 * Network replies arrive in onReponse, which matches the request id to a message code and hands
 * the body to the handler. The handler then renders the question (100) or reports the submit
 * result (300). Each submit opens a loading dialog, and the 300 branch closes it.
 */
package com.belvinix.activity.profile;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvinix.R;
import com.belvinix.service.AppServices;
import com.belvinix.service.http.RequestSender;
import com.belvinix.service.http.ResponseListener;
import com.belvinix.service.file.ImageLoader;
import com.belvinix.service.user.UserManager;
import com.belvinix.util.AppUtils;
import com.belvinix.util.CommonUtils;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnswerQuestionDialog extends Dialog implements View.OnClickListener, ResponseListener {
	
	protected RequestSender requestSender;
	protected Context context;
	private TextView contentText;//put question content
	private TextView tagsText;//put question tags
	private ImageView picView;//put question pic
	private Button cancelButton;//cancel answering the question
	private LinearLayout optionsLayout;//it contain candidate answers to the question
	private LayoutInflater inflater;
	private View loadingView;//loading view
	private ImageLoader imageCache;
	private Handler handler;
	private Dialog loadingDialog = null;
	private JSONObject question;
	
	/**
	 * Ids returned by requestSender.request; onReponse compares the incoming id against each one
	 * to tell the question reply, the preset-answer reply and the custom-answer reply apart.
	 */
	private Object questionRequestId;
	private Object answerRequestId;
	private Object customAnswerRequestId;
	/**
	 * Row labels indexed by option position, so the first option shows A, the second B, and so on
	 * up to Z at index 25.
	 */
	private final String[] optionLabels = new String[]{"A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z"};
	private String uid;
	private String qid;

	private String avatarSmall;
	private String avatarMedium;
	private String avatarLarge;
	private String userSex;
	private String userNick;
	
	/* Show profile new activity data relation */
	private ShowProfileNewActivity.CommentInfo commentInfo;

	/**
	 * Copies sex, nick and three avatar URLs (keys 50b, 70 and 200 of the avatars object) into
	 * fields. A null argument or a missing avatars object leaves the earlier values untouched.
	 */
	public void setUserInfo(JSONObject userinfoObject) {
		if(null != userinfoObject) {
			userSex = userinfoObject.optString("sex");
			userNick = userinfoObject.optString("nick");
			JSONObject avatarsObject = userinfoObject.optJSONObject("avatars");
			if(null != avatarsObject) {
				avatarSmall = avatarsObject.optString("50b");
				avatarMedium = avatarsObject.optString("70");
				avatarLarge = avatarsObject.optString("200");
			}
		}
	}
	
	public AnswerQuestionDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * The only constructor that assigns context, which onCreate, the handler and option building
	 * all read. param supplies the qid that every request sends.
	 */
	public AnswerQuestionDialog(Context ctx, int theme, String uid, ShowProfileNewActivity.CommentInfo param) {
		this(ctx, theme);
		this.uid = uid; 
		this.qid = param.qid;
		this.commentInfo = param;
		this.context = ctx;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_profile_answer);
		inflater = LayoutInflater.from(context);
		requestSender = AppServices.getInstance(context).getRequestSender();
		imageCache = AppServices.getInstance(context.getApplicationContext()).getImageLoader();
		// The handler must exist before requestQuestion, because onReponse posts to it as soon as
		// the reply arrives.
		initHandler();
		bindViews();
		requestQuestion();
		Window dialogWindow = getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.width = this.context.getResources().getDimensionPixelSize(R.dimen.global_px420dp);
		lp.height = this.context.getResources().getDimensionPixelSize(R.dimen.global_px480dp);
		dialogWindow.setAttributes(lp);
		setCanceledOnTouchOutside(true);
 	}
	
	private void bindViews() {
		cancelButton = (Button)findViewById(R.id.dialog_answer_cancel);
		cancelButton.setOnClickListener(this);
		picView = (ImageView)findViewById(R.id.dialog_answer_detail_pic);
		contentText = (TextView)findViewById(R.id.dialog_answer_detail_content);
		tagsText = (TextView)findViewById(R.id.dialog_answer_detail_tags);
		optionsLayout = (LinearLayout)findViewById(R.id.dialog_answer_answer_option);
		loadingView = findViewById(R.id.loading_progress);
	}
	
	private void initHandler(){
		// The handler is created on the thread running onCreate, so messages posted from onReponse
		// are handled there and may touch views. Overriding dispatchMessage routes every message
		// through this switch.
		handler = new Handler(){
			@Override
			public void dispatchMessage(Message msg) {
				switch(msg.what){
					// Question reply: render it, then hide the spinner. The spinner hides even
					// when rendering fails, because showQuestion swallows its own errors.
					case 100:
						showQuestion(msg.obj.toString());
						loadingView.setVisibility(View.GONE);
						break;
					case 300:
						// Closes the loading dialog created by the latest showLoading before the
						// result is judged.
						loadingDialog.dismiss();
						String str = msg.obj.toString();
						try {
							JSONObject jobj = new JSONObject(str);
							String retcode = jobj.optString("retcode");
							// Retcodes -1, -3 and -4 show a reason and keep the dialog open so
							// another option can be picked. -2 (already answered) shows a toast
							// and closes the dialog.
							if("-1".equals(retcode)) {
								AppUtils.showToast(context, "答题失败：不能回答自己的问题");
								return;
							}else if("-3".equals(retcode)) {
								AppUtils.showToast(context, "答题失败：您与该用户的交友取向不匹配");
								return;
							}else if("-4".equals(retcode)) {
								AppUtils.showToast(context, "答题失败：这道题目已经被删除");
								return;
							}else if("-2".equals(retcode)) {
								AppUtils.showToast(context, "已答过该题，请换一道");
								dismiss();
								return;
							}
							// Any other retcode counts as success: the qid is added to the current
							// user's answeredQids before the dialog closes.
							UserManager userManager=AppServices.getInstance(context.getApplicationContext()).getUserManager();
							userManager.getCurrentUser().answeredQids.add(qid);
							AppUtils.showToast(context, "亲爱的小伙伴，我们已经帮你向TA搭讪啦！期待TA的回复吧!");
							dismiss();
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
					default:
						break;
				}
			}
		};
	}
	
	/**
	 * Renders the first element of data only when retcode is "1". A null string, another retcode,
	 * an empty array or any exception leaves the views as they were.
	 */
	private void showQuestion(String jsonString){
		JSONObject jsonObj;
		try {
			if(jsonString != null){
				jsonObj = new JSONObject(jsonString);
				String retcode = jsonObj.optString("retcode");
				if("1".equals(retcode)){
					JSONArray jsonArray = jsonObj.optJSONArray("data");
					if(jsonArray != null && jsonArray.length() > 0){
						question = jsonArray.getJSONObject(0);
						contentText.setText(question.optString("content"));
						tagsText.setText(question.optString("tags"));
						String picUrl = question.optString("pic_small");
						// Flag "4" gets the video icon as a placeholder; otherwise the previous
						// image is cleared. The pic_small load, requested at the 150dp size, then
						// fills the view.
						if ("4".equals(question.optString("flag"))) {
							picView.setImageResource(R.drawable.icn_video_small);
						} else {
							picView.setImageResource(0);
						}
						int requestSize = context.getResources().getDimensionPixelSize(R.dimen.global_px150dp);
						imageCache.load(picUrl, ImageLoader.forImage(picView, requestSize));
						addOptions(question.optJSONArray("options"));
					}
				}
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Asks the cmiajax endpoint for a single question by qid; qid 57, for example, yields
	 * mod=question&func=get_question_info_single&qid=57. The returned id is kept so onReponse can
	 * recognise the reply.
	 */
	private void requestQuestion(){
		StringBuilder sb=new StringBuilder();
		sb.append("mod=question&func=get_question_info_single");
		sb.append("&qid=");
		sb.append(qid);
		questionRequestId = requestSender.request(this, new String[] {"cmiajax/?", sb.toString()}, null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
	}
	
	/**
	 * Adds one row per option, each 70dp tall with a 4px bottom margin, and then a single
	 * custom-answer button row. An empty array adds nothing, not even the button.
	 */
	private void addOptions(JSONArray optionsArray) throws JSONException{
		if(optionsArray.length() > 0){
			LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(
					(ViewGroup.MarginLayoutParams) new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
							context.getResources().getDimensionPixelSize(R.dimen.global_px70dp)));
			itemLayoutParams.setMargins(0, 0, 0, 4);
			for(int i = 0; i < optionsArray.length(); i++){
				final String listAnswerValueTemp = optionsArray.getJSONObject(i).optString("value");
				// the last option "other answer" is replaced by the custom answer button below
				if(i == optionsArray.length() - 1 && "我有其它答案".equals(listAnswerValueTemp)){
					break;
				}else{
					View view = inflater.inflate(R.layout.answer_detail_list_items, null);
					final TextView itemTitle = (TextView)view.findViewById(R.id.ItemTitle);
					final TextView itemText = (TextView)view.findViewById(R.id.ItemText);
					final ImageView ItemImage = (ImageView) view.findViewById(R.id.ItemImage);
					itemTitle.setText(optionLabels[i]);
					itemText.setText(AppUtils.truncateToLength(listAnswerValueTemp, 15));
					// The key is stored one lower and submitAnswer adds one back, so an option
					// with key 3 is sent as option=3.
					final int listAnswerKeyTemp = optionsArray.getJSONObject(i).optInt("key") -1;
					optionsLayout.addView(view, itemLayoutParams);
					// Returning true for every event keeps the whole gesture with this row, so
					// ACTION_UP arrives here. DOWN shows the pressed look, UP restores it and
					// submits, and CANCEL restores it without submitting.
					view.setOnTouchListener(new View.OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if(event.getAction() == MotionEvent.ACTION_DOWN) {
								v.setBackgroundResource(R.drawable.btn_answer_bg_pressed);
								itemTitle.setTextColor(Color.WHITE);
								itemText.setTextColor(Color.WHITE);
								ItemImage.setImageResource(R.drawable.dt2);
							}else if(event.getAction() == MotionEvent.ACTION_UP) {
								v.setBackgroundResource(R.drawable.btn_answer_bg);
								itemTitle.setTextColor(context.getResources().getColor(R.color.select_title));
								itemText.setTextColor(context.getResources().getColor(R.color.font_color2));
								ItemImage.setImageResource(R.drawable.dt1);
								submitAnswer(listAnswerKeyTemp, listAnswerValueTemp);
							}else if(event.getAction() == MotionEvent.ACTION_CANCEL) {
								v.setBackgroundResource(R.drawable.btn_answer_bg);
								itemTitle.setTextColor(context.getResources().getColor(R.color.select_title));
								itemText.setTextColor(context.getResources().getColor(R.color.font_color2));
								ItemImage.setImageResource(R.drawable.dt1);
							}
							return true;
						}
						
					});
				}
			}
			// The custom-answer button is appended after the loop for any non-empty array; its
			// click reaches onClick through the other_answer id.
			View view = inflater.inflate(R.layout.answer_detail_list_other_items, null);
			Button otherBtn = (Button)view.findViewById(R.id.other_answer);
			otherBtn.setOnClickListener(this);
			optionsLayout.addView(view, itemLayoutParams);
		}
	}
	
	/**
	 * Builds a fresh cancelable loading dialog on each call and stores it in loadingDialog, which
	 * the 300 handler branch dismisses.
	 */
	private void showLoading() {
		View loadingView = getLayoutInflater().inflate(R.layout.loading_new, null);
		TextView text = (TextView)loadingView.findViewById(R.id.loading_text);
		text.setText("正在提交...");
		loadingDialog = new Dialog(context, R.style.Dialog_loading);
		loadingDialog.setContentView(loadingView);
		loadingDialog.setCancelable(true);
		loadingDialog.show();
	}
	
	/**
	 * Opens the loading dialog, then posts add_answer with the qid and the option number.
	 */
	public void submitAnswer(int listAnswerKeyTemp, String listAnswerValueTemp) {
		showLoading();
		StringBuilder sb=new StringBuilder();
		sb.append("mod=question&func=add_answer");
		sb.append("&qid=");
		sb.append(qid);
		sb.append("&option=");
		sb.append(listAnswerKeyTemp + 1);
		answerRequestId=requestSender.request(this, new String[] {"cmiajax/?", sb.toString()}, null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
	}

	@Override
	public void onReponse(Object requestId, InputStream is) throws IOException {
		String str = new String(CommonUtils.readBytes(is));
		requestSender.removeRequest(requestId);
		Message msg = handler.obtainMessage();
		if (requestId.equals(questionRequestId)){
			msg.what = 100;
			msg.obj = str;
		} else if (requestId.equals(customAnswerRequestId)){
			msg.what = 300;
			msg.obj = str;
			msg.arg1 = 100;
		} else if (requestId.equals(answerRequestId)){
			msg.what = 300;
			msg.obj = str;
		}
		handler.sendMessage(msg);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.other_answer:
				showOtherAnswerDialog();
				break;
			case R.id.dialog_answer_cancel:
				dismiss();
				break;
			default:
				break;
		}
		
	}
	
	/**
	 * Opens a second dialog with a text field. The back key cancels it, but a tap outside does
	 * not.
	 */
	private void showOtherAnswerDialog(){
		final Dialog dialog = new Dialog(context, R.style.Dialog_loading);
		View contentView = LayoutInflater.from(context).inflate(R.layout.answer_other_dialog, null);
		Button infoBtn = (Button)contentView.findViewById(R.id.setting_account_bind_confirm);
		Button cancelBtn = (Button)contentView.findViewById(R.id.setting_account_bind_cancel);
		final EditText textView = (EditText)contentView.findViewById(R.id.setting_account_bind_text);
		Window dialogWindow = dialog.getWindow(); 
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.width = this.context.getResources().getDimensionPixelSize(R.dimen.global_px432dp);
		dialogWindow.setAttributes(lp);
		infoBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String answerContent = textView.getText().toString().trim();
				// Input that is only whitespace is empty after trim; it is rejected with a toast
				// and the input dialog stays open.
				if("".equals(answerContent)) {
					AppUtils.showToast(context, "请输入你的答案");
				}else{
					submitCustomAnswer(answerContent);
					dialog.dismiss();
				}
			}
		});
		
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.addContentView(contentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
	
	/**
	 * Sends option=10 with uid, qid and the text. Uri.encode keeps characters such as & or = in
	 * the text from splitting the query.
	 */
	private void submitCustomAnswer(String content){
		showLoading();
		StringBuilder sb =new StringBuilder();
		sb.append("mod=question&func=add_answer");
		sb.append("&option=10");
		sb.append("&uid=");
		sb.append(uid);
		sb.append("&qid=");
		sb.append(qid);
		sb.append("&content=");
		sb.append(Uri.encode(content));
		customAnswerRequestId=requestSender.request(this, new String[] {"cmiajax/?", sb.toString()}, null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
}

	
}
