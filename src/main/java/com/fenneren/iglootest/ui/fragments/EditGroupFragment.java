/*
 * Shows and edits one lighting area: a name, a light count, a power checkbox, a brightness slider,
 * six colour-temperature buttons and four scene buttons. User changes go into the Area, its
 * devices and its sub-areas through DBManager. Brightness and colour temperature are not sent at
 * once. Listeners set a dirty flag, and two Runnables check it every 240 ms and send one DataModel
 * packet per change. Power goes out through PowerModel straight away. The timers start in onResume
 * before setDate and setListener and stop in onPause; the edited Area is kept in a static field
 * that newInstance sets, and its id in the arguments, from which onCreate reloads it when the
 * fragment is rebuilt.
 */
package com.fenneren.iglootest.ui.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenneren.iglootest.Constants;
import com.fenneren.iglootest.R;
import com.fenneren.iglootest.api.DataModel;
import com.fenneren.iglootest.api.PowerModel;
import com.fenneren.iglootest.data.database.DBManager;
import com.fenneren.iglootest.data.model.Area;
import com.fenneren.iglootest.data.model.devices.Device;
import com.fenneren.iglootest.ui.activitys.EditActivity;
import com.fenneren.iglootest.ui.activitys.GroupSettingActivity;
import com.fenneren.iglootest.utils.Utils;
import com.fenneren.iglootest.view.MultiLineRadioGroup;
import com.csr.csrmesh2.PowerState;

import java.lang.ref.WeakReference;
import java.util.List;

public class EditGroupFragment extends BaseFragment {
    /**
     * Static, so every instance shares it and the last newInstance call wins; setDate and
     * onActivityResult replace it with a fresh copy from the database.
     */
    public static Area mArea;
    private View mViewParent;
    private TextView mTvName, mTvGroup;
    /**
     * Slider value after snapping, from 0 up; transmitBrightCallback reads it and scales it before
     * sending.
     */
    private int mLevel; // brightness
    private CheckBox mCbStatus;
    private SeekBar mSbBright;
    private ImageButton mIbWakeUp, mIbSleep, mIbConcentrate, mIbCalmDown;
    private MultiLineRadioGroup mRgColorTemperature;
    /**
     * Last chosen colour temperature, loaded from the area by setDate, sent by
     * transmitColorTemperatureCallback and copied to devices and sub-areas.
     */
    private int mColorTemperature; // color temperature
    /**
     * Delay used by both repeating Runnables and the one-off colour-temperature post from the
     * power listener.
     */
    private final long TRANSMIT_BRIGHT_PERIOD_MS = 240;
    private final String Tag = "EditGroupFragment";
    private Handler mBrightHandler = new Handler(); // Handler to transmit bright
    private Handler mColorTemperatureHandler = new Handler();

    /**
     * Filled by setDate; the listeners and Runnables loop over these lists, so setDate must run
     * before any of them fires.
     */
    private List<Device> mDevicesInArea;
    private List<Area> mInAreas;
    /**
     * Dirty flags. Listeners set them, and the matching Runnable clears them after sending, so a
     * burst of slider moves within 240 ms becomes one packet.
     */
    private boolean mNewBright = false;
    private boolean mNewColorTemperature = false;
    private WeakReference<EditActivity> mActivity;
    /**
     * Stays true while a scene tap updates the radio group and slider. This stops their listeners
     * from storing their own values over the scene's values.
     */
    private boolean isScenesTouch = false;
    private ImageView mIVRight;

