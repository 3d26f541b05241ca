/*
 * Lets the user pick lights and join them into a new named area, one device at a time. When the
 * view is made, stored devices are split by their first group slot into ungrouped and
 * already-grouped lists for the adapter, whose check callbacks update the header texts and make
 * each picked light blink, then turn on. Saving a name builds the area; peekNextOperation sends
 * the assignment for the queue's head, and onEvent takes that device's bus reply, stores it with
 * the area id and sends the next. An empty queue saves the area and finishes the activity; a 15
 * second timeout reports failure.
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
import com.fenneren.iglootest.events.MeshResponseEvent;
import com.fenneren.iglootest.ui.activitys.AddNewGroupActivity;
import com.fenneren.iglootest.ui.adapter.AddNewGroupAdapter;
import com.fenneren.iglootest.utils.Utils;
import com.fenneren.iglootest.view.NewNameDialogFragment;
import com.fenneren.iglootest.view.WarnningDialogFragment;
import com.csr.csrmesh2.PowerState;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * {@link BaseFragment} subclass.
 */
public class AddNewGroupFragment extends BaseFragment  {

    private final String Tag="AddNewGroupFragment";

    private NewNameDialogFragment mNewNameDialogFragment;
    private RecyclerView mRvGroups;
    private DBManager mDBManager;
    private View mViewParent;
    private WeakReference<AddNewGroupActivity> mActivity;
    private TextView mTvSelectMultiple,mTvBlinking,mTvUnderGroup;

    private List<Device> mAllDevices=new ArrayList<>();
    private List<Device> mGroupList=new ArrayList<>();
    /**
     * Devices whose first group slot is 0; the next list holds those whose first slot is non-zero,
     * and a device with an empty group array goes in neither.
     */
    private List<Device> mUnGroupList=new ArrayList<>();
    private List<Device> mAlreadyGroupList=new ArrayList<>();
    /**
     * Queue of picked devices taken from the adapter at save time; its head is the device awaiting
     * a reply, and an entry leaves only once onEvent gets a non-zero group reply for it.
     */
    private List<Device> mDevicesToAdd;
    private AddNewGroupAdapter mAddNewGroupAdapter;


    /**
     * Runs the 15 second grouping timeout; the callback is removed when the queue empties and in
     * onDestroy.
     */
    private Handler mGroupTimeoutHandler = new Handler();
    /**
     * Carries the delayed power-on requests; onDestroy drops every pending message on it so none
     * run after the screen is gone.
     */
    private Handler mSendOnLightHandler=new Handler();
    /**
     * Device whose group assignment was sent last; onEvent ignores replies whose source id differs
     * from its id.
     */
    private Device mCurApplyDevice;
    /**
     * Area being filled; made on the first save and set back to null only after all devices are
     * grouped, so a save while it is still set keeps its existing id and name.
     */
    private Area mArea;

    /**
     * Made only when an assignment was actually sent; the timeout, onEvent and onDestroy dismiss
     * it.
     */
    private ProgressDialog progressDialog;


    /**
     * Instantiate this fragment.
     *
     * @return AddNewGroupFragment
     */
    public static AddNewGroupFragment newInstance() {
        AddNewGroupFragment fragment = new AddNewGroupFragment();
        return fragment;
    }

