/*
 * Runs the withdrawal screen. On create it shows a progress dialog and fetches the account
 * balance. Tapping the card row fetches the user's bound bank cards and offers them in a picker
 * that fills the card field. Submit checks the card, the amount and the loaded balance, then posts
 * the withdrawal request. Every request runs on a new thread and reports to `mHandler` by code: 0
 * for an empty response, 1 for the balance, 2 for the card list and 3 for the withdrawal result.
 */
package com.zenravel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.shopnum1.util.HttpConn;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 *  提现
 *
 */
public class WithdrawDepositActivity extends Activity{
	
	private EditText money;
	private EditText bandCard;
	/**
	 * Stays "" until a balance reply with `Stater` "1" arrives; submit treats "" as 0, so any
	 * positive amount is refused until the balance has loaded.
	 */
	private String balance = "";  //余额
	private Dialog pBar;
	private RelativeLayout selectrBandCard;
	
	private Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			if(msg.what==1) {
				//取消进度条
				if(pBar!=null&&pBar.isShowing()) {
					pBar.dismiss();
				}
				String result = (String) msg.obj;
				// An empty result returns silently here because `getMoney` already routes empty
				// responses to code 0.
				if (result == null || "".equals(result)) {
					return ;
				}
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(result);
					// Label and balance are updated only when `Stater` is "1"; any other value
					// leaves both unchanged.
					if("1".equals(jsonObject.optString("Stater"))) {
						((TextView) findViewById(R.id.account_money)).setText("账户余额￥"+jsonObject.optString("result"));
						balance = jsonObject.optString("result");
					}
				} catch (JSONException e) {
					Toast.makeText(WithdrawDepositActivity.this, "获取数据失败", Toast.LENGTH_SHORT).show();
				}
				
			} else if(msg.what==2) {
				//取消进度条
				if(pBar!=null&&pBar.isShowing()) {
					pBar.dismiss();
				}
				String result = (String) msg.obj;
				try {
					JSONObject jsonObject = new JSONObject(result);
					JSONArray jsonArr = jsonObject.optJSONArray("result");
					// An empty list serializes to exactly "[]", which is taken to mean that no
					// card is bound.
					if("[]".equals(jsonArr.toString())) {
						Toast.makeText(WithdrawDepositActivity.this, "请先绑定银行卡", Toast.LENGTH_SHORT).show();
					} else {
						// Card numbers keep the server's order, so the `which` index from the
						// picker maps straight back into this array.
						String[] cards = new String[jsonArr.length()];
						for (int i = 0; i < cards.length; i++) {
							cards[i] = jsonArr.optJSONObject(i).optString("BankAccountNumber");
						}
						showAlertDialog(cards);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(WithdrawDepositActivity.this, "获取数据失败", Toast.LENGTH_SHORT).show();
				}
			} else if(msg.what==3) {
				String result = (String) msg.obj;
				if (result == null || "".equals(result)) {
					Toast.makeText(WithdrawDepositActivity.this, "网络异常，请重试", Toast.LENGTH_SHORT).show();
					return ;
				}
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(result);
					if("1".equals(jsonObject.optString("Stater"))) {
						Toast.makeText(WithdrawDepositActivity.this, "提现申请成功，请等待处理结果",
								Toast.LENGTH_SHORT).show();
						// The screen closes only when the request is accepted; on failure it stays
						// open so the user can retry.
						finish();
					}else {
						Toast.makeText(WithdrawDepositActivity.this, "提现申请失败", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if(msg.what==0) {
				if(pBar!=null&&pBar.isShowing()) {
					pBar.dismiss();
				}
				Toast.makeText(WithdrawDepositActivity.this, "网络异常，请重试", Toast.LENGTH_SHORT).show();
			}
			
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.withdraw_deposit_activity);
		// A single non-cancelable progress dialog is shared by the balance and card requests;
		// every handler branch that can follow them dismisses it if it is showing.
		pBar = new Dialog(WithdrawDepositActivity.this, R.style.dialog);
		pBar.setContentView(R.layout.progress);
		pBar.setCanceledOnTouchOutside(false);
		initView();
		getMoney(); //获取账户余额
	}



    private void showAlertDialog(final String[] cards)
    {
		Dialog alertDialog = new AlertDialog.Builder(this)
				.setTitle("请选择银行卡")
				.setIcon(null)
				.setItems(cards, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						bandCard.setText(cards[which]);
					}
				})
				.create();
		alertDialog.show();  
    }
	
	private void initView() {
		((ImageView)findViewById(R.id.iv_back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView)findViewById(R.id.tv_title)).setText("提现");
		money = (EditText) findViewById(R.id.money);
		bandCard = (EditText) findViewById(R.id.tv_pay_method);
		// Normalizes the amount as it is typed: "12.345" has 3 digits after the point (6-1-2), so
		// it is cut to "12.34"; "." becomes "0." with the cursor at 2; "05" collapses to "0". Each
		// `setText` re-enters this callback, but the corrected text triggers none of the branches
		// again.
		money.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if(s.toString().contains(".")) {
					if(s.length() - 1 - s.toString().indexOf(".") > 2) {
						s = s.toString().subSequence(0, s.toString().indexOf(".")+3);  
						money.setText(s);  
						money.setSelection(s.length());  
					} 
				}  
				if(s.toString().trim().substring(0).equals(".")){  
					s = "0"+s;  
					money.setText(s);  
					money.setSelection(2);  
				}  
				if(s.toString().startsWith("0") && s.toString().trim().length()>1){  
					if(!s.toString().substring(1, 2).equals(".")){  
						money.setText(s.subSequence(0, 1));  
						money.setSelection(1);  
						return;  
					}  
				}  
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		selectrBandCard = (RelativeLayout) findViewById(R.id.rl_selector_band);
		selectrBandCard.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getBandCard();
			}
		});
		((Button) findViewById(R.id.bt_submit)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final String card = bandCard.getText().toString().trim();
				final String withMoney = money.getText().toString().trim();
				if(TextUtils.isEmpty(card)) {
					Toast.makeText(WithdrawDepositActivity.this, "银行卡不能为空", Toast.LENGTH_SHORT).show();
				} else if(TextUtils.isEmpty(withMoney)) {
					Toast.makeText(WithdrawDepositActivity.this, "提现金额不能为空", Toast.LENGTH_SHORT).show();
				} else if(Double.parseDouble("".equals(balance)?"0":balance) < Double.parseDouble(withMoney)){
					Toast.makeText(WithdrawDepositActivity.this, "可提现余额不足", Toast.LENGTH_SHORT).show();
				} else {//提交申请
					Runnable runnable = new Runnable() {
						@Override
						public void run() {
							// `p1` is the encoded username from `HttpConn`, `p2` the card, `p3`
							// the amount and `p4` empty; the raw result, even null, goes to code
							// 3, which handles an empty reply itself.
							String result = new HttpConn().getData("Withdrawals"  + "&"
									+ "p1" + "=" + HttpConn.username + "&" + "p2" + "=" + card + "&"
									+ "p3" +"="+ withMoney + "&"
									+ "p4" + "=" + "");
							Message.obtain(mHandler,3,result).sendToTarget();
						}
					};
					new Thread(runnable).start();
				}
			}
		});
	}
	
	/**
	 * 获取银行卡
	 */
	private void getBandCard() {
		pBar.show();
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				String result = new HttpConn().getData("GetMemBankAccountList" 
						+ "&" + "p1" + "=" + HttpConn.username);
				// An empty reply is reported as code 0, which dismisses the dialog and shows the
				// network toast instead of parsing.
				if (result == null || "".equals(result)) {
					mHandler.sendEmptyMessage(0);
					return ;
				}
				Message.obtain(mHandler,2,result).sendToTarget();
			}
		};
		new Thread(runnable).start();
	}
	
	/**
	 * 获取账户余额
	 */
	private void getMoney() {
		pBar.show();
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// The balance call also sends `AppSign` and uses an uppercase `P1` key, unlike the
				// card and withdrawal calls.
				String result = new HttpConn().getData("GetCurrentMoney"
						+ "&" + "AppSign" + "=" + HttpConn.AppSign + "&" + "P1" + "=" + HttpConn.username);
				if (result == null || "".equals(result)) {
					mHandler.sendEmptyMessage(0);
					return ;
				}
				Message.obtain(mHandler,1,result).sendToTarget();
			}
		};
		new Thread(runnable).start();
	}
}
