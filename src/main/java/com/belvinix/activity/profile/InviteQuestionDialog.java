/*
 * Lets the viewer pick up to three questions from the target user's invite list and send them as
 * an invitation. onCreate sets up the handler and views, then requests the list. onReponse routes
 * the list reply (100) and the submit reply (200) to the handler. Parsed entries go into
 * questions, which the adapter renders; a row click toggles that entry's selected flag together
 * with selectedQids, and confirm posts those qids. A failed or empty list replaces the list with
 * an empty-state message.
 */
package com.belvinix.activity.profile;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvinix.R;
import com.belvinix.service.AppServices;
import com.belvinix.service.http.RequestSender;
import com.belvinix.service.http.ResponseListener;
import com.belvinix.service.file.ImageLoader;
import com.belvinix.util.AppUtils;
import com.belvinix.util.CommonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteQuestionDialog extends Dialog implements View.OnClickListener, ResponseListener{
	private TextView confirmText;
	private TextView cancelText;
	private View loadingView;
	private View divider;
	private Handler handler;
	private ListView questionList;
	private LayoutInflater inflater;
	private BaseAdapter adapter;
	private int itemHeight;
	/**
	 * Holds qids in the order they were picked. It must stay in step with each InviteQuestion.selected
	 * flag.
	 */
	private List<String> selectedQids = new ArrayList<String>();
	protected RequestSender requestSender;
	private Object listRequestId;
	private Object submitRequestId;
	protected Context context;
	private Dialog submitDialog;
	private List<InviteQuestion> questions = new ArrayList<InviteQuestionDialog.InviteQuestion>();
	private ImageLoader imageHelper;
	private String targetUid;
	private String sex;
	
	public InviteQuestionDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * The only constructor that assigns context and targetUid, both of which are read from
	 * onCreate onward.
	 */
	public InviteQuestionDialog(Context context, int theme, String uid, String sex) {
		this(context, theme);
		this.targetUid = uid;
		this.context = context;
		this.sex = sex;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_visite_answer);
		inflater = LayoutInflater.from(context);
		// Fixed 96dp row height, which the adapter applies to each newly inflated row.
		itemHeight = context.getResources().getDimensionPixelSize(R.dimen.global_px96dp);
		requestSender = AppServices.getInstance(context).getRequestSender();
		imageHelper = AppServices.getInstance(context).getImageLoader();
		// The handler is set up before requestQuestions, and the views are bound before any reply
		// can reach them.
		initHandler();
		bindViews();
		requestQuestions();
		Window dialogWindow = getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.width = this.context.getResources().getDimensionPixelSize(R.dimen.global_px420dp);
		lp.height = this.context.getResources().getDimensionPixelSize(R.dimen.global_px453dp);
		dialogWindow.setAttributes(lp);
		setCanceledOnTouchOutside(true);
 	}
	
	private void bindViews(){
		cancelText = (TextView) findViewById(R.id.dialog_visite_cancel);
		confirmText = (TextView) findViewById(R.id.dialog_visite_confirm);
		divider = findViewById(R.id.line_hori_center);
		cancelText.setOnClickListener(this);
		confirmText.setOnClickListener(this);
		loadingView = findViewById(R.id.loading_progress);
		questionList = (ListView)findViewById(R.id.profile_visite_list);
		adapter = new QuestionAdapter();
		questionList.setAdapter(adapter);
		questionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Selecting adds the qid and sets the flag; once three are held, a fourth pick is
				// refused with a toast. Deselecting removes the qid by value, so the flag and the
				// list change together, and notifyDataSetChanged redraws the check marks.
				InviteQuestion question = questions.get(position);
				if(!question.selected) {
					if(selectedQids.size() == 3) {
						AppUtils.showToast(context, "最多邀请三个问题");
					}else {
						selectedQids.add(question.qid);
						question.selected = true;
						adapter.notifyDataSetChanged();
					}
				}else {
					selectedQids.remove(question.qid);
					question.selected = false;
					adapter.notifyDataSetChanged();
				}
						
			}
		});
	}
	
	private void initHandler(){
		handler = new Handler(){
			@Override
			public void dispatchMessage(Message msg){
				switch (msg.what){
					case 100:
						// List reply: entries are appended to questions, then the spinner hides
						// and the adapter redraws.
						parseQuestions(msg.obj.toString());
						loadingView.setVisibility(View.GONE);
						adapter.notifyDataSetChanged();
						break;
					case 200:
						// Submit reply: the loading dialog closes first. Retcode "1" closes the
						// invite dialog; anything else, including unparseable JSON, shows the
						// failure toast and leaves the dialog open for another try.
						submitDialog.dismiss();
						String str = msg.obj.toString();
						try {
							JSONObject jso = new JSONObject(str);
							String retcode = jso.optString("retcode");
							if("1".equals(retcode)){
								AppUtils.showToast(context, "邀请成功");
								dismiss();
							}else{
								AppUtils.showToast(context, "邀请失败");
							}
						} catch (JSONException e) {
							e.printStackTrace();
							AppUtils.showToast(context, "邀请失败");
						}
						break;
					default:
						break;
				}
			};
		};
	}
	
	/**
	 * Hides the list, the divider and the confirm button, and relabels cancel as the only button.
	 * The visite_answer_empty string is filled with a pronoun: 他 when sex is "男", otherwise 她.
	 */
	private void showEmptyState() {
		questionList.setVisibility(View.GONE);
		divider.setVisibility(View.GONE);
		confirmText.setVisibility(View.GONE);
		cancelText.setText("确定");
		RelativeLayout emptyRelativeLayout = (RelativeLayout)findViewById(R.id.profile_visite_empty);
		TextView emptyTextView = (TextView)findViewById(R.id.profile_visite_empty_text);
		emptyRelativeLayout.setVisibility(View.VISIBLE);
		String sexString = "她";
		if("男".equals(sex)) {
			sexString = "他";
		}
		emptyTextView.setText(context.getString(R.string.visite_answer_empty, sexString));
	}
	
	/**
	 * Expects data to be an object keyed by qid. For example, {"12":{...},"34":{...}} gives two
	 * entries with qids 12 and 34, added in the order keys() yields them. A retcode other than
	 * "1", an empty data object or any exception, including a missing data key, shows the empty
	 * state; a null result does nothing.
	 */
	private void parseQuestions(String result){
		try {
			if(result != null){
				final JSONObject obj = new JSONObject(result);
				String retcode = obj.optString("retcode");
				if("1".equals(retcode)){
					JSONObject dataObj = obj.getJSONObject("data");
					if(dataObj != null && dataObj.length() > 0){
						Iterator<String> iterator = dataObj.keys();
						while(iterator.hasNext()){
							InviteQuestion item = new InviteQuestion();
							String qid = iterator.next();
							JSONObject questionObj = dataObj.getJSONObject(qid);
							item.qid = qid;
							item.content = questionObj.optString("content");
							item.picUrl = questionObj.optString("pic_100");
							item.flag = questionObj.optString("flag");
							questions.add(item);
						}
					}else {
						showEmptyState();
					}
				} else {
					showEmptyState();
				}
			}
		} catch (Exception e) {
			showEmptyState();
		}
	}


	/**
	 * Joins selectedQids in pick order inside brackets, so picking 12 and then 34 sends
	 * qids=[12,34]. The list is not empty here, because the only call comes after onClick's size
	 * check.
	 */
	private void submitInvite(){
		StringBuilder sb = new StringBuilder("mod=question&func=set_invite_question");
		sb.append("&uid=");
		sb.append(targetUid);
		sb.append("&qids=");
		sb.append("[");
		int size = selectedQids.size();
		for(int i = 0; i < size; i++) {
			String qid = selectedQids.get(i);
			sb.append(qid);
			if(i != size - 1) {
				sb.append(",");
			}
		}
		sb.append("]");
		submitRequestId = requestSender.request(this, new String[]{"cmiajax/?",  sb.toString()}, null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
	}
	
	/**
	 * Asks for the invite questions of targetUid and keeps the request id so onReponse can route
	 * the reply.
	 */
	private void requestQuestions(){
		StringBuilder sb = new StringBuilder();
		sb.append("mod=question&func=get_invite_questions");
		sb.append("&uid=");
		sb.append(targetUid);
		listRequestId = requestSender.request(this, new String[]{"cmiajax/?",  sb.toString()}, null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
	}
	
	@Override
	public void onReponse(Object requestId, InputStream is) throws IOException {
		String response = new String(CommonUtils.readBytes(is));
		requestSender.removeRequest(requestId);
		Message msg = handler.obtainMessage();
		if (requestId.equals(listRequestId)){
			msg.what = 100;
			msg.obj = response;
		} else if (requestId.equals(submitRequestId)){
			msg.what = 200;
			msg.obj = response;
		}
		handler.sendMessage(msg);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.dialog_visite_cancel:
				dismiss();
				break;
			case R.id.dialog_visite_confirm:
				// Pressing confirm with nothing picked only shows a toast.
				if(selectedQids.size() == 0) {
					AppUtils.showToast(context, "请选择提问");
					return;
				}
 				// A fresh loading dialog is created for each submit and stored in submitDialog,
 				// which the 200 branch closes.
 				View loadingView = getLayoutInflater().inflate(R.layout.loading_new, null);
				TextView text = (TextView)loadingView.findViewById(R.id.loading_text);
				text.setText("正在提交...");
				submitDialog = new Dialog(context, R.style.Dialog_loading);
				submitDialog.setContentView(loadingView);
				submitDialog.setCancelable(true);
				submitDialog.show();
				submitInvite();
				break;
			default:
				break;
		}
	}

	
	/**
	 * One list entry; selected is kept equal to whether qid is in selectedQids.
	 */
	class InviteQuestion {
		String qid;
		String content;
		String picUrl;
		String flag;
		boolean selected=false;
	}
	
	class QuestionAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return questions.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the InviteQuestion.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			InviteQuestion item = questions.get(position);
			ItemHolder holder;
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.dialog_visite_answer_item, null);
				holder = new ItemHolder();
				holder.checkView = (ImageView)convertView.findViewById(R.id.dialog_visite_check);
				holder.picView = (ImageView)convertView.findViewById(R.id.dialog_visite_pic);
				holder.textView = (TextView)convertView.findViewById(R.id.dialog_visite_text);
				convertView.setTag(holder);
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemHeight);
				convertView.setLayoutParams(params);
			}else {
				holder = (ItemHolder) convertView.getTag();
			}
			if(item.selected) {
				holder.checkView.setSelected(true);
 			}else {
 				holder.checkView.setSelected(false);
 			}
			holder.textView.setText(item.content);
			// Flag "4" shows the video icon as a placeholder. Otherwise the old bitmap is cleared,
			// so a recycled row does not show the previous picture while pic_100 loads.
			if ("4".equals(item.flag)) {
				holder.picView.setImageResource(R.drawable.icn_video_small);
			} else {
				holder.picView.setImageBitmap(null);
			}
			// cancel the pending load of a recycled row before starting a new one
			if (holder.imageRequest != null) {
				holder.imageRequest.cancel();
			}
			// The load handle is kept in the holder so the next bind of this row can cancel it.
			holder.imageRequest = imageHelper.load(item.picUrl,
					ImageLoader.forImage(holder.picView, 0));
			return convertView;
		}
	}
	
	
	
	/**
	 * Per-row view cache stored as the row's tag, along with the row's pending image load.
	 */
	class ItemHolder {
		ImageView checkView;
		TextView textView;
		ImageView picView;
		ImageLoader.ImageResponse imageRequest;
	}
}
