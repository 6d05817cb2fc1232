/*
 * Shows the user's bank card, or a button to add one. onResume reloads on every return to the
 * screen, including after AddBankCardActivity closes, by fetching the account list on a worker
 * thread. An empty reply sends message 0 for a network toast; otherwise message 1 carries the
 * JSON. The handler then shows either just the add button, or the first account's bank name and
 * number with the button relabelled to change card; both buttons open AddBankCardActivity.
 */
package com.zenravel;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.shopnum1.util.HttpConn;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的银行卡
 */
public class BankCardActivity extends Activity {

	private RelativeLayout cardInfo;
	private Button addCard;
	private Dialog pBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bank_card);

		initView();

		// The dialog is built in onCreate, before onResume, which is where getData first shows it.
		pBar = new Dialog(this, R.style.dialog);
		pBar.setContentView(R.layout.progress);
		pBar.setCanceledOnTouchOutside(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		getData();
	}

	private void getData() {
		pBar.show();
		new Thread(new Runnable() {

			@Override
			public void run() {
				String result = new HttpConn()
						.getData("GetMemBankAccountList&p1="
								+ HttpConn.username);
				// The empty-reply check is done on the worker thread, so message 1 always carries
				// non-empty text.
				if (result == null || "".equals(result)) {
					mHandler.sendEmptyMessage(0);
					return;
				}
				Message.obtain(mHandler, 1, result).sendToTarget();
			}
		}).start();
	}

	private void initView() {
		cardInfo = (RelativeLayout) findViewById(R.id.rl_card_info);

		((TextView) findViewById(R.id.tv_title)).setText("银行卡");
		((ImageView) findViewById(R.id.iv_back))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});

		addCard = (Button) findViewById(R.id.bt_add_card);
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				pBar.dismiss();
				Toast.makeText(BankCardActivity.this, "网络异常，请重试", Toast.LENGTH_SHORT).show();
			}
			if (msg.what == 1) {
				if (pBar != null && pBar.isShowing()) {
					pBar.dismiss();
				}
				String result = (String) msg.obj;
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(result);
					JSONArray jsonArr = jsonObject.optJSONArray("result");
					// An empty account list is detected by comparing the serialized array with
					// "[]".
					if ("[]".equals(jsonArr.toString())) {
						addCard.setVisibility(View.VISIBLE);
						cardInfo.setVisibility(View.GONE);
						// The listener is attached again on each load; both branches open the same
						// add screen.
						addCard.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								startActivity(new Intent(BankCardActivity.this,
										AddBankCardActivity.class));
							}
						});
					} else {
						// Only the first account in the array is displayed, even when the server
						// returns several.
						cardInfo.setVisibility(View.VISIBLE);
						addCard.setVisibility(View.VISIBLE);
						addCard.setText("更换银行卡");
						addCard.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								startActivity(new Intent(BankCardActivity.this,
										AddBankCardActivity.class));
							}
						});
						((TextView) findViewById(R.id.card_name)).setText(jsonArr.optJSONObject(0).optString("BankName"));
						((TextView) findViewById(R.id.card_number)).setText(jsonArr.optJSONObject(0).optString("BankAccountNumber"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(BankCardActivity.this, "获取数据失败", Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
}
