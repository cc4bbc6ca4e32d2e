/*
 * Static helpers for an Android UI: toasts, confirm and list dialogs, keyboard and clipboard
 * calls, per-platform token-expiry checks, emoji asset loading, size lookups by screen width or
 * density, and string and time formatting. The dialogs are built from shared layouts and report
 * clicks by posting a Message to a caller's Handler. Because the post happens before the dialog is
 * dismissed, the handler code runs later on its own looper. Toast helpers cast the Context to
 * Activity, so they need an Activity context. Positioned toasts share the static currentToast, so
 * each new one cancels the one before it.
 */
package com.belvinix.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvinix.R;
import com.belvinix.service.AppServices;
import com.belvinix.service.user.UserInfo;
import com.belvinix.service.user.UserManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Toast 、对话框 、图标 、键盘 、字符串修饰等函数
 * */
public class AppUtils {

	public static String logTag = "sample_FuncCore";
	/**
	 * Holds the last toast made by showPositionedToast; the next call cancels it first, so rapid
	 * repeated calls replace the message instead of queueing several toasts.
	 */
	public static Toast currentToast = null;
	
	/**
	 * Layout Toast提示
	 * @param mContext
	 * @param msg
	 */
	public static void showLayoutToast(Context mContext, String msg) {
		// The cast needs an Activity for getLayoutInflater; any other Context type throws
		// ClassCastException here. Unlike showPositionedToast, this toast is not stored in
		// currentToast, so it is never cancelled by later toasts.
		Activity activity = ((Activity) mContext);
		LayoutInflater inflater = activity.getLayoutInflater();
		View toastRoot = inflater.inflate(
				R.layout.custome_toast_layout, null);
		TextView tv = (TextView) toastRoot.findViewById(R.id.tvForToast);

		tv.setText(msg);
		Toast toast = new Toast(mContext);
		toast.setDuration(Toast.LENGTH_SHORT);
		// Sits 100 px above the bottom edge, whatever the screen width.
		toast.setGravity(Gravity.BOTTOM, 0, 100);
		toast.setView(toastRoot);
		toast.show();
	}
	
	/**
	 * Toast提示(底部)
	 * @param mContext
	 * @param msg
	 */
	public static void showToast(Context mContext, String msg) {
		// Position 0 means bottom placement with the screen-width-dependent offset in
		// showPositionedToast.
		AppUtils.showPositionedToast(mContext, msg, 0);
	}
	
	/***
	 * 显示Toast位置,在选择或者重复点击时，优化调用
	 * @param mContext
	 * @param msg
	 * @param showPostion =0 下面 
					=1 居中
					=2 顶部
	 */
	public static void showPositionedToast(Context mContext, String msg, int showPostion) {
		// Same Activity cast as showLayoutToast; showToast, copyToClipboard and the tip helpers
		// all come through here, so each of them needs an Activity context too.
		Activity activity = ((Activity) mContext);
		LayoutInflater inflater = activity.getLayoutInflater();
		View toastRoot = inflater.inflate(
				R.layout.custome_toast_layout, null);
		TextView tv = (TextView) toastRoot.findViewById(R.id.tvForToast);

		tv.setText(msg);
		
		// Cancelling the previous toast before making a new one keeps only one visible; without
		// this, taps in quick succession would queue toasts that play one after another.
		if(AppUtils.currentToast != null) {
			AppUtils.currentToast.cancel();
		}
		
		AppUtils.currentToast = new Toast(mContext);
		AppUtils.currentToast.setDuration(Toast.LENGTH_SHORT);
		
		// Narrow screens (width 480 or less, from CommonUtils.getScreenWidth) get a smaller bottom
		// offset: width 480 gives 165 px, width 720 gives 250 px.
		int ScreenWidth = CommonUtils.getScreenWidth(mContext);
		switch(showPostion) {
			case 0:
				if(ScreenWidth <= 480){
					AppUtils.currentToast.setGravity(Gravity.BOTTOM, 0, 165);
				} else {
					AppUtils.currentToast.setGravity(Gravity.BOTTOM, 0, 250);
				}
				break;
			case 1:
				AppUtils.currentToast.setGravity(Gravity.CENTER, 0, 100);
				break;
			case 2:
				AppUtils.currentToast.setGravity(Gravity.TOP, 0, 100);
				break;
			// Any position other than 0, 1 or 2 leaves the toast's default gravity in place.
			default:
				break;
		}
		
		AppUtils.currentToast.setView(toastRoot);
		AppUtils.currentToast.show();
	}
	
