/*
 * Robolectric tests for the start screen, member centre, cart and log-in, driven through
 * ShopTestBase helpers such as open, click, type and started. Each test sets up state, taps views,
 * then checks the next started intent, HttpConn's static fields or the latest toast.
 */
package com.zenravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.method.HideReturnsTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.shopnum1.util.HttpConn;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Start, member centre, cart and log-in. */
public class LoginTest extends ShopTestBase {

	@Test
	public void launcherRestoresTheSavedLogIn() {
		Application app = RuntimeEnvironment.getApplication();
		// Saving auto-login before the activity is built makes MainActivity's onCreate take the
		// restore branch.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("autologin", true).putString("name", "zhangsan").commit();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		MainActivity home = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		assertTrue(HttpConn.isLogin);
		// For this ASCII name, the encoded login name equals the plain one.
		assertEquals("zhangsan", HttpConn.username);
		// The badge is visible because onResume sees the isLogin flag that onCreate set.
		assertEquals(View.VISIBLE, home.findViewById(R.id.num).getVisibility());
		click(home, R.id.cart);
		assertEquals(CartActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void memberCentreOpensEachEntry() {
		logIn("zhangsan");
		MemberActivity centre = open(MemberActivity.class);
		assertEquals("zhangsan", text(centre, R.id.user_name));
		int[] entries = { R.id.text1, R.id.text2, R.id.text3, R.id.text4, R.id.text5,
				R.id.text6, R.id.text7, R.id.text8, R.id.text9 };
		Class<?>[] screens = { BankCardActivity.class, WithdrawDepositActivity.class,
				ApplyDealRecord.class, ApplyDealRecord.class, ApplyDealRecord.class,
				CommissionActivity.class, BrowseHistoryActivity.class, HelpCenter.class,
				UserAbout.class };
		// Expected type extras mirror MemberActivity: 1 to 3 for the three record entries, and 0,
		// the getIntExtra default, where no type is sent.
		int[] types = { 0, 0, 1, 2, 3, 0, 0, 0, 0 };
		for (int i = 0; i < entries.length; i++) {
			click(centre, entries[i]);
			Intent next = started();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			assertEquals(types[i], next.getIntExtra("type", 0));
		}
	}

	@Test
	public void guestIsSentToLogInFirst() {
		// Without a logIn call, both screens finish in onCreate; each started intent carries its
		// marker so log-in knows where to go next.
		assertTrue(open(MemberActivity.class).isFinishing());
		assertEquals("person", started().getStringExtra("person"));
		assertTrue(open(CartActivity.class).isFinishing());
		Intent next = started();
		assertEquals(UserLogin.class.getName(), next.getComponent().getClassName());
		assertEquals("cart", next.getStringExtra("cart"));
	}

	@Test
	public void cartListsTheMembersRows() {
		logIn("zhangsan");
		CartActivity cart = open(CartActivity.class);
		ListView list = cart.findViewById(R.id.listview);
		// The cart loads on a background thread, so the adapter appears only after the handler
		// runs.
		waitFor(() -> list.getAdapter() != null);
		assertEquals(Arrays.asList("有机大米 5kg", "不锈钢保温杯"), rows(list, R.id.name));
	}

	@Test
	public void logInGoesOnToTheMemberCentre() {
		UserLogin login = open(UserLogin.class, "person", "person");
		type(login, R.id.name, "zhangsan");
		type(login, R.id.pwd, "123456");
		click(login, R.id.showpassword);
		assertTrue(((EditText) login.findViewById(R.id.pwd)).getTransformationMethod()
				instanceof HideReturnsTransformationMethod);
		click(login, R.id.check);
		click(login, R.id.login);
		waitFor(login::isFinishing);
		assertTrue(HttpConn.isLogin);
		// Two matches the two cart rows that the cart test expects for this member.
		assertEquals(2, HttpConn.cartNum);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(login);
		assertTrue(prefs.getBoolean("autologin", false));
		// Auto-login keeps the name, but the test requires that the password is not stored.
		assertFalse(prefs.contains("pwd"));
		assertEquals(MemberActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void logInRefusesWhatItCannotCheck() {
		UserLogin login = open(UserLogin.class);
		click(login, R.id.login);
		// Empty fields are refused at once, so the toast is read without waiting; the
		// wrong-password and offline cases need the server round trip.
		assertEquals("请输入用户名和密码", ShadowToast.getTextOfLatestToast());
		type(login, R.id.name, "zhangsan");
		type(login, R.id.pwd, "wrong");
		click(login, R.id.login);
		waitForToast("用户名或密码错误");
		offline();
		click(login, R.id.login);
		// Offline, the request yields an empty body; the test expects this message with the
		// session still logged out.
		waitForToast("获取数据失败！");
		assertFalse(HttpConn.isLogin);
		login.onBackPressed();
		assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void registrationFromLogInEndsInTheMemberCentre() {
		UserLogin login = open(UserLogin.class);
		click(login, R.id.register);
		Intent request = shadowOf(login).getNextStartedActivityForResult().intent;
		assertEquals(RegisterPhone.class.getName(), request.getComponent().getClassName());
		// Result code 1 from registration is what leads log-in on to the member centre.
		shadowOf(login).receiveResult(request, 1, new Intent());
		assertEquals(MemberActivity.class.getName(), started().getComponent().getClassName());
	}
}
