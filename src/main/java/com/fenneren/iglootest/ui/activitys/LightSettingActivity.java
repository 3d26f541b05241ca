/*
 * Shows the settings screen for a single light. onCreate reads the "deviceId" extra and, when it
 * is not the -1 default, loads the device through DBManager and adds a LightSettingFragment to the
 * container. setToolbar styles the light toolbar with a grey light-settings centre title and a
 * back arrow that finishes the activity.
 */
package com.fenneren.iglootest.ui.activitys;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenneren.iglootest.Constants;
import com.fenneren.iglootest.R;
import com.fenneren.iglootest.data.database.DBManager;
import com.fenneren.iglootest.ui.fragments.LightSettingFragment;
import com.fenneren.iglootest.utils.StatusBarUtils;

public class LightSettingActivity extends BaseActivity {
    /**
     * Bound to the navigation icon in setToolbar; finishing returns to the previous screen without
     * setting a result.
     */
    private View.OnClickListener onLeftBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LightSettingActivity.this.finish();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        setToolbar();

        int deviceId = getIntent().getIntExtra("deviceId", Constants.INVALID_VALUE);

        // A missing extra means no fragment, so only the toolbar is shown. Example: an Intent with
        // deviceId=3 adds the fragment for device 3.
        if (deviceId != Constants.INVALID_VALUE && savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction().add(R.id.container, LightSettingFragment.newInstance(DBManager.getInstance().getDevice(deviceId))).commit();
        }
    }

    private void setToolbar() {
        // The status bar and the toolbar share the light colour, and the centre text is coloured
        // grey against it.
        StatusBarUtils.setColor(this, getResources().getColor(R.color.toolbar_light));
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setBackgroundColor(getResources().getColor(R.color.toolbar_light));

        ImageView mIvCenter = (ImageView) mToolbar.findViewById(R.id.center_title_iv);
        TextView mTvCenter = (TextView) mToolbar.findViewById(R.id.center_title_tv);
        TextView mTvLeft = (TextView) mToolbar.findViewById(R.id.left_title_tv);
        TextView mTvRight = (TextView) mToolbar.findViewById(R.id.right_title_tv);

        mTvLeft.setVisibility(View.GONE);
        mTvRight.setVisibility(View.GONE);
        mIvCenter.setVisibility(View.GONE);

        mToolbar.setNavigationIcon(R.drawable.left_back);
        mToolbar.setNavigationOnClickListener(onLeftBackClickListener);

        mTvCenter.setVisibility(View.VISIBLE);
        mTvCenter.setText(R.string.light_settings);
        mTvCenter.setTextColor(getResources().getColor(R.color.text_grey));
    }
}
