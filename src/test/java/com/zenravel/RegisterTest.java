/*
 * Tests both registration paths, by phone with an SMS code and by user name, plus the area picker
 * and the agreement screen. Most checks read the latest toast, the result code, HttpConn's static
 * fields or shared preferences, or ask the server directly whether the new account exists.
 */
package com.zenravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.shopnum1.util.HttpConn;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Registration by phone or by user name, the area list and the agreement. */
public class RegisterTest extends ShopTestBase {

	@Test
	public void phoneRegistrationChecksTheSmsCode() {
		RegisterPhone phone = open(RegisterPhone.class);
		type(phone, R.id.et_phone, "13700137000");
		click(phone, R.id.get_yanzhen);
		waitForToast("验证码获取成功");
		type(phone, R.id.et_sms, server.lastSms("13700137000"));
		// The check box is the agreement tick; next refuses to go on without it.
		click(phone, R.id.check);
		click(phone, R.id.next);
		ShadowActivity shadow = shadowOf(phone);
		Intent request = shadow.getNextStartedActivityForResult().intent;
		assertEquals(Register.class.getName(), request.getComponent().getClassName());
		assertEquals("13700137000", request.getStringExtra("userName"));
		// Register answering with code 1 makes RegisterPhone pass 1 on and finish.
		shadow.receiveResult(request, 1, request);
		assertEquals(1, shadow.getResultCode());
		assertTrue(phone.isFinishing());
	}

	@Test
	public void phoneRegistrationRefusesBadInput() {
		RegisterPhone phone = open(RegisterPhone.class);
		// Validation order: empty phone, already registered phone, empty code, wrong code, then an
		// unticked agreement, so the agreement is checked last.
		click(phone, R.id.get_yanzhen);
		assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
		type(phone, R.id.et_phone, "13800138000");
		click(phone, R.id.get_yanzhen);
		waitForToast("该手机号已注册");
		type(phone, R.id.et_phone, "13700137000");
		click(phone, R.id.next);
		assertEquals("验证码不能为空", ShadowToast.getTextOfLatestToast());
		click(phone, R.id.get_yanzhen);
		waitForToast("验证码获取成功");
		type(phone, R.id.et_sms, "abcdef");
		click(phone, R.id.next);
		assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
		type(phone, R.id.et_sms, server.lastSms("13700137000"));
		click(phone, R.id.next);
		assertEquals("请先阅读用户注册协议", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void areaListReturnsThePickedArea() {
		CityList cities = open(CityList.class);
		ListView list = cities.findViewById(R.id.listview);
		waitFor(() -> list.getAdapter() != null);
		// Row index 1 is Shanghai, with area code 310000 in the server's list.
		assertEquals("上海", rows(list, R.id.city).get(1));
		// The position argument 1 reaches onItemClick and picks areas.get(1).
		list.performItemClick(null, 1, 1);
		assertEquals(1, shadowOf(cities).getResultCode());
		assertEquals("310000", shadowOf(cities).getResultIntent().getStringExtra("code"));
		assertEquals("上海", HttpConn.cityName);
		assertTrue(cities.isFinishing());
	}

	@Test
	public void finishingRegistrationCreatesTheMember() {
		Register register = open(Register.class, "userName", "13700137000");
		click(register, R.id.tv_address);
		Intent request = shadowOf(register).getNextStartedActivityForResult().intent;
		assertEquals(CityList.class.getName(), request.getComponent().getClassName());
		// The picker is not run here, so the test writes the name it would have stored before
		// handing back the result.
		HttpConn.cityName = "上海";
		shadowOf(register).receiveResult(request, 1, new Intent().putExtra("code", "310000"));
		// Register shows HttpConn.cityName in the address field when the result arrives.
		assertEquals("上海", text(register, R.id.tv_address));
		type(register, R.id.et_name, "小明");
		type(register, R.id.et_pwd, "abc+12&3");
		type(register, R.id.et_pwd2, "abc+12&3");
		click(register, R.id.regist);
		waitFor(register::isFinishing);
		assertEquals(1, shadowOf(register).getResultCode());
		assertEquals("小明", HttpConn.NAME);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(register).contains("pwd"));
		// Logging in directly with the encoded password proves the account exists; the test looks
		// for "202" in the reply.
		assertTrue(new HttpConn().getArray("/api/accountlogin/?MemLoginID=13700137000&Pwd="
				+ UserLogin.toUTF8("abc+12&3")).toString().contains("202"));
	}

	@Test
	public void finishingRegistrationRefusesBadInput() {
		Register register = open(Register.class, "userName", "13700137000");
		click(register, R.id.regist);
		// Each tap fixes one field, so the toasts show the check order: nickname, password, match,
		// address, then the server call.
		assertEquals("请输入昵称", ShadowToast.getTextOfLatestToast());
		type(register, R.id.et_name, "小明");
		type(register, R.id.et_pwd, "abc123");
		click(register, R.id.regist);
		// Only the first password is filled, and an empty confirmation still gives the
		// empty-password message.
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
		type(register, R.id.et_pwd2, "abc124");
		click(register, R.id.regist);
		assertEquals("两次输入密码不一致", ShadowToast.getTextOfLatestToast());
		type(register, R.id.et_pwd2, "abc123");
		click(register, R.id.regist);
		assertEquals("请选择地址", ShadowToast.getTextOfLatestToast());
		click(register, R.id.tv_address);
		Intent request = shadowOf(register).getNextStartedActivityForResult().intent;
		shadowOf(register).receiveResult(request, 1, new Intent().putExtra("code", "310000"));
		offline();
		click(register, R.id.regist);
		waitForToast("注册失败");
		// After the failed request, the progress dialog must be dismissed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void userNameRegistrationLogsTheMemberIn() {
		UserRegister register = open(UserRegister.class);
		type(register, R.id.name, "wangwu");
		type(register, R.id.pwd, "abc123");
		click(register, R.id.check);
		click(register, R.id.register);
		waitFor(register::isFinishing);
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
		assertEquals(1, shadowOf(register).getResultCode());
		assertTrue(HttpConn.isLogin);
		// The log-in name is saved for auto-login; the password is not.
		assertEquals("wangwu", PreferenceManager.getDefaultSharedPreferences(
				RuntimeEnvironment.getApplication()).getString("name", ""));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(register).contains("pwd"));
		// The server's user-exists call must report true for the new name.
		assertTrue(new HttpConn().getArray("/api/accountuserexist/?MemLoginID=wangwu")
				.toString().contains("true"));
	}

