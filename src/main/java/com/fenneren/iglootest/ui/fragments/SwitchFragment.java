/*
 * Shows a start prompt. Tapping it swaps the prompt for an animated GIF, and after a fixed delay
 * the fragment relaunches SwitchActivity and finishes the current one. The Start click hides the
 * prompt texts and posts runnableReset on handlerReset. onDestroy removes that runnable so a
 * destroyed fragment does not relaunch the activity. The fragment also registers itself with
 * App.bus whenever its view is created.
 */
package com.fenneren.iglootest.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenneren.iglootest.App;
import com.fenneren.iglootest.R;
import com.fenneren.iglootest.ui.activitys.SwitchActivity;

import java.lang.ref.WeakReference;

import pl.droidsonroids.gif.GifImageView;

public class SwitchFragment extends BaseFragment {

    private View mViewParent;

    private GifImageView mGifImageView;
    private TextView mStart;
    private TextView mSelects;

    /**
     * Delay in milliseconds before runnableReset fires, 50000 ms or 50 seconds; because it is
     * static and not final, changing it affects every instance.
     */
    protected static long TIME_50000 = 50000;

    private WeakReference<SwitchActivity> mActivity;

    public static SwitchFragment newInstance() {
        SwitchFragment fragment = new SwitchFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = new WeakReference<>((SwitchActivity) context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        App.bus.register(this);
        mViewParent = inflater.inflate(R.layout.fragment_switch, null);

        initView();

        setListener();

        return mViewParent;
    }

    private void initView() {
        mStart = (TextView) mViewParent.findViewById(R.id.start_id);
        mSelects = (TextView) mViewParent.findViewById(R.id.selects);
        mGifImageView = (GifImageView) mViewParent.findViewById(R.id.gifImageView_id);
    }

    private void setListener() {
        mStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mGifImageView.setVisibility(View.VISIBLE);
                mSelects.setVisibility(View.GONE);
                mStart.setVisibility(View.GONE);
                // Removing before posting keeps at most one pending relaunch, so a second tap
                // restarts the 50-second wait instead of queueing another.
                handlerReset.removeCallbacks(runnableReset);
                handlerReset.postDelayed(runnableReset, TIME_50000);
            }
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    /**
     * Built with no Looper argument, so it posts to the Looper of the thread that creates the
     * fragment.
     */
    Handler handlerReset = new Handler();
    Runnable runnableReset = new Runnable() {
        @Override
        public void run() {
            // If the fragment is no longer attached these calls throw, and the catch prints the
            // stack trace instead of letting the exception escape.
            try {
                Intent i = new Intent(getActivity(), SwitchActivity.class);
                startActivity(i);
                // Finishing after starting a fresh SwitchActivity replaces the current screen
                // rather than leaving it underneath.
                getActivity().finish();
                System.out.println("do...");
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("exception...");
            }

        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any pending relaunch so it cannot fire after the fragment is destroyed.
        handlerReset.removeCallbacks(runnableReset);
    }
}
