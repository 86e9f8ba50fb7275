/*
 * Shows a Toast message in one call, with a short or long duration, without the caller keeping the
 * Toast.
 */
package com.yx.schoolcut.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    public static void showShortToast(Context context, String mess) {
        Toast.makeText(context, mess, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToast(Context context, String mess) {
        Toast.makeText(context, mess, Toast.LENGTH_LONG).show();
    }
}
