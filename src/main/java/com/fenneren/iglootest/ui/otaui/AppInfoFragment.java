/*
 * Inflates the app info layout and fills in the app's label and version name, both read through
 * the hosting activity's package manager.
 */
package com.fenneren.iglootest.ui.otaui;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenneren.iglootest.R;

/**
 * Shows the app's name and version over the update screen; Back removes it.
 */
public class AppInfoFragment extends Fragment {
    private final String Tag = "AppInfoFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ota_app_info, container, false);
        TextView nameTv = (TextView) view.findViewById(R.id.ota_app_name_tv);
        TextView versionTv = (TextView) view.findViewById(R.id.ota_app_version_tv);
        PackageManager pm = getActivity().getPackageManager();
        nameTv.setText(getActivity().getApplicationInfo().loadLabel(pm));
        try {
            // Flags 0 asks only for basic package info; its versionName is put into the
            // ota_app_version format string.
            String version = pm.getPackageInfo(getActivity().getPackageName(), 0).versionName;
            versionTv.setText(getString(R.string.ota_app_version, version));
        } catch (PackageManager.NameNotFoundException e) {
            // If the package is not found, the version text stays as the layout sets it and the
            // view is still returned.
            Log.e(Tag, "No package info", e);
        }
        return view;
    }
}
