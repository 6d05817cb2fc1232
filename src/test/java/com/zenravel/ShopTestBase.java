package com.zenravel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.shopnum1.util.HttpConn;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import shopstub.ShopServer;

/** Each test gets its own stub shop server, a guest session, and helpers to drive the screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopTestBase {

	protected ShopServer server;

	@Before
	public void startServer() throws IOException {
		server = ShopServer.start(0);
		System.setProperty("shop.server", "http://127.0.0.1:" + server.port());
		HttpConn.isLogin = false;
		HttpConn.username = HttpConn.UserName = HttpConn.NAME = HttpConn.cityName = "";
		HttpConn.cartNum = 0;
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Points the app at a port where no server listens. */
	protected static void offline() {
		System.setProperty("shop.server", "http://127.0.0.1:9");
	}

	/** Runs the main looper until the condition holds: the screens reply from worker threads. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 8000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	protected static void waitForToast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Starts a screen with extras given as name, value pairs (String or int values). */
	protected static <T extends Activity> T open(Class<T> screen, Object... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		for (int i = 0; i < extras.length; i += 2) {
			if (extras[i + 1] instanceof Integer) {
				intent.putExtra((String) extras[i], (int) extras[i + 1]);
			} else {
				intent.putExtra((String) extras[i], (String) extras[i + 1]);
			}
		}
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	protected static void logIn(String loginId) {
		HttpConn.isLogin = true;
		HttpConn.username = HttpConn.UserName = loginId;
	}

	protected static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	protected static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
	}

	protected static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The next screen started, from any screen or context. */
	protected static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The texts of one view in each row of a list (header and footer rows are skipped). */
	protected static List<String> rows(ListView list, int textId) {
		List<String> texts = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			TextView view = adapter.getView(i, null, list).findViewById(textId);
			if (view != null) {
				texts.add(view.getText().toString());
			}
		}
		return texts;
	}

	/** Every text shown in a view tree, in order. */
	static List<String> screenTexts(View view) {
		List<String> texts = new ArrayList<>();
		if (view.getVisibility() != View.VISIBLE) {
			return texts;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(screenTexts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}
}
