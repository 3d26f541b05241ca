/*
 * Opens an edit screen for either a group or a single light, depending on which int extra the
 * starting Intent carries. onCreate reads "areaId" and "deviceId", looks the record up through
 * DBManager and adds the matching edit fragment. The toolbar becomes the support action bar and is
 * exposed through getToolbar. When a launched activity returns result code 200, this one finishes
 * too.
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
import com.fenneren.iglootest.ui.fragments.EditGroupFragment;
import com.fenneren.iglootest.ui.fragments.EditLightFragment;
import com.fenneren.iglootest.utils.StatusBarUtils;

public class EditActivity extends BaseActivity {
    /**
     * Kept as a field because getToolbar hands it out after onCreate has run.
     */
    Toolbar mToolbar;

    private View.OnClickListener onLeftBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EditActivity.this.finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        setToolbar();

        // -1 marks an absent extra. Example: an Intent carrying only deviceId=5 skips the group
        // branch and adds EditLightFragment for device 5.
        int areaId = getIntent().getIntExtra("areaId", Constants.INVALID_VALUE);
        int deviceId = getIntent().getIntExtra("deviceId", Constants.INVALID_VALUE);

        FragmentManager fragmentManager = getSupportFragmentManager();
        if (areaId != Constants.INVALID_VALUE && savedInstanceState == null) {
            fragmentManager.beginTransaction().add(R.id.container, EditGroupFragment.newInstance(DBManager.getInstance().getArea(areaId))).commit();
        }

        // This is not an else branch: if both extras are present, both fragments are added into
        // the same container.
        if (deviceId != Constants.INVALID_VALUE && savedInstanceState == null) {
            fragmentManager.beginTransaction().add(R.id.container, EditLightFragment.newInstance(DBManager.getInstance().getDevice(deviceId))).commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any request code qualifies; only result code 200 triggers finishing.
        if (resultCode == 200) {
            finish();
        }
    }

    private void setToolbar() {
        StatusBarUtils.setColor(this, getResources().getColor(R.color.toolbar_dark));
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // Must precede getSupportActionBar so that the action bar is backed by this toolbar; the
        // default title is then suppressed in favour of the centre image.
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
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }
}