    /**
     * Activity initialize fragment.
     *
     * @param context the context
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = new WeakReference<AddNewGroupActivity>((AddNewGroupActivity) context);
    }

    /**
     * When creating fragment.
     *
     * @param savedInstanceState saved instance state
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDBManager = DBManager.getInstance();
    }

    /**
     * Creating the fragment's view.
     *
     * @param inflater           layout inflater
     * @param container          container view group
     * @param savedInstanceState saved instance state
     * @return parent view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("ContentValues", "onCreateView: ");
        // Registered here and unregistered in onDestroyView, so registration follows the view's
        // life and each new view registers once more.
        App.bus.register(this);
        mViewParent = inflater.inflate(R.layout.fragment_add_new_group, null);
        // Initialize views.
        initView();

        return mViewParent;
    }

    //view init
    private void initView() {
        mRvGroups= (RecyclerView) mViewParent.findViewById(R.id.group_rv);
        mTvSelectMultiple= (TextView) mViewParent.findViewById(R.id.select_multiple_lights_tv);
        mTvBlinking= (TextView) mViewParent.findViewById(R.id.blinking_tv);
        mTvUnderGroup= (TextView) mViewParent.findViewById(R.id.under_group_lights_tv);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRvGroups.setLayoutManager(new LinearLayoutManager(mActivity.get()));
        // Cleared first so a view made again does not add devices twice.
        mAlreadyGroupList.clear();
        mUnGroupList.clear();
        mGroupList.clear();

        mAllDevices = mDBManager.getAllDevicesList();
        // Only slot 0 is tested: groups {0, 4} goes to the ungrouped list, {4, 0} to the
        // already-grouped list, and an empty array to neither.
        for (Device d : mAllDevices) {
            int[] groups = d.getGroups();
            if (groups.length != 0) {
                if (groups[0] != 0) {
                    mAlreadyGroupList.add(d);
                } else mUnGroupList.add(d);
            }
        }
        mAddNewGroupAdapter=new AddNewGroupAdapter(mGroupList,mUnGroupList,mAlreadyGroupList);
        mRvGroups.setAdapter(mAddNewGroupAdapter);

        mAddNewGroupAdapter.setOnLightCheckListener(onLightCheckListener);


        // Tapping the group text opens the name dialog that starts the grouping run.
        mTvUnderGroup.setOnClickListener(onUnderGourpClickListener);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        App.bus.unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        hide_keyboard();
        // Removing the timeout and every pending power-on stops them from touching the dialog,
        // activity or lights after destruction.
        mGroupTimeoutHandler.removeCallbacks(groupDeviceTimeOut);
        mSendOnLightHandler.removeCallbacksAndMessages(null);
        // the timeout that would close the progress dialog is gone with the screen
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * groups lights Listener
     */
    private AddNewGroupAdapter.OnLightCheckListener onLightCheckListener
            = new AddNewGroupAdapter.OnLightCheckListener() {
        @Override
        public void HasLightCheck(int count) {
            // Any check hides the hint and shows the blink and group texts; the label counts the
            // picks.
            mTvSelectMultiple.setVisibility(View.GONE);
            mTvBlinking.setVisibility(View.VISIBLE);
            mTvUnderGroup.setVisibility(View.VISIBLE);
            // 0 and 1 take the singular, so count 1 reads group 1 light and count 3 reads group 3
            // lights.
            if (count==0||count==1){
                mTvUnderGroup.setText("group "+count+" light");
            }else
            mTvUnderGroup.setText("group "+count+" lights");
        }

        @Override
        public void HasNoLightCheck() {
            mTvSelectMultiple.setVisibility(View.VISIBLE);
            mTvBlinking.setVisibility(View.GONE);
            mTvUnderGroup.setVisibility(View.GONE);
        }

        @Override
        public void SelectGroupLight(final CompoundButton compoundButton, final Device device,boolean isGrouped) {
            Log.i(Tag, "SelectGroupLight"+device.getName());
           if (isGrouped){
               // Uses the first area found for the device's group list, so at least one area must
               // match; only that one is named in the warning.
               final Area area=mDBManager.getAreasbyGroupsId(device.getGroupsList()).get(0);
              String warn=mActivity.get().getString(R.string.selecting_light)+"\n"+device.getName();
              String title=mActivity.get().getString(R.string.add_this_light)+"\n"+area.getName();
              String leftButton=mActivity.get().getString(R.string.cancel);
              String rightButton=mActivity.get().getString(R.string.continu);

             final WarnningDialogFragment warnningDialogFragment=WarnningDialogFragment.newInstance(title,warn,leftButton,rightButton);
               // The dialog does not block: the attention and power-on requests below are sent
               // whatever the user later picks.
               warnningDialogFragment.show(getFragmentManager(),"");
               warnningDialogFragment.setOnWarnningDialogClickListener(new WarnningDialogFragment.OnWarnningDialogClickListener() {
                   // The yes callback unchecks the row's box; the no callback only closes the
                   // dialog and leaves it checked.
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
           }
            // Asks the light for attention (duration argument 2000) at once; the power-on for the
            // same device is posted 2500 ms later, so it follows the attention request.
            AttentionModel.setState(device.getDeviceID(),true, 2000);
            mSendOnLightHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d("ContentValues", "run: mSendOnLightHandler="
                    );
                    PowerModel.setState(device.getDeviceID(), PowerState.ON, false);
                }
            },2500);
        }

