/*
 * Password recovery step that checks an SMS code before opening AlterPassWord for the phone
 * number. Tapping "get code" disables the button, shows a progress dialog and sends the request on
 * the executor; the result is handled on the main thread via mHandler. On success the code from
 * the response is stored in code and a CountDown thread sends a message once a second to
 * timeHandler, which relabels the button and re-enables it at zero. Tapping "next" compares the
 * typed code with the stored one and passes mPhone, the number from the code request, onward.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.shopnum1.util.HttpConn;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPwdCodeActivity extends Activity {
	private ExecutorService executor;
	private Handler mHandler=new Handler();
	private EditText sms;
	/**
	 * Set only from the "result" field of a successful send response; the next button compares the
	 * typed code against it.
	 */
	private String code="";
	private Dialog pBar;
	/**
	 * The phone captured when the code was requested; this, not the field's text at "next" time,
	 * goes to AlterPassWord.
	 */
	private String mPhone="";
	private Button getCode;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.forget_pwd_code);
        pBar=new Dialog(this,R.style.dialog);
		pBar.setContentView(R.layout.progress);
		pBar.setCanceledOnTouchOutside(false);
        executor=Executors.newCachedThreadPool();
        initView();
	}
	private void initView() {
		((ImageView)findViewById(R.id.iv_back)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView)findViewById(R.id.tv_title)).setText("找回密码");
		sms=(EditText) findViewById(R.id.et_sms);
		getCode=(Button) findViewById(R.id.get_yanzhen);
		getCode.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final String phone=((EditText) findViewById(R.id.et_phone)).getText().toString().trim();
				mPhone=phone;
				if(TextUtils.isEmpty(phone)){
					Toast.makeText(ForgetPwdCodeActivity.this, "手机号不能为空", Toast.LENGTH_SHORT).show();
				}else{
					// Blocks repeat taps while a request or countdown runs; each failure path
					// below and the countdown's final tick re-enable it.
					getCode.setFocusable(false);
					getCode.setClickable(false);
					pBar.show();
					executor.execute(new Runnable() {
						
						@Override
						public void run() {
							// The phone is passed through UserLogin.toUTF8 before being appended
							// to the query.
							final String result=new HttpConn().getArray1("/Api/FXlAPI/ForgetPwd.ashx?type=sendsmscode&phone="+UserLogin.toUTF8(phone)).toString();
							mHandler.post(new Runnable() {
								
								@Override
								public void run() {
									pBar.dismiss();
									try {
										// A "state" of "1" means the SMS was sent; the response is
										// parsed a second time to read the code.
										if("1".equals(new JSONObject(result).optString("state"))){
											code=new JSONObject(result).optString("result");
											Toast.makeText(ForgetPwdCodeActivity.this, "验证码获取成功", Toast.LENGTH_SHORT).show();
											//获取成功后，开启倒计时
											new Thread(new CountDown()).start();
										}else{
											getCode.setFocusable(true);
											getCode.setClickable(true);
											Toast.makeText(ForgetPwdCodeActivity.this, "获取验证码失败", Toast.LENGTH_SHORT).show();
										}
									} catch (JSONException e) {
										// A response that is not valid JSON is handled like a
										// failed send: button re-enabled and failure toast.
										getCode.setFocusable(true);
										getCode.setClickable(true);
										Toast.makeText(ForgetPwdCodeActivity.this, "获取验证码失败", Toast.LENGTH_SHORT).show();
									}
								}
							});
							
						}
					});
				}
			}
		});
		((Button)findViewById(R.id.next)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String phone=((EditText) findViewById(R.id.et_phone)).getText().toString().trim();
				String s=sms.getText().toString().trim();
							if(TextUtils.isEmpty(phone)){
					Toast.makeText(ForgetPwdCodeActivity.this, "手机号不能为空", Toast.LENGTH_SHORT).show();
				}else if("".equals(s)){
					Toast.makeText(ForgetPwdCodeActivity.this, "验证码不能为空", Toast.LENGTH_SHORT).show();
				}else if(!s.equals(code)){
					Toast.makeText(ForgetPwdCodeActivity.this, "验证码错误", Toast.LENGTH_SHORT).show();
				}else{
					Intent intent=new Intent(ForgetPwdCodeActivity.this,AlterPassWord.class);
					intent.putExtra("userName",mPhone);
					startActivity(intent);
					finish();
				}
				
			}
		});
	}
	/**
	 * Created on the main thread, so handleMessage runs there and the background countdown can
	 * safely change the button.
	 */
	private Handler timeHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// msg.obj carries the boxed seconds remaining, sent by CountDown.
			int time=(Integer) msg.obj;
			if(time==0){
				getCode.setText("再次获取");
				getCode.setFocusable(true);
				getCode.setClickable(true);
			}else{
				getCode.setText(time+"s后再次获取");
			}
		}
	};
	class CountDown implements Runnable{

		@Override
		public void run() {
			// Sends 61 ticks from 60 down to 0, one second apart, e.g. 60 shows "60s后再次获取" and 0
			// restores the button; it stops early once the activity is destroyed.
			for(int i=60;i>=0&&!isDestroyed();i--){
				Message msg=Message.obtain();
				msg.obj=i;
				timeHandler.sendMessage(msg);
				SystemClock.sleep(1000);
			}
			
		}
		
	}
}
