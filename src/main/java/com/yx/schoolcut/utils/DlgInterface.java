/*
 * Callbacks for a dialog's confirm and cancel buttons, each given one object.
 */
package com.yx.schoolcut.utils;

/**
 * Buttons of the MyDialogUtils dialogs.
 */
public interface DlgInterface {
	public void sure(Object obj);

	public void cancle(Object obj);
}
