/*
 * Shows and edits one mesh light: its name, connection, group, on/off state, brightness and color
 * temperature, plus voltage, current, power and energy readings. The device is held in a static
 * field set by newInstance and reloaded from DBManager. onResume fills the views from it, then
 * attaches listeners, starts two 240 ms send timers and a 1 s power poll, and registers on the
 * event bus; onPause undoes all of these. User changes only set mLevel or mColorTemperature and a
 * pending flag, and the timers send the pending value through DataModel and save the device.
 * Energy replies arrive as MeshResponseEvent and refresh the readings.
 */
package com.fenneren.iglootest.ui.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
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

import com.fenneren.iglootest.App;
import com.fenneren.iglootest.Constants;
import com.fenneren.iglootest.R;
import com.fenneren.iglootest.api.DataModel;
import com.fenneren.iglootest.api.PowerModel;
import com.fenneren.iglootest.data.database.DBManager;
import com.fenneren.iglootest.data.model.Area;
import com.fenneren.iglootest.data.model.devices.Device;
import com.fenneren.iglootest.events.MeshResponseEvent;
import com.fenneren.iglootest.ui.activitys.EditActivity;
import com.fenneren.iglootest.ui.activitys.LightSettingActivity;
import com.fenneren.iglootest.utils.ApplicationUtils;
import com.fenneren.iglootest.utils.Utils;
import com.fenneren.iglootest.view.MultiLineRadioGroup;
import com.csr.csrmesh2.PowerState;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Random;

public class EditLightFragment extends BaseFragment {
    /**
     * Static, so every instance shares it. newInstance sets it, and onCreate, setDate and
     * onActivityResult replace it with a fresh copy from the database.
     */
    public static Device mDevice;
    /**
     * Weak, so the fragment does not keep its host activity alive.
     */
    private WeakReference<EditActivity> mActivity;
    private View mViewParent;
    private TextView mTvName, mTvConnected, mTvGroup;
    private ImageView mRight;
    private CheckBox mCbStatus;
    private SeekBar mSbBright;
    private ImageButton mIbWakeUp, mIbSleep, mIbConcentrate, mIbCalmDown;
    private MultiLineRadioGroup mRgColorTemperature;
    /**
     * Brightness level taken from seek bar progress, possibly snapped to 25, 50 or 75. getI also
     * uses it as an index into the current tables.
     */
    private int mLevel;
    private int mColorTemperature;
    /**
     * Period of both send timers. Each timer sends at most once per 240 ms, so dragging the seek
     * bar sends only the latest level.
     */
    private final long TRANSMIT_BRIGHT_PERIOD_MS = 240;
    private final String Tag = "EditLightFragment";
    private DBManager mDBManager;
    /**
     * Set by the seek bar listener and cleared by transmitBrightCallback after it sends.
     */
    private boolean mNewBright = false;
    /**
     * True only while a scene button handler runs. The radio and seek bar listeners it triggers
     * through check and setProgress then leave the scene's values alone.
     */
    private boolean isScenesTouch = false;
    private Handler mBrightHandler = new Handler();
    private Handler mColorTemperatureHandler = new Handler();
    private Handler mPowerHandler = new Handler();
    /**
     * Pending flag for the color temperature timer, set by the radio listener and by the scene
     * buttons.
     */
    private boolean mNewColorTemperature = false;
    private TextView mTvP, mTvU, mTvI, mTvW;
    /**
     * Last displayed voltage (V), current (mA) and power (W), recomputed in setDate and onEvent.
     */
    private double mDoubleU, mDoubleI, mDoubleP;

    public EditLightFragment() {

    }

