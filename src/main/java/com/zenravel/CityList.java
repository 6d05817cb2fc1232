/*
 * Lets the user pick an area from the server's list. A background thread calls the GetAreaList
 * method and posts the body back to the main thread, where showAreas parses its result array into
 * rows. Tapping a row stores the area name in HttpConn.cityName and returns result code 1 with the
 * area code in the "code" extra.
 */
package com.zenravel;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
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
 * 选择地区：返回结果码 1 和地区编码 code，地区名放在 HttpConn.cityName
 */
public class CityList extends Activity {

	private Dialog pBar;
	/**
	 * Created on the main thread, so the runnables posted from the fetch thread run there.
	 */
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.city_list);
		((ImageView) findViewById(R.id.iv_back))
				.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						finish();
					}
				});
		((TextView) findViewById(R.id.tv_title)).setText("选择地区");

		pBar = new Dialog(this, R.style.dialog);
		pBar.setContentView(R.layout.progress);
		pBar.setCanceledOnTouchOutside(false);
		pBar.show();

		new Thread() {
			public void run() {
				final String result = new HttpConn().getData("GetAreaList");
				mHandler.post(new Runnable() {

					public void run() {
						pBar.dismiss();
						showAreas(result);
					}
				});
			}
		}.start();
	}

	private void showAreas(String result) {
		final List<JSONObject> areas = new ArrayList<JSONObject>();
		try {
			// An empty body from a failed request throws here, which shows the toast and leaves
			// the list empty.
			JSONArray array = new JSONObject(result).getJSONArray("result");
			for (int i = 0; i < array.length(); i++) {
				areas.add(array.getJSONObject(i));
			}
		} catch (JSONException e) {
			Toast.makeText(this, "获取数据失败", Toast.LENGTH_SHORT).show();
			return;
		}
		ListView list = (ListView) findViewById(R.id.listview);
		list.setAdapter(new CustomAdapter<JSONObject>(this, areas,
				R.layout.city_item) {

			@Override
			public void convert(ViewHolder holder, JSONObject t) {
				holder.setText(R.id.city, t.optString("Name"));
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The list is final and is not changed after the adapter is set, so the clicked
				// position indexes the same row the adapter showed.
				JSONObject area = areas.get(position);
				HttpConn.cityName = area.optString("Name");
				Intent intent = new Intent();
				intent.putExtra("code", area.optString("Code"));
				setResult(1, intent);
				finish();
			}
		});
	}
}
