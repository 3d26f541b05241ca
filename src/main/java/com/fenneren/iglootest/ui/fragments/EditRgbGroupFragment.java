/*
 * Drives a screen that sets the on state, colour and brightness of a group of lights, and saves
 * each change to the database. A colour comes either from a radio button or from a test cycle that
 * steps through fifteen colours two seconds apart. Both paths scale the colour's HSV value by the
 * seek bar level and send it through LightModel. Seek bar moves only set a flag, and a callback
 * that repeats every 240 ms while the fragment is resumed sends at most one update per period. The
 * on/off check box sends a power state and rejects toggles that come within 500 ms of the last
 * accepted one.
 */
package com.fenneren.iglootest.ui.fragments;

import android.annotation.SuppressLint;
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
import com.fenneren.iglootest.ui.activitys.EditActivity;
import com.fenneren.iglootest.ui.activitys.GroupSettingActivity;
import com.fenneren.iglootest.view.MultiLineRadioGroup;
import com.csr.csrmesh2.PowerState;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Must be created through newInstance and attached to an EditActivity, since on a first creation
 * nothing but newInstance sets the mArea that onCreateView reads.
 */
public class EditRgbGroupFragment extends BaseFragment {

    /**
     * Period of transmitBrightCallback, so a flagged change waits up to this long before it is
     * sent.
     */
    private final long TRANSMIT_COLOR_PERIOD_MS = 240L;
    private final String Tag = "EditRgbGroupFragment";
    private View mViewParent;
    /**
     * Host activity, set in onAttach and read for its toolbar in onViewCreated and for its action
     * bar in initView.
     */
    private WeakReference<EditActivity> mActivity;
    private TextView mTvGroup, mTvName;
    private CheckBox mCbStatus;
    private SeekBar mShade;
    private ImageView mIvLeft;
    private MultiLineRadioGroup mRgColorTemperature;
    private Area mArea;
    /**
     * Set by the seek bar, the colour buttons and each cycle step; transmitBrightCallback sends
     * and saves once when it finds it set, then clears it.
     */
    private boolean mNewBright = false;
    private Handler mBrightHandler = new Handler();
    /**
     * Brightness level after snapping; it is saved as the area's colorbright and restored from it
     * in setDate.
     */
    private int mLevel;
    private DBManager mDBManager;
    /**
     * Areas changed together with mArea: every area for area ID 1, otherwise those returned for
     * this area's database id; reloaded by setDate on each resume.
     */
    private List<Area> mInArea;
    /**
     * Loaded in setDate in the same way as mInArea; only devices of light type 7, 8 or 9 are saved
     * with the colour index.
     */
    private List<Device> mDevicesInArea;
    /**
     * Index of the chosen colour, 0 to 14 when set by this code; it selects the radio button, the
     * big drawable in Constants.RGBTemBigDrawableIds and the saved colorsTemperature.
     */
    private int mRgbClorTemperature;//Record color the temperature

    /**
     * Base colour before brightness scaling; the colour listener, each cycle step and setDate set
     * it, and every send reads it.
     */
    public int tempColors = -1;
    private ImageView mlanterntest;
    /**
     * Last colour sent, which is tempColors with its HSV value replaced according to mLevel.
     */
    private int mCurrentColor;
    // Step of the colour test cycle; each step shows one of the 15 colours
    private int colorStep = 0;
    // true while a cycle step checks its colour, so that the check keeps the next step
    private boolean mInColorStep = false;
    /**
     * Schedules runnableColorLight; its pending step is removed on pause, by the back image, by an
     * accepted check box toggle and by a colour pick made outside a cycle step.
     */
    Handler handlerColorLight = new Handler();
    /**
     * Wait before the first cycle step and between later steps.
     */
    protected static long TIME_2000 = 2000;
    /**
     * Time of the last accepted check box toggle; being static, it is shared by every instance of
     * this fragment.
     */
    private static long lastClickTime;

