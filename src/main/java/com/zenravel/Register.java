/*
 * Second step of sign-up: it collects a nickname, a password typed twice and an area picked from
 * CityList, then registers the account for the phone number received in the "userName" extra. The
 * request runs on a shared single-thread executor, and its outcome is posted back to the main
 * thread through mHandler. A server return of "202" marks the user as logged in, both in
 * HttpConn's static fields and in the default SharedPreferences. It then hands result code 1 back
 * to the caller and closes.
 */
package com.zenravel;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.shopnum1.util.HttpConn;
import com.shopnum1.util.ThreadPoolTools;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class Register extends Activity {
	private TextView address;
	/**
	 * Set only in onActivityResult when the city picker returns result code 1, and registration is
	 * refused until then.
	 */
	private boolean chooseAddress = false;

	private ExecutorService executor;
	private Dialog pBar;
	private Handler mHandler = new Handler();
	/**
	 * Area code from the picker's "code" extra; it is appended to the request URL as is, without
	 * toUTF8.
	 */
	private String addressCode = "";
	/**
	 * Phone number passed in by RegisterPhone. It stays empty when no extras arrive, and it is
	 * sent as both Mobile and MemLoginID.
	 */
	private String userName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_regist_pwd);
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

		// Progress dialog shown while the request runs. Touching outside does not close it; only
		// the result callbacks dismiss it.
		pBar = new Dialog(this, R.style.dialog);
		pBar.setContentView(R.layout.progress);
		pBar.setCanceledOnTouchOutside(false);

		// 接收传过来的值
		Bundle extras = getIntent().getExtras();
		address = (TextView) findViewById(R.id.tv_address);
		address.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				// Request code 0. onActivityResult checks only the result code, not this value.
				startActivityForResult(new Intent(Register.this,
						CityList.class), 0);

			}
		});

		if (extras != null) {
			userName = extras.getString("userName");

		}

		// Requests share one worker thread, so repeated taps queue and run in click order.
		executor = ThreadPoolTools.getInstance().getSingleThreadExecutor();
		((Button) findViewById(R.id.regist))
				.setOnClickListener(new View.OnClickListener() {

					public void onClick(View arg0) {

						final String pwd1 = ((EditText) findViewById(R.id.et_pwd))
								.getText().toString().trim();
						final String pwd2 = ((EditText) findViewById(R.id.et_pwd2))
								.getText().toString().trim();
						final String name = ((EditText) findViewById(R.id.et_name))
								.getText().toString().trim();

						// Checks run in this order and only the first failure is shown. For
						// example, an empty nickname together with mismatched passwords shows just
						// the nickname message.
						if (TextUtils.isEmpty(name)) {
							Toast.makeText(Register.this, "请输入昵称",
									Toast.LENGTH_SHORT).show();
						} else if (TextUtils.isEmpty(pwd1)) {
							Toast.makeText(Register.this, "密码不能为空",
									Toast.LENGTH_SHORT).show();
						} else if (TextUtils.isEmpty(pwd2)) {
							Toast.makeText(Register.this, "密码不能为空",
									Toast.LENGTH_SHORT).show();
						} else if (!pwd1.equals(pwd2)) {
							Toast.makeText(Register.this, "两次输入密码不一致",
									Toast.LENGTH_SHORT).show();
						} else if (!chooseAddress) {
							Toast.makeText(Register.this, "请选择地址",
									Toast.LENGTH_SHORT).show();
						} else {
							pBar.show();
							// The network call must stay off the main thread. mHandler was created
							// on the main thread with the activity, so its posted runnables can
							// touch the views.
							executor.execute(new Runnable() {

								public void run() {
									HttpConn conn = new HttpConn();
									// Each user-typed value goes through toUTF8 so it fits in the
									// query string; Email is always sent as 0.
									final StringBuffer data = conn
											.getArray("/api/accountregist2/?Email=0"
													+ "&Mobile="
													+ toUTF8(userName)
													+ "&MemLoginID="
													+ toUTF8(userName)
													+ "&Pwd="
													+ toUTF8(pwd1)
													+ "&rName="
													+ toUTF8(name)
													+ "&AreaCode="
													+ addressCode
													+ "&AppSign="
													+ HttpConn.AppSign);
									try {
										JSONObject jsonObjectResult = new JSONObject(
												data.toString());
										// optString yields "" when "return" is missing, which
										// falls into the failure branch.
										final String result = jsonObjectResult
												.optString("return");

										mHandler.post(new Runnable() {

											public void run() {

												if ("202".equals(result)) {
													HttpConn.isLogin = true;
													// username keeps the URL-encoded form, while
													// UserName keeps the raw phone number.
													HttpConn.username = toUTF8(userName);
													HttpConn.NAME = name;
													HttpConn.UserName = userName;
													Toast.makeText(
															Register.this,
															"注册成功",
															Toast.LENGTH_SHORT)
															.show();

													// Saves the login name, drops any stored "pwd" and
													// sets "islogin". commit() writes synchronously
													// before the activity finishes.
													SharedPreferences.Editor editor = PreferenceManager
															.getDefaultSharedPreferences(
																	getApplicationContext())
															.edit();

													editor.putString("name",
															userName);
													editor.remove("pwd");
													editor.putBoolean(
															"islogin", true);
													editor.commit();

													pBar.dismiss();
													// Result code 1 is what
													// RegisterPhone.onActivityResult waits for; it
													// forwards the result and closes as well.
													Register.this
															.setResult(
																	1,
																	Register.this
																			.getIntent());
													Register.this.finish();
												} else {
													pBar.dismiss();
													Toast.makeText(Register.this,
															"注册失败",
															Toast.LENGTH_SHORT)
															.show();
												}
											}

										});

									} catch (JSONException e) {
										// A reply that is not valid JSON is reported with the same
										// failure toast on the main thread.
										e.printStackTrace();
										mHandler.post(new Runnable() {

											public void run() {
												pBar.dismiss();
												Toast.makeText(Register.this, "注册失败",
														Toast.LENGTH_SHORT).show();
											}
										});
									}
								}

							});
						}

					}

				});
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 1 from CityList counts; the city name is read from the static
		// HttpConn.cityName rather than from the intent.
		if (resultCode == 1) {
			chooseAddress = true;
			address.setText(HttpConn.cityName);
			addressCode = data.getStringExtra("code");
		}
	}

	/**
	 * URL-encodes with UTF-8 form encoding, so "a b" becomes "a+b" and non-ASCII characters become
	 * %XX bytes. If the encoding throws, it returns "".
	 */
	public static String toUTF8(String name) {

		String username = "";
		try {
			username = URLEncoder.encode(name, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return username;

	}
}
