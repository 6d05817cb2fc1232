/*
 * Shows the about screen from the user_about layout; its back button closes the activity and its
 * more button asks HttpConn to show a menu anchored to the screen's root view.
 */
package com.zenravel;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;

import com.shopnum1.util.HttpConn;

public class UserAbout extends Activity {
	
	private HttpConn httpget = new HttpConn();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.user_about);
		this.initLayout();
	}
	
	public void initLayout() {
		
		LinearLayout back = (LinearLayout)findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		LinearLayout more = (LinearLayout)findViewById(R.id.more);
		more.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The menu is anchored to the user_about view found at click time, so that id must
				// exist in the layout.
				httpget.showMenu(UserAbout.this,findViewById(R.id.user_about));
			}
		});
	}

}