    /**
     * One step of the colour test cycle: it advances colorStep, picks that step's colour and
     * index, and reposts itself 2000 ms later. Steps 1 to 15 each have a branch; at step 16 none
     * matches, so nothing is reposted and the cycle ends after sending the colour already held
     * once more.
     */
    Runnable runnableColorLight = new Runnable(){
        @Override
        public void run() {
            mCbStatus.setChecked(true);
            float[] hsv = new float[3];
            mInColorStep = true;
            // An exception in a step is printed, and the step still sends whatever tempColors then
            // holds.
            try{
                colorStep++;
                if (colorStep == 1){
                    mRgbClorTemperature = 0;
                    mCbStatus.setButtonDrawable(Constants.RGBTemBigDrawableIds[0]);
                    handlerColorLight.postDelayed(runnableColorLight, TIME_2000);
                    // When check fires the colour listener, that listener also sends and saves
                    // this colour before the step itself does.
                    mRgColorTemperature.check(R.id.color_temperature_rgb1);
                    tempColors = Color.rgb(255, 0, 0);
                }else if (colorStep == 2){
                    mRgbClorTemperature = 1;
                    mCbStatus.setButtonDrawable(Constants.RGBTemBigDrawableIds[1]);
                    handlerColorLight.postDelayed(runnableColorLight, TIME_2000);
                    mRgColorTemperature.check(R.id.color_temperature_rgb2);
                    tempColors =Color.rgb(255, 127, 0);
                }else if(colorStep == 3){
                    mRgbClorTemperature = 2;
                    mCbStatus.setButtonDrawable(Constants.RGBTemBigDrawableIds[2]);
                    handlerColorLight.postDelayed(runnableColorLight, TIME_2000);
                    mRgColorTemperature.check(R.id.color_temperature_rgb3);
                    tempColors =Color.rgb(255, 15, 0);
                }else if (colorStep == 4){
                    mRgbClorTemperature = 3;
                    mCbStatus.setButtonDrawable(Constants.RGBTemBigDrawableIds[3]);
                    handlerColorLight.postDelayed(runnableColorLight, TIME_2000);
                    mRgColorTemperature.check(R.id.color_temperature_rgb4);
                    tempColors =Color.rgb(255, 30, 0);
                }else if (colorStep == 5){
                    mRgbClorTemperature = 4;
                    mCbStatus.setButtonDrawable(Constants.RGBTemBigDrawableIds[4]);
                    handlerColorLight.postDelayed(runnableColorLight, TIME_2000);
                    mRgColorTemperature.check(R.id.color_temperature_rgb5);
                    tempColors=Color.rgb(125, 255, 0);
                }else if (colorStep == 6){
                    mRgbClorTemperature = 5;
                    mCbStatus.setButtonDrawable(Constants.RGBTemBigDrawableIds[5]);
                    handlerColorLight.postDelayed(runnableColorLight, TIME_2000);
                    mRgColorTemperature.check(R.id.color_temperature_rgb6);
                    tempColors = Color.rgb(0, 255, 0);
                }else if (colorStep == 7){
                    mRgbClorTemperature = 6;
                    mCbStatus.setButtonDrawable(Constants.RGBTemBigDrawableIds[6]);
                    handlerColorLight.postDelayed(runnableColorLight, TIME_2000);
                    mRgColorTemperature.check(R.id.color_temperature_rgb7);
                    tempColors = Color.rgb(0, 255, 255);
                }else if (colorStep == 8){
                    mRgbClorTemperature = 7;
                    mCbStatus.setButtonDrawable(Constants.RGBTemBigDrawableIds[7]);
                    handlerColorLight.postDelayed(runnableColorLight, TIME_2000);
                    mRgColorTemperature.check(R.id.color_temperature_rgb8);
                    tempColors = Color.rgb(0, 255, 10);
                }else if (colorStep == 9){
                    mRgbClorTemperature = 8;
                    mCbStatus.setButtonDrawable(Constants.RGBTemBigDrawableIds[8]);
                    handlerColorLight.postDelayed(runnableColorLight, TIME_2000);
                    mRgColorTemperature.check(R.id.color_temperature_rgb9);
                    tempColors = Color.rgb(0, 255, 30);
                }else if (colorStep == 10){
                    mRgbClorTemperature = 9;
                    mCbStatus.setButtonDrawable(Constants.RGBTemBigDrawableIds[9]);
                    handlerColorLight.postDelayed(runnableColorLight, TIME_2000);
                    mRgColorTemperature.check(R.id.color_temperature_rgb10);
                    tempColors = Color.rgb(0, 150, 255);
                }else if (colorStep == 11){
                    mRgbClorTemperature = 10;
                    mCbStatus.setButtonDrawable(Constants.RGBTemBigDrawableIds[10]);
                    handlerColorLight.postDelayed(runnableColorLight, TIME_2000);
                    mRgColorTemperature.check(R.id.color_temperature_rgb11);
                    tempColors = Color.rgb(0, 0, 255);
                }else if (colorStep == 12){
                    mRgbClorTemperature = 11;
                    mCbStatus.setButtonDrawable(Constants.RGBTemBigDrawableIds[11]);
                    handlerColorLight.postDelayed(runnableColorLight, TIME_2000);
                    mRgColorTemperature.check(R.id.color_temperature_rgb12);
                    tempColors = Color.rgb(255, 0, 235);
                }else if (colorStep == 13){
                    mRgbClorTemperature = 12;
                    mCbStatus.setButtonDrawable(Constants.RGBTemBigDrawableIds[12]);
                    handlerColorLight.postDelayed(runnableColorLight, TIME_2000);
                    mRgColorTemperature.check(R.id.color_temperature_rgb13);
                    tempColors = Color.rgb(255, 0, 100);
                }else if (colorStep == 14){
                    mRgbClorTemperature = 13;
                    mCbStatus.setButtonDrawable(Constants.RGBTemBigDrawableIds[13]);
                    handlerColorLight.postDelayed(runnableColorLight, TIME_2000);
                    mRgColorTemperature.check(R.id.color_temperature_rgb14);
                    tempColors = Color.rgb(150, 0, 255);
                }else if (colorStep == 15){
                    mRgbClorTemperature = 14;
                    mCbStatus.setButtonDrawable(Constants.RGBTemBigDrawableIds[14]);
                    handlerColorLight.postDelayed(runnableColorLight, TIME_2000);
                    mRgColorTemperature.check(R.id.color_temperature_rgb15);
                    tempColors = Color.rgb(80, 0, 255);
                }
            }catch (Exception e){
                e.printStackTrace();
                System.out.println("exception...");
            }
            // Cleared after the branches, so a colour pick made later by the user cancels the
            // cycle.
            mInColorStep = false;
            Color.colorToHSV(tempColors, hsv);
            // Hue and saturation are kept and the value is scaled from the level: level 0 gives
            // 51/255 = 0.2, level 50 gives 153/255 = 0.6 and level 100 gives 255/255 = 1.0.
            hsv[2] = (51 + (float)mLevel * 2.04f)/255;
            Log.d(Tag, "run: hsv====" + hsv[2]);
            mCurrentColor = Color.HSVToColor(hsv);
            // Area ID 1 is sent to address 0 here and in every other send of this fragment.
            if (mArea.getAreaID() == 1){
                LightModel.setRgb(0,mCurrentColor,0,false);
                Log.i("EditRgbGroupFragment", "mArea" + mArea.getAreaID());
            }else {
                LightModel.setRgb(mArea.getAreaID(),mCurrentColor,0,false);
            }
            // Also lets transmitBrightCallback resend within 240 ms and update the devices, which
            // this step does not touch.
            mNewBright = true;
            mArea.setColorsTemperature(mRgbClorTemperature);
            mArea.setOn(true);
            mCbStatus.setChecked(true);
            mArea.setColTemType(true);
            // Each step saves mArea and every area in mInArea, so stopping the cycle leaves the
            // last shown colour stored.
            mDBManager.createOrUpdateArea(mArea);
            for (Area a : mInArea) {
                a.setOn(true);
                a.setColorsTemperature(mRgbClorTemperature);
                a.setColTemType(true);
                mDBManager.createOrUpdateArea(a);
            }
        }
    };

