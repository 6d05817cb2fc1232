package com.zenravel;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, not a test: launches the launcher's screen under Robolectric
 * against the server that shop.server names, prints the texts on the screen and writes a
 * screenshot to target/app.png. Run it by name: mvn -q test -Dtest=RunApp -Dshop.server=...
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

	@Test
	public void launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity home = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		View screen = home.getWindow().getDecorView();
		System.out.println("Server: " + System.getProperty("shop.server", "http://www.shop.example"));
		System.out.println("Screen: " + launch.getComponent().getClassName());
		for (String text : ShopTestBase.screenTexts(screen)) {
			System.out.println("  " + text);
		}
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		try (OutputStream out = new FileOutputStream("target/app.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/app.png");
	}
}
