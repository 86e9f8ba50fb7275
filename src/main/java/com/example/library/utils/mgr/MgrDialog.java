/*
 * getInstance stores each caller's context on the shared instance, so the last call before
 * showProgressDialog decides where the dialog appears. mDialog persists between calls, which lets
 * any later caller dismiss the dialog.
 */
package com.example.library.utils.mgr;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * One progress dialog for the whole app. It is shown on the context passed to the getInstance
 * call before showProgressDialog (an Activity) and dismissed whatever context the dismissing
 * getInstance call passes.
 */
public class MgrDialog {

	private static MgrDialog instance;
	private Context mContext;
	private ProgressDialog mDialog;

	private MgrDialog() {
	}

	public static synchronized MgrDialog getInstance(Context context) {
		if (instance == null) {
			instance = new MgrDialog();
		}
		instance.mContext = context;
		return instance;
	}

	public void showProgressDialog(String title, String message) {
		// Dismissing first keeps at most one dialog alive, so a second show replaces the first.
		dismissProgressDialog();
		mDialog = new ProgressDialog(mContext);
		mDialog.setTitle(title);
		mDialog.setMessage(message);
		mDialog.show();
	}

	public void dismissProgressDialog() {
		if (mDialog != null) {
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}
			mDialog = null;
		}
	}
}
