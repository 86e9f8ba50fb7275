/*
 * Base fragment over LBaseFragment that, in onCreate, caches the host activity as context, the
 * application as MyApplication and a MyDialogUtils bound to the activity. On every onResume it
 * runs resumeUser, which reads app.APP_Error, so onCreate must have run first. The ex* hooks give
 * empty defaults: layout id 0, no bundle, view or after-init work, and a null receiver list.
 */
package com.yx.schoolcut.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.example.library.base.LBaseFragment;
import com.yx.schoolcut.WelcomActivity;
import com.yx.schoolcut.utils.MyApplication;
import com.yx.schoolcut.utils.MyDialogUtils;

public abstract class BaseFragment extends LBaseFragment {

    protected MyDialogUtils dialogUtils;
    public MyApplication app;
    protected Context context;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialogUtils = new MyDialogUtils(getActivity());
        context = getActivity();
        // The cast throws ClassCastException unless the application object is a MyApplication.
        app = (MyApplication) getActivity().getApplicationContext();
    }

    @Override
    public void onResume() {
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


    @Override
    protected int exInitLayout() {
        return 0;
    }

    @Override
    protected void exInitBundle() {

    }

    @Override
    protected void exInitView(View root) {

    }

    @Override
    protected void exInitAfter() {

    }

    @Override
    protected String[] exInitReceiver() {
        return null;
    }

}