    /**
     * The database id goes into the arguments bundle, which survives recreation, while the Device
     * itself goes into the static field. onCreate uses the id to reload the device when state is
     * being restored.
     */
    public static EditLightFragment newInstance(Device device) {
        EditLightFragment editLightFragment = new EditLightFragment();
        Bundle args = new Bundle();
        args.putInt("deviceId", device.getDatabaseId());
        editLightFragment.setArguments(args);
        mDevice = device;
        return editLightFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host is not an EditActivity; the toolbar and
        // finish calls rely on that type.
        mActivity = new WeakReference<>((EditActivity) context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDBManager = DBManager.getInstance();
        // On a fresh start the device from newInstance is used as is; only a restore reloads it by
        // id.
        if (savedInstanceState != null) {
            mDevice = mDBManager.getDevice(getArguments().getInt("deviceId"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Required so that onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
        mViewParent = inflater.inflate(R.layout.fragment_edit_light, container, false);
        return mViewParent;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
        Log.d("", "onBindViewHolder:LightType = " + mDevice.getLightType());
        // Light types 4, 5 and 6 get a different toolbar title image.
        if (mDevice.getLightType() == 4 ||
                mDevice.getLightType() == 5 ||
                mDevice.getLightType() == 6) {
            ((ImageView) mActivity.get().getToolbar().findViewById(R.id.center_title_iv))
                    .setImageResource(R.drawable.toolbar_titles);
        }
        // Hides the button that opens EditRgbLightFragment for the listed types; types 7, 8, 9 and
        // any others keep it.
        if (mDevice.getLightType() == 1 ||
                mDevice.getLightType() == 2 ||
                mDevice.getLightType() == 3 ||
                mDevice.getLightType() == 4 ||
                mDevice.getLightType() == 5 ||
                mDevice.getLightType() == 6 ||
                mDevice.getLightType() == 10 ||
                mDevice.getLightType() == 11
                ) {
            mRight.setVisibility(View.GONE);
        }
        // The back arrow closes the whole activity instead of popping the fragment back stack.
        mActivity.get().getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.get().finish();
            }
        });
    }

    /**
     * Only looks up views; their values and listeners are set later, in onResume.
     */
    private void initView() {
        mTvName = (TextView) mViewParent.findViewById(R.id.name_tv);
        mTvGroup = (TextView) mViewParent.findViewById(R.id.group_tv);
        mTvConnected = (TextView) mViewParent.findViewById(R.id.connected_tv);
        mCbStatus = (CheckBox) mViewParent.findViewById(R.id.status_cb);
        mSbBright = (SeekBar) mViewParent.findViewById(R.id.brightness_sb);
        mIbWakeUp = (ImageButton) mViewParent.findViewById(R.id.wake_up_ib);
        mIbSleep = (ImageButton) mViewParent.findViewById(R.id.sleep_ib);
        mIbConcentrate = (ImageButton) mViewParent.findViewById(R.id.concentrate_ib);
        mIbCalmDown = (ImageButton) mViewParent.findViewById(R.id.calm_down_ib);
        mRgColorTemperature = (MultiLineRadioGroup) mViewParent.findViewById(R.id.color_temperature_rg);
        mTvP = ((TextView) mViewParent.findViewById(R.id.tv_p));
        mTvU = ((TextView) mViewParent.findViewById(R.id.tv_u));
        mTvI = ((TextView) mViewParent.findViewById(R.id.tv_i));
        mTvW = ((TextView) mViewParent.findViewById(R.id.tv_w));
        mRight = (ImageView) mViewParent.findViewById(R.id.iV_setting_right);

    }

    /**
     * Reloads the device so values saved by other screens are shown, then fills every view. It
     * must run while listeners are detached, or setProgress, check and setChecked would send
     * commands.
     */
    private void setDate() {
        mDevice = DBManager.getInstance().getDevice(mDevice.getDatabaseId());
        mTvName.setText(mDevice.getName());
        Log.i(Tag, "NameTemperature" + mDevice.getName());
        if (mDevice.isConnected()) {
            mTvConnected.setText(R.string.connected);
        } else {
            mTvConnected.setText(R.string.not_in_range);
        }


        final int bright = mDevice.getBright();
        final int colorTemperature = mDevice.getColorTemperature();
        mLevel = bright;
        // mLevel is set first so the current reading below uses the same level as the bar.
        mSbBright.setProgress(mLevel);

        int idStatus = R.drawable.selector_big_1;
        // Maps the six supported kelvin values to the six radio buttons and matching switch
        // drawables, e.g. 3500 checks rb3 and uses selector_big_3. Any other value leaves the
        // radio group unchanged, and the switch keeps selector_big_1.
        switch (colorTemperature) {
            case 2700:
                mRgColorTemperature.check(R.id.color_temperature_rb1);
                idStatus = R.drawable.selector_big_1;
                break;
            case 3000:
                mRgColorTemperature.check(R.id.color_temperature_rb2);
                idStatus = R.drawable.selector_big_2;
                break;
            case 3500:
                mRgColorTemperature.check(R.id.color_temperature_rb3);
                idStatus = R.drawable.selector_big_3;
                break;
            case 4000:
                mRgColorTemperature.check(R.id.color_temperature_rb4);
                idStatus = R.drawable.selector_big_4;
                break;
            case 4500:
                mRgColorTemperature.check(R.id.color_temperature_rb5);
                idStatus = R.drawable.selector_big_5;
                break;
            case 5000:
                mRgColorTemperature.check(R.id.color_temperature_rb6);
                idStatus = R.drawable.selector_big_6;
                break;
            default:
                break;
        }
        Log.i(Tag, "colorTemperature" + colorTemperature);

        mCbStatus.setButtonDrawable(idStatus);

        mCbStatus.setChecked(mDevice.isOn());

        Area area = null;
        // A first group id of 0 means the device has no group, so the group list is reset and
        // "ungrouped" is shown. Otherwise the first area matching the group ids is shown.
        if (mDevice.getGroupsList().get(0) != 0) {
            area = mDBManager.getAreasbyGroupsId(mDevice.getGroupsList()).get(0);
        }
        if (area != null) {
            mTvGroup.setText(area.getName());
        } else {
            mDevice.resetGroupsArray();
            mTvGroup.setText(R.string.ungrouped);
        }

        // Light mode stored by onEvent (5, 10, 11 or 0). It scales the simulated current, e.g.
        // mode 5 gives 5/11 of the table value.
        int p = mDevice.getLightMode();
        mDoubleU = getU();
        // When on, current is the table value for the level times p/11, plus 1 mA. When off, it is
        // the off table at index 0, scaled the same way without the extra 1.
        if (mDevice.isOn()) {
            mDoubleI = getI(mLevel);
            mDoubleI = mDoubleI * p / 11 + 1;
            mDoubleP = getP(mDoubleU, mDoubleI);

        } else {
            mDoubleI = getI(0);
            mDoubleI = mDoubleI * p / 11;
            mDoubleP = getP(mDoubleU, mDoubleI);
            if (p == 25) {
                mDoubleP = mDoubleP / 2;
            }
        }
        String strU = String.format("%.1f", mDoubleU) + "V";
        // Current is truncated rather than rounded, e.g. 49.9 shows as 49mA.
        String strI = (int) mDoubleI + "mA";
        String strP = String.format("%.3f", mDoubleP) + "W";
        // Energy is the string stored by onEvent, shown unchanged.
        String strW = mDevice.getLightPower() + "kwh";
        mTvP.setText(strP);
        mTvU.setText(strU);
        mTvI.setText(strI);
        mTvW.setText(strW);
    }

    /**
     * Called from onResume after setDate; all four scene buttons share one touch listener.
     */
    private void setListener() {
        // Swaps in the RGB edit screen and adds it to the back stack, so going back returns here
        // and onResume runs again.
        mRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fM = getFragmentManager();
                FragmentTransaction fT = fM.beginTransaction();
                fT.replace(R.id.container, EditRgbLightFragment.newInstance(mDevice));
                fT.addToBackStack("");
                fT.commit();
            }
        });

        mRgColorTemperature.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // pos selects from Constants.TemperatureValues, e.g. rb4 gives pos 3. An unknown
                // id leaves pos at 0 and the drawable at 0.
                group.check(checkedId);
                int pos = 0;
                int idStatus = 0;
                switch (checkedId) {
                    case R.id.color_temperature_rb1:
                        pos = 0;
                        idStatus = R.drawable.selector_big_1;
                        break;
                    case R.id.color_temperature_rb2:
                        pos = 1;
                        idStatus = R.drawable.selector_big_2;
                        break;
                    case R.id.color_temperature_rb3:
                        pos = 2;
                        idStatus = R.drawable.selector_big_3;
                        break;
                    case R.id.color_temperature_rb4:
                        pos = 3;
                        idStatus = R.drawable.selector_big_4;
                        break;
                    case R.id.color_temperature_rb5:
                        pos = 4;
                        idStatus = R.drawable.selector_big_5;
                        break;
                    case R.id.color_temperature_rb6:
                        pos = 5;
                        idStatus = R.drawable.selector_big_6;
                        break;
                    default:
                        break;
                }

                // If the light was off, setChecked(true) fires the switch listener, which sends ON
                // and saves the device.
                mCbStatus.setButtonDrawable(idStatus);
                mCbStatus.setChecked(true);

                // Skipped during a scene tap, which sets its own temperature. Otherwise the value
                // is saved now and sent on the next tick of transmitColorTemperatureCallback.
                if (!EditLightFragment.this.isScenesTouch) {
                    mDevice.setOn(true);
                    mDevice.setColorTemperature(Constants.TemperatureValues[pos]);
                    mDevice.setColTemType(false);
                    mDBManager.createOrUpdateDevice(mDevice);

                    mColorTemperature = Constants.TemperatureValues[pos];
                    mNewColorTemperature = true;
                    Log.i(Tag, "setOnCheckedChangeListener:setColorTemperature==" + Constants.TemperatureValues[pos]);
                }

            }
        });

        mSbBright.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Any progress change, including one from setProgress in code, turns the light on
                // and marks brightness pending. The send itself happens in transmitBrightCallback.
                mCbStatus.setChecked(true);
                mDevice.setOn(true);
                Log.i(Tag, "progress:" + progress);

                mNewBright = true;

                // Snaps progress inside a window around each quarter: 23 becomes 25 and 52 becomes
                // 50, but 20, 30 and 55 stay as they are. During a scene tap the scene handler
                // sets mLevel itself.
                if (!EditLightFragment.this.isScenesTouch) {
                    mLevel = progress;
                    if (progress > 20 && progress < 30)
                        mLevel = 25;
                    if (progress > 45 && progress < 55)
                        mLevel = 50;
                    if (progress > 70 && progress < 80)
                        mLevel = 75;
                }


            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // When the finger lifts, moves the thumb to the snapped level.
                seekBar.setProgress(mLevel);
            }
        });

        mCbStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // A rapid second toggle is refused: a dialog is shown and the switch is flipped
                // back, which calls this listener again.
                if (Utils.isFastDoubleClick()) {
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
                    buttonView.setChecked(!isChecked);
                } else {
                    // The power state is sent at once through PowerModel rather than through the
                    // timers, then saved.
                    PowerState state = isChecked ? PowerState.ON : PowerState.OFF;
                    PowerModel.setState(mDevice.getDeviceID(), state, false);
                    mDevice.setOn(isChecked);
                    mDBManager.createOrUpdateDevice(mDevice);
                }
            }
        });

        mIbCalmDown.setOnTouchListener(OnScenesTouchListener);
        mIbWakeUp.setOnTouchListener(OnScenesTouchListener);
        mIbSleep.setOnTouchListener(OnScenesTouchListener);
        mIbConcentrate.setOnTouchListener(OnScenesTouchListener);
    }

    /**
     * Acts only on ACTION_UP. Each scene is a pair from Constants.scene: index 0 is the brightness
     * level and index 1 the color temperature. Wake up uses pos 0 and rb6, sleep pos 1 and rb1,
     * concentrate pos 2 and rb4, calm down pos 3 and rb2.
     */
    private View.OnTouchListener OnScenesTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if (event.getAction() == MotionEvent.ACTION_UP) {
                int pos = 0;
                // Must be set before check and setProgress, because they call the radio and seek
                // bar listeners synchronously; those listeners then skip their own updates.
                EditLightFragment.this.isScenesTouch = true;
                switch (v.getId()) {
                    case R.id.wake_up_ib:
                        pos = 0;
                        mRgColorTemperature.check(R.id.color_temperature_rb6);
                        mCbStatus.setButtonDrawable(R.drawable.selector_big_6);
                        break;
                    case R.id.sleep_ib:
                        pos = 1;
                        mRgColorTemperature.check(R.id.color_temperature_rb1);
                        mCbStatus.setButtonDrawable(R.drawable.selector_big_1);
                        break;
                    case R.id.concentrate_ib:
                        pos = 2;
                        mRgColorTemperature.check(R.id.color_temperature_rb4);
                        mCbStatus.setButtonDrawable(R.drawable.selector_big_4);
                        break;
                    case R.id.calm_down_ib:
                        pos = 3;
                        mRgColorTemperature.check(R.id.color_temperature_rb2);
                        mCbStatus.setButtonDrawable(R.drawable.selector_big_2);
                        break;
                    default:
                        break;
                }
                Log.i(Tag, "scenes:" + Constants.scene[pos][0] + "," + Constants.scene[pos][1]);

                // When the progress value changes, the seek bar listener sets mNewBright, so the
                // scene brightness goes out on the next brightness tick. mLevel is set explicitly
                // because the listener skipped snapping.
                mSbBright.setProgress(Constants.scene[pos][0]);
                mLevel = Constants.scene[pos][0];
                mDevice.setOn(true);
                mDevice.setColorTemperature(Constants.scene[pos][1]);
                mDevice.setColTemType(false);
                mDBManager.createOrUpdateDevice(mDevice);

                mColorTemperature = Constants.scene[pos][1];
                mNewColorTemperature = true;
                Log.i(Tag, "OnScenesTouchListener:setColorTemperature===" + mColorTemperature);
                // Cleared so that later user changes go through the listeners normally.
                EditLightFragment.this.isScenesTouch = false;
            }
            // Returning false leaves the event to the button's normal touch handling.
            return false;
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items added by the host so only the settings menu is shown.
        menu.clear();
        inflater.inflate(R.menu.setting, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings screen is started from the activity with request code 300. This method
        // returns true for every item.
        if (item.getItemId() == R.id.action_setting) {
            Intent intent = new Intent(getActivity(), LightSettingActivity.class);
            intent.putExtra("deviceId", mDevice.getDatabaseId());
            getActivity().startActivityForResult(intent, 300);
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads the device for request code 200; onResume also reloads it through setDate.
        if (requestCode == 200) {
            mDevice = DBManager.getInstance().getDevice(mDevice.getDatabaseId());
        }

    }


    /**
     * Builds the 3-byte brightness packet: a fixed leading byte 0x05, then the low 8 bits of
     * sortprogress and of value. Higher bits are dropped, e.g. value 270 becomes 14.
     */
    public static byte[] intToBytes(int value, int sortprogress) {
        byte[] src = new byte[3];
        src[0] = (byte) 0x05;
        src[1] = (byte) (sortprogress & 0xFF);
        src[2] = (byte) (value & 0xFF);
        return src;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(Tag, "onPause: ");
        startPeriodicTransmit();
        startGetPower();
        setDate();
        setListener();
        App.bus.register(this);

    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(Tag, "onPause: ");
        stopPeriodicTransmit();
        stopGetPower();
        // setDate on resume sets these views without sending anything to the light
        mSbBright.setOnSeekBarChangeListener(null);
        mRgColorTemperature.setOnCheckedChangeListener(null);
        mCbStatus.setOnCheckedChangeListener(null);
        App.bus.unregister(this);
    }

    /**
     * Removing the callbacks first keeps repeated calls from running two copies of each loop. Both
     * timers first fire 240 ms later and then re-post themselves.
     */
    private void startPeriodicTransmit() {

        mBrightHandler.removeCallbacks(transmitBrightCallback);
        mColorTemperatureHandler.removeCallbacks(transmitColorTemperatureCallback);
        mBrightHandler.postDelayed(transmitBrightCallback, TRANSMIT_BRIGHT_PERIOD_MS);
        mColorTemperatureHandler.postDelayed(transmitColorTemperatureCallback, TRANSMIT_BRIGHT_PERIOD_MS);
    }

    private void stopPeriodicTransmit() {

        mBrightHandler.removeCallbacks(transmitBrightCallback);
        mColorTemperatureHandler.removeCallbacks(transmitColorTemperatureCallback);
        // Clears everything left on both handlers, including any re-post queued by a running
        // callback.
        mBrightHandler.removeCallbacksAndMessages(null);
        mColorTemperatureHandler.removeCallbacksAndMessages(null);
    }

    private Runnable transmitBrightCallback = new Runnable() {

        @Override
        public void run() {
            if (mNewBright) {
                // Maps the level to the value sent: 0 gives 15, 50 gives 135, and 100 gives 255,
                // the largest value one byte holds. The float is truncated to int.
                float bright = (mLevel * 2.4f) + 15;
                Log.i(Tag, "transmitBrightCallback: bright=" + bright);
                DataModel.sendData(mDevice.getDeviceID(), intToBytes((int) bright, 0), false);
                // The flag is cleared and the level saved only after sending. The re-post below
                // runs whether or not anything was sent.
                mNewBright = false;
                mDevice.setBright(mLevel);
                mDevice.setColTemType(false);
                mDBManager.createOrUpdateDevice(mDevice);

            }
            mBrightHandler.postDelayed(this, TRANSMIT_BRIGHT_PERIOD_MS);
        }
    };

    private Runnable transmitColorTemperatureCallback = new Runnable() {

        @Override
        public void run() {
            if (mNewColorTemperature) {
                // 4-byte packet: fixed bytes 0x07 and 0x00, then the temperature as two big-endian
                // bytes, e.g. 4000 (0x0FA0) gives 0x0F and 0xA0.
                byte data[] = new byte[4];
                data[0] = (byte) 0x07;
                data[1] = (byte) 0x00;
                data[2] = (byte) ((mColorTemperature >> 8) & 0xFF);
                data[3] = (byte) (mColorTemperature & 0xFF);
                DataModel.sendData(mDevice.getDeviceID(), data, false);
                Log.i(Tag, "transmitColorTemperatureCallback:mColorTemperature==" + mColorTemperature);
                mNewColorTemperature = false;
            }
            mColorTemperatureHandler.postDelayed(this, TRANSMIT_BRIGHT_PERIOD_MS);
        }
    };

    /**
     * Handles mesh responses; a 5-byte data block from this device carries
     * its energy counter and mode, used to refresh the power readings.
     */
    @Subscribe
    public void onEvent(MeshResponseEvent event) {
        switch (event.what) {
            case DATA_RECEIVE_BLOCK:
                // Replies from other devices are ignored, as are blocks not exactly 5 bytes long.
                int deviceIdSrc = event.data.getInt("DeviceIdSrc");

                if (deviceIdSrc == mDevice.getDeviceID()) {
                    byte[] DatagramOctets = event.data.getByteArray("DatagramOctets");
                    if (DatagramOctets.length == 5) {

                        // Bytes 0 to 3 form the energy counter, converted by ApplicationUtils with
                        // the flag false. Byte 4 is a mode code mapped to p: 0x04 gives 5, 0x0e
                        // gives 10, 0x38 gives 11, and any other gives 0.
                        byte[] coll = new byte[4];
                        coll[0] = DatagramOctets[0];
                        coll[1] = DatagramOctets[1];
                        coll[2] = DatagramOctets[2];
                        coll[3] = DatagramOctets[3];

                        int i = 0;
                        double d;
                        int p = 0;
                        i = ApplicationUtils.convertBytesToInteger(coll, false);
                        int size = DatagramOctets[4];
                        Log.i(Tag, "onEvent: size " + size);
                        switch (size) {
                            case 0x04:
                                p = 5;
                                break;
                            case 0x0e:
                                p = 10;
                                break;
                            case 0x38:
                                p = 11;
                                break;
                            default:
                                break;
                        }


                        // Converts the counter to kWh, e.g. i = 918000 and p = 11 give 918000 * 11
                        // / 60 / 255 / 1000 = 0.66, shown as 0.660kwh. p = 0 gives 0.
                        d = (double) i * p / 60.0 / 255.0 / 1000.0;
                        Log.i(Tag, "onEvent: DATA_RECEIVE_BLOCK,i  " + i);
                        Log.i(Tag, "onEvent: DATA_RECEIVE_BLOCK,p  " + p);
                        Log.i(Tag, "onEvent: DATA_RECEIVE_BLOCK,d  " + d);
                        // Same simulated voltage, current and power calculation as in setDate, now
                        // using the mode just received.
                        mDoubleU = getU();

                        if (mDevice.isOn()) {
                            mDoubleI = getI(mLevel);
                            mDoubleI = mDoubleI * p / 11 + 1;
                            mDoubleP = getP(mDoubleU, mDoubleI);

                        } else {
                            mDoubleI = getI(0);
                            mDoubleI = mDoubleI * p / 11;
                            mDoubleP = getP(mDoubleU, mDoubleI);
                            if (p == 25) {
                                mDoubleP = mDoubleP / 2;
                            }
                        }

                        Log.i(Tag, "mDoubleI: " + mDoubleI);
                        Log.i(Tag, "mDoubleU: " + mDoubleU);
                        Log.i(Tag, "mDoubleP: " + mDoubleP);
                        String strU = String.format("%.1f", mDoubleU) + "V";
                        String strI = (int) mDoubleI + "mA";
                        String strP = String.format("%.3f", mDoubleP) + "W";
                        String strW = String.format("%.3f", d) + "kwh";
                        // Mode and energy are saved so setDate can show them before the next reply
                        // arrives.
                        mDevice.setLightMode(p);
                        mDevice.setLightPower(String.format("%.3f", d));
                        mDBManager.createOrUpdateDevice(mDevice);
                        // The views are updated on the UI thread because the event may be
                        // delivered on another thread.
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

    /**
     * Power query loop for light types 7, 8 and 9. It sends the single byte 0x16 and re-posts
     * itself every second until stopGetPower.
     */
    private Runnable getPowerCallback = new Runnable() {
        @Override
        public void run() {
            byte[] data = new byte[1];
            data[0] = 0x16;
            Log.i(Tag, "getPowerCallback: DATA_SENT" + Arrays.toString(data));
            DataModel.sendData(mDevice.getDeviceID(), data, false);
            mPowerHandler.postDelayed(getPowerCallback, 1000);
        }
    };
    /**
     * Same loop for types 2 to 6, 10 and 11, sending 0x14.
     */
    private Runnable getPowerCallbackwhite = new Runnable() {
        @Override
        public void run() {
            byte[] data = new byte[1];
            data[0] = 0x14;
            Log.i(Tag, "getPowerCallback: DATA_SENT" + Arrays.toString(data));
            DataModel.sendData(mDevice.getDeviceID(), data, false);
            mPowerHandler.postDelayed(getPowerCallbackwhite, 1000);
        }
    };

    /**
     * Light type 1 and any type not listed get no polling. The first query goes out one second
     * after resume.
     */
    private void startGetPower() {
        if (mDevice.getLightType() == 2 ||
                mDevice.getLightType() == 3 ||
                mDevice.getLightType() == 4 ||
                mDevice.getLightType() == 5 ||
                mDevice.getLightType() == 6 ||
                mDevice.getLightType() == 10 ||
                mDevice.getLightType() == 11
                ) {
            mPowerHandler.removeCallbacks(getPowerCallbackwhite);
            mPowerHandler.postDelayed(getPowerCallbackwhite, 1000);
        } else if (mDevice.getLightType() == 7 ||
                mDevice.getLightType() == 8 ||
                mDevice.getLightType() == 9
                ) {
            mPowerHandler.removeCallbacks(getPowerCallback);
            mPowerHandler.postDelayed(getPowerCallback, 1000);

        }
    }

    private void stopGetPower() {
        mPowerHandler.removeCallbacks(getPowerCallback);
        // removeCallbacksAndMessages(null) on its own clears both loops and anything else queued
        // on this handler.
        mPowerHandler.removeCallbacksAndMessages(null);
        mPowerHandler.removeCallbacks(getPowerCallbackwhite);
    }

    // Voltage shown to the user: a random value between 118.0 and 121.9
    private double getU() {
        Random random = new Random();
        // nextInt(40) gives 0 to 39 tenths, e.g. 27 gives 120.7.
        int randomTenths = random.nextInt(40);

        float j = 118.0f + ((float) randomTenths) / 10.0f;

        return j;
    }

    // Current for the given level, varied randomly by up to 5%
    private double getI(int i) {

        Log.i(Tag, "getI: i : " + i);
        // The table is chosen by the device's on state, not by the argument, so i must be a valid
        // index in whichever table is used.
        double d = mDevice.isOn() ? Constants.CurrentValues[i] : Constants.CurrentValue[i];
        Random random = new Random();
        if (random.nextBoolean()) {
            d = d + d * 0.05 * Math.random();
        } else {
            d = d - d * 0.05 * Math.random();
        }
        Log.i(Tag, "getI: d :  " + d);

        return d;
    }

    private double getP(double U, double I) {
        // Volts times milliamps divided by 1000 gives watts, e.g. 119.5 V and 40 mA give 4.78 W.
        double p = ((U * I) / 1000);
        return p;

    }


}
