/*
 * Shows the comments on one answer result, named by the qid and uid intent extras, and lets the
 * user post a comment, reply to a comment, and like, delete or report a comment. Each action sends
 * an hs.request with a query string. The response comes back through onReponse or an anonymous
 * ResponseListener, which puts the JSON text into a Message; the message's what code (100 load,
 * 200 comment, 600 reply, 500 report, 400 delete, 300 like) picks the branch in the handler built
 * by initHandler. Those handler branches change the shared comments list from responses, and
 * CommentAdapter renders that list by position, so initViews and initHandler must run before the
 * first request.
 */
package com.belvinix.activity.answer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.belvinix.R;
import com.belvinix.activity.BaseActivity;
import com.belvinix.activity.profile.ShowProfileNewActivity;
import com.belvinix.service.AppServices;
import com.belvinix.service.http.ResponseListener;
import com.belvinix.service.user.UserInfo;
import com.belvinix.util.AppUtils;
import com.belvinix.util.CommonUtils;
import com.belvinix.widget.CustomRelativeLayout;
import com.belvinix.widget.CustomRelativeLayout.KeyboardChangeListener;
import com.belvinix.widget.FaceConversionUtil;
import com.belvinix.widget.FaceRelativeLayout;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应答结果评论页面
 */
public class CommentListActivity extends BaseActivity implements OnClickListener, ResponseListener {

	/**
	 * Used only by CommentAdapter to inflate new rows.
	 */
	private LayoutInflater inflater;

	private EditText replyInput; // 手动输入评论
	private ImageButton faceBtn; // 表情按钮

	private FrameLayout pd;// 页面加载动画
	private String qid;
	private String uid;
	private PullToRefreshListView listView;
	private CommentAdapter adapter;
	protected FaceRelativeLayout faceLayout;
	private View faceForm;// 表情列表
	private View faceLayoutWrapper;// 表情列表

	/**
	 * Starts at 1 and advances only after a successful, non-empty page, so each pull-to-refresh
	 * asks for the next page and appends it.
	 */
	private int page = 1;// 页码索引
	/**
	 * True when the logged-in user matches the uid extra; long-press then offers delete on every
	 * row instead of report.
	 */
	private boolean isOwner = false;// 当前登录用户是否为该用户
	private String commentContent;// 评论(回复)内容
	private String submittedComment;// 已提交的评论内容
	/**
	 * Together with a non-null replyInfo, value 2 makes submitComment call submitReply; resetInput
	 * restores 1 and null.
	 */
	private int replyType = 1;// 回复类型 1 评论 | 2 回复
	private CommentInfo replyInfo;// 被回复的评论

	/**
	 * Handles returned by hs.request; onReponse compares the incoming reqFlag against them to
	 * choose the message code.
	 */
	private Object getCommentsId;
	private Object getSubmitCommentIds;
	private Object getReportId;
	private Handler handler;
	private Object replyIds;
	private Bitmap bitmap;

	private CustomRelativeLayout rootLayout;

	/**
	 * Locally posted entries are inserted at index 0 and loaded pages are appended; adapter
	 * positions index straight into this list.
	 */
	private final ArrayList<CommentInfo> comments = new ArrayList<CommentInfo>();// 评论
	/**
	 * Ids of comments posted from this screen; parseComments skips server rows with these ids so a
	 * posted comment is not shown twice when later pages arrive.
	 */
	private final ArrayList<String> localCommentIds = new ArrayList<String>();// 本地新增的评论id
	private final ArrayList<String> deletedCommentIds = new ArrayList<String>();// 已删除的评论id

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater = LayoutInflater.from(this);
		mContext = this;
		qid = getIntent().getStringExtra("qid");
		uid = getIntent().getStringExtra("uid");
		if (um.getCurrentUser().uid.equals(uid)) {
			isOwner = true;
		}
		um = AppServices.getInstance(getApplicationContext()).getUserManager();
		setContentView(R.layout.result_system_comment_list);
		pd = (FrameLayout) findViewById(R.id.loading_progress);
		faceLayoutWrapper = findViewById(R.id.ll_facechoose);
		faceBtn = (ImageButton) findViewById(R.id.btn_setting_msg_face);
		faceLayout = (FaceRelativeLayout) findViewById(R.id.FaceRelativeLayout);
		faceLayout.hideCartoonFace();

