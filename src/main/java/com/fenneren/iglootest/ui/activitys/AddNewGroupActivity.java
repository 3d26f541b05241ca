/*
 * Hosts the screen for creating a group. onCreate inflates the shared main layout, then setToolbar
 * styles a light toolbar with a grey centred title and a back arrow, and finally an
 * AddNewGroupFragment is added to the container. setToolbar needs the layout set first, because it
 * looks up the toolbar and its child views by id.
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
import com.fenneren.iglootest.ui.fragments.AddNewGroupFragment;
import com.fenneren.iglootest.utils.StatusBarUtils;

public class AddNewGroupActivity extends BaseActivity {
    /**
     * Tapping the navigation arrow finishes the activity without setting a result.
     */
    private View.OnClickListener onLeftBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AddNewGroupActivity.this.finish();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        setToolbar();

        FragmentManager fragmentManager = getSupportFragmentManager();
        if (savedInstanceState == null)
            fragmentManager.beginTransaction().add(R.id.container, AddNewGroupFragment.newInstance()).commit();
    }

    /**
     * Applies the light colour to both the status bar and the toolbar so they match; of the four
     * title views, only the centre text stays visible.
     */
    private void setToolbar() {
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
        mIvCenter.setVisibility(View.GONE);

        mToolbar.setNavigationIcon(R.drawable.left_back);
        mToolbar.setNavigationOnClickListener(onLeftBackClickListener);
        // The centre title is the only toolbar label, and it carries the create_new_group string
        // in grey.
        mTvCenter.setText(R.string.create_new_group);
        mTvCenter.setTextColor(getResources().getColor(R.color.text_grey));
    }
}
