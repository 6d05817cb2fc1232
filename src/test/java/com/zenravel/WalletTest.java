package com.zenravel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Bank card, withdrawal, account records and earnings. */
public class WalletTest extends ShopTestBase {

	@Test
	public void bankCardShowsTheBoundCard() {
		logIn("zhangsan");
		BankCardActivity card = open(BankCardActivity.class);
		waitFor(() -> text(card, R.id.card_name).length() > 0);
		assertEquals("中国工商银行", text(card, R.id.card_name));
		assertEquals("6222020200112233445", text(card, R.id.card_number));
		assertEquals("更换银行卡", text(card, R.id.bt_add_card));
	}

	@Test
	public void bindingACardShowsItOnTheCardScreen() {
		logIn("lisi");
		BankCardActivity card = open(BankCardActivity.class);
		waitFor(() -> card.findViewById(R.id.rl_card_info).getVisibility() == View.GONE);
		click(card, R.id.bt_add_card);
		assertEquals(AddBankCardActivity.class.getName(), started().getComponent().getClassName());
		AddBankCardActivity add = open(AddBankCardActivity.class);
		type(add, R.id.bank_name, "中国银行");
		type(add, R.id.user_name, "李 四");
		type(add, R.id.bank_number, "6217000011112222");
		click(add, R.id.bt_sure);
		waitFor(add::isFinishing);
		assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
		BankCardActivity after = open(BankCardActivity.class);
		waitFor(() -> text(after, R.id.card_name).length() > 0);
		assertEquals("中国银行", text(after, R.id.card_name));
		assertEquals("6217000011112222", text(after, R.id.card_number));
	}

	@Test
	public void bindingRefusesEmptyFieldsAndReportsAFailedRequest() {
		logIn("lisi");
		AddBankCardActivity add = open(AddBankCardActivity.class);
		click(add, R.id.bt_sure);
		assertEquals("银行名称不能为空", ShadowToast.getTextOfLatestToast());
		type(add, R.id.bank_name, "中国银行");
		click(add, R.id.bt_sure);
		assertEquals("开户姓名不能为空", ShadowToast.getTextOfLatestToast());
		type(add, R.id.user_name, "李四");
		click(add, R.id.bt_sure);
		assertEquals("银行卡号不能为空", ShadowToast.getTextOfLatestToast());
		type(add, R.id.bank_number, "6217000011112222");
		offline();
		click(add, R.id.bt_sure);
		waitForToast("网络异常，请重试");
	}

	@Test
	public void withdrawalLowersTheBalanceAndShowsInTheRecords() {
		logIn("zhangsan");
		WithdrawDepositActivity withdraw = open(WithdrawDepositActivity.class);
		waitFor(() -> text(withdraw, R.id.account_money).equals("账户余额￥100.00"));
		click(withdraw, R.id.rl_selector_band);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog cards = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertArrayEquals(new String[] { "6222020200112233445", "6217000099998888" },
				Arrays.stream(cards.getItems()).map(String::valueOf).toArray());
		cards.clickOnItem(1);
		assertEquals("6217000099998888", text(withdraw, R.id.tv_pay_method));
		type(withdraw, R.id.money, "30.555");
		assertEquals("30.55", text(withdraw, R.id.money));
		click(withdraw, R.id.bt_submit);
		waitFor(withdraw::isFinishing);
		assertEquals("提现申请成功，请等待处理结果", ShadowToast.getTextOfLatestToast());
		WithdrawDepositActivity after = open(WithdrawDepositActivity.class);
		waitFor(() -> text(after, R.id.account_money).equals("账户余额￥69.45"));
		ListView trades = records(1);
		assertEquals("-30.55", rows(trades, R.id.ap_item1).get(0));
		assertEquals("69.45", rows(trades, R.id.ap_item2).get(0));
		assertEquals("未确认", rows(records(3), R.id.ap_item4).get(0));
	}

	@Test
	public void withdrawalRefusesWhatTheAccountCannotPay() {
		logIn("lisi");
		WithdrawDepositActivity withdraw = open(WithdrawDepositActivity.class);
		waitFor(() -> text(withdraw, R.id.account_money).equals("账户余额￥0.00"));
		click(withdraw, R.id.rl_selector_band);
		waitForToast("请先绑定银行卡");
		click(withdraw, R.id.bt_submit);
		assertEquals("银行卡不能为空", ShadowToast.getTextOfLatestToast());
		type(withdraw, R.id.tv_pay_method, "6217000011112222");
		click(withdraw, R.id.bt_submit);
		assertEquals("提现金额不能为空", ShadowToast.getTextOfLatestToast());
		type(withdraw, R.id.money, "10");
		click(withdraw, R.id.bt_submit);
		assertEquals("可提现余额不足", ShadowToast.getTextOfLatestToast());
		type(withdraw, R.id.money, "0");
		click(withdraw, R.id.bt_submit);
		waitForToast("提现申请失败");
	}

	@Test
	public void walletScreensReportALostConnection() {
		logIn("zhangsan");
		offline();
		open(BankCardActivity.class);
		waitForToast("网络异常，请重试");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		ShadowToast.reset();
		WithdrawDepositActivity withdraw = open(WithdrawDepositActivity.class);
		waitForToast("网络异常，请重试");
		ShadowToast.reset();
		click(withdraw, R.id.rl_selector_band);
		waitForToast("网络异常，请重试");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		ShadowToast.reset();
		open(CommissionActivity.class);
		waitForToast("网络异常，请重试");
	}

	@Test
	public void recordsListTransfersAndSayWhenThereIsNoMore() {
		logIn("zhangsan");
		ListView list = records(2);
		assertEquals(Arrays.asList("lisi", "lisi"), rows(list, R.id.ap_item1));
		assertEquals(Arrays.asList("2026-09-10", "2026-05-02"), rows(list, R.id.ap_item3));
		assertEquals("已完成", rows(list, R.id.ap_item4).get(0));
		((ApplyDealRecord) list.getContext()).onPullUpToRefresh(null);
		assertEquals("当前已无更多数据", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void earningsShowThisMonthAndAllTime() {
		logIn("zhangsan");
		CommissionActivity earnings = open(CommissionActivity.class);
		waitFor(() -> text(earnings, R.id.tv_month_money).length() > 0);
		int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
		assertEquals(month + "月份分销收益", text(earnings, R.id.money_month));
		assertEquals("20.00", text(earnings, R.id.tv_month_money));
		assertEquals("120.00", text(earnings, R.id.tv_total_money));
		assertEquals("30.00", text(earnings, R.id.tv_month_market));
		assertEquals("75.00", text(earnings, R.id.tv_total_market));
	}

	/** The list of records of the given type, once it has loaded. */
	private static ListView records(int type) {
		ApplyDealRecord records = open(ApplyDealRecord.class, "type", type);
		ListView list = ((PullToRefreshListView) records.findViewById(R.id.ap_lv)).getRefreshableView();
		waitFor(() -> !rows(list, R.id.ap_item1).isEmpty());
		return list;
	}
}