    /**
     * The framework needs this empty constructor to recreate the fragment; onCreate then restores
     * mArea from the arguments.
     */
    public EditRgbGroupFragment() {
    }

    /**
     * Keeps the area object in the field for the first creation and its database id in the
     * arguments under "areaId" for any later recreation.
     */
    public static EditRgbGroupFragment newInstance(Area area) {
        EditRgbGroupFragment fragment = new EditRgbGroupFragment();
        fragment.mArea = area;
        Bundle args = new Bundle();
        args.putInt("areaId", area.getId());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be an EditActivity; any other host throws
        // ClassCastException here.
        mActivity = new WeakReference<>((EditActivity) context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDBManager = DBManager.getInstance();
        // a fragment rebuilt by the system reloads its area from the arguments
        if (savedInstanceState != null) {
            mArea = mDBManager.getArea(getArguments().getInt("areaId"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Area ID 1 gets no options menu, so the settings screen cannot be opened for it from
        // here.
        if (mArea.getAreaID() == 1){
            setHasOptionsMenu(false);
        }else {
            setHasOptionsMenu(true);
        }
        mViewParent = inflater.inflate(R.layout.fragment_edit_rgb_group, container, false);
        return mViewParent;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
        // Toolbar navigation pops this fragment off the back stack.
        mActivity.get().getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // setDate runs before setListener, so on the first resume the seek bar and radio group
        // take their saved values before any listener is attached.
        setDate();
        setListener();
        App.bus.register(this);
        // Started after setDate, which loads mArea, mInArea and mDevicesInArea that the callback
        // reads.
        startPeriodicTransmit();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops both loops so that nothing is sent or saved while paused; onResume restarts only
        // the periodic one, so an interrupted colour cycle does not continue.
        stopPeriodicTransmit();
        Log.i("ContentValues", "onPause: ");
        App.bus.unregister(this);
    }

    /**
     * Removing first leaves a single pending callback even if this is called twice.
     */
    private void startPeriodicTransmit() {
        mBrightHandler.removeCallbacks(transmitBrightCallback);
        mBrightHandler.postDelayed(transmitBrightCallback, TRANSMIT_COLOR_PERIOD_MS);

    }

    private void stopPeriodicTransmit() {
        mBrightHandler.removeCallbacks(transmitBrightCallback);
        handlerColorLight.removeCallbacks(runnableColorLight);
    }

    /**
     * Sends only when mNewBright is set, so many seek bar moves within one period become a single
     * command carrying the latest level. It then saves the level to mArea, sets every device on
     * but saves only those of light type 7, 8 or 9 with the colour index, and saves every area in
     * mInArea as on with that index.
     */
    private Runnable transmitBrightCallback = new Runnable() {
        @Override
        public void run() {
            if (mNewBright) {
                float[] hsv = new float[3];
                Color.colorToHSV(tempColors, hsv);
                hsv[2] = (51 + (float)mLevel * 2.04f)/255;
                Log.d(Tag, "run: hsv====" + hsv[2]);
                mCurrentColor = Color.HSVToColor(hsv);
                    if (mArea.getAreaID() == 1){
                        LightModel.setRgb(0, mCurrentColor, 0, false);
                    }else {
                        LightModel.setRgb(mArea.getAreaID(), mCurrentColor, 0, false);
                    }
                mNewBright = false;
                    Log.i(Tag, "transmitcolorBrightCallback: mLevel===" + mLevel);
                    Log.i(Tag, "transmitcolorBrightCallback: tempColors==" + tempColors);
                    Log.i(Tag, "transmitcolorBrightCallback: getProgress==" + mShade.getProgress());
                    // Saved as colorbright, which setDate restores onto the seek bar on the next
                    // resume.
                    mArea.setColorbright(mLevel);
                    mArea.setColTemType(true);
                    mDBManager.createOrUpdateArea(mArea);
                    for (Device d : mDevicesInArea) {
                        d.setOn(true);
                        if (d.getLightType() == 7 || d.getLightType() == 8 || d.getLightType() == 9) {
                            d.setColorsTemperature(mRgbClorTemperature);
                            d.setColTemType(true);
                            DBManager.getInstance().createOrUpdateDevice(d);
                        }
                    }
                    for (Area a : mInArea) {
                        a.setOn(true);
                        a.setColorsTemperature(mRgbClorTemperature);
                        a.setColTemType(true);
                        mDBManager.createOrUpdateArea(a);
                    }
                }
            // Reposted whether or not anything was sent, so the loop runs until
            // stopPeriodicTransmit removes it.
            mBrightHandler.postDelayed(this, TRANSMIT_COLOR_PERIOD_MS);

        }
    };

    /**
     * Must run after onCreateView has inflated mViewParent; it also hides the title in the host's
     * action bar.
     */
    private void initView() {
        mTvGroup = (TextView) mViewParent.findViewById(R.id.group_tv);
        mTvName = (TextView) mViewParent.findViewById(R.id.name_tv);
        mActivity.get().getSupportActionBar().setDisplayShowTitleEnabled(false);
        mCbStatus = (CheckBox) mViewParent.findViewById(R.id.status_cb);
        mShade = (SeekBar) mViewParent.findViewById(R.id.sb_shade);
        mIvLeft = (ImageView) mViewParent.findViewById(R.id.iV_left);
        mRgColorTemperature = (MultiLineRadioGroup) mViewParent.findViewById(R.id.color_temperature_rgb);
        mlanterntest = (ImageView) mViewParent.findViewById(R.id.iV_lantern_test);
    }

    /**
     * Runs on every resume, and each setter replaces the listener set by the previous call rather
     * than adding another.
     */
    private void setListener() {
        mIvLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
                // Stops a running colour cycle as the screen is left.
                handlerColorLight.removeCallbacks(runnableColorLight);
            }
        });
        // Any move, from the user or from setProgress, marks mArea on and flags a send. A level
        // within 4 of 25, 50 or 75 snaps to that value: 27 becomes 25, while 30 stays 30.
        mShade.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.i(Tag, "progress:" + progress);
                // Checking the box fires its listener if setDate has attached it, which sends a
                // power-on command and counts as a toggle for the 500 ms rule.
                if (!mCbStatus.isChecked()) {
                    mCbStatus.setChecked(true);
                }
                mArea.setOn(true);
                mNewBright = true;
                mLevel = progress;
                Log.d("ContentValues" ,"onProgressChanged: progress==" + progress);
                if(progress > 20 && progress < 30){
                    mLevel = 25;
                }else if(progress > 45 && progress < 55){
                    mLevel = 50;
                }else if(progress > 70 && progress < 80){
                    mLevel = 75;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Moves the thumb to the snapped level when the user lets go; this runs
                // onProgressChanged again, which only sets the same level.
                seekBar.setProgress(mLevel);
            }
        });

