/*
 * Shows six push-notification switches, fills them from the stored user config, and writes each
 * change back as soon as it is made. onCreate loads the SettingsManager and its UserConfig before
 * calling initViews, because initViews reads the config's flag strings to set the boxes. Clicks
 * arrive on the six row layouts and the back button. For a row, onClick finds its checkbox and key
 * name, flips the box, stores the new state as "true" or "false", and saves the whole config. The
 * checkboxes get no listener of their own, so toggling goes through the rows.
 */
package com.belvinix.activity.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvinix.R;
import com.belvinix.activity.BaseActivity;
import com.belvinix.service.AppServices;
import com.belvinix.service.settings.SettingsManager;
import com.belvinix.service.settings.UserConfig;
import com.umeng.analytics.MobclickAgent;

/**
 * 消息推送详细设置
 */

public class NotifiSettingDetail extends BaseActivity implements View.OnClickListener {
	/**
	 * 系统设置管理
	 */
    protected SettingsManager settingsManager;

    /**
     * 系统设置项
     */
    protected UserConfig settings;

    /**
     * 返回按钮
     */
    private ImageButton backButton;

    /**
     * 联系信息通知复选框
     */
    private CheckBox contactMessageCheck;

    /**
     * 系统服务通知复选框
     */
    private CheckBox customerServiceCheck;

    /**
     * 达人回答要求通知复选框
     */
    private CheckBox answerRequireCheck;

    /**
     * 提问状态改变通知复选框
     */
    private CheckBox newStatusCheck;

    /**
     * 收到新的图片/动态/新回答通知复选框
     */
    private CheckBox photoDynamicCheck;

    /**
     * 被达人采用/赞通知复选框
     */
    private CheckBox answerZanCheck;

    /**
     * 联系信息通知设置View
     */
    protected RelativeLayout contactMessageRow;

    /**
     * 系统服务通知设置View
     */
    protected RelativeLayout customerServiceRow;

    /**
     * 达人回答要求通知设置View
     */
    protected RelativeLayout answerRequireRow;

    /**
     * 提问状态改变通知设置View
     */
    protected RelativeLayout newStatusRow;

    /**
     * 收到新的图片/动态/新回答通知设置View
     */
    protected RelativeLayout photoDynamicRow;

    /**
     * 被达人采用/赞通知设置View
     */
    protected RelativeLayout answerZanRow;

