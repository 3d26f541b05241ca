/*
 * Shows the group settings screen. onCreate reads the "areaId" extra, loads that area through
 * DBManager and gives it to a GroupSettingFragment placed in the container. The light toolbar
 * carries a grey group-settings centre title and a back arrow whose listener finishes the
 * activity. setToolbar runs after setContentView, because it finds the toolbar and its title views
 * in that layout.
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
import com.fenneren.iglootest.ui.fragments.GroupSettingFragment;
import com.fenneren.iglootest.utils.StatusBarUtils;

public class GroupSettingActivity extends BaseActivity {
    private View.OnClickListener onLeftBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            GroupSettingActivity.this.finish();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        setToolbar();

        int areaId = getIntent().getIntExtra("areaId", Constants.INVALID_VALUE);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // The fragment factory receives the area object, not its id, so the lookup happens once,
        // here at creation.
        if (savedInstanceState == null)
            fragmentManager.beginTransaction().add(R.id.container, GroupSettingFragment.newInstance(DBManager.getInstance().getArea(areaId))).commit();
    }

    private void setToolbar() {
        StatusBarUtils.setColor(this, getResources().getColor(R.color.toolbar_light));
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setBackgroundColor(getResources().getColor(R.color.toolbar_light));

        ImageView mIvCenter = (ImageView) mToolbar.findViewById(R.id.center_title_iv);
        TextView mTvCenter = (TextView) mToolbar.findViewById(R.id.center_title_tv);
        TextView mTvLeft = (TextView) mToolbar.findViewById(R.id.left_title_tv);
        TextView mTvRight = (TextView) mToolbar.findViewById(R.id.right_title_tv);

        // The centre text is left out of this group and made visible after the navigation setup,
        // so in the end only the centre title and the back arrow show.
        mTvLeft.setVisibility(View.GONE);
        mTvRight.setVisibility(View.GONE);
        mIvCenter.setVisibility(View.GONE);

        mToolbar.setNavigationIcon(R.drawable.left_back);
        mToolbar.setNavigationOnClickListener(onLeftBackClickListener);

        mTvCenter.setVisibility(View.VISIBLE);
        mTvCenter.setText(R.string.group_settings);
        mTvCenter.setTextColor(getResources().getColor(R.color.text_grey));
    }
}