	@Test
	public void userNameRegistrationRefusesBadInput() {
		UserRegister register = open(UserRegister.class);
		type(register, R.id.name, "wangwu");
		type(register, R.id.pwd, "abc!23");
		click(register, R.id.register);
		// A symbol in the password fails the format check before the length check is reached.
		assertEquals("用户名或密码格式不正确", ShadowToast.getTextOfLatestToast());
		type(register, R.id.pwd, "abc12");
		click(register, R.id.register);
		assertEquals("密码长度至少6位", ShadowToast.getTextOfLatestToast());
		type(register, R.id.pwd, "abc123");
		click(register, R.id.register);
		// The unticked agreement is reported through waitForToast, unlike the two format errors,
		// which are read at once.
		waitForToast("请阅读用户注册协议");
		type(register, R.id.name, "zhangsan");
		click(register, R.id.check);
		click(register, R.id.register);
		// zhangsan already has an account, so the server refuses and the screen stays open.
		waitForToast("用户已存在");
		assertFalse(register.isFinishing());
	}

	@Test
	public void agreementShowsItsText() {
		UserAgree agree = open(UserAgree.class);
		// The title string R.string.user_agree must match the expected agreement title.
		assertEquals("用户注册协议", text(agree, R.id.tv_title));
		assertTrue(screenTexts(agree.getWindow().getDecorView())
				.contains(agree.getString(R.string.agreement)));
		click(agree, R.id.iv_back);
		assertTrue(agree.isFinishing());
	}
}
