/*
 * Tests password recovery: an SMS code for a phone number opens AlterPassWord with that number,
 * and the new password set there must then log in.
 */
package com.zenravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.shopnum1.util.HttpConn;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Password recovery by SMS code, and the new password. */
public class PasswordTest extends ShopTestBase {

	@Test
	public void smsCodeLeadsToTheNewPassword() {
		ForgetPwdCodeActivity forget = open(ForgetPwdCodeActivity.class);
		type(forget, R.id.et_phone, "13800138000");
		click(forget, R.id.get_yanzhen);
		waitForToast("验证码获取成功");
		// Types the code that server.lastSms reports for the number instead of a fixed one.
		type(forget, R.id.et_sms, server.lastSms("13800138000"));
		click(forget, R.id.next);
		Intent next = started();
		assertEquals(AlterPassWord.class.getName(), next.getComponent().getClassName());
		assertEquals("13800138000", next.getStringExtra("userName"));
		assertTrue(forget.isFinishing());
	}

	@Test
	public void recoveryRefusesBadInput() {
		ForgetPwdCodeActivity forget = open(ForgetPwdCodeActivity.class);
		// Checks run in order: an empty phone is refused at once, then a number the server
		// refuses, then the code. Each step fixes only the field the last error named.
		click(forget, R.id.get_yanzhen);
		assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
		type(forget, R.id.et_phone, "13700137000");
		click(forget, R.id.get_yanzhen);
		waitForToast("获取验证码失败");
		type(forget, R.id.et_phone, "13800138000");
		click(forget, R.id.get_yanzhen);
		waitForToast("验证码获取成功");
		click(forget, R.id.next);
		assertEquals("验证码不能为空", ShadowToast.getTextOfLatestToast());
		type(forget, R.id.et_sms, "abcdef");
		click(forget, R.id.next);
		assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void newPasswordLogsIn() {
		AlterPassWord alter = open(AlterPassWord.class, "userName", "13800138000");
		// This password holds '+' and '&', which HttpConn.encode leaves as they are, so logging in
		// with it checks that the password survives the query string.
		type(alter, R.id.et_new_password, "pass+word&1");
		type(alter, R.id.et_new_pwd2, "pass+word&1");
		click(alter, R.id.bt_sure);
		waitForToast("密码修改成功");
		assertEquals(UserLogin.class.getName(), started().getComponent().getClassName());
		UserLogin login = open(UserLogin.class);
		type(login, R.id.name, "zhangsan");
		type(login, R.id.pwd, "pass+word&1");
		click(login, R.id.login);
		waitFor(login::isFinishing);
		assertTrue(HttpConn.isLogin);
	}

	@Test
	public void newPasswordRefusesBadInput() {
		AlterPassWord alter = open(AlterPassWord.class, "userName", "13800138000");
		click(alter, R.id.bt_sure);
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
		type(alter, R.id.et_new_password, "newpass1");
		type(alter, R.id.et_new_pwd2, "newpass2");
		click(alter, R.id.bt_sure);
		assertEquals("两次输入密码不一致", ShadowToast.getTextOfLatestToast());
		type(alter, R.id.et_new_pwd2, "newpass1");
		// A second screen is opened for a number with no member. pwd2 on the first screen was
		// corrected above, so its later click reaches the network.
		AlterPassWord stranger = open(AlterPassWord.class, "userName", "13700137000");
		type(stranger, R.id.et_new_password, "newpass1");
		type(stranger, R.id.et_new_pwd2, "newpass1");
		click(stranger, R.id.bt_sure);
		waitForToast("会员不存在");
		// On this error the screen stays open for another try.
		assertFalse(stranger.isFinishing());
		offline();
		click(alter, R.id.bt_sure);
		waitForToast("网络连接异常，请重试");
	}
}
