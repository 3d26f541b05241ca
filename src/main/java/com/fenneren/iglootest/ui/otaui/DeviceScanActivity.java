/*
 * Scans for Bluetooth LE devices while the screen is in front and lists each address once.
 * onCreate builds the list and takes the LE scanner only if an adapter exists and is enabled.
 * onResume and onPause start and stop the scan with the same callback, and neither does anything
 * when no scanner was taken. Each new result adds a BleScanInfo row to mDevices, which backs the
 * adapter, and adds its BluetoothDevice to mBleDevices under the same address. That map is how a
 * checked row becomes a device again in the result intent.
 */
package com.fenneren.iglootest.ui.otaui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import com.fenneren.iglootest.R;
import com.fenneren.iglootest.data.model.devices.AppearanceDevice;
import com.fenneren.iglootest.data.model.devices.BleScanInfo;
import com.fenneren.iglootest.ui.adapter.ScanCSRmeshAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the Bluetooth LE devices in range. Checking one returns it to the caller as
 * BluetoothDevice.EXTRA_DEVICE, with "MESH_DEVICE" telling whether it advertises the mesh service.
 */
public class DeviceScanActivity extends Activity {
    private final String Tag = "DeviceScanActivity";

    /** The service a mesh device advertises. */
    public static final ParcelUuid MESH_SERVICE_UUID = ParcelUuid.fromString("00003000-3e1f-4b2a-9c6d-5f0a7b8c9d0e");

    private BluetoothLeScanner mScanner;
    private ScanCSRmeshAdapter mAdapter;
    /**
     * Shared with the adapter from its construction and passed again on each update; rows stay in
     * discovery order, one per address.
     */
    private final List<BleScanInfo> mDevices = new ArrayList<BleScanInfo>();
    /**
     * Maps each listed address to its BluetoothDevice; filled in step with mDevices so a selected
     * row can be turned back into a device.
     */
    private final Map<String, BluetoothDevice> mBleDevices = new HashMap<String, BluetoothDevice>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ota_device_scan);

        RecyclerView devicesRv = (RecyclerView) findViewById(R.id.ota_devices_rv);
        devicesRv.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new ScanCSRmeshAdapter(mDevices, null);
        mAdapter.setOnHasLightCheckLlistener(new ScanCSRmeshAdapter.OnHasLightCheckLlistener() {
            @Override
            public void HasLightCheck() {
                // Takes the first selected row; setResult followed by finish hands the device and
                // its mesh flag to the activity that started this screen.
                BleScanInfo info = mAdapter.getSelectDiscoveredDevices().get(0);
                Intent intent = new Intent();
                intent.putExtra(BluetoothDevice.EXTRA_DEVICE, mBleDevices.get(info.address));
                intent.putExtra("MESH_DEVICE", info.isMeshDevice);
                setResult(RESULT_OK, intent);
                finish();
            }

            @Override
            public void HasNoLightCheck() {
            }
        });
        devicesRv.setAdapter(mAdapter);

        // The scanner is fetched only here: if Bluetooth is absent or off at creation, mScanner
        // stays null and this screen never scans, even if Bluetooth is turned on later.
        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (adapter != null && adapter.isEnabled()) {
            mScanner = adapter.getBluetoothLeScanner();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mScanner != null) {
            // Scanning runs only while the screen is visible; stopScan in onPause needs this same
            // callback object to end the scan.
            mScanner.startScan(mScanCallback);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mScanner != null) {
            mScanner.stopScan(mScanCallback);
        }
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            String address = device.getAddress();
            // Linear search by address: a repeated advertisement only refreshes the rssi and
            // returns, so no device gets a second row.
            for (BleScanInfo info : mDevices) {
                if (info.address.equals(address)) {
                    info.rssi = result.getRssi();
                    info.updated();
                    return;
                }
            }
            // A device that advertises no name is listed under its address.
            String name = device.getName() != null ? device.getName() : address;
            BleScanInfo info = new BleScanInfo(name, address, result.getRssi(), callbackType);
            // the list shows the appearance's short name
            info.appearance = new AppearanceDevice(new byte[0], name);
            ScanRecord record = result.getScanRecord();
            // Mesh devices are told apart by the advertised service UUID list; a missing record,
            // or one with no service UUIDs, counts as not mesh.
            info.isMeshDevice = record != null && record.getServiceUuids() != null
                    && record.getServiceUuids().contains(MESH_SERVICE_UUID);
            Log.d(Tag, "Found " + name + " " + address + (info.isMeshDevice ? " (mesh)" : ""));
            // Kept under the same address as the row, so HasLightCheck can look the device up from
            // the selected BleScanInfo.
            mBleDevices.put(address, device);
            mDevices.add(info);
            // The whole list goes to the adapter again after each new device; rssi refreshes above
            // skip this call.
            mAdapter.updateDevices(mDevices, null);
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A failed scan is only logged and not retried, so the list keeps what it already has.
            Log.e(Tag, "Scan failed: " + errorCode);
        }
    };
}
