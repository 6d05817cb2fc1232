/*
 * Shows the registration agreement from layout resources; the back arrow closes it and the title
 * comes from a string resource.
 */
package com.zenravel;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 用户注册协议
 */
public class UserAgree extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_agree);
		((ImageView) findViewById(R.id.iv_back))
				.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						finish();
					}
				});
		((TextView) findViewById(R.id.tv_title)).setText(R.string.user_agree);
	}
}
