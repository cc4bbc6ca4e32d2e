/*
 * Entry screen for account settings. Three buttons each log an analytics event through
 * MobclickAgent and then open the password, phone-number or linked-account screen. The header back
 * button logs its own event and closes this activity. onCreate sets the layout before initViews,
 * since initViews looks the buttons up in it.
 */
package com.belvinix.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belvinix.R;
import com.belvinix.activity.BaseActivity;
import com.umeng.analytics.MobclickAgent;

/**
 * 通行证设置
 */

public class PassportSetting extends BaseActivity implements View.OnClickListener {
    /**
     * 修改密码按钮
     */
    private Button changePasswdButton;

    /**
     * 更改手机号按钮
     */
    private Button changeMobileButton;

    /**
     * 第三方账号绑定按钮
     */
    private Button changeOpenAccountButton;

    /**
     * 返回按钮
     */
    private ImageButton backButton;

    /**
     * 标题
     */
    private TextView titleText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_passport_setting);
        // Must run after setContentView: before the layout is set, findViewById returns null and
        // the listener calls would fail.
        initViews();
    }

    /**
     * 初始化控件
     */
    public void initViews() {
        // 获取控件
        backButton = (ImageButton)findViewById(R.id.header_btn_left);
        titleText = (TextView)findViewById(R.id.header_text_center);
        changePasswdButton = (Button) findViewById(R.id.btn_change_passwd);
        changeMobileButton = (Button) findViewById(R.id.btn_change_mobile);
        changeOpenAccountButton = (Button) findViewById(R.id.btn_change_openpf);

        // 界面实例化
        backButton.setVisibility(View.VISIBLE);
        titleText.setText(this.getResources().getString(R.string.setting_passportsetting));

        // 增加事件绑定
        backButton.setOnClickListener(this);
        // All four views route to the single onClick below, which tells them apart by id.
        changePasswdButton.setOnClickListener(this);
        changeMobileButton.setOnClickListener(this);
        changeOpenAccountButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each case sends its analytics event before acting, including back; an id not listed does
        // nothing.
        switch (v.getId()) {
            case R.id.header_btn_left:
                MobclickAgent.onEvent(mContext, "setting_acount_back");
            	finish();
                break;
            case R.id.btn_change_passwd:
            	MobclickAgent.onEvent(mContext, "setting_pwd_change");
                // finish is not called here, so this screen stays beneath the new one and is shown
                // again when the user returns from it.
                Intent passwdIntent = new Intent(PassportSetting.this, ChangePassword.class);
                startActivity(passwdIntent);
                break;
            case R.id.btn_change_mobile:
            	MobclickAgent.onEvent(mContext, "setting_acount_change");
                Intent chIntent = new Intent(PassportSetting.this, ChangePassport.class);
                startActivity(chIntent);
                break;
            case R.id.btn_change_openpf:
            	MobclickAgent.onEvent(mContext, "setting_social_change");
                Intent accountIntent = new Intent(PassportSetting.this, SettingOpenAccount.class);
                startActivity(accountIntent);
                break;
        }
    }

}
