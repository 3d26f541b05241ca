package com.fenneren.iglootest.ui.model;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fenneren.iglootest.R;
import com.fenneren.iglootest.ui.otaui.OtaUpdateActivity;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.UUID;

/**
 * Runs a firmware update over GATT. While the device runs its application, the manager reads
 * its versions and CS blocks through the OTA service, then switches it to its bootloader and
 * connects again. Through the bootloader service it sets the transfer control, writes the image
 * in chunks and marks the transfer complete. GATT requests go out one at a time from a queue;
 * every result is handled, and reported to the listener, on the main thread.
 */
public class OtaUpdateManager {
    private final String Tag = "OtaUpdateManager";

    /** A user key configuration on external storage, used instead of the bundled one when present. */
    public static final String USER_KEYS_CONFIGURATION = Environment.getExternalStorageDirectory().getPath() + "/csr/userkey.txt";

    // OTA service of the running application
    public static final UUID OTA_SERVICE_UUID = uuid(0x1000);
    public static final UUID OTA_VERSION_UUID = uuid(0x1001);          // read: OTA protocol version, 1 byte
    public static final UUID OTA_APP_VERSION_UUID = uuid(0x1002);      // read: application version, text
    public static final UUID OTA_CURRENT_APP_UUID = uuid(0x1003);      // write 0: restart into the bootloader
    public static final UUID OTA_CS_BLOCK_UUID = uuid(0x1004);         // write: CS key id, 2 bytes little-endian
    public static final UUID OTA_DATA_TRANSFER_UUID = uuid(0x1005);    // read: the CS block asked for
    // Bootloader service
    public static final UUID BL_SERVICE_UUID = uuid(0x2000);
    public static final UUID BL_VERSION_UUID = uuid(0x2001);           // read: bootloader version, 1 byte
    public static final UUID BL_SW_VERSION_UUID = uuid(0x2002);        // read: bootloader software version, text
    public static final UUID BL_CURRENT_APP_UUID = uuid(0x2003);       // write: on-chip application id
    public static final UUID BL_TRANSFER_CONTROL_UUID = uuid(0x2004);  // read, write, notify: transfer control status
    public static final UUID BL_DATA_TRANSFER_UUID = uuid(0x2005);     // write: image chunks, challenge response; read: challenge, CS key
    public static final UUID BL_CS_KEY_UUID = uuid(0x2006);            // write: CS key id, 2 bytes little-endian
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // transfer control values the app writes; the bootloader reports 0 (challenge first) or 1 (ready)
    public static final int TRANSFER_CONTROL_IN_PROGRESS = 2;
    public static final int TRANSFER_CONTROL_COMPLETED = 4;
    public static final int TRANSFER_CONTROL_ABORTED = 6;

    // ids for IOtaMessageListener.onOtaMessageUpdate
    public static final int ERROR_READ_BT_ADDRESS = 1;
    public static final int ERROR_READ_XTAL_TRIM = 2;
    public static final int ERROR_READ_IDENTITY_ROOT = 3;
    public static final int ERROR_READ_ENCRYPTION_ROOT = 4;
    public static final int ERROR_CHALLENGE_RESPONSE = 5;
    public static final int ERROR_ENABLE_OTA = 6;
    public static final int ERROR_WRITE_TO_TARGET = 7;
    public static final int ERROR_TRANSFER_CONTROL_NOTIFICATION = 8;
    public static final int ERROR_NULL_SERVICE = 10;
    public static final int ERROR_SET_APPLICATION_ID = 12;

    // onConnectionStateUpdate values besides BluetoothProfile.STATE_CONNECTED
    public static final int CONNECTION_LOST = 3;
    public static final int NO_OTA_SERVICE = -1;

    // bootloader key requests; request - 20 is the error id of a failed read
    public static final int REQUEST_READ_CSKEYS_BT_FROM_BL = 21;
    public static final int REQUEST_READ_CSKEYS_XLST_FROM_BL = 22;
    public static final int REQUEST_READ_CSKEYS_IDROOT_FROM_BL = 23;
    public static final int REQUEST_READ_CSKEYS_ENCROOT_FROM_BL = 24;

