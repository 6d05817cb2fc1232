/*
 * Collects a bank name, account holder name and card number, and binds them to the logged-in user
 * with one "BindBankCard" request made on a background thread. The worker posts the raw reply to
 * mHandler as message 1. On the UI thread the handler closes the progress dialog and reads the
 * "Stater" flag: "1" shows a success toast and closes the screen. Any other flag, an unparseable
 * body or an empty reply shows a failure or network toast instead.
 */
package com.zenravel;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.shopnum1.util.HttpConn;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加银行卡
 */
public class AddBankCardActivity extends Activity {

	private EditText bankName;
	private EditText userName;
	private EditText bankNumber;

	/**
	 * Modal progress dialog shown while the bind request runs; touches outside it do not dismiss
	 * it.
	 */
	private Dialog pBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_card);

		initView();
	}

	private void initView() {

		((ImageView) findViewById(R.id.iv_back))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
		((Button) findViewById(R.id.bt_cancel))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});

		pBar = new Dialog(this, R.style.dialog);
		pBar.setContentView(R.layout.progress);
		pBar.setCanceledOnTouchOutside(false);

		((Button) findViewById(R.id.bt_sure))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The three values are final so the anonymous Runnable can capture them,
						// and trimming makes whitespace-only input count as empty.
						final String BankName = bankName.getText().toString()
								.trim();
						final String name = userName.getText().toString()
								.trim();
						final String number = bankNumber.getText().toString()
								.trim();
						// Checks run in field order and only the first empty field is reported; if
						// both the holder name and the number are blank, only the holder-name
						// toast appears.
						if (TextUtils.isEmpty(BankName)) {
							Toast.makeText(AddBankCardActivity.this, "银行名称不能为空",
									Toast.LENGTH_SHORT).show();
						} else if (TextUtils.isEmpty(name)) {
							Toast.makeText(AddBankCardActivity.this, "开户姓名不能为空",
									Toast.LENGTH_SHORT).show();
						} else if (TextUtils.isEmpty(number)) {
							Toast.makeText(AddBankCardActivity.this, "银行卡号不能为空",
									Toast.LENGTH_SHORT).show();
						} else {
							pBar.show();
							new Thread(new Runnable() {

								@Override
								public void run() {
									// p1 is the static logged-in user name, p2 the card number, p3
									// the holder name and p4 the bank name.
									String result = new HttpConn().getData("BindBankCard&p1=" + HttpConn.username + "&p2=" + number + "&p3="
											+ name + "&p4=" + BankName);
									// The reply is posted back rather than handled here because
									// toasts and views must be used on the UI thread; a null reply
									// is passed through and handled there.
									Message.obtain(mHandler, 1, result).sendToTarget();
								}
							}).start();
						}
					}
				});

		((TextView) findViewById(R.id.tv_title)).setText("添加银行卡");

		// The click handler reads these fields only when tapped, and by then initView has already
		// assigned them.
		bankName = (EditText) findViewById(R.id.bank_name);
		userName = (EditText) findViewById(R.id.user_name);
		bankNumber = (EditText) findViewById(R.id.bank_number);

	}

	/**
	 * The Handler is created during construction on the main thread, so handleMessage runs on the
	 * UI thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				if (pBar != null && pBar.isShowing()) {
					pBar.dismiss();
				}
				String result = (String) msg.obj;
				if (result == null || "".equals(result)) {
					Toast.makeText(AddBankCardActivity.this, "网络异常，请重试", Toast.LENGTH_SHORT).show();
				} else {
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(result);
						// optString returns an empty string when the key is absent, so a missing
						// flag takes the failure branch.
						String flag = jsonObject.optString("Stater");
						if ("1".equals(flag)) {
							Toast.makeText(AddBankCardActivity.this, "绑定成功", Toast.LENGTH_SHORT).show();
							finish();
						} else {
							Toast.makeText(AddBankCardActivity.this, "绑定失败", Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(AddBankCardActivity.this, "绑定失败", Toast.LENGTH_SHORT).show();
					}

				}
			}
		}
	};
}
