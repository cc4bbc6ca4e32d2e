/*
 * Lets the signed-in user edit their profile and posts the edits to the server as a JSON fields
 * string. The current user's gid, copied into profileFlag in onCreate, picks the mode. With "0",
 * gender and birthday are unlocked and save runs the full checked update. Any other value shows
 * the back button and makes save send only the fields that differ from the values restored from
 * the launch extras. Pickers started for a result fill location, birthday, income and school, and
 * a list dialog fills gender through the shared handler. Server replies arrive in onReponse, are
 * matched against the stored request ids and passed to that handler as message 100 or 300, which
 * save the user locally and finish.
 */
package com.belvinix.activity.profile;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belvinix.R;
import com.belvinix.activity.BaseActivity;
import com.belvinix.activity.MainTab;
import com.belvinix.activity.register.ScrollPicker;
import com.belvinix.service.http.ResponseListener;
import com.belvinix.service.user.UserInfo;
import com.belvinix.util.AppUtils;
import com.belvinix.util.CommonUtils;
import com.belvinix.util.RegionUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateProfileActivity extends BaseActivity implements View.OnClickListener, ResponseListener {

	private EditText nickInput;
	private EditText schoolInput;
	private TextView genderView;
	private TextView birthdayView;
	private TextView incomeView;
	private TextView locationView;
	/**
	 * Id of the partial update sent by submitNickUpdate; onReponse matches replies against it to
	 * post message 100.
	 */
	private Object profileRequestId;
	/**
	 * Id of the full update sent by submitUpdate; onReponse matches replies against it to post
	 * message 300.
	 */
	private Object saveRequestId;
	/**
	 * Nick from the launch extras. Without extras it stays null, so hasChanges reports a change
	 * and submitNickUpdate treats any nick as new.
	 */
	private String originalNick = null;
	private String originalBirthday;
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	    setContentView(R.layout.profile_update_activity);
	    // Must run before initViews, which reads profileFlag to decide which controls are enabled
	    // and clickable.
	    profileFlag = um.getCurrentUser().gid;
	    initViews();
        // The handler must exist before any dialog or server reply can post to it. The no-argument
        // Handler binds to the thread that creates it, here the UI thread.
        createHandler();
	    Bundle bundle = getIntent().getExtras();
	    if(bundle!=null) {
	        restoreFromBundle(bundle);
	    }
	}
    
    /**
     * Set only by the gender dialog, never by restoreFromBundle, so in full mode the user must
     * pick gender even when the extras carried one.
     */
    private String genderText = null;

    private Handler handler;
    private void createHandler() {
        handler = new Handler(){
            public void dispatchMessage(Message msg) {
                // Message 1 comes from the gender list dialog, 100 from the partial update reply
                // and 300 from the full update reply; any other code is ignored.
                switch (msg.what) {
                case 1: {

                    // The dialog passes the picked row as a map whose "keyid" is the row index.
                    // Only 0 and 1 are accepted, and sexValue becomes that index as text; for
                    // example, picking the second row later sends sex "1".
                    int tempIndex = CommonUtils
                            .toInt(((HashMap<String, String>) msg.obj)
                                    .get("keyid"));
                    if (tempIndex == 0) {

                         genderText = genderOptions[tempIndex]
                                .toString();
                        genderView.setText(genderText);
                        sexValue = String.valueOf(tempIndex);
                    } else if (tempIndex == 1) {

                         genderText = genderOptions[tempIndex]
                                .toString();
                        genderView.setText(genderText);
                        sexValue = String.valueOf(tempIndex);
                    }
                }
                    break;
                case 100:
                    try {
                        // The reply body is parsed as JSON. A retcode of "1" is success and "-5"
                        // rejects the nick; any other code or a parse failure leaves the screen
                        // open with no message.
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        String retcode = jsonObject.optString("retcode");
                        if ("1".equals(retcode)) {
                        	AppUtils.showToast(UpdateProfileActivity.this, "资料修改成功！");
                        	// Only the nick is written back to the stored user. The other edited
                        	// fields reach the caller through resultBundle with result code 2000.
                        	UserInfo user = um.getCurrentUser();
                        	user.nick = newNick;
                        	um.saveUser(user);
                            setResult(2000,new Intent().putExtras(resultBundle));
                        	dismissMyDialog(2);
                            finish();
                        } else if ("-5".equals(retcode)){
                            AppUtils.showToast(UpdateProfileActivity.this, "昵称包含非法词汇");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 300:
                	try {
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        String retcode = jsonObject.optString("retcode");
                        if ("1".equals(retcode)) {
                            AppUtils.showToast(UpdateProfileActivity.this, "资料修改成功！");
                            dismissMyDialog(2);
                            // When launched from login, success marks the stored user's gid "1",
                            // saves the nick and opens the main tab screen before this one
                            // finishes. Other callers just see a finish with no result set.
                            if("login".equals(getIntent().getStringExtra("from"))) {
                            	UserInfo user = um.getCurrentUser();
                            	user.gid = "1";
                            	user.nick = newNick;
                            	um.saveUser(user);
                            	Intent intent = new Intent(UpdateProfileActivity.this, MainTab.class);
                            	startActivity(intent);
                            	
                            }
                            finish();
                        } else if ("-5".equals(retcode)){
                            AppUtils.showToast(UpdateProfileActivity.this, "昵称包含非法词汇");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
                }
            }
        };
    
    }
    
    private void initViews() {
        ImageButton backBtn = (ImageButton) findViewById(R.id.header_btn_left);
        // Back is shown and clickable only outside full mode. In full mode the hardware back key
        // still reaches confirmExit through onKeyDown.
        if(!"0".equals(profileFlag)) {
        	backBtn.setVisibility(View.VISIBLE);
        	backBtn.setOnClickListener(this);
        }
        TextView tv = (TextView) findViewById(R.id.header_text_center);
        tv.setText("我的资料");

        ImageButton rightBtn = (ImageButton) findViewById(R.id.header_btn_right2);
        rightBtn.setImageResource(R.drawable.button_globaltop_ok);
        rightBtn.setVisibility(View.VISIBLE);
        rightBtn.setOnClickListener(this);
        nickInput = (EditText) findViewById(R.id.profile_update_nick);
        nickInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    MobclickAgent.onEvent(mContext, "profile_base_nick");
                }
            }
        });
        genderView = (TextView) findViewById(R.id.profile_update_gender);
        locationView = (TextView) findViewById(R.id.profile_update_location);
         findViewById(R.id.profile_update_city_go).setOnClickListener(this);
        findViewById(R.id.profile_update_income_go).setOnClickListener(this);
        birthdayView = (TextView) findViewById(R.id.profile_update_birthday);
        // Gender and birthday rows are enabled and clickable only in full mode, so partial mode
        // cannot change them.
        if("0".equals(profileFlag)) {
        	birthdayView.setEnabled(true);
            genderView.setEnabled(true);
            findViewById(R.id.gender).setEnabled(true);
            findViewById(R.id.birthday).setEnabled(true);
            birthdayView.setOnClickListener(this);
            
            genderView.setOnClickListener(this);
        }
        incomeView = (TextView) findViewById(R.id.profile_update_income);
        schoolInput = (EditText) findViewById(R.id.profile_update_school);
        schoolInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    MobclickAgent.onEvent(mContext, "profile_base_school");
                }
            }
        });
        nickClearButton = (ImageButton) findViewById(R.id.profile_update_nick_del);
        schoolClearButton = (ImageButton) findViewById(R.id.profile_update_school_del);
        locationView.setOnClickListener(this);
        incomeView.setOnClickListener(this);
        schoolInput.setOnClickListener(this);
        nickClearButton.setOnClickListener(this);
        schoolClearButton.setOnClickListener(this);
        // Shared by both inputs. After any edit, each clear button is shown only if its field is
        // non-empty and focused; for example, typing into nick while school holds text but lacks
        // focus hides the school button.
        TextWatcher textWatcher = new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                String nickInputStr = nickInput.getText().toString();
                String schoolInputStr = schoolInput.getText().toString();
                if (!"".equals(nickInputStr) && nickInput.isFocused()) {
                    nickClearButton.setVisibility(View.VISIBLE);
                } else {
                    nickClearButton.setVisibility(View.GONE);
                }
                if (!"".equals(schoolInputStr) && schoolInput.isFocused()) {
                    schoolClearButton.setVisibility(View.VISIBLE);
                } else {
                    schoolClearButton.setVisibility(View.GONE);
                }
            }
        };
        // Repeats the watcher's visibility rule on focus changes, and puts the cursor at the end
        // of a non-empty field when it gains focus.
        View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
            
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                EditText editView = (EditText) v;
                if (!"".equals(editView.getText().toString()) && hasFocus) {
                    editView.setSelection(editView.getText().length());
                    if (editView.getId() == R.id.profile_update_nick) {
                        nickClearButton.setVisibility(View.VISIBLE);
                    } else if (editView.getId() == R.id.profile_update_school){
                        schoolClearButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (editView.getId() == R.id.profile_update_nick) {
                        nickClearButton.setVisibility(View.GONE);
                    } else if (editView.getId() == R.id.profile_update_school){
                        schoolClearButton.setVisibility(View.GONE);
                    }
                }
            }
        };
        nickInput.setOnFocusChangeListener(onFocusChangeListener);
        nickInput.addTextChangedListener(textWatcher);
        schoolInput.setOnFocusChangeListener(onFocusChangeListener);
        schoolInput.addTextChangedListener(textWatcher);
    }

    private String originalSex;
    private String originalProvince = null;
    private String originalCity = null;
    private String originalIncome = null;
    private String originalSchool = null;
    private String birthYear;
    private String birthMonth;
    private String birthDay;
    /**
     * Region ids sent to the server. They are set by the restoreFromBundle lookups or by the city
     * picker, and are passed back to the picker as its starting selection.
     */
    private String provinceId = null;
    private String cityId = null;
    /**
     * Province and city names are set only by the city picker. While they are null,
     * submitNickUpdate sends no location and submitUpdate refuses to save.
     */
    private String cityName = null;
    /**
     * Income id sent as salary; only the income picker sets it.
     */
    private String incomeId = null;
    private String incomeText = null;
    private String provinceName = null;
    private String universityName = null;
    private String universityId = null;
    /**
     * Copy of the current user's gid; "0" selects full mode.
     */
    private String profileFlag;
    /**
     * Loaded when the gender dialog opens, then indexed by the dialog's reply in message 1.
     */
    public String[] genderOptions;
    private ImageButton schoolClearButton;
    private ImageButton nickClearButton;

    /**
     * Server placeholders null, "0" and "null" (and the profile's "" for no place) become "" so the views show blanks and hasChanges
     * compares against the same empty text.
     */
    public void restoreFromBundle(Bundle bundle) {
        originalNick = bundle.getString("nick");
        nickInput.setText(originalNick);
        originalSex = bundle.getString("sex");
        if(originalSex == null || originalSex.equals("0") || originalSex.equals("null")) {
            originalSex = "";
        }
        // Shows the raw sex value from the extras, not a label from the gender array.
        genderView.setText(originalSex);
        originalProvince = bundle.getString("live_location");
        // Index 0 is kept when the province is blank, so a city given without a province is looked
        // up under province index 0.
        int provinceIndex = 0;
        if(CommonUtils.isEmpty(originalProvince) || originalProvince.equals("0") || originalProvince.equals("null")) {
            originalProvince = "";
        } else {
            provinceIndex = RegionUtils.getProvinceIndex(mContext, originalProvince);
            provinceId = RegionUtils.getProvinceId(mContext, provinceIndex);
        }
        originalCity = bundle.getString("live_sublocation");
        if(CommonUtils.isEmpty(originalCity) || originalCity.equals("0") || originalCity.equals("null")) {
            originalCity = "";
        } else {
            int cityIndex = RegionUtils.getCityIndex(mContext, provinceIndex,originalCity);
            cityId = RegionUtils.getCityId(mContext, provinceIndex, cityIndex);
        }
        // When both parts are blank this shows a single space, which matches what hasChanges
        // builds from the same originals.
        locationView.setText(originalProvince +" " +originalCity);
        originalBirthday = bundle.getString("birthday");
        if(originalBirthday==null || originalBirthday.equals("0") || originalBirthday.equals("null")) {
            originalBirthday = "";
        }
        birthdayView.setText(originalBirthday);
        originalIncome = bundle.getString("salary");
        if(originalIncome==null || originalIncome.equals("0") || originalIncome.equals("null")) {
            originalIncome = "";
        }
        incomeView.setText(originalIncome);
        originalSchool = bundle.getString("school");
        if(originalSchool==null || originalSchool.equals("0") || originalSchool.equals("null")) {
            originalSchool = "";
        }
        schoolInput.setText(originalSchool);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.header_btn_left:
            MobclickAgent.onEvent(mContext, "profile_base_back");
            confirmExit();
            break;
        // Save runs the full checked update in full mode and the diffing update otherwise.
        case R.id.header_btn_right2:
            MobclickAgent.onEvent(mContext, "profile_base_save");
            if("0".equals(profileFlag)) {
            	submitUpdate();
            }else {
            	submitNickUpdate();
            }
            break;
        case R.id.profile_update_nick_del:
            nickInput.setText("");
            break;
        case R.id.profile_update_gender:
            genderOptions = getResources().getStringArray(
                    R.array.profile_sex_array);
            AppUtils.showListDialog(UpdateProfileActivity.this, "性别选择",
                    genderOptions, handler, 1, null);
            break;
        case R.id.profile_update_location:
        case R.id.profile_update_city_go:
            MobclickAgent.onEvent(mContext, "profile_base_city");
            Intent cityIntent = new Intent(this, ScrollPicker.class);
            cityIntent.putExtra("type", "city");
            // The current ids are passed so the picker can start on the existing place; both are
            // null until restored or picked.
            cityIntent.putExtra("pId", provinceId);
            cityIntent.putExtra("cId", cityId);
            startActivityForResult(cityIntent, cityRequestCode);
            break;
        case R.id.profile_update_birthday:
            Intent birthIntent = new Intent(this, ScrollPicker.class);
            birthIntent.putExtra("type", "birth");
            startActivityForResult(birthIntent, birthRequestCode);
            break;
        case R.id.profile_update_school_del:
            schoolInput.setText("");
            break;
        case R.id.profile_update_income_go:
        case R.id.profile_update_income:
            MobclickAgent.onEvent(mContext, "profile_base_income");
            Intent incomeIntent = new Intent(this, ScrollPicker.class);
            incomeIntent.putExtra("type", "income");
            // Hands the shown income text to the picker as its current choice.
            incomeIntent.putExtra("income", incomeView.getText());
            startActivityForResult(incomeIntent, incomeRequestCode);
            break;
        case R.id.profile_update_school:
            Intent universityIntent = new Intent(this, ScrollPicker.class);
            universityIntent.putExtra("type", "university");
            startActivityForResult(universityIntent, universityRequestCode);
        default:
            break;
        }

    }

    /**
     * Request codes for the pickers. onActivityResult switches on the returned result code, so a
     * picker's data is applied only when that code equals one of these constants.
     */
    private final int birthRequestCode = 201;
    private final int cityRequestCode = 202;
    private final int incomeRequestCode = 203;
    private final int universityRequestCode = 206;
    protected String sexValue;
    /**
     * Filled by submitNickUpdate with each field's new or original value, then returned to the
     * caller after a successful partial update.
     */
    private final Bundle resultBundle = new Bundle();
    /**
     * Nick sent by the latest save; the reply handlers store it on the local user.
     */
    private String newNick;

    private void submitUpdate() {
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("mod=profile&func=update_user_info");
        JSONObject jsonObject = new JSONObject();
        // newNick is assigned before validation, so a rejected save still overwrites it.
        String nickInputStr = newNick = nickInput.getText().toString();
        
        // Checks run in order and stop at the first failure with one toast: nick not blank, nick
        // at least two characters counting spaces, gender, all four city values, all three birth
        // parts, then income. For example, " a " passes both nick checks, because trim is used
        // only for the blank test.
        if (nickInputStr == null || nickInputStr.trim().equals("")) {
            AppUtils.showToast(UpdateProfileActivity.this, "昵称不可以为空");
        } else if (nickInputStr.length() < 2) {
            AppUtils.showToast(UpdateProfileActivity.this, "昵称长度不正确");
        } else if (genderText == null || genderText.equals("")) {
            AppUtils.showToast(UpdateProfileActivity.this, "请选择性别");
        } else if (provinceName == null || cityName == null || provinceId==null || cityId == null 
                || provinceId.equals("") || cityId.equals("") || provinceName.equals("")
                || cityName.equals("")) {
        	AppUtils.showToast(UpdateProfileActivity.this, "请选择城市");
        } else if (birthYear == null || birthMonth == null || birthDay==null
                || birthYear.equals("") || birthMonth.equals("") || birthDay.equals("")) {
            AppUtils.showToast(UpdateProfileActivity.this, "请选择出生日期");
        } else if (incomeId == null || incomeId.equals("")) {
            AppUtils.showToast(UpdateProfileActivity.this, "请选择收入");
        } else {
            String schoolInputStr = schoolInput.getText().toString();
            try {
            	// Every field is sent except school, which goes only when it differs from the
            	// restored school. Nick and school use the single-argument URLEncoder.encode,
            	// which encodes with the platform default charset.
            	jsonObject.put("gid", profileFlag);
                jsonObject.put("nick", URLEncoder.encode(nickInputStr));
                jsonObject.put("live_location", provinceId);
                jsonObject.put("live_sublocation", cityId);
                jsonObject.put("salary", incomeId);
                jsonObject.put("sex", sexValue);
                // The birthday is the picker's year, month and day joined with dashes; no padding
                // is added here.
                jsonObject.put("birthday", birthYear+"-" +birthMonth +"-"+birthDay);
                if (!schoolInputStr.equals(originalSchool)) {
                    jsonObject.put("school_name", URLEncoder.encode(schoolInputStr));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sBuilder.append("&fields=");
            sBuilder.append(jsonObject.toString());
            // The JSON is appended as is after fields=. The returned id is kept so onReponse can
            // route the reply to message 300.
            saveRequestId = hs.request(UpdateProfileActivity.this, new String[] {
                    "cmiajax/?", sBuilder.toString() }, null,
                    "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
        }
    
    }
	private void submitNickUpdate() {
		StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("mod=profile&func=update_user_info");
        JSONObject jsonObject = new JSONObject();
      
        newNick = nickInput.getText().toString();
       
        // Only the nick is validated here, with the same two checks as the full update.
        if (newNick == null || newNick.trim().equals("")) {
            AppUtils.showToast(UpdateProfileActivity.this, "昵称不可以为空");
        } else if (newNick.length() < 2) {
            AppUtils.showToast(UpdateProfileActivity.this, "昵称长度不正确");
        }  else {
            String schoolInputStr = schoolInput.getText().toString();
            try {
            	// Each field goes into the JSON only when it differs from its restored value.
            	// resultBundle always gets a value, new or original, for nick, school, location
            	// and salary.
            	if (!newNick.equals(originalNick)) {
                    jsonObject.put("nick", URLEncoder.encode(newNick));
                    resultBundle.putString("nick", newNick);
                }else {
                	resultBundle.putString("nick", originalNick);
                }
            	if (!schoolInputStr.equals(originalSchool)) {
                	jsonObject.put("school_name", URLEncoder.encode(schoolInputStr));
                    resultBundle.putString("school", schoolInputStr);
                }else {
                	resultBundle.putString("school", originalSchool);
                }
            	// Location is sent only after the city picker has supplied both names and at least
            	// one differs; picking the same province and city as restored sends nothing.
            	if (provinceName != null && cityName != null
            			&& (!provinceName.equals(originalProvince) || !cityName.equals(originalCity))) {
            		jsonObject.put("live_location", provinceId);
                    jsonObject.put("live_sublocation", cityId);
                    resultBundle.putString("live_location", provinceName);
                    resultBundle.putString("live_sublocation", cityName);
                } else {
                	resultBundle.putString("live_location", originalProvince);
                    resultBundle.putString("live_sublocation", originalCity);
                }

                // Salary is sent when the shown income text differs from the restored text;
                // incomeId is null unless the income picker has run.
                if (!incomeView.getText().equals(originalIncome)) {
                	jsonObject.put("salary", incomeId);
                    resultBundle.putString("salary", incomeView.getText().toString());
                }else {
                	resultBundle.putString("salary", originalIncome);
                }
                
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // With nothing changed, the screen finishes without a request and without setting a
            // result.
            if (jsonObject.length() == 0) {
            	finish();
            } else {
            	sBuilder.append("&fields=");
                sBuilder.append(jsonObject.toString());
                profileRequestId = hs.request(UpdateProfileActivity.this, new String[] {
                        "cmiajax/?", sBuilder.toString() }, null,
                        "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
            }

            
        }
		
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Branches key on the result code the picker returns, reading its extras for the chosen
        // values.
        switch (resultCode) {
        case birthRequestCode:// 201
            birthYear = data.getExtras().getString("myYear");
            birthMonth = data.getExtras().getString("myMonth");
            birthDay = data.getExtras().getString("myDay");
            birthdayView.setText(birthYear + "-" + birthMonth + "-" +birthDay);
            break;
        case cityRequestCode:// 202
            provinceName = data.getExtras().getString("pName");
            cityName = data.getExtras().getString("cName");
            provinceId = data.getExtras().getString("pId");
            cityId = data.getExtras().getString("cId");
            // Updating the label changes what hasChanges compares, so any place different from the
            // restored one counts as a change.
            locationView.setText(provinceName + " " + cityName);
            break;
        case incomeRequestCode:// 203
            incomeText = data.getExtras().getString("myIncome");
            incomeId = data.getExtras().getString("myIcId");
            incomeView.setText(incomeText);
            break;
        case universityRequestCode:// 206
            universityName = data.getExtras().getString("universityName");
            universityId = data.getExtras().getString("universityId");
            // The picked university name replaces the school text, which both save methods compare
            // with originalSchool.
            schoolInput.setText(universityName);
        default:
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    
    /**
     * Only nick, school, income and location text are compared, so gender or birthday edits alone
     * never trigger the discard prompt.
     */
    private boolean hasChanges() {
        String nickInputStr = nickInput.getText().toString();
        String schoolInputStr = schoolInput.getText().toString();
        String incomeTemp = incomeView.getText().toString();
        String locationTemp = locationView.getText().toString();
        return !nickInputStr.equals(originalNick)
                || !schoolInputStr.equals(originalSchool)
                || !incomeTemp.equals(originalIncome)
                || !locationTemp.equals(originalProvince+" "+originalCity);
    }

	private void confirmExit() {
        // With changes, the confirm dialog finishes the screen only when its handler gets message
        // 1; without changes the screen closes at once.
        if (hasChanges()) {
            AppUtils.showConfirmDialog(UpdateProfileActivity.this, "是否放弃当前修改？",
                    2, new Handler() {
                        
                        @Override
                        public void dispatchMessage(Message msg) {
                            switch (msg.what) {
                            case 1:
                                finish();
                                break;

                            default:
                                break;
                            }
                        }
                    });
        } else {
            finish();
        }
    
	}

    @Override
    public void onFileDownloaded(Object id, InputStream stream) throws IOException {
        
    }

    @Override
    public void onReponse(Object id, InputStream stream) throws IOException {
        // The whole body is read into a string using the platform default charset, and the request
        // is unregistered before the reply is routed.
        String temp = new String(CommonUtils.readBytes(stream));
        hs.removeRequest(id);
        Message msg = handler.obtainMessage();
        // A reply matching neither stored id still posts a message with what 0, which the handler
        // ignores.
        if(id.equals(profileRequestId)) {
            msg.what = 100;
            msg.obj = temp;
        } else if(id.equals(saveRequestId)) {
            msg.what = 300;
            msg.obj = temp;
        }
        // Posting through the handler moves reply handling onto the handler's thread, where the
        // views are updated.
        handler.sendMessage(msg);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key always goes through confirmExit and is consumed; other keys return false.
        if(keyCode==KeyEvent.KEYCODE_BACK) {
            confirmExit();
            return true;
        }
        return false;
    }
}