    /** The OTA protocol version from which the application serves CS blocks. */
    private static final int CS_BLOCK_OTA_VERSION = 5;
    private static final int CHUNK_SIZE = 20;

    // what a queued request is for
    private static final int OP_OTA_VERSION = 1;
    private static final int OP_APP_VERSION = 2;
    private static final int OP_CS_BLOCK_REQUEST = 3;
    private static final int OP_CS_BLOCK = 4;
    private static final int OP_SET_MODE = 5;
    private static final int OP_TRANSFER_STATUS = 6;
    private static final int OP_BL_VERSION = 7;
    private static final int OP_SW_VERSION = 8;
    private static final int OP_NOTIFY = 9;
    private static final int OP_CHALLENGE = 10;
    private static final int OP_RESPONSE = 11;
    private static final int OP_KEY_REQUEST = 12;
    private static final int OP_KEY = 13;
    private static final int OP_APP_ON_CHIP = 14;
    private static final int OP_TRANSFER_CONTROL = 15;
    private static final int OP_CHUNK = 16;

    private static OtaUpdateManager sInstance;

    private Context mContext;
    private IOtaMessageListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private BluetoothDevice mDevice;
    private BluetoothGatt mGatt;
    // the OTA or bootloader service of the current link
    private BluetoothGattService mService;
    private boolean mBootloader = false;
    private boolean mIsMeshDevice = false;
    private boolean mHostValidation = false;

    private final LinkedList<GattOp> mQueue = new LinkedList<GattOp>();
    private GattOp mCurrentOp;
    // the request of the next readDataTransferCharacteristic, 0 for the challenge
    private int mPendingKeyRequest = 0;

    private ArrayList<CskeyItem> mCskeyList;
    private final ArrayList<CskeyItem> mMergedCskeyList = new ArrayList<CskeyItem>();

    private byte[] mImage;
    private int mSentBytes = 0;
    private boolean mTransferring = false;

    /** One GATT request: a read when value is null, else a write (OP_NOTIFY enables notification). */
    private static class GattOp {
        int what;
        UUID uuid;
        byte[] value;
        int errorId;
        int request;

        GattOp(int what, UUID uuid, byte[] value, int errorId) {
            this.what = what;
            this.uuid = uuid;
            this.value = value;
            this.errorId = errorId;
        }
    }

    private static UUID uuid(int n) {
        return UUID.fromString(String.format("0000%04x-3e1f-4b2a-9c6d-5f0a7b8c9d0e", n));
    }

    public static OtaUpdateManager getInstance() {
        if (sInstance == null) {
            sInstance = new OtaUpdateManager();
        }
        return sInstance;
    }

    public static void initialize(OtaUpdateActivity activity) {
        getInstance().mContext = activity.getApplicationContext();
        sInstance.mListener = activity;
    }

    public void setIsMeshDevice(boolean isMeshDevice) {
        mIsMeshDevice = isMeshDevice;
    }

    /** Whether a challenge from the bootloader is answered. */
    public void setHostValidation(boolean hostValidation) {
        mHostValidation = hostValidation;
    }

    /** Starts a new update: drops what an earlier one read and connects to the device. */
    public void connect(BluetoothDevice device, IOtaMessageListener listener) {
        disconnect();
        mListener = listener;
        mDevice = device;
        mCskeyList = null;
        mMergedCskeyList.clear();
        State.setReadCsBlockState(State.ReadCsBlockState.READ_CS_BLOCK_BUILD_ID);
        clear();
        Log.i(Tag, "connect " + device.getAddress() + (mIsMeshDevice ? " (mesh device)" : ""));
        mGatt = device.connectGatt(mContext, false, mGattCallback);
    }