    /**
     * The area goes into the static mArea and its id into the fragment arguments.
     */
    public static EditGroupFragment newInstance(Area area) {
        EditGroupFragment instance = new EditGroupFragment();
        mArea = area;
        Bundle args = new Bundle();
        args.putInt("areaId", area.getId());
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host is not an EditActivity; later toolbar and
        // finish calls depend on it.
        mActivity = new WeakReference<EditActivity>((EditActivity) context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A rebuilt fragment (also in a restored process, where the static is null) reloads its area.
        if (savedInstanceState != null) {
            mArea = DBManager.getInstance().getArea(getArguments().getInt("areaId"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Area ID 1 gets no options menu, so it cannot be opened in GroupSettingActivity.
        if (mArea.getAreaID() == 1) {
            setHasOptionsMenu(false);
        } else {
            setHasOptionsMenu(true);
        }
        mViewParent = inflater.inflate(R.layout.fragment_edit_group, container, false);
        return mViewParent;
    }

    private void initView() {
        mTvName = (TextView) mViewParent.findViewById(R.id.name_tv);
        mTvGroup = (TextView) mViewParent.findViewById(R.id.group_tv);
        mCbStatus = (CheckBox) mViewParent.findViewById(R.id.status_cb);
        mSbBright = (SeekBar) mViewParent.findViewById(R.id.brightness_sb);
        mIbWakeUp = (ImageButton) mViewParent.findViewById(R.id.wake_up_ib);
        mIbSleep = (ImageButton) mViewParent.findViewById(R.id.sleep_ib);
        mIbConcentrate = (ImageButton) mViewParent.findViewById(R.id.concentrate_ib);
        mIbCalmDown = (ImageButton) mViewParent.findViewById(R.id.calm_down_ib);
        mRgColorTemperature = (MultiLineRadioGroup) mViewParent.findViewById(R.id.color_temperature_rg);
        mIVRight = (ImageView) mViewParent.findViewById(R.id.iV_setting_right);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
        // The toolbar back arrow closes the whole activity rather than popping this fragment, even
        // after EditRgbGroupFragment was pushed on the back stack.
        mActivity.get().getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.get().finish();
            }
        });
    }

    /**
     * Reloads mArea by its database ID and fills the views and lists. If the reload returns null,
     * nothing is updated and the lists keep their old values.
     */
    private void setDate() {
        mArea = DBManager.getInstance().getArea(mArea.getId());
        if (mArea != null) {
            mTvName.setText(mArea.getName());

            // Area ID 1 stands for every area and every device in the database. Other IDs load
            // only their own sub-areas and devices.
            if (mArea.getAreaID() == 1) {
                mInAreas = DBManager.getInstance().getAllAreaList();
                mDevicesInArea = DBManager.getInstance().getAllDevicesList();
            } else {
                mInAreas = DBManager.getInstance().getAreasOfPlaceWithId(mArea.getId());
                mDevicesInArea = DBManager.getInstance().getDevicesInArea(mArea.getId());
            }

            for (Device d : mDevicesInArea) {
                Log.d("", "LightType = " + d.getLightType());
                // The settings arrow is only made visible here, when any device has light type 7,
                // 8 or 9, and it is never hidden again.
                if (d.getLightType() == 7 || d.getLightType() == 8 || d.getLightType() == 9) {
                    mIVRight.setVisibility(View.VISIBLE);
                    break;
                }
            }

            if (mDevicesInArea == null) {
                mTvGroup.setText("0 LIGHT");
                return;
            }
            // Picks singular or plural: 0 or 1 gives "0 LIGHT" or "1 LIGHT", and 3 gives "3
            // LIGHTS".
            if (mDevicesInArea.size() == 0 || mDevicesInArea.size() == 1) {
                mTvGroup.setText(mDevicesInArea.size() + " LIGHT");
            } else {
                mTvGroup.setText(mDevicesInArea.size() + " LIGHTS");
            }

            int bright = mArea.getBright();
            int colorTemperature = mArea.getColorTemperature();
            mColorTemperature = colorTemperature;
            mSbBright.setProgress(bright);
            int id = R.drawable.selector_big_1;
            // Only the six stored Kelvin values map to a button. Any other value leaves the radio
            // group as it was and the power checkbox uses the first drawable.
            switch (colorTemperature) {
                case 2700:
                    mRgColorTemperature.check(R.id.color_temperature_rb1);
                    id = R.drawable.selector_big_1;
                    break;
                case 3000:
                    mRgColorTemperature.check(R.id.color_temperature_rb2);
                    id = R.drawable.selector_big_2;
                    break;
                case 3500:
                    mRgColorTemperature.check(R.id.color_temperature_rb3);
                    id = R.drawable.selector_big_3;
                    break;
                case 4000:
                    mRgColorTemperature.check(R.id.color_temperature_rb4);
                    id = R.drawable.selector_big_4;
                    break;
                case 4500:
                    mRgColorTemperature.check(R.id.color_temperature_rb5);
                    id = R.drawable.selector_big_5;
                    break;
                case 5000:
                    mRgColorTemperature.check(R.id.color_temperature_rb6);
                    id = R.drawable.selector_big_6;
                    break;
            }
            mCbStatus.setButtonDrawable(id);
            mCbStatus.setChecked(mArea.isOn());
        }
    }

    /**
     * Called on every onResume, so listeners are replaced each time. On the first resume,
     * setDate's setProgress and check run before any listener is attached, so restoring stored
     * values marks nothing as new.
     */
    private void setListener() {

        mIVRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces this fragment in R.id.container with the RGB editor for the same area;
                // the back stack entry lets Back return here.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.container, EditRgbGroupFragment.newInstance(mArea));
                ft.addToBackStack("");
                ft.commit();
            }
        });

        // color temperature
        mRgColorTemperature.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                group.check(checkedId);
                // The index is the button's position, 0 to 5, and picks the Kelvin value from
                // Constants.TemperatureValues. The drawable tints the power checkbox to match.
                int index = 0;
                int id = 0;
                switch (checkedId) {
                    case R.id.color_temperature_rb1:
                        id = R.drawable.selector_big_1;
                        index = 0;
                        break;
                    case R.id.color_temperature_rb2:
                        id = R.drawable.selector_big_2;
                        index = 1;
                        break;
                    case R.id.color_temperature_rb3:
                        id = R.drawable.selector_big_3;
                        index = 2;
                        break;
                    case R.id.color_temperature_rb4:
                        id = R.drawable.selector_big_4;
                        index = 3;
                        break;
                    case R.id.color_temperature_rb5:
                        id = R.drawable.selector_big_5;
                        index = 4;
                        break;
                    case R.id.color_temperature_rb6:
                        id = R.drawable.selector_big_6;
                        index = 5;
                        break;
                }
                mCbStatus.setButtonDrawable(id);
                // Choosing a temperature also turns the area on. If the checkbox was off, this
                // fires the power listener and sends an ON state.
                mCbStatus.setChecked(true);

                // During a scene tap this part is skipped, because the scene handler stores the
                // scene's own temperature afterwards.
                if (!isScenesTouch) {
                    mColorTemperature = Constants.TemperatureValues[index];
                    // Only the flag is set here; the packet goes out on the next
                    // transmitColorTemperatureCallback run, up to 240 ms later.
                    mNewColorTemperature = true;
                    mArea.setColorTemperature(mColorTemperature);
                    mArea.setOn(true);
                    mArea.setColTemType(false);
                    DBManager.getInstance().createOrUpdateArea(mArea);
                    for (Device d : mDevicesInArea) {
                        d.setOn(true);
                        d.setColorTemperature(mColorTemperature);
                        d.setColTemType(false);
                        DBManager.getInstance().createOrUpdateDevice(d);
                    }

                    for (Area area : mInAreas) {
                        area.setOn(true);
                        area.setColorTemperature(mColorTemperature);
                        area.setColTemType(false);
                        DBManager.getInstance().createOrUpdateArea(area);
                    }
                }
            }
        });

        // brightness
        mSbBright.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.i(Tag, "progress:" + progress);

                // Moving the slider turns the area on first, which fires the power listener if it
                // was off.
                if (!mCbStatus.isChecked()) {
                    mCbStatus.setChecked(true);
                }
                mArea.setOn(true);
                mNewBright = true;
                // During a scene tap mLevel is already the scene brightness, so it is kept.
                // mNewBright is still set, so the scene brightness is sent.
                if (!isScenesTouch) {
                    mLevel = progress;

                    // Snaps values near the quarter marks. For example, 27 becomes 25 and 52
                    // becomes 50, while 20, 30 and 80 stay as they are because the bounds are
                    // exclusive.
                    if (progress > 20 && progress < 30) {
                        mLevel = 25;
                    } else if (progress > 45 && progress < 55) {
                        mLevel = 50;
                    } else if (progress > 70 && progress < 80) {
                        mLevel = 75;
                    }

                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // Moves the thumb to the snapped value when the finger lifts. This calls
                // onProgressChanged again with the same value, so mLevel does not change.
                seekBar.setProgress(mLevel);
            }
        });

        // power
        mCbStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // When Utils.isFastDoubleClick() reports true, only a dialog is shown. Nothing
                // is stored or sent, so the checkbox goes back to its previous state.
                if (Utils.isFastDoubleClick()) {
                    buttonView.setChecked(!isChecked);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(getActivity().getString(R.string.operate_frequently))
                            .setCancelable(false)
                            .setPositiveButton(getActivity().getString(R.string.dialog_action_ok),
                                    new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    PowerState state = isChecked ? PowerState.ON : PowerState.OFF;
                    mArea.setOn(isChecked);
                    DBManager.getInstance().createOrUpdateArea(mArea);
                    // Area ID 1 is addressed as destination 0. It also schedules one extra
                    // colour-temperature run, which sends only if mNewColorTemperature is already
                    // set.
                    if (mArea.getAreaID() == 1) {
                        mColorTemperatureHandler.postDelayed(transmitColorTemperatureCallback, TRANSMIT_BRIGHT_PERIOD_MS);
                        PowerModel.setState(0, state, false);
                    } else {
                        PowerModel.setState(mArea.getAreaID(), state, false);
                    }
                    // Power is copied to the sub-areas but not to the devices in mDevicesInArea.
                    for (Area area : mInAreas) {
                        area.setOn(isChecked);
                        DBManager.getInstance().createOrUpdateArea(area);
                    }
                }
            }
        });

        // scenes
        mIbCalmDown.setOnTouchListener(OnScenesTouchListener);
        mIbWakeUp.setOnTouchListener(OnScenesTouchListener);
        mIbSleep.setOnTouchListener(OnScenesTouchListener);
        mIbConcentrate.setOnTouchListener(OnScenesTouchListener);
    }

    /**
     * Shared by the four scene buttons. Each scene sets a radio button, a checkbox drawable and an
     * index into Constants.scene. Column 0 is used as brightness and column 1 as colour
     * temperature.
     */
    private View.OnTouchListener OnScenesTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Set before check and setProgress so that the listeners they trigger do not store
                // values over the scene's values.
                isScenesTouch = true;
                int index = 0;
                switch (v.getId()) {
                    case R.id.wake_up_ib:
                        index = 0;

                        mRgColorTemperature.check(R.id.color_temperature_rb6);

                        mCbStatus.setButtonDrawable(R.drawable.selector_big_6);
                        break;
                    case R.id.sleep_ib:
                        index = 1;
                        mCbStatus.setButtonDrawable(R.drawable.selector_big_1);
                        mRgColorTemperature.check(R.id.color_temperature_rb1);
                        break;
                    case R.id.concentrate_ib:
                        mCbStatus.setButtonDrawable(R.drawable.selector_big_4);
                        mRgColorTemperature.check(R.id.color_temperature_rb4);
                        index = 2;
                        break;
                    case R.id.calm_down_ib:
                        mCbStatus.setButtonDrawable(R.drawable.selector_big_2);
                        mRgColorTemperature.check(R.id.color_temperature_rb2);
                        index = 3;
                        break;
                }

                Log.i(Tag, "scenes:" + Constants.scene[index][0] + "," + Constants.scene[index][1]);


                mLevel = Constants.scene[index][0];
                // Fires the slider listener, which keeps mLevel and sets mNewBright. The next
                // transmitBrightCallback run therefore sends and stores the scene brightness.
                mSbBright.setProgress(mLevel);

                Log.i(Tag, "setColorTemperature" + Constants.scene[index][1]);
                mArea.setOn(true);
                mArea.setColorTemperature(Constants.scene[index][1]);
                mArea.setColTemType(false);
                DBManager.getInstance().createOrUpdateArea(mArea);
                mColorTemperature = Constants.scene[index][1];
                mNewColorTemperature = true;

                // Cleared only after the radio and slider listeners have run, because they run
                // synchronously inside check and setProgress.
                isScenesTouch = false;
                for (Device d : mDevicesInArea) {
                    d.setOn(true);
                    d.setColorTemperature(mColorTemperature);
                    d.setColTemType(false);
                    DBManager.getInstance().createOrUpdateDevice(d);
                }

                for (Area area : mInAreas) {
                    area.setOn(true);
                    area.setColorTemperature(mColorTemperature);
                    area.setColTemType(false);
                    DBManager.getInstance().createOrUpdateArea(area);
                }
            }

            // Returning false leaves the event unconsumed, so the button still handles it, for
            // example its pressed state.
            return false;
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.setting, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The request code 10 matches the check in onActivityResult. Any menu item selection
        // returns true.
        if (item.getItemId() == R.id.action_setting) {
            Intent i = new Intent(getActivity(), GroupSettingActivity.class);
            i.putExtra("areaId", mArea.getId());
            getActivity().startActivityForResult(i, 10);

        }
        return true;
    }

    /**
     * Builds the brightness command: 0x05, sortprogress, low byte of iSource.
     *
     * @param iSource
     * @param sortprogress
     * @return byte[]
     */
    public static byte[] intToBytes(int iSource, int sortprogress) {
        // Callers pass 0 for sortprogress. Only the low eight bits of each value are kept, so 255
        // gives 0xFF and 256 would give 0x00.
        byte[] src = new byte[3];
        src[0] = 0x05;
        src[1] = (byte) (sortprogress & 0xFF);
        src[2] = (byte) (iSource & 0xFF);
        return src;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both Runnables first run 240 ms later, after setDate below has filled the lists and
        // mArea that they use.
        startPeriodicTransmit();
        setDate();
        setListener();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopPeriodicTransmit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void startPeriodicTransmit() {
        // Removes pending posts first, so resuming twice cannot leave two copies of each loop
        // running.
        mBrightHandler.removeCallbacks(transmitBrightCallback);
        mColorTemperatureHandler.removeCallbacks(transmitColorTemperatureCallback);
        mBrightHandler.postDelayed(transmitBrightCallback, TRANSMIT_BRIGHT_PERIOD_MS);
        mColorTemperatureHandler.postDelayed(transmitColorTemperatureCallback, TRANSMIT_BRIGHT_PERIOD_MS);

    }

    private void stopPeriodicTransmit() {
        mBrightHandler.removeCallbacks(transmitBrightCallback);
        // Clears every pending post on each handler, including colour-temperature runs that were
        // posted on mBrightHandler.
        mBrightHandler.removeCallbacksAndMessages(null);

        mColorTemperatureHandler.removeCallbacks(transmitColorTemperatureCallback);
        mColorTemperatureHandler.removeCallbacksAndMessages(null);

    }

    /**
     * Repeating loop that runs every 240 ms while the fragment is resumed. It sends only when
     * mNewBright is set, then writes the brightness to the area and writes the level and current
     * temperature to each device.
     */
    private Runnable transmitBrightCallback = new Runnable() {
        @Override
        public void run() {
            if (mNewBright) {
                Log.i(Tag, "bright:" + mLevel);
                // Maps the slider level to a device value. For example, level 0 gives 15, level 50
                // gives 135 and level 100 gives 255, the largest value one byte holds.
                float bright = 2.4F * (float) mLevel + 15.0F;

                if (mArea.getAreaID() == 1) {
                    DataModel.sendData(0, intToBytes((int) bright, 0), false);
                } else {
                    DataModel.sendData(mArea.getAreaID(), intToBytes((int) bright, 0), false);
                }


                mArea.setBright(mLevel);
                mArea.setColTemType(false);
                DBManager.getInstance().createOrUpdateArea(mArea);
                mNewBright = false;

                for (Device d : mDevicesInArea) {
                    d.setOn(true);
                    d.setBright(mLevel);
                    d.setColorTemperature(mColorTemperature);
                    d.setColTemType(false);
                    DBManager.getInstance().createOrUpdateDevice(d);
                }

                // Sub-areas get the on state and the temperature, but their stored brightness is
                // not updated here.
                for (Area area : mInAreas) {
                    area.setOn(true);
                    area.setColorTemperature(mColorTemperature);
                    area.setColTemType(false);
                    DBManager.getInstance().createOrUpdateArea(area);
                }
            }

            // Reschedules itself whether or not anything was sent, so the loop only ends through
            // stopPeriodicTransmit.
            mBrightHandler.postDelayed(this, TRANSMIT_BRIGHT_PERIOD_MS);
        }
    };


    /**
     * Repeating loop like the brightness one. It sends only when mNewColorTemperature is set and
     * leaves database writes to the listeners.
     */
    private Runnable transmitColorTemperatureCallback = new Runnable() {
        @Override
        public void run() {
            if (mNewColorTemperature) {
                Log.i("ContentValues", "run: " + mColorTemperature);
                byte[] data = new byte[4];
                data[0] = 0x07;
                data[1] = 0;
                // Big-endian temperature: 2700 is 0x0A8C, so data[2] is 0x0A and data[3] is 0x8C.
                data[2] = (byte) ((mColorTemperature >> 8) & 0xFF);
                data[3] = (byte) (mColorTemperature & 0xFF);
                if (mArea.getAreaID() == 1) {
                    DataModel.sendData(0, data, false);
                } else {
                    DataModel.sendData(mArea.getAreaID(), data, false);
                }

                mNewColorTemperature = false;


            }
            // Reposts itself on mBrightHandler, so stopPeriodicTransmit clearing all messages on
            // that handler is what ends this loop.
            mBrightHandler.postDelayed(this, TRANSMIT_BRIGHT_PERIOD_MS);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads the area after the settings screen so that later writes start from its stored
        // state. The views are refreshed only by the next setDate call.
        if (requestCode == 10) {
            mArea = DBManager.getInstance().getArea(mArea.getId());
        }
    }
}
