/*
 * Hosts ScanLightFragment under a light-coloured toolbar titled for adding a new light, with a
 * back arrow. mCanLeftBack gates both the toolbar arrow and the system back key, and
 * setLeftBackClick is the public switch that turns leaving the screen off and on.
 */
package com.fenneren.iglootest.ui.activitys;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenneren.iglootest.R;
import com.fenneren.iglootest.ui.fragments.ScanLightFragment;
import com.fenneren.iglootest.utils.StatusBarUtils;

public class ScanLightActivity extends BaseActivity {
    public final static int SCANLIGHT_BACK = 100;
    /**
     * Starts true, so the screen can be left until something calls setLeftBackClick(false).
     */
    private boolean mCanLeftBack = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        StatusBarUtils.setColor(this, getResources().getColor(R.color.toolbar_light));
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setBackgroundColor(getResources().getColor(R.color.toolbar_light));
        ImageView mIvCenter = (ImageView) mToolbar.findViewById(R.id.center_title_iv);
        TextView mTvCenter = (TextView) mToolbar.findViewById(R.id.center_title_tv);
        TextView mTvLeft = (TextView) mToolbar.findViewById(R.id.left_title_tv);
        TextView mTvRight = (TextView) mToolbar.findViewById(R.id.right_title_tv);

        mTvCenter.setVisibility(View.VISIBLE);
        mTvLeft.setVisibility(View.GONE);
        mTvRight.setVisibility(View.GONE);
        // Only the centre text title is shown; the left and right toolbar texts and the centre
        // image are hidden.
        mIvCenter.setVisibility(View.GONE);

        mToolbar.setNavigationIcon(R.drawable.left_back);

        mToolbar.setNavigationOnClickListener(onLeftBackClickListener);
        mTvCenter.setText(R.string.add_new_light);
        mTvCenter.setTextColor(getResources().getColor(R.color.text_grey));

        FragmentManager fragmentManager = getSupportFragmentManager();
        // The fragment is placed in R.id.container, the content area of activity_main.
        if (savedInstanceState == null)
            fragmentManager.beginTransaction().add(R.id.container, ScanLightFragment.newInstance()).commit();
    }

    private OnClickListener onLeftBackClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mCanLeftBack)
                finish();
        }
    };

    /**
     * While false, both back paths are ignored and the screen stays open until it is set true
     * again.
     */
    public void setLeftBackClick(boolean canLeftBack) {
        mCanLeftBack = canLeftBack;
    }

    @Override
    public void onBackPressed() {
        if (mCanLeftBack)
            finish();
    }
}
