/*
 * Drives the app's start in Robolectric with no device. start() boots the stub server and builds
 * WelcomActivity. It then alternates idling the main looper with short real sleeps, and builds
 * each activity the current one starts, until a TabActivity is reached or 100 rounds pass. print
 * walks the decor view tree through texts and collects the non-empty text of every visible
 * TextView, so each screen's console line shows what a user would read.
 */
package com.yx.schoolcut;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import stubserver.StubServer;

/**
 * The start: Android hosts this app, here Robolectric does. Starts the stub server, launches WelcomActivity as the
 * launcher would and follows the screens it opens until the tabs show, printing each one and the texts it shows.
 * Run with `mvn test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServer.start();
		Activity screen = Robolectric.buildActivity(WelcomActivity.class).setup().get();
		print(screen);
		// The 100-round bound, about 10 s of looper clock, ends a start that never reaches the
		// tabs instead of hanging; screen stays the last activity built.
		for (int i = 0; i < 100 && !(screen instanceof TabActivity); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// The real sleep gives background threads time to post their results to the looper,
			// which idleFor, advancing only the looper clock, does not wait for.
			Thread.sleep(50);
			Intent next = shadowOf(screen).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
						.setup().get();
				print(screen);
			}
		}
		// Forty more rounds let the tabs finish their own loading before the final print.
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
		print(screen);
	}

	private static void print(Activity screen) {
		StringBuilder shown = new StringBuilder();
		texts(screen.getWindow().getDecorView(), shown);
		System.out.println("== " + screen.getClass().getSimpleName() + ": " + shown);
	}

	private static void texts(View view, StringBuilder shown) {
		// A hidden view hides its whole subtree, so its children are skipped too.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			shown.append('[').append(((TextView) view).getText()).append("] ");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), shown);
			}
		}
	}
}
