/*
 * Shows the results of a system question: one row per option that has voters, with the option
 * letter and text, a voter count and a horizontal strip of voter avatars, plus a comment counter
 * and a share action. Each onResume calls requestInstepDetail; its response (message 5) builds the
 * allAnswers share string and then calls requestResult, whose response (message 100) is rendered
 * by renderResult. onReponse tells the two responses apart by comparing the returned id with the
 * stored request objects and posts the body to the handler. The firstLoad flag makes only the
 * first render build option rows, and later renders refresh just the comment count.
 */
package com.belvinix.activity.answer;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshHorizontalScrollView;
import com.belvinix.R;
import com.belvinix.activity.BaseActivity;
import com.belvinix.activity.profile.ShowProfileNewActivity;
import com.belvinix.open.OpenMainLayer;
import com.belvinix.service.AppServices;
import com.belvinix.service.http.ResponseListener;
import com.belvinix.util.AppUtils;
import com.belvinix.util.CommonUtils;
import com.belvinix.util.ThreadUtils;
import com.belvinix.widget.RoundAngleImageView;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResultSystemActivity extends BaseActivity implements
		View.OnClickListener, ResponseListener {

	/**
	 * Overlay hidden once a result response has been rendered.
	 */
	private FrameLayout loadingProgress;

	private LinearLayout optionLayout;
	private LayoutInflater inflater;


	private TextView commentButton;
	/**
	 * Running comment total, set from comment_num and increased by counts returned from the
	 * comment list.
	 */
	private int commentCount;
	private String qid;
	/**
	 * Key and text of the option holding the current user's avatar, set in addAvatars; both stay
	 * null when the user appears in no option's list.
	 */
	private String myOptionValue, myOptionKey;
	private String from;
	/**
	 * Handles returned by hs.request, kept so onReponse can match each response to its request.
	 */
	private Object resultRequest, instepRequest;

	private Handler handler;
	private Bundle extras;

	/**
	 * True until the first successful result render has built the option rows.
	 */
	private boolean firstLoad = true;

	/**
	 * Share text built from the instep detail response, such as " A、x; B、y;" for options x and y.
	 */
	private String allAnswers = "";
	/**
	 * Letters indexed by option position; an option index past Z throws inside the try in the
	 * handler, so allAnswers keeps its old value.
	 */
	private final String[] optionLetters = new String[] { "A", "B", "C", "D",
			"E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q",
			"R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	/**
	 * Keeps the answered toast to one showing per activity instance, although onResume runs many
	 * times.
	 */
	private boolean answeredHintShown = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater = LayoutInflater.from(this);
		extras = getIntent().getExtras();
		qid = extras.getString("qid");
		from = extras.getString("from");

		setContentView(R.layout.answer_result_system_new);
		mContext = this;
		loadingProgress = (FrameLayout) findViewById(R.id.loading_progress);

		ImageButton headerbtn = (ImageButton) findViewById(R.id.header_btn_left);
		// Back icon when opened from another screen (a "to", "profile" or "from" extra), home icon
		// otherwise; the click handling is the same either way.
		if ("callToAnswer".equals(getIntent().getStringExtra("to"))
				|| "otherprofile".equals(extras.getString("profile"))
				|| "2".equals(from)) {
			headerbtn.setImageResource(R.drawable.button_globaltop_back);
		} else {
			headerbtn.setImageResource(R.drawable.button_globaltop_home);
		}
		
		//统计统用
		if ("2".equals(from)) {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(mContext);

			SharedPreferences.Editor editorDefault = sp.edit();
			editorDefault.putString("position", "201051");

			editorDefault.commit();
		} else {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(mContext);

			SharedPreferences.Editor editorDefault = sp.edit();
			editorDefault.putString("position", "201011");

			editorDefault.commit();
		}

		headerbtn.setVisibility(View.VISIBLE);
		headerbtn.setOnClickListener(this);
		((TextView) findViewById(R.id.header_text_center)).setText("话题搭讪");

		ImageButton shareButton = (ImageButton) findViewById(R.id.header_btn_right2);
		shareButton.setImageResource(R.drawable.button_globaltop_share);
		shareButton.setVisibility(View.VISIBLE);
		shareButton.setOnClickListener(this);

		optionLayout = (LinearLayout) findViewById(R.id.answer_result_system_linear);
		initHandler();

		// The rows are built by the first renderResult call after onResume starts the request
		// chain.
		firstLoad = true;
	}

	/**
	 * A Handler with no arguments binds to the looper of the thread that runs onCreate, so both
	 * cases run there.
	 */
	@SuppressLint("HandlerLeak")
	private void initHandler() {
		handler = new Handler() {
			@Override
			public void dispatchMessage(Message msg) {
				switch (msg.what) {

				// Reads data.data[0].options, e.g. ["x","y"] gives " A、x; B、y;"; parse errors are
				// swallowed and requestResult runs either way, so the result always loads after
				// this response.
				case 5:
					try {
						String str = msg.obj.toString();
						JSONObject jsonObject = new JSONObject(str);
						if (jsonObject.optString("retcode").equals("1")) {
							JSONArray answerArray = jsonObject
									.optJSONObject("data")
									.optJSONArray("data").optJSONObject(0)
									.optJSONArray("options");
							if (answerArray.length() > 0) {
								StringBuilder sb = new StringBuilder();
								for (int i = 0; i < answerArray.length(); i++) {
									sb.append(" ");
									sb.append(optionLetters[i] + "、");
									sb.append(answerArray.get(i));
									sb.append(";");
								}
								allAnswers = sb.toString();
							}
						}
					} catch (Exception e) {
					}
					requestResult();
					break;
				// Renders the result, then hides the loading overlay, even when parsing fails.
				case 100:
					renderResult(msg.obj.toString());
					loadingProgress.setVisibility(View.GONE);
					break;
				}
			}
		};
	}

	/**
	 * Stores the request handle so onReponse can route the response to message 100.
	 */
	private void requestResult() {
			resultRequest = hs.request(this, new String[] {
					"cmiajax/?",
					"mod=question&func=sys_question_result_3&qid=" + qid }, null,
					"REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
	}

	/**
	 * With retcode "1" on the first call, adds one row per option with at least one voter, sums
	 * the votes into count and notes any option with none; later calls only refresh the comment
	 * count and return. Other retcodes skip the rows but still update the comment button.
	 */
	private void renderResult(String str) {
		try {
			JSONObject jsonObject = new JSONObject(str);
			String retcode = jsonObject.optString("retcode");
			boolean hasNoPerson = false;
			int count = 0;
			if ("1".equals(retcode)) {
				JSONObject dataJsonObject = jsonObject.optJSONObject("data");
				// Each resume repeats the request chain, so this early return stops the option
				// rows from being added again.
				if (!firstLoad) {
					commentCount = dataJsonObject.optInt("comment_num", 0);
					commentButton = (TextView) findViewById(R.id.commentbtn);
					commentButton.setText(AppUtils
							.formatBadgeCountInt(commentCount) + " 评论");
					return;
				} else {
					firstLoad = false;
				}

				JSONArray answerArray = dataJsonObject.optJSONArray("options");
				for (int i = 0; i < answerArray.length(); i++) {
					JSONObject answerChildObject = answerArray.getJSONObject(i);
					View view = inflater.inflate(
							R.layout.answer_result_system_new_item, null);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							new ViewGroup.LayoutParams(
									ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.WRAP_CONTENT));
					TextView questionView = (TextView) view
							.findViewById(R.id.answer_result_system_question);
					TextView questionNumView = (TextView) view
							.findViewById(R.id.answer_result_system_personnum);

					boolean isLast = (1 == answerChildObject
							.optInt("option_latest"));
					// Code 65 is 'A', so option 0 is A and option 2 is C.
					char c = (char) (i + 65);
					String option = answerChildObject.optString("option");
					// The last option with this exact text shows without its letter.
					String content = (isLast && "我有其它答案".equals(option)) ? ""
							: c + " ";
					content += option;
					questionView.setText(content);
					int num = answerChildObject.optInt("num", 0);
					questionNumView.setText(AppUtils.formatBadgeCountInt(num)
							+ "人 ");
					// The tag carries the option id and display text that the voter list screen
					// needs on click.
					questionNumView.setTag(new QuestionTag(qid,
							answerChildObject.optString("id"), content));
					count += num;
					// Options with no voters get no row at all; only the flag records them.
					if (num > 0) {
						questionNumView.setOnClickListener(this);
						bindOptionView(view,
								answerChildObject.optJSONArray("users"), i,
								answerChildObject.optString("id"),
								answerChildObject.optString("option"));
						optionLayout.addView(view, params);
					} else {
						hasNoPerson = true;
					}
				}

				commentCount = dataJsonObject.optInt("comment_num", 0);
			}

			commentButton = (TextView) findViewById(R.id.commentbtn);
			commentButton.setText(AppUtils.formatBadgeCountInt(commentCount)
					+ " 评论");

			LinearLayout commentBg = (LinearLayout) findViewById(R.id.commentbtn_bg);
			commentBg.setOnClickListener(this);
			// Opened with from "2" and no votes at all: any rows are cleared and a single empty
			// image is shown with a 100-pixel top margin.
			if (count == 0 && "2".equals(getIntent().getStringExtra("from"))) {
				optionLayout.removeAllViews();

				ImageView imageView = new ImageView(this);
				imageView.setImageResource(R.drawable.answer_empty02);
				LinearLayout.LayoutParams itemParam2 = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				itemParam2.gravity = Gravity.CENTER_HORIZONTAL;
				itemParam2.topMargin = 100;
				optionLayout.addView(imageView, itemParam2);

			} else {

				// Some option had no voters: one shared empty notice goes below the rows.
				if (hasNoPerson) {
					View view = inflater.inflate(
							R.layout.answer_system_noperson, null);
					ImageView imageView = (ImageView) view
							.findViewById(R.id.answer_result_system_empty);
					imageView.setImageResource(R.drawable.answer_empty01);
					LinearLayout.LayoutParams itemParam2 = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					itemParam2.gravity = Gravity.CENTER_HORIZONTAL;
					itemParam2.topMargin = getResources()
							.getDimensionPixelSize(R.dimen.global_px60dp);
					optionLayout.addView(view, itemParam2);
				}

				// The comment area is shown only on this path, not on the empty-image path.
				commentBg.setVisibility(LinearLayout.VISIBLE);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Fills one option's strip with square avatars, sized by global_px100dp with a global_px4dp
	 * gap. The current user's avatar uses the answer_result_me layout and goes in at index 0,
	 * which also records that option as the user's own. Other users get a round image appended in
	 * list order.
	 */
	private void addAvatars(LinearLayout linearLayout, JSONArray imgArray,
							String id, String option) {
		try {
			LinearLayout.LayoutParams itemParam = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			itemParam.width = getResources().getDimensionPixelSize(
					R.dimen.global_px100dp);
			itemParam.height = itemParam.width;
			itemParam.rightMargin = getResources().getDimensionPixelSize(
					R.dimen.global_px4dp);
			if (imgArray != null && imgArray.length() > 0) {
				for (int i = 0; i < imgArray.length(); i++) {
					final JSONObject jsonObject = imgArray.getJSONObject(i);
					String uid = jsonObject.optString("uid");
					String imgSmall = jsonObject.optString("avatar_70");

					ImageView mImageView = null;
					View view = null;
					if (um.getCurrentUser().uid.equals(uid)) {
						myOptionKey = id;
						myOptionValue = option;
						view = inflater.inflate(R.layout.answer_result_me, null);
						mImageView = (ImageView) view
								.findViewById(R.id.profile_showprofile_photo);
					} else {
						RoundAngleImageView RoundAngleImageView = new RoundAngleImageView(
								this);
						RoundAngleImageView.setClickAnimation(true);
						mImageView = RoundAngleImageView;
					}

					// The placeholder stays if avatar_70 is empty; otherwise imageLoader replaces
					// it.
					mImageView.setImageResource(R.drawable.bg_pic_defalt);
					if (imgSmall != null && imgSmall.length() > 0) {
						imageLoader.displayImage(imgSmall, mImageView);
					}

					mImageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Tapping your own avatar does nothing; any other avatar opens that
							// user's profile and reports the statistics events.
							if (!um.getCurrentUser().uid.equals(jsonObject
									.optString("uid"))) {
								Intent profileInten = new Intent(mContext,
										ShowProfileNewActivity.class);
								profileInten.putExtra("uid",
										jsonObject.optString("uid"));
								profileInten.putExtra("from", "1");
								startActivity(profileInten);
								AppServices.getInstance(ResultSystemActivity.this).getStatManager().report("206020,206021");
								MobclickAgent.onEvent(mContext,
										"answer_syst_result_avater");
							}
						}
					});

					if (um.getCurrentUser().uid.equals(uid)) {
						linearLayout.addView(view, 0, itemParam);
					} else {
						linearLayout.addView(mImageView, itemParam);
					}
				}
			} else {
				// Reached only when the user list is missing or empty; renderResult calls this
				// only for options with votes, so this covers a count above zero with no users
				// listed.
				View view = inflater.inflate(R.layout.answer_system_noperson,
						null);
				TextView textView = (TextView) view
						.findViewById(R.id.answer_result_system_empty);
				textView.setText("哎呦，这个选项还没有人诶");
				LinearLayout.LayoutParams itemParam2 = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				itemParam2.width = LinearLayout.LayoutParams.MATCH_PARENT;
				itemParam2.height = getResources().getDimensionPixelSize(
						R.dimen.global_px100dp);
				linearLayout.addView(view, itemParam2);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Pull-to-refresh is turned off before and after the avatars are added, so the strip only
	 * scrolls.
	 */
	private void bindOptionView(View view, JSONArray imgArray, int answer,
			String id, String option) {
		LinearLayout photoLinearLayout = (LinearLayout) view
				.findViewById(R.id.profile_weibo_photo_scrollview);
		PullToRefreshHorizontalScrollView profile_weibo_horizontalscrollview = (PullToRefreshHorizontalScrollView) view
				.findViewById(R.id.profile_weibo_horizontalscrollview);
		profile_weibo_horizontalscrollview
				.setMode(PullToRefreshBase.Mode.DISABLED);
		addAvatars(photoLinearLayout, imgArray, id, option);
		profile_weibo_horizontalscrollview
				.setMode(PullToRefreshBase.Mode.DISABLED);
	}

	private void closeActivity() {
		finish();
	}

	@Override
	public void onBackPressed() {
		closeActivity();
	}

	/**
	 * The comment list starts with request code 1000; its reply is handled in onActivityResult.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_btn_left:
			MobclickAgent.onEvent(mContext, "answer_sys_result_back");
			closeActivity();
			break;
		case R.id.commentbtn_bg:
			MobclickAgent.onEvent(mContext, "answer_result_comment");
			Intent commentIntent = new Intent(this, CommentListActivity.class);
			commentIntent.putExtra("uid", extras.getString("uid"));
			commentIntent.putExtra("qid", qid);
			startActivityForResult(commentIntent, 1000);
			break;
		case R.id.answer_result_system_personnum:
			MobclickAgent.onEvent(mContext, "answer_result_list");
			Intent personIntent = new Intent(this, UserList.class);
			QuestionTag question = (QuestionTag) v.getTag();
			personIntent.putExtra("qid", question.qid);
			personIntent.putExtra("option", question.option);
			// isMine is false whenever myOptionKey is null, meaning the user's avatar was found
			// under no option.
			personIntent.putExtra("isMine", question.option.equals(myOptionKey));
			personIntent.putExtra("title", question.title);
			personIntent.putExtra("myoption_value", myOptionValue);
			personIntent.putExtra("myoption_key", myOptionKey);
			personIntent.putExtra("from", from);
			personIntent.putExtra("content", extras.getString("content"));
			startActivity(personIntent);
			break;
		case R.id.header_btn_right2: // 分享
			MobclickAgent.onEvent(mContext, "answer_complete_share");
			Intent in = new Intent(this, OpenMainLayer.class);
			in.putExtra("from", 4);
			in.putExtra("qid", qid);
			in.putExtra("content", extras.getString("content"));
			in.putExtra("pic", extras.getString("pic"));
			in.putExtra("myoption_value", myOptionValue);
			// A non-empty allAnswers extra takes priority; otherwise the string built from the
			// instep response is used, which is still "" if that response has not arrived or
			// failed to parse.
			String allAnswer = allAnswers;
			if (getIntent().hasExtra("allAnswers")) {
				allAnswer = extras.getString("allAnswers");
				if (CommonUtils.isEmpty(allAnswer)) {
					allAnswer = allAnswers;
				}
			}
			in.putExtra("allAnswers", allAnswer);

			startActivity(in);
		}
	}

	@Override
	public void onReponse(Object id, InputStream data) throws IOException {
		// The whole body is read into a String with the platform default charset before matching.
		String str = new String(CommonUtils.readBytes(data));
		if (id.equals(resultRequest)) {
			// The request is removed before posting, and each branch posts its own message type to
			// the handler.
			hs.removeRequest(id); // remove
			Message msg = handler.obtainMessage();
			msg.what = 100;
			msg.obj = str;
			handler.sendMessage(msg);
		}
		if (id.equals(instepRequest)) {
			hs.removeRequest(id);
			Message msg = handler.obtainMessage();
			msg.what = 5;
			msg.obj = str;
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onFileDownloaded(Object id, InputStream data) throws IOException {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Tested against resultCode, not requestCode; the returned commentCount is added to the
		// current total, and result 300 is passed on to this activity's caller.
		if (resultCode == 1000) {
			commentCount += data.getIntExtra("commentCount", 0);
			commentButton
					.setText(AppUtils.formatBadgeCountInt(commentCount) + " 评论");
			setResult(300);
		}
	}

	/**
	 * Restarts the instep then result chain on every resume; after the first render this only
	 * updates the comment count.
	 */
	@Override
	protected void onResume() {
		requestInstepDetail();

		if (!answeredHintShown
				&& "2".equals(getIntent().getStringExtra("is_answerd"))) {
			answeredHintShown = true;
			AppUtils.showToast(
					this,
					"亲爱的小伙伴，小编已经帮你向参与本话题的同城异性发了消息，他们随时会搭理你哟！小编只能帮你到这儿了 ！");
		}

		super.onResume();
	}

	/**
	 * Does nothing without a qid; otherwise the request is made on a ThreadUtils worker and
	 * instepRequest is set on that thread.
	 */
	public void requestInstepDetail() {
		if (qid == null || CommonUtils.isEmpty(qid))
			return;

		ThreadUtils.execute(new Runnable() {

			@Override
			public void run() {
				instepRequest = hs.request(
						ResultSystemActivity.this,
						new String[] { "cmiajax/?",
								"mod=relation&func=get_instep_detail&qids="
										+ qid }, null, "REQUEST_TYPE_DATA",
						"SERVER_TYPE_NORMAL");

			}
		});

	}

	/**
	 * View tag for a voter count; option holds the option id, compared with myOptionKey, and title
	 * holds the shown text with its letter.
	 */
	class QuestionTag {
		String qid;
		String option;
		String title;

		public QuestionTag(String qid, String option, String title) {
			this.qid = qid;
			this.option = option;
			this.title = title;
		}
	}
}
