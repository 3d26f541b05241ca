package com.fenneren.iglootest.data.model.devices;

import android.util.Log;

import com.fenneren.iglootest.App;
import com.fenneren.iglootest.data.database.DBManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Stores devices through DBManager and gives the mesh ids in use.
public class DeviceManager {
    private final String Tag = "DeviceManager";
    private static DeviceManager sInstance;

    // the devices live in DBManager, so nothing is kept per App
    public static DeviceManager getInstance(App app) {
        if (sInstance == null) {
            sInstance = new DeviceManager();
        }
        return sInstance;
    }

    // notify: the change is final (false while an association is still filling the device in)
    public Device createOrUpdateDevice(Device device, boolean notify) {
        Device saved = DBManager.getInstance().createOrUpdateDevice(device);
        if (notify) {
            Log.i(Tag, "device saved: " + saved.getDeviceID() + " " + saved.getName());
        }
        return saved;
    }

    // the mesh device ids in use, ascending, so the last one is the highest
    public List<Integer> getAllDevicesIDsList() {
        List<Integer> ids = new ArrayList<>();
        for (Device d : DBManager.getInstance().getAllDevicesList()) {
            ids.add(d.getDeviceID());
        }
        Collections.sort(ids);
        return ids;
    }

    public void removeDevice(int databaseId) {
        DBManager.getInstance().removeDevice(databaseId);
    }
}
