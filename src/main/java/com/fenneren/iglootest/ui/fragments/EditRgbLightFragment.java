/*
 * Runs the edit screen for one RGB mesh light: its name, connection and group, a brightness
 * slider, 15 preset colour buttons, an on/off checkbox and four power readings. User input sets
 * shared fields (tempColors, mLevel, mNewBright), sends LightModel or PowerModel commands and
 * saves the device through DBManager. A 240 ms handler loop resends the preset colour scaled to
 * the brightness whenever mNewBright is set. A 1 s loop sends a data request, and onEvent turns
 * 5-byte data blocks from this device, delivered on the Otto bus, into energy, current, voltage
 * and power labels. onResume starts both loops, fills the views from the database, attaches
 * listeners and registers on the bus; onPause undoes each of these. A lantern-test button steps
 * the light through the presets every 2 s.
 */
package com.fenneren.iglootest.ui.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenneren.iglootest.App;
import com.fenneren.iglootest.Constants;
import com.fenneren.iglootest.R;
import com.fenneren.iglootest.api.LightModel;
import com.fenneren.iglootest.api.PowerModel;
import com.fenneren.iglootest.data.database.DBManager;
import com.fenneren.iglootest.data.model.Area;
import com.fenneren.iglootest.data.model.devices.Device;
import com.fenneren.iglootest.events.MeshResponseEvent;
import com.fenneren.iglootest.ui.activitys.EditActivity;
import com.fenneren.iglootest.ui.activitys.LightSettingActivity;
import com.fenneren.iglootest.utils.ApplicationUtils;
import com.fenneren.iglootest.view.MultiLineRadioGroup;
import com.csr.csrmesh2.DataModelApi;
import com.csr.csrmesh2.PowerState;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Random;

public class EditRgbLightFragment extends BaseFragment {

    /**
     * Period of the transmit loop. The loop only sends when mNewBright is set and then clears it,
     * so a slider drag that changes mLevel many times between ticks is sent at most once per
     * period.
     */
    private final long TRANSMIT_COLOR_PERIOD_MS = 240;

    /**
     * Static, so the 500 ms toggle guard is shared by every instance of this fragment, including a
     * new one created after the screen is reopened.
     */
    private static long lastClickTime;// 最后一次点击时间
    /**
     * Delay between steps of the colour cycle, and also before its first step.
     */
    protected static long TIME_2000 = 2000;

    private final String Tag = EditRgbLightFragment.class.getSimpleName();

    private View mViewParent;
    private TextView mTvGroup, mTvConnected, mTvName;
    private MultiLineRadioGroup mRgColorTemperature;
    private CheckBox mCbStatus;
    private SeekBar mSbBright;
    private ImageView mIvLeft;
    private ImageView mlanterntest;
    private Device mDevice;

    private TextView mTvP,mTvU,mTvI,mTvW;

    private DBManager mDBManager;
    private WeakReference<EditActivity> mActivity;

    /**
     * Brightness sent to the light and saved as colorbright. It holds the slider value after
     * snapping, so it can differ from the slider's progress while the user drags.
     */
    private int mLevel;
    /**
     * Set by any change that needs the colour resent at the current brightness. The transmit loop
     * consumes it, so several changes within one 240 ms period lead to a single send.
     */
    private boolean mNewBright = false;
    private Handler mcolorBrightHandler = new Handler();
    private int mCurrentColor;
    private Runnable transmitcolorBrightCallback;

    private Runnable getPowerCallback;
    /**
     * Readings last shown in the power labels, recomputed by setDate and by each valid data block
     * from this device.
     */
    private double mDoubleU,mDoubleI,mDoubleP;
    private Handler mPowerHandler = new Handler();
    /**
     * Preset index that a colour-cycle step saves as colorsTemperature.
     */
    private int mColorIndex;
    private boolean mNewColorTemperature = false;

    /**
     * Only the database id goes into the arguments, while mDevice is set directly. That field does
     * not survive a recreation by the system, which is why onCreate reloads the device from the id
     * when there is saved state.
     */
    public static EditRgbLightFragment newInstance(Device device) {
        EditRgbLightFragment fragment = new EditRgbLightFragment();
        Bundle args = new Bundle();
        args.putInt("deviceId", device.getDatabaseId());
        fragment.setArguments(args);
        fragment.mDevice = device;
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException unless the host is an EditActivity. The weak
        // reference lets the activity be collected even while a posted runnable or a bus event
        // still refers to this fragment.
        mActivity = new WeakReference<>((EditActivity) context);
    }

