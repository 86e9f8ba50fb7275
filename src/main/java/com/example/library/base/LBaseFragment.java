/*
 * Subclasses supply a layout and three setup hooks and get back a view that is already bound to
 * their annotated fields. onCreateView never calls exInitReceiver, which subclasses must still
 * implement.
 */
package com.example.library.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lidroid.xutils.ViewUtils;

/**
 * The fragment twin of LBaseActivity: onCreateView inflates exInitLayout(), binds the annotated
 * fields to the new view, then runs exInitBundle, exInitView and exInitAfter in that order.
 */
public abstract class LBaseFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View root = inflater.inflate(exInitLayout(), container, false);
        // Binding runs before the hooks so the annotated view fields are already set when
        // exInitView and exInitAfter use them.
        ViewUtils.inject(this, root);
        exInitBundle();
        exInitView(root);
        exInitAfter();
        return root;
    }

    protected abstract int exInitLayout();
    protected abstract void exInitBundle();
    protected abstract void exInitView(View root);
    protected abstract void exInitAfter();
    protected abstract String[] exInitReceiver();
}
