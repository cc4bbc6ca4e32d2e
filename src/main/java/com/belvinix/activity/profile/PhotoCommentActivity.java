/*
 * Shows the comment thread of one photo, which the "pid" and "target_uid" intent extras identify.
 * It loads comments from the server page by page and lets the user post, reply, like, delete or
 * report them. Every network callback reads the response body, removes the request and posts a
 * Message to one Handler; the what code (100 load, 200 post, 300 like, 400 delete, 500 report, 600
 * reply, 2 refresh done, 101 scroll) picks the UI-thread update. The comments list backs
 * CommentAdapter, while commentIds and deletedCommentIds track this session's changes so
 * handleBack can return the net change in comment count.
 */
package com.belvinix.activity.profile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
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
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.belvinix.R;
import com.belvinix.activity.BaseActivity;
import com.belvinix.activity.answer.ResultDetailDialog;
import com.belvinix.service.http.ResponseListener;
import com.belvinix.service.user.UserInfo;
import com.belvinix.util.AppUtils;
import com.belvinix.util.CommonUtils;
import com.belvinix.widget.CustomRelativeLayout;
import com.belvinix.widget.FaceConversionUtil;
import com.belvinix.widget.FaceRelativeLayout;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoCommentActivity extends BaseActivity implements View.OnClickListener, ResponseListener {
	/**
	 * Photo id. It is sent as target_id when loading, posting, replying and reporting, and as ttid
	 * when deleting.
	 */
	private String pid;
	private String targetUid;
	private EditText inputBox;
	/**
	 * True when the current user's uid equals the target_uid extra. It lets a long press delete
	 * any comment, not just the user's own.
	 */
	private boolean isOwner;
	private View emptyView;
	private Button commentInput;
	private ListView listView;
	private CommentAdapter adapter;
	/**
	 * Set by tapping a row. While it is non-null, sendComment sends a reply to this comment
	 * instead of a top-level comment; clearReply resets it after sending.
	 */
	private CommentInfo replyTarget;
	private LayoutInflater inflater;
	/**
	 * Ids returned by hs.request. onReponse compares each incoming id against these to choose the
	 * handler code, so each one must be stored when its request is sent.
	 */
	private Object loadRequestId, postRequestId, replyRequestId;
	private PullToRefreshListView commentList;
	private CustomRelativeLayout keyboardLayout;
	private final ArrayList<CommentInfo> comments = new ArrayList<CommentInfo>();
	/**
	 * Next page to request, starting at 1. It advances only after a non-empty page is parsed, so a
	 * pull after the last page asks for the same page again.
	 */
	private int page = 1;
	/**
	 * Text being sent. The 200 and 600 handlers use it as the content of the locally inserted
	 * comment, so it must stay set until the response arrives; then it is cleared to null.
	 */
	private String commentText;
	private final boolean noMoreData = false;
	/**
	 * Ids of comments posted or replied in this session. parseComments skips them so later server
	 * pages don't duplicate the local inserts.
	 */
	private final ArrayList<String> commentIds = new ArrayList<String>();
	/**
	 * Ids of deleted comments that were not posted in this session. Together with commentIds they
	 * give handleBack its net count.
	 */
	private final ArrayList<String> deletedCommentIds = new ArrayList<String>();
	private Bitmap emptyBitmap;
	private ImageButton faceButton;
	protected FaceRelativeLayout faceLayout;
	private View facePanel;
	private FrameLayout loadingProgress;
	private Object reportRequestId;
	private Handler handler;
	/**
	 * Row tapped for a reply. The delayed 101 message scrolls back to it once the keyboard has
	 * resized the layout.
	 */
	private int selectedPosition = 0;
	private int selectedItemHeight = 0;
	private View facePanelView;
	private View inputBoxContainer;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater = LayoutInflater.from(this);
		mContext = this;
		setContentView(R.layout.profile_photo_comment);
		loadingProgress = (FrameLayout) findViewById(R.id.loading_progress);
		inputBoxContainer = findViewById(R.id.setting_feedback_write_box);
		facePanel = findViewById(R.id.ll_facechoose);
		faceButton = (ImageButton) findViewById(R.id.btn_setting_msg_face);
		ImageButton mHeaderLeft = (ImageButton) findViewById(R.id.header_btn_left);
		mHeaderLeft.setVisibility(View.VISIBLE);
		mHeaderLeft.setOnClickListener(this);
		TextView header_text_center = (TextView) findViewById(R.id.header_text_center);
		header_text_center.setText("照片评论");
		final Intent intent = getIntent();
		pid = intent.getStringExtra("pid");
		targetUid = intent.getStringExtra("target_uid");
		// Ownership comes only from comparing uids, so a photo opened without a target_uid extra
		// is treated as not owned.
		if (um.getCurrentUser().uid.equals(targetUid)) {
			isOwner = true;
		}

		faceLayout = (FaceRelativeLayout) findViewById(R.id.FaceRelativeLayout);
		faceLayout.hideCartoonFace();
		// initViews creates the adapter and list. initHandler must run before loadComments,
		// because the load response is posted to handler.
		initViews();
		initHandler();
		loadComments();
		inputBox = (EditText) findViewById(R.id.setting_msg_txtbox);
		// facePanelView is assigned below, but it is read only when focus changes, after onCreate
		// has finished. It resolves the same ll_facechoose view as facePanel.
		inputBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus && facePanelView.getVisibility() == View.VISIBLE) {
					facePanelView.setVisibility(View.GONE);
					faceButton.setImageResource(R.drawable.chatting_setmode_biaoqing_btn_normal);
				}
			}
		});

		facePanelView = findViewById(R.id.ll_facechoose);
		Button getBackBtm = (Button) findViewById(R.id.btn_setting_msg);
		getBackBtm.setOnClickListener(this);
		// Stores a fixed string under the key "position" in the default SharedPreferences; commit
		// writes it synchronously.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editorDefault = sp.edit();
		editorDefault.putString("position", "204012");
		editorDefault.commit();

	}

	private void hideFacePanel() {
		facePanel.setVisibility(View.GONE);
		AppUtils.hideKeyboard(this, inputBox);
		faceButton.setImageResource(R.drawable.chatting_setmode_biaoqing_btn_normal);
	}

	/**
	 * Reached from onClick after commentText has been read from the box. A pending replyTarget
	 * diverts the send to replyComment.
	 */
	private void sendComment() {
		if (replyTarget != null) {
			replyComment(pid);
		} else {
			// onClick rejects only the empty string, so this trim check is what catches
			// whitespace-only input.
			if ("".equals(commentText.trim())) {
				AppUtils.showToast(PhotoCommentActivity.this, "评论输入有误，请重新输入");
			} else {
				// The content is Uri.encode'd so characters such as spaces, & and = don't break
				// the query string. The box is cleared at once, but commentText stays set for the
				// 200 handler.
				postRequestId = hs
						.request(this,
								new String[] {
										"cmiajax/?",
										"mod=comment&func=comment&type=2&target_uid=" + targetUid
												+ "&target_id=" + pid + "&content=" + Uri.encode(commentText) }, null,
								"REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
				inputBox.setText("");
				hideFacePanel();
				AppUtils.hideKeyboard(this, inputBox);
			}
		}

	}

	/**
	 * Before sending, commentText gets the prefix "回复" + nick + "：". The server and the item
	 * inserted in case 600 therefore both show, for nick "abc" and input "hi", the text
	 * "回复abc：hi".
	 */
	private void replyComment(final String pid) {
		if ("".equals(commentText.trim())) {
			AppUtils.showToast(PhotoCommentActivity.this, "回复输入有误，请重新输入");
		} else {
			commentText = "回复" + replyTarget.nick + "：" + commentText;
			final String target_uid = replyTarget.uid;
			final String cid = replyTarget.commentId;
			final String stringExtra = getIntent().getStringExtra("target_uid");
			// target_uid is read again from the intent extra; comment_uid is the author of the
			// comment being replied to.
			replyRequestId = hs.request(this, new String[] {
					"cmiajax/?",
					"mod=comment&func=reply&type=2&target_id=" + pid + "&target_uid=" + stringExtra
							+ "&comment_id=" + cid + "&comment_uid=" + target_uid + "&retmean=" + Uri.encode(commentText) }, null,
					"REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
			// Dropping replyTarget here makes the next send a top-level comment unless another row
			// is tapped.
			clearReply();
			hideFacePanel();
		}
	}

	/**
	 * Requests the page held in page. It is called in onCreate and on every pull-to-refresh, so
	 * each pull appends the next page rather than reloading from the start.
	 */
	private void loadComments() {
		loadRequestId = hs.request(this,
				new String[] {
						"cmiajax/?",
						"mod=comment&func=get_target_comment&type=2&target_uid=" + targetUid + "&target_id=" + pid + "&page="
								+ page }, null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
	}

	private void initHandler() {
		// The no-argument Handler binds to the looper of the thread that creates it, here the main
		// thread inside onCreate. Overriding dispatchMessage routes every message straight into
		// this switch.
		handler = new Handler() {
			@Override
			public void dispatchMessage(final Message msg) {
				switch (msg.what) {
				// Posted by onEvent to stop the pull-to-refresh indicator.
				case 2:
					commentList.onRefreshComplete();
					break;
				case 100:// 评论数据
					parseComments(msg.obj.toString());
					loadingProgress.setVisibility(View.GONE);
					break;
				// On retcode "1" a local CommentInfo is built from the current user and the
				// response's "data" object: "result" becomes the id, and "time" falls back to the
				// current time, formatted. It is inserted at the top, and its id is recorded so
				// later pages skip it and handleBack counts it.
				case 200:// 评论发布完成
					try {
						final JSONObject jsonObject = new JSONObject(msg.obj.toString());
						if ("1".equals(jsonObject.optString("retcode"))) {
							final JSONObject jsonObject2 = jsonObject.getJSONObject("data");
							final CommentInfo currentComment = new CommentInfo();
							final UserInfo user = um.getCurrentUser();
							currentComment.commentId = jsonObject2.optString("result", "");
							currentComment.uid = user.uid;
							currentComment.avatar = user.avatar;
							final String time = CommonUtils.formatTime(Calendar.getInstance().getTime());
							final String commentTime = jsonObject2.optString("time", time);
							currentComment.time = commentTime;
							currentComment.content = commentText;
							currentComment.nick = user.nick;
							currentComment.likeNum = "0";
							currentComment.isSelf = true;
							commentIds.add(currentComment.commentId);
							comments.add(0, currentComment);
							adapter.notifyDataSetChanged();
							commentText = null;
						} else {
							AppUtils.showToast(PhotoCommentActivity.this, "评论失败");
						}
					} catch (final JSONException e) {
						e.printStackTrace();
					}
					break;
				// The like was already applied in onClick. Only a failure retcode undoes it, for
				// example likeNum "6" back to "5" with isLiked cleared. The comment is looked up
				// by cid rather than by pos, since rows may have shifted in the meantime.
				case 300:// 点赞完成
					try {
						final JSONObject jsonObject = new JSONObject(msg.obj.toString());
						if (!"1".equals(jsonObject.optString("retcode"))) {
							final CommentInfo likedInfo = findComment(msg.getData().getString("cid"));
							if (likedInfo != null) {
								likedInfo.isLiked = false;
								likedInfo.likeNum = "" + (CommonUtils.toInt(likedInfo.likeNum) - 1);
								adapter.notifyDataSetChanged();
							}
							AppUtils.showToast(PhotoCommentActivity.this, "点赞失败");
						}
					} catch (final JSONException e) {
						e.printStackTrace();
					}
					break;
				// Success needs both retcode "1" and a true "data". If the comment was posted this
				// session, its id leaves commentIds; otherwise it joins deletedCommentIds. For
				// example, posting two comments and then deleting an older one gives 2 - 1 = 1 in
				// handleBack.
				case 400:// 删除完成
					try {
						final JSONObject jsonObject = new JSONObject(msg.obj.toString());
						if ("1".equals(jsonObject.optString("retcode"))
								&& jsonObject.optBoolean("data")) {
							final Bundle bundle = msg.getData();
							CommentInfo commentInfo;
							// cid identifies the comment whose delete was requested.
							commentInfo = findComment(bundle.getString("cid"));
							if (commentIds.contains(commentInfo.commentId)) {
								commentIds.remove(commentInfo.commentId);
							} else {
								deletedCommentIds.add(commentInfo.commentId);
							}
							comments.remove(commentInfo);
							adapter.notifyDataSetChanged();
						} else {
							AppUtils.showToast(PhotoCommentActivity.this, "删除评论失败");
						}
					} catch (final JSONException e) {
						e.printStackTrace();
					}
					// Dialog 2, which confirmDelete opens, is dismissed whether or not the delete
					// succeeded.
					dismissMyDialog(2);
					break;
				case 500:// 举报完成
					try {
						// obj is null when the report callback's id did not match reportRequestId.
						if (msg.obj == null) {
							break;
						}
						final JSONObject jsonObject = new JSONObject(msg.obj.toString());
						final String retcode = jsonObject.optString("retcode");
						if ("1".equals(retcode)) {
							// cid identifies the comment whose report was sent.
							final CommentInfo commentInfo = findComment(msg.getData().getString("cid"));
							if (commentInfo != null) {
								// Marking the comment as reported makes later long presses show
								// "已经举报了该评论" instead of asking again.
								commentInfo.reported = true;
							}
							AppUtils.showToast(mContext, "举报成功");
						} else {
							AppUtils.showToast(mContext, "举报失败");
						}
					} catch (final JSONException e) {
						e.printStackTrace();
					}
					dismissMyDialog(2);
					break;
				// Same insertion as case 200, except commentText already carries the reply prefix
				// added in replyComment.
				case 600:// 回复发布完成
					try {
						final JSONObject jsonObject = new JSONObject(msg.obj.toString());
						if ("1".equals(jsonObject.optString("retcode"))) {
							final JSONObject jsonObject2 = jsonObject.getJSONObject("data");
							final CommentInfo currentComment = new CommentInfo();
							final UserInfo user = um.getCurrentUser();
							currentComment.commentId = jsonObject2.optString("result", "");
							currentComment.uid = user.uid;
							currentComment.avatar = user.avatar;
							final String time = CommonUtils.formatTime(Calendar.getInstance().getTime());
							final String commentTime = jsonObject2.optString("time", time);
							currentComment.time = commentTime;
							currentComment.content = commentText;
							currentComment.nick = user.nick;
							currentComment.likeNum = "0";
							currentComment.isSelf = true;
							comments.add(0, currentComment);
							adapter.notifyDataSetChanged();
							commentIds.add(currentComment.commentId);
							commentText = null;
							AppUtils.hideKeyboard(PhotoCommentActivity.this, inputBox);
						} else {
							AppUtils.showToast(PhotoCommentActivity.this, "回复失败");
						}
					} catch (final JSONException e) {
						e.printStackTrace();
					}
					break;
				case 101: {
					// A row at or past the last index is jumped to with setSelection; any other
					// row is reached with a smooth scroll.
					if (selectedPosition >= adapter.getCount() - 1) {
						listView.setSelection(selectedPosition);
					} else {
						listView.smoothScrollToPosition(selectedPosition);
					}
				}
				default:
					break;
				}
			}
		};
	}

	private void initViews() {
		commentInput = (Button) findViewById(R.id.setting_msg_txtbox_in);
		keyboardLayout = (CustomRelativeLayout) findViewById(R.id.result_system_comment_list_parent);
		keyboardLayout.setOnKeyboardChangeListener(new CustomRelativeLayout.KeyboardChangeListener() {

			@Override
			public void onSizeChanged(int w, int h, int oldw, int oldh) {
				// Each size change of the root layout, such as the keyboard opening or closing,
				// posts 101 after 300 ms, so the scroll happens after the relayout.
				final Message message = handler.obtainMessage(101);
				message.arg1 = h;
				message.what = 101;
				handler.sendMessageDelayed(message, 300);
			}

			@Override
			public void onKeyboardChange() {
			}
		});
		commentList = (PullToRefreshListView) findViewById(R.id.profile_photo_comment_list);
		adapter = new CommentAdapter();
		commentList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(final PullToRefreshBase refreshView) {
				loadComments();
			}

		});
		listView = commentList.getRefreshableView();
		emptyView = findViewById(R.id.empty_image_parent);
		final ImageView imageView = (ImageView) findViewById(R.id.empty_image);
		// Decoded once here and recycled in onDestroy.
		emptyBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.img16);
		imageView.setImageBitmap(emptyBitmap);
		// The list shows emptyView whenever the adapter count is zero.
		listView.setEmptyView(emptyView);
		listView.setAdapter(adapter);
	}

	/**
	 * One comment row. likeNum stays a String and is parsed with CommonUtils.toInt whenever it is
	 * adjusted. isSelf is true when the author is the current user, and reported is set after a
	 * successful report.
	 */
	class CommentInfo {
		String uid;
		String avatar;
		String nick;
		String time;
		String content;
		String likeNum;
		String commentId;
		boolean isSelf;
		boolean isLiked;
		boolean reported;
	}

	/**
	 * Holds a row's child views in the convertView tag, so recycled rows skip the findViewById
	 * lookups.
	 */
	class ViewHolder {
		ImageView avatarView;
		TextView nameView;
		TextView contentView;
		TextView timeView;
		TextView zanView;
		TextView dividerView;
	}

	/**
	 * Reads straight from the comments list; getItem and getItemId both return the position
	 * itself.
	 */
	class CommentAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return comments.size();
		}

		@Override
		public Object getItem(final int position) {
			return position;
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			final CommentInfo commentInfo = comments.get(position);
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.photo_comment_list_item, null);
				viewHolder = new ViewHolder();
				viewHolder.avatarView = (ImageView) convertView.findViewById(R.id.result_system_comment_list_avatar);
				viewHolder.nameView = (TextView) convertView.findViewById(R.id.result_system_comment_list_name);
				viewHolder.contentView = (TextView) convertView.findViewById(R.id.result_system_comment_list_content);
				viewHolder.timeView = (TextView) convertView.findViewById(R.id.result_system_comment_list_time);
				viewHolder.zanView = (TextView) convertView.findViewById(R.id.result_system_comment_list_zan);
				viewHolder.dividerView = (TextView) convertView.findViewById(R.id.line_bottom);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Tags carry data to onClick: the avatar holds the author uid used to open the
			// profile, and the like view holds the row position.
			viewHolder.avatarView.setOnClickListener(PhotoCommentActivity.this);
			if (commentInfo.avatar != null && !commentInfo.avatar.equals("")) {
				imageLoader.displayImage(commentInfo.avatar, viewHolder.avatarView);
			} else {
				// Cancels any pending load, so a recycled view doesn't later receive an earlier
				// row's avatar.
				imageLoader.cancelDisplayTask(viewHolder.avatarView);
				viewHolder.avatarView.setImageResource(R.drawable.avatar_default);
			}
			viewHolder.avatarView.setTag(commentInfo.uid);
			SpannableString content = FaceConversionUtil.getInstace().getExpressionStringAll(
					PhotoCommentActivity.this, commentInfo.content, null, 0, 0);
			viewHolder.contentView.setText(content);
			viewHolder.timeView.setText(commentInfo.time);
			viewHolder.nameView.setText(commentInfo.nick);
			if (commentInfo.isLiked) {
				viewHolder.zanView.setSelected(true);
			} else {
				viewHolder.zanView.setSelected(false);
			}
			viewHolder.contentView.setTag(commentInfo);
			viewHolder.zanView.setTag(position);
			viewHolder.zanView.setOnClickListener(PhotoCommentActivity.this);
			viewHolder.zanView.setText(AppUtils.formatBadgeCount(commentInfo.likeNum));
			// The divider is hidden only under the last row.
			if (position == comments.size() - 1) {
				viewHolder.dividerView.setVisibility(View.INVISIBLE);
			} else {
				viewHolder.dividerView.setVisibility(View.VISIBLE);
			}
			// Listeners are recreated on each bind and capture this position. A tap makes the row
			// the reply target, clears commentText and any face panel, and opens the keyboard;
			// selectedPosition then drives the 101 scroll.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					final CommentInfo commentInfo = comments.get(position);
					selectedPosition = position;
					selectedItemHeight = v.getHeight();
					replyTarget = commentInfo;
					commentText = null;
					inputBox.setHint("回复" + commentInfo.nick + ":");
					inputBox.setText("");
					if (facePanelView.getVisibility() == View.VISIBLE) {
						facePanelView.setVisibility(View.GONE);
						faceButton.setImageResource(R.drawable.chatting_setmode_biaoqing_btn_normal);
					}
					AppUtils.showKeyboard(PhotoCommentActivity.this, inputBox);
				}
			});
			convertView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(final View v) {
					final CommentInfo commentInfo = comments.get(position);
					// The photo owner or the comment's author gets the delete confirmation; anyone
					// else gets the report path, unless the comment was already reported.
					if (isOwner || commentInfo.isSelf) {
						confirmDelete(position);
					} else {
						if (commentInfo.reported) {
							AppUtils.showToast(PhotoCommentActivity.this, "已经举报了该评论");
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

	@Override
	public void onReponse(final Object id, final InputStream data) throws IOException {
		final String str = new String(CommonUtils.readBytes(data));
		hs.removeRequest(id);
		final Message msg = handler.obtainMessage();
		if (id.equals(loadRequestId)) {
			msg.what = 100;
			msg.obj = str;
		} else if (id.equals(postRequestId)) {
			msg.what = 200;
			msg.obj = str;
		} else if (id.equals(replyRequestId)) {
			msg.what = 600;
			msg.obj = str;
		}
		handler.sendMessage(msg);
	}

	@Override
	public void onFileDownloaded(Object id, InputStream data) throws IOException {

	}

	/**
	 * "data" is an object keyed "0", "1" and so on. The loop reads keys "0" through length() - 2;
	 * for example, four keys yield rows "0", "1" and "2", appended at the end of the list.
	 * Comments whose ids are in commentIds are skipped. Any exception ends the parse, and the
	 * adapter is still notified and the refresh completed, so the indicator is always stopped.
	 */
	private void parseComments(final String jsonString) {

		boolean isNoData = false;
		try {

			final String myUid = um.getCurrentUser().uid;
			final JSONObject jsonObject = new JSONObject(jsonString);
			final String retcode = jsonObject.getString("retcode");
			if ("1".equals(retcode)) {
				final JSONObject jsonArray = jsonObject.optJSONObject("data");
				if (jsonArray != null && jsonArray.length() > 0) {
					for (int i = 0; i < jsonArray.length() - 1; i++) {
						final JSONObject result = jsonArray.optJSONObject("" + i);
						final CommentInfo tempInfo = new CommentInfo();
						if (!commentIds.contains(result.optString("id"))) {
							tempInfo.uid = result.optString("uid");
							tempInfo.avatar = result.optString("avatar");
							tempInfo.nick = result.optString("nick");
							final String commentTime = result.optString("datetime");
							tempInfo.time = CommonUtils.formatTime(commentTime);
							tempInfo.content = result.optString("content");
							tempInfo.likeNum = result.optString("like_num", "0");
							tempInfo.isSelf = myUid.equals(tempInfo.uid) ? true : false;
							tempInfo.commentId = result.optString("id");
							tempInfo.isLiked = result.optBoolean("is_liked");
							comments.add(tempInfo);
						}
					}
					// The page advances only after a non-empty data object.
					page++;
				} else {
					isNoData = true;
				}
			} else if ("2203".equals(retcode)) { // 没数据了
				isNoData = true;
			}
		} catch (final Exception e) {
			isNoData = true;
		}
		adapter.notifyDataSetChanged();
		commentList.onRefreshComplete();
	}

	@Override
	public void onBackPressed() {
		handleBack();
	}

	/**
	 * A back press with the face panel open only hides the panel. Otherwise, result code 1000
	 * carries commentCount = commentIds.size() - deletedCommentIds.size(), set only if something
	 * changed, and then the activity finishes.
	 */
	public void handleBack() {

		if (facePanel.getVisibility() == View.VISIBLE) {
			hideFacePanel();
		} else {
			AppUtils.hideKeyboard(this, inputBox);
			if (commentIds.size() > 0 || deletedCommentIds.size() > 0) {
				final Intent intent = new Intent();
				intent.putExtra("commentCount", commentIds.size() - deletedCommentIds.size());
				setResult(1000, intent);
			}
			finish();
		}

	}

	private void confirmReport(final int pos) {
		// The confirm dialog reports the user's choice as msg.what; only 1 starts the report.
		AppUtils.showConfirmDialog(this, "确定要举报该评论？", 2, new Handler() {
			@Override
			public void dispatchMessage(final Message msg) {
				switch (msg.what) {
				case 1:
					reportComment(pos);
					break;
				}
			}
		});
	}

	/**
	 * Checks reported again before sending. It sends a complaint against the comment author's uid
	 * on this photo with fixed sort keys, through a listener that puts the comment's cid in the
	 * 500 message.
	 */
	private void reportComment(final int pos) {
		final CommentInfo commentInfo = comments.get(pos);
		if (commentInfo.reported) {
			AppUtils.showToast(mContext, "已经举报了该评论");
		} else {
			showDialog(2);
			String uid = commentInfo.uid;
			reportRequestId = hs.request(new ResponseListener() {

				@Override
				public void onReponse(Object id, InputStream data) throws IOException {
					final String str = new String(CommonUtils.readBytes(data));
					hs.removeRequest(id);
					final Message msg = handler.obtainMessage();
					// The bundle and body are attached only when the id matches the stored
					// reportRequestId.
					if (id.equals(reportRequestId)) {
						msg.what = 500;
						Bundle bundle = new Bundle();
						bundle.putString("cid", commentInfo.commentId);
						msg.setData(bundle);
						msg.obj = str;

					}
					handler.sendMessage(msg);
				}

				@Override
				public void onFileDownloaded(Object id, InputStream data) throws IOException {

				}
			}, new String[] { "cmiajax/?", "mod=police&func=add_complain"
					+ "&target_uid=" + uid + "&target_id=" + pid + "&sort_key=30" + "&detail_sort_key=33" }, null,
					"REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
		}
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.header_btn_left:
			handleBack();
			break;
		case R.id.header_btn_right2:
			Intent detailIntent = new Intent(this, ResultDetailDialog.class);
			startActivity(detailIntent);
			break;
		case R.id.btn_setting_msg:
			// The captured text is what sendComment and replyComment later read through
			// commentText.
			commentText = inputBox.getText().toString();
			if (commentText != null && !commentText.equals("")) {
				sendComment();
			} else {
				AppUtils.showToast(this, "请输入评论");
			}
			break;
		case R.id.result_system_comment_list_zan: {
			// The row position comes from the tag set in getView. A like is refused if the comment
			// is already liked or is the user's own; otherwise the count goes up before the
			// request, and case 300 undoes it on failure.
			final String str_zan = v.getTag().toString();
			final int pos = Integer.parseInt(str_zan);
			final CommentInfo commentInfo = comments.get(pos);
			if (commentInfo.isLiked) {
				AppUtils.showToast(this, "已赞过该条评论");
			} else if (commentInfo.uid.equals(um.getCurrentUser().uid)) {
				AppUtils.showToast(this, "不能对自己赞");
			} else {
				commentInfo.isLiked = true;
				commentInfo.likeNum = "" + (CommonUtils.toInt(commentInfo.likeNum) + 1);
				adapter.notifyDataSetChanged();
				likeComment(targetUid, commentInfo.commentId, pos);
			}
			break;
		}
		case R.id.result_system_comment_list_avatar: {
			AppUtils.hideKeyboard(this, inputBox);
			final Intent profileIntent = new Intent(this, ShowProfileNewActivity.class);
			// The avatar's tag holds the author uid set in getView.
			profileIntent.putExtra("uid", v.getTag().toString());
			profileIntent.putExtra("from", "1");
			// 赋值并跳转
			startActivity(profileIntent);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * The photo owner's uid is sent as target_uid and the comment id as target_id. The request id
	 * is not stored; the callback posts 300 unconditionally, with cid and pos in a bundle.
	 */
	private void likeComment(String uid, final String cid, final int pos) {
		hs.request(new ResponseListener() {
			@Override
			public void onReponse(Object id, InputStream data) throws IOException {
				final String str = new String(CommonUtils.readBytes(data));
				hs.removeRequest(id);
				final Message msg = handler.obtainMessage();
				msg.what = 300;
				msg.obj = str;
				final Bundle bundle = new Bundle();
				bundle.putInt("pos", pos);
				bundle.putString("cid", cid);
				msg.setData(bundle);
				handler.sendMessage(msg);
			}

			@Override
			public void onFileDownloaded(Object id, InputStream data) throws IOException {

			}
		}, new String[] { "cmiajax/?", "mod=comment&func=like"
				+ "&target_uid=" + uid + "&target_id=" + cid }, null, "REQUEST_TYPE_DATA",
				"SERVER_TYPE_NORMAL");
	}

	private void deleteComment(final int pos) {
		// commentInfo is captured when the request is made, so the cid in the 400 message stays
		// correct even if the list shifts before the response.
		final CommentInfo commentInfo = comments.get(pos);
		hs.request(new ResponseListener() {

			@Override
			public void onReponse(Object id, InputStream data) throws IOException {
				final String str = new String(CommonUtils.readBytes(data));
				hs.removeRequest(id);
				final Message msg = handler.obtainMessage();
				msg.what = 400;
				msg.obj = str;
				final Bundle bundle = new Bundle();
				bundle.putInt("pos", pos);
				bundle.putString("cid", commentInfo.commentId);
				msg.setData(bundle);
				handler.sendMessage(msg);
			}

			@Override
			public void onFileDownloaded(Object id, InputStream data) throws IOException {

			}
		}, new String[] { "cmiajax/?", "mod=comment&func=del"
				+ "&type=2" + "&target_id=" + commentInfo.commentId + "&target_uid=" + targetUid + "&ttid=" + pid }, null,
				"REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
	}

	private void confirmDelete(final int pos) {
		// Dialog 2 is shown only after the user confirms, and case 400 dismisses it.
		AppUtils.showConfirmDialog(this, "确定要删除该评论？", 2, new Handler() {
			@Override
			public void dispatchMessage(final Message msg) {
				switch (msg.what) {
				case 1:
					showDialog(2);
					deleteComment(pos);
					break;
				}
			}
		});
	}

	/**
	 * Every event posts 2, which ends the pull-to-refresh animation.
	 */
	@Override
	public void onEvent(Object source, String event) {
		super.onEvent(source, event);
		handler.sendEmptyMessage(2);
	}

	/**
	 * Linear search by id that returns the first match. It returns null when cid is null or no
	 * comment matches.
	 */
	private CommentInfo findComment(final String cid) {
		for (final CommentInfo info : comments) {
			if (cid != null && cid.equals(info.commentId)) {
				return info;
			}
		}
		return null;
	}


	/**
	 * Restores the default hint and empties the box, ending reply mode.
	 */
	private void clearReply() {
		replyTarget = null;
		inputBox.setHint(getResources().getString(R.string.setting_msg_hint));
		inputBox.setText("");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Recycles the empty-state bitmap from initViews unless it is already recycled.
		if (emptyBitmap != null && !emptyBitmap.isRecycled()) {
			emptyBitmap.recycle();
		}
	}
}
