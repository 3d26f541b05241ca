/*
 * Lets the user change which lights belong to one area's mesh group and rename that group. When
 * the view is created, devices from the database are sorted into three lists by their first group
 * slot and handed to the adapter, whose check callbacks make the chosen light signal. Saving the
 * name dialog reads the adapter's pending removals and additions and applies them one device at a
 * time: peekNextOperation sends a group request for the head of a list, and the MeshResponseEvent
 * handler updates that device, stores it and calls peekNextOperation again until both lists are
 * empty. A 15 second timeout reports failure if the batch does not finish, and bus registration
 * and pending posts follow onResume and onPause.
 */
package com.fenneren.iglootest.ui.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.fenneren.iglootest.App;
import com.fenneren.iglootest.R;
import com.fenneren.iglootest.api.AttentionModel;
import com.fenneren.iglootest.api.GroupModel;
import com.fenneren.iglootest.api.PowerModel;
import com.fenneren.iglootest.data.database.DBManager;
import com.fenneren.iglootest.data.model.Area;
import com.fenneren.iglootest.data.model.devices.Device;
import com.fenneren.iglootest.data.model.devices.DeviceManager;
import com.fenneren.iglootest.events.MeshResponseEvent;
import com.fenneren.iglootest.ui.activitys.ModifyGroupActivity;
import com.fenneren.iglootest.ui.adapter.AddNewGroupAdapter;
import com.fenneren.iglootest.view.NewNameDialogFragment;
import com.fenneren.iglootest.view.WarnningDialogFragment;
import com.csr.csrmesh2.PowerState;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ModifyGroupFragment extends BaseFragment {
    private final String Tag = "ModifyGroupFragment";
    private WeakReference<ModifyGroupActivity> mActivity;
    private Area mArea;
    private View mViewParent;
    private RecyclerView mRvGroups;
    /**
     * Filled from the database in onViewCreated; only its first group slot decides which of the
     * three lists below a device joins.
     */
    private List<Device> mAllDevices = new ArrayList<>();
    private AddNewGroupAdapter mAddNewGroupAdapter;
    /**
     * Both pending lists stay null until the name dialog is saved, and onEvent and
     * peekNextOperation dereference them, so group responses are only handled after a save.
     */
    private List<Device> mDevicesToAdd;
    private List<Device> mDevicesToDelete;
    /**
     * The three lists split devices by groups[0]: 0 means ungrouped, the area's ID means this
     * group, any other value means another group. The adapter holds these same list objects, so
     * the moves made in onEvent appear after notifyDataSetChanged.
     */
    private List<Device> mGroupList = new ArrayList<>();
    private List<Device> mUnGroupList = new ArrayList<>();
    private List<Device> mAlreadyGroupList = new ArrayList<>();
    /**
     * The device whose group request is outstanding; onEvent acts only on a response whose source
     * device ID matches it.
     */
    private Device mCurApplyDevice;
    private ProgressDialog progressDialog;
    private TextView mTvSelectMultiple;
    private TextView mTvBlinking;
    private TextView mTvUnderGroup;
    private NewNameDialogFragment mNewNameDialogFragment;
    /**
     * The timeout handler carries only groupDeviceTimeOut, while the second one carries the
     * delayed power-on posts, so onPause can cancel each kind separately.
     */
    private Handler mGroupTimeoutHandler = new Handler();
    private Handler mSendOnLightHandler = new Handler();


    /**
     * Adapter callbacks that switch the header texts between the "select" prompt and the group
     * summary, and make a selected or deselected light signal.
     */
    private AddNewGroupAdapter.OnLightCheckListener onLightCheckListener = new AddNewGroupAdapter.OnLightCheckListener() {
        @Override
        public void HasLightCheck(int count) {
            mTvSelectMultiple.setVisibility(View.GONE);
            mTvBlinking.setVisibility(View.VISIBLE);
            mTvUnderGroup.setVisibility(View.VISIBLE);
            // A count of 1 gives "group 1 light" and 3 gives "group 3 lights"; a count of 0 would
            // also take the singular form.
            if (count < 2) {
                mTvUnderGroup.setText("group " + count + " light");

            } else {
                mTvUnderGroup.setText("group " + count + " lights");
            }
        }

        @Override
        public void HasNoLightCheck() {
            mTvSelectMultiple.setVisibility(View.VISIBLE);
            mTvBlinking.setVisibility(View.GONE);
            mTvUnderGroup.setVisibility(View.GONE);
        }

        @Override
        public void SelectGroupLight(final CompoundButton compoundButton, final Device device, boolean isAlreadyGroup) {
            Log.i("SelectGroupLight", "SelectGroupLight: " + device.getGroupsList());
            // For a light already in another group, the warning names the light and the first area
            // returned for its groups list; onYesClick unchecks the button and onNoClick only
            // closes the dialog. The attention and power-on requests below are sent whichever way
            // the user answers.
            if (isAlreadyGroup) {
                Area area = DBManager.getInstance().getAreasbyGroupsId(device.getGroupsList()).get(0);
                String warn = mActivity.get().getString(R.string.selecting_light) + "\n" + device.getName();
                String title = mActivity.get().getString(R.string.add_this_light) + "\n" + area.getName();
                String left = mActivity.get().getString(R.string.cancel);
                String right = mActivity.get().getString(R.string.continu);
                final WarnningDialogFragment warnningDialogFragment = WarnningDialogFragment.newInstance(title, warn, left, right);
                warnningDialogFragment.show(getFragmentManager(), "");

                warnningDialogFragment.setOnWarnningDialogClickListener(new WarnningDialogFragment.OnWarnningDialogClickListener() {
                    @Override
                    public void onYesClick() {
                        compoundButton.setChecked(false);
                        warnningDialogFragment.dismiss();
                    }

                    @Override
                    public void onNoClick() {
                        warnningDialogFragment.dismiss();

                    }
                });


                Log.i(Tag, device.getName());

            }
            // The power-on is posted 2500 ms later, 500 ms after the 2000 passed as the attention
            // duration, so the light is switched on once signalling should be over.
            AttentionModel.setState(device.getDeviceID(), true, 2000);
            mSendOnLightHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d("mSendOnLightHandler", "run: mSendOnLightHandler=");
                    PowerModel.setState(device.getDeviceID(), PowerState.ON, false);
                }
            }, 2500);
        }

        @Override
        public void CancelGorupLight(final Device device) {

            AttentionModel.setState(device.getDeviceID(), true, 2000);
            mSendOnLightHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    Log.d("mSendOnLightHandler", "run: mSendOnLightHandler=");
                    PowerModel.setState(device.getDeviceID(), PowerState.ON, false);
                }
            }, 2500);
        }
    };

    /**
     * The area is kept both directly and as the "areaId" argument, because a fragment recreated by
     * the system gets only the arguments back.
     */
    public static ModifyGroupFragment newInstance(Area area) {
        ModifyGroupFragment modifyGroupFragment = new ModifyGroupFragment();
        modifyGroupFragment.mArea = area;
        Bundle args = new Bundle();
        args.putInt("areaId", area.getId());
        modifyGroupFragment.setArguments(args);
        return modifyGroupFragment;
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
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast means this fragment can only be attached to a ModifyGroupActivity; any other
        // host throws ClassCastException.
        mActivity = new WeakReference<ModifyGroupActivity>((ModifyGroupActivity) context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // initView must run here, before onViewCreated, because that method uses the views it
        // looks up.
        mViewParent = inflater.inflate(R.layout.fragment_add_new_group, null);
        initView();
        return mViewParent;


    }

    private void initView() {
        mRvGroups = (RecyclerView) mViewParent.findViewById(R.id.group_rv);
        mTvSelectMultiple = (TextView) mViewParent.findViewById(R.id.select_multiple_lights_tv);
        mTvBlinking = (TextView) mViewParent.findViewById(R.id.blinking_tv);
        mTvUnderGroup = (TextView) mViewParent.findViewById(R.id.under_group_lights_tv);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRvGroups.setLayoutManager(new LinearLayoutManager(mActivity.get()));
        // For example, with an area ID of 5, groups {0, ...} goes to the ungrouped list, {5, ...}
        // is marked checked and goes to this group, and {7, ...} goes to the other-group list. A
        // device with an empty groups array is skipped and not shown.
        mAllDevices = DBManager.getInstance().getAllDevicesList();
        for (Device d : mAllDevices) {
            int[] groups = d.getGroups();
            if (groups.length == 0) continue;
            if (groups[0] == 0) {
                mUnGroupList.add(d);
            } else if (groups[0] == mArea.getAreaID()) {
                d.setGroupCheck(true);
                mGroupList.add(d);
            } else {
                mAlreadyGroupList.add(d);
            }

        }

        mAddNewGroupAdapter = new AddNewGroupAdapter(mGroupList, mUnGroupList, mAlreadyGroupList, mArea.getName());
        mRvGroups.setAdapter(mAddNewGroupAdapter);
        mAddNewGroupAdapter.setOnLightCheckListener(onLightCheckListener);
        mTvUnderGroup.setOnClickListener(onUnderGourpClickListener);
    }

    private View.OnClickListener onUnderGourpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mNewNameDialogFragment = NewNameDialogFragment.
                    newInstance(mArea.getName(), getString(R.string.creat_a_new_name_for_this_group));
            mNewNameDialogFragment.show(getFragmentManager(), "");
            mNewNameDialogFragment.setOnNewNameDialogClickListerner(new NewNameDialogFragment.OnNewNameDialogClickLiterner() {
                @Override
                public void OnSaveNameClick(String name) {
                    // An empty name only shows a toast and leaves the dialog open, so nothing is
                    // saved.
                    if (name.equals("")) {
                        Toast.makeText(mActivity.get(), "group name not allow null", Toast.LENGTH_SHORT).show();
                    } else {
                        mArea.setName(name);

                        // The new name is stored before any group request is sent, so a rename
                        // alone, or a rename whose light changes later fail, still stays saved.
                        DBManager.getInstance().createOrUpdateArea(mArea);
                        mDevicesToAdd = mAddNewGroupAdapter.getDevicesToAdd();
                        mDevicesToDelete = mAddNewGroupAdapter.getDevicesToDelete();
                        mAddNewGroupAdapter.setGroupName(name);
                        Log.i(Tag, "mDevicesToAdd:" + mDevicesToAdd.toString());
                        Log.i(Tag, "mDevicesToDelete:" + mDevicesToDelete.toString());
                        hide_keyboard();
                        // A true result means a request is on its way and a response is awaited,
                        // so the progress dialog and one 15000 ms timeout for the whole batch
                        // start here. With no pending changes nothing is shown.
                        boolean inprogress = peekNextOperation();
                        if (inprogress) {
                            progressDialog = new ProgressDialog(mActivity.get());
                            progressDialog.setIndeterminate(true);
                            progressDialog.setMessage("Changes in progress...");
                            progressDialog.setCanceledOnTouchOutside(false);
                            progressDialog.show();
                            mGroupTimeoutHandler.postDelayed(groupDeviceTimeOut, 15000);
                        }
                        // the name is saved, with or without changes to the lights
                        mNewNameDialogFragment.dismiss();

                    }
                }

                @Override
                public void OnCancelClick() {
                    mNewNameDialogFragment.dismiss();
                    hide_keyboard();
                }
            });


        }
    };
    /**
     * Runs when the batch has not finished within 15 s of the save. It only closes the dialog and
     * shows a toast, and any devices still in the pending lists stay there.
     */
    private Runnable groupDeviceTimeOut = new Runnable() {
        @Override
        public void run() {
            progressDialog.dismiss();
            mActivity.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mActivity.get(), "grouped light fail", Toast.LENGTH_SHORT).show();
                }
            });
        }
    };


    @Override
    public void onResume() {
        super.onResume();
        // Registering only while resumed means mesh responses that arrive while paused never reach
        // onEvent, and onPause also cancels the timeout and any pending power-on posts.
        App.bus.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        App.bus.unregister(this);
        hide_keyboard();
        mGroupTimeoutHandler.removeCallbacks(groupDeviceTimeOut);
        mSendOnLightHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onPause took the timeout that would close the progress dialog
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Subscribe
    public void onEvent(MeshResponseEvent event) {

        switch (event.what) {
            case GROUP_MODEL_GROUPID:
                int groupId = event.data.getInt("GroupID");
                int deviceId = event.data.getInt("DeviceIdSrc");
                Log.d(Tag, "mDevicesToDelete.groupId:" + groupId);
                // A non-zero GroupID confirms an addition: the device leaves the pending add list,
                // takes the area ID in slot 0 and moves to this group's list. A GroupID of 0
                // confirms a removal: the device's groups are reset and it moves to the ungrouped
                // list. For example, a reply of 5 to a request for area 5 takes the first branch.
                if (mCurApplyDevice.getDeviceID() == deviceId) {
                    if (groupId != 0) {
                        mDevicesToAdd.remove(mCurApplyDevice);
                        mCurApplyDevice.setGroup(0, mArea.getAreaID());
                        mGroupList.add(mCurApplyDevice);
                        mUnGroupList.remove(mCurApplyDevice);
                        mAlreadyGroupList.remove(mCurApplyDevice);
                    } else {
                        mDevicesToDelete.remove(mCurApplyDevice);
                        mCurApplyDevice.resetGroupsArray();
                        mUnGroupList.add(mCurApplyDevice);
                        mGroupList.remove(mCurApplyDevice);
                    }

                    // The confirmed device is stored before the next request is sent, so each
                    // completed step persists even if a later one times out.
                    DeviceManager.getInstance(App.get(mActivity.get())).createOrUpdateDevice(mCurApplyDevice, true);
                    // If a further request was sent, the timeout posted at save time keeps running
                    // and is not restarted. If none was sent, the batch is done: the timeout is
                    // cancelled, the area is saved, the header is reset, and the list is
                    // refreshed.
                    if (!peekNextOperation()) {
                        mGroupTimeoutHandler.removeCallbacks(groupDeviceTimeOut);
                        hide_keyboard();
                        DBManager.getInstance().createOrUpdateArea(mArea);
                        mActivity.get().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mTvSelectMultiple.setVisibility(View.VISIBLE);
                                mTvBlinking.setVisibility(View.GONE);
                                mTvUnderGroup.setVisibility(View.GONE);
                                progressDialog.dismiss();
                                mAddNewGroupAdapter.notifyDataSetChanged();
                            }
                        });

                    }
                }
                break;
            default:
                break;
        }


    }

    /**
     * Applies removals before additions. Each call sends a request for index 0 of the relevant
     * list, and the device stays there until onEvent removes it on a matching reply, so the next
     * call moves on. Removals send group ID 0 and additions send the area ID.
     */
    private boolean peekNextOperation() {
        if (!mDevicesToDelete.isEmpty()) { /* deleting devices before adding */
            mCurApplyDevice = mDevicesToDelete.get(0);
            Log.d(Tag, "mDevicesToDelete.mCurApplyDevice:" + mCurApplyDevice.toString());
            if (mCurApplyDevice == null) {
                mDevicesToAdd.remove(mCurApplyDevice);
                return peekNextOperation();
            } else {
                // groupIndex is only logged and does not affect which request is sent.
                int groupIndex = mCurApplyDevice.getGroupsList().indexOf(0);
                Log.d(Tag, "mDevicesToDelete.groupIndex:" + groupIndex);
                Log.d(Tag, "mDevicesToDelete.mCurApplyDevice.getGroupsList:" + mCurApplyDevice.getGroupsList().toString());
                GroupModel.setModelGroupId(mCurApplyDevice.getDeviceID(), 0xff, 0, 0, 0);
                return true;
            }
        } else if (!mDevicesToAdd.isEmpty()) {
            mCurApplyDevice = mDevicesToAdd.get(0);
            Log.d(Tag, "mCurApplyDevice:" + mCurApplyDevice.toString());
            if (mCurApplyDevice == null) {
                mDevicesToAdd.remove(mCurApplyDevice);
                return peekNextOperation();
            } else {
                int groupIndex = mCurApplyDevice.getGroupsList().indexOf(0);
                Log.d(Tag, "groupIndex:" + groupIndex);
                Log.d(Tag, "mCurApplyDevice.getGroupsList:" + mCurApplyDevice.getGroupsList().toString());
                // The device is marked checked when its request is sent, before any reply confirms
                // the addition.
                mCurApplyDevice.setGroupCheck(true);
                GroupModel.setModelGroupId(mCurApplyDevice.getDeviceID(), 0xff, 0, 0, mArea.getAreaID());
                return true;
            }
        }
        return false;

    }

    /**
     * Hides the soft keyboard using the token of the host window's decor view, so it works
     * whichever view currently has focus.
     */
    private void hide_keyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != imm) {
            imm.hideSoftInputFromWindow(getActivity()
                    .getWindow().getDecorView().getWindowToken(), 0);
        }
    }

}
