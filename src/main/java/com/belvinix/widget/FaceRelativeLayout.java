/*
 * Input bar with an emoji panel: after inflation it finds the face button, the input box, the
 * optional hidden box and the panel container, then builds tabs and a seven-column grid inside the
 * panel. The face button toggles the panel and hides the keyboard when it opens. The tabs switch
 * the grid between normal and animated faces, or delete before the cursor. Grid clicks insert a
 * normal face as an image span at the cursor, or put an animated code into the hidden box and set
 * cartoonFaceIn. The page reads that flag and resets it with the getter and setter.
 */
package com.belvinix.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvinix.R;
import com.belvinix.util.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 输入栏和表情面板（layout inputbox_face_relativelayout）：须含btn_setting_msg_face、setting_msg_txtbox
 * 和ll_facechoose（面板，内容由本类生成），可含setting_msg_txtbox_hide。
 * 表情按钮开关面板；普通表情写进输入框setting_msg_txtbox；
 * 动画表情写进隐藏的setting_msg_txtbox_hide并置标记，由页面发出后清除。
 */
public class FaceRelativeLayout extends RelativeLayout implements View.OnClickListener {

	/**
	 * Must be a ViewGroup, because onFinishInflate adds the tab bar and grid to it.
	 */
	private View facePanel;
	private EditText inputBox;
	/**
	 * Can be null when the layout has no setting_msg_txtbox_hide.
	 */
	private EditText hiddenInputBox;
	private TextView normalTab;
	private TextView cartoonTab;
	private TextView deleteTab;
	private FaceAdapter adapter;
	/**
	 * Set when an animated face is picked; only the page clears it through setCartoonFaceInStatus.
	 */
	private boolean cartoonFaceIn = false;

	public FaceRelativeLayout(Context context) {
		super(context);
	}

