/*
 * Drives a whole OTA update through the real screens against a Bluetooth device played by
 * FakeDevice, and checks what reaches that device. FakeDevice hooks into every GATT connection
 * Robolectric opens for its BluetoothDevice. It serves the application or the bootloader service,
 * according to its mode at connect time, and records each write before passing it on to the app's
 * callback. Each test sets fields on mDevice, starts an update and idles the main looper, which
 * runs the whole exchange. The asserts then read what FakeDevice recorded and what the screen
 * shows. A test that needs a second run builds a new FakeDevice on the same BluetoothDevice, which
 * takes over the interceptor and starts with empty records.
 */
package com.fenneren.iglootest.ota;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenneren.iglootest.R;
import com.fenneren.iglootest.ui.activitys.MainActivity;
import com.fenneren.iglootest.ui.model.CsKeyXmlParser;
import com.fenneren.iglootest.ui.model.CskeyItem;
import com.fenneren.iglootest.ui.otaui.ChooseImageFileDialog;
import com.fenneren.iglootest.ui.otaui.DeviceScanActivity;
import com.fenneren.iglootest.ui.otaui.OtaUpdateActivity;
import com.fenneren.iglootest.utils.SettingView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;

import static com.fenneren.iglootest.ui.model.OtaUpdateManager.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Software update of a device played through Robolectric's Bluetooth shadows: its application
 * serves the OTA service, and after the switch to OTA mode its bootloader serves the bootloader
 * service.
 */
@RunWith(RobolectricTestRunner.class)
public class OtaUpdateTest {

    /**
     * Used only to get the remote device; the address the screen shows comes from key 1, not from
     * this.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * Key 1, the address block; the screen shows it last byte first, 06:05:04:03:02:01, and merged
     * writes it at offset 8.
     */
    private static final byte[] BT_ADDRESS = {1, 2, 3, 4, 5, 6};
    /**
     * Key 2, the trim block; the screen shows its first byte as 0x20, and merged writes both bytes
     * at offset 14.
     */
    private static final byte[] TRIM = {0x20, 0};

