/*
 * Shows the service agreement text from the register_provision layout as its own screen, opened
 * from the agreement link on Register. It only sets the header title and a back button whose click
 * finishes the activity.
 */
package com.belvinix.activity.register;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belvinix.R;
import com.belvinix.activity.BaseActivity;

public class Provision extends BaseActivity{

	private ImageButton backButton;
	private TextView titleView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_provision);
		backButton = (ImageButton)findViewById(R.id.header_btn_left);
		titleView = (TextView)findViewById(R.id.header_text_center);
		backButton.setVisibility(View.VISIBLE);
		titleView.setText(getResources().getString(R.string.provision_title));
		backButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
	}
}
