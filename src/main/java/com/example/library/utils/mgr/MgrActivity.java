/*
 * Keeps one shared stack of activities, which getInstance creates under the class lock on the
 * first call.
 */
package com.example.library.utils.mgr;

import android.app.Activity;
import android.content.Context;

import java.util.Stack;

/**
 * The stack of activities built on LBaseActivity, newest on top.
 */
public class MgrActivity {

	private static MgrActivity instance;
	private Stack<Activity> mStack = new Stack<Activity>();

	private MgrActivity() {
	}

	public static synchronized MgrActivity getInstance(Context context) {
		if (instance == null) {
			instance = new MgrActivity();
		}
		return instance;
	}

	public void add(Activity activity) {
		// Nothing checks for duplicates, so an activity added twice sits in the stack twice.
		mStack.push(activity);
	}
}
