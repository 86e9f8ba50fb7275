/*
 * FragmentActivity base that, in onCreate, stores itself in the shared context and sets up a
 * MyDialogUtils, a NetUtils and the MyApplication reference built on that context. On each
 * onResume it runs resumeUser, which depends on app having been set in onCreate.
 */
package com.yx.schoolcut.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import com.yx.schoolcut.WelcomActivity;
import com.yx.schoolcut.utils.MyApplication;
import com.yx.schoolcut.utils.MyDialogUtils;
import com.yx.schoolcut.utils.NetUtils;

public class MyFragmentActivity extends FragmentActivity {
    /**
     * Static, so it is shared by every subclass instance and holds whichever activity ran onCreate
     * last, not necessarily the current one.
     */
    protected static Context context;
    protected MyDialogUtils dialogUtils;
    public NetUtils net;
    public MyApplication app;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialogUtils = new MyDialogUtils(this);
        context = this;
        app = (MyApplication) getApplicationContext();
        net = new NetUtils(context);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeUser();
    }

    /**
     * 应用状态异常时重新初始化，并跳转到欢迎页
     */
    public void resumeUser() {
        if (app.APP_Error == 0) {
            app.onCreate();
            Intent it = new Intent(context, WelcomActivity.class);
            startActivity(it);
        }
    }
}