    /**
     * 标题
     */
    private TextView titleText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_notifi_setting_detail);
        // The manager is kept in a field so onClick can save through it later; settings is the
        // object that onClick edits in place and hands back to saveConfig.
        settingsManager = AppServices.getInstance(getApplicationContext()).getSettingsManager();
        settings = settingsManager.getUserConfig();
        // Must come after settings is assigned, since initViews reads its flag fields.
        initViews();
    }

    /**
     * 初始化控件
     */
    public void initViews() {
        // 获得控件
        backButton = (ImageButton) findViewById(R.id.header_btn_left);
        // onClick looks each checkbox id up again from inside the clicked row, so every box must
        // be a descendant of the row layout with the matching _re id.
        contactMessageCheck = (CheckBox) findViewById(R.id.notify_contactmessage);
        customerServiceCheck = (CheckBox) findViewById(R.id.notify_customerservice);
        answerRequireCheck = (CheckBox) findViewById(R.id.notify_answer_require);
        newStatusCheck = (CheckBox) findViewById(R.id.notify_question_newstatus);
        photoDynamicCheck = (CheckBox) findViewById(R.id.notify_photo_newdynamic);
        answerZanCheck = (CheckBox) findViewById(R.id.notify_answer_zan);
        contactMessageRow = (RelativeLayout) findViewById(R.id.notify_contactmessage_re);
        customerServiceRow = (RelativeLayout) findViewById(R.id.notify_customerservice_re);
        answerRequireRow = (RelativeLayout) findViewById(R.id.notify_answer_require_re);
        newStatusRow = (RelativeLayout) findViewById(R.id.notify_question_newstatus_re);
        photoDynamicRow = (RelativeLayout) findViewById(R.id.notify_photo_newdynamic_re);
        answerZanRow = (RelativeLayout) findViewById(R.id.notify_answer_zan_re);
        titleText = (TextView)findViewById(R.id.header_text_center);

        // 增加事件绑定
        backButton.setOnClickListener(this);
        // Only the rows and the back button get this activity as listener, not the checkboxes, so
        // onClick normally receives a row view.
        contactMessageRow.setOnClickListener(this);
        customerServiceRow.setOnClickListener(this);
        answerRequireRow.setOnClickListener(this);
        newStatusRow.setOnClickListener(this);
        photoDynamicRow.setOnClickListener(this);
        answerZanRow.setOnClickListener(this);

        // 界面实例化
        backButton.setVisibility(View.VISIBLE);
        titleText.setText(this.getResources().getString(R.string.setting_notifi_setdetail));

        // 填值
        if (settings.chatPushEnabled.equals("true")) {
            // Boxes are only ever set checked here, never unchecked, so a value other than exactly
            // "true" (for example "TRUE" or "1") leaves the box in its layout state. Each flag
            // must be non-null, since equals is called on it.
            contactMessageCheck.setChecked(true);
        }
        if (settings.sysEnabled.equals("true")) {
            customerServiceCheck.setChecked(true);
        }
        if (settings.answerPushEnabled.equals("true")) {
            answerRequireCheck.setChecked(true);
        }
        if (settings.questionEnabled.equals("true")) {
            newStatusCheck.setChecked(true);
        }
        if (settings.commentPushEnabled.equals("true")) {
            photoDynamicCheck.setChecked(true);
        }
        if (settings.likePushEnabled.equals("true")) {
            answerZanCheck.setChecked(true);
        }
    }

    @Override
    public void onClick(View v) {
        // The back button is tested before the switch, so header_btn_left never reaches the toggle
        // code.
        if (v.getId() == R.id.header_btn_left) {
            finish();
        } else {
            String checkboxName = null;
            CheckBox checkBox = null;

            // Each checkbox id shares a case with its row id, so either view leads to the same key
            // name and lookup.
            switch (v.getId()) {
                case R.id.notify_contactmessage :
                case R.id.notify_contactmessage_re :
                    // The analytics event is sent before the checkbox lookup, so it is logged even
                    // when no box is found and nothing is toggled.
                    MobclickAgent.onEvent(mContext, "setting_detail_contact");
                    checkboxName = "notify_contactmessage";
                    // v.findViewById searches v and its descendants. From a row it finds the
                    // nested box; if v were the box itself, it would return v.
                    checkBox = (CheckBox) v.findViewById(R.id.notify_contactmessage);
                    break;
                case R.id.notify_customerservice :
                case R.id.notify_customerservice_re :
                    MobclickAgent.onEvent(mContext, "setting_detail_service");
                    checkboxName = "notify_customerservice";
                    checkBox = (CheckBox) v.findViewById(R.id.notify_customerservice);
                    break;
                case R.id.notify_answer_require :
                case R.id.notify_answer_require_re :
                    MobclickAgent.onEvent(mContext, "setting_detail_special");
                    checkboxName = "notify_answer_require";
                    checkBox = (CheckBox) v.findViewById(R.id.notify_answer_require);
                    break;
                case R.id.notify_question_newstatus :
                case R.id.notify_question_newstatus_re :
                    MobclickAgent.onEvent(mContext, "setting_detail_myquestion");
                    checkboxName = "notify_question_newstatus";
                    checkBox = (CheckBox) v.findViewById(R.id.notify_question_newstatus);
                    break;
                case R.id.notify_photo_newdynamic :
                case R.id.notify_photo_newdynamic_re :
                    MobclickAgent.onEvent(mContext, "setting_detail_comment");
                    checkboxName = "notify_photo_newdynamic";
                    checkBox = (CheckBox) v.findViewById(R.id.notify_photo_newdynamic);
                    break;
                case R.id.notify_answer_zan :
                case R.id.notify_answer_zan_re :
                    MobclickAgent.onEvent(mContext, "setting_detail_laud");
                    checkboxName = "notify_answer_zan";
                    checkBox = (CheckBox) v.findViewById(R.id.notify_answer_zan);
                    break;
            }

            // Both stay null for an id not listed in the switch, and checkBox is null when the row
            // holds no such child. In either case nothing is toggled or saved.
            if (checkboxName != null && checkBox != null) {
                String checkboxVal = null;
                // The stored value is the new state, the inverse of the current one. For a checked
                // contact box, checkboxVal becomes "false", the box is unchecked,
                // setValue("notify_contactmessage", "false") runs, and saveConfig persists it, so
                // every click is saved at once.
                if (checkBox.isChecked()) {
                    checkboxVal = "false";
                } else {
                    checkboxVal = "true";
                }

                // 更改checkbox状态
                checkBox.setChecked(!checkBox.isChecked());
                // 更改设置
                settings.setValue(checkboxName, checkboxVal);
                // 保存设置
                settingsManager.saveConfig(settings);
            }
        }
    }
}