	/**
	 * 弹出自定义Dialog
	 * @param mContext
	 * @param msg
	 * @param dialogMode
	 * @param handler
	 */
	public static void showConfirmDialog(final Context mContext, final String msg, int dialogMode, final Handler handler) {
		
		// The dialog style and the shared template layout give every confirm dialog the same look;
		// the window width comes from the global_px432dp dimension, set before show.
		final Dialog dialog = new Dialog(mContext, R.style.Dialog_loading);  
	    dialog.setCancelable(true);
		View view = LayoutInflater.from(mContext).inflate(R.layout.global_dialog_tpl, null);
		Button btn0 = (Button)view.findViewById(R.id.setting_account_bind_confirm);
		Button btn1 = (Button)view.findViewById(R.id.setting_account_bind_cancel);
		TextView dialogTitle = (TextView)view.findViewById(R.id.global_dialog_title);
		View line_hori_center = (View)view.findViewById(R.id.line_hori_center);
		// The confirm button and divider start hidden and are revealed below only for the modes
		// that use them, so the layout's default visibility does not matter.
		btn0.setVisibility(View.GONE);
		line_hori_center.setVisibility(View.GONE);
		TextView tv = (TextView)view.findViewById(R.id.setting_account_bind_text);
		Window dialogWindow = dialog.getWindow();  
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = mContext.getResources().getDimensionPixelSize(
				R.dimen.global_px432dp);
        dialogWindow.setAttributes(lp);
        
        // Any mode other than 1, 2 or 3 is coerced to 1, so the dialog always shows at least the
        // confirm button; for example mode 7 behaves like mode 1.
        if( (dialogMode != 1) && (dialogMode != 2) && (dialogMode != 3) ) {
        	dialogMode = 1;
        }
        
        dialogTitle.setText("提示信息");
	    tv.setText(msg);
	    
	    if(dialogMode == 1 || dialogMode == 2 || dialogMode == 3) { 
			btn0.setVisibility(View.VISIBLE);
			// Confirm posts what = 1 to the handler; with a null handler the click only dismisses
			// the dialog.
			btn0.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(handler != null) {
						Message msg = handler.obtainMessage();
						msg.what = 1;
						handler.sendMessage(msg);
					}
					dialog.dismiss();
				}
			});
	    }
		// Modes 2 and 3 add the cancel button and the divider; cancel posts what = 0, so callers
		// tell the two buttons apart by Message.what.
		if( dialogMode == 2 || dialogMode == 3) {
			btn1.setVisibility(View.VISIBLE);
			line_hori_center.setVisibility(View.VISIBLE);
			btn1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(handler != null) {
						Message msg = handler.obtainMessage();
						msg.what = 0;
						handler.sendMessage(msg);
					}
					dialog.dismiss(); 
				}
			});
	    }
		
		// Mode 3 is mode 2 with relabelled buttons; the message codes stay 1 for the confirm
		// button and 0 for the cancel button.
		if(dialogMode == 3) {
			btn1.setText("继续聊");
			btn0.setText("立即上传");
		}
		
		dialog.addContentView(view, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		// Back-press and outside-touch both close the dialog without posting any message, so a
		// handler may get neither code.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
	    dialog.show();
	}
	
	/**
	 * 弹出自定义Dialog,带标题
	 * @param mContext
	 * @param title
	 * @param txt
	 * @param dialogMode
	 * @param handler
	 */
	public static void showTitledDialog(final Context mContext, final String title, final String txt, int dialogMode, final Handler handler) {
		
		// Same flow as showConfirmDialog, but with a caller-supplied title and no mode 3.
		final Dialog dialog = new Dialog(mContext, R.style.Dialog_loading);  
	    dialog.setCancelable(true);
		View view = LayoutInflater.from(mContext).inflate(R.layout.global_dialog_tpl, null);
		Button btn0 = (Button)view.findViewById(R.id.setting_account_bind_confirm);
		Button btn1 = (Button)view.findViewById(R.id.setting_account_bind_cancel);
		TextView dialogTitle = (TextView)view.findViewById(R.id.global_dialog_title);
		View line_hori_center = (View)view.findViewById(R.id.line_hori_center);
		btn0.setVisibility(View.GONE);
		line_hori_center.setVisibility(View.GONE);
		TextView tv = (TextView)view.findViewById(R.id.setting_account_bind_text);
		Window dialogWindow = dialog.getWindow();  
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = mContext.getResources().getDimensionPixelSize(
				R.dimen.global_px432dp);
        dialogWindow.setAttributes(lp);
        
        // Only modes 1 and 2 exist here; anything else falls back to the single confirm button.
        if( (dialogMode != 1) && (dialogMode != 2) ) {
        	dialogMode = 1;
        }
        
        dialogTitle.setText(title);
	    tv.setText(txt);
	    
	    // Confirm posts what = 1 and cancel (mode 2 only) posts what = 0, the same codes
	    // showConfirmDialog uses.
	    if(dialogMode == 1 || dialogMode == 2) { 
			btn0.setVisibility(View.VISIBLE);
			btn0.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(handler != null) {
						Message msg = handler.obtainMessage();
						msg.what = 1;
						handler.sendMessage(msg);
					}
					dialog.dismiss();
				}
			});
	    }
		if( dialogMode == 2) {
			btn1.setVisibility(View.VISIBLE);
			line_hori_center.setVisibility(View.VISIBLE);
			btn1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(handler != null) {
						Message msg = handler.obtainMessage();
						msg.what = 0;
						handler.sendMessage(msg);
					}
					dialog.dismiss(); 
				}
			});
	    }
		
		dialog.addContentView(view, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
	    dialog.show();
	}
	
	/***
	 * 弹出自定义Dialog,带标题,并且回传参数更多的信息
	 * @param mContext
	 * @param title
	 * @param txt
	 * @param dialogMode =1 'ok' =2  'ok' + 'cancel'
	 * @param handler
	 * @param sendMsg
	 */
	public static void showTitledDialogWithMap(final Context mContext, final String title, final String txt, int dialogMode, final Handler handler, final HashMap<String, String> sendMsg) {
		
		// Like showTitledDialog, but the message codes and the payload come from a string map. No
		// explicit setCancelable before content is added; it is set further down before show.
		final Dialog dialog = new Dialog(mContext, R.style.Dialog_loading);  
		
		View view = LayoutInflater.from(mContext).inflate(R.layout.global_dialog_tpl, null);
		Button btn0 = (Button)view.findViewById(R.id.setting_account_bind_confirm);
		Button btn1 = (Button)view.findViewById(R.id.setting_account_bind_cancel);
		TextView dialogTitle = (TextView)view.findViewById(R.id.global_dialog_title);
		View line_hori_center = (View)view.findViewById(R.id.line_hori_center);
		btn0.setVisibility(View.GONE);
		line_hori_center.setVisibility(View.GONE);
		TextView tv = (TextView)view.findViewById(R.id.setting_account_bind_text);
		Window dialogWindow = dialog.getWindow();  
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = mContext.getResources().getDimensionPixelSize(
				R.dimen.global_px432dp);
        dialogWindow.setAttributes(lp);
        
        // Modes other than 1 and 2 are coerced to 1, the confirm-only dialog.
        if( (dialogMode != 1) && (dialogMode != 2) ) {
        	dialogMode = 1;
        }
        
        dialogTitle.setText(title);
	    tv.setText(txt);
	    
	   
		
        // A null map is replaced by a fresh one that holds default codes under okStatus and
        // cancelStatus. A non-null map is used as given, so it must carry those keys itself, and
        // the same instance reaches the handler as msg.obj.
        final HashMap<String, String> lastSendMsg = (sendMsg == null) ? new HashMap<String,String>() : sendMsg;
        if(sendMsg == null) {
        	lastSendMsg.put("okStatus", "301");
        	lastSendMsg.put("cancelStatus", "302");
        }
        
	    if(dialogMode == 1 || dialogMode == 2) { 
			btn0.setVisibility(View.VISIBLE);
			btn0.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(handler != null) {
						Message msg = handler.obtainMessage();
						// Message.what is parsed from the map with CommonUtils.toInt, so the
						// caller picks the code; with the defaults the confirm button posts 301.
						msg.what = CommonUtils.toInt(lastSendMsg.get("okStatus"));
						msg.obj = lastSendMsg;
						handler.sendMessage(msg);
					}
					dialog.dismiss();
				}
			});
	    }
		if( dialogMode == 2) {
			btn1.setVisibility(View.VISIBLE);
			line_hori_center.setVisibility(View.VISIBLE);
			btn1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(handler != null) {
						Message msg = handler.obtainMessage();
						// The cancel button reads cancelStatus from the same map; with the
						// defaults it posts 302.
						msg.what = CommonUtils.toInt(lastSendMsg.get("cancelStatus"));
						msg.obj = lastSendMsg;
						handler.sendMessage(msg);
					}
					dialog.dismiss(); 
				}
			});
	    }
		
		dialog.addContentView(view, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
	    dialog.show();
	}
	
	/***
	 * 列表对话框, isCancell 控制点击外部是否关闭
	 * @param mContext
	 * @param titleMsg
	 * @param allItems
	 * @param sendHandler
	 * @param sendWhat
	 * @param sendMap
	 * @param isCancell
	 */
	public static void showCancellableListDialog(final Context mContext,  final String titleMsg, final String[] allItems, final Handler sendHandler, final int sendWhat, final HashMap<String,String> sendMap, boolean isCancell) {
		
		// Each row of allItems is shown through the dialog_listview_item_tpl layout; a tap posts
		// sendWhat plus the row index, then dismisses.
		final Dialog dialog = new Dialog(mContext, R.style.Dialog_loading);  
		View view = LayoutInflater.from(mContext).inflate(R.layout.global_listdialog_tpl, null);	
		
		TextView dialogTitle = (TextView)view.findViewById(R.id.global_dialog_title);
		dialogTitle.setText(titleMsg);
		//边界
		Window dialogWindow = dialog.getWindow();  
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = mContext.getResources().getDimensionPixelSize(
				R.dimen.global_px432dp);
        dialogWindow.setAttributes(lp);
        
		ListView listView = (ListView)view.findViewById(R.id.listview_box);
		 // ArrayAdapter binds each string to the button_tpl view inside the row layout, so row
		 // order matches the array index.
		 ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
	                mContext, R.layout.dialog_listview_item_tpl, R.id.button_tpl,
	                allItems);
		 listView.setAdapter(dataAdapter);
		 
		 listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					
					if(sendHandler != null) {
						// A null sendMap is replaced by a new map per tap. A non-null map is the
						// caller's own instance: keyid is written into it, so a later tap
						// overwrites the earlier value.
						HashMap<String, String> toSendMsg = (sendMap == null) ? new HashMap<String, String>() : sendMap;
						Message msg = sendHandler.obtainMessage();
						msg.what = sendWhat;
						// The tapped position goes out as a decimal string under keyid; for
						// example the third row sends "2".
						toSendMsg.put("keyid", String.valueOf(position) );
						msg.obj = toSendMsg;
						sendHandler.sendMessage(msg);
					}
					dialog.dismiss();
				}
			}); 
		 
		dialog.addContentView(view, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		
		// Only outside-touch closing is controlled by isCancell; back-press behaviour is left as
		// the Dialog default.
		dialog.setCanceledOnTouchOutside(isCancell);
	    dialog.show();
		
	}
	
	public static void showListDialog(final Context mContext,  final String titleMsg, final String[] allItems, final Handler sendHandler, final int sendWhat, final HashMap<String,String> sendMap) {
		
		// Same list dialog as showCancellableListDialog, but always closable by back-press and by
		// outside touch.
		final Dialog dialog = new Dialog(mContext, R.style.Dialog_loading);  
		View view = LayoutInflater.from(mContext).inflate(R.layout.global_listdialog_tpl, null);	
		
		TextView dialogTitle = (TextView)view.findViewById(R.id.global_dialog_title);
		dialogTitle.setText(titleMsg);
		//边界
		Window dialogWindow = dialog.getWindow();  
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = mContext.getResources().getDimensionPixelSize(
				R.dimen.global_px432dp);
        dialogWindow.setAttributes(lp);
        
		ListView listView = (ListView)view.findViewById(R.id.listview_box);
		 ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
	                mContext, R.layout.dialog_listview_item_tpl, R.id.button_tpl,
	                allItems);
		 listView.setAdapter(dataAdapter);
		 
		 listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					
					if(sendHandler != null) {
						// The tapped row index is written under keyid into the caller's map, or
						// into a fresh map when sendMap is null; the message carries sendWhat.
						HashMap<String, String> toSendMsg = (sendMap == null) ? new HashMap<String, String>() : sendMap;
						Message msg = sendHandler.obtainMessage();
						msg.what = sendWhat;
						toSendMsg.put("keyid", String.valueOf(position) );
						msg.obj = toSendMsg;
						sendHandler.sendMessage(msg);
					}
					dialog.dismiss();
				}
			}); 
		 
		dialog.addContentView(view, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
	    dialog.show();
		
	}
	
	/**
	 *带有Cancel : =1
	 * @param mContext
	 * @param titleMsg
	 * @param noticeModel
	 * @param allItems
	 * @param sendHandler
	 * @param sendWhat
	 * @param sendMap
	 */
	public static void showListDialogWithCancel(final Context mContext,  final String titleMsg, final int noticeModel, final String[] allItems, final Handler sendHandler, final int sendWhat, final HashMap<String,String> sendMap) {
		
		// Uses the list template that includes a cancel button; row taps report exactly as in
		// showListDialog.
		final Dialog dialog = new Dialog(mContext, R.style.Dialog_loading);  
		View view = LayoutInflater.from(mContext).inflate(R.layout.global_listdialog_cancel_tpl, null);	
		
		TextView dialogTitle = (TextView)view.findViewById(R.id.global_dialog_title);
		dialogTitle.setText(titleMsg);
		//边界
		Window dialogWindow = dialog.getWindow();  
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = mContext.getResources().getDimensionPixelSize(
				R.dimen.global_px432dp);
        dialogWindow.setAttributes(lp);
        
		ListView listView = (ListView)view.findViewById(R.id.listview_box);
		 ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
	                mContext, R.layout.dialog_listview_item_tpl, R.id.button_tpl,
	                allItems);
		 listView.setAdapter(dataAdapter);
		 
		 listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					
					if(sendHandler != null) {
						// Row taps write the position under keyid and post sendWhat before
						// dismissing, with the same map reuse as the other list dialogs.
						HashMap<String, String> toSendMsg = (sendMap == null) ? new HashMap<String, String>() : sendMap;
						Message msg = sendHandler.obtainMessage();
						msg.what = sendWhat;
						toSendMsg.put("keyid", String.valueOf(position) );
						msg.obj = toSendMsg;
						sendHandler.sendMessage(msg);
					}
					dialog.dismiss();
				}
			}); 
		 // Only noticeModel 1 wires the cancel button to dismiss; that click posts nothing to the
		 // handler. With any other value no click listener is set on the button.
		 if(noticeModel == 1) {
			Button btn1 = (Button)view.findViewById(R.id.setting_account_bind_cancel);
			btn1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss(); 
				}
			});
		    
		 }
		dialog.addContentView(view, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
	    dialog.show();
		
	}
	
	/****
	 * 隐藏键盘
	 * @param ctx : context
	 * @param view : view
	 */
	public static void hideKeyboard(Context ctx, View view) {
		// The window token of the given view names the window whose keyboard is hidden, so the
		// view must be attached to a window for this to take effect.
		InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	
	/****
	 * 显示键盘
	 * @param ctx : context
	 * @param et : 输入框
	 */
	public static void showKeyboard(Context ctx, EditText et){
		InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);  
	    // Focus is requested first so that the keyboard opens for this field; SHOW_FORCED asks the
	    // input method to show even when the request is not user-initiated.
	    et.requestFocus();  
	    imm.showSoftInput(et,InputMethodManager.SHOW_FORCED);
	}
	

	/**
	 * trim string
	 * @param str
	 * @return
	 */
	public static String trimWhitespace(String str){
		 // Strips every char code at or below the space character (tabs, newlines and other
		 // control chars) from both ends; for example "  ab\n" becomes "ab". When nothing is
		 // stripped, the same String instance is returned.
		 int end=str.length();
		 int start=0;
		 char[] chars=str.toCharArray();
		 // The start < end check stops an all-whitespace string at start == end, so the result is
		 // "" rather than an index error.
		 while ((start<end) && (chars[(0+start)]<=' '))
			 start++;
		 while ((start<end) && (chars[(0+end-1)]<=' '))
			 end--;
		 return (start>0) || (end<str.length())? str.substring(start,end):str;
	}
	
	/**
	 * 是否已经绑定了此平台账号
	 * @param mContext
	 * @param uid
	 * @param pf
	 * @return
	 */
	public static boolean isBind(Context mContext, String uid, int pf) {

		// Returns true only when a current user exists, uid is non-empty, an open-user record is
		// found for uid, and the chosen platform's expiry time is still in the future.
		boolean is_bind = false;
		UserManager openUserManager = AppServices.getInstance(mContext.getApplicationContext()).getOpenUserManager();
		UserManager userManager = AppServices.getInstance(mContext.getApplicationContext()).getUserManager();
		UserInfo currMaster = userManager.getCurrentUser();
		if ((currMaster != null) && (uid != null) && !CommonUtils.isEmpty(uid)) {

			UserInfo tempUinfo = openUserManager.getUser(uid);
			if (tempUinfo != null) {
				// Expiry fields are compared in whole seconds since the epoch, so the current
				// milliseconds are divided by 1000 first.
				long currTime = System.currentTimeMillis() / 1000;
				// pf values 1 to 5 each select one platform's ExpiresTime field; any other pf
				// leaves the result false.
				switch (pf) {
					case 1:
						if ((tempUinfo.qqExpiresTime != null) && !CommonUtils.isEmpty(tempUinfo.qqExpiresTime)) {
							// Positive remaining seconds mean still bound. For example an expiry
							// of now + 3600 leaves 3600 and gives true; an expiry equal to now
							// gives 0 and false. A non-numeric string makes Long.valueOf throw
							// NumberFormatException, which is not caught here.
							long dateBind = Long.valueOf(tempUinfo.qqExpiresTime)
									- currTime;
							if (dateBind <= 0) {
								is_bind = false;
							} else {
								is_bind = true;
							}
						}
						break;
					case 2:
						if ((tempUinfo.sinaExpiresTime != null) && !CommonUtils.isEmpty(tempUinfo.sinaExpiresTime)) {
							long dateBind = Long.valueOf(tempUinfo.sinaExpiresTime)
									- currTime;
							if (dateBind <= 0) {
								is_bind = false;
							} else {
								is_bind = true;
							}
						}
						break;
					case 3:
						if ((tempUinfo.renrenExpiresTime != null) && !CommonUtils.isEmpty(tempUinfo.renrenExpiresTime)) {
							long dateBind = Long.valueOf(tempUinfo.renrenExpiresTime)
									- currTime;
							if (dateBind <= 0) {
								is_bind = false;
							} else {
								is_bind = true;
							}
						}
						break;
					case 4:
						if ((tempUinfo.qzoneExpiresTime != null) && !CommonUtils.isEmpty(tempUinfo.qzoneExpiresTime)) {
							long dateBind = Long.valueOf(tempUinfo.qzoneExpiresTime)
									- currTime;
							if (dateBind <= 0) {
								is_bind = false;
							} else {
								is_bind = true;
							}
						}
						break;
					case 5:
						if ((tempUinfo.tencentWeiboExpiresTime != null) && !CommonUtils.isEmpty(tempUinfo.tencentWeiboExpiresTime)) {
							long dateBind = Long.valueOf(tempUinfo.tencentWeiboExpiresTime)
									- currTime;
							if (dateBind <= 0) {
								is_bind = false;
							} else {
								is_bind = true;
							}
						}
						break;
					default:
						break;
				}
			}
		}

		return is_bind;
	}
	
	/**
	 * 通过过期 授权状态
	 * @param mContext
	 * @param uid
	 * @param pf
	 * @return
	 */
	public static boolean isAuth(Context mContext, String uid, int pf) {

		// Same checks as isBind, step for step: the result is true only when the selected
		// platform's stored expiry, in epoch seconds, is later than the current second.
		boolean is_auth = false;
		UserManager openUserManager = AppServices.getInstance(mContext.getApplicationContext()).getOpenUserManager();
		UserManager userManager = AppServices.getInstance(mContext.getApplicationContext()).getUserManager();
		UserInfo currMaster = userManager.getCurrentUser();
		if ((currMaster != null) && (uid != null) && !CommonUtils.isEmpty(uid)) {

			UserInfo tempUinfo = openUserManager.getUser(uid);
			if (tempUinfo != null) {
				// Whole seconds since the epoch, matching the format of the stored expiry strings.
				long currTime = System.currentTimeMillis() / 1000;
				switch (pf) {
					case 1:
						if ((tempUinfo.qqExpiresTime != null) && !CommonUtils.isEmpty(tempUinfo.qqExpiresTime)) {
							// The remaining time is expiry minus now in seconds; zero or negative
							// means the authorization has expired. Empty or null fields skip this
							// and keep false.
							long dateBind = Long.valueOf(tempUinfo.qqExpiresTime)
									- currTime;
							if (dateBind <= 0) {
								is_auth = false;
							} else {
								is_auth = true;
							}
						}
						break;
					case 2:
						if ((tempUinfo.sinaExpiresTime != null) && !CommonUtils.isEmpty(tempUinfo.sinaExpiresTime)) {
							long dateBind = Long.valueOf(tempUinfo.sinaExpiresTime)
									- currTime;
							if (dateBind <= 0) {
								is_auth = false;
							} else {
								is_auth = true;
							}
						}
						break;
					case 3:
						if ((tempUinfo.renrenExpiresTime != null) && !CommonUtils.isEmpty(tempUinfo.renrenExpiresTime)) {
							long dateBind = Long.valueOf(tempUinfo.renrenExpiresTime)
									- currTime;
							if (dateBind <= 0) {
								is_auth = false;
							} else {
								is_auth = true;
							}
						}
						break;
					case 4:
						if ((tempUinfo.qzoneExpiresTime != null) && !CommonUtils.isEmpty(tempUinfo.qzoneExpiresTime)) {
							long dateBind = Long.valueOf(tempUinfo.qzoneExpiresTime)
									- currTime;
							if (dateBind <= 0) {
								is_auth = false;
							} else {
								is_auth = true;
							}
						}
						break;
					case 5:
						if ((tempUinfo.tencentWeiboExpiresTime != null) && !CommonUtils.isEmpty(tempUinfo.tencentWeiboExpiresTime)) {
							long dateBind = Long.valueOf(tempUinfo.tencentWeiboExpiresTime)
									- currTime;
							if (dateBind <= 0) {
								is_auth = false;
							} else {
								is_auth = true;
							}
						}
						break;
					default:
						break;
				}
			}
		}

		return is_auth;
	}
	
	/**
	 * 清空一个平台的用户资料信息
	 * @param mContext
	 * @param platform
	 */
	public static void clearPlatformUserInfo(Context mContext, int platform) {
			
			// Only platforms 1 to 5 are handled; 0, negative values and 6 or above return before
			// any lookup.
			if ((platform <= 0) || (platform >= 6)) {
				return;
			}
			
			// Uses the given Context directly, where isBind and isAuth go through
			// getApplicationContext.
			UserManager openUserManager = AppServices.getInstance(mContext).getOpenUserManager();
			UserManager userManager = AppServices.getInstance(mContext).getUserManager();
			UserInfo currMaster = userManager.getCurrentUser();
			if (currMaster != null) {
				String uid = currMaster.uid;
				// The open-user record is looked up by the current user's uid, not by a platform
				// uid; with no record nothing is bound, so there is nothing to clear.
				UserInfo openUserInfo = openUserManager.getUser(uid);
				if (openUserInfo == null) {
					return;
				}
				// Platforms 1 and 4 share a fall-through, so clearing either one empties both of
				// their token, secret, expiry and openid sets together.
				switch (platform) {
					case 1:
					case 4:
						openUserInfo.qqToken = "";
						openUserInfo.qqSecret = "";
						openUserInfo.qqExpiresTime = "";
						openUserInfo.qqOpenid = "";

						openUserInfo.qzoneToken = "";
						openUserInfo.qzoneSecret = "";
						openUserInfo.qzoneExpiresTime = "";
						openUserInfo.qzoneOpenid = "";
					break;
					case 2:
						openUserInfo.sinaToken = "";
						openUserInfo.sinaSecret = "";
						openUserInfo.sinaExpiresTime = "";
						openUserInfo.sinaOpenid = "";
						break;
					case 3:
						openUserInfo.renrenToken = "";
						openUserInfo.renrenSecret = "";
						openUserInfo.renrenExpiresTime = "";
						openUserInfo.renrenOpenid = "";
						break;

					case 5:
						openUserInfo.tencentWeiboToken = "";
						openUserInfo.tencentWeiboSecret = "";
						openUserInfo.tencentWeiboExpiresTime = "";
						openUserInfo.tencentWeiboOpenid = "";
						break;
					default:
						break;
				}
				
				// 保存清空后的用户信息
				openUserManager.saveUser(openUserInfo);
    			// After the record is saved, updateUser is called as well, so both UserManager
    			// operations see the cleared fields.
    			openUserManager.updateUser(openUserInfo);
			}
	}
	
	public static List<String> loadEmojiList(Context mContext, int type) {

		try {
			// Each line of the chosen asset file becomes one list entry, in file order, decoded as
			// UTF-8.
			List<String> emojiList = new ArrayList<String>();
			InputStream in = mContext.getResources().getAssets()
					.open("emoji");
			// Types 1 to 4 pick the emoji, emoji_small, emoji_anim or emoji_anim_png asset; any
			// other type keeps the emoji asset opened just above.
			if(type == 1) {
				 in = mContext.getResources().getAssets()
						.open("emoji");
			} else if(type == 2) {
				 in = mContext.getResources().getAssets()
						.open("emoji_small");
			} else if(type == 3) {
				 in = mContext.getResources().getAssets()
						.open("emoji_anim");
			} else if(type == 4) {
				 in = mContext.getResources().getAssets()
						.open("emoji_anim_png");
			}

			BufferedReader br = new BufferedReader(new InputStreamReader(
					in, "UTF-8"));
			while (true) {
				String str = br.readLine();
				if (str == null) {
					break;
				}
				emojiList.add(str);
			}
			return emojiList;
		} catch (IOException e) {
			// A missing asset or read failure returns null instead of a partial list, so callers
			// must check for null.
			return null;
		}

	}
	
	/***
	 * 复制到剪切板
	 * @param ctx
	 * @param copyStr
	 */
	public static void copyToClipboard(Context ctx, String copyStr) {
		// The clipboard call uses the older android.text ClipboardManager. The confirmation toast
		// goes through showToast, so ctx must be an Activity.
		ClipboardManager cmg = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
		cmg.setText(copyStr);
		AppUtils.showToast(ctx, "复制成功");
	}
	
	/**
	 * 得到客户端应用程序的版本名称
	 * @param mCon
	 * @return
	 */
	public static String getVersionName(Context mCon){
		 PackageManager pm = mCon.getPackageManager();
		 PackageInfo pi = null;
		 String versionName = null;
		 try {
			 // Flag 0 asks for the basic PackageInfo of this app's own package; if the package is
			 // not found, versionName stays null.
			 pi = pm.getPackageInfo(mCon.getPackageName(), 0);
			 versionName =  pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {}
		return versionName;
	}
	
	/**
	 * 应用版本号
	 * @param context
	 * @return
	 */
	public static int getVersionCode(Context context) {
        
		PackageManager pm = context.getPackageManager();
       
		PackageInfo pi = null;
		
		int versionCode = 0;
		
		try {
			
			// Same lookup as getVersionName; when the package is not found the method returns 0.
			pi = pm.getPackageInfo(context.getPackageName(), 0);
            
			versionCode = pi.versionCode;
			
		} catch (PackageManager.NameNotFoundException e){
		
		}
		
		return versionCode;
	}
	
	/**
	 * 获取操作系统版本
	 * @return String
	 */
	public static String getOsVersion(){
		String osVersion = "0";
		try {
			// Build.VERSION.SDK is the API level as a string, for example "19".
			osVersion = android.os.Build.VERSION.SDK; 
		} catch (NumberFormatException e) {}
		
		return osVersion;
	}
	
	/***
	 * 获取手机的型号,品牌
	 * @return
	 */
	public static String getPhoneModel(){
		String phoneModel = "0";
		try {
			// Joins the brand and model with a single space, for example a brand and model of
			// "acme" and "X1" give "acme X1".
			phoneModel = android.os.Build.BRAND+" "+android.os.Build.MODEL;
		} catch (NumberFormatException e) {}
		return phoneModel;
	}

	
	/**
	 * 格式化时间戳
	 * @param user_time
	 * @return
	 */
	public static String formatDateToTimestamp(String user_time) {
		String re_time = null;
		// The input must match yyyy-MM-dd HH:mm:ss in the default time zone; text that does not
		// parse returns null.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date d;
		try {
			d = sdf.parse(user_time);
			long l = d.getTime();
			String str = String.valueOf(l);
			// Keeps the first ten digits of the millisecond value and appends "000", turning
			// 1400000000123 into "1400000000000": whole seconds shown as milliseconds. This
			// assumes a 13-digit value.
			re_time = str.substring(0, 10) + "000";
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return re_time;
	}
	
	
	/***
	 * 网络不好提示
	 * @param mContext
	 */
	public static void showNetworkErrorTip(Activity mContext){
		// Passes through showToast, so the bottom position and the Activity requirement apply.
		AppUtils.showToast(mContext, "网络环境不太好噢");
	}
	
	/***
	 * 显示离线时的提示
	 * @param context
	 */
	public static void showDeviceOfflineTip(Activity context) {
		AppUtils.showToast(context, "该设备未链接到网络");
	}
	
	
	/***
	 * 判断手机号码
	 * @param mobiles
	 * @return
	 */
	public static boolean isValidMobile(String mobiles){
		// Matches exactly 11 digits: a 13, 14 or 18 prefix with any third digit, or 15 with any
		// third digit except 4, then 8 more digits. For example "13812345678" matches and
		// "15412345678" does not.
		Pattern p = Pattern.compile("^((13[0-9])|(15[^4,\\D])|(18[0-9])|(14[0-9]))\\d{8}$");
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}
	
	/**
	 * pixel to dp
	 * @param context : Context
	 * @param pxValue : pix
	 * @return
	 */
	public static int dpToPx(Context context, float pxValue) {
		// Divides the value by the display density and rounds half up. For example, 100 at density
		// 1.5 gives 66.67 + 0.5, truncated to 67.
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	/**
	 * Null becomes "". A string of 10 or more chars keeps its first 10 and gets "..." added, so an
	 * exactly 10-char string also grows to 13 chars. Shorter strings pass through unchanged.
	 */
	public static String truncateToTenChars(String str) {
		if (str == null) {
			str = "";
		} else if (str.length() >= 10) {
			str = str.substring(0, 10) + "...";
		}
		return str;
	}
	
	/**
	 * Same rule as truncateToTenChars with a caller-chosen limit; a string of length equal to
	 * count still gets "..." appended.
	 */
	public static String truncateToLength(String str, int count) {
		if (str == null) {
			str = "";
		} else if (str.length() >= count) {
			str = str.substring(0, count) + "...";
		}
		return str;
	}
	
	/***
	 * 查找某个数值是否存在
	 * @param val
	 * @param findVal
	 * @return
	 */
	public static boolean containsString(String val, ArrayList<String> findVal) {
		// Scans the whole list with equals against each element and does not stop at the first
		// hit; an empty list gives false.
		boolean isIn = false;
		if( findVal.size() > 0) {
			for(int i=0; i<findVal.size(); i++) {
				if( findVal.get(i).equals(val) ) {
					isIn = true;
				}
			}
		}
		return isIn;
	}
	
	/**
	 * 列表形式的数据，显示长长度
	 * @param context
	 * @return
	 */
	public static int getListItemHeight(Context context, int type) {

		DisplayMetrics outMetrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(outMetrics);
		// Only the exact density values 160, 240, 320 and 440 pick their own row-height dimension;
		// any other dpi, for example 480, keeps the global_px45dp default.
		int currDpi = CommonUtils.getDensityDpi(context);
		int size = context.getResources().getDimensionPixelSize(R.dimen.global_px45dp);
		switch (currDpi) {
		case 160:
			size = context.getResources().getDimensionPixelSize(R.dimen.global_px30dp);
			break;
		case 240:
			size = context.getResources().getDimensionPixelSize(R.dimen.global_px45dp);
			break;
		case 320:
			size = context.getResources().getDimensionPixelSize(R.dimen.global_px60dp);
			break;
		case 440:
			size = context.getResources().getDimensionPixelSize(R.dimen.global_px80dp);
			break;
		default:
			break;
		}

		return size;
	}

	/****
	 * 底部ICON -- 万能按钮等
	 * @param context
	 * @return
	 */
	public static int getIconSizeForScreen(Context context) {

		int width = CommonUtils.getScreenWidth(context);

		// Width tiers in pixels: up to 320 gives 51, up to 480 gives 75, up to 800 gives 120,
		// anything wider gives 174. For example, width 720 gives 120.
		return width <= 320 ? 51 : width <= 480 ? 75 : width <= 800 ? 120 : 174;
	}
	

	/***
	 * 根据dip
	 * @param <type = 1> 列表Icon
	 * @param <type = 2> 主页Author
	 * @param < type =3 > 首页图标
	 * @return
	 */
	public static int getSizeByType(Context context, int type) {
		// Type 1 gives the px45dp dimension, type 2 and any unknown type give px30dp, and type 3
		// gives px90dp; density plays no part here.
		int size = context.getResources().getDimensionPixelSize(R.dimen.global_px30dp);
		switch (type) {
		case 1:
			 size = context.getResources().getDimensionPixelSize(R.dimen.global_px45dp);
			break;
		case 2:
			 size = context.getResources().getDimensionPixelSize(R.dimen.global_px30dp);
			break;
		case 3:
			 size = context.getResources().getDimensionPixelSize(R.dimen.global_px90dp);
			break;
		default:
			break;
		}
		
		return size;
	}
	
	
	/***
	 * 根据尺寸选择图片大小，根据像素密度和类型
	 * @param <type = 1> 列表Icon
	 * @param <type = 2> 主页Author
	 * @param < type =3 > 首页图标
	 * @return
	 */
	public static int getSizeByTypeAndDpi(Context context, int type) {
		int size = context.getResources().getDimensionPixelSize(R.dimen.global_px30dp);
		// Density tiers use ranges, not exact values, so any dpi maps somewhere. For example, type
		// 1 at 480 dpi falls in the top tier and gets px80dp, and type 2 at 200 dpi gets px45dp.
		int currDpi = CommonUtils.getDensityDpi(context);
		
		switch (type) {
		case 1:
			if( currDpi <= 160 ) {
				 size = context.getResources().getDimensionPixelSize(R.dimen.global_px45dp);
			} else if( currDpi > 160 && currDpi <= 240 ) {
				 size = context.getResources().getDimensionPixelSize(R.dimen.global_px60dp);
			} else if( currDpi > 240 && currDpi <= 320 ) {
				 size = context.getResources().getDimensionPixelSize(R.dimen.global_px80dp);
			} else if( currDpi > 320) {
				 size = context.getResources().getDimensionPixelSize(R.dimen.global_px80dp);
			}
			break;
		case 2:
			if( currDpi <= 160 ) {
				 size = context.getResources().getDimensionPixelSize(R.dimen.global_px30dp);
			} else if( currDpi > 160 && currDpi <= 240 ) {
				 size = context.getResources().getDimensionPixelSize(R.dimen.global_px45dp);
			} else if( currDpi > 240 && currDpi <= 320 ) {
				 size = context.getResources().getDimensionPixelSize(R.dimen.global_px60dp);
			} else if( currDpi > 320) {
				 size = context.getResources().getDimensionPixelSize(R.dimen.global_px60dp);
			}
			break;
		case 3:
			 // Type 3 ignores density and always gets px200dp; unknown types keep the px30dp
			 // default.
			 size = context.getResources().getDimensionPixelSize(R.dimen.global_px200dp);
			break;
		default:
			break;
		}
		
		return size;
	}
	
	public static Long parseDateToMillis(String dateTaken) {

		// Parses yyyy-MM-dd HH:mm:ss in the default time zone; text that does not parse returns 0
		// rather than null.
		Long dateMillis = 0L;
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			Date date = dateFormat.parse(dateTaken.toString());
			dateMillis = date.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return dateMillis;
	}

	
	/****
 	 * 格式化时间戳  精确到分钟显示
 	 * @param timeStr
 	 * @return
 	 */
 	public static String formatTimeLabel(String timeStr, int type) {
 		// Input is an epoch value as a string; a 10-digit value is taken as seconds and multiplied
 		// by 1000, and any other length is taken as milliseconds. Non-numeric text makes
 		// Long.parseLong throw.
 		StringBuffer sb = new StringBuffer();
 		//type = 0  -- 精确到分钟   else  -- 指有日期
 		long t = Long.parseLong(timeStr);
 		long timeStamp = t;
 		if( timeStr.length() == 10 ) {
 			timeStamp = t*1000;
 		}
 		String oneDay = String.valueOf(1000 * 60 * 60 * 24);  
 		String weekDay = String.valueOf(1000 * 60 * 60 * 24 * 7);;  
 	    long now = System.currentTimeMillis();  
 	    // Formatting now as yyyy/MM/dd and parsing it back gives local midnight of today, the
 	    // anchor for the today, yesterday and week windows.
 	    String todayDate = DateFormat.format("yyyy/MM/dd", now).toString();  
 	    Date dt=null;  
 		try {
 			dt = new SimpleDateFormat("yyyy/MM/dd").parse(todayDate);  
 		} catch (ParseException e) {
 			e.printStackTrace();
 		}
 	    long today  = dt.getTime();  
 	    long tomorrow  = today + Long.valueOf(oneDay); 
 	    long yes = today - Long.valueOf(oneDay);  
 	    long week = today - Long.valueOf(weekDay); 
 	    
 	    // Today shows only the time in 24-hour kk:mm form; timestamps at or after tomorrow's
 	    // midnight fall through to the yy-MM-dd date branch.
 	    if(timeStamp >= today && timeStamp < tomorrow) {
 	    	sb.append(DateFormat.format("kk:mm", timeStamp).toString());
 	    	
 	    } else if(timeStamp >= yes && timeStamp < today) {
 	    	// Type 0 adds the time after the yesterday label; any other type shows the label
 	    	// alone.
 	    	if(type == 0) {
 	    		sb.append("昨天"+DateFormat.format("kk:mm", timeStamp).toString());
 	    	} else {
 	    		sb.append("昨天");
 	    	}
 	    	
 	    } else if(timeStamp >= week && timeStamp < yes) {
 	    	// Covers the five days before yesterday. Calendar.DAY_OF_WEEK runs from 1 for Sunday
 	    	// to 7 for Saturday, so index - 1 lines up with this Sunday-first array.
 	    	String[] weekDays = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};
 	    	Calendar cal = Calendar.getInstance();  
 	    	Date curDate = new Date(timeStamp);
 	    	cal.setTime(curDate);  
 	    	int index = cal.get(Calendar.DAY_OF_WEEK);  
 	    	int w = index - 1;  
 	        if (w < 0) {  
 	            w = 0;  
 	        }
 	        
 	        if(type == 0) {
 	        	sb.append(weekDays[w]+DateFormat.format("kk:mm", timeStamp).toString());
 	        } else {
 	        	// For date-only labels, a day inside the last week but before this week's Monday
 	        	// start shows as yy-MM-dd instead of a weekday name.
 	        	long thisWeekStartTm = getThisWeekStartMillis();
 	        	if( timeStamp < thisWeekStartTm) {
 	        		 sb.append(DateFormat.format("yy-MM-dd", timeStamp).toString());
 	 	    	} else {
 	        		sb.append(weekDays[w]);
 	        	}
 	        }
 	    	
 	    } else { 
 	    	// Anything older than the week window, or later than today, shows as a two-digit-year
 	    	// date, for example 24-03-05.
 	    	sb.append(DateFormat.format("yy-MM-dd", timeStamp).toString());
 	    }
 	 
 		return sb.toString();
 	}
 	
 	/**
 	 *获取本周一的时间毫秒 
 	 **/
 	private static long getThisWeekStartMillis() {
 		
 		long tmStamp = 0;
 		// The Monday date string is produced by the locale's default date format but parsed as
 		// yyyy-MM-dd; when the two disagree the ParseException is caught and 0 is returned.
 		final String mondayDate = getMondayDateString();	
		try {
			String myDate = new String(mondayDate);
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			Date date = format.parse(myDate);
			if(date != null ) {
				tmStamp = date.getTime();
			}
			
		} catch (ParseException e) {
			e.printStackTrace();
		}	

		return tmStamp;
	}
	
	/**
	 * 获取本周星期一的日期
	 * @return
	 */
	private static String getMondayDateString() {

		int mondayPlus = getDaysToMonday();
		GregorianCalendar currentDate = new GregorianCalendar();
		// Shifts today by the day offset from getDaysToMonday, keeping the current time of day;
		// only the date part is formatted.
		currentDate.add(GregorianCalendar.DATE, mondayPlus);
		Date monday = currentDate.getTime();
		java.text.DateFormat df = java.text.DateFormat.getDateInstance();
		String preMonday = df.format(monday);

		return preMonday;
	}
	
	/***
	 * 获取到星期一相差的天数
	 * @return
	 */
	private static int getDaysToMonday() {

		Calendar d = Calendar.getInstance();
		// Shifts DAY_OF_WEEK so that Sunday is 0 and Monday is 1. The offset is 1 - dayOfWeek:
		// Wednesday (3) gives -2, Monday gives 0, and Sunday (0) gives +1, the following day.
		int dayOfWeek = d.get(Calendar.DAY_OF_WEEK) - 1;
		if (dayOfWeek == 1)
			return 0;
		else
			return 1 - dayOfWeek;
	}
	
	/***
	 * 旋转Bitmap成任意角度
	 */
	public static Bitmap rotateBitmap(int w, int h, Bitmap bmp, int roundPX) {  
        Bitmap newBitmap;
        //旋转后的sin,cos值  
        double sinW, cosW;
        double sinH, cosH;
        
        //计算旋转后的sin,cos值  
        sinW = Math.abs(w * Math.sin(Math.toRadians(roundPX)));  
        cosW = w * Math.cos(Math.toRadians(roundPX));  
        sinH = Math.abs(h * Math.sin(Math.toRadians(roundPX)));  
        cosH = h * Math.cos(Math.toRadians(roundPX));  
        newBitmap = Bitmap.createBitmap((int)(sinW + cosW), (int)(sinH + cosH),Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap); 
        
        Matrix matrix = new Matrix();
		// The source bitmap is scaled to w by h first and then rotated, so the rotation acts on
		// the target size, not the source size.
		matrix.postScale((w + 0.0f) / bmp.getWidth(),(h + 0.0f) / bmp.getHeight());
		
		matrix.postRotate(roundPX); // 旋转图片
		
        // Positive angles shift the drawing right by the width's sine part, and zero or negative
        // angles shift it down by the height's sine part, keeping the rotated image inside the
        // canvas.
        if(roundPX > 0) {
        	canvas.translate((int)sinW, 0);  
        } else {
        	canvas.translate(0,(int)sinH);  
        }
		
        Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawBitmap(bmp, matrix, paint);
		
        return newBitmap;
	}
	 
	/**
	 * 格式化好友或者聊天室的未读数
	 * @param num
	 * @return
	 */
	public static String formatBadgeCount(String num) {
		String s;
		// Null or "" gives ""; otherwise counts above 99 are capped, for example "150" gives "99+"
		// and "7" gives "7".
		if (num == null || "".equals(num)) {
			s = "";
		} else {
			int count = CommonUtils.toInt(num);
			if (count > 99) {
				s = "99+";
			} else {
				s = (count + "");
			}
		}

		return s;
	}
	
	/** 
     * 格式化好友或者聊天室的未读数
     */  
    public static String formatBadgeCountInt(int num) {  
        
        // Same cap as formatBadgeCount for an int: 100 gives "99+", 42 gives "42".
        return num > 99 ? "99+" : ""+num;  
        
    }
    
    public static String format( String raw, Object... formatArgs ) throws Resources.NotFoundException
    {
        // Delegates directly to String.format in the default locale; a format mismatch throws from
        // String.format.
        return String.format( raw, formatArgs );
    }
    
    /**
     * 去掉换行符
     * @param oldString
     * @return
     */
    public static String removeLineBreaks(String oldString){
    	// Alternatives are tried left to right, so a CRLF pair is removed as one match. Every line
    	// break is dropped, for example "a\r\nb\nc" becomes "abc".
    	Pattern pattern = Pattern.compile("(\r\n|\r|\n|\n\r)");
    	String newString = pattern.matcher(oldString).replaceAll("");
    	
    	return newString;
    }
    
    /**
     * 对服务器端返回的回车等简单的字符进行转移
     * @param str
     */
	public static String replaceHtmlBreaks(String str) {

		String lastString = "";

		// Empty input, as judged by CommonUtils.isEmpty, returns "" rather than the input.
		if (!CommonUtils.isEmpty(str)) {
			str = str.trim();
			// Replaces both literal two-character escapes (backslash then br, n or r) and the HTML
			// br tags with real line breaks. For example "a<br>b\\nc" becomes "a", newline, "b",
			// newline, "c".
			lastString = str.replace("\\br", "\n").replace("<br />", "\n")
					.replace("<br>", "\n").replace("\\n", "\n")
					.replace("\\r", "\r");
		}
		
		return lastString;
	}
   
}
