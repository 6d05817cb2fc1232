/*
 * Shows the signed-in user's browsing footprints as a pull-to-refresh list of product pictures and
 * names. onCreate builds the title bar and list in code, shows a progress dialog and starts
 * getData. getData's worker thread requests GetMyZj for HttpConn.username and hands the reply to
 * mHandler on the main thread. mHandler parses the result array into History rows. It creates the
 * adapter and click handler on the first batch and only refreshes the adapter after that. Tapping
 * a row opens ProductDetails with that product's guid, while pulling in either direction only ends
 * the refresh indicator.
 */
package com.zenravel;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.shopnum1.util.CustomAdapter;
import com.shopnum1.util.HttpConn;
import com.shopnum1.util.MyApplication;
import com.shopnum1.util.ViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 浏览历史
 */
public class BrowseHistoryActivity extends Activity implements PullToRefreshBase.OnRefreshListener2<ListView> {

	private LinearLayout historyLayout;
	private PullToRefreshListView mPullToRefreshListView;
	private Dialog pBar;
	/**
	 * Cleared once a reply holds fewer than size rows or none, marking that the end of the list
	 * was reached.
	 */
	private boolean isHasData = true;
	private int page = 1;// 页数
	private int size = 20;// 每页条数
	/**
	 * Created lazily on the first non-empty reply and shared with the adapter and the click
	 * listener, which both index into it.
	 */
	private List<History> history;
	private CustomAdapter<History> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.public_layout);
		pBar = new Dialog(this, R.style.dialog);
		pBar.setContentView(R.layout.progress);
		pBar.setCanceledOnTouchOutside(false);
		initView();
		// The dialog is shown before the request starts so that both mHandler branches can dismiss
		// it.
		pBar.show();
		getData();
	}

	/**
	 * 访问网络 得到浏览历史数据
	 */
	private void getData() {

		// The network call runs off the main thread, and only mHandler touches views.
		new Thread(new Runnable() {

			@Override
			public void run() {
				HttpConn httpConn = new HttpConn();
				String httpResult = httpConn.getData("GetMyZj&" + "P1="
						+ HttpConn.username);
				if (httpResult != null && !"".equals(httpResult)) {
					// what 1 carries the raw JSON text as obj, so it is parsed on the main thread.
					Message.obtain(mHandler, 1, httpResult).sendToTarget();
				} else {
					// A null or empty reply means no connection: the main thread closes the
					// progress dialog and says so.
					mHandler.sendEmptyMessage(0);
				}
			}
		}).start();
	}

	/**
	 * 构造数据
	 */
	private Handler mHandler = new Handler() {
		// The Handler is created with the activity on the main thread, so this runs there and may
		// update views; what 0 means failure and what 1 a reply to parse.
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 0) {
				pBar.dismiss();
				Toast.makeText(BrowseHistoryActivity.this, "网络异常，请重试", Toast.LENGTH_SHORT).show();
			}
			if (msg.what == 1) {
				pBar.dismiss();
				String result = (String) msg.obj;
				try {
					JSONObject jobj = new JSONObject(result);
					JSONArray jsonArr = jobj.optJSONArray("result");		
					// An empty array text means no rows at all, so nothing is added and loading is
					// marked finished.
					if (!"[]".equals(jsonArr.toString())) {
						// A short page ends the list: with size 20, a reply of 7 rows sets
						// isHasData false, while exactly 20 rows leaves it true.
						if (jsonArr.length() < size) {
							isHasData = false;
						}
						if (history == null) {
							history = new ArrayList<History>();
						}
						for (int i = 0; i < jsonArr.length(); i++) {
							String guid = jsonArr.optJSONObject(i).optString("ProductGuid");
							String name = jsonArr.optJSONObject(i).optString("Name");
							String picUrl = jsonArr.optJSONObject(i).optString("OriginalImge");
							history.add(new History(guid, name, picUrl));
						}
						// The adapter and click listener are set up only on the first batch; later
						// batches are appended to history and only notifyDataSetChanged is called.
						if (adapter == null) {
							adapter = new CustomAdapter<History>(
									BrowseHistoryActivity.this, history,
									R.layout.history_item) {

								@Override
								public void convert(ViewHolder holder, History t) {
									ImageLoader.getInstance().displayImage(
											t.picUrl,
											(ImageView) holder.getView(R.id.iv_pic),
											MyApplication.options);
									holder.setText(R.id.tv_name, t.name);
								}
							};
							mPullToRefreshListView.setAdapter(adapter);
							mPullToRefreshListView
									.setOnItemClickListener(new AdapterView.OnItemClickListener() {

										@Override
										public void onItemClick(
												AdapterView<?> parent,
												View view, int position, long id) {
											Intent intent = new Intent(
													getApplicationContext(),
													ProductDetails.class);
											// position runs one ahead of the history index, so
											// tapping position 1 opens history.get(0).
											intent.putExtra("guid",
													history.get(position - 1).Guid);
											startActivity(intent);
										}
									});
						} else {
							adapter.notifyDataSetChanged();
						}
					} else {
						isHasData = false;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// Malformed JSON only shows a toast, and the list keeps whatever rows it
					// already had.
					Toast.makeText(BrowseHistoryActivity.this, "获取数据失败", Toast.LENGTH_SHORT).show();
				}
			};
		}
	};

	private void initView() {
		historyLayout = (LinearLayout) findViewById(R.id.ll_public);
		// The shared public_layout container is emptied and rebuilt in code, with the title bar
		// first and the list below it.
		historyLayout.removeAllViews();

		View topTitle = View.inflate(this, R.layout.top_title, null);
		TextView tv_title = (TextView) topTitle.findViewById(R.id.tv_title);
		tv_title.setText("我的足迹");
		ImageView iv_back = (ImageView) topTitle.findViewById(R.id.iv_back);
		iv_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		historyLayout.addView(topTitle);

		mPullToRefreshListView = new PullToRefreshListView(
				BrowseHistoryActivity.this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		mPullToRefreshListView.setLayoutParams(params);
		mPullToRefreshListView.setDividerPadding(1);
		// BOTH lets the list be pulled from the top and the bottom, and each direction calls back
		// into this activity.
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		mPullToRefreshListView.setBackgroundResource(R.color.white);
		mPullToRefreshListView.setOnRefreshListener(this);
		historyLayout.addView(mPullToRefreshListView);
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// A pull only runs FinishRefresh, which ends the indicator; no request is made and the
		// rows stay as they are.
		new FinishRefresh().execute();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		new FinishRefresh().execute();
	}

	/**
	 * One footprint row: Guid is passed to ProductDetails, while name and picUrl fill
	 * history_item.
	 */
	class History {
		String Guid;
		String name;
		String picUrl;

		public History(String guid, String name, String picUrl) {
			super();
			this.Guid = guid;
			this.name = name;
			this.picUrl = picUrl;
		}
	}

	// 完成刷新
	private class FinishRefresh extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// onRefreshComplete runs on the main thread through onPostExecute, and since
			// doInBackground does nothing, this fires right after the pull.
			mPullToRefreshListView.onRefreshComplete();
		}
	}
}
