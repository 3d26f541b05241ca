/*
 * Hosts the screen for modifying a group. onCreate reads the "areaId" extra, loads that area from
 * DBManager and adds a ModifyGroupFragment to the container. setToolbar needs the layout already
 * inflated. It colours the status bar and toolbar light, shows only a grey modify-group centre
 * title plus a back arrow, and wires the arrow to finish the activity.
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
import com.fenneren.iglootest.ui.fragments.ModifyGroupFragment;
import com.fenneren.iglootest.utils.StatusBarUtils;

public class ModifyGroupActivity extends BaseActivity {
    /**
     * Bound to the toolbar navigation icon; finishing returns to the previous screen without
     * setting a result.
     */
    private View.OnClickListener onLeftBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ModifyGroupActivity.this.finish();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        setToolbar();

        int areaId = getIntent().getIntExtra("areaId", Constants.INVALID_VALUE);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // The fragment receives the area object loaded here, so the lookup happens once, at
        // creation.
        if (savedInstanceState == null)
            fragmentManager.beginTransaction().add(R.id.container, ModifyGroupFragment.newInstance(DBManager.getInstance().getArea(areaId))).commit();
    }

    private void setToolbar() {
        StatusBarUtils.setColor(this, getResources().getColor(R.color.toolbar_light));
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setBackgroundColor(getResources().getColor(R.color.toolbar_light));

        ImageView mIvCenter = (ImageView) mToolbar.findViewById(R.id.center_title_iv);
        TextView mTvCenter = (TextView) mToolbar.findViewById(R.id.center_title_tv);
        TextView mTvLeft = (TextView) mToolbar.findViewById(R.id.left_title_tv);
        TextView mTvRight = (TextView) mToolbar.findViewById(R.id.right_title_tv);

        // Of the four title views, only the centre text remains visible; its text and grey colour
        // are applied after the navigation icon is set.
        mTvCenter.setVisibility(View.VISIBLE);
        mTvLeft.setVisibility(View.GONE);
        mTvRight.setVisibility(View.GONE);
        mIvCenter.setVisibility(View.GONE);

        mToolbar.setNavigationIcon(R.drawable.left_back);
        mToolbar.setNavigationOnClickListener(onLeftBackClickListener);

        mTvCenter.setText(R.string.modify_group);
        mTvCenter.setTextColor(getResources().getColor(R.color.text_grey));
    }
}
