/*
 * Cover picker: a grid of ActivityConstants.coverIcons with the saved cover marked. Tapping a cell
 * opens a preview dialog, and confirming sends a profile update to the server. The reply reaches
 * onReponse, is matched against saveRequestId and posted to handler. On retcode "1" the handler
 * stores the new index in the user config and finishes with it; otherwise it shows a failure toast
 * and stays. chosenCover carries the index from saveCover to the handler.
 */
package com.belvinix.activity.profile;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.belvinix.R;
import com.belvinix.activity.ActivityConstants;
import com.belvinix.activity.BaseActivity;
import com.belvinix.service.settings.UserConfig;
import com.belvinix.util.AppUtils;
import com.belvinix.util.CommonUtils;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cover picker of the own profile. Returns RESULT_OK with the int extra "cover": the 0-based index
 * into ActivityConstants.coverIcons that was saved, or -1 for no change.
 */
public class ShowMyCoverActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Index of the saved cover, read once in onCreate; it drives the current marker and the
	 * no-change check.
	 */
	private int currentCover;
	/**
	 * Index sent in the pending save; -1 until a save starts.
	 */
	private int chosenCover = -1;
	/**
	 * Id of the save request, so onReponse can tell its reply from replies to other requests.
	 */
	private Object saveRequestId;
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_cover);
		findViewById(R.id.header_btn_left).setOnClickListener(this);
		// The saved template is the 0-based index; a missing one reads as 0.
		currentCover = CommonUtils.toInt(upu.getUserConfig().coverTemplate);
		GridView grid = (GridView) findViewById(R.id.profile_cover_grid);
		grid.setAdapter(new CoverAdapter());
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showCoverDialog(position);
			}
		});
		// Built on the main thread in onCreate. dispatchMessage is overridden, so every message,
		// whatever its what, is handled as the save reply.
		handler = new Handler() {
			@Override
			public void dispatchMessage(Message msg) {
				// Closes the progress dialog 2 from saveCover before parsing, so it closes on
				// success and on failure.
				dismissMyDialog(2);
				try {
					// msg.obj is the reply text. A non-JSON body is caught, and it ends in the
					// failure toast, as does any retcode other than "1".
					JSONObject jsonObject = new JSONObject(msg.obj.toString());
					if ("1".equals(jsonObject.optString("retcode"))) {
						UserConfig config = upu.getUserConfig();
						// Stores the 0-based index, so position 3 becomes "3", the form onCreate
						// reads back.
						config.coverTemplate = String.valueOf(chosenCover);
						upu.saveConfig(config);
						AppUtils.showToast(ShowMyCoverActivity.this, "封面设置成功");
						finishWithCover(chosenCover);
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				AppUtils.showToast(ShowMyCoverActivity.this, "封面设置失败");
			}
		};
	}

	private void showCoverDialog(final int position) {
		final Dialog dialog = new Dialog(this, R.style.Dialog_loading);
		dialog.setContentView(R.layout.dialog_profile_cover);
		((ImageView) dialog.findViewById(R.id.dialog_cover_image)).setImageResource(ActivityConstants.coverIcons[position]);
		dialog.findViewById(R.id.dialog_cover_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.dialog_cover_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes the preview before saving, so only the progress dialog is left on screen.
				dialog.dismiss();
				saveCover(position);
			}
		});
		dialog.show();
	}

	/**
	 * The server keeps the cover as the 1-based "template" of the profile.
	 */
	private void saveCover(int position) {
		// Picking the cover already saved finishes at once with -1 and sends no request.
		if (position == currentCover) {
			finishWithCover(-1);
			return;
		}
		chosenCover = position;
		showDialog(2);
		// The server template is 1-based: position 0 is sent as "1" and position 4 as "5".
		saveRequestId = hs.request(this, new String[] { "cmiajax/?",
				"mod=profile&func=update_user_info&fields={\"template\":\"" + (position + 1) + "\"}" }, null,
				"REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
	}

	private void finishWithCover(int cover) {
		// Each exit in this class goes through here with RESULT_OK, so callers tell no change by a
		// cover of -1.
		setResult(RESULT_OK, new Intent().putExtra("cover", cover));
		finish();
	}

	@Override
	public void onReponse(Object id, InputStream stream) throws IOException {
		// Reads the whole body, then removes the request whatever its id.
		String temp = new String(CommonUtils.readBytes(stream));
		hs.removeRequest(id);
		// Replies to other request ids are read and dropped.
		if (id.equals(saveRequestId)) {
			handler.sendMessage(handler.obtainMessage(1, temp));
		}
	}

	@Override
	public void onBackPressed() {
		finishWithCover(-1);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.header_btn_left) {
			finishWithCover(-1);
		}
	}

	class CoverAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return ActivityConstants.coverIcons.length;
		}

		@Override
		public Object getItem(int position) {
			return ActivityConstants.coverIcons[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(ShowMyCoverActivity.this).inflate(R.layout.activity_profile_cover_item, parent, false);
			}
			((ImageView) convertView.findViewById(R.id.profile_cover_item_image)).setImageResource(ActivityConstants.coverIcons[position]);
			// Marks the cell matching the cover read in onCreate; it does not move after a new
			// pick, since the screen finishes on success.
			convertView.findViewById(R.id.profile_cover_item_current).setVisibility(position == currentCover ? View.VISIBLE : View.GONE);
			return convertView;
		}
	}
}
