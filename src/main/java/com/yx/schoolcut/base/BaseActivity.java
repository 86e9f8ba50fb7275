/*
 * Points the context field at the activity itself and creates a MyDialogUtils bound to it, then
 * passes creation on to LBaseActivity. The three hook overrides are empty, so a subclass overrides
 * only those it uses.
 */
package com.yx.schoolcut.base;

import android.content.Context;
import android.os.Bundle;

import com.example.library.base.LBaseActivity;
import com.yx.schoolcut.utils.MyDialogUtils;

/**
 * Base activity on LBaseActivity. LBaseActivity runs the ex* hooks inside its onCreate, so
 * context and dialogUtils are set before calling it. The hooks are empty here; subclasses
 * override what they need and give the layout.
 */
public abstract class BaseActivity extends LBaseActivity {
	protected Context context;
	protected MyDialogUtils dialogUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context = this;
		dialogUtils = new MyDialogUtils(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void exInitBundle() {

	}

	@Override
	protected void exInitView() {

	}

	@Override
	protected void exInitAfter() {

	}
}
