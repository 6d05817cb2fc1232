/*
 * Shows one of three paged record lists in a pull-to-refresh list, chosen by the "type" extra (1,
 * 2 or 3). onCreate picks the request prefix and column headers for that type, then loads page 1.
 * initData fetches a page on a new thread, and mHandler, on the UI thread, turns the "result" rows
 * into ApplyDealRecordDomain objects, appends them to data and refreshes the CustomAdapter.
 * Pulling down resets page, data and adapter and reloads; pulling up moves to the next page unless
 * the last page was already reached. The refresh callbacks and the handler share page, isLastOf,
 * data and adapter.
 */
package com.zenravel;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.shopnum1.util.CustomAdapter;
import com.shopnum1.util.HttpConn;
import com.shopnum1.util.ViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 交易记录
 */
public class ApplyDealRecord extends Activity implements
		PullToRefreshBase.OnRefreshListener2<ListView> {

	/**
	 * One list row of four display strings. The field names match type 1, but types 2 and 3 put
	 * other values into them, as mapped in the handler's switch.
	 */
	class ApplyDealRecordDomain {
		public String memo;
		public String operateMoney;
		public String lastOperateMoney;
		public String date;

		public ApplyDealRecordDomain(String memo, String operateMoney,
				String lastOperateMoney, String date) {
			this.memo = memo;
			this.operateMoney = operateMoney;
			this.lastOperateMoney = lastOperateMoney;
			this.date = date;
		}
	}

	/**
	 * Rows gathered across pages; null until the first successful page and replaced with a new
	 * list on pull-down.
	 */
	List<ApplyDealRecordDomain> data;

	private PullToRefreshListView mListView;
	private int page = 1;

	private CustomAdapter<ApplyDealRecordDomain> adapter = null;

	private Dialog pBar;

	private String url;
	/**
	 * Page size, sent as P3; a page with fewer rows than this is treated as the last one.
	 */
	private int size = 20;
	/**
	 * Set when a page comes back short, which blocks further page loads on pull-up until pull-down
	 * clears it.
	 */
	private boolean isLastOf = false;

	/**
	 * Limits the progress dialog to the first load; later loads rely on the list's own refresh
	 * indicator.
	 */
	private boolean isFirst = true;

	/**
	 * Stays -1 when no type is passed; then url stays null and the headers keep their layout text.
	 */
	private int type = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.apply_deal_record);
		// A NullPointerException from starting without extras is swallowed, leaving type at -1.
		try {
			type = getIntent().getExtras().getInt("type");
		} catch (NullPointerException e) {
		}

		if (type == 1) {
			// The prefix ends with "&P2=" so initData can append the page and "&P3=" plus the
			// size; page 2 with size 20 gives "...&P2=2&P3=20".
			url = "TransactionRecord&P1=" + HttpConn.username
					+ "&P2=";
			((TextView) findViewById(R.id.tv_title)).setText("交易记录");
			((TextView) findViewById(R.id.item1)).setText("变更金额");
			((TextView) findViewById(R.id.item2)).setText("变更后金额");
			((TextView) findViewById(R.id.item3)).setText("日期");
			((TextView) findViewById(R.id.item4)).setText("备注");
		} else if (type == 2) {
			url = "TransferRecord&P1=" + HttpConn.username
					+ "&P2=";
			((TextView) findViewById(R.id.tv_title)).setText("转账记录");
			((TextView) findViewById(R.id.item1)).setText("当前预存款");
			((TextView) findViewById(R.id.item2)).setText("变更金额");
			((TextView) findViewById(R.id.item3)).setText("操作日期");
			((TextView) findViewById(R.id.item4)).setText("操作状态");
		} else if (type == 3) {
			url = "WithdrawRecord&P1=" + HttpConn.username
					+ "&P2=";
			((TextView) findViewById(R.id.tv_title)).setText("提现记录");
			((TextView) findViewById(R.id.item1)).setText("收款会员名");
			((TextView) findViewById(R.id.item2)).setText("提现金额");
			((TextView) findViewById(R.id.item3)).setText("操作日期");
			((TextView) findViewById(R.id.item4)).setText("审核状态");
		}

		initView();

		pBar = new Dialog(ApplyDealRecord.this, R.style.dialog);
		pBar.setContentView(R.layout.progress);
		pBar.setCanceledOnTouchOutside(false);

		initData(page, size);
	}

	private void showData() {
		if (adapter == null) {
			// The adapter is bound to the current data list, so pull-down also clears adapter when
			// it replaces the list, forcing a new adapter over the new list.
			adapter = new CustomAdapter<ApplyDealRecordDomain>(
					this, data, R.layout.record_item) {

				@Override
				public void convert(
						ViewHolder holder,
						ApplyDealRecordDomain t) {
					// Only the text before the first space is shown as the date, with slashes
					// turned into dashes, so "1/2/3 4:5" becomes "1-2-3".
					holder.setText(R.id.ap_item1, t.operateMoney).setText(
							R.id.ap_item2, t.lastOperateMoney).setText(
							R.id.ap_item3, t.date.split(" ")[0].replace("/", "-")).setText(R.id.ap_item4, t.memo);
				}

			};
			mListView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	private void initData(final int page1, final int size1) {
		// The dialog is shown only once; isFirst is cleared right away so later page loads skip
		// it.
		if (isFirst) {
			pBar.show();
			isFirst = false;
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				String result = new HttpConn().getData(url + page1
						+ "&P3=" + size1);
				Message.obtain(mHandler, 1, result).sendToTarget();
			}
		}).start();
	}

	private void initView() {
		mListView = (PullToRefreshListView) findViewById(R.id.ap_lv);
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		mListView.setOnRefreshListener(this);
		((RelativeLayout) findViewById(R.id.rl_back))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						finish();
					}
				});
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				// The refresh indicator and dialog are closed for every message, including the
				// empty one posted by pull-up when no more data is left.
				mListView.onRefreshComplete();
				pBar.dismiss();
				String result = (String) msg.obj;
				try {
					// A null or empty reply, including that empty message, skips parsing and
					// leaves the list as it was.
					if (result != null && !"".equals(result)) {
						JSONObject jsonObject = new JSONObject(result);
						String state = jsonObject.optString("Stater");
						if ("1".equals(state)) {
							JSONArray jsonArr = jsonObject.optJSONArray("result");
							// With size 20, a page of 13 rows sets isLastOf, so later pull-ups
							// stop requesting.
							if (jsonArr.length() < size) {
								isLastOf = true;
							}
							if (data == null) {
								data = new ArrayList<ApplyDealRecordDomain>();
							}
							for (int i = 0; i < jsonArr.length(); i++) {
								String memo = "";
								String operateMoney = "";
								String lastOperateMoney = "";
								String date = "";
								// Type 2 puts Status in the memo column and MemberEnter in the
								// first column. Type 3 maps OperateStatus "0", "1" and "2" to
								// three status labels, and any other value leaves memo empty.
								switch (type) {
								case 1:
									memo = jsonArr.optJSONObject(i).optString("Memo");
									operateMoney = jsonArr.optJSONObject(i).optString("OperateMoney");
									lastOperateMoney = jsonArr.optJSONObject(i).optString("LastOperateMoney");
									date = jsonArr.optJSONObject(i).optString("Date");
									break;
								case 2:
									memo = jsonArr.optJSONObject(i).optString("Status");
									operateMoney = jsonArr.optJSONObject(i).optString("MemberEnter");
									lastOperateMoney = jsonArr.optJSONObject(i).optString("Money");
									date = jsonArr.optJSONObject(i).optString("CreateTime");
									break;
								case 3:
									String status = jsonArr.optJSONObject(i).optString("OperateStatus");
									if("0".equals(status)){
										memo = "未确认";
									}
									if("1".equals(status)){
										memo = "已完成";
									}
									if("2".equals(status)){
										memo = "处理中";
									}
									operateMoney = jsonArr.optJSONObject(i).optString("MemLoginID");
									lastOperateMoney = jsonArr.optJSONObject(i).optString("OperateMoney");
									date = jsonArr.optJSONObject(i).optString("Date");
									break;
								}
								
								data.add(new ApplyDealRecordDomain(memo,
										operateMoney, lastOperateMoney, date));
							}
							showData();
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

	@Override
	public void onPullDownToRefresh(
			PullToRefreshBase<ListView> refreshView) {
		// Restarts from page 1 and clears the end marker so paging can begin again.
		page = 1;
		isLastOf = false;
		data = new ArrayList<ApplyDealRecord.ApplyDealRecordDomain>();
		// Clearing adapter makes showData build a new adapter instead of notifying one bound to
		// the discarded list.
		adapter = null;
		new FinishRefresh().execute();
	}

	@Override
	public void onPullUpToRefresh(
			PullToRefreshBase<ListView> refreshView) {
		// The page number only advances while more data may exist.
		if (!isLastOf) {
			page += 1;
		} else {
			Toast.makeText(this, "当前已无更多数据", Toast.LENGTH_SHORT).show();
			// No request is made at the end of the list, so an empty message is posted just to
			// stop the refresh indicator through the handler.
			Message.obtain(mHandler, 1, "").sendToTarget();
		}
		new FinishRefresh().execute();
	}

	/**
	 * doInBackground only calls initData, which starts its own thread and reports through
	 * mHandler, so onPostExecute has nothing to do.
	 */
	private class FinishRefresh extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPostExecute(Void result) {
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			if (!isLastOf) {
				initData(page, size);
			}
			return null;
		}

	}

}
