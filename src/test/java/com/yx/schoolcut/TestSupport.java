/*
 * Helpers shared by the Robolectric tests. server() starts and resets the stub server and returns
 * its State. signIn writes the prefs a login would leave, taking the token and role from that
 * State, so it must run after server(). await and idle advance the main looper clock and sleep
 * briefly in real time, so replies from background threads get run. next and click follow and
 * trigger screens.
 */
package com.yx.schoolcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.yx.schoolcut.utils.Utils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

import stubserver.State;
import stubserver.StubServer;

/** Shared test set-up: the stub server in its seed state, a signed-in user, idling the main looper until a condition holds. */
public final class TestSupport {

	public static final int ME = 1001;// seed user 林小夏: fans 1002, 1003, 1004; follows 1002, 1004
	public static final String PASSWORD = "123456";

	private TestSupport() {
	}

	/** The stub server, back in its seed state. */
	public static State server() {
		// start runs before every reset, including when the server is already running from an
		// earlier test.
		StubServer.start();
		StubServer.reset();
		return StubServer.state;
	}

	/** Stores what a login leaves in the prefs for seed user externalId (its seed token). */
	public static Context signIn(int externalId) {
		Context context = RuntimeEnvironment.getApplication();
		State.User user = StubServer.state.users.get(externalId);
		Utils.saveValue(context, "token", user.token);
		Utils.saveValue(context, "lastToken", "2016-05-20 20:00:00");
		Utils.saveValue(context, "externalId", String.valueOf(externalId));
		Utils.saveValue(context, "role", String.valueOf(user.role));
		return context;
	}

	/** Runs the main looper (and its clock) until condition holds; fails after 15 s. */
	public static void await(Callable<Boolean> condition) throws Exception {
		// The 15 s limit is wall time, not looper time; each round costs 50 ms of looper clock
		// plus the real sleep.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				// fail throws, so the loop ends here once time runs out.
				fail("condition not reached");
			}
			idle(50);
		}
	}

	/** Runs the main looper for ms of its clock, letting background work reach it. */
	public static void idle(long ms) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		// The short real sleep lets background threads post to the looper; the next idle runs what
		// they posted.
		Thread.sleep(20);
	}

	/** The screen `from` started last, which must be of type next, built and shown as Android would. */
	public static <T extends Activity> T next(Activity from, Class<T> next) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started", intent);
		assertEquals(next.getName(), intent.getComponent().getClassName());
		// setup drives create, start and resume with the started intent, so its extras reach the
		// new screen.
		return Robolectric.buildActivity(next, intent).setup().get();
	}

	public static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	public static void click(Activity screen, int id) {
		View view = screen.findViewById(id);
		// A missing view fails with its id instead of a NullPointerException.
		assertNotNull("no view " + id, view);
		view.performClick();
	}
}