	public FaceRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FaceRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		facePanel = findViewById(R.id.ll_facechoose);
		inputBox = (EditText) findViewById(R.id.setting_msg_txtbox);
		hiddenInputBox = (EditText) findViewById(R.id.setting_msg_txtbox_hide);
		findViewById(R.id.btn_setting_msg_face).setOnClickListener(this);
		// 面板内容：一排标签（表情、动画、删除）和表情格子，放进ll_facechoose
		Context context = getContext();
		LinearLayout box = new LinearLayout(context);
		box.setOrientation(LinearLayout.VERTICAL);
		LinearLayout tabs = new LinearLayout(context);
		normalTab = addTab(tabs, "表情");
		cartoonTab = addTab(tabs, "动画");
		deleteTab = addTab(tabs, "删除");
		box.addView(tabs, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		adapter = new FaceAdapter();
		GridView grid = new GridView(context);
		grid.setNumColumns(7);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the adapter's current codes, which showFaces keeps in step
				// with the grid.
				onFaceClick(adapter.codes.get(position));
			}
		});
		// Height 0 with weight 1 lets the grid fill the space below the tabs.
		box.addView(grid, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		((ViewGroup) facePanel).addView(box, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// The panel opens on normal faces.
		showFaces(false);
	}

	private TextView addTab(LinearLayout tabs, String text) {
		TextView tab = new TextView(getContext());
		tab.setText(text);
		tab.setGravity(Gravity.CENTER);
		int padding = (int) (8 * getResources().getDisplayMetrics().density);
		tab.setPadding(0, padding, 0, padding);
		tab.setOnClickListener(this);
		tabs.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		return tab;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_setting_msg_face) {
			if (getFaceLayerShowStatus()) {
				hideFaceView();
			} else {
				// Hides the keyboard first so the keyboard and panel aren't both shown.
				AppUtils.hideKeyboard(getContext(), inputBox);
				facePanel.setVisibility(View.VISIBLE);
			}
		} else if (v == normalTab) {
			showFaces(false);
		} else if (v == cartoonTab) {
			showFaces(true);
		} else if (v == deleteTab) {
			deleteBeforeCursor();
		}
	}

	private void showFaces(boolean cartoon) {
		FaceConversionUtil util = FaceConversionUtil.getInstace();
		Map<String, Integer> faces = cartoon ? util.getCartoonFaces(getContext()) : util.getFaces(getContext());
		adapter.isCartoon = cartoon;
		// Both lists come from the same LinkedHashMap iteration, so codes.get(i) and resIds.get(i)
		// describe the same face, in file order.
		adapter.codes = new ArrayList<String>(faces.keySet());
		adapter.resIds = new ArrayList<Integer>(faces.values());
		adapter.notifyDataSetChanged();
		// Black marks the selected tab and gray the other.
		normalTab.setTextColor(cartoon ? Color.GRAY : Color.BLACK);
		cartoonTab.setTextColor(cartoon ? Color.BLACK : Color.GRAY);
	}

	private void onFaceClick(String code) {
		if (adapter.isCartoon) {
			// 先置标记，隐藏输入框的监听读到标记才发送
			cartoonFaceIn = true;
			if (hiddenInputBox != null) {
				hiddenInputBox.setText(code);
			}
			// The flag is set even when there is no hidden box, but then no code is written.
			return;
		}
		Editable text = inputBox.getText();
		int start = inputBox.getSelectionStart();
		// A selection start of -1 means no cursor, so the face goes at the end.
		if (start < 0) {
			start = text.length();
		}
		// The inserted text is the code itself carrying an image span, so the box still holds the
		// bracketed code characters.
		text.insert(start, FaceConversionUtil.getInstace().getExpressionStringAll(getContext(), code, null, 0, 0));
	}

	/** 删掉光标前的一个表情代码或一个字 */
	private void deleteBeforeCursor() {
		Editable text = inputBox.getText();
		int end = inputBox.getSelectionStart();
		if (end < 0) {
			end = text.length();
		}
		if (end == 0) {
			return;
		}
		String before = text.subSequence(0, end).toString();
		int start = end - 1;
		// Example: "hi[微笑]" with the cursor at the end has '[' at index 2; if "[微笑]" is a key of
		// the panel's normal faces, 2..end is deleted, otherwise only the final "]" is.
		if (before.endsWith("]") && before.lastIndexOf('[') >= 0
				&& FaceConversionUtil.getInstace().getFaces(getContext()).containsKey(before.substring(before.lastIndexOf('[')))) {
			start = before.lastIndexOf('[');
		}
		// With no cursor, the delete works back from the end of the text.
		text.delete(start, end);
	}

	public boolean getFaceLayerShowStatus() {
		return facePanel.getVisibility() == View.VISIBLE;
	}

	public void hideFaceView() {
		facePanel.setVisibility(View.GONE);
	}

	/** 评论页不用动画表情：隐藏其标签 */
	public void hideCartoonFace() {
		cartoonTab.setVisibility(View.GONE);
		// Switches the grid back to normal faces, since the now hidden animated tab may have been
		// selected.
		showFaces(false);
	}

	public boolean getCartoonFaceInStatus() {
		return cartoonFaceIn;
	}

	public void setCartoonFaceInStatus(boolean cartoonFaceIn) {
		this.cartoonFaceIn = cartoonFaceIn;
	}

	/**
	 * Grid adapter over the parallel codes/resIds lists; showFaces replaces both lists and sets
	 * isCartoon.
	 */
	class FaceAdapter extends BaseAdapter {
		List<String> codes = new ArrayList<String>();
		List<Integer> resIds = new ArrayList<Integer>();
		boolean isCartoon = false;

		@Override
		public int getCount() {
			return codes.size();
		}

		@Override
		public Object getItem(int position) {
			return codes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view is reused; the item layout's root must be an ImageView, or the cast
			// fails.
			ImageView view = (ImageView) convertView;
			if (view == null) {
				view = (ImageView) LayoutInflater.from(getContext()).inflate(R.layout.inputbox_face_item, parent, false);
			}
			view.setImageResource(resIds.get(position));
			// The code is used as the content description, so each cell has text for
			// accessibility.
			view.setContentDescription(codes.get(position));
			return view;
		}
	}
}
