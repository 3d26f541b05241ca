/*
 * Hosts UpdateFragment inside a dark toolbar screen whose back arrow simply finishes the activity.
 * The toolbar shows only the right-hand text; the left text and the centre image are hidden.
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
import com.fenneren.iglootest.ui.fragments.UpdateFragment;
import com.fenneren.iglootest.utils.StatusBarUtils;

public class UpdateActivity extends BaseActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The status bar and the toolbar use the same dark colour so they read as one bar.
        StatusBarUtils.setColor(this, getResources().getColor(R.color.toolbar_dark));
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setBackgroundColor(getResources().getColor(R.color.toolbar_dark));

        ImageView mIvCenter = (ImageView) mToolbar.findViewById(R.id.center_title_iv);
        TextView mTvLeft = (TextView) mToolbar.findViewById(R.id.left_title_tv);
        TextView mTvRight = (TextView) mToolbar.findViewById(R.id.right_title_tv);

        mTvLeft.setVisibility(View.GONE);
        mTvRight.setVisibility(View.VISIBLE);
        mIvCenter.setVisibility(View.GONE);

        // The navigation icon must be set before its click listener has a visible arrow to respond
        // to.
        mToolbar.setNavigationIcon(R.drawable.left_back);
        mToolbar.setNavigationOnClickListener(onLeftBackClickListener);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Adds the fragment into R.id.container of activity_main, the layout shared with the other
        // fragment-hosting screens.
        if (savedInstanceState == null)
            fragmentManager.beginTransaction().add(R.id.container, UpdateFragment.newInstance()).commit();
    }

    private OnClickListener onLeftBackClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
}