    public void disconnect() {
        mQueue.clear();
        mCurrentOp = null;
        mPendingKeyRequest = 0;
        mService = null;
        mBootloader = false;
        mTransferring = false;
        if (mGatt != null) {
            BluetoothGatt gatt = mGatt;
            mGatt = null;
            gatt.disconnect();
            gatt.close();
        }
    }

    public void destroy(IOtaMessageListener listener) {
        disconnect();
        if (mListener == listener) {
            mListener = null;
        }
    }

    // ---- application mode ----

    /**
     * Asks for the CS block of the current read state, or, when all blocks are read, reports
     * that OTA mode can be entered.
     */
    public void readNextCsBlock() {
        State.ReadCsBlockState state = State.getReadCsBlockState();
        if (state == null) {
            mListener.onOtauEnabled(true);
            return;
        }
        int errorId = 0;
        State.OtaState otaState = State.OtaState.STATE_OTA_READ_CS_BLOCK;
        switch (state) {
            case READ_CS_BLOCK_BT_ADDRESS:
                otaState = State.OtaState.STATE_OTA_INIT_READ_BT_ADDRESS;
                errorId = ERROR_READ_BT_ADDRESS;
                break;
            case READ_CS_BLOCK_XLST:
                otaState = State.OtaState.STATE_OTA_INIT_READ_XTAL_TRIM;
                errorId = ERROR_READ_XTAL_TRIM;
                break;
            case READ_CS_BLOCK_IDENTITY_ROOT:
                otaState = State.OtaState.STATE_OTA_INIT_READ_IDENTITY_ROOT;
                errorId = ERROR_READ_IDENTITY_ROOT;
                break;
            case READ_CS_BLOCK_ENCRYPTION_ROOT:
                otaState = State.OtaState.STATE_OTA_INIT_READ_ENCRYPTION_ROOT;
                errorId = ERROR_READ_ENCRYPTION_ROOT;
                break;
            default:
                break;
        }
        mListener.onOtaStateUpdate(otaState);
        enqueue(new GattOp(OP_CS_BLOCK_REQUEST, OTA_CS_BLOCK_UUID, keyId(state.valueOf()), errorId));
        enqueue(new GattOp(OP_CS_BLOCK, OTA_DATA_TRANSFER_UUID, null, errorId));
    }

    /** Moves to the next CS block; after the encryption root there is none (null). */
    public void setNextReadCsBlockState() {
        State.ReadCsBlockState state = State.getReadCsBlockState();
        State.ReadCsBlockState[] all = State.ReadCsBlockState.values();
        if (state == null || state.ordinal() + 1 >= all.length) {
            State.setReadCsBlockState(null);
        } else {
            State.setReadCsBlockState(all[state.ordinal() + 1]);
        }
    }

    public ArrayList<CskeyItem> getCskeyList() {
        return mCskeyList;
    }

    /** The key definitions for the device's build id. */
    public void setCskeyList(ArrayList<CskeyItem> cskeyList) {
        mCskeyList = cskeyList;
    }

    /** A key read from the device, merged into the image by setImageData. */
    public void addMergedCskeyItem(CskeyItem item) {
        mMergedCskeyList.add(item);
    }

    /** Restarts the device into its bootloader; the manager then connects again. */
    public void enableOTAMode() {
        mListener.onOtaStateUpdate(State.OtaState.STATE_OTA_SET_MODE);
        enqueue(new GattOp(OP_SET_MODE, OTA_CURRENT_APP_UUID, new byte[]{0}, ERROR_ENABLE_OTA));
    }

    // ---- bootloader mode ----

    public boolean getBootloaderSoftwareVersionSupported() {
        return mBootloader && mService.getCharacteristic(BL_SW_VERSION_UUID) != null;
    }

    /** True when the bootloader serves CS keys and none were read from the application. */
    public boolean getReadCskeyFromBootloader() {
        return mBootloader && mService.getCharacteristic(BL_CS_KEY_UUID) != null && mMergedCskeyList.isEmpty();
    }