    /**
     * Builds the two repeating runnables up front. Neither runs until onResume posts it, and
     * onPause removes both.
     */
    public EditRgbLightFragment() {
        transmitcolorBrightCallback = new Runnable() {
            @Override
            public void run() {
                // When nothing has changed since the last tick nothing is sent, but the runnable
                // still reschedules itself at the end.
                if (mNewBright) {
                    float[] hsv = new float[3];
                    Color.colorToHSV(tempColors, hsv);
                    float head = 51f;
                    float tail = 255f;
                    float mul = 2.04f;
                    // For example, mLevel 50 gives (51 + 2.04 * 50) / 255 = 153 / 255 = 0.6. Only
                    // the HSV value is replaced, so the hue and saturation of the preset in
                    // tempColors are kept.
                    float minVal = (head + mul * mLevel) / tail;// 0.2-1.0
                    hsv[2] = minVal;
                    Log.d(Tag, "run: hsv====" + hsv[2]);
                    mCurrentColor = Color.HSVToColor(hsv);
                    LightModel.setRgb(mDevice.getDeviceID(), mCurrentColor, 0, false);
                    mNewBright = false;
                    Log.i(Tag, "transmitcolorBrightCallback: mLevel===" + mLevel);
                    Log.i(Tag, "transmitcolorBrightCallback: tempColors==" + tempColors);
                    Log.i(Tag, "transmitcolorBrightCallback: getProgress==" + mSbBright.getProgress());

                    // The level and colour mode are saved only when a send happens, so database
                    // writes are also limited to one per period.
                    mDevice.setColorbright(mLevel);
                    mDevice.setColTemType(true);
                    mDBManager.createOrUpdateDevice(mDevice);
                }

                // Reposting from inside run keeps the loop alive until stopPeriodicTransmit
                // removes it.
                mcolorBrightHandler.postDelayed(this, TRANSMIT_COLOR_PERIOD_MS);
            }
        };

        getPowerCallback = new Runnable() {
            @Override
            public void run() {
                // Polls the device for its power data every second
                byte DATA_SENT[] = new byte[] { 0x16 };
                // Each tick sends the same one-byte payload to the device. Data blocks coming back
                // from this device are parsed in onEvent.
                Log.i(Tag, "getPowerCallback: DATA_SENT" + Arrays.toString(DATA_SENT));
                DataModelApi.sendData(mDevice.getDeviceID(), DATA_SENT, false);
                mPowerHandler.postDelayed(getPowerCallback, 1000);
            }
        };
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDBManager = DBManager.getInstance();
        // With no saved state, the device handed to newInstance is used as is. After a recreation
        // the device is looked up again by the id stored in the arguments.
        if (savedInstanceState != null) {
            mDevice = mDBManager.getDevice(getArguments().getInt("deviceId"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed for onCreateOptionsMenu to be called, so that the settings item appears.
        setHasOptionsMenu(true);
        mViewParent = inflater.inflate(R.layout.fragment_edit_rgb_light, container, false);
        return mViewParent;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
        // The toolbar's back arrow pops this fragment from the back stack instead of leaving the
        // activity.
        mActivity.get().getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

    }

    /**
     * Only looks up the views and hides the action bar title. Values come from setDate and
     * listeners from setListener, and both run on every resume.
     */
    private void initView() {
        mTvGroup = (TextView) mViewParent.findViewById(R.id.group_tv);
        mTvConnected = (TextView) mViewParent.findViewById(R.id.connected_tv);
        mTvName = (TextView) mViewParent.findViewById(R.id.name_tv);
        mActivity.get().getSupportActionBar().setDisplayShowTitleEnabled(false);
        mCbStatus = (CheckBox) mViewParent.findViewById(R.id.status_cb);
        mSbBright = (SeekBar) mViewParent.findViewById(R.id.brightness_cb);
        mRgColorTemperature =
                (MultiLineRadioGroup) mViewParent.findViewById(R.id.color_temperature_rgb);
        mTvP = (TextView)mViewParent.findViewById(R.id.tv_p);
        mTvU = (TextView)mViewParent.findViewById(R.id.tv_u);
        mTvI = (TextView)mViewParent.findViewById(R.id.tv_i);
        mTvW = (TextView)mViewParent.findViewById(R.id.tv_w);
        mIvLeft = (ImageView) mViewParent.findViewById(R.id.iV_left);
        mlanterntest = (ImageView) mViewParent.findViewById(R.id.iV_lantern_test);
    }

    /**
     * Preset colour before the brightness is applied. As an int, -1 is 0xFFFFFFFF, which is opaque
     * white in Android's ARGB packing, and it stays that way while the stored colour index is -1
     * and no preset has been chosen.
     */
    private int tempColors = -1;

    /**
     * Fills every view from the stored device. It first reloads mDevice from the database, so the
     * screen reflects the last saved row, including the light mode and energy saved by onEvent.
     */
    private void setDate() {
        mDevice = DBManager.getInstance().getDevice(mDevice.getDatabaseId());
        mTvName.setText(mDevice.getName());

        if (mDevice.isConnected()) {
            mTvConnected.setText(R.string.connected);
        } else {
            mTvConnected.setText(R.string.not_in_range);
        }

        int colorbright = mDevice.getColorbright();

        Log.i(Tag, "colorbright : " + colorbright);

        mLevel = colorbright;
        mSbBright.setProgress(colorbright);

        int colorTemperature = mDevice.getColorsTemperature();
        Log.i(Tag, "colorTemperature : " + colorTemperature);
        int whichIndex = -1;
        int selectorId = R.drawable.selector_big_4;
        Log.d(Tag, "setDate:colorsTemperature===" + colorTemperature);
        // A stored index of -1 leaves no button checked, keeps the default selector_big_4 drawable
        // on the checkbox and leaves tempColors unchanged. Any other index, for example 3, takes
        // its colour from Constants.getRGBTempColor(3) and its drawable from
        // RGBTemBigDrawableIds[3], and checks color_temperature_rgb4 below.
        if (colorTemperature != -1) {
            tempColors = Constants.getRGBTempColor(colorTemperature);
            selectorId = Constants.RGBTemBigDrawableIds[colorTemperature];
            whichIndex = colorTemperature;
        }
        // Index n checks button rgb(n+1). Indexes outside 0 to 14 check nothing.
        switch (whichIndex) {
            case 0:
                mRgColorTemperature.check(R.id.color_temperature_rgb1);
                break;
            case 1:
                mRgColorTemperature.check(R.id.color_temperature_rgb2);
                break;
            case 2:
                mRgColorTemperature.check(R.id.color_temperature_rgb3);
                break;
            case 3:
                mRgColorTemperature.check(R.id.color_temperature_rgb4);
                break;
            case 4:
                mRgColorTemperature.check(R.id.color_temperature_rgb5);
                break;
            case 5:
                mRgColorTemperature.check(R.id.color_temperature_rgb6);
                break;
            case 6:
                mRgColorTemperature.check(R.id.color_temperature_rgb7);
                break;
            case 7:
                mRgColorTemperature.check(R.id.color_temperature_rgb8);
                break;
            case 8:
                mRgColorTemperature.check(R.id.color_temperature_rgb9);
                break;
            case 9:
                mRgColorTemperature.check(R.id.color_temperature_rgb10);
                break;
            case 10:
                mRgColorTemperature.check(R.id.color_temperature_rgb11);
                break;
            case 11:
                mRgColorTemperature.check(R.id.color_temperature_rgb12);
                break;
            case 12:
                mRgColorTemperature.check(R.id.color_temperature_rgb13);
                break;
            case 13:
                mRgColorTemperature.check(R.id.color_temperature_rgb14);
                break;
            case 14:
                mRgColorTemperature.check(R.id.color_temperature_rgb15);
                break;
            default:
                break;
        }
        Log.d(Tag, "setDate: tempColors==" + tempColors);
        mCbStatus.setButtonDrawable(selectorId);
        mCbStatus.setChecked(mDevice.isOn());

        Area a = null;
        // Only the first group id is checked. If it is 0, the device shows as ungrouped and its
        // group list is reset in memory. Otherwise the first area returned for the group list
        // names the group.
        if (mDevice.getGroupsList().get(0) != 0)
            a = mDBManager.getAreasbyGroupsId(mDevice.getGroupsList()).get(0);
        if (a != null) {
            mTvGroup.setText(a.getName());
        } else {
            mDevice.resetGroupsArray();
            mTvGroup.setText(R.string.ungrouped);
        }

        // p is the factor onEvent saved from the last data block (10, 25, 11 or 0), so the
        // readings shown after a resume use the same formula as live ones. With p 0, current and
        // power show as 0.
        int p = mDevice.getLightMode();
        mDoubleU = getU();
        // When the light is on, current follows the table entry for mLevel; when it is off, entry
        // 0 is used and p 25 halves the power. For example, 49.5 mA with p 10 gives 49.5 * 10 /
        // 49.5 = 10 mA.
        if (mDevice.isOn()) {
            mDoubleI = getI(mLevel);
            mDoubleI = (mDoubleI * p/49.5);
            mDoubleP = getP(mDoubleU,mDoubleI);
        } else {
            mDoubleI = getI(0);
            mDoubleI = (mDoubleI * p/49.5);
            mDoubleP = getP(mDoubleU,mDoubleI);
            if(p == 25) {
                mDoubleP = mDoubleP / 2;
            }
        }
        String strU = String.format("%.1f", (mDoubleU))+"V";
        // The cast truncates, so 10.9 mA shows as 10mA.
        String strI = (int) mDoubleI + "mA";
        String strP = String.format("%.3f",mDoubleP)+"W";
        // Energy is shown from the string saved by onEvent, not recomputed here.
        String strW = mDevice.getLightPower()+"kwh";

        mTvP.setText(strP);
        mTvU.setText(strU);
        mTvI.setText(strI);
        mTvW.setText(strW);
    }

    /**
     * Called on every resume, after setDate. onPause detaches the radio, slider and checkbox
     * listeners, while the two image click listeners are simply replaced on the next call.
     */
    private void setListener() {
        mIvLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops a running colour cycle before leaving, so it no longer drives the light or
                // these views.
                handlerColorLight.removeCallbacks(runnableColorLight);
                getFragmentManager().popBackStack();
            }
        });

        mlanterntest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restarts the cycle from its beginning: colorStep becomes -1, then 0 after 20 ms,
                // and the first run 2 s later increments it to 1, which selects red at index 0.
                handlerColorLight.removeCallbacks(runnableColorLight);
                colorStep = -1;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        colorStep++;
                        handlerColorLight.postDelayed(runnableColorLight, TIME_2000);
                    }
                }, 20);

            }
        });

        mRgColorTemperature.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                group.check(checkedId);
                // Stays 0 for an id that does not match, so index 0 and drawable 0 are saved while
                // tempColors keeps its previous colour.
                int whichIndex = 0;

                float[] hsv = new float[3];
                switch (checkedId) {
                    case R.id.color_temperature_rgb1:
                        whichIndex = 0;
                        tempColors = Color.rgb(255, 0, 0);
                        break;
                    case R.id.color_temperature_rgb2:
                        whichIndex = 1;
                        tempColors = Color.rgb(255, 127, 0);
                        break;
                    case R.id.color_temperature_rgb3:
                        whichIndex = 2;
                        tempColors = Color.rgb(255, 15, 0);
                        break;
                    case R.id.color_temperature_rgb4:
                        whichIndex = 3;
                        tempColors = Color.rgb(255, 30, 0);
                        break;
                    case R.id.color_temperature_rgb5:
                        whichIndex = 4;
                        tempColors = Color.rgb(125, 255, 0);
                        break;
                    case R.id.color_temperature_rgb6:
                        whichIndex = 5;
                        tempColors = Color.rgb(0, 255, 0);
                        break;
                    case R.id.color_temperature_rgb7:
                        whichIndex = 6;
                        tempColors = Color.rgb(0, 255, 255);
                        break;
                    case R.id.color_temperature_rgb8:
                        whichIndex = 7;
                        tempColors = Color.rgb(0, 255, 10);
                        break;
                    case R.id.color_temperature_rgb9:
                        whichIndex = 8;
                        tempColors = Color.rgb(0, 255, 30);
                        break;
                    case R.id.color_temperature_rgb10:
                        whichIndex = 9;
                        tempColors = Color.rgb(0, 150, 255);
                        break;
                    case R.id.color_temperature_rgb11:
                        whichIndex = 10;
                        tempColors = Color.rgb(0, 0, 255);
                        break;
                    case R.id.color_temperature_rgb12:
                        whichIndex = 11;
                        tempColors = Color.rgb(255, 0, 235);
                        break;
                    case R.id.color_temperature_rgb13:
                        whichIndex = 12;
                        tempColors = Color.rgb(255, 0, 100);
                        break;
                    case R.id.color_temperature_rgb14:
                        whichIndex = 13;
                        tempColors = Color.rgb(150, 0, 255);
                        break;
                    case R.id.color_temperature_rgb15:
                        whichIndex = 14;
                        tempColors = Color.rgb(80, 0, 255);
                        break;

                    default:
                        break;
                }
                // The HSV array is converted back unchanged, so the preset is sent at value 1.0,
                // since every preset here has a 255 component. Setting mNewBright below makes the
                // transmit loop resend it within 240 ms, scaled to mLevel.
                Color.colorToHSV(tempColors, hsv);
                Log.d(Tag, "run: hsv====" + hsv[2]);
                mCurrentColor = Color.HSVToColor(hsv);
                LightModel.setRgb(mDevice.getDeviceID(), mCurrentColor, 0, false);
                mCbStatus.setButtonDrawable(Constants.RGBTemBigDrawableIds[whichIndex]);
                mNewBright = true;
                // Choosing a colour also marks the device as on. If the box was unchecked,
                // setChecked(true) fires the checkbox listener, which sends PowerState.ON unless
                // the 500 ms guard steps in.
                mDevice.setColorsTemperature(whichIndex);
                mDevice.setOn(true);
                mCbStatus.setChecked(true);
                mDevice.setColTemType(true);
                mDBManager.createOrUpdateDevice(mDevice);
                mNewColorTemperature = true;
                // a step of the colour cycle checks its colour itself and keeps the cycle going
                if (!mInColorStep) {
                    handlerColorLight.removeCallbacks(runnableColorLight);
                }
            }
        });
        mSbBright.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Any change, including the setProgress in onStopTrackingTouch, turns the light on
                // in memory and in the checkbox. If the box was off, its listener then sends power
                // on.
                mCbStatus.setChecked(true);
                mDevice.setOn(true);
                Log.i(Tag, "progress:" + progress);
                mNewBright = true;
                mLevel = progress;

                // snap values near 25, 50 and 75 to those levels
                if (progress > 20 && progress < 30) {
                    mLevel = 25;
                } else if (progress > 45 && progress < 55) {
                    mLevel = 50;
                } else if (progress > 70 && progress < 80) {
                    mLevel = 75;
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Moves the thumb onto the snapped level once the drag ends. When that differs
                // from the current progress, onProgressChanged runs again with the snapped value,
                // which leaves mLevel unchanged.
                seekBar.setProgress(mLevel);
            }
        });
        mCbStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                long currentTime = System.currentTimeMillis();
                // A toggle less than 500 ms after the last accepted one shows the warning and sets
                // the box back. Only accepted toggles move lastClickTime, and a zero or negative
                // gap counts as accepted.
                if (0 < currentTime - lastClickTime && currentTime - lastClickTime < 500) {
                    showOperateFrequentlyDialog();
                    buttonView.setChecked(!isChecked);
                } else {
                    lastClickTime = currentTime;
                    PowerState state;
                    // A manual toggle stops the colour cycle before the power command is sent.
                    handlerColorLight.removeCallbacks(runnableColorLight);
                    if (isChecked) {
                        state = PowerState.ON;
                    } else {
                        state = PowerState.OFF;
                    }
                    PowerModel.setState(mDevice.getDeviceID(), state, false);
                    mDevice.setOn(isChecked);
                    DBManager.getInstance().createOrUpdateDevice(mDevice);
                }

            }
        });
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears the menu before inflating, so only R.menu.setting's items show while this
        // fragment is active.
        menu.clear();
        inflater.inflate(R.menu.setting, menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.action_setting){
            // Started through the activity, so the result for request 300 goes to the activity's
            // onActivityResult and not to this fragment. The method returns true for every item.
            Intent i = new Intent(getActivity(),LightSettingActivity.class);
            i.putExtra("deviceId", mDevice.getDatabaseId());
            getActivity().startActivityForResult(i, 300);
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The loops start before the views are filled. setDate runs before setListener, so loading
        // the slider, radio group and checkbox from stored values fires no listener. Bus
        // registration comes last, once mDevice and the views are ready for onEvent.
        startPeriodicTransmit();
        startGetPower();
        setDate();
        setListener();
        App.bus.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping the transmit loop also cancels the colour cycle.
        stopPeriodicTransmit();
        stopGetPower();
        Log.i(Tag, "onPause:");
        // setDate on resume sets these views without sending anything to the light
        mSbBright.setOnSeekBarChangeListener(null);
        mRgColorTemperature.setOnCheckedChangeListener(null);
        mCbStatus.setOnCheckedChangeListener(null);
        App.bus.unregister(this);
    }

    private void startPeriodicTransmit() {
        // Removing first keeps repeated resumes from running two copies of the loop.
        mcolorBrightHandler.removeCallbacks(transmitcolorBrightCallback);
        mcolorBrightHandler.postDelayed(transmitcolorBrightCallback, TRANSMIT_COLOR_PERIOD_MS);
    }

    private void stopPeriodicTransmit() {
        mcolorBrightHandler.removeCallbacks(transmitcolorBrightCallback);
        // Clears every pending callback and message on this handler, not only the transmit
        // runnable.
        mcolorBrightHandler.removeCallbacksAndMessages(null);
        handlerColorLight.removeCallbacks(runnableColorLight);
    }

    // Handle Bus Events
    @Subscribe
    public void onEvent(MeshResponseEvent event) {
        // 收到 对端的 DataModel ，开始返回数据
        switch (event.what) {
            // Only data blocks are handled, and only a payload of exactly 5 bytes from this
            // device's id is used; anything else is ignored.
            case DATA_RECEIVE_BLOCK:
                int DeviceId = event.data.getInt("DeviceIdSrc");
                // Check returned data is for this node
                if (DeviceId == mDevice.getDeviceID()) {
                    byte[] result = event.data.getByteArray("DatagramOctets");
                    if(result.length == 5) {
                        byte[]  bytes = new byte[4];
                        bytes[0] = result[0];
                        bytes[1] = result[1];
                        bytes[2] = result[2];
                        bytes[3] = result[3];
                        // Bytes 0 to 3 are combined into the integer i by convertBytesToInteger,
                        // called with false as its flag.
                        int i = ApplicationUtils.convertBytesToInteger(bytes, false);
                        // Byte 4 picks the factor p: 4 gives 10, 14 gives 25, 56 gives 11, and any
                        // other value gives 0, which makes energy, current and power all 0.
                        int size = result[4];
                        int p = 0;
                        Log.i(Tag, "onEvent: size" + size);
                        switch (size) {
                            case 4 :
                                p = 10;
                                break;
                            case 14 :
                                p = 25;
                                break;
                            case 56 :
                                p = 11;
                                break;
                            default:
                                break;
                        }

                        // For example, i = 153000 and p = 10 give 1,530,000 / 60 = 25,500, then /
                        // 255 = 100, then / 1000 = 0.1, shown as 0.100kwh.
                        double d = (double) i * p / 60.0/255.0/1000.0;
                        Log.i(Tag, "onEvent: DATA_RECEIVE_BLOCK,i  " + i);
                        Log.i(Tag, "onEvent: DATA_RECEIVE_BLOCK,p  " + p);
                        Log.i(Tag, "onEvent: DATA_RECEIVE_BLOCK,d  " + d);

                        // The same calculation as in setDate, using the p just received.
                        mDoubleU = getU();
                        if (mDevice.isOn()) {
                            mDoubleI = getI(mLevel);
                            mDoubleI = (mDoubleI * p/49.5);
                            mDoubleP = getP(mDoubleU,mDoubleI);
                        } else {
                            mDoubleI = getI(0);
                            mDoubleI = (mDoubleI * p/49.5);
                            mDoubleP = getP(mDoubleU,mDoubleI);
                            if(p == 25) {
                                mDoubleP = mDoubleP / 2;
                            }
                        }
                        Log.i(Tag, "mDoubleI: " + mDoubleI);
                        Log.i(Tag, "mDoubleU: " + mDoubleU);
                        Log.i(Tag, "mDoubleP: " + mDoubleP);
                        final String strU = String.format("%.1f",  (mDoubleU))+"V";
                        final String strI = (int) mDoubleI + "mA";
                        final String strP = String.format("%.3f",mDoubleP)+"W";
                        final String strW = String.format("%.3f",d) +"kwh";
                        // p and the energy string are saved so that setDate can show them after
                        // the next resume.
                        mDevice.setLightMode(p);
                        mDevice.setLightPower(String.format("%.3f", d));
                        mDBManager.createOrUpdateDevice(mDevice);
                        // The labels are set through runOnUiThread, so this works whichever thread
                        // posted the event. mActivity.get() must still return the activity at this
                        // point.
                        mActivity.get().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mTvU.setText(strU);
                                mTvI.setText(strI);
                                mTvP.setText(strP);
                                mTvW.setText(strW);
                            }
                        });
                    }

                }
                break;
            default:
                break;
        }
    }

    private void startGetPower() {
        mPowerHandler.removeCallbacks(getPowerCallback);
        // The first request goes out one second after resume, then once a second from the runnable
        // itself.
        mPowerHandler.postDelayed(getPowerCallback, 1 * 1000);
    }

    private void stopGetPower() {
        mPowerHandler.removeCallbacks(getPowerCallback);
        // Clears every pending callback and message on this handler.
        mPowerHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Voltage is 118.0 plus nextInt(40) / 10, which gives 118.0 to 121.9 in steps of 0.1. For
     * example, a draw of 25 gives 120.5.
     */
    private double getU() {
        Random rs = new Random();
        float random = rs.nextInt(40)/10.0f;
        float u = 118.0f + random;
        return (double)u;
    }

    /**
     * level indexes Constants.CurrentValue directly, so it must be a valid index; 0 is used for
     * the off state. The entry is then moved up or down by a random fraction of at most 5%, so an
     * entry of 40 ends up between 38 and 42.
     */
    private double getI(int level) {
        Log.i(Tag, "getI: i : " + level );
        double d = Constants.CurrentValue[level];
        Random rs = new Random();
        boolean b = rs. nextBoolean();
        if (b == true){
            d = d + ((d * 0.05) * Math.random());
        }else {
            d = d - ((d * 0.05) * Math.random());
        }
        Log.i(Tag, "getI: d :  " + d );
        return d;
    }
    /**
     * Multiplies volts by milliamps and divides by 1000 to give watts. For example, 120 V and 50
     * mA give 6.0 W.
     */
    private double getP(double u,double i) {
        double d = u * i;
        d = d / 1000;
        return  d;
    }

    /**
     * Position in the colour cycle. Steps 1 to 15 select preset indexes 0 to 14 and step 16 ends
     * the cycle. The lantern-test button resets it.
     */
    private int colorStep = 0;
    /**
     * True only while a cycle step runs its selection block, including the radio check that block
     * makes. The radio listener reads it so that it does not cancel the cycle.
     */
    private boolean mInColorStep = false;
    Handler handlerColorLight = new Handler();
    // Steps through the 15 preset colours, one every 2 seconds
    Runnable runnableColorLight = new Runnable() {
        @Override
        public void run() {
            mCbStatus.setChecked(true);
            float[] hsv = new float[3];
            mInColorStep = true;
            try {
                // Each step posts the next run before it updates the views, so the chain continues
                // at 2 s intervals until step 16.
                colorStep++;
                if (colorStep == 1) {
                    mColorIndex = 0;
                    mCbStatus.setButtonDrawable(Constants.RGBTemBigDrawableIds[0]);
                    handlerColorLight.postDelayed(runnableColorLight, TIME_2000);
                    // check() fires the radio listener, which also sends and saves this same
                    // preset.
                    mRgColorTemperature.check(R.id.color_temperature_rgb1);
                    tempColors = Color.rgb(255, 0, 0);
                } else if (colorStep == 2) {
                    mColorIndex = 1;
                    mCbStatus.setButtonDrawable(Constants.RGBTemBigDrawableIds[1]);
                    handlerColorLight.postDelayed(runnableColorLight, TIME_2000);
                    mRgColorTemperature.check(R.id.color_temperature_rgb2);
                    tempColors = Color.rgb(255, 127, 0);
                } else if (colorStep == 3) {
                    mColorIndex = 2;
                    mCbStatus.setButtonDrawable(Constants.RGBTemBigDrawableIds[2]);
                    handlerColorLight.postDelayed(runnableColorLight, TIME_2000);
                    mRgColorTemperature.check(R.id.color_temperature_rgb3);
                    tempColors = Color.rgb(255, 15, 0);
                } else if (colorStep == 4) {
                    mColorIndex = 3;
                    mCbStatus.setButtonDrawable(Constants.RGBTemBigDrawableIds[3]);
                    handlerColorLight.postDelayed(runnableColorLight, TIME_2000);
                    mRgColorTemperature.check(R.id.color_temperature_rgb4);
                    tempColors = Color.rgb(255, 30, 0);
                } else if (colorStep == 5) {
                    mColorIndex = 4;
                    mCbStatus.setButtonDrawable(Constants.RGBTemBigDrawableIds[4]);
                    handlerColorLight.postDelayed(runnableColorLight, TIME_2000);
                    mRgColorTemperature.check(R.id.color_temperature_rgb5);
                    tempColors = Color.rgb(125, 255, 0);
                } else if (colorStep == 6) {
                    mColorIndex = 5;
                    mCbStatus.setButtonDrawable(Constants.RGBTemBigDrawableIds[5]);
                    handlerColorLight.postDelayed(runnableColorLight, TIME_2000);
                    mRgColorTemperature.check(R.id.color_temperature_rgb6);
                    tempColors = Color.rgb(0, 255, 0);
                } else if (colorStep == 7) {
                    mColorIndex = 6;
                    mCbStatus.setButtonDrawable(Constants.RGBTemBigDrawableIds[6]);
                    handlerColorLight.postDelayed(runnableColorLight, TIME_2000);
                    mRgColorTemperature.check(R.id.color_temperature_rgb7);
                    tempColors = Color.rgb(0, 255, 255);
                } else if (colorStep == 8) {
                    mColorIndex = 7;
                    mCbStatus.setButtonDrawable(Constants.RGBTemBigDrawableIds[7]);
                    handlerColorLight.postDelayed(runnableColorLight, TIME_2000);
                    mRgColorTemperature.check(R.id.color_temperature_rgb8);
                    tempColors = Color.rgb(0, 255, 10);
                } else if (colorStep == 9) {
                    mColorIndex = 8;
                    mCbStatus.setButtonDrawable(Constants.RGBTemBigDrawableIds[8]);
                    handlerColorLight.postDelayed(runnableColorLight, TIME_2000);
                    mRgColorTemperature.check(R.id.color_temperature_rgb9);
                    tempColors = Color.rgb(0, 255, 30);
                } else if (colorStep == 10) {
                    mColorIndex = 9;
                    mCbStatus.setButtonDrawable(Constants.RGBTemBigDrawableIds[9]);
                    handlerColorLight.postDelayed(runnableColorLight, TIME_2000);
                    mRgColorTemperature.check(R.id.color_temperature_rgb10);
                    tempColors = Color.rgb(0, 150, 255);
                } else if (colorStep == 11) {
                    mColorIndex = 10;
                    mCbStatus.setButtonDrawable(Constants.RGBTemBigDrawableIds[10]);
                    handlerColorLight.postDelayed(runnableColorLight, TIME_2000);
                    mRgColorTemperature.check(R.id.color_temperature_rgb11);
                    tempColors = Color.rgb(0, 0, 255);
                } else if (colorStep == 12) {
                    mColorIndex = 11;
                    mCbStatus.setButtonDrawable(Constants.RGBTemBigDrawableIds[11]);
                    handlerColorLight.postDelayed(runnableColorLight, TIME_2000);
                    mRgColorTemperature.check(R.id.color_temperature_rgb12);
                    tempColors = Color.rgb(255, 0, 235);
                } else if (colorStep == 13) {
                    mColorIndex = 12;
                    mCbStatus.setButtonDrawable(Constants.RGBTemBigDrawableIds[12]);
                    handlerColorLight.postDelayed(runnableColorLight, TIME_2000);
                    mRgColorTemperature.check(R.id.color_temperature_rgb13);
                    tempColors = Color.rgb(255, 0, 100);
                } else if (colorStep == 14) {
                    mColorIndex = 13;
                    mCbStatus.setButtonDrawable(Constants.RGBTemBigDrawableIds[13]);
                    handlerColorLight.postDelayed(runnableColorLight, TIME_2000);
                    mRgColorTemperature.check(R.id.color_temperature_rgb14);
                    tempColors = Color.rgb(150, 0, 255);
                } else if (colorStep == 15) {
                    mColorIndex = 14;
                    mCbStatus.setButtonDrawable(Constants.RGBTemBigDrawableIds[14]);
                    handlerColorLight.postDelayed(runnableColorLight, TIME_2000);
                    mRgColorTemperature.check(R.id.color_temperature_rgb15);
                    tempColors = Color.rgb(80, 0, 255);
                } else if (colorStep == 16) {
                    // Step 16 posts nothing, which ends the chain. The code below still runs once
                    // more and resends the colour held in tempColors, normally the last preset.
                    handlerColorLight.removeCallbacks(runnableColorLight);
                }
                System.out.println("do...");
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("exception...");
            }
            // Cleared before sending, so only the radio check made inside the block sees the flag
            // set.
            mInColorStep = false;

            // As in the radio listener, the preset is sent at full value, and mNewBright lets the
            // transmit loop rescale it to mLevel.
            Color.colorToHSV(tempColors, hsv);
            Log.d(Tag, "run: hsv====" + hsv[2]);
            mCurrentColor = Color.HSVToColor(hsv);
            LightModel.setRgb(mDevice.getDeviceID(), mCurrentColor, 0, false);
            mNewBright = true;
            mDevice.setColorsTemperature(mColorIndex);
            mDevice.setOn(true);
            mCbStatus.setChecked(true);
            mDevice.setColTemType(true);
            mDBManager.createOrUpdateDevice(mDevice);
            mNewColorTemperature = true;
        }
    };

    /**
     * Built with setCancelable(false), so back presses and taps outside do not close the dialog;
     * only the OK button closes it.
     */
    public void showOperateFrequentlyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getActivity().getString(R.string.operate_frequently))
                .setCancelable(false)
                .setPositiveButton(getActivity().getString(R.string.dialog_action_ok), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
