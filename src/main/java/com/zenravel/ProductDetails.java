/*
 * Shows one product, named by the "guid" extra. A background thread calls GetProductDetail with
 * that id. The posted runnable then dismisses the progress dialog and fills the name, prices and
 * picture from the result object.
 */
package com.zenravel;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.shopnum1.util.HttpConn;
import com.shopnum1.util.MyApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品详情
 */
public class ProductDetails extends Activity {

	private Dialog pBar;
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_details);
		((ImageView) findViewById(R.id.iv_back))
				.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						finish();
					}
				});
		((TextView) findViewById(R.id.tv_title)).setText("商品详情");

		pBar = new Dialog(this, R.style.dialog);
		pBar.setContentView(R.layout.progress);
		pBar.setCanceledOnTouchOutside(false);
		pBar.show();

		// Read before the thread starts; if the extra is absent, the call sends the text "null" as
		// P1.
		final String guid = getIntent().getStringExtra("guid");
		new Thread() {
			public void run() {
				final String result = new HttpConn()
						.getData("GetProductDetail&P1=" + guid);
				mHandler.post(new Runnable() {

					public void run() {
						pBar.dismiss();
						try {
							JSONObject json = new JSONObject(result);
							// Anything other than the string "1" in Stater, including a missing
							// field, counts as not found.
							if (!"1".equals(json.optString("Stater"))) {
								Toast.makeText(ProductDetails.this, "商品不存在",
										Toast.LENGTH_SHORT).show();
								return;
							}
							// getJSONObject throws when result is missing, which ends in the
							// failure toast just as an unparsable body does.
							JSONObject product = json.getJSONObject("result");
							((TextView) findViewById(R.id.product_name))
									.setText(product.optString("Name"));
							((TextView) findViewById(R.id.ShopPrice))
									.setText("￥" + product.optString("ShopPrice"));
							((TextView) findViewById(R.id.MarketPrice))
									.setText("市场价：￥"
											+ product.optString("MarketPrice"));
							// Uses the shared options, so a missing or failed picture shows the
							// placeholder image.
							ImageLoader.getInstance().displayImage(
									product.optString("OriginalImge"),
									(ImageView) findViewById(R.id.iv_pic),
									MyApplication.options);
						} catch (JSONException e) {
							Toast.makeText(ProductDetails.this, "获取数据失败",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}.start();
	}
}
