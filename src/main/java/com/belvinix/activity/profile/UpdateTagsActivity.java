/*
 * Manages the user's profile tags: loads the current list from the server, shows each tag as a
 * tappable chip in a MyViewGroup, lets the user queue new ones locally and sends the queue in one
 * request on save. All three requests use this activity as listener. onReponse tells them apart by
 * comparing the identifier with loadRequestId, addRequestId and deleteRequestId, then posts the
 * reply to resultHandler as what 300, 200 or 100. existingTags holds tags from the server and
 * newTags those typed but not yet sent, and their combined size is checked against ten before
 * adding or saving. finishWithResult returns the merged list only after a successful load and a
 * server-side change.
 */
package com.belvinix.activity.profile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvinix.R;
import com.belvinix.activity.BaseActivity;
import com.belvinix.service.http.ResponseListener;
import com.belvinix.util.AppUtils;
import com.belvinix.util.CommonUtils;
import com.belvinix.widget.MyViewGroup;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateTagsActivity extends BaseActivity implements View.OnClickListener, ResponseListener {
	private Button 			doneButton = null;
	private LinearLayout 	tagsLayout = null;
	private EditText		tagInput = null;
	
	private Object			deleteRequestId;
	private Object			addRequestId;
	private Object			loadRequestId;
	
	private int				screenWidth = 0;
	/**
	 * Width used on the current chip row, starting at a 15-pixel margin; addTagView advances it
	 * together with totalHeight to size the container.
	 */
	private int				currentLineWidth = 15;
	private int				totalHeight = 0;
	
	/**
	 * Tags typed here and not yet sent; their chips carry a null id, so deleting them never
	 * reaches the server.
	 */
	private final List<String>	newTags = new ArrayList<String>();
	/**
	 * Tags from the server, stored newest-first because showTags inserts at 0; a confirmed server
	 * delete removes entries here.
	 */
	private final List<String>	existingTags = new ArrayList<String>();
	
	private Handler 		resultHandler;
	private LayoutInflater 	inflater;
	private ImageButton		clearButton;
	
	private LinearLayout	selectedTagLayout;
	private TextView		selectedTagText;
	private String			lastTag;
	/**
	 * Set only by a successful server delete or add; together with loaded it decides whether
	 * finishWithResult returns a list.
	 */
	private boolean			changed = false;
	private boolean			loaded = false;
	private MyViewGroup		tagContainer;
	/**
	 * Set with selectedTagLayout when a delete is confirmed; case 100 removes both when the reply
	 * arrives, so they must still refer to that chip then.
	 */
	private String			pendingDeleteTag;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		screenWidth = CommonUtils.getScreenWidth(this);
		inflater = LayoutInflater.from(this);
		
		// Dialog 0 stays until the load reply is handled in case 300, which dismisses it whether
		// or not the load succeeded.
		showDialog(0);
		
		setContentView(R.layout.activity_update_tags);
		
		initViews();
		
		resultHandler = new Handler() {
			
			@Override
			public void dispatchMessage(Message msg) {
				switch (msg.what) {
				case 100:
					try {
						JSONObject jsonObject = new JSONObject(msg.obj.toString());
						
						if (jsonObject.optString("retcode").equals("1")) {
							existingTags.remove(pendingDeleteTag);
							tagContainer.removeView(selectedTagLayout);
							changed = true;
						} else {
							AppUtils.showToast(UpdateTagsActivity.this, "删除标签失败");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case 200:
					try {
						JSONObject jsonObject = new JSONObject(msg.obj.toString());
						
						if (jsonObject.optString("retcode").equals("1")) {
							AppUtils.showToast(UpdateTagsActivity.this, "标签添加成功");
							changed = true;
							// changed is set first so finishWithResult returns the list including
							// the tags just sent.
							finishWithResult();
						} else {
							AppUtils.showToast(UpdateTagsActivity.this, "标签添加失败");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					dismissMyDialog(2);
					break;
					
				case 300:
					try {
						JSONObject jsonObject = new JSONObject(msg.obj
								.toString());
						// Load needs both retcode "1" and that content value; an empty or missing
						// data array still sets loaded, so later changes can be returned.
						if (jsonObject.optString("retcode").equals("1")
								&& "CMI_AJAX_RET_CODE_SUCC".equals(jsonObject.optString("content"))) {
							JSONArray arr = jsonObject
									.optJSONArray("data");
							
							loaded = true;
							
							if (arr != null && arr.length() > 0) {
								showTags(arr);
							}
						} else {
							AppUtils.showToast(UpdateTagsActivity.this, "获取标签失败");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					dismissMyDialog(0);
					break;
				default:
					break;
				}
			}
			
		};
		
		loadTags();
	}
	
	private void loadTags() {
		
    	String uid = um.getCurrentUser().uid;
    	
        StringBuilder requestData = new StringBuilder();
        
        // 增加其他请求参数
        requestData.append("mod=profile&func=get_my_tags");
        requestData.append("&").append("uid=").append(uid);
        
        // Kept so onReponse can route this reply to case 300.
        loadRequestId = hs.request(
                this,
                new String[] { "cmiajax/?", requestData.toString()},
                null,
                "REQUEST_TYPE_DATA",
                "SERVER_TYPE_NORMAL");
				
	}
	private void initViews(){ 
		
		ImageButton backButton = (ImageButton)findViewById(R.id.header_btn_left);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(this);
		
		TextView title = (TextView)findViewById(R.id.header_text_center);
		title.setText("我的标签");
		
		ImageButton shareButton = (ImageButton)findViewById(R.id.header_btn_right2);
		shareButton.setImageResource(R.drawable.button_globaltop_ok);
		shareButton.setVisibility(View.VISIBLE);
		shareButton.setOnClickListener(this);
		
		clearButton = (ImageButton)findViewById(R.id.btn_del_mobile);
		clearButton.setOnClickListener(this);
		
		
		tagInput = (EditText)findViewById(R.id.profile_add_tag);
		tagInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Reads doneButton, which is assigned further down; this only runs on a text
				// change, after initViews has finished.
				if (s.length() > 0) {
					doneButton.setEnabled(true);
					clearButton.setVisibility(View.VISIBLE);
				} else {
					doneButton.setEnabled(false);
					clearButton.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
			
		});
		
		doneButton = (Button)findViewById(R.id.profile_update_tag_done);
		doneButton.setOnClickListener(this);
		
		// Chips go into a MyViewGroup created in code and added to tagsLayout at full width.
		tagContainer = new MyViewGroup(this);
		tagContainer.setHeight(getResources().getDimensionPixelSize(R.dimen.global_px40dp));
		
		tagsLayout = (LinearLayout)findViewById(R.id.profile_updateprofile_tags);
		
		ViewGroup.LayoutParams mvg_params = new ViewGroup.LayoutParams (ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		tagsLayout.addView(tagContainer, mvg_params);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.profile_update_tag_done:
				MobclickAgent.onEvent(mContext, "profile_tags_add");
				// Adding stops at 10 total tags, e.g. 7 loaded plus 3 queued; the save path below
				// rejects only more than 10.
				if (existingTags.size() + newTags.size() >= 10) {
					AppUtils.showToast(this, "标签不能超过10个");
				} else {
					addNewTag();
				}
				
				break;
				
			case R.id.btn_del_mobile:
				tagInput.setText("");
				break;
				
			case R.id.header_btn_left:
				MobclickAgent.onEvent(mContext, "profile_tags_back");
				handleBack();
				break;
				
			case R.id.header_btn_right2:
				MobclickAgent.onEvent(mContext, "profile_tags_save");
				
				if (newTags.size() > 0) {
					if ((existingTags.size() + newTags.size() > 10)) {
						AppUtils.showToast(this, "标签不能超过10个");
					} else {
						showDialog(2);
						// All queued tags are sent as one JSON array, e.g. ["a","b"], URL-encoded
						// in the tags parameter.
						JSONArray jsonArray = new JSONArray(newTags);
						String tags = jsonArray.toString();
						StringBuilder requestData = new StringBuilder();
				        
				        // 增加其他请求参数
				        requestData.append("mod=profile&func=add_my_tags");
				        requestData.append("&").append("tags=").append(Uri.encode(tags));
				        
				        addRequestId = hs.request(
				                this,
				                new String[] { "cmiajax/?", requestData.toString()},
				                null,
				                "REQUEST_TYPE_DATA",
				                "SERVER_TYPE_NORMAL");
					}
				} else {
					// With nothing queued, save just closes, still returning the list if a server
					// delete set changed.
					finishWithResult();
				}
				
				break;
				
			default:
				break;
		}
	}
	
	private void finishWithResult() {
		
		if (loaded && changed) {
			Intent intent = new Intent();	
			
			// Trace: loaded A,B,C give existingTags [C,B,A]; queuing X then Y gives newTags [X,Y];
			// merged [X,Y,C,B,A] reversed is [A,B,C,Y,X], server order followed by queued tags
			// newest first.
			ArrayList<String> tagList = new ArrayList<String>();
			tagList.addAll(newTags);
			tagList.addAll(existingTags);
			Collections.reverse(tagList);
			intent.putStringArrayListExtra("tagList", tagList);
			setResult(3000, intent);
		}
		
		finish();
	}
	
	private void confirmDeleteTag(final Object tag, final String delString) {
		
		AppUtils.showConfirmDialog(this, "确定要删除该标签？", 2, new Handler(){
			@Override
			public void dispatchMessage(Message msg) {
				switch (msg.what) {
				case 1:
					Object id = tag;
					pendingDeleteTag = delString;
					// The id comes from the chip's TextView tag: queued tags have null and are
					// dropped locally at once, while loaded tags need a del_my_tags request and
					// disappear only in case 100.
					if(id == null){
						newTags.remove(pendingDeleteTag);
						tagContainer.removeView(selectedTagLayout);
					}else{
						String idStr = String.valueOf(id);
						
				        StringBuilder requestData = new StringBuilder();
				        
				        // 增加其他请求参数
				        requestData.append("mod=profile&func=del_my_tags");
				        requestData.append("&").append("tag_id=").append(idStr);
				        
				        deleteRequestId = hs.request(
				                UpdateTagsActivity.this,
				                new String[] { "cmiajax/?", requestData.toString()},
				                null,
				                "REQUEST_TYPE_DATA",
				                "SERVER_TYPE_NORMAL");
					}
					break;
				}
			}
			
		});
	}
	
	private void addTagView(final String tag, int index, String id) {
		int	buttonHeight = getResources().getDimensionPixelSize(R.dimen.global_px40dp);
		// The template's cate_bg layout is the chip that is clicked and added; addView at 0 puts
		// each new chip first.
		View myView = inflater.inflate(R.layout.answer_recommend_category_tpl, null);
		final LinearLayout layout = (LinearLayout)myView.findViewById(R.id.cate_bg);
		final TextView tv = (TextView)myView.findViewById(R.id.cate_name);
		tv.setText("  " + tag + "  ");
		tv.setTextSize(12);
		tv.setTextColor(getResources().getColor(R.color.white));
		tv.setTag(id);
		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectedTagLayout = (LinearLayout) v;
				selectedTagText = (TextView) selectedTagLayout
						.findViewById(R.id.cate_name);
				confirmDeleteTag(selectedTagText.getTag(), tag);
			}
		});
		layout.setBackgroundResource(R.drawable.radius_border_category_color_gray);
		tagContainer.addView(layout, 0);
		
		// measure(0, 0) asks for the unconstrained size, so the chip width is known before layout
		// runs.
		tv.measure(0, 0);
		
		// Only index 0 adds the first row's height; later chips add height only when they wrap.
		if (index == 0) {
			totalHeight += (buttonHeight + 15);
		}

		// Trace with screenWidth 720, chip width 300 and buttonHeight 40: the first chip gives
		// totalHeight 55 and width 330, the second width 645, the third 960 > 720, so the width
		// resets to 330 and totalHeight becomes 110.
		currentLineWidth += (tv.getMeasuredWidth() + 15);
		if (screenWidth < currentLineWidth) {
			currentLineWidth = 15 + tv.getMeasuredWidth() + 15;
			totalHeight += (buttonHeight + 15);
		}
		
	}
	
	private void showTags(JSONArray tagArray) {
		try {
			for (int i = 0; i < tagArray.length(); i++) {
				JSONObject tagJson = tagArray.getJSONObject(i);
				// Inserted at 0, so existingTags ends up in reverse of the array order, matching
				// the chips, which are also inserted at 0.
				existingTags.add(0, tagJson.getString("tag"));
				
				addTagView(tagJson.getString("tag"), i, tagJson.getString("id"));
				
			}
		} catch (Exception e) {
			// A malformed entry stops the loop; entries before it stay in the list and the
			// container.
			Log.i("tag", e.toString());
		}
		// The container's params object, with its height set to totalHeight, is applied to
		// tagsLayout so the wrapper grows with the rows.
		ViewGroup.LayoutParams layoutParams = tagContainer.getLayoutParams();
		layoutParams.height = totalHeight;
		tagsLayout.setLayoutParams(layoutParams);
	}
	private void addNewTag(){
		String newTag = tagInput.getText().toString();
		// Empty text and whitespace-only text get different toasts; the trimmed value is what gets
		// stored and compared.
		if(!"".equals(newTag)){
			newTag = newTag.trim();
			if("".equals(newTag)){
				AppUtils.showToast(this, "输入标签有误，请重新输入");
				return;
			}

			// Duplicates are checked in both lists with an exact, case-sensitive match.
			if(!existingTags.contains(newTag) && !newTags.contains(newTag)){
				// The first tag shown, while lastTag is empty and no row is open, passes index 0
				// and adds a row height. Later ones add height only on wrap.
				if((lastTag != null && !lastTag.equals("")) || newTags.size() != 0 || totalHeight != 0){
					addTagView(newTag, 1, null);
				}else{
					addTagView(newTag, 0, null);
				}
				
				newTags.add(newTag);
				tagInput.setText("");
				// Same resize as in showTags, redone after each added chip.
				ViewGroup.LayoutParams layoutParams = tagContainer.getLayoutParams();
				layoutParams.height = totalHeight;
				tagsLayout.setLayoutParams(layoutParams);
			}else{
				AppUtils.showToast(this, "标签不能重复");
			}
		}else{
			AppUtils.showToast(this, "请输入标签");
		}
	}
	
	private void handleBack() {
		
		// Asks only when tags are queued or the input holds non-blank text; confirming still goes
		// through finishWithResult, so server-side deletions are returned.
		if (newTags.size() > 0 || !"".equals(tagInput.getText().toString().trim())) {
			AppUtils.showConfirmDialog(this, "是否放弃当前修改？", 2, new Handler(){
				@Override
				public void dispatchMessage(Message msg) {
					switch (msg.what) {
					case 1:
						finishWithResult();
						break;
	
					default:
						break;
					}
				}
				
			});
		} else {
			finishWithResult();
		}
	}
	
	@Override
	public void onBackPressed() {
		handleBack();
	}

	@Override
	public void onReponse(Object requestId, InputStream inputStream)
			throws IOException {
		
		String dataStr = new String(CommonUtils.readBytes(inputStream));
		hs.removeRequest(requestId);
		
		Message msg = resultHandler.obtainMessage();
		
		// A reply matching none of the three identifiers keeps what 0 and falls to the default
		// branch.
		if (requestId.equals(deleteRequestId)) {
			msg.what = 100;
			msg.obj = dataStr;
		} else if (requestId.equals(addRequestId)) {
			msg.what = 200;
			msg.obj = dataStr;
		} else if (requestId.equals(loadRequestId)) {
			msg.what = 300;
			msg.obj = dataStr;
		}
		
		resultHandler.sendMessage(msg);
		
	}

	@Override
	public void onFileDownloaded(Object identifier, InputStream inputStream)
			throws IOException {
		
	}
}