        // Restarts the colour test cycle from the first colour, even while a cycle is running.
        mlanterntest.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                    handlerColorLight.removeCallbacks(runnableColorLight);
                    // Set to -1 so that the increment below gives 0; after a 20 ms delay and then
                    // 2000 ms, the first step's own increment reaches 1, the red step.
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
        // Handles a colour pick: it maps the button to its colour and index, sends the colour at
        // once at the current level, saves mArea, the matching devices and mInArea, and shows the
        // colour's big drawable on the check box. A button id that is not listed keeps the
        // previous colour and index.
        mRgColorTemperature.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                group.check(checkedId);
                float[] hsv = new float[3];
                switch (checkedId) {
                    case R.id.color_temperature_rgb1:
                        tempColors = Color.rgb(255, 0, 0);
                        mRgbClorTemperature=0;
                        break;
                    case R.id.color_temperature_rgb2:
                        tempColors =Color.rgb(255, 127, 0);
                        mRgbClorTemperature=1;
                        break;
                    case R.id.color_temperature_rgb3:
                        tempColors =Color.rgb(255, 15, 0);
                        mRgbClorTemperature=2;
                        break;
                    case R.id.color_temperature_rgb4:
                        tempColors =Color.rgb(255, 30, 0);
                        mRgbClorTemperature=3;
                        break;
                    case R.id.color_temperature_rgb5:
                        tempColors=Color.rgb(125, 255, 0);
                        mRgbClorTemperature=4;
                        break;
                    case R.id.color_temperature_rgb6:
                        tempColors = Color.rgb(0, 255, 0);
                        mRgbClorTemperature=5;
                        break;
                    case R.id.color_temperature_rgb7:
                        tempColors = Color.rgb(0, 255, 255);
                        mRgbClorTemperature=6;
                        break;
                    case R.id.color_temperature_rgb8:
                        tempColors = Color.rgb(0, 255, 10);
                        mRgbClorTemperature=7;
                        break;
                    case R.id.color_temperature_rgb9:
                        tempColors = Color.rgb(0, 255, 30);
                        mRgbClorTemperature=8;
                        break;
                    case R.id.color_temperature_rgb10:
                        tempColors = Color.rgb(0, 150, 255);
                        mRgbClorTemperature=9;
                        break;
                    case R.id.color_temperature_rgb11:
                        tempColors = Color.rgb(0, 0, 255);
                        mRgbClorTemperature=10;
                        break;
                    case R.id.color_temperature_rgb12:
                       tempColors = Color.rgb(255, 0, 235);
                        mRgbClorTemperature=11;
                        break;
                    case R.id.color_temperature_rgb13:
                        tempColors = Color.rgb(255, 0, 100);
                        mRgbClorTemperature=12;
                        break;
                    case R.id.color_temperature_rgb14:
                        tempColors = Color.rgb(150, 0, 255);
                        mRgbClorTemperature=13;
                        break;
                    case R.id.color_temperature_rgb15:
                        tempColors = Color.rgb(80, 0, 255);
                        mRgbClorTemperature=14;
                        break;
                }
                Color.colorToHSV(tempColors, hsv);
                hsv[2] = (51+(float)mLevel* 2.04f)/255;
                Log.d(Tag, "run: hsv====" + hsv[2]);
                mCurrentColor = Color.HSVToColor(hsv);
                if (mArea.getAreaID() == 1){
                    LightModel.setRgb(0,mCurrentColor,0,false);
                }else {
                    LightModel.setRgb(mArea.getAreaID(),mCurrentColor,0,false);
                }
                // Indexes the drawable table with the chosen index, so mRgbClorTemperature has to
                // lie within 0 to 14 here.
                mCbStatus.setButtonDrawable(Constants.RGBTemBigDrawableIds[mRgbClorTemperature]);
                mNewBright = true;
                mArea.setColorsTemperature(mRgbClorTemperature);
                mArea.setOn(true);
                mCbStatus.setChecked(true);
                mArea.setColTemType(true);
                mDBManager.createOrUpdateArea(mArea);
                for (Device d : mDevicesInArea) {
                    d.setOn(true);
                    if (d.getLightType() == 7 || d.getLightType() == 8 || d.getLightType() == 9) {
                        d.setColorsTemperature(mRgbClorTemperature);
                        d.setColTemType(true);
                        DBManager.getInstance().createOrUpdateDevice(d);
                    }
                }
                for (Area a : mInArea) {
                    a.setOn(true);
                    a.setColorsTemperature(mRgbClorTemperature);
                    a.setColTemType(true);
                    mDBManager.createOrUpdateArea(a);
                }
                // A pick by the user cancels a running cycle; a pick made by a cycle step leaves
                // the next step scheduled.
                if (!mInColorStep) {
                    handlerColorLight.removeCallbacks(runnableColorLight);
                }
            }
        });
    }

    @SuppressLint("SetTextI18n")
    private void setDate() {
        // Reloads the area from the database on each resume, so changes saved while the fragment
        // was paused appear here.
        mArea = DBManager.getInstance().getArea(mArea.getId());
        mTvName.setText(mArea.getName());
        // Area ID 1 collects every area and device; any other area collects its own members by its
        // database id.
        if (mArea.getAreaID() == 1) {
            mInArea = DBManager.getInstance().getAllAreaList();
            mDevicesInArea = DBManager.getInstance().getAllDevicesList();
        } else {
            mInArea = DBManager.getInstance().getAreasOfPlaceWithId(mArea.getId());
            mDevicesInArea = DBManager.getInstance().getDevicesInArea(mArea.getId());
        }
        // With no device list, only the label is set; brightness, colour, check box state and the
        // check box listener are all left unset.
        if (mDevicesInArea == null) {
            mTvGroup.setText("0 LIGHT");
        } else {
            // A count of 0 or 1 uses the singular label, and 2 or more uses the plural.
            if (mDevicesInArea.size() == 0 || mDevicesInArea.size() == 1) {
                mTvGroup.setText(mDevicesInArea.size() + " LIGHT");
            } else {
                mTvGroup.setText(mDevicesInArea.size() + " LIGHTS");
            }
            int colorbright = mArea.getColorbright();
            mLevel = colorbright;
            // If a listener is already attached from an earlier resume, this runs
            // onProgressChanged when the value differs.
            mShade.setProgress(colorbright);
            mCbStatus.setChecked(mArea.isOn());
            mRgbClorTemperature = mArea.getColorsTemperature();
            int idStatus = R.drawable.selector_big_4;
            // A saved index of -1 keeps the selector_big_4 drawable and the current tempColors;
            // any other index takes its base colour from Constants.getRGBTempColor.
            if(mRgbClorTemperature != -1) {
                tempColors = Constants.getRGBTempColor(mRgbClorTemperature);
                idStatus = Constants.RGBTemBigDrawableIds[mRgbClorTemperature];
            }
            mCbStatus.setButtonDrawable(idStatus);
                // Selects the radio button for the saved index; -1 or any value outside 0 to 14
                // selects none.
                switch (mRgbClorTemperature){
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
                }

            // Power toggle. A toggle within 500 ms of the last accepted one is undone and a dialog
            // is shown; because timeD must also be positive, a clock reading equal to or before
            // lastClickTime is accepted. An accepted toggle stops the colour cycle, saves mArea,
            // sends ON or OFF, and saves each area in mInArea with the same state and colTemType
            // false.
            mCbStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    long time = System.currentTimeMillis();
                    long timeD = time - lastClickTime;
                    if ( 0 < timeD && timeD < 500){
                        // nothing is sent, so the box goes back to the state the group has
                        buttonView.setChecked(!isChecked);
                        showOperateFrequentlyDialog();
                    }else{
                        lastClickTime = time;
                        handlerColorLight.removeCallbacks(runnableColorLight);
                        PowerState powerState;
                        if (isChecked) {
                            powerState = PowerState.ON;
                        } else {
                            powerState = PowerState.OFF;
                        }
                        mArea.setOn(isChecked);
                        DBManager.getInstance().createOrUpdateArea(mArea);
                        // Area ID 1 uses setcolorState at address 0; every other area uses
                        // setState with its own area ID.
                        if (mArea.getAreaID() == 1){
                            PowerModel.setcolorState(0,powerState,false);
                        }else {
                            PowerModel.setState(mArea.getAreaID(), powerState, false);
                        }
                        for (Area a : mInArea) {
                            a.setOn(isChecked);
                            a.setColTemType(false);
                            DBManager.getInstance().createOrUpdateArea(a);
                        }
                    }
                }
            });
        }
    }

    /**
     * Clearing first means the host's items are replaced by the setting menu rather than added to
     * it.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.setting, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_setting) {
            Intent i = new Intent(getActivity(), GroupSettingActivity.class);
            i.putExtra("areaId", mArea.getId());
            // Started from the activity, so the result for request code 10 goes to the host's
            // onActivityResult and not to this fragment.
            getActivity().startActivityForResult(i, 10);
        }
        // Returns true for every item, marking each one as handled here.
        return true;
    }
    /**
     * Shows a notice that back presses cannot dismiss; only its OK button closes it.
     */
    public void showOperateFrequentlyDialog(){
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