		// 返回按钮
		ImageButton leftBtn = (ImageButton) findViewById(R.id.header_btn_left);
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setOnClickListener(this);
		TextView headerTitleView = (TextView) findViewById(R.id.header_text_center);
		headerTitleView.setText("评论详情");

		ImageButton myReplyBtn = (ImageButton) findViewById(R.id.header_btn_right2);
		myReplyBtn.setImageResource(R.drawable.button_globaltop_qa);
		myReplyBtn.setVisibility(View.VISIBLE);
		myReplyBtn.setOnClickListener(this);

		// Order matters: the load response reaches parseComments, which uses the adapter and
		// listView set up in initViews, and every response is posted to the handler created by
		// initHandler.
		initViews();
		initHandler();
		loadComments();
		replyInput = (EditText) findViewById(R.id.setting_msg_txtbox);
		replyInput.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Focusing the text box closes the emoji panel and resets the face button icon, so
				// the keyboard and the panel are not both open.
				if (hasFocus && faceForm.getVisibility() == View.VISIBLE) {
					faceForm.setVisibility(View.GONE);
					faceBtn.setImageResource(R.drawable.chatting_setmode_biaoqing_btn_normal);
				}
			}
		});
		// Same id as faceLayoutWrapper, so both fields refer to one view.
		faceForm = findViewById(R.id.ll_facechoose);
		Button replyBoxBtn = (Button) findViewById(R.id.btn_setting_msg);
		replyBoxBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				commentContent = replyInput.getText().toString();
				// getText().toString() does not return null, so only an empty string is stopped
				// here; whitespace-only text passes and is caught by the trim check in
				// submitComment.
				if (commentContent == null || commentContent.equals("")) {
					AppUtils.showToast(CommentListActivity.this, "请输入评论！");
				} else {
					submitComment(qid);
				}
			}
		});

		// Stores a fixed marker under the key position in the default preferences each time the
		// screen is created.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		Editor editor = sp.edit();
		editor.putString("position", "201032");
		editor.commit();
	}

	private void submitComment(String qid) {
		MobclickAgent.onEvent(mContext, "answer_comment_send");
		// Reply mode is used only while a row tap has set replyType to 2 and stored replyInfo;
		// otherwise the text is posted as a new comment.
		if (replyType == 2 && replyInfo != null) {
			if ("".equals(commentContent.trim())) {
				AppUtils.showToast(CommentListActivity.this, "输入回复有误，请重新输入！");
			} else {
				submitReply(qid);
			}
		} else {
			if ("".equals(commentContent.trim())) {
				AppUtils.showToast(CommentListActivity.this, "输入评论有误，请重新输入！");
			} else {
				// Snapshot of the text before the box is cleared, so the 200 branch can show what
				// was sent.
				submittedComment = commentContent;
				// Only the content is Uri.encode'd, so for example "a&b" is sent as "a%26b" and
				// cannot split the query; uid and qid are appended as they are.
				getSubmitCommentIds = hs
						.request(CommentListActivity.this,
								new String[] {
										"cmiajax/?",
										"mod=comment&func=comment&type=1&target_uid=" + uid + "&target_id="
												+ qid + "&content=" + Uri.encode(commentContent) }, null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");

				// 隐藏表情框
				hideFacePanel();
				// The box is cleared as soon as the request is sent, before any response;
				// commentContent keeps the text until a success clears it.
				replyInput.setText("");
				AppUtils.hideKeyboard(mContext, replyInput);
			}
		}
	}

	private void loadComments() {
		// Requests the current page for this target; the returned handle routes the response to
		// code 100.
		getCommentsId = hs.request(
				CommentListActivity.this,
				new String[] { "cmiajax/?",
						"mod=comment&func=get_target_comment&type=1&target_id=" + qid + "&target_uid=" + uid
								+ "&page=" + page }, null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
	}


	/**
	 * Linear scan by commentId that returns the first match or null; the report and delete
	 * branches look up by id so they still find the entry after rows have shifted.
	 */
	private CommentInfo findComment(String commentId) {
		for (CommentInfo c : comments) {
			if (c.commentId.equals(commentId)) {
				return c;
			}
		}
		return null;
	}

	private int listOffset = 0;
	private int item_count = 0;
	/**
	 * Row last tapped for reply; message 101 scrolls back to it after the layout resizes.
	 */
	private int scrollPosition = 0;
	private int replyViewHeight = 0;

	private void initHandler() {
		// The no-argument Handler binds to the Looper of the thread running onCreate, so
		// dispatchMessage runs there and may touch views and the comments list.
		handler = new Handler() {

			@Override
			public void dispatchMessage(Message msg) {
				switch (msg.what) {
				case 100:
					// 获取评论
					parseComments(msg.obj.toString());
					pd.setVisibility(View.GONE);
					break;

				case 200:
					// 提交评论
					try {
						JSONObject json = new JSONObject(msg.obj.toString());
						String errno = json.optString("retcode");

						// A retcode of "1" counts as success in every branch; any other value
						// shows a failure toast.
						if ("1".equals(errno)) {

							JSONObject data = json.getJSONObject("data");
							final CommentInfo newComment = new CommentInfo();
							UserInfo sInfo = um.getCurrentUser();

							// The new id comes from data.result, with "" if absent; time falls
							// back to "刚刚" when the server omits it.
							newComment.commentId = data.optString("result", "");
							newComment.uid = sInfo.uid;
							newComment.avatar = sInfo.avatar;

							String time = data.optString("time", "刚刚");
							newComment.optionKey = data.optString("option_key");
							newComment.optionValue = data.optString("option_value");
							if ("1".equals(data.optString("option_latest"))) {
								newComment.isLatest = true;

							}
							newComment.time = time;
							// submittedComment holds the text sent with this request.
							newComment.content = submittedComment;
							newComment.nick = sInfo.nick;
							newComment.likeNum = "0";
							newComment.isSelf = true;
							// Recording the id keeps a later page from adding the server's copy of
							// this comment.
							localCommentIds.add(newComment.commentId);
							comments.add(0, newComment);
							adapter.notifyDataSetChanged();

							// Cleared only on success, so after a failure commentContent still
							// holds the unsent text.
							commentContent = null;
						} else {

							AppUtils.showToast(CommentListActivity.this, "评论失败!");

						}

					} catch (JSONException e1) {

						e1.printStackTrace();
						AppUtils.showToast(CommentListActivity.this, "评论失败!");
					}

					break;
				case 500:
					// 举报评论
					try {
						if (msg.obj == null) {
							return;
						}
						JSONObject json = new JSONObject(msg.obj.toString());
						String errno = json.optString("retcode");
						if ("1".equals(errno)) {
							// The id comes from the bundle filled in reportComment's listener;
							// setting isReported makes reportComment refuse a second report with a
							// toast.
							CommentInfo commentInfo = findComment(msg.getData().getString("id"));
							if (commentInfo != null) {
								commentInfo.isReported = true;
							}
							AppUtils.showToast(mContext, "举报成功");
						} else {
							AppUtils.showToast(mContext, "举报失败");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// Closes the dialog opened by showDialog(2) in reportComment, after success,
					// failure or a JSON error.
					dismissMyDialog(2);

					break;
				case 400:
					// 删除评论

					try {
						JSONObject json = new JSONObject(msg.obj.toString());
						String errno = json.optString("retcode");
						// The entry is looked up by the id captured when the delete was confirmed.
						CommentInfo info = findComment(msg.getData().getString("id"));
						// Success needs retcode "1", a true data flag, and the entry still being
						// in the list.
						if ("1".equals(errno) && json.optBoolean("data") && info != null) {

							// 删除成功
							// An id is kept in at most one of the two lists. Deleting a locally
							// added comment drops it from localCommentIds, while deleting a loaded
							// one records it in deletedCommentIds.
							if (localCommentIds.contains(info.commentId)) {
								localCommentIds.remove(info.commentId);
							} else {
								deletedCommentIds.add(info.commentId);
							}
							// Removed by object rather than by the stored position, so rows
							// inserted at index 0 since the request cannot cause the wrong row to
							// go.
							comments.remove(info);
							adapter.notifyDataSetChanged();
						} else {

							AppUtils.showToast(CommentListActivity.this, "删除评论失败!");

						}
					} catch (JSONException e) {

						e.printStackTrace();
					}
					// Closes the dialog opened in confirmDelete, whatever the outcome.
					dismissMyDialog(2);
					break;
				case 600:
					// 回复

					try {
						// Same steps as code 200; the displayed content already carries the
						// "回复nick：" prefix added in submitReply.
						JSONObject json = new JSONObject(msg.obj.toString());
						String errno = json.optString("retcode");

						if ("1".equals(errno)) {

							JSONObject data = json.getJSONObject("data");
							final CommentInfo newComment = new CommentInfo();
							UserInfo sInfo = um.getCurrentUser();

							newComment.commentId = data.optString("result", "");
							newComment.uid = sInfo.uid;
							newComment.avatar = sInfo.avatar;

							CommonUtils.formatTime(Calendar.getInstance().getTime());
							String time = data.optString("time", "刚刚");
							newComment.time = time;
							newComment.optionKey = data.optString("option_key");
							newComment.optionValue = data.optString("option_value");
							if ("1".equals(data.optString("option_latest"))) {
								newComment.isLatest = true;

							}
							newComment.content = submittedComment;
							newComment.nick = sInfo.nick;
							newComment.likeNum = "0";
							newComment.isSelf = true;
							comments.add(0, newComment);
							adapter.notifyDataSetChanged();
							localCommentIds.add(newComment.commentId);
							commentContent = null;
						} else {

							AppUtils.showToast(CommentListActivity.this, "回复失败!");

						}

					} catch (JSONException e1) {

						e1.printStackTrace();
						AppUtils.showToast(CommentListActivity.this, "回复失败!");
					}

					break;
				case 101:
					// Posted 300 ms after a root resize. If the target is not the last row, it
					// scrolls smoothly; otherwise it jumps. With 5 rows and scrollPosition 4,
					// getCount()-1 is 4, so setSelection(4) is used.
					if (scrollPosition < adapter.getCount() - 1) {
						listView.getRefreshableView().smoothScrollToPosition(scrollPosition);
					} else {
						listView.getRefreshableView().setSelection(scrollPosition);

					}
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * Returns the input to plain comment mode: empty text, default hint, no reply target.
	 */
	private void resetInput() {
		replyInput.setText("");
		replyType = 1;
		replyInfo = null;
		replyInput.setHint(getResources().getString(R.string.setting_msg_hint));
		replyInput.setText("");

	}

	private Button replyInputBtn;

	private void initViews() {
		replyInputBtn = (Button) findViewById(R.id.setting_msg_txtbox_in);
		rootLayout = (CustomRelativeLayout) findViewById(R.id.result_system_comment_list_parent);
		rootLayout.setOnKeyboardChangeListener(new KeyboardChangeListener() {

			@Override
			public void onSizeChanged(int w, int h, int oldw, int oldh) {
				// An old height of 0 is the first layout pass, so only later resizes, such as the
				// keyboard opening, schedule the scroll.
				if (oldh != 0) {
					Message msg = handler.obtainMessage(101);
					msg.arg1 = h;
					msg.what = 101;
					handler.sendMessageDelayed(msg, 300);
				}
			}

			@Override
			public void onKeyboardChange() {

			}
		});
		listView = (PullToRefreshListView) findViewById(R.id.result_system_comment_list);
		adapter = new CommentAdapter();
		View parent = findViewById(R.id.empty_image_parent);
		ImageView img = (ImageView) findViewById(R.id.empty_image);
		// Kept in a field so onDestroy can recycle it.
		bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img16);
		img.setImageBitmap(bitmap);
		// Shown in place of the list while the adapter count is 0.
		listView.setEmptyView(parent);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {

				// Fetches the next page and appends it; existing entries are not cleared.
				loadComments();
			}
		});

	}

	/**
	 * 举报评论
	 */
	private void reportComment(final int pos) {
		// pos indexes the list at long-press time; the entry is captured as final so the listener
		// reports the same comment.
		final CommentInfo commentInfo = comments.get(pos);
		if (commentInfo.isReported) {
			AppUtils.showToast(mContext, "已经举报了该评论");
			return;
		}
		// Dialog 2 stays up until the 500 branch dismisses it.
		showDialog(2);
		getReportId = hs.request(new ResponseListener() {

			@Override
			public void onReponse(Object reqFlag, InputStream is) throws IOException {
				String json = new String(CommonUtils.readBytes(is));
				hs.removeRequest(reqFlag);
				Message msg = handler.obtainMessage();
				// Only the report request uses this listener; the id names the comment to mark as
				// reported.
				if (reqFlag.equals(getReportId)) {
					msg.what = 500;
					Bundle bundle = new Bundle();
					bundle.putString("id", commentInfo.commentId);
					msg.setData(bundle);
					msg.obj = json;
				}

				handler.sendMessage(msg);

			}

			@Override
			public void onFileDownloaded(Object id, InputStream data) throws IOException {

			}
		}, new String[] { "cmiajax/?",
				"mod=police&func=add_complain&target_uid=" + commentInfo.uid + "&target_id=" + qid + "&sort_key=30"
						+ "&detail_sort_key=33" },

		null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
	}

	/**
	 * On retcode "1", data is an object whose rows are keyed by index strings "0", "1" and so on.
	 * Each row becomes a CommentInfo appended to the end. Any exception, an empty data object or
	 * retcode "2203" sets atEnd; in every case the adapter is notified and the pull indicator is
	 * stopped.
	 */
	private void parseComments(String json) {

		boolean atEnd = false;
		try {
			JSONObject data = new JSONObject(json);
			String errno = data.optString("retcode");
			if ("1".equals(errno)) {
				String uid = um.getCurrentUser().uid;
				JSONObject commentData = data.optJSONObject("data");
				if (commentData != null && commentData.length() > 0) {

					for (int i = 0; i < commentData.length() - 1; i++) {
						JSONObject result = commentData.optJSONObject("" + i);
						CommentInfo item = new CommentInfo();
						// Rows the user posted from this screen are already at the top of the
						// list.
						if (localCommentIds.contains(result.optString("id"))) {
							continue;
						}
						item.uid = result.optString("uid");
						item.avatar = result.optString("avatar");
						item.nick = result.optString("nick");
						if (1 == result.optInt("option_latest")) {
							item.isLatest = true;
						}
						item.time = result.optString("time");
						item.content = result.optString("content");
						item.likeNum = result.optString("like_num", "0");
						// Matches the current user so long-press offers delete on the user's own
						// comments.
						item.isSelf = uid.equals(item.uid);
						item.commentId = result.optString("id");
						item.optionKey = result.optString("option_key");
						item.optionValue = result.optString("option_value");
						item.isLiked = result.optBoolean("is_liked");
						comments.add(item);
					}
					// Advanced only for a non-empty page; an empty page leaves it unchanged, so
					// the next refresh asks for the same page again.
					page++;

				} else {
					atEnd = true;
				}
			} else if ("2203".equals(errno)) {
				atEnd = true;
			}

		} catch (Exception e) {
			atEnd = true;

		}
		adapter.notifyDataSetChanged();
		listView.onRefreshComplete();

	}

	/**
	 * Closes the emoji panel and keyboard and restores the face button's normal icon.
	 */
	private void hideFacePanel() {
		faceLayoutWrapper.setVisibility(View.GONE);
		AppUtils.hideKeyboard(mContext, replyInput);
		faceBtn.setImageResource(R.drawable.chatting_setmode_biaoqing_btn_normal);
	}

	/**
	 * Back first closes an open emoji panel; only when it is closed does the activity finish.
	 */
	public void handleBack() {
		if (faceLayoutWrapper.getVisibility() == View.VISIBLE) {
			hideFacePanel();
		} else {
			AppUtils.hideKeyboard(this, replyInput);
			CommentListActivity.this.finish();
		}
	}

	@Override
	public void onBackPressed() {
		handleBack();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_btn_left:
			handleBack();

			break;
		// Opens the result detail with the same qid and uid.
		case R.id.header_btn_right2: {
			AppUtils.hideKeyboard(CommentListActivity.this, replyInput);
			Intent intent = new Intent(mContext, ResultDetailDialog.class);
			intent.putExtra("qid", qid);
			intent.putExtra("uid", uid);
			startActivity(intent);
			break;
		}
		// The avatar's tag holds the commenter uid set in getView.
		case R.id.result_system_comment_list_avatar: {
			AppUtils.hideKeyboard(CommentListActivity.this, replyInput);
			Intent userProfile = new Intent(mContext, ShowProfileNewActivity.class);
			userProfile.putExtra("uid", v.getTag().toString());
			userProfile.putExtra("from", "1");
			startActivity(userProfile);
			break;
		}
		case R.id.result_system_comment_list_zan: {
			String str_zan = v.getTag().toString();
			// The tag is the row position set in getView.
			int pos = Integer.parseInt(str_zan);
			CommentInfo info = comments.get(pos);
			// Liking an already-liked comment or one's own comment is refused before any request
			// is sent.
			if (info.isLiked) {
				MobclickAgent.onEvent(mContext, "answer_comment_laud_valid");
				AppUtils.showToast(CommentListActivity.this, "已赞过该条评论");
				return;
			}
			UserInfo userInfo = um.getCurrentUser();

			if (info.uid.equals(userInfo.uid)) {
				MobclickAgent.onEvent(mContext, "answer_comment_laud_novalid");
				AppUtils.showToast(CommentListActivity.this, "不能对自己赞");
				return;
			}
			// Updated locally before the request, so for example likeNum "7" becomes "8" at once;
			// the 300 message has no case in the handler, so the response does not change it.
			info.isLiked = true;
			info.likeNum = "" + (CommonUtils.toInt(info.likeNum) + 1);
			adapter.notifyDataSetChanged();

			likeComment(info.commentId, pos);
		}
		default:
			break;
		}
	}

	/**
	 * Prefixes the text with the target nick, e.g. nick "Tom" and text "ok" give "回复Tom：ok", which
	 * is both sent and shown.
	 */
	private void submitReply(String qid) {
		MobclickAgent.onEvent(mContext, "answer_comment_reply");
		commentContent = "回复" + replyInfo.nick + "：" + commentContent;

		submittedComment = commentContent;
		// comment_id and comment_uid name the replied comment; the handle routes the response to
		// code 600.
		replyIds = hs.request(
				CommentListActivity.this,
				new String[] { "cmiajax/?",
						"mod=comment&func=reply&type=1&target_id=" + qid + "&target_uid=" + uid + "&comment_id="
								+ replyInfo.commentId + "&comment_uid=" + replyInfo.uid + "&retmean=" + Uri.encode(commentContent) }, null, "REQUEST_TYPE_DATA",
				"SERVER_TYPE_NORMAL");
		// Reply mode is reset right after the request is sent. submittedComment keeps the text
		// for the response handler to display.
		resetInput();
		hideFacePanel();
		AppUtils.hideKeyboard(mContext, replyInput);
	}

	/**
	 * The position travels in the bundle alongside the JSON under code 300.
	 */
	private void likeComment(String commentId, final int pos) {

		hs.request(new ResponseListener() {

			@Override
			public void onReponse(Object reqFlag, InputStream is) throws IOException {
				String json = new String(CommonUtils.readBytes(is));
				hs.removeRequest(reqFlag);
				Message msg = handler.obtainMessage();

				msg.what = 300;
				msg.obj = json;
				Bundle bundle = new Bundle();
				bundle.putInt("pos", pos);
				msg.setData(bundle);
				handler.sendMessage(msg);

			}

			@Override
			public void onFileDownloaded(Object id, InputStream data) throws IOException {
			}
		}, new String[] { "cmiajax/?",
				"mod=comment&func=like&target_id=" + commentId + "&target_uid=" + uid },

		null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
	}

	/**
	 * The id is captured at request time and sent in the bundle, so the 400 branch finds the entry
	 * by id rather than position.
	 */
	private void deleteComment(final int pos) {
		CommentInfo info = comments.get(pos);
		final String commentId = info.commentId;
		hs.request(new ResponseListener() {

			@Override
			public void onReponse(Object reqFlag, InputStream is) throws IOException {
				String json = new String(CommonUtils.readBytes(is));
				hs.removeRequest(reqFlag);
				Message msg = handler.obtainMessage();

				msg.what = 400;
				msg.obj = json;
				Bundle bundle = new Bundle();
				bundle.putInt("pos", pos);
				bundle.putString("id", commentId);
				msg.setData(bundle);
				handler.sendMessage(msg);

			}

			@Override
			public void onFileDownloaded(Object id, InputStream data) throws IOException {
			}
		}, new String[] { "cmiajax/?",
				"mod=comment&func=del&type=1&target_id=" + commentId + "&ttid=" + qid + "&target_uid=" + uid }, null,
				"REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");

	}

	// http请求回调
	@Override
	public void onReponse(Object reqFlag, InputStream is) throws IOException {
		// Reads the whole body, then deregisters the request and picks the code by matching the
		// handle. An unmatched flag leaves what at 0, which falls to the handler's default branch.
		String json = new String(CommonUtils.readBytes(is));
		hs.removeRequest(reqFlag);
		Message msg = handler.obtainMessage();
		if (reqFlag.equals(getCommentsId)) {

			msg.what = 100;
			msg.obj = json;
		} else if (reqFlag.equals(getSubmitCommentIds)) {

			msg.what = 200;
			msg.obj = json;
		} else if (reqFlag.equals(replyIds)) {

			msg.what = 600;
			msg.obj = json;
		}

		handler.sendMessage(msg);

	}

	@Override
	public void onFileDownloaded(Object id, InputStream data) throws IOException {

	}

	/**
	 * The dialog's handler receives what 1 on confirm; only then is the report sent.
	 */
	private void confirmReport(final int pos) {
		AppUtils.showConfirmDialog(this, "确定要举报该评论？", 2, new Handler() {
			@Override
			public void dispatchMessage(Message msg) {
				switch (msg.what) {
				case 1:
					reportComment(pos);
					break;
				default:
					break;
				}
			}
		});
	}

	private void confirmDelete(final int pos) {
		AppUtils.showConfirmDialog(this, "确定要删除该评论？", 2, new Handler() {
			@Override
			public void dispatchMessage(Message msg) {
				switch (msg.what) {

				case 1:
					// The progress dialog is shown before the delete request and closed by the 400
					// branch.
					showDialog(2);
					deleteComment(pos);
					break;
				default:
					break;
				}
			}
		});
	}

	// 评论的数据结构定义
	class CommentInfo {
		String uid;// 评论用户ID
		String commentId;// 评论id
		String nick;// 评论用户昵称
		String content;// 评论内容
		String avatar;// 评论用户头像
		String likeNum;// 评论赞的数量
		boolean isSelf;
		boolean isLiked;
		String time;
		boolean isLatest;
		String optionKey;// 答案选项序号

		String optionValue;// 答案选项内容

		boolean isReported;// 是否已举报

	}

	// 评论的适配器
	class CommentAdapter extends BaseAdapter {

		@Override
		public int getCount() {

			return comments.size();
		}

		@Override
		public Object getItem(int position) {

			return position;
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			final CommentInfo item = comments.get(position);
			CommentViewHolder holder;
			// Rows are recycled through the view holder stored as the row tag; every field is
			// rebound below so no value from a previous row remains.
			if (null == convertView) {
				convertView = inflater.inflate(R.layout.result_system_comment_list_item, null);
				holder = new CommentViewHolder();
				holder.avatarView = (ImageView) convertView.findViewById(R.id.result_system_comment_list_avatar);
				holder.nameView = (TextView) convertView.findViewById(R.id.result_system_comment_list_name);
				holder.contentView = (TextView) convertView.findViewById(R.id.result_system_comment_list_content);
				holder.timeView = (TextView) convertView.findViewById(R.id.result_system_comment_list_time);
				holder.zanView = (TextView) convertView.findViewById(R.id.result_system_comment_list_zan);
				holder.optionView = (TextView) convertView.findViewById(R.id.result_system_comment_list_option);
				convertView.setTag(holder);
			} else {
				holder = (CommentViewHolder) convertView.getTag();
			}
			holder.avatarView.setOnClickListener(CommentListActivity.this);
			// An empty or null avatar shows the default instead of the recycled view's last image.
			if (item.avatar != null && !item.avatar.equals("")) {
				imageLoader.displayImage(item.avatar, holder.avatarView);
			} else {
				imageLoader.cancelDisplayTask(holder.avatarView);
				holder.avatarView.setImageResource(R.drawable.avatar_default);
			}
			holder.optionView.setVisibility(View.VISIBLE);
			// The "我有其它答案" option on a latest entry is shown in blue without a letter. Otherwise
			// the key becomes a letter: optionKey "1" gives index 0 and 'A', "3" gives 'C'.
			if ("我有其它答案".equals(item.optionValue) && item.isLatest) {
				holder.optionView.setTextColor(Color.parseColor("#20adda"));// 蓝颜色属性
				holder.optionView.setText(item.optionValue);
			} else {
				int index = CommonUtils.toInt(item.optionKey) - 1;
				char option = (char) (65 + index);
				holder.optionView.setTextColor(Color.parseColor("#BBBBBB"));// 灰颜色属性
				holder.optionView.setText(option + " " + item.optionValue);
			}
			holder.avatarView.setTag(item.uid);
			SpannableString ss = FaceConversionUtil.getInstace().getExpressionStringAll(CommentListActivity.this,
					item.content, null, 0, 0);
			holder.contentView.setText(ss);
			holder.contentView.setTag(item);
			holder.timeView.setText(item.time);
			holder.nameView.setText(item.nick);
			holder.zanView.setVisibility(View.VISIBLE);
			holder.zanView.setText(AppUtils.formatBadgeCount(item.likeNum));
			// The selected state gives the like view its liked appearance.
			if (item.isLiked) {
				holder.zanView.setSelected(true);
			} else {
				holder.zanView.setSelected(false);
			}
			holder.zanView.setTag(position);// 为了监听事件能获取到当前的postion
			holder.zanView.setOnClickListener(CommentListActivity.this);
			// A row tap switches to reply mode: it stores the target and its position for
			// scrolling, clears the box and opens the keyboard, so the next send goes through
			// submitReply.
			convertView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					CommentInfo item = comments.get(position);
					scrollPosition = position;
					replyViewHeight = v.getHeight();
					replyType = 2;
					replyInfo = item;

					commentContent = null;
					replyInput.setHint("回复" + item.nick + ":");
					replyInput.setText("");
					if (faceForm.getVisibility() == View.VISIBLE) {
						faceForm.setVisibility(View.GONE);

						faceBtn.setImageResource(R.drawable.chatting_setmode_biaoqing_btn_normal);
					}
					AppUtils.showKeyboard(CommentListActivity.this, replyInput);

				}
			});

			// Long-press offers delete to the result's owner or the comment's author and report to
			// anyone else; returning false does not consume the event.
			convertView.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					CommentInfo info = comments.get(position);
					if (info != null) {
						if (isOwner || info.isSelf) {
							confirmDelete(position);
						} else {
							confirmReport(position);
						}
					}
					return false;
				}
			});

			return convertView;
		}
	}

	class CommentViewHolder {
		ImageView avatarView;
		TextView contentView;
		TextView nameView;
		TextView timeView;
		TextView zanView;
		TextView optionView;
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// Frees the empty-state bitmap decoded in initViews; the isRecycled check prevents
		// recycling it twice.
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

}
