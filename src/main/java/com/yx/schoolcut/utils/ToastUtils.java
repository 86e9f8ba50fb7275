package com.yx.schoolcut.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    public static void showShortToast(Context context, String mess) {
        Toast t = Toast.makeText(context, mess, Toast.LENGTH_SHORT);
        t.show();
    }

    public static void showLongToast(Context context, String mess) {
        Toast t = Toast.makeText(context, mess, Toast.LENGTH_LONG);
        t.show();
    }
}
