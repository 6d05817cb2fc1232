/*
 * Shows the member's cart, or sends a guest to the log-in screen with a "cart" marker and closes.
 * A background thread fetches the cart rows for the encoded login name and posts the body to a
 * main-thread handler. The handler dismisses the progress dialog, parses the DATA array into list
 * rows and records the row count for the home badge.
 */
package com.zenravel;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.shopnum1.util.CustomAdapter;
import com.shopnum1.util.HttpConn;
import com.shopnum1.util.ViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 购物车
 */
public class CartActivity extends Activity {

	private Dialog pBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!HttpConn.isLogin) {
			// 未登录先去登录，登录后再回到购物车
			Intent intent = new Intent(getBaseContext(), UserLogin.class);
			intent.putExtra("cart", "cart");
			startActivity(intent);
			finish();
			return;
		}
		setContentView(R.layout.activity_cart);
		((ImageView) findViewById(R.id.iv_back))
				.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						finish();
					}
				});
		((TextView) findViewById(R.id.tv_title)).setText("购物车");

		// The dialog blocks touches outside it until the handler dismisses it, whether parsing
		// succeeds or fails.
		pBar = new Dialog(this, R.style.dialog);
		pBar.setContentView(R.layout.progress);
		pBar.setCanceledOnTouchOutside(false);
		pBar.show();
		getData();
	}

	private void getData() {
		new Thread() {
			public void run() {
				StringBuffer result = new HttpConn()
						.getArray("/api/shoppingcartget/?loginId="
								+ HttpConn.username + "&AppSign="
								+ HttpConn.AppSign);
				Message.obtain(handler, 1, result.toString()).sendToTarget();
			}
		}.start();
	}

	/**
	 * Created as a field on the main thread, so handleMessage runs there and may touch views; the
	 * message's what value is not checked.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			pBar.dismiss();
			List<JSONObject> goods = new ArrayList<JSONObject>();
			try {
				// An empty body from a failed request, or a reply without DATA, throws here, so
				// network and server errors both end in the toast with no list.
				JSONArray data = new JSONObject((String) msg.obj)
						.getJSONArray("DATA");
				for (int i = 0; i < data.length(); i++) {
					goods.add(data.getJSONObject(i));
				}
			} catch (JSONException e) {
				Toast.makeText(CartActivity.this, "获取数据失败",
						Toast.LENGTH_SHORT).show();
				return;
			}
			// Only reached after parsing succeeds, so a failure leaves the previous count in
			// place.
			HttpConn.cartNum = goods.size();
			((ListView) findViewById(R.id.listview))
					.setAdapter(new CustomAdapter<JSONObject>(
							CartActivity.this, goods, R.layout.item_cart) {

						@Override
						public void convert(ViewHolder holder, JSONObject t) {
							holder.setText(R.id.name, t.optString("Name"))
									.setText(R.id.price,
											"￥" + t.optString("BuyPrice"))
									.setText(R.id.num,
											"x" + t.optString("BuyNumber"));
						}
					});
		}
	};
}
