/*
 * Discovers unassociated mesh lights, lists them next to the devices already stored, and
 * associates the lights the user selects one after another. Scan results and association replies
 * arrive as MeshResponseEvent objects on App.bus and are handled in onEvent. DEVICE_UUID and
 * DEVICE_APPEARANCE fill mUnsyncedLights and the mAppearances cache, while ASSOCIATION_PROGRESS,
 * DEVICE_ASSOCIATED and TIMEOUT drive the association of mCurAssociatingDevice. associationNext
 * takes the head of mSelectDevices and sends the request, and associationComplete stores the
 * result and calls associationNext again until the selection is empty. One handler ends scanning
 * after SCANNING_PERIOD_MS, and a second abandons an association after 60 seconds.
 */
package com.fenneren.iglootest.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenneren.iglootest.App;
import com.fenneren.iglootest.Constants;
import com.fenneren.iglootest.R;
import com.fenneren.iglootest.api.Association;
import com.fenneren.iglootest.api.BluetoothChannel;
import com.fenneren.iglootest.api.ConfigModel;
import com.fenneren.iglootest.data.database.DBManager;
import com.fenneren.iglootest.data.model.devices.AppearanceDevice;
import com.fenneren.iglootest.data.model.devices.Device;
import com.fenneren.iglootest.data.model.devices.DeviceManager;
import com.fenneren.iglootest.data.model.devices.ScanDevice;
import com.fenneren.iglootest.data.model.devices.UnknownDevice;
import com.fenneren.iglootest.events.MeshResponseEvent;
import com.fenneren.iglootest.ui.activitys.ScanLightActivity;
import com.fenneren.iglootest.ui.adapter.ScanLightsAdapter;
import com.fenneren.iglootest.utils.Utils;
import com.fenneren.iglootest.view.MyLinearLayoutManager;
import com.csr.csrmesh2.DeviceInfo;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Implements the adapter's check callbacks so that checking or unchecking lights swaps the footer
 * between the multi-select hint and the sync button.
 */
public class ScanLightFragment extends BaseFragment implements ScanLightsAdapter.OnHasLightCheckLlistener {

    /**
     * Device id used when no device is stored yet; otherwise associationNext uses one above the
     * last stored id.
     */
    public final int FIRST_ID_IN_RANGE = 0x8001;
    private final String Tag = ScanLightFragment.class.getSimpleName();
    /**
     * Every use calls get() and dereferences the result directly, so these paths run only while
     * the host activity is still reachable.
     */
    private WeakReference<ScanLightActivity> mActivity;
    private RecyclerView mRvScanForLight;
    private View mViewParent;
    private DeviceManager mDeviceManager;
    /**
     * In this class it only carries scanningTimeOutCallback, so stopScanning can clear it
     * completely.
     */
    private Handler mHandler = new Handler();
    private final int SCANNING_PERIOD_MS = 8000;
    /**
     * Tracks which info query is outstanding for the newly associated device: APPEARANCE,
     * MODEL_LOW, MODEL_HIGH, or null. The TIMEOUT branch reads it to choose the next query.
     */
    private DeviceInfo mCurrentRequestState = null;
    /**
     * Id returned by Association.associateDevice; onDestroy cancels that transaction when the
     * value is non-zero.
     */
    private int mAssociationRequestId;
    //  all UnSyncedLights.
    private List<ScanDevice> mUnsyncedLights = new ArrayList<>();
//  all syncedLights.
    private List<Device> mSyncedLights = new ArrayList<>();
    /**
     * Device record built when DEVICE_ASSOCIATED arrives; associationComplete(true) saves it, adds
     * it to mSyncedLights and then sets this field to null.
     */
    private Device mTempDevice;
//  all selectDevices.
    private List<ScanDevice> mSelectDevices = new ArrayList<>();

    private TextView mTVScanLights;
    private TextView mTvSelectMultipleLights;
    private TextView mTvAssociate;
    private TextView mTvUnderSyncedLights;
    private TextView mTvAssociateLightName;
    private ProgressBar mPbAssociate;

    private ScanLightsAdapter mScanLightsAdapter;