    private Application mApp;
    /**
     * Replaced inside a test when a second run needs fresh records.
     */
    private FakeDevice mDevice;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Grants connect and scan so the app's Bluetooth calls are permitted under Robolectric.
        shadowOf(mApp).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // An enabled adapter lets the scan and the connections go ahead.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // AsyncTasks run at once; their results still go through the main looper
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable r) {
                r.run();
            }
        });
        // The constructor registers the interceptor on this device, so every connection the app
        // opens to ADDRESS reaches it.
        mDevice = new FakeDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS));
    }

    /** Settings > software update: pick the device and a .xuv image, start, and the image arrives with the keys merged. */
    @Test
    public void wholeUpdateFromSettings() throws IOException {
        // The update path starts from the main screen's settings dialog, as a user reaches it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingView.getInstance(main, main.getSupportFragmentManager()).show();
        ShadowDialog.getLatestDialog().findViewById(R.id.update_tv).performClick();
        // The click only records the started intent; the OTA screen is built from it by hand.
        Intent intent = shadowOf(main).getNextStartedActivity();
        OtaUpdateActivity ota = Robolectric.buildActivity(OtaUpdateActivity.class, intent).setup().get();
        ShadowActivity shadowOta = shadowOf(ota);

        // target: the scan lists the device, checking it returns it
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .addScanResult(new ScanResult(mDevice.mDevice, null, -50, 0));
        ota.findViewById(R.id.ota_set_target_btn).performClick();
        ShadowActivity.IntentForResult scan = shadowOta.getNextStartedActivityForResult();
        DeviceScanActivity scanActivity = Robolectric.buildActivity(DeviceScanActivity.class, scan.intent).setup().get();
        RecyclerView list = (RecyclerView) scanActivity.findViewById(R.id.ota_devices_rv);
        // Lets the scan result reach the list before its view holders are looked up.
        idle();
        // The device's row is expected at adapter position 1; checking its box finishes the scan
        // screen with the device as its result.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.left_circle_cb).performClick();
        assertTrue(scanActivity.isFinishing());
        // Hands the scan screen's result back to the OTA screen as its activity result.
        shadowOta.receiveResult(scan.intent, shadowOf(scanActivity).getResultCode(), shadowOf(scanActivity).getResultIntent());

        // image: the chooser lists the .xuv files of the csr folder
        byte[] image = image(64);
        File file = writeImage("fw.xuv", image);
        // Not a .xuv file, so the chooser must leave it out and list a single entry.
        writeImage("notes.txt", image);
        ota.findViewById(R.id.ota_choose_file_btn).performClick();
        ShadowActivity.IntentForResult choose = shadowOta.getNextStartedActivityForResult();
        ChooseImageFileDialog chooser = Robolectric.buildActivity(ChooseImageFileDialog.class, choose.intent).setup().get();
        ListView files = (ListView) chooser.findViewById(R.id.ota_files_lv);
        assertEquals(1, files.getAdapter().getCount());
        shadowOf(files).performItemClick(0);
        shadowOta.receiveResult(choose.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        assertEquals(file.getPath(), text(ota, R.id.img_file_name));

        ota.findViewById(R.id.start_download).performClick();
        // This one idle runs the whole exchange: connect, reads, CS block requests, the switch to
        // bootloader mode with its new connection, and the chunked transfer.
        idle();

        // The image arrives whole, with keys 1, 2, 17 and 18 at their offsets.
        assertArrayEquals(merged(image), mDevice.mReceived.toByteArray());
        // Transfer control got 2 then 4; mCancelAfterChunks is -1 here, so no cancel comes
        // between.
        assertEquals(Arrays.asList(2, 4), mDevice.mTransferControl);
        // The app wrote 1 once to the bootloader's current-application characteristic.
        assertEquals(Arrays.asList(1), mDevice.mApplication);
        assertEquals("06:05:04:03:02:01", text(ota, R.id.device_address));
        assertEquals("0x20", text(ota, R.id.xlst_value));
        // The OTA application version characteristic holds "2.1".
        assertEquals("2.1", text(ota, R.id.app_version));
        assertEquals("100%", text(ota, R.id.progress_indicator));
        assertTrue(text(ota, R.id.data_value).contains(ota.getString(R.string.ble_download_complete_desc)));

        // info menu: the app's name and version over the screen
        shadowOta.clickMenuItem(R.id.action_info);
        // Lets the info view appear before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Version 1.0", text(ota, R.id.ota_app_version_tv));
        assertEquals(mApp.getApplicationInfo().loadLabel(mApp.getPackageManager()).toString(), text(ota, R.id.ota_app_name_tv));
    }

    /** The CS block chain stops at a build id out of range and at a block shorter than 2 bytes. */
    @Test
    public void csBlockChainStops() throws IOException {
        mDevice.mKeys.put(0, new byte[]{0, 1});  // build id 256
        OtaUpdateActivity ota = startUpdate(image(64));
        // Block 0 reads as 0 | 1 << 8 = 256, so the app asks for nothing more and never switches
        // to the bootloader.
        assertEquals(Arrays.asList(0), mDevice.mRequested);
        assertFalse(mDevice.mBootloader);

        // A fresh device on the same BluetoothDevice takes over the interceptor, so the second run
        // starts with the default keys and empty records.
        mDevice = new FakeDevice(mDevice.mDevice);
        // A one-byte trim block: blocks 0 and 1 pass, block 2 is too short.
        mDevice.mKeys.put(2, new byte[]{0x20});
        ota = startUpdate(image(64));
        assertEquals(Arrays.asList(0, 1, 2), mDevice.mRequested);
        // The trim view stays empty when its block is too short.
        assertEquals("", text(ota, R.id.xlst_value));
        assertFalse(mDevice.mBootloader);
    }

    /** An application before OTA version 5 gives no CS blocks: without address and trim no image is sent. */
    @Test
    public void missingAddressAndTrimSendNothing() throws IOException {
        mDevice.mOtaVersion = 4;
        OtaUpdateActivity ota = startUpdate(image(64));
        // OTA version 4 makes the app skip the CS block requests entirely.
        assertTrue(mDevice.mRequested.isEmpty());
        // Only the first transfer control value, 2, is written; no data chunk follows and so no
        // completion value.
        assertEquals(Arrays.asList(2), mDevice.mTransferControl);
        assertEquals(0, mDevice.mReceived.size());
        assertTrue(text(ota, R.id.data_value).contains(ota.getString(R.string.null_btaddress_xlst)));
    }

    /** An application before OTA version 5 gives no CS blocks: the keys the bootloader serves go into the image. */
    @Test
    public void bootloaderKeysGoIntoTheImage() throws IOException {
        mDevice.mOtaVersion = 4;
        // Adds the bootloader's key characteristic, so the app asks for the blocks after the
        // switch and the replies come back on the bootloader's data characteristic.
        mDevice.mBootloaderKeys = true;
        byte[] image = image(64);
        startUpdate(image);
        // The same merge as from the application's blocks, though this time the keys came from the
        // bootloader.
        assertArrayEquals(merged(image), mDevice.mReceived.toByteArray());
    }

    /** A key past the end of the image fails the merge; cancel stops the chunks and aborts. */
    @Test
    public void mergeFailureAndCancel() throws IOException {
        // 40 bytes: key 17 ends at 16 + 16 = 32 and fits, but key 18 would end at 32 + 16 = 48,
        // past the end, so the merge fails and nothing is sent.
        OtaUpdateActivity ota = startUpdate(image(40));
        assertEquals(0, mDevice.mReceived.size());
        assertTrue(text(ota, R.id.data_value).contains(ota.getString(R.string.merging_image_cs_key_exception)));

        mDevice = new FakeDevice(mDevice.mDevice);
        // Clicks cancel right after the second data chunk is written.
        mDevice.mCancelAfterChunks = 2;
        ota = startUpdate(image(200));
        // Two chunks made 40 bytes of the 200-byte image before the cancel stopped the transfer.
        assertEquals(40, mDevice.mReceived.size());
        // 6 follows the start value 2 where a full transfer writes the completion value 4.
        assertEquals(Arrays.asList(2, 6), mDevice.mTransferControl);
        assertTrue(text(ota, R.id.data_value).contains(ota.getString(R.string.ble_download_cancelled_desc)));
    }

    /** Only the keys of the build id asked for; none for an unknown one. */
    @Test
    public void parserPicksTheBuildId() throws Exception {
        String xml = "<cskeys><build id=\"5\"><key name=\"a\" id=\"1\" offset=\"8\" length=\"6\"/></build>"
                + "<build id=\"6\"><key name=\"b\" id=\"2\" offset=\"14\" length=\"2\"/>"
                + "<key name=\"c\" id=\"17\" offset=\"16\" length=\"16\"/></build></cskeys>";
        // The second argument is the build id whose keys are returned.
        List<CskeyItem> keys = new CsKeyXmlParser().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), 6);
        assertEquals(2, keys.size());
        CskeyItem key = keys.get(1);
        assertEquals("c", key.name);
        assertEquals(17, key.id);
        assertEquals(16, key.offset);
        // The key's value array is sized from its length attribute.
        assertEquals(16, key.value.length);
        // Build id 7 is not in the XML.
        assertTrue(new CsKeyXmlParser().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), 7).isEmpty());
    }

    /**
     * Runs one update without the scan and chooser screens: their results go straight into
     * onActivityResult, request code 2 with the device and 3 with the image path; then it starts
     * the download and idles.
     */
    private OtaUpdateActivity startUpdate(byte[] image) throws IOException {
        // Stored first so that a cancel triggered from inside a GATT write clicks on this
        // activity.
        mDevice.mActivity = Robolectric.buildActivity(OtaUpdateActivity.class).setup().get();
        OtaUpdateActivity ota = mDevice.mActivity;
        Intent scan = new Intent().putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice.mDevice);
        ota.onActivityResult(2, Activity.RESULT_OK, scan);
        // Always named fw.xuv, so each call overwrites the image of the one before.
        Intent file = new Intent().putExtra("RETURN_PATH_RESULT", writeImage("fw.xuv", image).getPath());
        ota.onActivityResult(3, Activity.RESULT_OK, file);
        ota.findViewById(R.id.start_download).performClick();
        idle();
        return ota;
    }

    /** The image with the device's keys at the offsets of the bundled cskey_db. */
    private byte[] merged(byte[] image) {
        // Cloned so the caller's image stays unchanged for the comparison.
        byte[] expected = image.clone();
        System.arraycopy(BT_ADDRESS, 0, expected, 8, 6);
        System.arraycopy(TRIM, 0, expected, 14, 2);
        // Keys 17 and 18 are read from the current mDevice, so the expected image follows any
        // change a test makes to them.
        System.arraycopy(mDevice.mKeys.get(17), 0, expected, 16, 16);
        System.arraycopy(mDevice.mKeys.get(18), 0, expected, 32, 16);
        return expected;
    }

    private static void idle() {
        // Runs the main looper's tasks that are due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static byte[] image(int length) {
        byte[] image = new byte[length];
        for (int i = 0; i < length; i++) {
            // Byte i is i * 7 cut to a byte, e.g. byte 37 is 259 - 256 = 3; 7 is odd, so the first
            // 256 bytes all differ and a key copied to a wrong offset shows in the comparison.
            image[i] = (byte) (i * 7);
        }
        return image;
    }

    private static File writeImage(String name, byte[] data) throws IOException {
        // The csr folder under external storage, the folder the chooser lists.
        File folder = new File(Environment.getExternalStorageDirectory(), "csr");
        // The result is ignored; the folder may already exist from an earlier call.
        folder.mkdirs();
        File file = new File(folder, name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        return file;
    }

    /**
     * The device. Each new GATT link gets the service of the mode the device is in, and a
     * callback that acts on what the app writes before the app's own callback sees it.
     */
    private static class FakeDevice implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
        final BluetoothDevice mDevice;
        /**
         * Block id to the bytes the device answers with; the constructor fills ids 0, 1, 2, 17 and
         * 18, and tests replace entries before starting.
         */
        final Map<Integer, byte[]> mKeys = new HashMap<Integer, byte[]>();
        /**
         * Served as the one-byte OTA version; 5 gets CS block requests, 4 gets none.
         */
        int mOtaVersion = 5;
        /**
         * The mode the next connection is served in; the app's write to the OTA
         * current-application characteristic sets it.
         */
        boolean mBootloader = false;
        boolean mBootloaderKeys = false;
        /**
         * Chunk count at which cancel is clicked; -1 never matches, since the count is at least 1
         * when compared.
         */
        int mCancelAfterChunks = -1;
        /**
         * Needed only when mCancelAfterChunks is set.
         */
        OtaUpdateActivity mActivity;
        /**
         * Block ids in the order the app asked for them, through either service.
         */
        final List<Integer> mRequested = new ArrayList<Integer>();
        /**
         * Every value written to transfer control, in order.
         */
        final List<Integer> mTransferControl = new ArrayList<Integer>();
        final List<Integer> mApplication = new ArrayList<Integer>();
        /**
         * All data chunks the bootloader received, joined in order.
         */
        final ByteArrayOutputStream mReceived = new ByteArrayOutputStream();
        private int mChunks = 0;

        FakeDevice(BluetoothDevice device) {
            mDevice = device;
            // Because the constructor registers itself, a FakeDevice made later on the same device
            // replaces this one as interceptor.
            shadowOf(device).setGattConnectionInterceptor(this);
            // Block 0 is the build id, read little-endian: 5 | 0 << 8 = 5.
            mKeys.put(0, new byte[]{5, 0});
            mKeys.put(1, BT_ADDRESS);
            mKeys.put(2, TRIM);
            byte[] idRoot = new byte[16];
            byte[] encRoot = new byte[16];
            // Two 16-byte blocks with a byte pattern of their own each, so either one can be found
            // in the merged image.
            for (int i = 0; i < 16; i++) {
                idRoot[i] = (byte) (0xA0 + i);
                encRoot[i] = (byte) (0xC0 + i);
            }
            mKeys.put(17, idRoot);
            mKeys.put(18, encRoot);
        }

        @Override
        public void onNewGattConnection(BluetoothGatt gatt) {
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            // Taken before setGattCallback replaces it; the wrapper below forwards to it.
            final BluetoothGattCallback app = shadow.getGattCallback();
            final BluetoothGattService service;
            // The mode is read once per connection, so a switch takes effect only at the app's
            // next connection.
            if (!mBootloader) {
                service = service(OTA_SERVICE_UUID, OTA_VERSION_UUID, OTA_APP_VERSION_UUID, OTA_CURRENT_APP_UUID,
                        OTA_CS_BLOCK_UUID, OTA_DATA_TRANSFER_UUID);
                // The app reads this byte to decide whether it asks for CS blocks.
                service.getCharacteristic(OTA_VERSION_UUID).setValue(new byte[]{(byte) mOtaVersion});
                service.getCharacteristic(OTA_APP_VERSION_UUID).setValue("2.1");
            } else {
                service = service(BL_SERVICE_UUID, BL_VERSION_UUID, BL_SW_VERSION_UUID, BL_CURRENT_APP_UUID,
                        BL_TRANSFER_CONTROL_UUID, BL_DATA_TRANSFER_UUID);
                if (mBootloaderKeys) {
                    service.addCharacteristic(new BluetoothGattCharacteristic(BL_CS_KEY_UUID,
                            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
                }
                service.getCharacteristic(BL_VERSION_UUID).setValue(new byte[]{3});
                service.getCharacteristic(BL_SW_VERSION_UUID).setValue("1.0");
                service.getCharacteristic(BL_TRANSFER_CONTROL_UUID).setValue(new byte[]{1});  // ready
                // Lets the app turn on notifications for transfer control.
                shadow.allowCharacteristicNotification(service.getCharacteristic(BL_TRANSFER_CONTROL_UUID));
            }
            shadow.addDiscoverableService(service);
            shadow.setGattCallback(new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                    app.onConnectionStateChange(g, status, newState);
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt g, int status) {
                    app.onServicesDiscovered(g, status);
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                    app.onCharacteristicRead(g, c, status);
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                    // Recorded and answered before the app's callback runs, so a CS block reply
                    // already sits in the data characteristic when the app goes on to read it.
                    written(service, c.getUuid(), c.getValue());
                    app.onCharacteristicWrite(g, c, status);
                }
            });
            // Comes after the callback swap, so the connection state change reaches the app
            // through the wrapper.
            shadow.notifyConnection(mDevice.getAddress());
        }

        /**
         * Dispatches on the written characteristic. A key request needs at least two bytes for its
         * id; the reply goes into the data characteristic of the current mode, and an id missing
         * from mKeys sets that value to null.
         */
        private void written(BluetoothGattService service, UUID uuid, byte[] value) {
            if (OTA_CS_BLOCK_UUID.equals(uuid) || BL_CS_KEY_UUID.equals(uuid)) {
                // Little-endian: {2, 0} gives 2 and {0, 1} gives 256.
                int id = (value[0] & 0xff) | (value[1] & 0xff) << 8;
                mRequested.add(id);
                // Setting the value directly is not a write, so the bootloader's key replies never
                // count as received chunks.
                service.getCharacteristic(mBootloader ? BL_DATA_TRANSFER_UUID : OTA_DATA_TRANSFER_UUID).setValue(mKeys.get(id));
            } else if (OTA_CURRENT_APP_UUID.equals(uuid)) {
                // 0 switches to bootloader mode; any other value switches back.
                mBootloader = value[0] == 0;
            } else if (BL_CURRENT_APP_UUID.equals(uuid)) {
                mApplication.add((int) value[0]);
            } else if (BL_TRANSFER_CONTROL_UUID.equals(uuid)) {
                mTransferControl.add((int) value[0]);
            } else if (BL_DATA_TRANSFER_UUID.equals(uuid)) {
                mReceived.write(value, 0, value.length);
                // Pre-increment: the count includes this chunk, so 2 cancels right after the
                // second one.
                if (++mChunks == mCancelAfterChunks) {
                    mActivity.findViewById(R.id.cancel_download).performClick();
                }
            }
        }

        /**
         * Every characteristic given here can be read, written and notified; BL_CS_KEY_UUID is
         * added on its own with write only.
         */
        private static BluetoothGattService service(UUID uuid, UUID... characteristics) {
            BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (UUID c : characteristics) {
                service.addCharacteristic(new BluetoothGattCharacteristic(c,
                        BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                                | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
            }
            return service;
        }
    }
}
