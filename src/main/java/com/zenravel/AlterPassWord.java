/*
 * Lets a user set a new login password by typing it twice. The account name arrives in the
 * "userName" intent extra. When both entries are non-empty and equal, a background thread calls
 * the changepwd endpoint with the encoded name and password and posts the reply text to mHandler.
 * On the UI thread the handler toasts the server's "data" text; on "return" code "202" it also
 * opens UserLogin and closes this screen.
 */
package com.zenravel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.shopnum1.util.HttpConn;

import org.json.JSONException;
import org.json.JSONObject;

public class AlterPassWord extends Activity {

	private EditText newPwd1;
	private EditText newPwd2;

	private String userName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alter_pwd);
		
		// getExtras() is dereferenced directly, so the activity must be started with extras
		// carrying "userName".
		userName = getIntent().getExtras().getString("userName");

		initView();
	}

	private void initView() {
		newPwd1 = (EditText) findViewById(R.id.et_new_password);
		newPwd2 = (EditText) findViewById(R.id.et_new_pwd2);
		((TextView) findViewById(R.id.tv_title)).setText("修改登录密码");
		((RelativeLayout) findViewById(R.id.rl_back)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		((Button) findViewById(R.id.bt_sure)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// pwd1 is final because the worker thread reads it, while pwd2 is only used for
				// the match check.
				final String pwd1 = newPwd1.getText().toString().trim();
				String pwd2 = newPwd2.getText().toString().trim();
				if (TextUtils.isEmpty(pwd1) || TextUtils.isEmpty(pwd2)) {
					Toast.makeText(AlterPassWord.this, "密码不能为空", Toast.LENGTH_SHORT).show();
				} else {
					// The match is exact after trimming, so entries that differ only in leading or
					// trailing spaces count as equal.
					if (!pwd1.equals(pwd2)) {
						Toast.makeText(AlterPassWord.this, "两次输入密码不一致", Toast.LENGTH_SHORT).show();
					} else {
						new Thread() {
							@Override
							public void run() {
								// The object returned by getArray1 is turned into text with
								// toString so the handler can parse it as JSON.
								String result = new HttpConn().getArray1("/Api/FXlAPI/ForgetPwd.ashx?type=changepwd&memberloginid="+UserLogin.toUTF8(userName)+"&pwd="+UserLogin.toUTF8(pwd1)).toString();
								Message.obtain(mHandler, 1, result).sendToTarget();
							}
						}.start();
					}
				}
			}
		});
	}
	
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 1) {
				String result = (String) msg.obj;
				if (result == null || "".equals(result)) {
					Toast.makeText(AlterPassWord.this.getApplicationContext(), "网络连接异常，请重试", Toast.LENGTH_SHORT).show();
				} else {
					try {
						JSONObject jsonObject = new JSONObject(result);
						String state = jsonObject.optString("return");
						String errorInfo = jsonObject.optString("data");
						// The server's message is toasted for every parsed reply, whether or not
						// it succeeded; only code "202" leaves the screen.
						Toast.makeText(AlterPassWord.this, errorInfo, Toast.LENGTH_SHORT).show();
						if ("202".equals(state)) {
							startActivity(new Intent(AlterPassWord.this, UserLogin.class));
							finish();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};
	};

}
