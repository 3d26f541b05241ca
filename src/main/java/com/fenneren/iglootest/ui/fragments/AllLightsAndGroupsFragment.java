/*
 * Shows mesh lights and groups on two swipeable pages and keeps each light's power, colour
 * temperature and brightness in step with the mesh. Handler loops do the timed work. One polls the
 * visible lights one per second and marks a light disconnected after three unanswered polls. Two
 * others send the latest light or group switch change at most every 100 ms. Replies arrive as Otto
 * bus events while resumed; they update the Device objects and the database, then refresh the
 * adapters on the UI thread. Deleting a connected light fetches its UUID if needed, resets it, and
 * waits up to 20 seconds for discovery to report its hash before removing it locally.
 */
package com.fenneren.iglootest.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenneren.iglootest.App;
import com.fenneren.iglootest.Constants;
import com.fenneren.iglootest.R;
import com.fenneren.iglootest.api.Association;
import com.fenneren.iglootest.api.ConfigModel;
import com.fenneren.iglootest.api.DataModel;
import com.fenneren.iglootest.api.PowerModel;
import com.fenneren.iglootest.data.database.DBManager;
import com.fenneren.iglootest.data.model.Area;
import com.fenneren.iglootest.data.model.devices.Device;
import com.fenneren.iglootest.events.MeshResponseEvent;
import com.fenneren.iglootest.events.MeshSystemEvent;
import com.fenneren.iglootest.ui.activitys.AddNewGroupActivity;
import com.fenneren.iglootest.ui.activitys.EditActivity;
import com.fenneren.iglootest.ui.activitys.MainActivity;
import com.fenneren.iglootest.ui.activitys.ScanLightActivity;
import com.fenneren.iglootest.ui.adapter.AllLightsAdapter;
import com.fenneren.iglootest.ui.adapter.GroupsAdapter;
import com.fenneren.iglootest.utils.SettingView;
import com.fenneren.iglootest.utils.StatusBarUtils;
import com.fenneren.iglootest.utils.Utils;
import com.fenneren.iglootest.view.WarnningDialogFragment;
import com.csr.csrmesh2.DeviceInfo;
import com.csr.csrmesh2.MeshService;
import com.csr.csrmesh2.PowerState;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class AllLightsAndGroupsFragment extends BaseFragment {
    private final String Tag="AllLightsAndGroupsFrag";
    /**
     * Lights loaded from the database in each onResume. Poll replies update these same Device
     * objects, which are also the ones handed to the lights adapter.
     */
    private List<Device> mLightsList;
    private List<Area> mGroupsList;
    private Device mCurDevice;
    /**
     * Power state last picked by either switch listener. The light and group send loops share it,
     * so whichever pending flag is set sends this value.
     */
    private PowerState mCurstate;
    /**
     * The first flag marks a pending light send and the second a pending group send. Listeners set
     * them and the send loops clear them after sending, so several toggles within one 100 ms tick
     * collapse into one send of the latest state.
     */
    private boolean mNewPowerState1, mNewPowerState2;
    /**
     * Lights still to poll in the current round. It is refilled from mVisableItemList whenever it
     * runs empty.
     */
    private Queue<Device> mDeviceToGetState = new LinkedList<>();
    private final int TRANSMIT_LIGHT_POWER_STATE_MS = 100;
    private Handler mGroupSwitchHandler = new Handler();
    private Handler mLightSwitchHandler = new Handler();
    /**
     * Delays the restart of polling after a light switch is toggled.
     */
    private Handler mWaitTimeToCheckHandler=new Handler();
    private Handler mGetLightStateHandler = new Handler();
    /**
     * Holds the removal timeout that startCheckingScanInfo schedules.
     */
    private Handler mRemoveDeviceTimeoutHandler = new Handler();
    /**
     * Devices of the rows currently visible in the lights list. It is filled only by the scroll
     * listener, so a poll round covers only lights that were on screen.
     */
    private CopyOnWriteArrayList<Device> mVisableItemList = new CopyOnWriteArrayList<>();
    /**
     * Set in onAttach and used for the toolbar, inflation, dialogs and runOnUiThread.
     */
    private WeakReference<MainActivity> mActivity;
    private Activity context;
    private AllLightsAdapter mAllLightsAdapter;
    private GroupsAdapter mGroupsAdapter;
    private LinearLayoutManager mLinearLayoutManager;
    private DBManager mDBManger;
    private View mParentVew;
    private TextView mTvAllLights, mTvGroups;
    private ViewPager mViewPager;
    /**
     * Hash of the light being removed, compared with the hash in each DEVICE_UUID event.
     * INVALID_VALUE means no removal is waiting for discovery.
     */
    private int mHashExpected = Constants.INVALID_VALUE;
    /**
     * Config info last requested during a removal. The TIMEOUT branch only ends the removal while
     * this is UUID_LOW or UUID_HIGH.
     */
    private DeviceInfo mCurrentRequestState = null;
    /**
     * Light picked for deletion. It is set when its delete button is pressed and read by the
     * config, timeout, reset and delete steps.
     */
    private Device mCurDeleteDevice;
    private ProgressDialog mProgressDialog;
    private Area mCurArea;
    /**
     * Visible row range of the lights list, and the last selected page, which onResume restores.
     */
    private int firstItemPosition, lastItemPosition, pagePosition;
    /**
     * The groups label moves the pager to page 1; any other view using this listener moves it to
     * page 0.
     */
    private View.OnClickListener OnTabClickListerner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.equals(mTvGroups)) {
                Log.i(Tag, "OnTabClickListerner: 1");
                mViewPager.setCurrentItem(1);
            } else {
                Log.i(Tag, "OnTabClickListerner: 0");
                mViewPager.setCurrentItem(0);
            }
        }
    };
    /**
     * Cursor x from the last page scroll. onResume reapplies it so the tab cursor stays under the
     * selected tab.
     */
    private float mCursorPos;
    private ImageView mIvCursor;
    /**
     * Runs every 1000 ms on mGetLightStateHandler. A tick that finds the queue empty only refills
     * it; every other tick polls the head of the queue. Replies in onEvent reset a light's check
     * count to 0.
     */
    private Runnable sendLightPowerStateCallback = new Runnable() {
        @Override
        public void run() {
            if (mDeviceToGetState.isEmpty()) {
                // Trace with three visible lights: the first tick queues them, the next three
                // ticks poll one each, and the fifth tick refills the queue.
                for (Device d : mVisableItemList) {
                    mDeviceToGetState.add(d);
                }
            } else {
                final Device d = mDeviceToGetState.peek();
                mDeviceToGetState.remove();
                Log.i(Tag, "sendLightPowerStateCallback.deviceId==" + d.getDeviceID());
                byte[] data = new byte[3];
                //The 0x0008 command allows the state of a device or group to be interrogated.
                data[0] = 0x08;
                data[1] = 0;
                data[2] = (byte) 0x01;
                try {
                    DataModel.sendData(d.getDeviceID(), data, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Each poll raises the check count: 0 becomes 1, 1 becomes 2, and 2 becomes 3,
                // which marks the light disconnected. At count 3 the value 4 is not stored, so the
                // disconnect is written once until a reply resets the count.
                int i = d.getCheckCount();
                i++;
                Log.i(Tag, "sendLightPowerStateCallback "
                        + d.getCheckCount() + "  mCurRequestId:" + mCurRequestId+"i===="+i);
                if (i < 4) {
                    d.setCheckCount(i);
                    Log.d("sendLightPowerState", "run: setCheckCount()==" + i);
                    if (i == 3) {
                        Log.d("sendLightPowerState", "run: device.isConnected()==" + d.isConnected());
                        d.setConnected(false);
                        // The disconnected flag is saved, then copied onto each entry of
                        // mLightsList with the same device ID, and that row is redrawn on the UI
                        // thread.
                        mDBManger.createOrUpdateDevice(d);
                        for (final Device d2 : mLightsList) {
                            if (d.getDeviceID() == d2.getDeviceID()) {
                                d2.setConnected(false);
                                mActivity.get().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mAllLightsAdapter.updateDevices(d2);
                                    }
                                });
                            }
                        }
                    }
                }
            }
            // Reschedules itself, so polling continues until stopGetLightPowerState removes it.
            mGetLightStateHandler.postDelayed(this, 1000);
        }
    };
    /**
     * How long a removal waits for discovery to report the light's hash before removeDeviceTimeOut
     * reports failure.
     */
    public static final int WAITING_RESPONSE_MS = 20000;
    private int mCurRequestId = -1;
    /**
     * Sends a pending group switch change on a 100 ms cycle. Area ID 1 is sent to address 0, and
     * any other area to its own ID.
     */
    Runnable groupSwitchCallback = new Runnable() {
        @Override
        public void run() {
            if (mNewPowerState2) {
                if (mCurArea == null) {
                    return;
                }
                if(mCurArea.getAreaID()==1) {
                    Log.i(Tag, "area.isOn()" + mCurArea.getAreaType());
                    PowerModel.setState(0, mCurstate, false);
                }else {
                    PowerModel.setState(mCurArea.getAreaID(), mCurstate, false);
                }
                Log.i(Tag, "area.toString()" + mCurArea.getAreaType());
                for (final Area area : mGroupsList) {
                    if (mCurArea.getAreaID() == 1) {
                        area.isOn();
                        Log.i(Tag, "onName: " + area.getAreaType());
                        mDBManger.createOrUpdateArea(area);
                        mActivity.get().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mGroupsAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
                mNewPowerState2 = false;
            }
            // Reposts itself, keeping the loop alive until stopGroupSwitch.
            mGroupSwitchHandler.postDelayed(this, TRANSMIT_LIGHT_POWER_STATE_MS);
        }
    };
    /**
     * Sends the pending light switch change once to mCurDevice, then clears the flag so the next
     * ticks send nothing until another toggle.
     */
    Runnable LightSwitchCallback = new Runnable() {
        @Override
        public void run() {
            if (mNewPowerState1) {
                PowerModel.setState(mCurDevice.getDeviceID(), mCurstate, false);
                mNewPowerState1 = false;
            }
            mGroupSwitchHandler.postDelayed(this, TRANSMIT_LIGHT_POWER_STATE_MS);
        }
    };
    /**
     * Restarts polling. A light toggle posts this 2000 ms later.
     */
    private Runnable startGetLightCallback=new Runnable() {
        @Override
        public void run() {
            startGetLightPowerState();
        }
    };

    public static AllLightsAndGroupsFragment newInstance() {
        AllLightsAndGroupsFragment instance = new AllLightsAndGroupsFragment();
        return instance;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a MainActivity; any other activity fails this cast.
        mActivity = new WeakReference<MainActivity>((MainActivity) context);
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDBManger = DBManager.getInstance();
        context = getActivity();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Enables onCreateOptionsMenu. setToolbar relies on mActivity, which onAttach sets before
        // this runs.
        setHasOptionsMenu(true);
        setToolbar();
        mParentVew = inflater.inflate(R.layout.fragment_all_lights_and_groups, container, false);
        return mParentVew;
    }
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(Tag,"onViewCreated: ");
        // initView must run first, because initEvent wires up the views it finds.
        initView();
        initEvent();
    }
    private void initView() {
        mViewPager = (ViewPager) mParentVew.findViewById(R.id.lights_list_vp);
        mViewPager = (ViewPager) mParentVew.findViewById(R.id.lights_list_vp);
        mTvAllLights = (TextView) mParentVew.findViewById(R.id.all_lights_tv);
        mTvGroups = (TextView) mParentVew.findViewById(R.id.groups_tv);
        mIvCursor = (ImageView) mParentVew.findViewById(R.id.tab_cursor_iv);
    }
    @SuppressLint("NewApi")
    private void initEvent() {
        mTvGroups.setOnClickListener(OnTabClickListerner);
        mTvAllLights.setOnClickListener(OnTabClickListerner);
        mViewPager.setAdapter(new MyViewPageAdapter());
        // Moves the tab cursor while swiping and switches the loops when a page settles.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Log.i(Tag, "OnTabClickListerner: " + positionOffsetPixels);
                if (positionOffsetPixels != 0) {
                    if (position == 0) {
                        Log.d(Tag, "onPageScrolled: " + positionOffsetPixels);
                        // The cursor moves by half the swipe offset; for example, an offset of 540
                        // px puts it at x 270. A zero offset is skipped, so a settled page leaves
                        // the cursor where it was.
                        mIvCursor.setX(positionOffsetPixels / 2);
                    } else {
                        Log.d(Tag, "onPageScrolled: " + positionOffsetPixels);
                        mIvCursor.setX(positionOffsetPixels / 2);
                    }
                    mCursorPos = mIvCursor.getX();
                }

            }

            @Override
            public void onPageSelected(int position) {
                // Page 0 highlights the lights tab, starts polling and the light send loop, and
                // stops the group loop. Page 1 does the reverse and stops polling.
                if (position == 0) {
                    mTvGroups.setTextColor(getResources().getColor(R.color.text_grey));
                    mTvAllLights.setTextColor(getResources().getColor(R.color.toolbar_dark));
                    startGetLightPowerState();
                    stopGroupSwitch();
                    startLightSwitch();
                    pagePosition = 0;
                } else {
                    mTvGroups.setTextColor(getResources().getColor(R.color.toolbar_dark));
                    mTvAllLights.setTextColor(getResources().getColor(R.color.text_grey));
                    stopGetLightPowerState();
                    startGroupSwitch();
                    stopLightSwitch();
                    pagePosition = 1;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }
    @Override
    public void onStop() {
        super.onStop();
        Log.d(Tag,"onDestory: allLights");
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears any items already in the menu before adding only the settings item.
        menu.clear();
        inflater.inflate(R.menu.setting, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the settings item opens anything, but true is returned for every item.
        if (item.getItemId() == R.id.action_setting) {
            SettingView settingView=SettingView.getInstance(getActivity(),getFragmentManager());
            settingView.show();
        }
        return true;
    }
    private void setToolbar() {
        // Restyles the shared activity toolbar: light colour, only the centre image shown, and no
        // navigation icon.
        StatusBarUtils.setColor((MainActivity) getActivity(), getResources().getColor(R.color.toolbar_light));
        Toolbar mToolbar = mActivity.get().getToolbar();
        mToolbar.setBackgroundColor(getResources().getColor(R.color.toolbar_light));
        ImageView mIvCenter = (ImageView) mToolbar.findViewById(R.id.center_title_iv);
        TextView mTvCenter = (TextView) mToolbar.findViewById(R.id.center_title_tv);
        TextView mTvLeft = (TextView) mToolbar.findViewById(R.id.left_title_tv);
        TextView mTvRight = (TextView) mToolbar.findViewById(R.id.right_title_tv);
        mTvCenter.setVisibility(View.GONE);
        mTvLeft.setVisibility(View.GONE);
        mTvRight.setVisibility(View.GONE);
        mIvCenter.setVisibility(View.VISIBLE);
        mToolbar.setNavigationIcon(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(Tag, "onResume: ");
        // Registering here and unregistering in onPause limits bus events to the resumed state.
        App.bus.register(this);
        // Polling starts only when the lights page is showing; both send loops restart regardless
        // of page.
        if (mViewPager.getCurrentItem() == 0) {
            startGetLightPowerState();
        }
        startGroupSwitch();
        startLightSwitch();
        // Lists are reloaded from the database on each resume, so changes saved by other screens
        // appear. Adapters that already exist receive the new lists.
        mGroupsList = mDBManger.getAllAreaList();
        mLightsList = mDBManger.getAllDevicesList();
        if (mAllLightsAdapter != null) {
            mAllLightsAdapter.updateDevices(mLightsList);
        }
        if (mGroupsAdapter != null) {
            mGroupsAdapter.updateAreas(mGroupsList);
        }
        for (Area a : mGroupsList) {
            Log.i(Tag, "onResume: " + a.getName() + a.isOn());
        }
        // Restores the page and cursor saved by the pager listeners.
        mViewPager.setCurrentItem(pagePosition);
        mIvCursor.setX(mCursorPos);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(Tag, "onPause: allLight");
        // Stops every loop and pending callback, including the removal timeout, before leaving the
        // bus.
        stopGetLightPowerState();
        stopGroupSwitch();
        stopLightSwitch();
        mWaitTimeToCheckHandler.removeCallbacks(startGetLightCallback);
        mWaitTimeToCheckHandler.removeCallbacksAndMessages(null);
        mRemoveDeviceTimeoutHandler.removeCallbacks(removeDeviceTimeOut);
        mRemoveDeviceTimeoutHandler.removeCallbacksAndMessages(null);
        App.bus.unregister(this);
    }

    @Override
    protected void registerForBus() {
        super.registerForBus();
    }

    @Subscribe
    public void onEvent(MeshResponseEvent event) {
        int deviceId = 0;

        switch (event.what) {
            case DATA_RECEIVE_BLOCK:
                final byte[] data = event.data.getByteArray("DatagramOctets");

                int deviceIdSrc = event.data.getInt("DeviceIdSrc");
                Log.i(Tag, "onEvent: data " +" " + Arrays.toString(data));

                // Replies of 6 or more bytes carry colour temperature in bytes 2 and 3 (high byte
                // first), brightness in byte 4 and power in byte 5. Shorter data is ignored.
                if (data.length >= 6) {
                    byte[] color = new byte[2];
                    color[0] = data[2];
                    color[1] = data[3];
                    int c = getInt(color);
                    int bright = (data[4] & 0xFF);
                    int powerState = (data[5] & 0xFF);
                    getInt(color);
                    // Brightness 15 to 255 maps to 0 to 100 percent. For example, 255 gives 100,
                    // 135 gives 120 * 100 / 240 = 50, and 15 gives 0.
                    int progress = (bright-15) * 100 / (255-15);
                    Log.d(Tag, "onEvent: " +
                            "color =" + c+ "  progress=" + progress + " powerState==" + powerState);
                    for (final Device d : mLightsList) {
                        Log.d(Tag,"onEvent:lightType == "+d.getLightType());
                        if (d.getDeviceID() == deviceIdSrc) {
                            // For light types 0x07, 0x08 and 0x09 the six listed temperatures swap
                            // end for end: 5000 with 2700, 4500 with 3000, 4000 with 3500. The
                            // else-if chain swaps each value once; other values pass unchanged.
                            if (d.getLightType() == 0x07||d.getLightType() == 0x08||d.getLightType() == 0x09){
                                if(c==5000){
                                    c=2700;
                                }
                               else if(c==4500){
                                    c=3000;
                                }
                               else if(c==4000){
                                    c=3500;
                                }
                               else if(c==3500){
                                    c=4000;
                                }
                               else if (c==3000){
                                    c=4500;
                                }
                               else if (c==2700){
                                    c=5000;
                                }
                            }
                            // A power byte of 1 means on; any other value means off.
                            boolean isOn = powerState == 1 ? true : false;
                            Log.d(Tag, "onEvent: " +
                                    "isOn==" + d.isOn() + "::" + isOn
                                    + ",color==" + d.getColorTemperature() + "::" + c
                                    + ",bright==" + d.getBright() + "::" + progress);
                            // The light is saved and redrawn only when a field differs or it was
                            // marked disconnected, so repeated identical replies cause no writes.
                            if (d.isOn() != isOn
                                    || d.getColorTemperature() != c
                                    || d.getBright() != progress
                                    || !d.isConnected()) {
                                Log.d(Tag, "onEvent: " +
                                        "colorTemperature===" + c);
                                d.setConnected(true);
                                d.setOn(isOn);
                                d.setColorTemperature(c);
                                d.setBright(progress);
                                d.setCheckCount(0);
                                mDBManger.createOrUpdateDevice(d);
                                mActivity.get().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.i(Tag, "run: ");
                                        mAllLightsAdapter.updateDevices(d);
                                    }
                                });
                            }
                            // The count is also cleared on the visible-list entries, which are the
                            // objects the poll loop counts on. An answering light therefore starts
                            // its missed-poll count from 0 again.
                            for (Device d2 : mVisableItemList) {
                                if (d2.getDeviceID() == d.getDeviceID()) {
                                    d2.setCheckCount(0);
                                }
                            }
                        }
                    }
                }
                break;
            // Only replies about mCurDeleteDevice count here. MODEL_LOW is saved and followed by a
            // MODEL_HIGH request. The UUID halves chain the same way, and the arrival of UUID_HIGH
            // triggers the reset.
            case CONFIG_INFO:
                deviceId = event.data.getInt("DeviceIdSrc");
                DeviceInfo infoType = DeviceInfo.values()[event.data.getInt("Info")];
                if ((mCurDeleteDevice != null && deviceId == mCurDeleteDevice.getDeviceID())) {
                    if (infoType == DeviceInfo.MODEL_LOW) {
                        long modelLow = event.data.getLong("Information");
                        mCurDeleteDevice.setModelLow(modelLow);
                        mCurDeleteDevice = mDBManger.createOrUpdateDevice(mCurDeleteDevice);
                        mCurrentRequestState = DeviceInfo.MODEL_HIGH;
                        ConfigModel.getInfo(mCurDeleteDevice.getDeviceID(), DeviceInfo.MODEL_HIGH);
                    } else if (infoType == DeviceInfo.MODEL_HIGH) {
                        long modelHigh = event.data.getLong("Information");
                        mCurDeleteDevice.setModelHigh(modelHigh);
                        mCurDeleteDevice = mDBManger.createOrUpdateDevice(mCurDeleteDevice);
                    } else if (infoType == DeviceInfo.UUID_LOW) {
                        Log.i(Tag, "onEvent: UUID_LOW");
                        long uuidLow = event.data.getLong("Information");
                        mCurDeleteDevice.setUuidLow(uuidLow);
                        mCurrentRequestState = DeviceInfo.UUID_HIGH;
                        ConfigModel.getInfo(mCurDeleteDevice.getDeviceID(), DeviceInfo.UUID_HIGH);
                    } else if (infoType == DeviceInfo.UUID_HIGH) {
                        Log.i(Tag, "onEvent: UUID_HIGH");
                        long uuidHigh = event.data.getLong("Information");
                        mCurDeleteDevice.setUuidHigh(uuidHigh);
                        // Both UUID halves are now set on the device before resetDevice reads
                        // getUuid.
                        resetDevice();
                    }
                }
                break;
            case TIMEOUT:
                // Ends the removal only for a timeout of expected message type 209, from the light
                // being removed, while a UUID half is outstanding.
                int responseType = event.data.getInt("_EXPECTEDMESSAGE");
                if (responseType == 209) {
                    deviceId = event.data.getInt("DeviceIdSrc");
                    if (mCurDeleteDevice != null && deviceId == mCurDeleteDevice.getDeviceID()) {
                        if (mCurrentRequestState == DeviceInfo.UUID_LOW || mCurrentRequestState == DeviceInfo.UUID_HIGH) {
                            // the removal ends here, as when its own timeout fires
                            mRemoveDeviceTimeoutHandler.removeCallbacks(removeDeviceTimeOut);
                            removeDeviceTimeOut.run();
                        }
                    }
                }
                break;
            case DEVICE_UUID:
                // A discovered device whose hash equals the one saved at removal confirms the
                // reset. Polling restarts, the light is deleted locally, and the progress dialog
                // closes.
                int uuidHash = event.data.getInt("UUIDHASH31");
                if (uuidHash == mHashExpected) {
                    startGetLightPowerState();
                    deleteDevice();
                    hideProgress();
                }
                break;

        }
    }

    /**
     * Reads two bytes as an unsigned 16-bit value, high byte first. For example, {0x0A, 0x8C}
     * gives 2560 + 140 = 2700.
     */
    public static int getInt(byte[] b) {
        return ((b[0] << 8) & 0xFF00) | (b[1] & 0xFF);
    }

    private void deleteDevice() {
        // Removes mCurDeleteDevice from the database and the list, then redraws. Discovery stops
        // only when a hash was being waited for. This path runs after a confirmed reset, and also
        // directly for a disconnected light.
        mDBManger.removeDevice(mCurDeleteDevice.getDatabaseId());
        mLightsList.remove(mCurDeleteDevice);
        mActivity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAllLightsAdapter.updateDevices(mLightsList);
            }
        });
        // Stops discovery only when a removal was waiting on a hash; a disconnected light's local
        // delete leaves discovery alone.
        if (mHashExpected != Constants.INVALID_VALUE) {
            stopCheckingScanInfo();
        }
        // Cancels the pending timeout so a completed removal does not also show the error toast.
        mRemoveDeviceTimeoutHandler.removeCallbacks(removeDeviceTimeOut);
        mRemoveDeviceTimeoutHandler.removeCallbacksAndMessages(null);
    }

    @Subscribe
    public void onEvent(MeshSystemEvent event) {
        // When the mesh channel is not ready, every light is marked disconnected, saved, and the
        // whole list is redrawn.
        switch (event.what) {
            case CHANNEL_NOT_READY:
                for (Device d : mLightsList) {
                    d.setConnected(false);
                    mDBManger.createOrUpdateDevice(d);
                }
                mActivity.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAllLightsAdapter.notifyDataSetChanged();
                    }
                });
                break;
        }
    }

    private void startGetLightPowerState() {
        // Any pending poll is cleared first, so repeated starts never run two loops. The first
        // poll comes 1000 ms later.
        mGetLightStateHandler.removeCallbacks(sendLightPowerStateCallback);
        mGetLightStateHandler.removeCallbacksAndMessages(null);
        mGetLightStateHandler.postDelayed(sendLightPowerStateCallback, 1000);
    }

    private void stopGetLightPowerState() {
        mGetLightStateHandler.removeCallbacks(sendLightPowerStateCallback);
        mGetLightStateHandler.removeCallbacksAndMessages(null);
    }
    /**
     * Shown when Utils.isFastDoubleClick reports a quick repeat. The toggle itself has already
     * been applied by then.
     */
    private void showOperateFrequentlyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getActivity().getString(R.string.operate_frequently))
                .setCancelable(false)
                .setPositiveButton(getActivity().getString(R.string.dialog_action_ok), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    private void startGroupSwitch() {
        // The group loop starts at once; each start first clears pending runs so only one loop
        // exists.
        mGroupSwitchHandler.removeCallbacks(groupSwitchCallback);
        mGroupSwitchHandler.removeCallbacksAndMessages(null);
        mGroupSwitchHandler.postDelayed(groupSwitchCallback, 0);
    }

    private void stopGroupSwitch() {
        mGroupSwitchHandler.removeCallbacks(groupSwitchCallback);
        mGroupSwitchHandler.removeCallbacksAndMessages(null);
    }

    private void startLightSwitch() {
        mLightSwitchHandler.removeCallbacks(LightSwitchCallback);
        mLightSwitchHandler.removeCallbacksAndMessages(null);
        // The light loop's first run comes after one 100 ms interval.
        mLightSwitchHandler.postDelayed(LightSwitchCallback, TRANSMIT_LIGHT_POWER_STATE_MS);
    }

    private void stopLightSwitch() {
        mLightSwitchHandler.removeCallbacks(LightSwitchCallback);
        mLightSwitchHandler.removeCallbacksAndMessages(null);
    }

    private void resetDevice() {
        // With a known UUID the reset goes through ConfigModel, using the 64-bit hash of the UUID
        // and the device key. Otherwise it goes through Association, using only the device ID and
        // key.
        UUID deviceUUID = mCurDeleteDevice.getUuid();
        Log.i(Tag, "resetDevice: deviceUUID  " + deviceUUID);
        if (deviceUUID != null) {
            ConfigModel.resetDevice(mCurDeleteDevice.getDeviceID(),
                    MeshService.getDeviceHash64FromUuid(mCurDeleteDevice.getUuid()),
                    mCurDeleteDevice.getDmKey());
        } else {
            Association.resetDevice(mCurDeleteDevice.getDeviceID(), mCurDeleteDevice.getDmKey());
        }
    }

    private void hideProgress() {
        // With no dialog open this only clears the field.
        if (mProgressDialog != null)
            mProgressDialog.dismiss();
        mProgressDialog = null;
    }

    private void showProgress() {
        // Replaces any dialog still open, so at most one shows. It cannot be cancelled, so the
        // user waits for success or the timeout.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        mProgressDialog = new ProgressDialog(mActivity.get());
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(mActivity.get().getString(R.string.deleting_device));
        mProgressDialog.show();
    }

    /**
     * Fires WAITING_RESPONSE_MS after a removal starts, or directly from the TIMEOUT branch.
     * Clearing mHashExpected first means a late DEVICE_UUID event no longer matches.
     */
    private Runnable removeDeviceTimeOut = new Runnable() {
        @Override
        public void run() {
            mHashExpected = Constants.INVALID_VALUE;
            stopCheckingScanInfo();
            hideProgress();
            startGetLightPowerState();
            mActivity.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mActivity.get(), R.string.error_removing_device, Toast.LENGTH_SHORT).show();
                }
            });
        }
    };

    private void startCheckingScanInfo() {
        // The timeout is scheduled as discovery starts. stopCheckingScanInfo only stops discovery;
        // deleteDevice or the TIMEOUT branch cancels the timeout.
        mRemoveDeviceTimeoutHandler.postDelayed(removeDeviceTimeOut, WAITING_RESPONSE_MS);
        Association.discoverDevices(true);
    }

    private void stopCheckingScanInfo() {
        Association.discoverDevices(false);
    }

    /**
     * Builds both pages from one layout: page 0 lists lights and page 1 lists groups.
     */
    class MyViewPageAdapter extends PagerAdapter {
        private RecyclerView mRvLights, mRvGroups;
        private WarnningDialogFragment mWarnningDialogFragment;

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * A light toggle updates and saves the device at once and flags a send for the light loop.
         * It also pauses polling and restarts it 2000 ms after the latest toggle, since each
         * toggle cancels the previous restart.
         */
        private AllLightsAdapter.OnLightStateCheckListener onLightStateClickListener = new AllLightsAdapter.OnLightStateCheckListener() {
            @Override
            public void onLightStateCheck(Device device, boolean isChecked) {
                device.setOn(isChecked);
                mNewPowerState1 = true;
                mCurDevice = device;
                mDBManger.createOrUpdateDevice(device);
                mCurstate = isChecked ? PowerState.ON : PowerState.OFF;
                stopGetLightPowerState();
                mWaitTimeToCheckHandler.removeCallbacks(startGetLightCallback);
                mWaitTimeToCheckHandler.removeCallbacksAndMessages(null);
                mWaitTimeToCheckHandler.postDelayed(startGetLightCallback,2000);
                if(Utils.isFastDoubleClick()){
                    showOperateFrequentlyDialog();
                }
            }
        };
        private AllLightsAdapter.OnLightsViewItemClickListener onLightsViewItemClickListener = new AllLightsAdapter.OnLightsViewItemClickListener() {
            @Override
            public void onItemClick(View view, final Device data) {
                // Only connected lights open the editor. The request is started on the activity
                // with code 100, so the result goes to the activity.
                if (data != null && data.isConnected()) {
                    Intent i = new Intent(getActivity(), EditActivity.class);
                    i.putExtra("deviceId", data.getDatabaseId());
                    getActivity().startActivityForResult(i, 100);
                }
            }

            @Override
            public void onItemDeleteClick(int position) {
                // The position indexes mLightsList, so the adapter rows must follow that list's
                // order.
                mCurDeleteDevice = mLightsList.get(position);
                // A connected light asks to confirm removal. A disconnected one asks the user to
                // reset it by hand, and Yes then removes only the local record.
                if (mCurDeleteDevice.isConnected()) {
                    mWarnningDialogFragment = WarnningDialogFragment.newInstance(getString(R.string.remove_light), null, null, null);
                } else {
                    mWarnningDialogFragment = WarnningDialogFragment.newInstance(getString(R.string.please_reset_the_light), null, null, null);
                }
                mWarnningDialogFragment.show(getFragmentManager(), "");
                mWarnningDialogFragment.setOnWarnningDialogClickListener(new WarnningDialogFragment.OnWarnningDialogClickListener() {
                    @Override
                    public void onYesClick() {
                        mWarnningDialogFragment.dismiss();
                        if (!mCurDeleteDevice.isConnected()) {
                            deleteDevice();
                        } else {
                            // Polling pauses during removal, discovery and the timeout begin, and
                            // the hash is kept for matching in DEVICE_UUID.
                            stopGetLightPowerState();
                            startCheckingScanInfo();
                            showProgress();
                            mHashExpected = mCurDeleteDevice.getDeviceHash();
                            Log.i(Tag, "onYesClick: uuid   " + mCurDeleteDevice.getUuid());
                            // Without a stored UUID, its low half is requested first and the
                            // CONFIG_INFO chain ends in resetDevice. With a UUID, the reset is
                            // sent at once.
                            if (mCurDeleteDevice.getUuid() == null) {
                                mCurrentRequestState = DeviceInfo.UUID_LOW;
                                ConfigModel.getInfo(mCurDeleteDevice.getDeviceID(), DeviceInfo.UUID_LOW);
                            } else {
                                resetDevice();
                            }
                        }
                    }

                    @Override
                    public void onNoClick() {
                        mWarnningDialogFragment.dismiss();
                    }
                });
            }

            @Override
            public void onItemLongClick(View view, Device data) {

            }

            @Override
            public void onItemFootClick() {
                // The footer opens the scan screen through the activity, with code 100.
                Intent i = new Intent(getActivity(), ScanLightActivity.class);
                getActivity().startActivityForResult(i, 100);
            }
        };
        private GroupsAdapter.OnGroupsViewItemClickListener onGroupsViewItemClickListener = new GroupsAdapter.OnGroupsViewItemClickListener() {
            @Override
            public void onItemClick(View view, Area data) {
                if (data != null) {
                    Intent i = new Intent(getActivity(), EditActivity.class);
                    i.putExtra("areaId", data.getId());
                    getActivity().startActivity(i);
                }
            }

            @Override
            public void onFooterClick() {
                Intent i = new Intent(getActivity(), AddNewGroupActivity.class);
                getActivity().startActivity(i);
            }

            @Override
            public void onSwitchChange(Area area, boolean isChecked, int areaType) {
                mCurArea = area;
                mNewPowerState2 = true;
                mCurstate = isChecked ? PowerState.ON : PowerState.OFF;
                area.setOn(isChecked);
                area.setAreaType(areaType);
                mDBManger.createOrUpdateArea(area);
                for (Area area1 : mGroupsList) {
                    if (mCurArea.getAreaID() == 1) {
                        area1.setOn(isChecked);
                        mDBManger.createOrUpdateArea(area1);
                    }
                }
                if(Utils.isFastDoubleClick()){
                    showOperateFrequentlyDialog();
                }
            }
        };

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = mActivity.get().getLayoutInflater().inflate(R.layout.adapter_lights_and_groups, container, false);
            // Each page gets its own layout manager, because one RecyclerView cannot share a
            // manager with another. The field ends up holding the last page's manager.
            mLinearLayoutManager = new LinearLayoutManager(mActivity.get());
            if (position == 0) {
                mRvLights = (RecyclerView) view.findViewById(R.id.all_lights_and_groups_rv);
                mAllLightsAdapter = new AllLightsAdapter(mLightsList);
                mRvLights.setAdapter(mAllLightsAdapter);
                //防止局部刷新闪烁
                mRvLights.setItemAnimator(null);
                mAllLightsAdapter.setOnItemClickListener(onLightsViewItemClickListener);
                mAllLightsAdapter.setOnLightStateClickListener(onLightStateClickListener);
                // Refreshes the visible-light snapshot that polling draws from on each scroll.
                mRvLights.setOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        Log.i(Tag, "onScrolled: RecyclerView");
                        lastItemPosition = ((LinearLayoutManager) mRvLights.getLayoutManager()).findLastVisibleItemPosition();
                        firstItemPosition = ((LinearLayoutManager) mRvLights.getLayoutManager()).findFirstVisibleItemPosition();
                        // findFirstVisibleItemPosition returns -1 when nothing is visible, so the
                        // previous snapshot is kept. Otherwise a new list replaces the old one,
                        // and a poll round already copying the old list is not disturbed.
                        if (firstItemPosition != -1) {
                            mVisableItemList = new CopyOnWriteArrayList<>(mAllLightsAdapter.getVisibleItemDevices(firstItemPosition, lastItemPosition));
                        }
                    }

                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                    }
                });
                mRvLights.setLayoutManager(mLinearLayoutManager);
            } else {
                mRvGroups = (RecyclerView) view.findViewById(R.id.all_lights_and_groups_rv);
                mGroupsAdapter = new GroupsAdapter(mGroupsList);
                mRvGroups.setAdapter(mGroupsAdapter);
                mRvGroups.setOnScrollListener(null);
                mGroupsAdapter.setOnItemClickListener(onGroupsViewItemClickListener);
                mRvGroups.setLayoutManager(mLinearLayoutManager);
            }
            // The page view is added to the pager container and returned as its key, which matches
            // isViewFromObject comparing the two directly.
            container.addView(view);

            return view;
        }
    }

}
