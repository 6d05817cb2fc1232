/*
 * Shows the coupons the current user can apply to an order and returns the one they tap to the
 * screen that opened it. onCreate must create the executor and run initView before getData,
 * because the request reads orderPrice, which initView takes from the launching intent. getData
 * fetches the list on a pooled background thread, then posts parsing and all UI work back to the
 * main thread through mHandler. couponData is shared between that parsing step and the item click
 * listener, which reads it by row position and finishes with result code 101.
 */
package com.zenravel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nhaarman.listviewanimations.swinginadapters.AnimationAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.AlphaInAnimationAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.ScaleInAnimationAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingLeftInAnimationAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingRightInAnimationAdapter;
import com.shopnum1.util.CustomAdapter;
import com.shopnum1.util.HttpConn;
import com.shopnum1.util.ViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;

public class CouponActivity extends Activity{
	private Handler mHandler=new Handler();
	private ExecutorService executor;
	private com.shopnum1.util.CustomAdapter<Coupon> mAdapter;
	private ListView mListView;
	/**
	 * Sent as the P2 parameter of the coupon request; set only in initView from the launching
	 * intent's "price" extra.
	 */
	private String orderPrice;
	/**
	 * Stays null until a non-empty response is parsed; the click listener indexes into it, so rows
	 * and list entries share positions.
	 */
	private List<Coupon> couponData;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.coupon);
        executor=Executors.newCachedThreadPool();
        initView();
        getData();
	}

	private void getData() {
		executor.execute(new Runnable() {
			
			@Override
			public void run() {
				// Runs off the main thread; the query carries the logged-in username as P1 and the
				// order price as P2.
				final String result=new HttpConn().getData("getmemberfavourticket&P1="+HttpConn.username+"&P2="+orderPrice);
				// mHandler was created on the main thread as a field initialiser, so this block
				// may touch views and show toasts.
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						try {
							// A null or empty response only shows a network-error toast; the list
							// and listener are left as they were.
							if(result==null||"".equals(result)){
								Toast.makeText(CouponActivity.this, "网络异常，请重试", Toast.LENGTH_SHORT).show();
								return;
							}
							JSONArray jsonArr=new JSONArray(result);
							// An empty array skips list setup and the listener entirely, leaving
							// an empty list with no message.
							if(!"[]".equals(jsonArr.toString())){//有优惠卷
								couponData=new ArrayList<Coupon>();
								// The opt getters return an empty string for a missing key, so
								// absent fields become "" instead of throwing.
								for(int i=0;i<jsonArr.length();i++){
									String code=jsonArr.optJSONObject(i).optString("FavourTicketCode");
									String price=jsonArr.optJSONObject(i).optString("FaceValue");
									String name=jsonArr.optJSONObject(i).optString("Name");
									String count=jsonArr.optJSONObject(i).optString("LimitTimes");
									couponData.add(new Coupon(code, name, price,count));
								}
								// The adapter is built and attached only the first time data
								// arrives.
								if(mAdapter==null){
									mAdapter=new CustomAdapter<CouponActivity.Coupon>(CouponActivity.this, couponData, R.layout.coupon_item) {
										@Override
										public void convert(ViewHolder holder, Coupon t) {
											// Example: name "A", price "10", count "2" gives
											// "A,金额:10,可使用次数:2", with labels for amount and
											// remaining uses.
											holder.setText(R.id.tv_item, t.name+",金额:"+t.price+",可使用次数:"+t.count);
										}
									};
									mListView.setAdapter(mAdapter);
								}else{
									mAdapter.notifyDataSetChanged();
								}
								mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

									@Override
									public void onItemClick(AdapterView<?> parent,
											View view, int position, long id) {
										Intent intent=new Intent();
										intent.putExtra("price", couponData.get(position).price);
										intent.putExtra("name", couponData.get(position).name);
										intent.putExtra("code", couponData.get(position).code);
										// The caller reads result code 101 and the "price", "name"
										// and "code" extras; finish then returns to it.
										setResult(101, intent);
										finish();
									}
								});
								
							}
						} catch (JSONException e) {
							// Malformed JSON is logged and reported with a "failed to load data"
							// toast.
							e.printStackTrace();
							Toast.makeText(CouponActivity.this, "获取数据失败", Toast.LENGTH_SHORT).show();
						}
					}
				});
				
			}
		});

	}
	View getItem(){
		TextView tv=new TextView(this);
		tv.setPadding(20, 20, 20, 20);
		tv.setTextSize(16);
		tv.setTextColor(getResources().getColor(R.color.black));
		tv.setId(16811537);
		return tv;
	}
	private void initView() {
		((ImageView)findViewById(R.id.iv_back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView)findViewById(R.id.tv_title)).setText("我的购物券");
		mListView=(ListView) findViewById(R.id.coupon_list);
		// The caller must start this screen with an extras bundle; getExtras() is dereferenced
		// directly.
		orderPrice=getIntent().getExtras().getString("price");
	}
	/**
	 * Holds one coupon's fields exactly as strings from the response, with no numeric parsing.
	 */
	class Coupon{
		String code;
		String name;
		String price;
		String count;
		public Coupon(String code, String name, String price,String count) {
			super();
			this.code = code;
			this.name = name;
			this.price = price;
			this.count=count;
		}
	}

	private void setAlphaAdapter() {
		AnimationAdapter animAdapter = new AlphaInAnimationAdapter(mAdapter);
		animAdapter.setAbsListView(mListView);
		mListView.setAdapter(animAdapter);
		
	}
	
	private void setLeftAdapter() {
		AnimationAdapter animAdapter = new SwingLeftInAnimationAdapter(mAdapter);
		animAdapter.setAbsListView(mListView);
		mListView.setAdapter(animAdapter);
	}
	
	private void setRightAdapter() {
		AnimationAdapter animAdapter = new SwingRightInAnimationAdapter(mAdapter);
		animAdapter.setAbsListView(mListView);
		mListView.setAdapter(animAdapter);
	}
	
	private void setBottomAdapter() {
		AnimationAdapter animAdapter = new SwingBottomInAnimationAdapter(mAdapter);
		animAdapter.setAbsListView(mListView);
		mListView.setAdapter(animAdapter);
	}
	
	private void setBottomRightAdapter() {
		AnimationAdapter animAdapter = new SwingBottomInAnimationAdapter(new SwingRightInAnimationAdapter(mAdapter));
		animAdapter.setAbsListView(mListView);
		mListView.setAdapter(animAdapter);
	}

	private void setScaleAdapter() {
		AnimationAdapter animAdapter = new ScaleInAnimationAdapter(mAdapter);
		animAdapter.setAbsListView(mListView);
		mListView.setAdapter(animAdapter);
	}
}
