/*
 * Hosts ResetlightFragment under a dark toolbar whose back arrow finishes the activity.
 */
package com.fenneren.iglootest.ui.activitys;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenneren.iglootest.R;
import com.fenneren.iglootest.ui.fragments.ResetlightFragment;
import com.fenneren.iglootest.utils.StatusBarUtils;

/**
 * Sets up the toolbar as GetMoreLightsActivity does, but shows no title text.
 */
public class ResetlightActivity extends BaseActivity {
    private View.OnClickListener onLeftBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the main layout for its toolbar and its fragment container.
        setContentView(R.layout.activity_main);

        StatusBarUtils.setColor(this, getResources().getColor(R.color.toolbar_dark));
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setBackgroundColor(getResources().getColor(R.color.toolbar_dark));

        ImageView mIvCenter = (ImageView) mToolbar.findViewById(R.id.center_title_iv);
        TextView mTvCenter = (TextView) mToolbar.findViewById(R.id.center_title_tv);
        TextView mTvLeft = (TextView) mToolbar.findViewById(R.id.left_title_tv);
        TextView mTvRight = (TextView) mToolbar.findViewById(R.id.right_title_tv);

        // All four title views are hidden, so the toolbar shows only the back arrow and the
        // fragment supplies the content.
        mTvCenter.setVisibility(View.GONE);
        mTvLeft.setVisibility(View.GONE);
        mTvRight.setVisibility(View.GONE);
        mIvCenter.setVisibility(View.GONE);

        mToolbar.setNavigationIcon(R.drawable.left_back);
        mToolbar.setNavigationOnClickListener(onLeftBackClickListener);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Added only on first creation; after recreation the FragmentManager restores the
        // fragment, and adding again would stack a second one in the container.
        if (savedInstanceState == null)
            fragmentManager.beginTransaction().add(R.id.container, ResetlightFragment.newInstance()).commit();
    }
}
