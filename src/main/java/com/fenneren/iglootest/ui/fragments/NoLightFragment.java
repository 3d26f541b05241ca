/*
 * Shown in MainActivity when there are no lights yet. It restyles the activity's toolbar to the
 * light colour with only the centre image visible, and offers a button that starts the light scan
 * screen and a settings menu item. Each time its view is built it looks up area record 1 and, if
 * none exists, creates an "all lights" area with a fresh area ID and the most recently used place.
 */
package com.fenneren.iglootest.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenneren.iglootest.R;
import com.fenneren.iglootest.data.database.DBManager;
import com.fenneren.iglootest.data.model.Area;
import com.fenneren.iglootest.ui.activitys.MainActivity;
import com.fenneren.iglootest.ui.activitys.ScanLightActivity;
import com.fenneren.iglootest.utils.SettingView;
import com.fenneren.iglootest.utils.StatusBarUtils;
import com.fenneren.iglootest.utils.Utils;

import java.lang.ref.WeakReference;

public class NoLightFragment extends Fragment implements View.OnClickListener {

    private WeakReference<MainActivity> mActivity;

    public static NoLightFragment newInstance() {
        NoLightFragment noLightFragment = new NoLightFragment();
        return noLightFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast means the fragment can only be attached to a MainActivity; setToolbar also
        // casts the activity the same way.
        mActivity = new WeakReference<MainActivity>((MainActivity) context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // setHasOptionsMenu makes the framework call onCreateOptionsMenu for this fragment. The
        // toolbar is restyled before the layout is inflated, using the host activity's toolbar.
        setHasOptionsMenu(true);
        setToolbar();

        View mParent = inflater.inflate(R.layout.fragment_no_light, null);
        ImageView IvAddNewLight = (ImageView)mParent.findViewById(R.id.iv_add_new_light);
        IvAddNewLight.setOnClickListener(this);
        // The database is queried for record 1. When it is missing, a new area is built with an ID
        // from getNewAreaId, the latest place ID and the localized "all lights" name, and then
        // saved.
        Area allArea = DBManager.getInstance().getArea(1L);
        if (allArea ==null){
            allArea =new Area();
            allArea.setAreaID(DBManager.getInstance().getNewAreaId());
            allArea.setPlaceID(Utils.getLatestPlaceIdUsed(mActivity.get()));
            allArea.setName(getActivity().getString(R.string.all_lights_l));
            DBManager.getInstance().createOrUpdateArea(allArea);
        }
        return mParent;
    }

    private void setToolbar() {
        StatusBarUtils.setColor((MainActivity) getActivity(),getResources().getColor(R.color.toolbar_light));
        Toolbar mToolbar =((MainActivity)getActivity()).getToolbar();
        mToolbar.setBackgroundColor(getResources().getColor(R.color.toolbar_light));
        ImageView mIvCenter = (ImageView) mToolbar.findViewById(R.id.center_title_iv);
        TextView mTvCenter = (TextView)mToolbar.findViewById(R.id.center_title_tv);
        TextView mTvLeft =(TextView)mToolbar.findViewById(R.id.left_title_tv);
        TextView mTvRight =(TextView)mToolbar.findViewById(R.id.right_title_tv);
        mTvCenter.setVisibility(View.GONE);
        mTvLeft.setVisibility(View.GONE);
        mTvRight.setVisibility(View.GONE);
        mIvCenter.setVisibility(View.VISIBLE);
        mToolbar.setNavigationIcon(null);
    }

    @Override
    public void onClick(View v) {
        AddNewLight();
    }
    private void AddNewLight() {
        Intent i = new Intent(getActivity(), ScanLightActivity.class);
        // The request is started from the activity, so the result with request code 100 goes to
        // the activity's onActivityResult and not to this fragment's.
        getActivity().startActivityForResult(i, 100);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu,MenuInflater inflater) {
        // Clearing first leaves the setting menu as the only menu content while this fragment is
        // shown.
        menu.clear();
        inflater.inflate(R.menu.setting,menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_setting) {
           SettingView settingView = SettingView.getInstance(getActivity(),getFragmentManager());
            settingView.show();
        }
        // True is returned for every item, including items other than settings, so each one is
        // reported as handled here.
        return true;
    }


}
