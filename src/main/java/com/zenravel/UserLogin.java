/*
 * Logs a member in from a name and password form, with links to password recovery and phone
 * registration. A login tap checks that both fields are filled, then a background thread calls the
 * account login API; on success it fetches the shopping cart, stores its item count in HttpConn,
 * and calls login to record the session. Failures go through the handler, which shows the error
 * toast on the main thread. login saves the name and the auto-login choice to default shared
 * preferences, opens the screen named by any cart or person extra, and finishes.
 */
package com.zenravel;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.shopnum1.util.HttpConn;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class UserLogin extends Activity {

	private HttpConn httpget = new HttpConn();

	/**
	 * Tracks whether the password field currently shows plain text; each tap on the eye icon flips
	 * it.
	 */
	private Boolean showpassword = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.user_login);
		this.initLayout();
	}

	/**
	 * Created during construction on the main thread, so the worker thread reports failures here
	 * and the toasts are shown from the UI thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message message) {
			switch (message.what) {
			// What 0 means the server rejected the credentials; what 1 means an empty response or
			// a JSON parse failure.
			case 0:
				Toast.makeText(UserLogin.this, "用户名或密码错误", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(UserLogin.this, "获取数据失败！", Toast.LENGTH_SHORT).show();
				break;
			}
			super.handleMessage(message);
		}
	};

	public void initLayout() {
		LinearLayout back = (LinearLayout) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		ImageView showpwd = (ImageView) findViewById(R.id.showpassword);
		showpwd.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				if (!showpassword) {
					showpassword = true;
					ImageView pass = (ImageView) findViewById(R.id.showpassword);
					pass.setBackgroundResource(R.drawable.password_show1);
					EditText pwd = (EditText) findViewById(R.id.pwd);
					// HideReturnsTransformationMethod shows the typed characters, and
					// PasswordTransformationMethod in the else branch masks them again.
					pwd.setTransformationMethod(HideReturnsTransformationMethod
							.getInstance());
				} else {
					showpassword = false;
					ImageView pass = (ImageView) findViewById(R.id.showpassword);
					pass.setBackgroundResource(R.drawable.password_show);
					EditText pwd = (EditText) findViewById(R.id.pwd);
					pwd.setTransformationMethod(PasswordTransformationMethod
							.getInstance());
				}
			}
		});

		TextView forget = (TextView) findViewById(R.id.forget);
		forget.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(UserLogin.this,ForgetPwdCodeActivity.class));
			}
		});

		LinearLayout register = (LinearLayout) findViewById(R.id.register);
		register.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Request code 0 is not checked: onActivityResult reacts only to the result code.
				startActivityForResult(new Intent(getBaseContext(),RegisterPhone.class),0);
			}
		});

		EditText name = (EditText) findViewById(R.id.name);
		name.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					ImageView nameicon = (ImageView) findViewById(R.id.username_icon);
					nameicon.setBackgroundResource(R.drawable.username1);
				} else {
					ImageView nameicon = (ImageView) findViewById(R.id.username_icon);
					nameicon.setBackgroundResource(R.drawable.username);
				}
			}
		});

		EditText pwd = (EditText) findViewById(R.id.pwd);
		pwd.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					ImageView nameicon = (ImageView) findViewById(R.id.password_icon);
					nameicon.setBackgroundResource(R.drawable.password1);
				} else {
					ImageView nameicon = (ImageView) findViewById(R.id.password_icon);
					nameicon.setBackgroundResource(R.drawable.password);
				}
			}
		});

		Button btn = (Button) findViewById(R.id.login);
		btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final String name = ((EditText) UserLogin.this
						.findViewById(R.id.name)).getText().toString();
				final String pwd = ((EditText) UserLogin.this
						.findViewById(R.id.pwd)).getText().toString();
				// Only empty strings are rejected, so a name of spaces still goes to the server.
				if(!name.equals("") && !pwd.equals("")){
					new Thread() {
						public void run() {
							Message message = Message.obtain();
							StringBuffer result = null;
							try {
								// Name and password are URL-encoded first so that characters such
								// as & or spaces in them cannot split the query string.
								result = httpget
										.getArray("/api/accountlogin/?MemLoginID="
												+ toUTF8(name)
												+ "&Pwd="
												+ toUTF8(pwd)
												+ "&AppSign="
												+ HttpConn.AppSign);
								if (result == null
										|| "".equals(result)
										|| "null".equals(result)) {
									message.what = 1;
									handler.sendMessage(message);
								} else {
									JSONObject jsonobj = new JSONObject(
											result.toString());
									// Only a return value of "202" counts as success; any other
									// value, including a missing one, which throws and lands in
									// the catch, gives an error toast.
									if ("202".equals(jsonobj
											.getString("return"))) {
										// 先获取购物车数量
										result = httpget
												.getArray("/api/shoppingcartget/?loginId="
														+ toUTF8(name)
														+ "&AppSign="
														+ HttpConn.AppSign);
										jsonobj = new JSONObject(
												result
														.toString());
										// The cart count is the length of the DATA array, so a
										// cart with three entries sets cartNum to 3; a missing
										// DATA array throws, and login is then never reached.
										HttpConn.cartNum = jsonobj.getJSONArray(
												"DATA").length();
										// 后获取登录信息
										login(name,pwd);
									} else {
										message.what = 0;
										handler.sendMessage(message);
									}
								}
							} catch (JSONException e) {
								message.what = 1;
								handler.sendMessage(message);
								e.printStackTrace();
							}
						}
					}.start();
				}else{
					Toast.makeText(getApplicationContext(), "请输入用户名和密码", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Runs on the worker thread that made the API calls, after the server accepted the
	 * credentials.
	 */
	public void login(String name, String pwd) {
		Log.i("fly",name);
		Editor editor = PreferenceManager.getDefaultSharedPreferences
		(getBaseContext()).edit();
		HttpConn.isLogin = true;
		// username keeps the URL-encoded form for later query strings, while UserName keeps the
		// name as typed.
		HttpConn.username = toUTF8(name);
		HttpConn.UserName = name;
		editor.putBoolean("islogin", true);
		editor.putString("name", name);
		// The password is never stored, and any earlier saved value is removed.
		editor.remove("pwd");
		CheckBox autologin = (CheckBox)findViewById(R.id.check);
		if(autologin.isChecked()){
			editor.putBoolean("autologin", true);
		}else{
			editor.putBoolean("autologin", false);
		}
		// All preference changes are written in one commit, before the next screen starts.
		editor.commit();
		// Both extras are checked independently, so an intent carrying both opens the cart and
		// then the member screen.
		if(getIntent().getStringExtra("cart") != null){
			startActivity(new Intent(getBaseContext(),CartActivity.class));
		}
		if(getIntent().getStringExtra("person") != null){
			startActivity(new Intent(getBaseContext(),MemberActivity.class));
		}
		UserLogin.this.finish();
	}

	/**
	 * Encodes with URLEncoder as UTF-8, so "a b&c" becomes "a+b%26c"; if the encoding throws, the
	 * empty string is returned.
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result code of 1 from the registration screen opens the member screen, whatever the
		// request code.
		if (resultCode == 1) {
			startActivity(new Intent(getApplicationContext(),
					MemberActivity.class));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onBackPressed() {
		// Starts the main screen before the default back handling finishes this one, so backing
		// out of login returns to the main activity.
		startActivity(new Intent(getBaseContext(),MainActivity.class));
		super.onBackPressed();
	}

}