    public void registerBootloaderTransferControlNotifiocation() {
        enqueue(new GattOp(OP_NOTIFY, BL_TRANSFER_CONTROL_UUID, null, ERROR_TRANSFER_CONTROL_NOTIFICATION));
    }

    public void readBootloadVersion() {
        enqueue(new GattOp(OP_BL_VERSION, BL_VERSION_UUID, null, 0));
    }

    public void readBootloaderSoftwareVersion() {
        enqueue(new GattOp(OP_SW_VERSION, BL_SW_VERSION_UUID, null, 0));
    }

    /** Asks the bootloader for a CS key; readDataTransferCharacteristic then fetches it. */
    public void readCSKeysFromBootloaderService(int request, int cskeyId) {
        mPendingKeyRequest = request;
        enqueue(new GattOp(OP_KEY_REQUEST, BL_CS_KEY_UUID, keyId(cskeyId), request - 20));
    }

    /** Reads the key asked for last, or else the bootloader's challenge. */
    public void readDataTransferCharacteristic() {
        GattOp op;
        if (mPendingKeyRequest != 0) {
            op = new GattOp(OP_KEY, BL_DATA_TRANSFER_UUID, null, mPendingKeyRequest - 20);
            op.request = mPendingKeyRequest;
            mPendingKeyRequest = 0;
        } else {
            op = new GattOp(OP_CHALLENGE, BL_DATA_TRANSFER_UUID, null, ERROR_CHALLENGE_RESPONSE);
        }
        enqueue(op);
    }

    public void setApplicationOnChip(int appId) {
        enqueue(new GattOp(OP_APP_ON_CHIP, BL_CURRENT_APP_UUID, new byte[]{(byte) appId}, ERROR_SET_APPLICATION_ID));
    }

    public void setTransferControlInProgress() {
        enqueue(new GattOp(OP_TRANSFER_CONTROL, BL_TRANSFER_CONTROL_UUID, new byte[]{TRANSFER_CONTROL_IN_PROGRESS}, ERROR_WRITE_TO_TARGET));
    }

    /** Forgets the image of an earlier transfer. */
    public void clear() {
        mImage = null;
        mSentBytes = 0;
        mTransferring = false;
    }

    /**
     * Writes each key read from the device into the image at its offset and keeps the image for
     * sendNextImageChunk. Without keys read from the application, the keys are the values handed
     * in, as the bootloader gave them. Returns false when a key does not fit in the image. Runs
     * off the main thread.
     */
    public boolean setImageData(byte[] data, String btAddress, int xtalTrim, String identityRoot, String encryptionRoot) {
        Log.i(Tag, "setImageData: " + data.length + " bytes for " + btAddress + ", trim " + xtalTrim);
        ArrayList<CskeyItem> keys = mMergedCskeyList;
        if (keys.isEmpty()) {
            try {
                keys = keysOf(btAddress, xtalTrim, identityRoot, encryptionRoot);
            } catch (Exception e) {
                Log.e(Tag, "No CS key definitions", e);
                return false;
            }
        }
        for (CskeyItem key : keys) {
            if (key.offset < 0 || key.offset + key.length > data.length) {
                Log.e(Tag, "CS key " + key.name + " does not fit in the image");
                return false;
            }
            System.arraycopy(key.value, 0, data, key.offset, key.length);
        }
        mImage = data;
        mSentBytes = 0;
        mTransferring = true;
        return true;
    }

