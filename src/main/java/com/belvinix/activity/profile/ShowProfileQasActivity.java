/*
 * Shows one user's questions, answers and comments in four swipeable tabs (all, questions,
 * answers, comments), each a pull-to-refresh list with its own item list, adapter, page counter
 * and total. Creating a pager page sends that tab's HTTP request, and so does pulling its list.
 * onReponse matches the reply's request id to a tab and posts the body to the main-thread handler
 * as code 100 to 400. The handler parses the JSON, appends the items, advances the page counter
 * and updates the page's widgets. When isSelf is set, long-pressing a question asks for
 * confirmation and sends a delete request; its reply arrives as code 1000 and removes the item
 * from both the all and question lists.
 */
package com.belvinix.activity.profile;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.belvinix.R;
import com.belvinix.activity.BaseActivity;
import com.belvinix.activity.answer.CommentListActivity;
import com.belvinix.activity.answer.ResultSystemActivity;
import com.belvinix.activity.answer.UserResultActivity;
import com.belvinix.activity.question.Question;
import com.belvinix.service.http.ResponseListener;
import com.belvinix.util.AppUtils;
import com.belvinix.util.CommonUtils;
import com.belvinix.widget.FaceConversionUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowProfileQasActivity extends BaseActivity implements View.OnClickListener, ResponseListener {

	private LayoutInflater inflater;
	private ViewPager viewPager;
	private QaPagerAdapter pagerAdapter;
	/**
	 * Pages indexed by pager position; the handler reads entries 0 to 3 directly, so views must be
	 * added here in position order before their replies are handled.
	 */
	private ArrayList<View> pageViews = new ArrayList<View>();

	// four pulltorefresh listview
	private PullToRefreshListView allListView;
	private PullToRefreshListView questionListView;
	private PullToRefreshListView answerListView;
	private PullToRefreshListView commentListView;
	// four adapter
	private QaAdapter allAdapter;
	private QaAdapter questionAdapter;
	private QaAdapter answerAdapter;
	private QaAdapter commentAdapter;
	// four data
	private ArrayList<QaItem> allItems = new ArrayList<QaItem>();
	private ArrayList<QaItem> questionItems = new ArrayList<QaItem>();
	private ArrayList<QaItem> answerItems = new ArrayList<QaItem>();
	private ArrayList<QaItem> commentItems = new ArrayList<QaItem>();

	private String uid;
	/**
	 * Counts reported by the server (num_total for the all tab, num for the others), decremented
	 * locally when a question is deleted.
	 */
	private int allTotal, questionTotal, answerTotal, commentTotal;
	/**
	 * Next page to request for each tab; they start at 1 and only parseItems advances them, after
	 * a non-empty batch is appended.
	 */
	private int allPage = 1, questionPage = 1, answerPage = 1, commentPage = 1;
	/**
	 * Sent as the count parameter of every list request, so each reply holds at most this many
	 * items.
	 */
	private final int pageSize = 20;
	/**
	 * Ids returned by hs.request. onReponse compares the incoming id against these to
	 * tell which tab a response belongs to.
	 */
	private Object allRequestId, questionRequestId, answerRequestId, commentRequestId;
	private Handler handler;
	private TextView titleText;
	private TextView tabAll, tabQuestion, tabAnswer, tabComment;
	private LinearLayout contentLayout;
	private RelativeLayout emptyLayout;
	private Button emptySendButton;
	/**
	 * Read from the launching intent; only when true do list rows react to clicks and
	 * long-presses.
	 */
	private boolean isSelf;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initHeader must run before initViewPager, because the pager's page-change listener and
		// updateTabs use the tab and title views that initHeader looks up.
		setContentView(R.layout.profile_show_qas_activity);

		inflater = LayoutInflater.from(this);

		Intent intent = getIntent();
		uid = intent.getStringExtra("uid");
		isSelf = intent.getBooleanExtra("isSelf", false);
		initHeader();
		initViewPager();
		initHandler();
	}

	/**
	 * Builds the handler that applies every network reply on the thread that runs onCreate, so
	 * list and view changes happen there. The codes are 100, 200, 300 and 400 for the four tabs
	 * and 1000 for a delete result; any other code is ignored.
	 */
	private void initHandler() {
		handler = new Handler() {
			@Override
			public void dispatchMessage(Message msg) {
				JSONObject jsonObject = null;
				switch (msg.what) {
				case 100:
					try {
						jsonObject = new JSONObject(msg.obj.toString());
						// A reply counts as successful only when retcode is "1" and retmean equals
						// the success constant; otherwise items are left unchanged and, past the
						// first page, a toast is shown.
						if (jsonObject.optString("retcode").equals("1")
								&& "CMI_AJAX_RET_CODE_SUCC".equals(jsonObject.optString("retmean"))) {
							JSONObject dataObject = jsonObject.getJSONObject("data");
							if (dataObject != null) {
								parseItems(dataObject.getJSONArray("data"), 100);
								allTotal = dataObject.optInt("num_total");
							} else if (allPage > 1) {
								AppUtils.showToast(ShowProfileQasActivity.this, "没有更多了");
							}
						} else if (allPage > 1) {
							AppUtils.showToast(ShowProfileQasActivity.this, "没有更多了");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Runs whether parsing succeeded or not, so the pull-to-refresh spinner and
					// the page's loading indicator are cleared even on malformed JSON.
					allListView.onRefreshComplete();
					allAdapter.notifyDataSetChanged();
					pageViews.get(0).findViewById(R.id.loading_progress).setVisibility(View.GONE);
					// Only the all tab switches between the full-screen empty layout and the tab
					// content; the other three tabs show an empty text inside their own page
					// instead.
					if (allItems.size() == 0) {
						emptyLayout.setVisibility(View.VISIBLE);
					} else {
						contentLayout.setVisibility(View.VISIBLE);
					}
					// The tabs are refreshed only when this page is showing, so a late reply for a
					// hidden tab does not move the selection.
					if (viewPager.getCurrentItem() == 0) {
						updateTabs(0);
					}
					break;
				case 200:
					try {
						jsonObject = new JSONObject(msg.obj.toString());
						if (jsonObject.optString("retcode").equals("1")
								&& "CMI_AJAX_RET_CODE_SUCC".equals(jsonObject.optString("retmean"))) {
							JSONObject dataObject = jsonObject.getJSONObject("data");
							if (dataObject != null) {
								parseItems(dataObject.getJSONArray("data"), 200);
								questionTotal = dataObject.optInt("num");
							} else if (allPage > 1) {
								AppUtils.showToast(ShowProfileQasActivity.this, "没有更多了");
							}
						} else if (questionPage > 1) {
							AppUtils.showToast(ShowProfileQasActivity.this, "没有更多了");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					questionListView.onRefreshComplete();
					questionAdapter.notifyDataSetChanged();

					View questionView = pageViews.get(1);
					questionView.findViewById(R.id.loading_progress).setVisibility(View.GONE);
					// The empty text is shown only while the list is still empty after this reply;
					// it is not hidden again here once items exist.
					if (questionItems.size() == 0) {
						TextView view = (TextView) questionView.findViewById(R.id.empty_text);
						view.setVisibility(View.VISIBLE);
						view.setText("没有更多提问");
					}
					if (viewPager.getCurrentItem() == 1) {
						updateTabs(1);
					}
					break;
				case 300:
					try {
						jsonObject = new JSONObject(msg.obj.toString());
						if (jsonObject.optString("retcode").equals("1")
								&& "CMI_AJAX_RET_CODE_SUCC".equals(jsonObject.optString("retmean"))) {
							JSONObject dataObject = jsonObject.getJSONObject("data");
							if (dataObject != null) {
								parseItems(dataObject.getJSONArray("data"), 300);
								answerTotal = dataObject.optInt("num");
							} else if (allPage > 1) {
								AppUtils.showToast(ShowProfileQasActivity.this, "没有更多了");
							}
						} else if (answerPage > 1) {
							AppUtils.showToast(ShowProfileQasActivity.this, "没有更多了");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					answerListView.onRefreshComplete();
					answerAdapter.notifyDataSetChanged();

					View answerView = pageViews.get(2);
					answerView.findViewById(R.id.loading_progress).setVisibility(View.GONE);
					if (answerItems.size() == 0) {
						TextView view = (TextView) answerView.findViewById(R.id.empty_text);
						view.setVisibility(View.VISIBLE);
						view.setText("没有更多问答");
					}
					if (viewPager.getCurrentItem() == 2) {
						updateTabs(2);
					}
					break;
				case 400:
					try {
						jsonObject = new JSONObject(msg.obj.toString());
						if (jsonObject.optString("retcode").equals("1")
								&& "CMI_AJAX_RET_CODE_SUCC".equals(jsonObject.optString("retmean"))) {
							JSONObject dataObject = jsonObject.getJSONObject("data");
							if (dataObject != null) {
								parseItems(dataObject.getJSONArray("data"), 400);
								commentTotal = dataObject.optInt("num");
							} else if (allPage > 1) {
								AppUtils.showToast(ShowProfileQasActivity.this, "没有更多了");
							}
						} else if (commentPage > 1) {
							AppUtils.showToast(ShowProfileQasActivity.this, "没有更多了");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					commentListView.onRefreshComplete();
					commentAdapter.notifyDataSetChanged();

					View commentView = pageViews.get(3);
					commentView.findViewById(R.id.loading_progress).setVisibility(View.GONE);
					if (commentItems.size() == 0) {
						TextView view = (TextView) commentView.findViewById(R.id.empty_text);
						view.setVisibility(View.VISIBLE);
						view.setText("没有更多评论");
					}
					if (viewPager.getCurrentItem() == 3) {
						updateTabs(3);
					}
					break;
				case 1000:
					try {
						JSONObject jObject = new JSONObject(msg.obj.toString());
						// The delete succeeded only if retcode is "1" and the data field is
						// boolean true; pos and currentList come from the bundle that
						// requestDelete attached.
						if ("1".equals(jObject.optString("retcode")) && jObject.optBoolean("data")) {
							Bundle bundle = msg.getData();
							int pos = bundle.getInt("pos");
							int current = bundle.getInt("currentList");
							switch (current) {
							case 0:
								// Example: deleting position 3 in the all tab whose qid is "q7"
								// scans the question list, removes its first item with qid "q7"
								// and decrements questionTotal, then removes index 3 from allItems
								// and decrements allTotal.
								QaItem allCommentInfo = allItems.get(pos);
								int size = questionItems.size();
								for (int i = 0; i < size; i++) {
									QaItem commentInfo = questionItems.get(i);
									// Mirrors the delete into the question list. Matching uses
									// String.equals, so the question with the deleted qid is
									// removed. The loop stops right
									// after removing, so the shifted indices are never read.
									if (allCommentInfo.qid.equals(commentInfo.qid)) {
										questionItems.remove(commentInfo);
										questionAdapter.notifyDataSetChanged();
										questionTotal -= 1;
										break;
									}
								}
								// remove(int) deletes by index, which works because pos was taken
								// from this same list when the long-press happened.
								allItems.remove(pos);
								allAdapter.notifyDataSetChanged();
								allTotal -= 1;
								updateTabs(0);
								break;
							case 1:
								QaItem commentInfo = questionItems.get(pos);
								int allsize = allItems.size();
								for (int i = 0; i < allsize; i++) {
									QaItem allcommentInfo = allItems.get(i);
									// The type == 1 check makes only the question entry in the all
									// list match; answers or comments on the same question share
									// the qid but are kept.
									if (allcommentInfo.type == 1 && allcommentInfo.qid.equals(commentInfo.qid)) {
										allItems.remove(allcommentInfo);
										allAdapter.notifyDataSetChanged();
										allTotal -= 1;
										break;
									}
								}
								questionItems.remove(pos);
								questionAdapter.notifyDataSetChanged();
								questionTotal -= 1;
								updateTabs(1);
								break;
							default:
								break;
							}
							AppUtils.showToast(ShowProfileQasActivity.this, "删除问题成功!");
						} else {
							AppUtils.showToast(ShowProfileQasActivity.this, "删除问题失败!");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Closes the progress dialog that confirmDelete opened with id 2, whether the
					// delete succeeded or failed.
					dismissMyDialog(2);
					break;
				}
			}
		};
	}

	/**
	 * Turns one JSON page into QaItem objects, filling missing keys with optString's empty string
	 * or optInt's 0. The batch is appended to the list picked by listCode, and that tab's page
	 * counter is advanced. A null or empty array changes nothing, so the next pull asks for the
	 * same page again. Example: page 1 returns 20 items, allPage becomes 2 and the next refresh
	 * sends page=2.
	 */
	private void parseItems(JSONArray listArray, int listCode) throws JSONException {
		List<QaItem> tempData = new ArrayList<QaItem>();
		if (listArray != null && listArray.length() > 0) {
			for (int j = 0; j < listArray.length(); j++) {
				JSONObject temp = listArray.getJSONObject(j);
				QaItem commentInfo = new QaItem();
				commentInfo.type = temp.optInt("type");
				commentInfo.qUid = temp.optString("q_uid");
				commentInfo.content = temp.optString("content");
				commentInfo.commentNum = temp.optString("comment_num");
				commentInfo.pic = temp.optString("pic");
				commentInfo.pic160 = temp.optString("pic_160");
				commentInfo.pic600 = temp.optString("pic_600");
				commentInfo.answerNum = temp.optString("answer_num");
				commentInfo.date = temp.optString("dtm");
				commentInfo.commentContent = temp.optString("comment_content");
				commentInfo.option = temp.optString("option");
				commentInfo.optionKey = temp.optString("option_key");
				commentInfo.qid = temp.optString("qid");
				commentInfo.flag = temp.optInt("flag");
				tempData.add(commentInfo);
			}
			switch (listCode) {
			case 100:
				allItems.addAll(tempData);
				allPage++;
				break;
			case 200:
				questionItems.addAll(tempData);
				questionPage++;
				break;
			case 300:
				answerItems.addAll(tempData);
				answerPage++;
				break;
			case 400:
				commentItems.addAll(tempData);
				commentPage++;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The all query has no type parameter; the other three tabs send type=2, 3 or 4 with the same
	 * uid, page and count. The returned id is stored so onReponse can route the reply.
	 */
	private void requestAll() {
		String param = "&page=" + allPage;
		allRequestId = hs.request(ShowProfileQasActivity.this, new String[] { "cmiajax/?",
				"mod=question&func=get_qas_new&uid=" + uid + param + "&count=" + pageSize },
				null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
	}

	private void requestQuestions() {
		String param = "&page=" + questionPage;
		questionRequestId = hs.request(ShowProfileQasActivity.this, new String[] { "cmiajax/?",
				"mod=question&func=get_qas_new&type=2&uid=" + uid + param + "&count=" + pageSize }, null,
				"REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
	}

	private void requestAnswers() {
		String param = "&page=" + answerPage;
		answerRequestId = hs.request(ShowProfileQasActivity.this, new String[] { "cmiajax/?",
				"mod=question&func=get_qas_new&type=3&uid=" + uid + param + "&count=" + pageSize }, null,
				"REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
	}

	private void requestComments() {
		String param = "&page=" + commentPage;
		commentRequestId = hs.request(ShowProfileQasActivity.this, new String[] { "cmiajax/?",
				"mod=question&func=get_qas_new&type=4&uid=" + uid + param + "&count=" + pageSize }, null,
				"REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
	}

	private void initViewPager() {
		viewPager = (ViewPager) findViewById(R.id.profile_show_qas_viewpager);
		pagerAdapter = new QaPagerAdapter();
		// preload the four pages
		viewPager.setOffscreenPageLimit(4);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int position) {
				updateTabs(position);
			}
		});
	}

	/**
	 * Marks exactly one tab view as selected and sets the matching header title; positions outside
	 * 0 to 3 change nothing.
	 */
	private void updateTabs(int position) {
		switch (position) {
		case 0:
			tabAll.setSelected(true);
			tabQuestion.setSelected(false);
			tabAnswer.setSelected(false);
			tabComment.setSelected(false);
			titleText.setText("全部");
			break;
		case 1:
			tabAll.setSelected(false);
			tabQuestion.setSelected(true);
			tabAnswer.setSelected(false);
			tabComment.setSelected(false);
			titleText.setText("提问");
			break;
		case 2:
			tabAll.setSelected(false);
			tabQuestion.setSelected(false);
			tabAnswer.setSelected(true);
			tabComment.setSelected(false);
			titleText.setText("回答");
			break;
		case 3:
			tabAll.setSelected(false);
			tabQuestion.setSelected(false);
			tabAnswer.setSelected(false);
			tabComment.setSelected(true);
			titleText.setText("评论");
			break;
		default:
			break;
		}
	}

	/**
	 * Looks up the header, the four tab labels and the empty-state views, and routes their clicks
	 * to onClick. It selects tab 0 to match the pager's starting page.
	 */
	private void initHeader() {
		titleText = (TextView) findViewById(R.id.header_text_center);
		titleText.setText("全部");
		ImageButton backButton = (ImageButton) findViewById(R.id.header_btn_left);
		backButton.setImageResource(R.drawable.button_globaltop_back);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(this);

		contentLayout = (LinearLayout) findViewById(R.id.profile_show_qas_title);
		tabAll = (TextView) findViewById(R.id.profile_show_qas_title_all);
		tabQuestion = (TextView) findViewById(R.id.profile_show_qas_title_question);
		tabAnswer = (TextView) findViewById(R.id.profile_show_qas_title_answer);
		tabComment = (TextView) findViewById(R.id.profile_show_qas_title_comment);

		emptySendButton = (Button) findViewById(R.id.profile_show_qas_title_empty_send);
		emptyLayout = (RelativeLayout) findViewById(R.id.profile_show_qas_title_empty);
		emptySendButton.setOnClickListener(this);

		tabAll.setOnClickListener(this);
		tabQuestion.setOnClickListener(this);
		tabAnswer.setOnClickListener(this);
		tabComment.setOnClickListener(this);
		updateTabs(0);
	}

	@Override
	public void onReponse(Object id, InputStream data) throws IOException {
		String str = new String(CommonUtils.readBytes(data));
		hs.removeRequest(id);

		Message msg = handler.obtainMessage();
		// If the id matches none of the four, what stays 0 and the handler's switch has no case
		// for it, so the message is ignored.
		if (id.equals(allRequestId)) {
			msg.what = 100;
			msg.obj = str;
		} else if (id.equals(questionRequestId)) {
			msg.what = 200;
			msg.obj = str;
		} else if (id.equals(answerRequestId)) {
			msg.what = 300;
			msg.obj = str;
		} else if (id.equals(commentRequestId)) {
			msg.what = 400;
			msg.obj = str;
		}
		handler.sendMessage(msg);
	}

	@Override
	public void onFileDownloaded(Object id, InputStream data) throws IOException {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_btn_left:
			finish();
			break;
		case R.id.profile_show_qas_title_all:
			updateTabs(0);
			viewPager.setCurrentItem(0);
			break;
		case R.id.profile_show_qas_title_question:
			updateTabs(1);
			viewPager.setCurrentItem(1);
			break;
		case R.id.profile_show_qas_title_answer:
			updateTabs(2);
			viewPager.setCurrentItem(2);
			break;
		case R.id.profile_show_qas_title_comment:
			updateTabs(3);
			viewPager.setCurrentItem(3);
			break;
		case R.id.profile_show_qas_title_empty_send:
			Intent intent = new Intent(ShowProfileQasActivity.this, Question.class);
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * One row of any tab, filled by parseItems. getView treats type 1 as a question, 2 as an
	 * answer and 3 as a comment; flag is checked only for answers when a row is clicked.
	 */
	class QaItem {
		private int type;
		private String qUid, content, commentNum, pic, pic160, pic600, answerNum, date, commentContent, option,
				optionKey, qid;
		private int flag;
	}

	/**
	 * Wraps one of the activity's item lists by reference, so changing that list and calling
	 * notifyDataSetChanged is enough to redraw its ListView.
	 */
	class QaAdapter extends BaseAdapter {
		List<QaItem> items = null;

		public QaAdapter(List<QaItem> commentData) {
			items = commentData;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the QaItem; callers in this class read items from the
			// lists directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			QaItem commentInfo = items.get(position);
			ViewHolder holder = null;
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.profile_showprofile_new_listview_item, null);
				holder.titleText = (TextView) convertView.findViewById(R.id.profile_showprofile_new_item_title);
				holder.picImage = (ImageView) convertView.findViewById(R.id.profile_showprofile_new_item_pic);
				holder.bottomLine = (TextView) convertView.findViewById(R.id.line_bottom);
				holder.selfLayout = (LinearLayout) convertView.findViewById(R.id.profile_showprofile_new_self_linear);
				holder.answerText = (TextView) convertView.findViewById(R.id.profile_showprofile_new_answer);
				holder.commentText = (TextView) convertView.findViewById(R.id.profile_showprofile_new_item_comment);
				holder.zanText = (TextView) convertView.findViewById(R.id.profile_showprofile_new_item_zan);
				holder.timeText = (TextView) convertView.findViewById(R.id.profile_showprofile_new_item_time);
				holder.signImage = (ImageView) convertView.findViewById(R.id.profile_showprofile_new_item_sign);
				convertView.setTag(holder);
			}
			// Recycled rows may still show an answer line or counters from a different item type,
			// so both are hidden first and only the matching branch shows them again.
			holder.answerText.setVisibility(View.GONE);
			holder.selfLayout.setVisibility(View.GONE);
			if (commentInfo.type == 1) {
				holder.titleText.setText("提问“" + commentInfo.content + "”");
				holder.selfLayout.setVisibility(View.VISIBLE);
				holder.commentText.setText(AppUtils.formatBadgeCount(commentInfo.commentNum));
				holder.zanText.setText(AppUtils.formatBadgeCount(commentInfo.answerNum));
				holder.signImage.setImageResource(R.drawable.sign_question);
			} else if (commentInfo.type == 2) {
				holder.answerText.setVisibility(View.VISIBLE);
				holder.answerText.setText("选项是:“" + commentInfo.option + "”");
				holder.titleText.setText("回答“" + commentInfo.content + "”");
				holder.signImage.setImageResource(R.drawable.sign_answer);
			} else if (commentInfo.type == 3) {
				holder.answerText.setVisibility(View.VISIBLE);
				String comment = "评论是:“" + commentInfo.commentContent + "”";
				// Passes the comment text through FaceConversionUtil, which returns a
				// SpannableString that is then shown in place of the plain text.
				SpannableString contentComment = FaceConversionUtil.getInstace().getExpressionStringAll(
						ShowProfileQasActivity.this, comment, null, 0, 0);
				holder.answerText.setText(contentComment);
				holder.titleText.setText("评论“" + commentInfo.content + "”");
				holder.signImage.setImageResource(R.drawable.sign_comment);
			}
			holder.timeText.setText(commentInfo.date);
			String picString = commentInfo.pic;
			// An empty picture URL clears the image, so a recycled row does not keep the previous
			// item's picture.
			if (picString != null && picString.length() > 0) {
				imageLoader.displayImage(picString, holder.picImage);
			} else {
				holder.picImage.setImageDrawable(null);
			}
			// The divider is hidden only under the last row of the list.
			if (position == items.size() - 1) {
				holder.bottomLine.setVisibility(View.INVISIBLE);
			} else {
				holder.bottomLine.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
	}

	static class ViewHolder {
		TextView titleText;
		LinearLayout selfLayout;
		TextView zanText;
		TextView commentText;
		ImageView picImage;
		ImageView signImage;
		TextView timeText;
		TextView answerText;
		TextView bottomLine;
	}

	/**
	 * Supplies the four fixed pages. Returning POSITION_NONE tells the pager to recreate pages
	 * whenever the adapter is notified, and each recreation calls instantiateItem again.
	 */
	public class QaPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return 4;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key object, so identity
			// comparison is enough here.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each page requests its first page when it is instantiated, so no reply comes before
			// its list, and again on each re-instantiation.
			switch (position) {
			case 0:
				requestAll();
				break;
			case 1:
				requestQuestions();
				break;
			case 2:
				requestAnswers();
				break;
			case 3:
				requestComments();
				break;

			default:
				break;
			}
			View view = createPageView(position);
			container.addView(view);
			return view;
		}

	}

	/**
	 * Builds a page: inflates the layout, stores the list view and a new adapter in that tab's
	 * fields, and sets the tab's refresh request as the pull handler. It then adds click and
	 * long-press handling and appends the view to pageViews.
	 */
	private View createPageView(int pos) {
		View pageView = null;
		// Reuses a stored view only when pageViews already holds more than pos + 1 entries;
		// otherwise a new view is inflated and appended.
		if (pageViews.size() - 1 > pos) {
			pageView = pageViews.get(pos);
			return pageView;
		} else {
			pageView = inflater.inflate(R.layout.profile_show_qas_content, null);
			PullToRefreshListView adapterView = (PullToRefreshListView) pageView
					.findViewById(R.id.profile_show_qas_listview);
			ListView actualListView = adapterView.getRefreshableView();

			switch (pos) {
			case 0:
				allListView = adapterView;
				allListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						requestAll();
					}
				});
				allAdapter = new QaAdapter(allItems);
				actualListView.setAdapter(allAdapter);
				break;
			case 1:
				questionListView = adapterView;
				questionListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						requestQuestions();
					}
				});
				questionAdapter = new QaAdapter(questionItems);
				actualListView.setAdapter(questionAdapter);
				break;
			case 2:
				answerListView = adapterView;
				answerListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						requestAnswers();
					}
				});
				answerAdapter = new QaAdapter(answerItems);
				actualListView.setAdapter(answerAdapter);
				break;
			case 3:
				commentListView = adapterView;
				commentListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						requestComments();
					}
				});
				commentAdapter = new QaAdapter(commentItems);
				actualListView.setAdapter(commentAdapter);
				break;

			default:
				break;
			}

			// Long-press deletion exists only on the owner's own profile, and only for the all and
			// question tabs.
			if (isSelf) {
				actualListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
						// Click positions include the pull-to-refresh header row, so the header
						// count is subtracted before indexing the item list.
						position -= ((ListView) parent).getHeaderViewsCount(); // the pull-to-refresh header row
						List<QaItem> showData = null;
						int current = viewPager.getCurrentItem();
						switch (current) {
						case 0:
							showData = allItems;
							break;
						case 1:
							showData = questionItems;
							break;
						case 2:
							return false;
						case 3:
							return false;
						default:
							return false;
						}
						// Answers and comments in the all tab consume the long-press without
						// offering deletion; only type 1 items lead to the confirm dialog.
						if (showData.get(position).type != 1) {
							return true;
						}
						confirmDelete(position, current);
						return true;
					}
				});
			}

			actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The analytics event is logged on every row click, even when isSelf is false
					// and nothing else happens.
					MobclickAgent.onEvent(mContext, "profile_question_detail");
					position -= ((ListView) parent).getHeaderViewsCount(); // the pull-to-refresh header row
					if (isSelf) {
						List<QaItem> showData = null;
						int current = viewPager.getCurrentItem();
						switch (current) {
						case 0:
							showData = allItems;
							break;
						case 1:
							showData = questionItems;
							break;
						case 2:
							showData = answerItems;
							break;
						case 3:
							showData = commentItems;
							break;
						default:
							return;
						}

						QaItem commentInfo = showData.get(position);
						// Comments open the comment list for their question. Answers with flag 1
						// open the user result screen. Everything else, including questions, opens
						// the system result screen with the picture and chosen option.
						if (commentInfo.type == 3) {
							Intent intent = new Intent();
							intent.putExtra("uid", commentInfo.qUid);
							intent.putExtra("qid", commentInfo.qid);
							intent.setClass(ShowProfileQasActivity.this, CommentListActivity.class);
							startActivity(intent);
						} else if (commentInfo.type == 2 && commentInfo.flag == 1) {
							Intent intent2 = new Intent();
							intent2.putExtra("uid", commentInfo.qUid);
							intent2.putExtra("qid", commentInfo.qid);
							intent2.putExtra("from", "profile");
							intent2.setClass(ShowProfileQasActivity.this, UserResultActivity.class);
							startActivity(intent2);
						} else {
							Intent intent2 = new Intent();
							intent2.putExtra("uid", commentInfo.qUid);
							intent2.putExtra("qid", commentInfo.qid);
							intent2.putExtra("content", commentInfo.content);
							intent2.putExtra("pic", commentInfo.pic160);
							intent2.putExtra("myoption_value", commentInfo.option);
							intent2.putExtra("myoption_key", commentInfo.optionKey);
							intent2.putExtra("from", "2");
							intent2.setClass(ShowProfileQasActivity.this, ResultSystemActivity.class);
							startActivity(intent2);
						}
					}
				}
			});

			pageViews.add(pageView);

			return pageView;
		}
	}

	/**
	 * Resolves the question id from the list given by cur, where 0 is the all tab and 1 the
	 * question tab, and returns for any other tab. The reply goes to its own listener, not to the
	 * activity, so onReponse's id matching never sees it. That listener posts code 1000 with pos
	 * and cur in the bundle so the handler knows which row to remove.
	 */
	private void requestDelete(final int pos, final int cur) {
		List<QaItem> showData = null;
		switch (cur) {
		case 0:
			showData = allItems;
			break;
		case 1:
			showData = questionItems;
			break;
		default:
			return;
		}
		String qid = showData.get(pos).qid;
		ResponseListener responseListener = new ResponseListener() {
			@Override
			public void onReponse(Object id, InputStream data) throws IOException {
				String str = new String(CommonUtils.readBytes(data));
				hs.removeRequest(id);
				Message msg = handler.obtainMessage();
				msg.what = 1000;
				msg.obj = str;
				Bundle bundle = new Bundle();
				bundle.putInt("pos", pos);
				bundle.putInt("currentList", cur);
				msg.setData(bundle);
				handler.sendMessage(msg);
			}

			@Override
			public void onFileDownloaded(Object id, InputStream data) throws IOException {
			}
		};

		hs.request(responseListener, new String[] { "cmiajax/?", "mod=question&func=del&id=" + qid },
				null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");

	}

	/**
	 * Shows a confirm dialog whose handler acts only on message what == 1. It opens progress
	 * dialog 2 before sending the delete, and the code 1000 handler closes that dialog.
	 */
	private void confirmDelete(final int pos, final int cur) {
		AppUtils.showConfirmDialog(this, "确定要删除该问题？", 2, new Handler() {
			@Override
			public void dispatchMessage(Message msg) {
				switch (msg.what) {
				case 1:
					ShowProfileQasActivity.this.showDialog(2);
					requestDelete(pos, cur);
					break;
				}
			}
		});
	}
}
