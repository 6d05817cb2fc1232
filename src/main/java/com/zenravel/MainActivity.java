/*
 * Home screen: restores a saved log-in when auto-login was chosen, then links the cart and member
 * screens and shows the cart count badge while logged in.
 */
package com.zenravel;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.shopnum1.util.HttpConn;

/**
 * 首页：购物车和会员中心的入口
 */
public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// 勾选了自动登录时恢复上次的登录状态
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		// Restores from the saved name alone, with no server call, and only when no session
		// already exists in this process.
		if (!HttpConn.isLogin && sp.getBoolean("autologin", false)) {
			String name = sp.getString("name", "");
			HttpConn.isLogin = true;
			HttpConn.username = UserLogin.toUTF8(name);
			HttpConn.UserName = name;
		}

		((TextView) findViewById(R.id.cart))
				.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						startActivity(new Intent(MainActivity.this,
								CartActivity.class));
					}
				});
		((TextView) findViewById(R.id.username))
				.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						startActivity(new Intent(MainActivity.this,
								MemberActivity.class));
					}
				});
	}

	@Override
	protected void onResume() {
		// Runs again on each return to this screen, so the badge picks up counts written meanwhile
		// by CartActivity or by a log-in.
		super.onResume();
		TextView num = (TextView) findViewById(R.id.num);
		if (HttpConn.isLogin) {
			num.setText(String.valueOf(HttpConn.cartNum));
			num.setVisibility(View.VISIBLE);
		} else {
			num.setVisibility(View.GONE);
		}
	}
}
