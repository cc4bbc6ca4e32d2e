/*
 * Routing activity that sets no content view. On every resume it reads a question id from the
 * launch URI or a "linkQid" extra. It then starts Splash when no user is logged in, or MainTab
 * otherwise, copying push-specific extras and reporting stat codes. After routing it finishes
 * itself.
 */
package com.belvinix.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.belvinix.service.AppServices;
import com.belvinix.service.user.UserInfo;
import com.belvinix.service.user.UserManager;
import com.belvinix.util.CommonUtils;

public class Enter extends Activity {
	private Context context;
	private String qid = null;
	private int qidFlag=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		// Adds this screen to the application's activity list so AgentApplication.onTerminate can
		// finish it.
		AgentApplication xxAgentApplication = (AgentApplication) getApplicationContext();
		xxAgentApplication.addActivity(this);
	}
	
	/**
	 * 处理外链跳转单题页面的qid
	 */
	public void parseQid(){
		// Resets both fields first, so a call never keeps a value from an earlier call.
		qidFlag = 0;
		qid = null;
		Intent intent = getIntent();
		Uri uri = intent.getData();
		if(uri != null){
			qid = uri.getQueryParameter("qid");
			// The flag is set whenever a URI is present, even if it has no qid parameter, so qid
			// can be null while qidFlag is 1.
			qidFlag = 1;
		}
		// A non-empty linkQid extra wins over the URI value because it is read second.
		if (intent.hasExtra("linkQid")){
			String linkQid = intent.getStringExtra("linkQid");	
			if(!CommonUtils.isEmpty(linkQid)){
				qid = linkQid;
				qidFlag = 1;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Parsing here rather than in onCreate re-reads the intent on every resume before routing.
		parseQid();
		
		UserManager userManager = AppServices.getInstance(context).getUserManager();
		UserInfo uInfo = userManager.getCurrentUser();
		// With no current user, the qid is passed on to Splash as linkQid, the same extra that
		// parseQid reads.
		if (uInfo == null) {
			Intent startIntent = new Intent(this, Splash.class);
			if (!CommonUtils.isEmpty(qid)) startIntent.putExtra("linkQid", qid);	
			startActivity(startIntent);
		} else {
			Intent startIntent = new Intent(this, MainTab.class);
			String pushNameString = null;
			if (getIntent().hasExtra("pushName")) {
				pushNameString = getIntent().getStringExtra("pushName");
			}
			// Each known pushName copies its own extras onto the MainTab intent, and some also
			// report a fixed list of stat codes. For example, pushName "CallToComment" with type
			// "2" reports the second list in its branch and passes pushName and from. An unknown
			// pushName behaves like "MainTab".
			if (pushNameString!=null) {
				if (pushNameString.equals("ChatMain")) {
					AppServices.getInstance(context).getStatManager().report("205002,205003,205010,205011");
					startIntent.putExtra("pushName", "ChatMain");
					startIntent.putExtra("from", getIntent().getIntExtra("from", 0));
					startIntent.putExtra("chatUid", getIntent().getStringExtra("chatUid"));
				} else if (pushNameString.equals("MainTab")) {
					startIntent.putExtra("pushName", "MainTab");
					startIntent.putExtra("which", getIntent().getIntExtra("which", 0));
				} else if (pushNameString.equals("CallToQuestion")) {
					// When type is present only type 2 reports; a missing type reports a different
					// list.
					if (getIntent().hasExtra("type")) {
						int type = CommonUtils.toInt(getIntent().getStringExtra("type"));
						if (type == 2) {
							AppServices.getInstance(context).getStatManager().report("205002,205003,205014,205015");
						} 
					} else {
						AppServices.getInstance(context).getStatManager().report("205002,205003,205038,205039");
					}

					startIntent.putExtra("pushName", "CallToQuestion");
					startIntent.putExtra("from", getIntent().getIntExtra("from", 0));
				} else if (pushNameString.equals("CallToComment")) {
					if (getIntent().hasExtra("type")) {
						int type = CommonUtils.toInt(getIntent().getStringExtra("type"));
						if (type == 1) {
							AppServices.getInstance(context).getStatManager().report("205002,205003,205022,205023");
						} else if (type == 2) {
							AppServices.getInstance(context).getStatManager().report("205002,205003,205026,205027");
						}
					}
					startIntent.putExtra("pushName", "CallToComment");
					startIntent.putExtra("from", getIntent().getIntExtra("from", 0));
				} else if (pushNameString.equals("CallToLaud")) {
					
					if (getIntent().hasExtra("type")) {
						int type = CommonUtils.toInt(getIntent().getStringExtra("type"));
						if (type == 1) {
							AppServices.getInstance(context).getStatManager().report("205002,205003,205030,205031");
						} else if (type == 2) {
							AppServices.getInstance(context).getStatManager().report("205002,205003,205034,205035");
						}
					}
					startIntent.putExtra("pushName", "CallToLaud");
					startIntent.putExtra("from", getIntent().getIntExtra("from", 0));
				} else if (pushNameString.equals("CallToAnswer")) {
					AppServices.getInstance(context).getStatManager().report("205002,205003,205006,205007");
					startIntent.putExtra("pushName", "CallToAnswer");
					startIntent.putExtra("from", getIntent().getIntExtra("from", 0));
				} else {
					startIntent.putExtra("pushName", "MainTab");
					startIntent.putExtra("which", getIntent().getIntExtra("which", 0));
				}
			} else {
				//表示外链进来的
				if (qidFlag ==1 && qid!=null && CommonUtils.toInt(qid)>0) {
					startIntent.putExtra("pushName", "Detail");
					startIntent.putExtra("from", qidFlag);
					startIntent.putExtra("qid", qid);
				}
			}
			// Enter finishes after routing, so back does not return to it.
			startActivity(startIntent);
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		qid = null;
		qidFlag = 0;
	}
}
