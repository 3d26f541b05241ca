package com.fenneren.iglootest.ui.fragments;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenneren.iglootest.R;
import com.fenneren.iglootest.ui.activitys.AboutActivity;

import java.lang.ref.WeakReference;

/**
 * {@link BaseFragment} subclass.
 */
public class AboutFragment extends BaseFragment {

    /**
     * View.
     */
    private View mViewParent;
    /**
     * Activity.
     */
    private WeakReference<AboutActivity> mActivity;

    /**
     * Instantiate this fragment.
     *
     * @return AboutFragment
     */
    public static AboutFragment newInstance() {
        AboutFragment fragment = new AboutFragment();
        return fragment;
    }

    /**
     * Activity initialize fragment.
     *
     * @param context the context
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = new WeakReference<AboutActivity>((AboutActivity) context);
    }

    /**
     * Creating the view
     *
     * @param inflater           layout inflater
     * @param container          container view group
     * @param savedInstanceState saved instance state
     * @return parent view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mViewParent = inflater.inflate(R.layout.fragment_about, null, false);

        // Initialize the app version
        TextView mAppVersion = (TextView) mViewParent.findViewById(R.id.textVersion);
        String versionName = getActivity().getString(R.string.unknown);
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        mAppVersion.setText ("Version " + versionName + "\n");
        return mViewParent;
    }
}
