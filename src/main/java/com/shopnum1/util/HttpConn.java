/*
 * Sends GET requests to the shop server and keeps the logged-in member's state in static fields
 * that the screens read and write. getArray joins the server base with a path, percent-encodes
 * spaces and non-ASCII bytes, and reads the whole body as UTF-8. It returns that body, or an empty
 * buffer on failure. getData wraps getArray for AppApi method calls, and showMenu opens a dropdown
 * of shortcuts to the home, cart and member screens.
 */
package com.shopnum1.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.zenravel.CartActivity;
import com.zenravel.MainActivity;
import com.zenravel.MemberActivity;
import com.zenravel.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 商城服务器的请求和会员的登录状态
 */
public class HttpConn {

	public static String AppSign = "zenravel-android";
	/** 登录名，已按 UTF-8 编码，直接拼进请求 */
	public static String username = "";
	/** 登录名，原样 */
	public static String UserName = "";
	/** 昵称 */
	public static String NAME = "";
	public static boolean isLogin = false;
	/**
	 * Number of rows in the last cart fetch; CartActivity writes it and MainActivity shows it as a
	 * badge.
	 */
	public static int cartNum = 0;
	public static String cityName = "";

	/** 服务器地址：系统属性 shop.server */
	private static String server() {
		return System.getProperty("shop.server", "http://www.shop.example");
	}

	/** GET 服务器上的 path，失败时返回空内容 */
	public StringBuffer getArray(String path) {
		// Text is appended only after the whole body is read, so any IOException leaves the result
		// empty rather than partial. That includes the exception getInputStream throws for an HTTP
		// error status.
		StringBuffer result = new StringBuffer();
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(
					encode(server() + path)).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			in.close();
			result.append(new String(out.toByteArray(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	public StringBuffer getArray1(String path) {
		return getArray(path);
	}

	/** 调用 AppApi 的方法，如 "GetMyZj&P1=..."，失败时返回 "" */
	public String getData(String call) {
		return getArray("/Api/AppApi.ashx?method=" + call).toString();
	}

	/** 空格和非 ASCII 字符按 UTF-8 百分号编码，已编码的部分不变 */
	private static String encode(String url) {
		StringBuilder sb = new StringBuilder();
		for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
			// Bytes are signed, so every byte of a multi-byte UTF-8 character is negative and gets
			// encoded, as do space and control bytes. A Chinese character becomes three %XX
			// groups, while '%', '&' and '+' pass through unchanged.
			if (b <= ' ') {
				sb.append(String.format("%%%02X", b & 0xff));
			} else {
				sb.append((char) b);
			}
		}
		return sb.toString();
	}

	/** 快捷菜单：首页、购物车、会员中心 */
	public void showMenu(final Activity activity, View anchor) {
		View view = LayoutInflater.from(activity).inflate(R.layout.shortcut, null);
		final PopupWindow popup = new PopupWindow(view,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		int[] ids = { R.id.menu1, R.id.menu2, R.id.menu3 };
		Class<?>[] screens = { MainActivity.class, CartActivity.class,
				MemberActivity.class };
		for (int i = 0; i < ids.length; i++) {
			final Class<?> screen = screens[i];
			view.findViewById(ids[i]).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							popup.dismiss();
							activity.startActivity(new Intent(activity, screen));
						}
					});
		}
		popup.showAsDropDown(anchor);
	}
}