        @Override
        public void CancelGorupLight(Device device) {

        }
    };

    /**
     * click event -group lights to a group
     */
    private View.OnClickListener onUnderGourpClickListener=new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            mNewNameDialogFragment = NewNameDialogFragment.newInstance("", getString(R.string.creat_a_new_name_for_this_group));
            mNewNameDialogFragment.show(getFragmentManager(), "");
            mNewNameDialogFragment.setOnNewNameDialogClickListerner(new NewNameDialogFragment.OnNewNameDialogClickLiterner() {
                @Override
                public void OnSaveNameClick(String areaName) {

                    // An empty name only shows a toast; the name dialog stays open for another
                    // try.
                    if (areaName.equals("")){
                        //-----------------------------------------------groups name not allow null
                        Toast.makeText(mActivity.get(),"group name not allow null",Toast.LENGTH_SHORT).show();

                    }else {
                        // Takes the picked devices from the adapter as the queue that
                        // peekNextOperation and onEvent work through.
                        mDevicesToAdd = mAddNewGroupAdapter.getDevicesToAdd();
                        Log.i(Tag, "mDevicesToAdd:"+mDevicesToAdd.toString());
                        hide_keyboard();
                        // A new area gets a fresh id from the database and the place id last used;
                        // an area left from an earlier attempt is reused unchanged.
                        if(mArea == null) {
                            mArea = new Area();
                            mArea.setAreaID(mDBManager.getNewAreaId());
                            mArea.setPlaceID(Utils.getLatestPlaceIdUsed(mActivity.get()));
                            mArea.setName(areaName);
                        }
                        mGroupList.clear();
                        // Sends the first assignment at once; false means nothing was picked, so
                        // no progress dialog or timeout starts and the name dialog stays open.
                        boolean dontWait = peekNextOperation();

                        //------------------------------- create and display progress dailog;
                        if (dontWait) {
                            //-------------------------------Building device group.
                            progressDialog = new ProgressDialog(mActivity.get());
                            progressDialog.setIndeterminate(true);
                            progressDialog.setMessage("Grouping lights");
                            progressDialog.setCanceledOnTouchOutside(false);
                            progressDialog.show();
                            mNewNameDialogFragment.dismiss();
                            // If the run does not finish within 15000 ms the timeout reports
                            // failure; it leaves the queue and area as they are, so later replies
                            // are still handled.
                            mGroupTimeoutHandler.postDelayed(groupDeviceTimeOut, 15000);
                        }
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
     *--------------------------group light time out
     */
    private Runnable groupDeviceTimeOut=new Runnable() {
           // Closes the progress dialog and shows a failure toast through the activity's UI
           // thread; the name dialog was already closed before the timeout was posted.
           @Override
           public void run() {
               //timed out, remind user to try again
               progressDialog.dismiss();
               mActivity.get().runOnUiThread(new Runnable() {
                   @Override
                   public void run() {
                       Toast.makeText(mActivity.get(),"grouped light fail" , Toast.LENGTH_SHORT).show();
                   }
               });
           }
       };



    @Subscribe
    public void onEvent(MeshResponseEvent event) {
        switch (event.what) {
            case GROUP_MODEL_GROUPID:
            {int groupId=event.data.getInt("GroupID");
                // DeviceIdSrc!=lightID,not add
                int deviceId=event.data.getInt("DeviceIdSrc");
                // Replies from any other device are ignored; a reply can only be matched after a
                // save has set mCurApplyDevice.
                if (mCurApplyDevice.getDeviceID() == deviceId) {

                    Log.i("ContentValues", "onEvent:"+mCurApplyDevice.getLightType());
                    // For queue [A, B]: if A replies 0, A stays at the head and the call below
                    // resends to A; if A replies 7, A is stored and dropped, and B gets the next
                    // request.
                    if(groupId!= 0){  // == not in group, keep trying
                        // Slot 0 gets the area's id, not the id the device reported, then the
                        // device is saved to the database.
                        mCurApplyDevice.setGroup(0,mArea.getAreaID());
                        Log.i("ContentValues", "onEvent: GROUP_MODEL_GROUPID   "+mCurApplyDevice.getGroupsList().toString());
                        mDBManager.createOrUpdateDevice(mCurApplyDevice);
                        DBManager.getInstance().getDevice(mCurApplyDevice.getDatabaseId());
                        mDevicesToAdd.remove(mCurApplyDevice);
                    }
                    // Sends the next request or, with the queue empty, saves the area, clears
                    // mArea for a new run, removes the timeout before finishing the activity, and
                    // closes both dialogs.
                    if(!peekNextOperation()) {
                        //update and dismiss waiting
                        mDBManager.createOrUpdateArea(mArea);
                        mArea = null;
                        progressDialog.dismiss();
                        mGroupTimeoutHandler.removeCallbacks(groupDeviceTimeOut);
                        mNewNameDialogFragment.dismiss();
                        mActivity.get().finish();
                    }}
            }break;
        }
    }

    /**
     * Sends the group assignment for the next device to add.
     * @return true if an assignment was sent
     */
    private boolean peekNextOperation() {
        // Sends to the head without removing it; onEvent removes a device only after a non-zero
        // reply, so the same device is asked again until it answers so.
        boolean completeOperation = false;
        if (!mDevicesToAdd.isEmpty()) {
            mCurApplyDevice = mDevicesToAdd.get(0);
            Log.d(Tag, "mCurApplyDevice:"+mCurApplyDevice.toString());

            // Null entries are dropped and the search goes on; the recursion stops when the queue
            // is empty.
            if (mCurApplyDevice == null) {
                mDevicesToAdd.remove(mCurApplyDevice);
                return peekNextOperation();
            }
            final int groupIndex = mCurApplyDevice.getGroupsList().indexOf(0);
            Log.d(Tag, "groupIndex:"+groupIndex);
            Log.d(Tag, "mCurApplyDevice.getGroupsList:"+mCurApplyDevice.getGroupsList().toString());
            mCurApplyDevice.setGroupCheck(true);
            // Asks the device to take the area id as its group; its answer comes back as a
            // GROUP_MODEL_GROUPID event.
            GroupModel.setModelGroupId(mCurApplyDevice.getDeviceID(), 0xff, 0x00, 0x00, mArea.getAreaID());

            completeOperation = true;
        }
        return completeOperation;
    }

    /**
     * hide_keyboard when editing text has completed
     */
    private void hide_keyboard() {
           // Needs the fragment attached: it uses both the kept activity reference and
           // getActivity's window token.
           InputMethodManager  imm = (InputMethodManager) mActivity.get().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(this.getActivity().getWindow().getDecorView().getWindowToken(),0);
        }
    }
}
