package com.zenravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Browse history, coupons, help, about and product details. */
public class ShopTest extends ShopTestBase {

	@Test
	public void historyListsProductsAndOpensOne() {
		logIn("zhangsan");
		BrowseHistoryActivity history = open(BrowseHistoryActivity.class);
		ListView list = ((PullToRefreshListView) ((LinearLayout) history.findViewById(R.id.ll_public))
				.getChildAt(1)).getRefreshableView();
		waitFor(() -> !rows(list, R.id.tv_name).isEmpty());
		assertEquals(Arrays.asList("西湖龙井茶 250g", "有机大米 5kg", "不锈钢保温杯"),
				rows(list, R.id.tv_name));
		list.performItemClick(null, 1, 0);
		Intent next = started();
		assertEquals(ProductDetails.class.getName(), next.getComponent().getClassName());
		assertEquals("6f1c2a3b-0002-4c5d-8e9f-000000000002", next.getStringExtra("guid"));
	}

	@Test
	public void couponsFitTheOrderPriceAndOneIsPicked() {
		logIn("zhangsan");
		CouponActivity coupons = open(CouponActivity.class, "price", "150");
		ListView list = coupons.findViewById(R.id.coupon_list);
		waitFor(() -> list.getAdapter() != null);
		assertEquals(Arrays.asList("满100减10,金额:10.00,可使用次数:2", "无门槛5元券,金额:5.00,可使用次数:1"),
				rows(list, R.id.tv_item));
		list.performItemClick(null, 0, 0);
		assertEquals(101, shadowOf(coupons).getResultCode());
		Intent picked = shadowOf(coupons).getResultIntent();
		assertEquals("YH001", picked.getStringExtra("code"));
		assertEquals("10.00", picked.getStringExtra("price"));
		assertTrue(coupons.isFinishing());
	}

	@Test
	public void historyAndCouponsReportALostConnection() {
		logIn("zhangsan");
		offline();
		open(BrowseHistoryActivity.class);
		waitForToast("网络异常，请重试");
		ShadowToast.reset();
		open(CouponActivity.class, "price", "150");
		waitForToast("网络异常，请重试");
	}

	@Test
	public void helpCentreLoadsItsPage() {
		HelpCenter help = open(HelpCenter.class);
		LinearLayout page = help.findViewById(R.id.ll_public);
		assertEquals("开店须知", text(help, R.id.tv_title));
		assertEquals("http://www.shop.example/appHelp.html",
				shadowOf((WebView) page.getChildAt(1)).getLastLoadedUrl());
	}

	@Test
	public void aboutMenuOpensEachShortcut() {
		UserAbout about = open(UserAbout.class);
		int[] entries = { R.id.menu1, R.id.menu2, R.id.menu3 };
		Class<?>[] screens = { MainActivity.class, CartActivity.class, MemberActivity.class };
		for (int i = 0; i < entries.length; i++) {
			click(about, R.id.more);
			PopupWindow menu = shadowOf(about.getApplication()).getLatestPopupWindow();
			assertTrue(menu.isShowing());
			assertTrue(menu.getContentView().findViewById(entries[i]).performClick());
			assertEquals(screens[i].getName(), started().getComponent().getClassName());
			assertTrue(!menu.isShowing());
		}
	}

	@Test
	public void productDetailsShowTheProduct() {
		ProductDetails product = open(ProductDetails.class, "guid", "6f1c2a3b-0002-4c5d-8e9f-000000000002");
		waitFor(() -> text(product, R.id.product_name).length() > 0);
		assertEquals("西湖龙井茶 250g", text(product, R.id.product_name));
		assertTrue(text(product, R.id.ShopPrice).contains("128.00"));
		assertTrue(text(product, R.id.MarketPrice).contains("168.00"));
	}
}
