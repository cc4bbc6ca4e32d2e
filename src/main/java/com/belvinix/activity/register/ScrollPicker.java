/*
 * Shows a dialog-style picker that chooses one kind of value, selected by the "type" extra: city,
 * birth date, income, university, an age range with a province, a time range, or a search age.
 * onCreate reads that extra, shows the matching wheels and calls the matching init method; the OK
 * button sends control to the matching submit method, which puts the choices into an Intent, sets
 * a result code for that type and finishes. For "age" with no stored range and a network
 * connection, the default ages come from a server request: onReponse passes the body to the
 * handler, which builds the wheels. An ACTION_UP touch beyond the window edges plus the touch slop
 * closes the picker.
 */
package com.belvinix.activity.register;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.TextView;

import com.belvinix.R;
import com.belvinix.service.AppServices;
import com.belvinix.service.http.ResponseListener;
import com.belvinix.service.http.RequestSender;
import com.belvinix.service.user.UserManager;
import com.belvinix.util.AppUtils;
import com.belvinix.util.NetworkUtil;
import com.belvinix.util.CommonUtils;
import com.belvinix.util.RegionUtils;
import com.belvinix.widget.ArrayWheelAdapter;
import com.belvinix.widget.OnWheelChangedListener;
import com.belvinix.widget.WheelView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ScrollPicker extends Activity implements View.OnClickListener,ResponseListener {
	private WheelView provinceWheel; //省
	private WheelView cityWheel; //市
	private WheelView incomeWheel; //月收入
	private WheelView yearWheel; //自己出生年
	private WheelView monthWheel; //自己出生月
	private WheelView dayWheel; //自己出生日
	private WheelView startAgeWheel; //选择的年龄区间的下限
	private WheelView endAgeWheel; //选择的年龄区间的上限
	private WheelView startHourWheel; //选择时间区间的下限，小时部分
	private WheelView startMinWheel; //选择时间区间的下限，分钟部分
	private WheelView endHourWheel; //选择时间区间的上限，小时部分
	private WheelView endMinWheel; //选择时间区间的上限，分钟部分
	private WheelView universityWheel; //选择大学滚轮
	private WheelView searchAgeWheel;//搜索里的年龄下限

	private String[] yearOptions; //自己出生年的选项
	private String[] dayOptions; //自己出生日的选项
	private String[] hourOptions; //选择时间的小时部分的选项
	/**
	 * Filled only in the "age" branch of onCreate: index i holds the age minAge + i, so index 0 is
	 * "18" and index 62 is "80".
	 */
	protected String[] startAges; //限定的最小年龄到最大年龄
	protected String[] endAges; //限定的最小年龄到最大年龄
	/**
	 * Used as wheel positions by subtracting minAge, so callers clamp the minimum to minAge before
	 * initAgePicker runs.
	 */
	protected int selectedMinAge; //默认的最小年龄
	protected int selectedMaxAge; //默认的最大年龄

	/**
	 * Read by both onCreate and onClick; a missing or unknown type shows no wheels, and OK then
	 * does nothing.
	 */
	private String pickerType; //记录选项控件的类型
	private String initialBirthYear; //记录自己出生年份的初值
	private String initialBirthMonth; //记录自己出生月份的初值
	private String initialBirthDay; //记录自己出生日的初值
	private String initialProvinceId; //记录所在省份的Id
	private String initialCityId; //记录所在城市的Id

	private int screenWidth;//屏幕宽度
	private int dialogWidth; //弹窗的宽度

	private Button okButton; //弹窗的确定按钮
	private Button cancelButton; //弹窗的取消按钮
	private TextView titleView; //弹窗的标题的控件

	/**
	 * Each picker type passes its own code to setResult in place of RESULT_OK, so the returned
	 * code tells the caller which kind of value came back.
	 */
	private final int birthResultCode = 201;//自己出生日期的回传码
	private final int cityResultCode = 202; //工作地点的回传码
	private final int incomeResultCode = 203; //月收入的回传码
	private final int ageResultCode = 204; //年龄区间的回传码
	private final int timeResultCode = 205; //时间区间的回传码
	private final int universityResultCode = 206; //大学的回传码
	private final int searchAgeResultCode=207;//搜索下限的回传码
	/**
	 * Must equal maxAge - minAge + 1 (80 - 18 + 1 = 63) so the loop that fills startAges and
	 * endAges fits the arrays exactly.
	 */
	protected int ageCount = 63; //可选的年龄区间的总数.
	protected int maxAge = 80; //可选的年龄上限
	protected int minAge = 18; //可选的年龄下限
	/**
	 * Working values written by the birth wheel listeners; birthDay also holds the day count of
	 * the currently selected month.
	 */
	private int birthYear = 0; //记录出生的年份
	private int birthMonth = 12; //记录出生的月份
	private int birthDay = 31; //记录出生的日份
	/**
	 * "--" stands for "no time chosen"; submitTime requires hour and minute to agree on it.
	 */
	private final String minuteOptions[] = {"00","30","--"};
	private final String monthOptions[] = {"1","2","3","4","5","6","7","8","9","10","11","12"};
	protected UserManager userManager;
	protected RequestSender requestSender;
	protected Object requestToken;
	protected Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_scroll_picker);
		context = this;
		titleView =(TextView)findViewById(R.id.dialog_title);
		cancelButton =(Button)findViewById(R.id.btn_dialog_cancel);
		okButton = (Button)findViewById(R.id.btn_dialog_ok);
		provinceWheel = (WheelView) findViewById(R.id.province);
		cityWheel = (WheelView) findViewById(R.id.city);
		incomeWheel = (WheelView) findViewById(R.id.income);
		yearWheel = (WheelView) findViewById(R.id.year);
		monthWheel = (WheelView) findViewById(R.id.month);
		dayWheel = (WheelView) findViewById(R.id.day);
		startAgeWheel = (WheelView) findViewById(R.id.startAge);
		endAgeWheel = (WheelView) findViewById(R.id.endAge);
		startHourWheel = (WheelView) findViewById(R.id.startHour);
		startMinWheel = (WheelView) findViewById(R.id.startMin);
		endHourWheel = (WheelView) findViewById(R.id.endHour);
		endMinWheel = (WheelView) findViewById(R.id.endMin);
		universityWheel = (WheelView)findViewById(R.id.university);
		searchAgeWheel = (WheelView)findViewById(R.id.searchAge);
		
		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		// The 100 px margin is applied only to the title width, which sizes the dialog
		// horizontally.
		dialogWidth = screenWidth - 100;
		titleView.setWidth(dialogWidth);
		userManager = AppServices.getInstance(getApplicationContext()).getUserManager();
		requestSender = AppServices.getInstance(getApplicationContext()).getRequestSender();
		pickerType = getIntent().getStringExtra("type");
		if("city".equals(pickerType)){
			titleView.setText(getResources().getString(R.string.dialog_city_title));
			provinceWheel.setVisibility(View.VISIBLE);
			cityWheel.setVisibility(View.VISIBLE);

			// Missing extras leave the ids null, and initCityPicker then falls back to the first
			// province and city.
			try{
				initialProvinceId = getIntent().getStringExtra("pId");
				initialCityId = getIntent().getStringExtra("cId");
			}catch(Exception e){
				;
			}
			initCityPicker();
		}else if("birth".equals(pickerType)){
			titleView.setText(getResources().getString(R.string.dialog_birth_title));
			yearWheel.setVisibility(View.VISIBLE);
			monthWheel.setVisibility(View.VISIBLE);
			dayWheel.setVisibility(View.VISIBLE);

			try{
				// A missing extra becomes "0", which initBirthPicker treats as "no stored value"
				// because no year, month or day option equals 0.
				initialBirthYear = getIntent().getStringExtra("myYear") == null ? "0" : getIntent().getStringExtra("myYear");
				initialBirthMonth = getIntent().getStringExtra("myMonth") == null ? "0" : getIntent().getStringExtra("myMonth");
				initialBirthDay = getIntent().getStringExtra("myDay") == null ? "0" : getIntent().getStringExtra("myDay");
			}catch(Exception e){
				;
			}

			initBirthPicker();
		}else if("income".equals(pickerType)){
			titleView.setText(getResources().getString(R.string.dialog_income_title));
			incomeWheel.setVisibility(View.VISIBLE);
			initIncomePicker();
		}else if("university".equals(pickerType)){
			titleView.setText(getResources().getString(R.string.dialog_university_title));
			universityWheel.setVisibility(View.VISIBLE);
			initUniversityPicker();
		}else if("age".equals(pickerType)){
			// Both wheels share the same 18–80 list; submitAge reorders the two picks if they are
			// reversed.
			startAges = new String[ageCount];
			endAges = new String[ageCount];
			int sort = 0;
			for (int i = minAge; i <=maxAge; i++) {
				startAges[sort] = String.valueOf(i);
				endAges[sort] = String.valueOf(i);
				sort++;
			}

			Intent intent = getIntent();

			//进入编辑模式时，将用户自己的最小年龄和最大年龄都设为profile里面已经有的值
			if(intent.hasExtra("startAge") && intent.hasExtra("endAge") ){
				selectedMinAge = CommonUtils.toInt(getIntent().getStringExtra("startAge"));
				selectedMaxAge = CommonUtils.toInt(getIntent().getStringExtra("endAge"));
				selectedMinAge = selectedMinAge < minAge ? minAge : selectedMinAge;
				titleView.setText(getResources().getString(R.string.dialog_call_title));
				startAgeWheel.setVisibility(View.VISIBLE);
				endAgeWheel.setVisibility(View.VISIBLE);
				provinceWheel.setVisibility(View.VISIBLE);
				initAgePicker();
			}else if(!NetworkUtil.isNetworkAvailable(context)){
				selectedMinAge = 18;
				selectedMaxAge = 80;
				selectedMinAge = selectedMinAge < minAge ? minAge : selectedMinAge;
				titleView.setText(getResources().getString(R.string.dialog_call_title));
				startAgeWheel.setVisibility(View.VISIBLE);
				endAgeWheel.setVisibility(View.VISIBLE);
				provinceWheel.setVisibility(View.VISIBLE);
				initAgePicker();
			}else{
				// Online with no saved range: the wheels stay hidden until the handler receives
				// the reply; requestToken is kept so onReponse can match the reply to this
				// request.
				String userId = userManager.getCurrentUser().uid;
				requestToken = requestSender.request(
						this,
						new String[] {
							"cmiajax/?",
							"mod=profile&func=get_default_age&uid=" + userId }, null,
							"REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
			}
		}else if("time".equals(pickerType)){
			// 25 entries: "00" to "09" are zero-padded, "10" to "23" follow, and index 24 is "--"
			// for "not set"; for example i = 5 gives "05".
			hourOptions = new String[25];
			for(int i=0; i<25; i++){
				if(i < 10){
					hourOptions[i] = "0" + String.valueOf(i);
				}else if(i >= 10 && i < 24){
					hourOptions[i] = String.valueOf(i);
				}else{
					hourOptions[i] = "--";
				}
			}
			titleView.setText(getResources().getString(R.string.dialog_time_title));
			startHourWheel.setVisibility(View.VISIBLE);
			startMinWheel.setVisibility(View.VISIBLE);
			endHourWheel.setVisibility(View.VISIBLE);
			endMinWheel.setVisibility(View.VISIBLE);
			initTimePicker();
		}else if("searchAge".equals(pickerType)){
			int index=0;
			// Without an "index" extra the wheel starts at position 0.
			if(getIntent().hasExtra("index")){
				index=getIntent().getIntExtra("index", 0);
			}
			
			titleView.setText(getResources().getString(R.string.dialog_searchage_title));
			searchAgeWheel.setVisibility(View.VISIBLE);
			searchAgeWheel.setTopLineStyle(1);
			initSearchAgePicker(index);
		}
		// Listeners are attached after every branch, so the buttons work even for an unknown type,
		// where OK does nothing and Cancel finishes.
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}

	/**
	 * Cancel finishes without calling setResult, so the caller receives the default cancelled
	 * result and no extras.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_dialog_ok:
			if("city".equals(pickerType)){
				submitCity();
			}else if("birth".equals(pickerType)){
				submitBirth();
			}else if("income".equals(pickerType)){
				submitIncome();
			}else if("age".equals(pickerType)){
				submitAge();
			}else if("time".equals(pickerType)){
				submitTime();
			}else if("university".equals(pickerType)){
				submitUniversity();
			}else if("searchAge".equals(pickerType)){
				submitSearchAge();
			}
			break;
		case R.id.btn_dialog_cancel:
			ScrollPicker.this.finish();
			break;
		}
	}

	/**
	 * 初始化当地居住地信息的控件
	 */
	public void initCityPicker() {

		// 设置地址控件
		String country[] = getResources().getStringArray(
				R.array.work_location_array); //读取价址
		provinceWheel.setVisibleItems(3);
		provinceWheel.setCyclic(true);
		provinceWheel.setAdapter(new ArrayWheelAdapter<String>(country));

		cityWheel.setVisibleItems(3);// 设置显示行
		// One city array per province, taken in the same order as the province list.
		int pCount = country.length;
		final int[] cityRes = buildCityIds(pCount);
		// Every province's cities are loaded up front, so the change listener only has to swap in
		// a preloaded array.
		final String[][] cities = loadCityArrays(cityRes);
		int tempPidIndex = 0; //pId 从0 开始递增排序
		if(initialProvinceId != null){
			// Maps the stored province id to its wheel position through RegionUtils; without an id
			// the first province is used.
			tempPidIndex = RegionUtils.getProvinceIndex(context, initialProvinceId);
		}
		int tempCidIndex = 0; //fit Province's children index, 0 default
		if(initialCityId != null){
			// The city position is looked up inside the province just found, so it is meaningful
			// only together with tempPidIndex.
			tempCidIndex = RegionUtils.getCityIndex(context, tempPidIndex, initialCityId);
		}

		// 添加change事件
		provinceWheel.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				cityWheel.setAdapter(new ArrayWheelAdapter<String>(
						cities[newValue])); //动态的设置city显示
				cityWheel.setCurrentItem(0); //0 indicate first city item. 
			}
		});

		provinceWheel.setCurrentItem(tempPidIndex);// 设置province初始值
		// The city adapter and position are set after the province, so the stored city survives
		// even if moving the province wheel fired the listener above, which resets the city to 0.
		cityWheel.setAdapter(new ArrayWheelAdapter<String>(cities[tempPidIndex])); //用tempPidIndex来选择初始的province
		cityWheel.setCurrentItem(tempCidIndex); //设置city初始值
	}

	/**
	 * 初始化自己出生日期控件
	 */
	public void initBirthPicker() {

		Calendar calendar =Calendar.getInstance(Locale.CHINA);
		Date myDate =new Date();
		calendar.setTime(myDate); //把当前时间赋给日历
		// If the current year is Y, the year options run from Y-99 to Y-18, which is 82 entries.
		int nowYear = calendar.get(Calendar.YEAR);
		int maxYear = nowYear-18;
		int minYear = nowYear-99;
		//将可用的最大年份与最小年份之间的数值保存
		yearOptions = new String[maxYear-minYear+1];
		int yearIndex = 0;
		// With no stored year the wheel opens at index 76, which is year minYear + 76 = Y-23; a
		// stored year outside the range also keeps this default.
		int defaultYear = 76;
		for(int i=minYear;i<=maxYear; i++){
			yearOptions[yearIndex] =String.valueOf(i);
			//用户设置过生日时，计算出对应年份在yearOptions中的位置
			if(i == Integer.parseInt(initialBirthYear) && Integer.parseInt(initialBirthYear)!=0){
				defaultYear = yearIndex;
			}
			yearIndex++;
		}
		yearWheel.setVisibleItems(3); //设置显示行
		yearWheel.setCyclic(true);
		yearWheel.setAdapter(new ArrayWheelAdapter<String>(yearOptions));
		yearWheel.setCurrentItem(defaultYear);
		
		int defaultMonth = 0;
		// Converts the stored month number to a wheel index: "3" gives index 2, while "0" matches
		// nothing and leaves January.
		for(int i =1; i<=12; i++){
			if(i == Integer.parseInt(initialBirthMonth)){
				defaultMonth = i-1;
			}
		}
		 monthWheel.setVisibleItems(3); //设置显示行
		 monthWheel.setCyclic(true);
		 monthWheel.setAdapter(new ArrayWheelAdapter<String>(monthOptions));
		 monthWheel.setCurrentItem(defaultMonth);

		// 有的年份只有29日，有的年份30日，有的年份31日
		int defaultDay = 0;
		// The first day list has as many entries as the initially selected month. It is rebuilt
		// when the year or month wheel changes.
		calendar.clear();
		// Calendar months are 0-based, so the month index is passed directly, and getActualMaximum
		// returns the real day count, for example 29 for February of a leap year.
		calendar.set(Integer.parseInt(yearOptions[defaultYear]), defaultMonth, 1);
		birthDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		dayOptions = new String[birthDay];
		for (int i = 1; i <= birthDay;i++) {
			dayOptions[i-1] = String.valueOf(i);
			// A stored day beyond the month's length, such as 31 in a 30-day month, matches
			// nothing and leaves day 1 selected.
			if(i == Integer.parseInt(initialBirthDay)){
				defaultDay = i-1;
			}
		}

		// 设置日控件
		dayWheel.setVisibleItems(3); //设置显示行
		dayWheel.setCyclic(true);
		dayWheel.setAdapter(new ArrayWheelAdapter<String>(dayOptions)); //day的初当地动态设定为birthDay规定的值
		dayWheel.setCurrentItem(defaultDay);

		// change事件,设置day响应年月滚轮动作
		yearWheel.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				birthYear = Integer.parseInt(yearOptions[yearWheel.getCurrentItem()])  ;
			}
		});

		// Recomputes the day count from the current year and month wheels and rebuilds the day
		// wheel, keeping the chosen day where the new month allows it.
		OnWheelChangedListener dayUpdater = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				birthYear = Integer.parseInt(yearOptions[yearWheel.getCurrentItem()]);
				birthMonth = Integer.parseInt(monthOptions[monthWheel.getCurrentItem()])  ;
				// Read before dayOptions is replaced, because the current position indexes the old
				// list.
				int tempDay = Integer.parseInt(dayOptions[dayWheel.getCurrentItem()]);
				if(birthMonth == 2){
					birthDay = 29;
					// Leap-year rule: divisible by 4 but not by 100, or divisible by 400; only
					// then does February keep 29 days.
					if((birthYear % 4) == 0 && (birthYear % 100) != 0 || birthYear % 400 == 0){
						;
					}else if(birthDay > 28){
						birthDay = 28; //非闰年2月为28天
					}
				}else{
					switch(birthMonth){
					case 1:
					case 3:
					case 5:
					case 7:
					case 8:
					case 10:
					case 12:
						birthDay = 31;
						break;
					case 4:
					case 6:
					case 9:
					case 11:
						birthDay = 30;
						break;
					default:
						break;
					}
				}

				dayOptions = new String[birthDay];
				for (int i = 1; i <= birthDay;i++) {
					dayOptions[i-1] = String.valueOf(i);
				}
				dayWheel.setAdapter(new ArrayWheelAdapter<String>(dayOptions));
				// Clamps the previous day to the new month and converts it to a 0-based position:
				// moving from January 31 to February in a non-leap year gives min(31, 28) - 1 =
				// 27, which is day 28.
				dayWheel.setCurrentItem(Math.min(tempDay, birthDay)-1);
			}
		};
		monthWheel.addChangingListener(dayUpdater);
		yearWheel.addChangingListener(dayUpdater);
	}
	
		/**
		 * A negative index is raised to 0 before it is used as the wheel position; the wheel does
		 * not wrap, so the list has firm ends.
		 */
		public void initSearchAgePicker(int index) {
			//index 判断是显示滚轮最小位置默认是按照index显示
			if(index<0){
				index=0;
			}
			String searchAge[] = getResources().getStringArray(
					R.array.search_age_filter);
			searchAgeWheel.setVisibleItems(3);
			searchAgeWheel.setCyclic(false);
			searchAgeWheel.setAdapter(new ArrayWheelAdapter<String>(searchAge));
			searchAgeWheel.setCurrentItem(index);
		
		}
		
	/**
	 * 初始化月收入的控件
	 */
	public void initIncomePicker() {

		String income[] = getResources().getStringArray(R.array.profile_income_array);
		// The income extra is matched against the array text; when it is missing or matches no
		// entry, the wheel opens at index 3.
		String salary = getIntent().getStringExtra("income");
		int cur = 3; //default value
		int i = 0;
		while(i<income.length){
			if(income[i].equals(salary)){
				cur = i;
				break;
			}
			i++;
		}

		incomeWheel.setVisibleItems(3);
		// Non-cyclic, so the lowest and highest income options stay at the ends of the wheel.
		incomeWheel.setCyclic(false);
		incomeWheel.setAdapter(new ArrayWheelAdapter<String>(income)); //读取设置

		incomeWheel.setCurrentItem(cur);// 设置income初始值
	}

	/**
	 * 初始化毕业大学的控件，默认指向第一个大学
	 */
	public void initUniversityPicker() {
		String[] universityString = getResources().getStringArray(R.array.profile_university_array);
		universityWheel.setVisibleItems(3);
		universityWheel.setCyclic(true);
		universityWheel.setAdapter(new ArrayWheelAdapter<String>(universityString));
		universityWheel.setCurrentItem(0);
	}

	/**
	 * 初始化时间区间选择控件
	 */
	public void initTimePicker() {
		startHourWheel.setVisibleItems(3); //设置显示行
		startHourWheel.setCyclic(false);
		startHourWheel.setAdapter(new ArrayWheelAdapter<String>(hourOptions));
		// Defaults are 08:00 to 20:00: start hour index 8 is "08", end hour index 20 is "20", and
		// minute index 0 is "00".
		startHourWheel.setCurrentItem(8);

		startMinWheel.setVisibleItems(3); //设置显示行
		startMinWheel.setCyclic(false);
		startMinWheel.setAdapter(new ArrayWheelAdapter<String>(minuteOptions));
		startMinWheel.setCurrentItem(0);

		endHourWheel.setVisibleItems(3); //设置显示行
		endHourWheel.setCyclic(false);
		endHourWheel.setAdapter(new ArrayWheelAdapter<String>(hourOptions));
		endHourWheel.setCurrentItem(20);

		endMinWheel.setVisibleItems(3); //设置显示行
		endMinWheel.setCyclic(false);
		endMinWheel.setAdapter(new ArrayWheelAdapter<String>(minuteOptions));
		endMinWheel.setCurrentItem(0);

	}

	/**
	 * 将所选的所在地信息传至profile
	 */
	public void submitCity() {
		// Names and ids are all looked up through RegionUtils from wheel positions, so both wheels
		// must use the same order as those lookups.
		int pIndex = provinceWheel.getCurrentItem();
		int cIndex = cityWheel.getCurrentItem();
		String pName = RegionUtils.getProvinceName(ScrollPicker.this, pIndex);
		String pId = RegionUtils.getProvinceId(ScrollPicker.this, pIndex);
		String cName = RegionUtils.getCityName(ScrollPicker.this, pIndex, cIndex, false);
		String cId = RegionUtils.getCityId(ScrollPicker.this, pIndex, cIndex);
		Intent backIntent = new Intent();
		backIntent.putExtra("pName", pName);
		backIntent.putExtra("cName", cName);
		backIntent.putExtra("pId", pId);
		backIntent.putExtra("cId", cId);
		ScrollPicker.this.setResult(cityResultCode, backIntent);
		ScrollPicker.this.finish();
	}
	/**
	 * 将所选的出生日期信息传至profile
	 */
	public void submitBirth(){
		String myYear = yearOptions[yearWheel.getCurrentItem()];
		String myMonth = monthOptions[monthWheel.getCurrentItem()];
		// Reads dayOptions as last rebuilt by dayUpdater, so the position always refers to the
		// current month's list.
		String myDay = dayOptions[dayWheel.getCurrentItem()];
		Intent backIntent = new Intent();
		backIntent.putExtra("myYear", myYear);
		backIntent.putExtra("myMonth", myMonth);
		backIntent.putExtra("myDay", myDay);
		ScrollPicker.this.setResult(birthResultCode, backIntent);
		ScrollPicker.this.finish();
	}

	/**
	 * 将选择的月收入信息传至profile
	 */
	public void submitIncome(){
		String[] income = getResources().getStringArray(R.array.profile_income_array);
		String myIncome =income[incomeWheel.getCurrentItem()];
		// The returned id is the 1-based position: the first income entry gives "1".
		// submitUniversity builds its id the same way.
		String myIcId = String.valueOf(incomeWheel.getCurrentItem()+1);
		Intent backIntent = new Intent();
		backIntent.putExtra("myIncome", myIncome);
		backIntent.putExtra("myIcId", myIcId);
		ScrollPicker.this.setResult(incomeResultCode, backIntent);
		ScrollPicker.this.finish();
	}

	/**
	 * 将选择的大学信息传至profile
	 */
	public void submitUniversity(){
		String[] university = getResources().getStringArray(R.array.profile_university_array);
		String universityName = university[universityWheel.getCurrentItem()];
		String universityId = String.valueOf(universityWheel.getCurrentItem()+1);
		Intent backIntent = new Intent();
		backIntent.putExtra("universityName",universityName);
		backIntent.putExtra("universityId", universityId);
		ScrollPicker.this.setResult(universityResultCode, backIntent);
		ScrollPicker.this.finish();
	}
	
	/**
	 * 将搜索页面上选择的年龄选项序号回传到搜索界面
	 */
	public void submitSearchAge(){
		Intent backIntent = new Intent();
		// Only the wheel position is returned, as an int; the receiver maps it back through the
		// same search_age_filter array.
		backIntent.putExtra("id",searchAgeWheel.getCurrentItem());
		
		ScrollPicker.this.setResult(searchAgeResultCode, backIntent);
		ScrollPicker.this.finish();
	}
	/**
	 * 将选择的时间区间信息传至profile
	 */
	public void submitTime(){
		String startHour = hourOptions[startHourWheel.getCurrentItem()];
		String startMin = minuteOptions[startMinWheel.getCurrentItem()];
		String endHour = hourOptions[endHourWheel.getCurrentItem()];
		String endMin = minuteOptions[endMinWheel.getCurrentItem()];
		// For each end of the range, hour and minute must both be "--" or both be set; for example
		// "09" with "--" shows a toast and leaves the picker open.
		if("--".equals(startHour) && !"--".equals(startMin)
				|| !"--".equals(startHour) && "--".equals(startMin)
				|| "--".equals(endHour) && !"--".equals(endMin)
				|| !"--".equals(endHour) && "--".equals(endMin)
		){
			AppUtils.showToast(context, "请选择正确的时间");
		}else{
			Intent backIntent = new Intent();
			backIntent.putExtra("startHour", startHour);
			backIntent.putExtra("startMin", startMin);
			backIntent.putExtra("endHour", endHour);
			backIntent.putExtra("endMin", endMin);
			setResult(timeResultCode, backIntent);
			ScrollPicker.this.finish();
		}
	}

	/**
	 * 根据省份序号得到对应城市数组的资源id
	 */
	private int[] buildCityIds(int cityCount) {
		// Index i is the province position, so cityIds[i] is the city array resource for province
		// i.
		int[] cityIds = new int[cityCount];
		for (int i = 0; i < cityCount; i++) {
			cityIds[i] = RegionUtils.getCityArrayResId(i);
		}
		return cityIds;
	}

	/**
	 * Load data from cityRes
	 */
	private String[][] loadCityArrays(final int[] cityRes){
		// An empty id list returns null; otherwise the result has one city string array per
		// resource id, in the same order.
		if (cityRes.length <= 0) {
			return null;
		}
		String[][] cityArrs = new String[cityRes.length][];
		Resources res = getResources();
		for (int i = 0; i < cityRes.length; i++) {
			cityArrs[i] = res.getStringArray(cityRes[i]);
		}

		return cityArrs;
	}


	public void initAgePicker() {

		String country[] = getResources().getStringArray(
				R.array.work_location_array);

		provinceWheel.setVisibleItems(3);
		provinceWheel.setCyclic(true);
		provinceWheel.setAdapter(new ArrayWheelAdapter<String>(country));
		//跳转是用户选择的地区在滚轮中的指数由pId确定
		String id =  getIntent().getStringExtra("pId");
		if (id != null && !id.equals("")) {
			int item = RegionUtils.getProvinceIndex(this, id);
			provinceWheel.setCurrentItem(item);
		} else {
			provinceWheel.setCurrentItem(0);
		}

		startAgeWheel.setVisibleItems(3); 
		startAgeWheel.setCyclic(false);
		startAgeWheel.setAdapter(new ArrayWheelAdapter<String>(startAges));
		// The position is the age minus minAge; for example age 25 gives position 25 - 18 = 7.
		startAgeWheel.setCurrentItem(selectedMinAge-minAge); //注意startAges[i]的i从0开始，所有current是选择的数字减掉最小年龄 

		endAgeWheel.setVisibleItems(3); 
		endAgeWheel.setCyclic(false);
		endAgeWheel.setAdapter(new ArrayWheelAdapter<String>(endAges));
		endAgeWheel.setCurrentItem(selectedMaxAge-minAge);
	}

	public void submitAge() {
		//获得用户选中的地区
		String pId = RegionUtils.getProvinceId(ScrollPicker.this, provinceWheel.getCurrentItem());
		String pName = RegionUtils.getProvinceName(ScrollPicker.this, provinceWheel.getCurrentItem());

		//获得用户选中的可联系年龄
		String startAge = startAges[startAgeWheel.getCurrentItem()];
		String endAge  = endAges[endAgeWheel.getCurrentItem()];

		Intent backIntent = new Intent();

		// Compared as numbers, then the strings are swapped, so picks of 40 and 30 return startAge
		// "30" and endAge "40".
		int startAgeInt = CommonUtils.toInt(startAge);
		int endAgeInt = CommonUtils.toInt(endAge);
		if(startAgeInt > endAgeInt){
			String temp = startAge;
			startAge = endAge;
			endAge = temp;
		}

		backIntent.putExtra("startAge", startAge);
		backIntent.putExtra("endAge", endAge);
		backIntent.putExtra("pName", pName);
		backIntent.putExtra("pId", pId);
		ScrollPicker.this.setResult(ageResultCode, backIntent);
		ScrollPicker.this.finish();
	}

	/**
	 * Fallback used when the server reply is not a success or cannot be parsed: positions 0 and
	 * 62, that is 18 to 80.
	 */
	private void showFullAgeRange() {
		selectedMinAge = minAge;
		selectedMaxAge = maxAge;
		titleView.setText(getResources().getString(R.string.dialog_call_title));
		startAgeWheel.setVisibility(View.VISIBLE);
		endAgeWheel.setVisibility(View.VISIBLE);
		provinceWheel.setVisibility(View.VISIBLE);
		initAgePicker();
	}

	/**
	 * Created on the main thread as the activity is built, so handleMessage runs on that thread
	 * and may update the wheels and title.
	 */
	protected Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			String str = msg.obj.toString();
			if (msg.what == 1) {
				try {
					JSONObject obj = new JSONObject(str);
					String retcode = obj.getString("retcode");
					String content = obj.getString("content");
					//默认的最小和最大年龄
					String data = obj.getString("data");

					// The age wheels are filled from this success response. Any other reply, or
					// malformed JSON, shows the wheels with the full age range instead.
					if (retcode.equals("1") && content.equals("CMI_AJAX_RET_CODE_SUCC")) {
						JSONObject jobj =  new  JSONObject(data);
						selectedMinAge  = jobj.getInt("least_age");
						selectedMaxAge  = jobj.getInt("biggest_age");
						// Only the minimum is clamped to minAge before it becomes a wheel
						// position.
						selectedMinAge  = selectedMinAge < minAge ? minAge : selectedMinAge;
						titleView.setText(getResources().getString(R.string.dialog_call_title));
						startAgeWheel.setVisibility(View.VISIBLE);
						endAgeWheel.setVisibility(View.VISIBLE);
						provinceWheel.setVisibility(View.VISIBLE);

						initAgePicker();
					} else {
						showFullAgeRange();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showFullAgeRange();
				}
			} else {
				// Any message code other than 1 only shows a toast, and the age wheels stay
				// hidden.
				AppUtils.showToast(ScrollPicker.this, "获取年龄结果失败");
			}
		}
	};

	@Override
	public void onReponse(Object token, InputStream inputStream) throws IOException {
		// The whole body is read into a String using the platform default charset before the token
		// is checked.
		String string = new String(CommonUtils.readBytes(inputStream));
		// Replies for other requests are ignored; the matching request is removed from the sender
		// before its body is posted to the handler.
		if (token.equals(requestToken)) {
			requestSender.removeRequest(token);
			Message msg = handler.obtainMessage();
			msg.what = 1;
			msg.obj = string;
			handler.sendMessage(msg);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Checked only on ACTION_UP, so a drag that starts inside and ends outside still closes
		// the picker, with no result set.
		if(event.getAction() == MotionEvent.ACTION_UP){
			if(isOutsideTouch(this,event)){
				this.finish();
			}
		}
		return super.onTouchEvent(event);
	}

	/*
	 * 点击对话框外部区域，对话框需要消失。什么是外部，1. 超出对话框区域 2.超出对话框区域几px（用户比较难点到的区域）属于外部区域。
	 */
	private boolean isOutsideTouch(Activity context,MotionEvent event) {
		// Coordinates are relative to this window, so points outside the dialog are negative or
		// larger than the decor view's size.
		int x = (int)event.getX();
		int y = (int)event.getY();
		int slop = ViewConfiguration.get(context).getScaledWindowTouchSlop();
		View decor = context.getWindow().getDecorView();
		//这里面就需要 各种条件判断去检测是不是 属于 外部区域了。 各种点击位置的测算。
		if(x < -slop || y < -slop
				|| x > (decor.getWidth()+slop)
				|| y > (decor.getHeight()+slop)){
			return true;
		}
		return false;
	}

}
