/*
 * Shows settings for one mesh light: renaming, its firmware version, and removing it from the
 * network. Once the view exists, the fragment registers on App.bus and requests the firmware
 * version; replies arrive as MeshResponseEvent in onEvent. Removal works as a small state machine.
 * After confirmation it shows a progress dialog, starts device discovery with a 20-second timeout
 * and records the device hash in mHashExpected. If the UUID is unknown, it fetches the UUID in two
 * halves before sending the reset. A DEVICE_UUID event carrying the expected hash deletes the
 * device and finishes the activity; the timeout, or a timed-out UUID request, instead clears the
 * hash, stops discovery and shows an error.
 */
package com.fenneren.iglootest.ui.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenneren.iglootest.App;
import com.fenneren.iglootest.Constants;
import com.fenneren.iglootest.R;
import com.fenneren.iglootest.api.Association;
import com.fenneren.iglootest.api.ConfigModel;
import com.fenneren.iglootest.api.FirmwareModel;
import com.fenneren.iglootest.data.database.DBManager;
import com.fenneren.iglootest.data.model.devices.Device;
import com.fenneren.iglootest.data.model.devices.DeviceManager;
import com.fenneren.iglootest.events.MeshResponseEvent;
import com.fenneren.iglootest.ui.activitys.LightSettingActivity;
import com.fenneren.iglootest.view.NewNameDialogFragment;
import com.fenneren.iglootest.view.WarnningDialogFragment;
import com.csr.csrmesh2.DeviceInfo;
import com.csr.csrmesh2.MeshService;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.UUID;

public class LightSettingFragment extends BaseFragment {

    private static final String TAG = "LightSettingFragment";

    private RelativeLayout mRelLightName;
    private TextView mTvDisappearLightName, mTvDeleteLight;
    private Device mDevice;
    private View mParentView;
    private DeviceManager mDeviceManager;
    private TextView mTvVersion;
    /**
     * Held weakly so the fragment does not keep the activity alive. onAttach casts the context, so
     * any host other than LightSettingActivity throws ClassCastException.
     */
    private WeakReference<LightSettingActivity> mActivity;
    private WarnningDialogFragment mWarnningDialogFragment;
    /**
     * Created with no Looper argument, so it posts removeDeviceTimeOut to the looper of the thread
     * that constructs the fragment.
     */
    private Handler mHandler = new Handler();
    /**
     * The hash the removal is waiting for. It holds Constants.INVALID_VALUE when no removal is
     * pending, and onDestroy uses that value to decide whether discovery still needs stopping.
     */
    private int mHashExpected = Constants.INVALID_VALUE;
    /**
     * The DeviceInfo part last requested. TIMEOUT handling shows its error only while this is
     * UUID_LOW or UUID_HIGH.
     */
    private DeviceInfo mCurrentRequestState = null;
    private ProgressDialog mProgressDialog;

    public static LightSettingFragment newInstance(Device device) {
        LightSettingFragment fragment = new LightSettingFragment();
        fragment.mDevice = device;
        Bundle args = new Bundle();
        args.putInt("deviceId", device.getDatabaseId());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment rebuilt by the system reloads its light from the arguments.
        if (savedInstanceState != null) {
            mDevice = DBManager.getInstance().getDevice(getArguments().getInt("deviceId"));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = new WeakReference<>((LightSettingActivity) context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mParentView = inflater.inflate(R.layout.fragment_light_settings, null);

        return mParentView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
        setListener();

        // mActivity is already set here, because onAttach runs before onViewCreated in the
        // fragment lifecycle.
        mDeviceManager = DeviceManager.getInstance(App.get(mActivity.get()));
        mTvDisappearLightName.setText(mDevice.getName());
        // Registration happens before the version request, so the FIRMWARE_VERSION_INFO reply can
        // be received. It is undone in onDestroy, not in onDestroyView.
        App.bus.register(this);
        FirmwareModel.getVersionInfo(mDevice.getDeviceID());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Discovery is switched off only when a removal is still pending, that is, when
        // mHashExpected was set and the timeout has not cleared it.
        if (mHashExpected != Constants.INVALID_VALUE) {
            stopCheckingScanInfo();
        }
        // Cancels a pending timeout so it cannot fire after the fragment is destroyed.
        mHandler.removeCallbacks(removeDeviceTimeOut);
        App.bus.unregister(this);
    }

    private void initView() {
        mRelLightName = (RelativeLayout) mParentView.findViewById(R.id.light_name_rel);
        mTvDisappearLightName = (TextView) mParentView.findViewById(R.id.disappear_light_name_tv);
        mTvDeleteLight = (TextView) mParentView.findViewById(R.id.delete_light_tv);
        mTvVersion = (TextView) mParentView.findViewById(R.id.version_tv);
    }

    private void setListener() {
        mRelLightName.setOnClickListener(onLightNameClickListener);
        mTvDeleteLight.setOnClickListener(onDeleteLightClickListener);
    }

    //-----------change light name-----------
    private View.OnClickListener onLightNameClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            final NewNameDialogFragment dialog = NewNameDialogFragment.newInstance(mDevice.getName(), null);
            dialog.show(getFragmentManager(), "NewNameDialogFragment");
            dialog.setOnNewNameDialogClickListerner(new NewNameDialogFragment.OnNewNameDialogClickLiterner() {
                @Override
                public void OnSaveNameClick(String newName) {
                    // Same rule as group renaming: only the empty string is refused. Accepted
                    // names are shown, set on the Device and saved through DeviceManager.
                    if (!newName.equals("")) {
                        mTvDisappearLightName.setText(newName);
                        mDevice.setName(newName);
                        DeviceManager.getInstance(App.get(getContext())).createOrUpdateDevice(mDevice, true);
                        dialog.dismiss();
                    } else {
                        Toast.makeText(getContext(), R.string.light_name_not_allow_null, Toast.LENGTH_SHORT).show();
                    }

                }

                @Override
                public void OnCancelClick() {
                    dialog.dismiss();
                }
            });

        }
    };

