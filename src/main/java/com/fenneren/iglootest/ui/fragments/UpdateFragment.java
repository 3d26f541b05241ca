/*
 * Shows the fragment_update layout inside UpdateActivity and registers itself with App.bus when
 * its view is created; it sets no listeners and holds no state besides the inflated root and a
 * weak reference to the host.
 */
package com.fenneren.iglootest.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenneren.iglootest.App;
import com.fenneren.iglootest.R;
import com.fenneren.iglootest.ui.activitys.UpdateActivity;

import java.lang.ref.WeakReference;

import pl.droidsonroids.gif.GifImageView;

public class UpdateFragment extends BaseFragment {

    private View mViewParent;

    private GifImageView mGifImageView;
    private TextView mStart;
    private TextView mSelects;

    private WeakReference<UpdateActivity> mActivity;

    public static UpdateFragment newInstance() {
        UpdateFragment fragment = new UpdateFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host is not UpdateActivity.
        mActivity = new WeakReference<>((UpdateActivity) context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registration runs each time onCreateView runs, for instance again after the view is
        // recreated.
        App.bus.register(this);
        // Inflated with no parent, so no container supplies layout parameters for the root of
        // fragment_update.
        mViewParent = inflater.inflate(R.layout.fragment_update, null);

        return mViewParent;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
