/*
 * First step of sign-up: it checks a phone number with an SMS code, then opens Register for the
 * rest of the details. Tapping get_yanzhen asks the server for a code and keeps the returned code
 * in the field code. It also disables the button and starts a 60-second CountDown thread, whose
 * ticks timeHandler turns into the button label. Tapping next compares the typed code with the
 * stored one and needs the agreement box to be checked. When Register returns result code 1, this
 * activity forwards that result and finishes.
 */
package com.zenravel;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.shopnum1.util.HttpConn;
import com.shopnum1.util.ThreadPoolTools;

import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterPhone extends Activity {

	private ExecutorService executor;
	private Dialog pBar;
	private Handler mHandler = new Handler();
	private EditText sms;
	private Button getYanZhen;
	/**
	 * Code returned by the server. It stays empty until a request succeeds, so any typed code
	 * fails to match before then.
	 */
	private String code = "";
	/**
	 * Set when a code is requested, so the number passed to Register is the one the code was sent
	 * to, even if the field changes afterwards.
	 */
	private String mPhone = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_regist);

		pBar = new Dialog(this, R.style.dialog);
		pBar.setContentView(R.layout.progress);
		pBar.setCanceledOnTouchOutside(false);

		initView();
	}

	private void initView() {
		((ImageView) findViewById(R.id.iv_back))
				.setOnClickListener(new View.OnClickListener() {

					public void onClick(View arg0) {
						finish();
					}
				});
		((TextView) findViewById(R.id.tv_title)).setText("注册");

		executor = ThreadPoolTools.getInstance().getSingleThreadExecutor();

		sms = (EditText) findViewById(R.id.et_sms);
		getYanZhen = (Button) findViewById(R.id.get_yanzhen);

		((Button) findViewById(R.id.next))
				.setOnClickListener(new View.OnClickListener() {

					public void onClick(View arg0) {

						String phone = ((EditText) findViewById(R.id.et_phone))
								.getText().toString().trim();
						String s = sms.getText().toString().trim();

						if (TextUtils.isEmpty(phone)) {
							Toast.makeText(RegisterPhone.this, "手机号不能为空",
									Toast.LENGTH_SHORT).show();
						} else if (("").equals(s)) {

							Toast.makeText(RegisterPhone.this, "验证码不能为空",
									Toast.LENGTH_SHORT).show();
						} else if (!s.equals(code)) {

							Toast.makeText(RegisterPhone.this, "验证码错误",
									Toast.LENGTH_SHORT).show();
						} else if (!((CheckBox) findViewById(R.id.check))
								.isChecked()) {
							Toast.makeText(RegisterPhone.this, "请先阅读用户注册协议",
									Toast.LENGTH_SHORT)
									.show();
						} else {

							Intent intent = new Intent(RegisterPhone.this,
									Register.class);
							// 传一个值过去
							intent.putExtra("userName", mPhone);
							// Request code 2 is shared with the agreement screen, and
							// onActivityResult tells them apart only by result code.
							startActivityForResult(intent, 2);
						}

					}
				});

		getYanZhen.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				final String phone = ((EditText) findViewById(R.id.et_phone))
						.getText().toString().trim();
				// Stored before the empty check, so an empty field also clears the number kept for
				// the next step.
				mPhone = phone;
				if (TextUtils.isEmpty(phone)) {
					Toast.makeText(RegisterPhone.this, "手机号不能为空",
							Toast.LENGTH_SHORT).show();
				} else {
					// Button stays disabled until the countdown reaches 0 or the request fails.
					getYanZhen.setFocusable(false);
					getYanZhen.setClickable(false);
					pBar.show();

					executor.execute(new Runnable() {

						public void run() {
							HttpConn httpConn = new HttpConn();
							final String result = httpConn
									.getData("GetSmsCode&P1=" + UserLogin.toUTF8(phone));
							mHandler.post(new Runnable() {

								public void run() {
									// Dismissed before parsing, so the dialog closes whatever the
									// reply is.
									pBar.dismiss();
									JSONObject jsonObject;
									try {
										jsonObject = new JSONObject(result);
										String state = jsonObject
												.optString("Stater");
										// "Stater" of "1" means success, and "result" then carries
										// the code. On any other state, "result" carries the
										// message that is shown to the user.
										if ("1".equals(state)) {
											code = new JSONObject(result)
													.optString("result");
											Toast.makeText(RegisterPhone.this,
													"验证码获取成功",
													Toast.LENGTH_SHORT).show();
											new Thread(new CountDown())
													.start();
										} else {
											getYanZhen.setFocusable(true);
											getYanZhen.setClickable(true);
											Toast.makeText(
													RegisterPhone.this,
													new JSONObject(result)
															.optString("result"),
													Toast.LENGTH_SHORT).show();
										}
									} catch (JSONException e) {
										// An unparsable reply re-enables the button without a
										// message.
										getYanZhen.setFocusable(true);
										getYanZhen.setClickable(true);
									}

								}
							});
						}

					});
				}

			}
		});

		((TextView) findViewById(R.id.agree))
				.setOnClickListener(new View.OnClickListener() {

					public void onClick(View arg0) {
						startActivityForResult(new Intent(RegisterPhone.this,
								UserAgree.class), 2);

					}
				});

	}

	/**
	 * Runs on its own thread and sends 61 messages, from 60 down to 0, about one second apart. It
	 * stops early once the activity is destroyed, so no further ticks reach the views.
	 */
	class CountDown implements Runnable {

		public void run() {
			int i = 60;
			while (i >= 0 && !isDestroyed()) {
				Message msg = Message.obtain();
				msg.obj = i;
				timeHandler.sendMessage(msg);
				SystemClock.sleep(1000);
				i--;
			}
		}

	}

	/**
	 * Runs on the main thread. A value of 42 shows "42s后再次获取"; at 0 the label resets and the
	 * button becomes usable again.
	 */
	private Handler timeHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			int time = (Integer) msg.obj;
			if (time == 0) {
				getYanZhen.setText("再次获取");
				getYanZhen.setFocusable(true);
				getYanZhen.setClickable(true);
			} else {
				getYanZhen.setText(time + "s后再次获取");
			}

		};
	};

	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result 1 comes from Register after a successful sign-up and is passed up to this
		// screen's caller with Register's intent.
		if (resultCode == 1) {
			RegisterPhone.this.setResult(1, data);
			RegisterPhone.this.finish();
		}
	}
}
