/*
 * Shows the signed-in user's commission figures for the current month and in total. onCreate wires
 * the back button and title, shows a progress dialog, and then getData queries GetMySyTg for
 * HttpConn.username on a worker thread. The reply is posted through mHandler to the main thread.
 * There the dialog is closed and four labels and four amounts are filled from the result object.
 */
package com.zenravel;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.shopnum1.util.HttpConn;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 我的佣金页面
 */
public class CommissionActivity extends Activity {

	private Dialog pBar;
	/**
	 * Created on the main thread with the activity, so posted runnables run there and may touch
	 * views.
	 */
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.commission);
		// initView runs before the request so the back button works while the dialog is up.
		initView();
		pBar = new Dialog(this, R.style.dialog);
		pBar.setContentView(R.layout.progress);
		pBar.setCanceledOnTouchOutside(false);
		pBar.show();
		getData();
	}

	private void getData() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				HttpConn getHttp = new HttpConn();
				// result is final so the posted runnable can read it.
				final String result = getHttp.getData("GetMySyTg&"
						+ "P1=" + HttpConn.username);

				if (result != null && !"".equals(result)) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							try {
								// Checking isShowing keeps dismiss from running on a dialog that
								// is already closed.
								if (pBar != null && pBar.isShowing()) {
									pBar.dismiss();
								}

								// Calendar.MONTH counts from 0, so adding 1 gives the calendar
								// number: in January it yields 1 and the label reads 1月份分销收益.
								int month = Calendar.getInstance().get(
										Calendar.MONTH) + 1;

								JSONObject js = new JSONObject(result);
								// The amounts arrive as strings under month_tg, all_tg, month_xs
								// and all_xs and are shown unformatted.
								JSONObject jObj = js.optJSONObject("result");
								((TextView) findViewById(R.id.money_month))
										.setText(month + "月份分销收益");
								((TextView) findViewById(R.id.tv_month_money))
										.setText(jObj.optString("month_tg"));
								((TextView) findViewById(R.id.money_total))
										.setText("总分销收益");
								((TextView) findViewById(R.id.tv_total_money))
										.setText(jObj.optString("all_tg"));
								((TextView) findViewById(R.id.market_month))
										.setText(month + "月份销售提成");
								((TextView) findViewById(R.id.tv_month_market))
										.setText(jObj.optString("month_xs"));
								((TextView) findViewById(R.id.market_total))
										.setText("总销售提成");
								((TextView) findViewById(R.id.tv_total_market))
										.setText(jObj.optString("all_xs"));

							} catch (JSONException e) {
								// On a parse error the dialog is already closed and the labels
								// keep their layout text.
								e.printStackTrace();
							}
						}
					});
				} else {
					// An empty or null reply means no connection: close the dialog and say so.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							pBar.dismiss();
							Toast.makeText(CommissionActivity.this, "网络异常，请重试", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	}

	private void initView() {
		ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("我的收益");
	}
}
