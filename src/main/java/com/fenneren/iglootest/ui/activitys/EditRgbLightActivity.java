/*
 * Opens the RGB edit screen for one light. onCreate reads the "deviceId" extra and, only when it
 * is present, fetches the device from DBManager and adds an EditRgbLightFragment. setToolbar gives
 * the dark toolbar a title image and a back arrow that finishes the activity, and installs it as
 * the support action bar. If an activity launched from here returns result code 200, this one
 * finishes as well.
 */
package com.fenneren.iglootest.ui.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenneren.iglootest.Constants;
import com.fenneren.iglootest.R;
import com.fenneren.iglootest.data.database.DBManager;
import com.fenneren.iglootest.ui.fragments.EditRgbLightFragment;
import com.fenneren.iglootest.utils.StatusBarUtils;

public class EditRgbLightActivity extends BaseActivity {
    private View.OnClickListener onLeftBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EditRgbLightActivity.this.finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        setToolbar();

        int deviceId = getIntent().getIntExtra("deviceId", Constants.INVALID_VALUE);

        // With the -1 default, no fragment is added and the container stays empty under the
        // toolbar.
        if (deviceId != Constants.INVALID_VALUE && savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction().add(R.id.container, EditRgbLightFragment.newInstance(DBManager.getInstance().getDevice(deviceId))).commit();
        }
    }

    private void setToolbar() {
        StatusBarUtils.setColor(this, getResources().getColor(R.color.toolbar_dark));
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        ImageView titleIv = (ImageView) mToolbar.findViewById(R.id.center_title_iv);
        // The image set here belongs to the same centre view that is made visible further down, so
        // the toolbar_titles drawable is what shows.
        titleIv.setImageResource(R.drawable.toolbar_titles);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mToolbar.setBackgroundColor(getResources().getColor(R.color.toolbar_dark));

        ImageView mIvCenter = (ImageView) mToolbar.findViewById(R.id.center_title_iv);
        TextView mTvCenter = (TextView) mToolbar.findViewById(R.id.center_title_tv);
        TextView mTvLeft = (TextView) mToolbar.findViewById(R.id.left_title_tv);
        TextView mTvRight = (TextView) mToolbar.findViewById(R.id.right_title_tv);

        mTvCenter.setVisibility(View.GONE);
        mTvLeft.setVisibility(View.GONE);
        mTvRight.setVisibility(View.GONE);
        mIvCenter.setVisibility(View.VISIBLE);

        mToolbar.setNavigationIcon(R.drawable.left_back);
        mToolbar.setNavigationOnClickListener(onLeftBackClickListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the result code is checked, so any request code with result 200 closes the screen.
        if (resultCode == 200) {
            this.finish();
        }
    }
}
