/*
 * Opens the RGB edit screen for a group. onCreate reads the "areaId" extra, fetches that area
 * through DBManager and hands it to a new EditRgbGroupFragment in the container. The dark toolbar
 * is installed as the support action bar and shows only the centre image and a back arrow that
 * finishes the activity.
 */
package com.fenneren.iglootest.ui.activitys;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenneren.iglootest.Constants;
import com.fenneren.iglootest.R;
import com.fenneren.iglootest.data.database.DBManager;
import com.fenneren.iglootest.ui.fragments.EditRgbGroupFragment;
import com.fenneren.iglootest.utils.StatusBarUtils;

public class EditRgbGroupActivity extends BaseActivity {
    private View.OnClickListener onLeftBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EditRgbGroupActivity.this.finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        setToolbar();

        int areaId = getIntent().getIntExtra("areaId", Constants.INVALID_VALUE);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // The area is looked up once, at creation, and the fragment's factory receives the area
        // object rather than the id.
        if (savedInstanceState == null)
            fragmentManager.beginTransaction().add(R.id.container, EditRgbGroupFragment.newInstance(DBManager.getInstance().getArea(areaId))).commit();
    }

    private void setToolbar() {
        StatusBarUtils.setColor(this, getResources().getColor(R.color.toolbar_dark));
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // Installing the toolbar as the support action bar must come before getSupportActionBar;
        // turning off the default title leaves room for the centre image.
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
}
