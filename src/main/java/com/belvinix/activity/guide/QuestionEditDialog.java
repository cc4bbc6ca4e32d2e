/*
 * A guided, multi-step dialog for composing a question with a choice list of answers. onCreate
 * builds the views and calls advanceStep once; each press of the next button runs the next
 * advanceStep case, moving from question text to the image button, then the answer list, then the
 * publish guide, and finally dismissal. The answers live in the shared answers list, and
 * renderAnswers turns them into editable rows. The row listeners, the preset-cycling button and
 * the add button all change that list and then re-render it. Subclasses persist the results
 * through the four abstract hooks.
 */
package com.belvinix.activity.guide;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belvinix.R;
import com.belvinix.activity.ActivityConstants;
import com.belvinix.util.AppUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * 问题截定编辑对话框
 */
public abstract class QuestionEditDialog extends Dialog implements
		android.view.View.OnClickListener {
	/**
	 * The number of the advanceStep case that will run next. onCreate runs case 1, so step is
	 * already 2 while the question text is edited, and it reaches 5 once the publish guide is
	 * shown.
	 */
	private int step = 1;
	private ImageView stepIndicator1, stepIndicator2, stepIndicator3,
			stepIndicator4, stepIndicator5, stepIndicator7, nextButton;
	private RelativeLayout editBox, question_guide;

	private EditText question_textarea;
	private ImageButton btnQuestionImg;
	private TextView question_content_numshow;
	private ImageView qa_choice_first_button_change;
	private LinearLayout qa_choice_first_contentbox, answer_open;
	private RelativeLayout answer_layout;
	private ScrollView question_scroll;
	/**
	 * The index of the answer row that requests focus when the rows are rebuilt. addAnswerOption
	 * sets it to the new row, case 3 of advanceStep resets it to 0, and it is passed to
	 * saveAnswers.
	 */
	private int currentAnswerIndex = 0;
	private TextView headerBtnGuide;
	private final Context context;

	public QuestionEditDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.context = context;
	}

	/**
	 * 答案列表，每项为 [答案内容, 是否选中("1"/"0")]
	 */
	protected ArrayList<ArrayList<String>> answers = new ArrayList<ArrayList<String>>();

	// 答案列表序号
	private final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I",
			"J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V",
			"W", "X", "Y", "Z" };

	// 记录当前选择的答案
	private String mAnswer = null;
	/**
	 * The index into mOptionsList of the preset pair shown in the first two rows. It starts at 0,
	 * matching the default answers added in onCreate.
	 */
	private int mOptionIndex = 0;
	private final ArrayList<ArrayList<String>> mOptionsList = new ArrayList<ArrayList<String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail_question);

		nextButton = (ImageView) findViewById(R.id.next);
		nextButton.setOnClickListener(this);
		editBox = (RelativeLayout) findViewById(R.id.edit_box);

		stepIndicator1 = (ImageView) findViewById(R.id.index_1);
		stepIndicator2 = (ImageView) findViewById(R.id.index_2);
		stepIndicator3 = (ImageView) findViewById(R.id.index_3);
		stepIndicator4 = (ImageView) findViewById(R.id.index_4);
		stepIndicator7 = (ImageView) findViewById(R.id.index_7);
		question_scroll = (ScrollView) findViewById(R.id.question_scroll);
		// 防止scrollview跟edittext上下拉滚动冲突
		question_textarea = (EditText) findViewById(R.id.question_textarea);
		// While a finger is down or moving in the text area, the ScrollView is told not to
		// intercept, so the text area scrolls itself. On up or cancel, interception is allowed
		// again. Returning false lets the EditText still handle the event.
		question_textarea.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					question_scroll.requestDisallowInterceptTouchEvent(false);
				} else {
					question_scroll.requestDisallowInterceptTouchEvent(true);
				}
				return false;
			}
		});
		btnQuestionImg = (ImageButton) findViewById(R.id.btn_question_img);
		question_content_numshow = (TextView) findViewById(R.id.question_content_numshow);
		answer_layout = (RelativeLayout) findViewById(R.id.answer_re);
		qa_choice_first_contentbox = (LinearLayout) findViewById(R.id.qa_choice_first_contentbox);
		answer_open = (LinearLayout) findViewById(R.id.answer_open);
		stepIndicator5 = (ImageView) findViewById(R.id.index_5);
		question_guide = (RelativeLayout) findViewById(R.id.question_guide);
		question_textarea.addTextChangedListener(new TextWatcher() { // 输入过程实时监听事件
					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						// Shows how many of 140 characters remain. For example, 25 typed
						// characters display "115字".
						int num = 140 - s.length();
						question_content_numshow.setText(String.valueOf(num)
								+ "字");
					}
					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
						
					}
					@Override
					public void afterTextChanged(Editable s) {
						
					}
				});
		hideUnsupportedShareButtons();
		headerBtnGuide = (TextView) findViewById(R.id.header_btn_guide);
		qa_choice_first_button_change = (ImageView) findViewById(R.id.qa_choice_first_button_change);
		qa_choice_first_button_change.setOnClickListener(this);
		findViewById(R.id.qa_choice_first_button).setOnClickListener(this);
		// Six preset answer pairs; cycleAnswerOptions rotates through them and replaces the text
		// of the first two answer rows.
		ArrayList<String> options1 = new ArrayList<String>();
		options1.add("嗯");
		options1.add("呸");
		mOptionsList.add(options1);
		ArrayList<String> options2 = new ArrayList<String>();
		options2.add("好");
		options2.add("不好");
		mOptionsList.add(options2);
		ArrayList<String> options3 = new ArrayList<String>();
		options3.add("同意");
		options3.add("不同意");
		mOptionsList.add(options3);
		ArrayList<String> options4 = new ArrayList<String>();
		options4.add("赞成");
		options4.add("不赞成");
		mOptionsList.add(options4);
		ArrayList<String> options5 = new ArrayList<String>();
		options5.add("我正有此意");
		options5.add("这个太无聊了");
		mOptionsList.add(options5);
		ArrayList<String> options6 = new ArrayList<String>();
		options6.add("我看成");
		options6.add("有点坑爹");
		mOptionsList.add(options6);

		// 添加默认答案
		ArrayList<String> tempResult = new ArrayList<String>();
		// The default answers match the first preset pair, with the first one selected, so mAnswer
		// starts equal to it.
		tempResult.add("嗯");
		tempResult.add("1");
		mAnswer = "嗯";
		answers.add(0, tempResult);

		ArrayList<String> tempResult2 = new ArrayList<String>();
		tempResult2.add("呸");
		tempResult2.add("0");
		answers.add(1, tempResult2);

		// 设置进度图标
		this.advanceStep();

	}
	
	/**
	 * Hides each share button whose entry in ActivityConstants.grantedFlags is false. Only indices
	 * 1 to 5 and 7 are read.
	 */
	public void hideUnsupportedShareButtons(){
		Button btn_share_check_sina = (Button) findViewById(R.id.btn_share_check_sina);
		Button btn_share_check_qzone = (Button) findViewById(R.id.btn_share_check_qzone);
		Button btn_share_check_qweibo = (Button) findViewById(R.id.btn_share_check_qweibo);
		Button btn_share_check_renren = (Button) findViewById(R.id.btn_share_check_renren);
		Button btn_share_check_qq = (Button) findViewById(R.id.btn_share_check_qq);
		Button btn_share_check_wx = (Button) findViewById(R.id.btn_share_check_wx);		
		
		if(ActivityConstants.grantedFlags[1] == false){
			btn_share_check_qq.setVisibility(View.GONE);
		}
		if(ActivityConstants.grantedFlags[2] == false){
			btn_share_check_sina.setVisibility(View.GONE);
		}
		if(ActivityConstants.grantedFlags[3] == false){
			btn_share_check_renren.setVisibility(View.GONE);
		}
		if(ActivityConstants.grantedFlags[4] == false){
			btn_share_check_qzone.setVisibility(View.GONE);
		}
		if(ActivityConstants.grantedFlags[5] == false){
			btn_share_check_qweibo.setVisibility(View.GONE);
		}
		if(ActivityConstants.grantedFlags[7] == false){
			btn_share_check_wx.setVisibility(View.GONE);
		}
	}

	// 刷新答案
	public void refreshAnswers() {
		// renderAnswers returns early on an empty list without clearing, so clearing here first
		// makes sure no stale rows remain.
		qa_choice_first_contentbox.removeAllViews();
		renderAnswers();
	}

	/**
	 * Rebuilds one row per answer, labelled A, B, C… by position. addAnswerOption caps the list at
	 * five, so the labels stay within LETTERS.
	 */
	public void renderAnswers() {
		if (answers.size() == 0) {
			return;
		}
		qa_choice_first_contentbox.removeAllViews();
		for (int i = 0; i < answers.size(); i++) {
			// These final copies are captured by the row listeners below, so each listener acts on
			// the index and text this row had when it was rendered.
			final String inAnswer = answers.get(i).get(0);
			final String inMy = answers.get(i).get(1);
			final int curr_i = i;
			final View answerView = LayoutInflater.from(context).inflate(
					R.layout.question_answer_show_tpl, null);
			RelativeLayout answerShow = (RelativeLayout) answerView
					.findViewById(R.id.answer_show);
			final ImageButton answerChoice = (ImageButton) answerView
					.findViewById(R.id.answer_choice);
			TextView answerOrderNumber = (TextView) answerView
					.findViewById(R.id.answer_order_number);
			EditText answerNameContent = (EditText) answerView
					.findViewById(R.id.answer_name_content);
			answerOrderNumber.setText(LETTERS[i]);
			answerNameContent.setText(answers.get(i).get(0));
			if(i == currentAnswerIndex){
				answerNameContent.requestFocus();
			}
			// 将答案添加到视图
			final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// Every row after the first gets a 5 px top gap.
			if (i > 0) {
				lp.setMargins(0, 5, 0, 0);
			}
			if ("1".equals(inMy)) {
				answerChoice.setImageDrawable(context.getResources().getDrawable(
						R.drawable.tw2));
			} else {
				// 未选中时清除勾选图标
				answerChoice.setImageDrawable(null);
			}
			answerView.setLayoutParams(lp);
			qa_choice_first_contentbox.addView(answerView);
			// 给可爱的勾勾加点击事件
			answerChoice.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Selection is single-choice: the tapped row is marked "1" and all others "0".
					// mAnswer takes the text captured at render time, and the rows are rebuilt to
					// move the tick.
					for (int j = 0; j < answers.size(); j++) {
						if (j == curr_i) {
							mAnswer = inAnswer;
							answers.get(j).set(1, "1");
						} else {
							answers.get(j).set(1, "0");
						}
					}
					renderAnswers();
				}
			});
			// 监听每个答案的输入事件
			answerNameContent.setTag(curr_i);
			answerNameContent.addTextChangedListener(new TextWatcher() { // 输入过程实时监听事件
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
					
				}
				@Override
				public void afterTextChanged(Editable s) {
					String data = s.toString();
					// Writes each edit back into the row's slot in answers. The setText above runs
					// before this watcher is added, so filling the row does not trigger it.
					answers.get(curr_i).set(0, data);
				}
			});
			// 加长按监听
			answerNameContent.setOnLongClickListener(new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View view) {
							// The confirm dialog signals a confirmed delete with what 0x1. A
							// delete is refused while two or fewer answers remain. Removing the
							// selected row clears mAnswer. The step-3 indicator and the next
							// button are then moved up by global_px60dp plus 5 px.
							Handler delHandler = new Handler() {
								@Override
								public void handleMessage(Message msg) {
									switch (msg.what) {
									case 0x1:
										if(answers.size()<=2){
											AppUtils.showToast(context, "请至少填写两个答案");
										}else{
											if(answers.get(curr_i).get(1).equals("1")){
												mAnswer = null;
											}
											answers.remove(curr_i);
											if(answers.size()==0){
												qa_choice_first_contentbox.removeAllViews();
											}else{
												renderAnswers();
											}
											RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) stepIndicator3
													.getLayoutParams();
											layoutParams.topMargin = layoutParams.topMargin
													- (context.getResources().getDimensionPixelSize(
															R.dimen.global_px60dp) + 5);
											stepIndicator3.setLayoutParams(layoutParams);

											RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) nextButton
													.getLayoutParams();
											layoutParams1.topMargin = layoutParams1.topMargin
													- (context.getResources().getDimensionPixelSize(
															R.dimen.global_px60dp) + 5);
											nextButton.setLayoutParams(layoutParams1);
										}
										break;
									default:
										break;
									}
								}
							};
							AppUtils.showConfirmDialog(context,"确定删除该答案？", 2, delHandler);
							// Returning false leaves the long click unconsumed, so the EditText's
							// own long-press handling still runs.
							return false;
						}
					});
		}
	}

	/**
	 * Sets absolute margins rather than offsets, so any earlier add or delete shifts to the top
	 * margin are overwritten.
	 */
	private void setNextButtonPosition(int left, int top) {
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) nextButton
				.getLayoutParams();
		layoutParams.topMargin = top;
		layoutParams.leftMargin = left;
		nextButton.setLayoutParams(layoutParams);
	}

	@Override
	public void onBackPressed() {
		// Before step 5, leaving requires confirmation. A confirmed exit saves the answers only
		// when step is 3, then dismisses. From step 5 the dialog closes at once.
		if (step < 5) {
			AppUtils.showConfirmDialog(context, "亲，人家不喜欢半途而废的人噢，确定要退出本次提问吗？", 2, new Handler() {
				@Override
				public void dispatchMessage(Message msg) {
					switch (msg.what) {
					case 0x1:
						if (step == 3) {
							saveAnswers(answers, currentAnswerIndex, mAnswer);
						}
						dismiss();
						break;
					default:
						break;
					}
				}
			});
		} else {
			dismiss();
		}
	}

	/**
	 * Each case sets up one stage and increments step, so repeated calls walk the stages in order.
	 * Case 5 only dismisses.
	 */
	public void advanceStep() {
		switch (step) {
		case 1:
			editBox.setVisibility(View.VISIBLE);
			stepIndicator1.setVisibility(View.VISIBLE);
			btnQuestionImg.setEnabled(false);
			step++;
			break;
		case 2:
			this.setNextButtonPosition(
					context.getResources().getDimensionPixelSize(
							R.dimen.global_px234dp),
					context.getResources().getDimensionPixelSize(
							R.dimen.global_px300dp));
			stepIndicator1.setVisibility(View.GONE);
			editBox.setBackgroundColor(Color.TRANSPARENT);
			AppUtils.hideKeyboard(context, editBox);// 点击下一步收起键盘
			question_textarea.setVisibility(View.INVISIBLE);
			question_content_numshow.setVisibility(View.INVISIBLE);
			btnQuestionImg.setEnabled(true);
			btnQuestionImg.setOnClickListener(this);
			stepIndicator2.setVisibility(View.VISIBLE);
			step++;
			break;
		case 3:
			// Focus goes back to the first row, and the rows are rebuilt from answers before the
			// answer area is made visible.
			currentAnswerIndex = 0;// 答案索引初始化
			// 重置答案
			refreshAnswers();
			this.setNextButtonPosition(
					context.getResources().getDimensionPixelSize(
							R.dimen.global_px279dp),
					context.getResources().getDimensionPixelSize(
							R.dimen.global_px594dp));
			editBox.setVisibility(View.INVISIBLE);
			answer_layout.setVisibility(View.VISIBLE);
			// 去掉第2步用的图标
			stepIndicator2.setImageDrawable(null);
			stepIndicator2.refreshDrawableState();
			stepIndicator2.setVisibility(View.GONE);
			stepIndicator3.setVisibility(View.VISIBLE);
			stepIndicator7.setVisibility(View.VISIBLE);
			step++;
			break;
		// Final stage: the next button is hidden, and the guide overlay plus its container dismiss
		// the dialog on click. The answers are saved, and the header button becomes the publish
		// action.
		case 4:
			nextButton.setVisibility(View.GONE);
			findViewById(R.id.question_guide_4).setVisibility(View.VISIBLE);
			findViewById(R.id.question_guide_4).setOnClickListener(this);
			question_guide.setBackgroundResource(R.color.transparent);
			question_guide.setOnClickListener(this);
			answer_layout.setVisibility(View.INVISIBLE);
			stepIndicator3.setVisibility(View.GONE);
			stepIndicator7.setVisibility(View.GONE);
			answer_open.setVisibility(View.VISIBLE);
			stepIndicator5.setVisibility(View.VISIBLE);
			stepIndicator4.setVisibility(View.VISIBLE);
			saveAnswers(answers, currentAnswerIndex, mAnswer);
			headerBtnGuide.setVisibility(View.VISIBLE);
			headerBtnGuide.setOnClickListener(this);
			step++;
			break;
		case 5:
			dismiss();
			break;
		default:
			break;
		}
	}

	/**
	 * Advances to the next preset pair and wraps around; for example, from index 5 it goes back to
	 * 0. It replaces the text of rows 0 and 1 but keeps their selection flags, and if either was
	 * selected, mAnswer follows its new text. Rows after the second are left as they are. The
	 * method needs at least two answers, which the delete guard keeps.
	 */
	private void cycleAnswerOptions() {
		mOptionIndex++;
		if (mOptionIndex >= mOptionsList.size()) {
			mOptionIndex = 0;
		}
		ArrayList<String> option = mOptionsList.get(mOptionIndex);
		String firstOption = option.get(0);
		String twoOption = option.get(1);

		ArrayList<String> tempResult = new ArrayList<String>();
		tempResult.add(firstOption);
		if ("1".equals(answers.get(0).get(1))) {
			mAnswer = firstOption;
			tempResult.add("1");
		} else {
			tempResult.add("0");
		}
		answers.remove(0);
		answers.add(0, tempResult);

		ArrayList<String> tempResult2 = new ArrayList<String>();
		tempResult2.add(twoOption);
		if ("1".equals(answers.get(1).get(1))) {
			mAnswer = twoOption;
			tempResult2.add("1");
		} else {
			tempResult2.add("0");
		}
		answers.remove(1);
		answers.add(1, tempResult2);

		refreshAnswers();
	}

	@Override
	public void onClick(View v) {
		// Routes clicks from the views this dialog registered. The guide overlays close it, and
		// the others map to image picking, preset cycling, adding an answer, advancing and
		// publishing.
		switch (v.getId()) {
		case R.id.question_guide:
		case R.id.question_guide_4:
			this.dismiss();
			break;
		case R.id.btn_question_img:
			pickImage();
			break;
		case R.id.qa_choice_first_button_change:
			cycleAnswerOptions();
			break;
		case R.id.qa_choice_first_button:
			MobclickAgent.onEvent(context,
					"question_add_item");
			addAnswerOption();
			break;
		case R.id.next:
			// The question text is handed to the subclass only when leaving the text-editing
			// stage, before the view changes.
			if (step == 2) {// 当步骤2点击下一步时，保存编辑的问题内容
				saveQuestionText(question_textarea.getText().toString());
			}
			this.advanceStep();
			break;
		// Publishes through the subclass hook, then closes the dialog.
		case R.id.header_btn_guide:
			// 发布问题
			submitQuestion();
			this.dismiss();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Once the guide stage is reached, any touch closes the dialog; the event is still passed
		// on to the normal dispatch.
		if (this.step == 5) {
			this.dismiss();
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Appends an empty, unselected answer and gives it focus, up to five answers. The step-3
	 * indicator and the next button are moved down by global_button_height plus 5 px to make room
	 * for the new row.
	 */
	public void addAnswerOption() {
		if (answers.size() < 5) {
			ArrayList<String> tempResult = new ArrayList<String>();
			tempResult.add("");
			tempResult.add("0");
			currentAnswerIndex = answers.size();
			answers.add(tempResult);
			renderAnswers();

			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) stepIndicator3
					.getLayoutParams();
			layoutParams.topMargin = layoutParams.topMargin
					+ (context.getResources().getDimensionPixelSize(
							R.dimen.global_button_height) + 5);
			stepIndicator3.setLayoutParams(layoutParams);

			RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) nextButton
					.getLayoutParams();
			layoutParams1.topMargin = layoutParams1.topMargin
					+ (context.getResources().getDimensionPixelSize(
							R.dimen.global_button_height) + 5);
			nextButton.setLayoutParams(layoutParams1);
		}
	}

	/**
	 * Receives the question text when the user leaves step 2.
	 */
	public abstract void saveQuestionText(String text);

	/**
	 * Receives the answer rows, the focused row index and the selected answer text, which may be
	 * null after the selected row was deleted. Called when entering the final stage, or on a
	 * confirmed exit while step is 3.
	 */
	public abstract void saveAnswers(ArrayList<ArrayList<String>> answers,
			int currentAnswerIndex, String mAnswer);

	/**
	 * Called when the question image button is tapped; the button is enabled from step 2 onward.
	 */
	public abstract void pickImage();

	/**
	 * Called from the publish header button just before the dialog is dismissed.
	 */
	public abstract void submitQuestion();
}
