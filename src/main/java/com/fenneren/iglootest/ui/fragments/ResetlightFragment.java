/*
 * Shows the fragment_reset layout inside ResetlightActivity, with no listeners or state beyond the
 * inflated root and a weak reference to the host.
 */
package com.fenneren.iglootest.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenneren.iglootest.R;
import com.fenneren.iglootest.ui.activitys.ResetlightActivity;

import java.lang.ref.WeakReference;

public class ResetlightFragment extends BaseFragment {

    private View mViewParent;

    private WeakReference<ResetlightActivity> mActivity;

    public static ResetlightFragment newInstance() {
        ResetlightFragment fragment = new ResetlightFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Casting the context means attaching to any other activity throws ClassCastException.
        mActivity = new WeakReference<>((ResetlightActivity) context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so no container supplies layout parameters for the root of
        // fragment_reset.
        mViewParent = inflater.inflate(R.layout.fragment_reset, null, false);
        return mViewParent;
    }

}
