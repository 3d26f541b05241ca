/*
 * Shows the settings screen for one group (an Area): a rename action, a delete action and an entry
 * into editing the group's lights. The Area is handed in through newInstance (its id also goes
 * into the arguments, from which onCreate reloads it when the fragment is rebuilt), and
 * onViewCreated binds the views and then attaches the three click listeners. onResume reloads
 * the area from DBManager by id each time, and later rename or delete actions act on that
 * reloaded object.
 * Renaming saves the new name to the label, the Area and the database. Deleting first updates and
 * saves every device in the area, then removes the area and closes the host activity with result
 * code 200.
 */
package com.fenneren.iglootest.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenneren.iglootest.R;
import com.fenneren.iglootest.api.GroupModel;
import com.fenneren.iglootest.data.database.DBManager;
import com.fenneren.iglootest.data.model.Area;
import com.fenneren.iglootest.data.model.devices.Device;
import com.fenneren.iglootest.ui.activitys.ModifyGroupActivity;
import com.fenneren.iglootest.view.NewNameDialogFragment;
import com.fenneren.iglootest.view.WarnningDialogFragment;

import java.util.List;

public class GroupSettingFragment extends BaseFragment {

    private RelativeLayout mRelLightName;
    private TextView mTvDisappearLightName, mTvDeleteLight;
    private Area mArea;
    private View mParentView;
    private FrameLayout mFrameGroupLights;

    /**
     * The Area is kept in a field and its id in the fragment arguments; onResume reads the id.
     */
    public static GroupSettingFragment newInstance(Area area) {
        GroupSettingFragment fragment = new GroupSettingFragment();
        fragment.mArea = area;
        Bundle args = new Bundle();
        args.putInt("areaId", area.getId());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // a fragment rebuilt by the system reloads its area from the arguments
        if (savedInstanceState != null) {
            mArea = DBManager.getInstance().getArea(getArguments().getInt("areaId"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with a null root, so the layout parameters of the XML root element are not
        // resolved against container.
        mParentView = inflater.inflate(R.layout.fragment_group_settings, null);

        return mParentView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView must run before setListener, which dereferences the view fields that initView
        // fills in.
        initView();
        setListener();
    }

    private void initView() {
        mRelLightName = (RelativeLayout) mParentView.findViewById(R.id.light_name_rel);
        mTvDisappearLightName = (TextView) mParentView.findViewById(R.id.disappear_light_name_tv);
        mTvDeleteLight = (TextView) mParentView.findViewById(R.id.delete_light_tv);
        mFrameGroupLights = (FrameLayout) mParentView.findViewById(R.id.group_lights_frame);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Replaces the held Area with the stored record on every resume. The label, and any later
        // rename or delete, therefore use the database copy rather than the instance passed to
        // newInstance.
        mArea = DBManager.getInstance().getArea(mArea.getId());
        mTvDisappearLightName.setText(mArea.getName());
    }

    private void setListener() {
        mRelLightName.setOnClickListener(onLightNameClickListener);
        mTvDeleteLight.setOnClickListener(onDeleteLightClickListener);
        mFrameGroupLights.setOnClickListener(onGroupLightsClickListener);
    }

    //-----------change group name-----------
    private View.OnClickListener onLightNameClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The rename dialog is prefilled with the current name of the reloaded area.
            final NewNameDialogFragment dialog = NewNameDialogFragment.newInstance(mArea.getName(), null);
            dialog.show(getFragmentManager(), "NewNameDialogFragment");
            dialog.setOnNewNameDialogClickListerner(new NewNameDialogFragment.OnNewNameDialogClickLiterner() {
                @Override
                public void OnSaveNameClick(String newName) {
                    // Only the empty string is rejected, with a toast, and the dialog stays open.
                    // Any other text, including a name made only of spaces, is saved to the label,
                    // the Area and the database before the dialog closes.
                    if (!newName.equals("")) {
                        mTvDisappearLightName.setText(newName);
                        mArea.setName(newName);
                        DBManager.getInstance().createOrUpdateArea(mArea);
                        dialog.dismiss();
                    } else {
                        Toast.makeText(getContext(), R.string.group_name_not_allow_null, Toast.LENGTH_SHORT).show();
                    }

                }

                @Override
                public void OnCancelClick() {
                    dialog.dismiss();
                }
            });

        }
    };

    //-----------delete group-----------
    private View.OnClickListener onDeleteLightClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final WarnningDialogFragment warnningDialogFragment = WarnningDialogFragment.newInstance(getString(R.string.remove_group), null, null, null);
            warnningDialogFragment.show(getFragmentManager(), "");
            warnningDialogFragment.setOnWarnningDialogClickListener(new WarnningDialogFragment.OnWarnningDialogClickListener() {
                @Override
                public void onYesClick() {
                    synchronized (this) {
                        // Each device in the area is told to leave the group (a new group can get
                        // its id again), gets resetGroupsArray applied and is saved before the
                        // area record is removed, so device updates are written before the group
                        // is gone.
                        List<Device> devices = DBManager.getInstance().getDevicesInArea(mArea.getId());
                        for (Device d : devices) {
                            GroupModel.setModelGroupId(d.getDeviceID(), 0xff, 0, 0, 0);
                            d.resetGroupsArray();
                            DBManager.getInstance().createOrUpdateDevice(d);
                        }
                        DBManager.getInstance().removeArea(mArea.getId());
                        warnningDialogFragment.dismiss();

                        // Hands result code 200 to the caller and closes the activity, so the
                        // screen does not stay open for a group that has just been removed.
                        getActivity().setResult(200);
                        getActivity().finish();
                    }
                }
                @Override
                public void onNoClick() {
                    warnningDialogFragment.dismiss();
                }
            });
        }
    };

    private View.OnClickListener onGroupLightsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent i = new Intent(getActivity(), ModifyGroupActivity.class);
            // Only the area id is passed, under the "areaId" key. When the user comes back,
            // onResume reloads the area from the database.
            i.putExtra("areaId", mArea.getId());
            startActivity(i);
        }
    };
}