    /**
     * The keys for the given values, in the byte order of the CS blocks: the definitions loaded
     * for the device's build id, else those of the bundled cskey_db.
     */
    private ArrayList<CskeyItem> keysOf(String btAddress, int xtalTrim, String identityRoot, String encryptionRoot)
            throws XmlPullParserException, IOException {
        ArrayList<CskeyItem> definitions = mCskeyList;
        if (definitions == null) {
            InputStream in = mContext.getResources().openRawResource(R.raw.cskey_db);
            definitions = (ArrayList<CskeyItem>) new CsKeyXmlParser().parse(in, 0);
            in.close();
        }
        ArrayList<CskeyItem> keys = new ArrayList<CskeyItem>();
        for (CskeyItem entry : definitions) {
            String hex = null;
            if (entry.id == State.ReadCsBlockState.READ_CS_BLOCK_BT_ADDRESS.valueOf()) {
                // the address is shown with its last byte first
                hex = "";
                for (String part : btAddress.split(":")) {
                    hex = part + hex;
                }
            } else if (entry.id == State.ReadCsBlockState.READ_CS_BLOCK_XLST.valueOf()) {
                hex = String.format("%02x%02x", xtalTrim & 0xff, (xtalTrim >> 8) & 0xff);
            } else if (entry.id == State.ReadCsBlockState.READ_CS_BLOCK_IDENTITY_ROOT.valueOf()) {
                hex = identityRoot;
            } else if (entry.id == State.ReadCsBlockState.READ_CS_BLOCK_ENCRYPTION_ROOT.valueOf()) {
                hex = encryptionRoot;
            }
            if (hex == null) {
                continue;
            }
            CskeyItem key = new CskeyItem(entry.name, entry.id, entry.offset, entry.length);
            for (int i = 0; i < key.length && 2 * i + 2 <= hex.length(); i++) {
                key.value[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            keys.add(key);
        }
        return keys;
    }

    /** Writes the next chunk; each written chunk sends the next, the last marks the transfer complete. */
    public void sendNextImageChunk() {
        if (!mTransferring) {
            return;
        }
        if (mSentBytes >= mImage.length) {
            mTransferring = false;
            enqueue(new GattOp(OP_TRANSFER_CONTROL, BL_TRANSFER_CONTROL_UUID, new byte[]{TRANSFER_CONTROL_COMPLETED}, ERROR_WRITE_TO_TARGET));
            return;
        }
        int length = Math.min(CHUNK_SIZE, mImage.length - mSentBytes);
        byte[] chunk = new byte[length];
        System.arraycopy(mImage, mSentBytes, chunk, 0, length);
        enqueue(new GattOp(OP_CHUNK, BL_DATA_TRANSFER_UUID, chunk, ERROR_WRITE_TO_TARGET));
    }

    /** Stops the chunks and tells the bootloader the transfer is aborted. */
    public void cancelDownload() {
        mTransferring = false;
        mQueue.clear();
        if (mBootloader) {
            enqueue(new GattOp(OP_TRANSFER_CONTROL, BL_TRANSFER_CONTROL_UUID, new byte[]{TRANSFER_CONTROL_ABORTED}, ERROR_WRITE_TO_TARGET));
        }
    }

    // ---- GATT ----

    private static byte[] keyId(int id) {
        return new byte[]{(byte) id, (byte) (id >> 8)};
    }

    private void enqueue(GattOp op) {
        mQueue.add(op);
        runNextOp();
    }

    private void runNextOp() {
        if (mCurrentOp != null || mQueue.isEmpty() || mGatt == null) {
            return;
        }
        GattOp op = mQueue.poll();
        BluetoothGattCharacteristic c = mService == null ? null : mService.getCharacteristic(op.uuid);
        if (c == null) {
            Log.e(Tag, "No characteristic " + op.uuid);
            mListener.onOtaMessageUpdate(ERROR_NULL_SERVICE);
            runNextOp();
            return;
        }
        mCurrentOp = op;
        boolean ok;
        if (op.what == OP_NOTIFY) {
            ok = mGatt.setCharacteristicNotification(c, true);
            BluetoothGattDescriptor d = c.getDescriptor(CLIENT_CONFIG_UUID);
            if (ok && d == null) {
                // nothing to write on the device
                mCurrentOp = null;
                runNextOp();
                return;
            }
            if (ok) {
                d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                ok = mGatt.writeDescriptor(d);
            }
        } else if (op.value == null) {
            ok = mGatt.readCharacteristic(c);
        } else {
            c.setValue(op.value);
            ok = mGatt.writeCharacteristic(c);
        }
        if (!ok) {
            onOpDone(BluetoothGatt.GATT_FAILURE, null);
        }
    }

    /** Ends the current request; a failed one is reported by its error id and the queue goes on. */
    private void onOpDone(int status, byte[] value) {
        GattOp op = mCurrentOp;
        mCurrentOp = null;
        if (op == null) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS || (op.value == null && op.what != OP_NOTIFY && (value == null || value.length == 0))) {
            Log.e(Tag, "Request " + op.what + " failed, status " + status);
            if (op.what == OP_CHUNK) {
                mTransferring = false;
            }
            if (op.errorId != 0) {
                mListener.onOtaMessageUpdate(op.errorId);
            }
        } else {
            handleResult(op, value);
        }
        runNextOp();
    }

    private void handleResult(GattOp op, byte[] value) {
        switch (op.what) {
            case OP_OTA_VERSION:
                int version = value[0] & 0xff;
                mListener.onCsrOtaVersionUpdate(String.valueOf(version));
                // an older application serves no CS blocks: the bootloader gives the keys
                if (version < CS_BLOCK_OTA_VERSION) {
                    mListener.onOtauEnabled(true);
                }
                break;
            case OP_APP_VERSION:
                mListener.onApplicationVersionUpdate(new String(value, Charset.forName("UTF-8")));
                break;
            case OP_CS_BLOCK:
                mListener.onCsBlockData(value);
                break;
            case OP_SET_MODE:
                // the device restarts into its bootloader
                mListener.onOtaStateUpdate(State.OtaState.STATE_OTA_RECONNECT_GATT);
                BluetoothDevice device = mDevice;
                disconnect();
                mGatt = device.connectGatt(mContext, false, mGattCallback);
                break;
            case OP_TRANSFER_STATUS:
                mListener.onOtaTransferControlStatus((short) (value[0] & 0xff));
                break;
            case OP_BL_VERSION:
                mListener.onBootloaderVersionUpdate(String.valueOf(value[0] & 0xff));
                break;
            case OP_SW_VERSION:
                mListener.onSoftwareVersionUpdate(new String(value, Charset.forName("UTF-8")));
                break;
            case OP_CHALLENGE:
                mListener.onOtaStateUpdate(State.OtaState.STATE_OTA_INIT_READ_CHALLENGE);
                if (!mHostValidation) {
                    mListener.onOtaMessageUpdate(ERROR_CHALLENGE_RESPONSE);
                    break;
                }
                // the response is the challenge with every bit inverted
                byte[] response = new byte[value.length];
                for (int i = 0; i < value.length; i++) {
                    response[i] = (byte) ~value[i];
                }
                enqueue(new GattOp(OP_RESPONSE, BL_DATA_TRANSFER_UUID, response, ERROR_CHALLENGE_RESPONSE));
                break;
            case OP_RESPONSE:
                mListener.onOtaStateUpdate(State.OtaState.STATE_OTA_WRITE_RESPONSE);
                enqueue(new GattOp(OP_TRANSFER_STATUS, BL_TRANSFER_CONTROL_UUID, null, 0));
                break;
            case OP_KEY:
                reportBootloaderKey(op.request, value);
                break;
            case OP_APP_ON_CHIP:
                mListener.onOtaStateUpdate(State.OtaState.STATE_OTA_SET_CURRENT_APP);
                break;
            case OP_TRANSFER_CONTROL:
                if (op.value[0] == TRANSFER_CONTROL_IN_PROGRESS) {
                    mListener.onOtaStateUpdate(State.OtaState.STATE_OTA_SET_TRANSFER_CTRL);
                } else if (op.value[0] == TRANSFER_CONTROL_COMPLETED) {
                    mListener.onOtaStateUpdate(State.OtaState.STATE_OTA_SET_TRANSFER_COMPLETE);
                } else {
                    mListener.onOtaStateUpdate(State.OtaState.STATE_OTA_ABORT_DATA_TRANSFER);
                }
                break;
            case OP_CHUNK:
                mSentBytes += op.value.length;
                int total = (mImage.length + CHUNK_SIZE - 1) / CHUNK_SIZE;
                int sent = (mSentBytes + CHUNK_SIZE - 1) / CHUNK_SIZE;
                mListener.onOtaProgressUpdate(mSentBytes * 100 / mImage.length, total, sent);
                sendNextImageChunk();
                break;
            default:
                break;
        }
    }

    /** Key bytes are little-endian, as in the CS blocks. */
    private void reportBootloaderKey(int request, byte[] value) {
        StringBuilder text = new StringBuilder();
        switch (request) {
            case REQUEST_READ_CSKEYS_BT_FROM_BL:
                for (int i = value.length - 1; i >= 0; i--) {
                    text.append(String.format("%02X", value[i])).append(i > 0 ? ":" : "");
                }
                mListener.onBtAddressUpdate(text.toString());
                break;
            case REQUEST_READ_CSKEYS_XLST_FROM_BL:
                mListener.onCrystalTrimUpdate((value[0] & 0xff) | (value.length > 1 ? (value[1] & 0xff) << 8 : 0));
                break;
            default:
                for (byte b : value) {
                    text.append(String.format("%02x", b));
                }
                if (request == REQUEST_READ_CSKEYS_IDROOT_FROM_BL) {
                    mListener.onIdentityRootUpdate(text.toString());
                } else {
                    mListener.onEncryptionRootUpdate(text.toString());
                }
                break;
        }
    }

    private void onConnectionState(BluetoothGatt gatt, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            mListener.onConnectionStateUpdate(BluetoothProfile.STATE_CONNECTED);
            if (!gatt.discoverServices()) {
                mListener.onConnectionStateUpdate(NO_OTA_SERVICE);
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            disconnect();
            mListener.onConnectionStateUpdate(CONNECTION_LOST);
        }
    }

    private void onServicesDiscovered(BluetoothGatt gatt) {
        mService = gatt.getService(OTA_SERVICE_UUID);
        mBootloader = false;
        if (mService != null) {
            enqueue(new GattOp(OP_OTA_VERSION, OTA_VERSION_UUID, null, 0));
            enqueue(new GattOp(OP_APP_VERSION, OTA_APP_VERSION_UUID, null, 0));
        } else if ((mService = gatt.getService(BL_SERVICE_UUID)) != null) {
            mBootloader = true;
            enqueue(new GattOp(OP_TRANSFER_STATUS, BL_TRANSFER_CONTROL_UUID, null, 0));
        } else {
            mListener.onConnectionStateUpdate(NO_OTA_SERVICE);
        }
    }

    private static byte[] copy(byte[] value) {
        return value == null ? null : value.clone();
    }

    /**
     * Hands each GATT event to the main thread; events of a link that is no longer the current
     * one are dropped.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, final int newState) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt == mGatt && mListener != null) {
                        onConnectionState(gatt, newState);
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt == mGatt && mListener != null) {
                        OtaUpdateManager.this.onServicesDiscovered(gatt);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            postOpDone(gatt, status, copy(c.getValue()));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            postOpDone(gatt, status, null);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
            postOpDone(gatt, status, null);
        }

        /** The bootloader reports the transfer control status it moves to. */
        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic c) {
            final byte[] value = copy(c.getValue());
            if (!BL_TRANSFER_CONTROL_UUID.equals(c.getUuid()) || value == null || value.length == 0) {
                return;
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt == mGatt && mListener != null) {
                        mListener.onOtaTransferControlStatus((short) (value[0] & 0xff));
                    }
                }
            });
        }

        private void postOpDone(final BluetoothGatt gatt, final int status, final byte[] value) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt == mGatt && mListener != null) {
                        onOpDone(status, value);
                    }
                }
            });
        }
    };
}