    //-----------delete light-----------
    private View.OnClickListener onDeleteLightClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mWarnningDialogFragment = WarnningDialogFragment.newInstance(getString(R.string.remove_light));
            mWarnningDialogFragment.show(getFragmentManager(), "");
            mWarnningDialogFragment.setOnWarnningDialogClickListener(new WarnningDialogFragment.OnWarnningDialogClickListener() {
                @Override
                public void onYesClick() {
                    // The progress dialog and discovery start, and the expected hash is set,
                    // before any reset or UUID request goes out. A DEVICE_UUID reply that arrives
                    // quickly can therefore still be matched.
                    showProgress();
                    mWarnningDialogFragment.dismiss();
                    startCheckingScanInfo();
                    mHashExpected = mDevice.getDeviceHash();
                    Log.i(TAG, "onYesClick: uuid   " + mDevice.getUuid());

                    // With no stored UUID, the low half is requested first. onEvent then asks for
                    // the high half and calls resetDevice once both have arrived. With a UUID, the
                    // reset is sent right away.
                    if (mDevice.getUuid() == null){
                        mCurrentRequestState = DeviceInfo.UUID_LOW;
                        ConfigModel.getInfo(mDevice.getDeviceID(), DeviceInfo.UUID_LOW);
                    }else {
                        resetDevice();
                    }
                }

                @Override
                public void onNoClick() {
                    mWarnningDialogFragment.dismiss();
                }
            });
        }
    };

    private void startCheckingScanInfo() {
        // 20000 ms gives the removal 20 seconds. While discovery is on, DEVICE_UUID events are
        // checked against mHashExpected in onEvent.
        mHandler.postDelayed(removeDeviceTimeOut, 20000);
        Association.discoverDevices(true);
    }

    private void stopCheckingScanInfo() {
        Association.discoverDevices(false);
    }

    private void showProgress() {
        // Any earlier dialog is dismissed first, so repeated removals never stack two progress
        // dialogs.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        mProgressDialog = new ProgressDialog(mActivity.get());
        // Not cancelable, so the dialog stays until the device is deleted or the timeout fires.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(mActivity.get().getString(R.string.deleting_device));
        mProgressDialog.show();
    }

    private void hideProgress() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;
    }

    private Runnable removeDeviceTimeOut = new Runnable() {
        @Override
        public void run() {
            // Clearing the hash first means a late DEVICE_UUID no longer matches, and onDestroy
            // will not stop discovery a second time.
            mHashExpected = Constants.INVALID_VALUE;
            stopCheckingScanInfo();
            hideProgress();
            mActivity.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mActivity.get(), R.string.error_removing_device, Toast.LENGTH_SHORT).show();
                }
            });
        }
    };

    private void resetDevice() {
        UUID deviceUUID = mDevice.getUuid();
        Log.i(TAG, "resetDevice: deviceUUID  " + deviceUUID);
        // When a UUID is known, ConfigModel sends the reset with the 64-bit hash that MeshService
        // derives from it, plus the DM key. Otherwise Association.resetDevice gets only the device
        // id and the key.
        if (deviceUUID != null) {
            ConfigModel.resetDevice(mDevice.getDeviceID(), MeshService.getDeviceHash64FromUuid(mDevice.getUuid()), mDevice.getDmKey());
        } else {
            Association.resetDevice(mDevice.getDeviceID(), mDevice.getDmKey());
        }
    }

    private synchronized void deleteDeviceAndFinish() {
        // The device is removed by its database id, not its mesh device id. After that the
        // progress and confirmation dialogs are dismissed and result code 200 is handed back.
        mDeviceManager.removeDevice(mDevice.getDatabaseId());
        hideProgress();
        mWarnningDialogFragment.dismiss();
        getActivity().setResult(200);
        getActivity().finish();
    }

    @Subscribe
    public void onEvent(MeshResponseEvent event) {
        switch (event.what) {
            case CONFIG_INFO: {
                int deviceId = event.data.getInt("DeviceIdSrc");
                // The "Info" integer is turned back into the enum by ordinal. Replies from any
                // other device are ignored by the check below.
                DeviceInfo deviceInfoType = DeviceInfo.values()[event.data.getInt("Info")];
                if (deviceId == mDevice.getDeviceID()) {
                    // The MODEL_LOW value is saved, and the object returned by
                    // createOrUpdateDevice replaces mDevice. Then MODEL_HIGH is requested,
                    // chaining the two halves.
                    if (deviceInfoType == DeviceInfo.MODEL_LOW) {
                        long rcv = event.data.getLong("Information");
                        mDevice.setModelLow(rcv);
                        mDevice = mDeviceManager.createOrUpdateDevice(mDevice, true);
                        mCurrentRequestState = DeviceInfo.MODEL_HIGH;
                        ConfigModel.getInfo(mDevice.getDeviceID(), DeviceInfo.MODEL_HIGH);

                    } else if (deviceInfoType == DeviceInfo.MODEL_HIGH) {
                        long rcv = event.data.getLong("Information");
                        mDevice.setModelHigh(rcv);
                        Device deviceFromDatabase = mDeviceManager.createOrUpdateDevice(mDevice, true);
                        mDevice = deviceFromDatabase;
                    } else if (deviceInfoType == DeviceInfo.UUID_LOW) {
                        Log.i(TAG, "onEvent: UUID_LOW");
                        long rcv = event.data.getLong("Information");
                        mDevice.setUuidLow(rcv);
                        mCurrentRequestState = DeviceInfo.UUID_HIGH;
                        ConfigModel.getInfo(mDevice.getDeviceID(), DeviceInfo.UUID_HIGH);

                    } else if (deviceInfoType == DeviceInfo.UUID_HIGH) {
                        Log.i(TAG, "onEvent: UUID_HIGH");
                        long rcv = event.data.getLong("Information");
                        mDevice.setUuidHigh(rcv);
                        resetDevice();
                    }

                }
                break;
            }

            case TIMEOUT:
                // Only a timeout for expected message type 209, from this device, while a UUID
                // half is pending, ends the removal at once, as the 20-second timeout would.
                int typeExpected = event.data.getInt("_EXPECTEDMESSAGE");
                if (typeExpected == 209) {
                    int deviceId = event.data.getInt("DeviceIdSrc");
                    if (deviceId == mDevice.getDeviceID() && (mCurrentRequestState == DeviceInfo.UUID_LOW || mCurrentRequestState == DeviceInfo.UUID_HIGH)) {
                        mHandler.removeCallbacks(removeDeviceTimeOut);
                        removeDeviceTimeOut.run();
                    }
                }
                // falls through: timeouts are checked against the expected hash as well
            case DEVICE_UUID:
                int uuidHash = event.data.getInt("UUIDHASH31");
                // A match with the hash stored in onYesClick completes the removal.
                if (uuidHash == mHashExpected) {
                    deleteDeviceAndFinish();
                }
                break;
            case FIRMWARE_VERSION_INFO:
                int major = event.data.getInt("Major");
                int minor = event.data.getInt("Minor");
                // Formats the version as major.minor; for example, Major 2 and Minor 5 give "2.5".
                // The label is updated through runOnUiThread because the event may be posted from
                // a non-UI thread.
                final String firmwareVersion = String.format("%d.%d", major, minor);
                Log.i(TAG, "onEvent: " + firmwareVersion);
                mActivity.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mTvVersion.setText(firmwareVersion);
                    }
                });
                break;
        }
    }
}
