/*
 * Member centre for logged-in users; a guest is sent to log-in with a "person" marker and the
 * screen closes. initView shows the name and wires nine entries, pairing each view id with the
 * screen at the same index.
 */
package com.zenravel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.shopnum1.util.HttpConn;

/**
 * 会员中心
 */
public class MemberActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!HttpConn.isLogin) {
			// 未登录先去登录，登录后再回到会员中心
			Intent intent = new Intent(getBaseContext(), UserLogin.class);
			intent.putExtra("person", "person");
			startActivity(intent);
			finish();
			return;
		}
		setContentView(R.layout.activity_member);
		initView();
	}

	private void initView() {
		((ImageView) findViewById(R.id.iv_back))
				.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						finish();
					}
				});
		((TextView) findViewById(R.id.tv_title)).setText("会员中心");
		((TextView) findViewById(R.id.user_name)).setText(HttpConn.UserName);

		// ids and screens are parallel arrays and must keep the same length and order.
		int[] ids = { R.id.text1, R.id.text2, R.id.text3, R.id.text4,
				R.id.text5, R.id.text6, R.id.text7, R.id.text8, R.id.text9 };
		Class<?>[] screens = { BankCardActivity.class,
				WithdrawDepositActivity.class, ApplyDealRecord.class,
				ApplyDealRecord.class, ApplyDealRecord.class,
				CommissionActivity.class, BrowseHistoryActivity.class,
				HelpCenter.class, UserAbout.class };
		for (int i = 0; i < ids.length; i++) {
			final Intent intent = new Intent(this, screens[i]);
			// Indexes 2 to 4 all open ApplyDealRecord and differ only by type: index 2 sends 1 and
			// index 4 sends 3. Other entries send no type.
			if (i >= 2 && i <= 4) {
				// 交易记录 1，转账记录 2，提现记录 3
				intent.putExtra("type", i - 1);
			}
			((TextView) findViewById(ids[i]))
					.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							startActivity(intent);
						}
					});
		}
	}
}
