/*
 * Dialog-style screen that lets the user pick either a location from province and city wheels or
 * an age, chosen by the "type" extra. onCreate wires the views and sets up the wheels for the
 * chosen type; it always fills cityBox with the work location list, whatever the type. Pressing OK
 * calls confirmSelection, which puts the selected city name and the positions of ageWheel and
 * cityBox into the result, with code 1100, before finishing. Cancel finishes without this class
 * setting a result.
 */
package com.belvinix.activity.question;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belvinix.R;
import com.belvinix.activity.BaseActivity;
import com.belvinix.service.http.ResponseListener;
import com.belvinix.util.CommonUtils;
import com.belvinix.util.RegionUtils;
import com.belvinix.widget.ArrayWheelAdapter;
import com.belvinix.widget.OnWheelChangedListener;
import com.belvinix.widget.WheelView;

import java.io.IOException;
import java.io.InputStream;

public class QuestionCallSelect extends BaseActivity
		implements View.OnClickListener, ResponseListener {

	protected TextView titleView;
	protected WheelView ageWheel;
	protected WheelView cityBox;
	protected WheelView provinceWheel;
	protected WheelView cityWheel;
	protected Button okButton;
	protected Button cancelButton;
	protected int userAge = 0;
	protected String userGender = "m";
	protected String selectType;
	/**
	 * Code that confirmSelection passes to setResult, so the caller matches on it rather than on
	 * RESULT_OK.
	 */
	protected int resultCode = 1100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.question_call_select_layer);
		Intent in = getIntent();
		selectType = in.getStringExtra("type");
		titleView = (TextView) findViewById(R.id.dialog_title);
		ageWheel = (WheelView) findViewById(R.id.age_box);
		cityBox = (WheelView) findViewById(R.id.city_box);
		provinceWheel = (WheelView) findViewById(R.id.province);
		cityWheel = (WheelView) findViewById(R.id.city);
		okButton = (Button) findViewById(R.id.btn_dialog_ok);
		cancelButton = (Button) findViewById(R.id.btn_dialog_cancel);
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		// Any other type leaves the optional wheels as the layout defines them.
		if ("city".equals(selectType)) {
			titleView.setText(getResources().getString(R.string.dialog_city_title));
			provinceWheel.setVisibility(View.VISIBLE);
			cityWheel.setVisibility(View.VISIBLE);
			setupLocationWheels();
		} else if ("age".equals(selectType)) {
			titleView.setText(getResources().getString(R.string.dialog_age_title));
			ageWheel.setVisibility(View.VISIBLE);
			setupAgeWheels();
		}
		userAge = CommonUtils.toInt(um.getCurrentUser().age);
		userGender = um.getCurrentUser().sex;
		ageWheel.setVisibleItems(5);
		ageWheel.setCyclic(true);
		String[] provinces = getResources().getStringArray(R.array.work_location_array);
		cityBox.setVisibleItems(5);
		cityBox.setCyclic(true);
		cityBox.setAdapter(new ArrayWheelAdapter<String>(provinces));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_dialog_ok :
				confirmSelection();
				finish();
				break;
			case R.id.btn_dialog_cancel :
				finish();
				break;
			default :
				break;
		}
	}

	/**
	 * The name is looked up by RegionUtils.getProvinceName from cityBox's position, and both wheel
	 * positions are returned alongside it.
	 */
	public void confirmSelection() {
		int ageId = ageWheel.getCurrentItem();
		int cityId = cityBox.getCurrentItem();
		String cityName = RegionUtils.getProvinceName(this, cityId);
		Intent backIntent = new Intent();
		backIntent.putExtra("selCity", cityName);
		backIntent.putExtra("selAgeId", ageId);
		backIntent.putExtra("selCityId", cityId);
		setResult(resultCode, backIntent);
	}

	/**
	 * Both ResponseListener callbacks ignore their input.
	 */
	@Override
	public void onReponse(Object tag, InputStream responseData)
			throws IOException {
	}

	@Override
	public void onFileDownloaded(Object tag, InputStream responseData)
			throws IOException {
	}

	/**
	 * cities[i] holds the city names for province i, loaded once up front. When the province wheel
	 * changes, the city wheel gets that province's list and returns to its first item. The first
	 * province's list is set directly at the end, so the city wheel is filled without waiting for
	 * a change event.
	 */
	public void setupLocationWheels() {
		final String[] provinces = getResources().getStringArray(R.array.work_location_array);
		provinceWheel.setVisibleItems(5);
		provinceWheel.setCyclic(true);
		provinceWheel.setAdapter(new ArrayWheelAdapter<String>(provinces));
		cityWheel.setVisibleItems(5);
		final String[][] cities = loadCityNames(buildCityResIds(provinces.length));
		provinceWheel.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				cityWheel.setAdapter(new ArrayWheelAdapter<String>(cities[newValue]));
				cityWheel.setCurrentItem(0);
			}
		});
		provinceWheel.setCurrentItem(0);
		cityWheel.setAdapter(new ArrayWheelAdapter<String>(cities[0]));
		cityWheel.setCurrentItem(0);
	}

	public void setupAgeWheels() {
	}

	/**
	 * Looks up one string-array resource id per province index; for example, count 3 gives ids for
	 * indexes 0, 1 and 2.
	 */
	private int[] buildCityResIds(int count) {
		int[] ids = new int[count];
		for (int i = 0; i < count; ++i) {
			ids[i] = RegionUtils.getCityArrayResId(i);
		}
		return ids;
	}

	/**
	 * Returns null for an empty id array; otherwise returns one string array per id, in the same
	 * order.
	 */
	private String[][] loadCityNames(int[] resIds) {
		if (resIds.length <= 0)
			return null;
		String[][] cities = new String[resIds.length][];
		Resources res = getResources();
		for (int i = 0; i < resIds.length; ++i) {
			cities[i] = res.getStringArray(resIds[i]);
		}
		return cities;
	}

}
