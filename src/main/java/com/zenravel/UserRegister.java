/*
 * Runs the account registration screen. The register button reads and format-checks the username
 * and password, then `exists()` asks the server on a worker thread whether the name is taken.
 * `handler` receives that answer as `what` 1 and, if the name is free, calls `register()`, which
 * sends the registration on a second worker thread. The outcome comes back as `what` 2. On success
 * the user is marked logged in through static `HttpConn` fields and default preferences, and the
 * screen finishes with result code 1. The `username` and `password` fields are set on the UI
 * thread and read later by both threads and the handler.
 */
package com.zenravel;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class UserRegister extends Activity {
	private Dialog pBar;
	private HttpConn httpget = new HttpConn();
	private String username, password;
	/**
	 * Each counter gates one toast (`time1` name taken, `time2` bad format, `time3` agreement
	 * unchecked); they are incremented and never reset here, so each toast appears at most once
	 * per activity instance.
	 */
	private int time1 = 0, time2 = 0, time3 = 0;
	/**
	 * Tracks whether the password field currently shows plain text; the eye icon flips it and
	 * swaps both the icon and the transformation method together.
	 */
	private Boolean showpassword = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_register);
		initLayout();
	}

	public void initLayout() {
		((LinearLayout) this.findViewById(R.id.back))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						UserRegister.this.finish();
					}
				});
		((TextView) this.findViewById(R.id.agree))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(getBaseContext(),
								UserAgree.class));
					}
				});
		((ImageView) this.findViewById(R.id.showpassword))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!showpassword) {
							showpassword = true;
							((ImageView) UserRegister.this
									.findViewById(R.id.showpassword))
									.setBackgroundResource(R.drawable.password_show1);
							((EditText) UserRegister.this
									.findViewById(R.id.pwd))
									.setTransformationMethod(HideReturnsTransformationMethod
											.getInstance());
						} else {
							showpassword = false;
							((ImageView) UserRegister.this
									.findViewById(R.id.showpassword))
									.setBackgroundResource(R.drawable.password_show);
							((EditText) UserRegister.this
									.findViewById(R.id.pwd))
									.setTransformationMethod(PasswordTransformationMethod
											.getInstance());
						}
					}
				});
		((EditText) this.findViewById(R.id.name))
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View view, boolean isFocused) {
						if (isFocused) {
							((ImageView) UserRegister.this
									.findViewById(R.id.username_icon))
									.setBackgroundResource(R.drawable.username1);
						} else {
							((ImageView) UserRegister.this
									.findViewById(R.id.username_icon))
									.setBackgroundResource(R.drawable.username);
						}
					}
				});
		((EditText) this.findViewById(R.id.pwd))
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View view, boolean isFocused) {
						if (isFocused) {
							((ImageView) UserRegister.this
									.findViewById(R.id.password_icon))
									.setBackgroundResource(R.drawable.password1);
						} else {
							((ImageView) UserRegister.this
									.findViewById(R.id.password_icon))
									.setBackgroundResource(R.drawable.password);
						}
					}
				});
		((Button) this.findViewById(R.id.register))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Stored in fields rather than locals because the worker threads and
						// handler case 2 read these same values later.
						username = ((EditText) UserRegister.this
								.findViewById(R.id.name)).getText().toString();
						password = ((EditText) UserRegister.this
								.findViewById(R.id.pwd)).getText().toString();
						// Format is checked before length: "abc12" passes `isPwd` but gets the
						// length toast, while "ab c" fails the format check and gets the format
						// toast only the first time.
						if (isName(username) && isPwd(password)) {
							if (password.length() < 6) {
								Toast.makeText(getApplicationContext(),
										"密码长度至少6位", Toast.LENGTH_SHORT).show();
							} else {
								exists();
							}
						} else if (time2 == 0) {
							Toast.makeText(getApplicationContext(),
									"用户名或密码格式不正确", Toast.LENGTH_SHORT).show();
							time2++;
						}
					}
				});
	}

	/**
	 * The no-argument `Handler` binds to the looper of the thread creating the activity, so
	 * `handleMessage` runs on the UI thread. For `what` 1, `obj` is the server's "return" string
	 * ("true" means the name is taken, "false" means it is free) or "" after a JSON error, which
	 * lands in the data-failure toast.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {
				if (msg.obj.equals("true")) {
					if (time1 == 0) {
						Toast.makeText(UserRegister.this, "用户已存在",
								Toast.LENGTH_SHORT).show();
						time1++;
					}
				} else if (msg.obj.equals("false")) {
					register();
				} else {
					Toast.makeText(UserRegister.this, "获取数据失败！",
							Toast.LENGTH_SHORT).show();
				}
			}
				break;
			case 2: {
				// Only the exact string "202" counts as success; anything else, including "" after
				// a JSON error, dismisses the dialog and shows the failure toast.
				if (msg.obj.equals("202")) {
					HttpConn.isLogin = true;
					// `username` keeps the URL-encoded form and `UserName` the raw text, e.g. "张"
					// is stored as "%E5%BC%A0" and "张" respectively.
					HttpConn.username = toUTF8(username);
					HttpConn.UserName = username;
					Toast.makeText(UserRegister.this, "注册成功",
							Toast.LENGTH_SHORT).show();
					SharedPreferences.Editor settings = PreferenceManager
							.getDefaultSharedPreferences(getApplicationContext())
							.edit();
					settings.putString("name", username);
					// Only the name and the login flag are persisted; any saved password is
					// dropped, and `commit()` writes synchronously before the screen closes.
					settings.remove("pwd");
					settings.putBoolean("islogin", true);
					settings.commit();
					pBar.dismiss();
					setResult(1, getIntent());
					UserRegister.this.finish();
				} else {
					pBar.dismiss();
					Toast.makeText(UserRegister.this, "注册失败",
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/** 验证用户名 **/
	public static boolean isName(String str) {
		// The `^` and `$` anchors make `find()` a whole-string match, and `+` rejects the empty
		// string; the class allows the CJK ideograph range plus ASCII letters, digits and
		// underscore.
		Pattern pattern = Pattern.compile("^[一-龥\\w]+$");
		Matcher matcher = pattern.matcher(str);
		return matcher.find();
	}

	/** 验证密码 **/
	public static boolean isPwd(String str) {
		// Narrower than `isName`: "abc_12" fails here because underscore and non-ASCII characters
		// are not allowed.
		Pattern pattern = Pattern.compile("^[A-Za-z0-9]+$");
		Matcher matcher = pattern.matcher(str);
		return matcher.find();
	}

	/** 查询用户是否存在 **/
	public void exists() {
		new Thread() {
			public void run() {
				String url = "/api/accountuserexist/?MemLoginID=" + toUTF8(username)
						+ "&AppSign=" + HttpConn.AppSign;
				try {
					StringBuffer result = httpget.getArray(url);
					Message msg = Message.obtain();
					// Only the "return" field is passed on; a malformed response becomes "", so
					// the handler still runs and shows the failure toast.
					msg.obj = new JSONObject(result.toString()).getString("return");
					msg.what = 1;
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
					Message.obtain(handler, 1, "").sendToTarget();
				}
			}
		}.start();
	}

	/** 注册 **/
	public void register() {
		CheckBox check = (CheckBox) this.findViewById(R.id.check);
		// The agreement checkbox must be ticked before any request is sent; otherwise only the
		// first attempt shows a reminder toast.
		if (check.isChecked()) {
			// A new dialog is built for each attempt; handler case 2 dismisses it on both success
			// and failure.
			pBar = new Dialog(UserRegister.this, R.style.dialog);
			pBar.setContentView(R.layout.progress);
			pBar.show();
			new Thread() {
				public void run() {
					// The password is appended unencoded; `isPwd` has already limited it to ASCII
					// letters and digits, which need no URL escaping.
					String url = "/api/accountregist/?Email=0&Mobile=0&MemLoginID="
							+ toUTF8(username) + "&Pwd=" + password + "&AppSign="
							+ HttpConn.AppSign;
					try {
						StringBuffer result = httpget.getArray(url);
						Log.i("fly", result.toString());
						Message msg = Message.obtain();
						msg.obj = new JSONObject(result.toString()).getString("return");
						msg.what = 2;
						handler.sendMessage(msg);
					} catch (JSONException e) {
						e.printStackTrace();
						Message.obtain(handler, 2, "").sendToTarget();
					}
				}
			}.start();
		} else if (time3 == 0) {
			Toast.makeText(UserRegister.this, "请阅读用户注册协议",
					Toast.LENGTH_SHORT).show();
			time3++;
		}
	}

	/** 编码转换 **/
	public static String toUTF8(String text) {
		// If encoding fails the method returns "", although UTF-8 is a charset every Java platform
		// must support.
		String name = "";
		try {
			name = URLEncoder.encode(text, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return name;
	}
}
