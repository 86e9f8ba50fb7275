/*
 * Stand-in for ShareSDK's entry class (a sign-in and share service, not rebuilt): hands out the
 * stand-in platforms. setNextOutcome is the stand-in's own hook for tests: the next showUser or share
 * ends in onCancel or onError instead of onComplete.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
	public static final int OUTCOME_COMPLETE = 0;
	public static final int OUTCOME_CANCEL = 1;
	public static final int OUTCOME_ERROR = 2;

	private static int nextOutcome = OUTCOME_COMPLETE;

	/** The real SDK reads its app keys here; the stand-in needs nothing. */
	public static void initSDK(Context context) {
	}

	/**
	 * Any name gets a new Platform here, while ShareSDK returns null for a name it does not know.
	 */
	public static Platform getPlatform(Context context, String name) {
		return new Platform(context.getApplicationContext(), name);
	}

	public static synchronized void setNextOutcome(int outcome) {
		nextOutcome = outcome;
	}

	static synchronized int takeNextOutcome() {
		int outcome = nextOutcome;
		nextOutcome = OUTCOME_COMPLETE;
		return outcome;
	}
}