    /**
     * Appearance info keyed by the 31-bit uuid hash. startScanning clears only mUnsyncedLights, so
     * these entries survive rescans and are reused on DEVICE_UUID and DEVICE_ASSOCIATED.
     */
    private HashMap<Integer, AppearanceDevice> mAppearances = new HashMap<>();

    private Queue<Integer> mModelsToQueryForGroups = new LinkedList<>();
    /**
     * Set by stopScanning and cleared by startScanning; while it is true, updateList leaves the
     * adapter untouched even though events still change the lists.
     */
    private boolean isScanStop = false;


    public static ScanLightFragment newInstance() {
        ScanLightFragment scanLightFragment = new ScanLightFragment();
        return scanLightFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast means the host must be a ScanLightActivity; any other context throws
        // ClassCastException here.
        mActivity = new WeakReference<>((ScanLightActivity) context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after onAttach, so mActivity is already set.
        this.mDeviceManager = DeviceManager.getInstance(App.get(mActivity.get().getApplicationContext()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registration here is paired with unregister in onDestroy; events can therefore arrive
        // before onViewCreated has built the adapter.
        App.bus.register(this);
        mViewParent = inflater.inflate(R.layout.fragment_scan_light, null);
        initView();
        return mViewParent;
    }

    private void initView() {
        mRvScanForLight = (RecyclerView) mViewParent.findViewById(R.id.scan_for_lights_rv);
        mTVScanLights = (TextView) mViewParent.findViewById(R.id.scan_for_lights_tv);
        mTvSelectMultipleLights = (TextView) mViewParent.findViewById(R.id.select_multiple_lights_tv);
        mTvAssociate = (TextView) mViewParent.findViewById(R.id.associate_tv);
        mTvUnderSyncedLights = (TextView) mViewParent.findViewById(R.id.under_synced_lights_tv);
        mPbAssociate = (ProgressBar) mViewParent.findViewById(R.id.associate_pb);
        mTvAssociateLightName = (TextView) mViewParent.findViewById(R.id.light_name_tv);

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRvScanForLight.setLayoutManager(new MyLinearLayoutManager(mActivity.get().getApplicationContext()));
        // The stored devices become the synced list, and the adapter shares both this list and
        // mUnsyncedLights with the fragment.
        mSyncedLights = DBManager.getInstance().getAllDevicesList();
        mScanLightsAdapter = new ScanLightsAdapter(mUnsyncedLights, mSyncedLights);
        mRvScanForLight.setAdapter(mScanLightsAdapter);
        mScanLightsAdapter.setOnHasLightCheckLlistener(this);

        mTVScanLights.setOnClickListener(onScanForLightClickListener);
        mTvUnderSyncedLights.setOnClickListener(OnSyncedLightClickListener);
        // Scanning starts as soon as the views and adapter exist, because startScanning touches
        // both.
        startScanning();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        App.bus.unregister(this);

        // Both pending timeouts are dropped so neither can run against views of a destroyed
        // fragment.
        mAssociateLightTimeoutHandler.removeCallbacks(associateLightTimeOutCallback);
        mAssociateLightTimeoutHandler.removeCallbacksAndMessages(null);

        mHandler.removeCallbacks(scanningTimeOutCallback);
        mHandler.removeCallbacksAndMessages(null);

        Log.i("ContentValues", "leftBack: mAssociationRequestId: " + mAssociationRequestId);
        // Any IllegalArgumentException from the cancel is swallowed, and the id is reset either
        // way.
        if (mAssociationRequestId != 0) {
            try {
                BluetoothChannel.cancelTransaction(mAssociationRequestId);
            } catch (IllegalArgumentException e) {
            }
            mAssociationRequestId = 0;
        }
    }

    @Subscribe
    public void onEvent(MeshResponseEvent event) {
        // Events without a data bundle are ignored for every case.
        if (event == null || event.data == null) {
            return;
        }

        switch (event.what) {
            // Matches the advertised UUID against scanned entries ignoring case; new entries are
            // stored upper-cased. A match refreshes rssi and ttl and picks up any cached
            // appearance for the same hash.
            case DEVICE_UUID:
                // Extract UUID
                ParcelUuid uuid = event.data.getParcelable("UUID");
                // Extract short code
                int uuidHash = event.data.getInt("UUIDHASH31");
                int rssi = event.data.getInt("RSSI");
                int ttl = event.data.getInt("TTL");
                Log.i("ScanLightFragment", "DEVICE_UUID:" + uuid.toString() + ":" + uuidHash);
                boolean found = false;
                // Linear search that stops at the first match, so each UUID keeps one entry.
                for (ScanDevice info : mUnsyncedLights) {
                    if (uuid != null && info.uuid.equalsIgnoreCase(uuid.toString())) {
                        // found device
                        info.rssi = rssi;
                        info.ttl = ttl;
                        if (mAppearances.containsKey(uuidHash)) {
                            info.setAppearance(mAppearances.get(uuidHash));
                        }
                        info.updated();
                        updateList();
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    // add new scanDevice to UnSynced Lights List
                    ScanDevice info = new ScanDevice(uuid.toString().toUpperCase(), rssi, uuidHash, ttl);
                    if (mAppearances.containsKey(uuidHash)) {
                        info.setAppearance(mAppearances.get(uuidHash));
                    }
                    mUnsyncedLights.add(info);
                    updateList();
                }
                break;

            // Picks a light type from the short name: each scan_typeN text is checked in order 1
            // to 11, and the first one contained wins. For example, a name containing only the
            // scan_type3 text gives lightType 3 and the disappear_type3 display name. A name
            // matching none keeps itself as display name, with type 0.
            case DEVICE_APPEARANCE:
                // Extract appearance bytes
                byte[] appearance = event.data.getByteArray("APPEARANCE");
                // Extract the short name and short code
                String shortName = event.data.getString("SHORTNAME");
                uuidHash = event.data.getInt("UUIDHASH31");
                String disappearName = null;
                int lightType = 0;

                if (shortName.contains(mActivity.get().getString(R.string.scan_type1))) {
                    disappearName = mActivity.get().getString(R.string.disappear_type1);
                    lightType = 1;
                } else if (shortName.contains(mActivity.get().getString(R.string.scan_type2))) {
                    disappearName = mActivity.get().getString(R.string.disappear_type2);
                    lightType = 2;
                } else if (shortName.contains(mActivity.get().getString(R.string.scan_type3))) {
                    disappearName = mActivity.get().getString(R.string.disappear_type3);
                    lightType = 3;
                } else if (shortName.contains(mActivity.get().getString(R.string.scan_type4))) {
                    disappearName = mActivity.get().getString(R.string.disappear_type4);
                    lightType = 4;
                } else if (shortName.contains(mActivity.get().getString(R.string.scan_type5))) {
                    disappearName = mActivity.get().getString(R.string.disappear_type5);
                    lightType = 5;
                } else if (shortName.contains(mActivity.get().getString(R.string.scan_type6))) {
                    disappearName = mActivity.get().getString(R.string.disappear_type6);
                    lightType = 6;
                } else if (shortName.contains(mActivity.get().getString(R.string.scan_type7))) {
                    disappearName = mActivity.get().getString(R.string.disappear_type7);
                    lightType = 7;
                } else if (shortName.contains(mActivity.get().getString(R.string.scan_type8))) {
                    disappearName = mActivity.get().getString(R.string.disappear_type8);
                    lightType = 8;
                } else if (shortName.contains(mActivity.get().getString(R.string.scan_type9))) {
                    disappearName = mActivity.get().getString(R.string.disappear_type9);
                    lightType = 9;
                } else if (shortName.contains(mActivity.get().getString(R.string.scan_type10))) {
                    disappearName = mActivity.get().getString(R.string.disappear_type10);
                    lightType = 10;
                } else if (shortName.contains(mActivity.get().getString(R.string.scan_type11))) {
                    disappearName = mActivity.get().getString(R.string.disappear_type11);
                    lightType = 11;
                } else {
                    disappearName = shortName;
                    lightType = 0;
                }

                Log.i("ScanLightFragment", "DEVICE_APPEARANCE:disappearName" + disappearName);
                Log.i("ScanLightFragment", "DEVICE_APPEARANCE:shortName" + shortName);

                // Find appropriate device info to append data to and update ui
                for (ScanDevice info : mUnsyncedLights) {
                    if (info.getUuidHash() == uuidHash) {
                        // found light
                        info.setAppearance(new AppearanceDevice(appearance, disappearName));
                        info.updated();
                    }
                }

                // Save appearance to hashmap for later
                mAppearances.put(uuidHash, new AppearanceDevice(appearance, disappearName, lightType));
                updateList();
                break;
            //关联进度
            case ASSOCIATION_PROGRESS:

                final int progress = event.data.getInt("_ Association progress");

                Log.i("ASSOCIATION_PROGRESS", progress + "");

                // View changes are posted to the UI thread; the device name is shown only while an
                // association is in progress.
                mActivity.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mPbAssociate.setProgress(progress);
                        mTvAssociate.setText("Associating " + progress + "%");
                        mTvAssociate.setVisibility(View.VISIBLE);
                        mPbAssociate.setVisibility(View.VISIBLE);
                        if (mCurAssociatingDevice != null) {
                            String name = mCurAssociatingDevice.getName();
                            mTvAssociateLightName.setText(name);
                            mTvAssociateLightName.setVisibility(View.VISIBLE);
                        }

                    }
                });

                boolean cancelVisible = event.data
                        .getBoolean("_CANCELLABLE");

                // Disables the activity's back navigation once the library reports that the
                // association can no longer be cancelled. associationComplete turns it back on.
                if (!cancelVisible) {
                    // Prevent navigating back once association
                    // can no longer be cancelled.
                    mActivity.get().setLeftBackClick(false);
                }

                break;
            // Builds the stored record for the device that just accepted its id. It is named from
            // the cached appearance if one exists, or otherwise from a default label plus the id
            // offset.
            case DEVICE_ASSOCIATED:

                int deviceId = event.data.getInt("DeviceIdSrc");
                uuidHash = event.data.getInt("UUIDHASH31");
                byte[] dhmKey = event.data.getByteArray("EXTRA_RESET_KEY");

                Log.i("DEVICE_ASSOCIATED.id", "DEVICE_ASSOCIATED.id:" + deviceId);

                mTempDevice = new UnknownDevice();
                // The returned object replaces the new UnknownDevice, and the later setters act on
                // that returned instance.
                mTempDevice = mDeviceManager.createOrUpdateDevice(mTempDevice, false);
                mTempDevice.setDeviceID(deviceId);
                mTempDevice.setDeviceHash(uuidHash);

                mTempDevice.setDmKey(dhmKey);
                mTempDevice.setOn(true);
                mTempDevice.setGroupCheck(true);
                mTempDevice.setPlaceID(Utils.getLatestPlaceIdUsed(getActivity().getApplicationContext()));
                mTempDevice.setNumGroups(1);

                // Assign the name of the device based on the id and if we have info on type
                AppearanceDevice appearanceDevice = mAppearances.get(uuidHash);
                if (appearanceDevice != null) {
                    Log.d("ContentValues", "onEvent: appearanceDevice.getShortName()===" + appearanceDevice.getShortName());
                    // The name is the trimmed short name plus the id offset; for example, a
                    // deviceId of MIN_DEVICE_ID + 2 with short name "Lamp " yields "Lamp 2".
                    mTempDevice.setName(appearanceDevice.getShortName().trim()
                            + " "
                            + (deviceId - Constants.MIN_DEVICE_ID
                    ));
                    mTempDevice.setAppearance(appearanceDevice.getAppearanceType());
                    mTempDevice.setLightType(appearanceDevice.getLightType());
                    Log.d("ContentValues", "onEvent: getLightType==" + appearanceDevice.getLightType());
                    // With the appearance already known, the state is set to MODEL_LOW but no
                    // model query is sent; the association is completed right away.
                    mCurrentRequestState = DeviceInfo.MODEL_LOW;
                    associationComplete(true);
                } else {
                    // No known device type, use default number schema
                    mTempDevice.setName(getString(R.string.unknown)
                            + " "
                            + (deviceId - Constants.MIN_DEVICE_ID
                    ));
                    // Query the device for its appearance
                    mCurrentRequestState = DeviceInfo.APPEARANCE;
                    // The device is asked for its appearance. If no answer comes, the TIMEOUT
                    // branch continues the query chain.
                    ConfigModel.getInfo(mTempDevice.getDeviceID(),
                            DeviceInfo.APPEARANCE);
                }

                break;
            case TIMEOUT:
                // Branches on the _EXPECTEDMESSAGE code: one code fails the association, one
                // advances the info-query chain, and one completes it as a success.
                if (event.data.getInt("_EXPECTEDMESSAGE") == 102) {
                    // Association request never answered
                    associationComplete(false);
                } else if (event.data.getInt("_EXPECTEDMESSAGE") == 209) {
                    // Here, we are responding to timeouts for requests for model / appearance
                    int timeoutDeviceId = event.data.getInt("DeviceIdSrc");
                    // Each timed-out query moves the chain one step: APPEARANCE sets a default
                    // name and asks for MODEL_LOW, MODEL_LOW asks for MODEL_HIGH, and MODEL_HIGH
                    // ends it. At most three timeouts can come before completion.
                    if (mCurrentRequestState == DeviceInfo.APPEARANCE) {
                        // Set default name if they don't respond with appearance
                        mTempDevice.setName(getString(R.string.device) + " "
                                + (timeoutDeviceId - Constants.MIN_DEVICE_ID));
                        // Saved with false here; only associationComplete saves with true.
                        mTempDevice = mDeviceManager.createOrUpdateDevice(mTempDevice, false);
                        mCurrentRequestState = DeviceInfo.MODEL_LOW;
                        ConfigModel.getInfo(timeoutDeviceId, DeviceInfo.MODEL_LOW);
                    } else if (mCurrentRequestState == DeviceInfo.MODEL_LOW) {
                        // Move onto query for MODEL_HIGH
                        mCurrentRequestState = DeviceInfo.MODEL_HIGH;
                        ConfigModel.getInfo(timeoutDeviceId, DeviceInfo.MODEL_HIGH);
                    } else if (mCurrentRequestState == DeviceInfo.MODEL_HIGH) {
                        // Associated since no model found
                        mCurrentRequestState = null;
                        associationComplete(true);
                    }
                } else if (event.data.getInt("_EXPECTEDMESSAGE") == 203) {
                    associationComplete(true);
                }

                break;

            default:
                break;
        }
    }

    /**
     * Scan entry currently being associated. It is removed from mUnsyncedLights when its
     * association succeeds.
     */
    private ScanDevice mCurAssociatingDevice;

    /**
     * Sync button: copies the adapter's selection, sends the first association, then locks the
     * buttons and list. associationComplete or the association timeout later unlocks them.
     */
    private View.OnClickListener OnSyncedLightClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // associationNext removes entries from this list one at a time as it works through the
            // selection.
            mSelectDevices = mScanLightsAdapter.getSelectDiscoveredDevices();
            Log.i("ScanLightFragment", "OnSyncedLightClickListerner.mSelectDevices" + mSelectDevices.toString());

            // Runs before the views are locked, and its boolean result is not used here. When it
            // succeeds, mCurAssociatingDevice is already set for the name label below.
            associationNext();

            mTvUnderSyncedLights.setClickable(false);
            mTvUnderSyncedLights.setEnabled(false);
            mTVScanLights.setEnabled(false);
            mTVScanLights.setClickable(false);
            mScanLightsAdapter.setLightCanTouch(false);

            mTvAssociate.setVisibility(View.VISIBLE);
            mPbAssociate.setVisibility(View.VISIBLE);
            if (mCurAssociatingDevice != null) {
                String name = mCurAssociatingDevice.getName();
                mTvAssociateLightName.setText(name);
                mTvAssociateLightName.setVisibility(View.VISIBLE);
            }
        }

    };

    private View.OnClickListener onScanForLightClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            startScanning();
        }
    };

    /**
     * Holds only the association timeout, so associationNext can clear it before arming a new one.
     */
    private Handler mAssociateLightTimeoutHandler = new Handler();

    /**
     * Runs when an association does not finish in time: drops the remaining
     * selection, resets the views and starts scanning again.
     */
    private Runnable associateLightTimeOutCallback = new Runnable() {
        @Override
        public void run() {
            // show toast
            Toast.makeText(mActivity.get().getApplicationContext(), "associate light fail", Toast.LENGTH_SHORT).show();
            mSelectDevices.clear();

            // hide associate
            mTvUnderSyncedLights.setVisibility(View.GONE);
            mTvSelectMultipleLights.setVisibility(View.VISIBLE);
            mTvAssociate.setVisibility(View.GONE);
            mPbAssociate.setVisibility(View.GONE);
            mTvAssociateLightName.setVisibility(View.GONE);

            mTvUnderSyncedLights.setEnabled(true);
            mTvUnderSyncedLights.setClickable(true);
            mTVScanLights.setEnabled(true);
            mTVScanLights.setClickable(true);
            mScanLightsAdapter.setLightCanTouch(true);
            // Also clears mUnsyncedLights and restarts discovery with a fresh scanning period.
            startScanning();

        }
    };
    /**
     * Ends discovery once SCANNING_PERIOD_MS has passed since the last startScanning.
     */
    private Runnable scanningTimeOutCallback = new Runnable() {

        @Override
        public void run() {

            stopScanning();
        }
    };

    /**
     * Sends the association request for the next selected light and arms its timeout. Returns true
     * if a request was sent and false if the selection was empty. In both cases, any earlier
     * association timeout is cancelled first.
     */
    private boolean associationNext() {
        boolean associationNext = false;

        // this will get the next id to use for association request
        // might have an issue down the road where ids are no longer
        // contiguous, but this will ensure we use an unused ID
        int nextDeviceID = FIRST_ID_IN_RANGE;
        List<Integer> idHolder = mDeviceManager.getAllDevicesIDsList();

        if (idHolder.size() > 0) {
            // The new id is one above the last entry of the stored id list. For example, [0x8001,
            // 0x8002] gives 0x8003 and an empty list gives 0x8001, so the id is unused only if the
            // last entry is the highest.
            nextDeviceID = idHolder.get(idHolder.size() - 1) + 1;
        }

        // cancel any pending association timeout
        mAssociateLightTimeoutHandler.removeCallbacks(associateLightTimeOutCallback);
        mAssociateLightTimeoutHandler.removeCallbacksAndMessages(null);


        if (!mSelectDevices.isEmpty()) {

            // The count includes the light about to be sent: with three selected the label reads
            // "sync 3 lights", and the next call reads "sync 2 lights".
            int size = mSelectDevices.size();
            if (size == 0 || size == 1) {
                mTvUnderSyncedLights.setText("sync " + size + " light");
            } else {
                mTvUnderSyncedLights.setText("sync " + size + " lights");

            }

            mCurAssociatingDevice = mSelectDevices.remove(0);

            // The auth code is flagged as used only when it differs from Constants.INVALID_VALUE,
            // and the device gets the id computed above.
            mAssociationRequestId = Association.associateDevice(
                    mCurAssociatingDevice.getUuidHash(),
                    mCurAssociatingDevice.getAuthCode(),
                    mCurAssociatingDevice.getAuthCode() != Constants.INVALID_VALUE,
                    nextDeviceID);

            // Gives each light 60 seconds before associateLightTimeOutCallback abandons the rest
            // of the selection.
            mAssociateLightTimeoutHandler.postDelayed(associateLightTimeOutCallback, 60000);
            associationNext = true;
        } else {
            associationNext = false;
        }

        return associationNext;


    }

    /**
     * Finishes one association on the UI thread. It re-enables back navigation and resets the
     * progress views. On success it saves mTempDevice and moves the light from the unsynced list
     * to the synced list. On failure it clears the selection and rescans. In either case it then
     * tries the next selected light.
     */
    private void associationComplete(final boolean associated) {
        mActivity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.get().setLeftBackClick(true);
                mPbAssociate.setProgress(0);
                mTvAssociate.setText("Associating 0%");
                if (associated) {
                    mTempDevice.setOn(true);
                    mTempDevice.setConnected(true);
                    mTempDevice.setGroupCheck(true);
                    // Saved with true here, while the intermediate saves in onEvent pass false.
                    mDeviceManager.createOrUpdateDevice(mTempDevice, true);
                    mSyncedLights.add(mTempDevice);
                    mTempDevice = null;
                    // The scan entry leaves the unsynced list, and the adapter redraws both lists
                    // at once.
                    mUnsyncedLights.remove(mCurAssociatingDevice);
                    mScanLightsAdapter.updateDevices(mUnsyncedLights, mSyncedLights);


                } else {
                    // a failed association drops the remaining selection, as its timeout does
                    mSelectDevices.clear();
                    mTvSelectMultipleLights.setVisibility(View.VISIBLE);
                    mTvUnderSyncedLights.setVisibility(View.GONE);
                    mTvAssociate.setVisibility(View.GONE);
                    mPbAssociate.setVisibility(View.GONE);
                    mTvAssociateLightName.setVisibility(View.GONE);

                    mTvUnderSyncedLights.setEnabled(true);
                    mTvUnderSyncedLights.setClickable(true);
                    mTVScanLights.setEnabled(true);
                    mTVScanLights.setClickable(true);
                    mScanLightsAdapter.setLightCanTouch(true);
                    startScanning();

                }

                // move on to the next selected light, or reset the views when none is left
                if (!associationNext()) {
                    mTvSelectMultipleLights.setVisibility(View.VISIBLE);
                    mTvUnderSyncedLights.setVisibility(View.GONE);
                    mTvAssociate.setVisibility(View.GONE);
                    mPbAssociate.setVisibility(View.GONE);
                    mTvAssociateLightName.setVisibility(View.GONE);

                    mTvUnderSyncedLights.setEnabled(true);
                    mTvUnderSyncedLights.setClickable(true);
                    mTVScanLights.setEnabled(true);
                    mTVScanLights.setClickable(true);
                    mScanLightsAdapter.setLightCanTouch(true);
                }
            }
        });
    }

    /**
     * Refreshes the list on the UI thread while scanning is active.
     */
    private void updateList() {
        // While scanning is stopped, the adapter is not refreshed here; other paths that call
        // updateDevices still refresh it.
        if (!isScanStop) {
            mActivity.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mScanLightsAdapter.updateDevices(mUnsyncedLights, mSyncedLights);
                }
            });
        }
    }

    /**
     * start scanning the light.
     */
    private void startScanning() {

        // The flag is cleared first, so events that arrive during the new scan refresh the list
        // again.
        isScanStop = false;

        mActivity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clears only the unsynced list; synced devices and the mAppearances cache stay as
                // they are.
                mUnsyncedLights.clear();
                mScanLightsAdapter.updateDevices(mUnsyncedLights, mSyncedLights);
            }
        });

        // a rescan starts its own period
        mHandler.removeCallbacks(scanningTimeOutCallback);
        // Discovery runs for 8000 ms before scanningTimeOutCallback stops it.
        mHandler.postDelayed(scanningTimeOutCallback, SCANNING_PERIOD_MS);
        Association.discoverDevices(true);
        // reset relative views
        mTvSelectMultipleLights.setVisibility(View.VISIBLE);
        mTvUnderSyncedLights.setVisibility(View.GONE);
        mTvAssociate.setVisibility(View.GONE);
        mPbAssociate.setVisibility(View.GONE);
        mTvAssociateLightName.setVisibility(View.GONE);
    }

    /**
     * stop scanning the light.
     */
    private void stopScanning() {
        // Discovery is switched off first, then the handler is emptied in case stopScanning was
        // called before the scheduled timeout ran.
        Association.discoverDevices(false);

        mHandler.removeCallbacks(scanningTimeOutCallback);
        mHandler.removeCallbacksAndMessages(null);

        isScanStop = true;
        Log.i("ContentValues", "stopScanning: ");
    }

    @Override
    public void HasLightCheck() {

        mTvSelectMultipleLights.setVisibility(View.GONE);
        mTvUnderSyncedLights.setVisibility(View.VISIBLE);
        int size = mScanLightsAdapter.getSelectDevicesCount();
        if (size == 0 || size == 1) {
            mTvUnderSyncedLights.setText("sync " + size + " light");
        } else {
            mTvUnderSyncedLights.setText("sync " + size + " lights");

        }
        mTvAssociate.setVisibility(View.INVISIBLE);
        mPbAssociate.setVisibility(View.INVISIBLE);
        mTvAssociateLightName.setVisibility(View.INVISIBLE);


    }

    @Override
    public void HasNoLightCheck() {

        mTvSelectMultipleLights.setVisibility(View.VISIBLE);
        mTvUnderSyncedLights.setVisibility(View.GONE);
        mTvAssociate.setVisibility(View.GONE);
        mPbAssociate.setVisibility(View.GONE);
        mTvAssociateLightName.setVisibility(View.GONE);
    }
}
