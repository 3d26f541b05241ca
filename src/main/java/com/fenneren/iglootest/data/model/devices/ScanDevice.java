package com.fenneren.iglootest.data.model.devices;

import com.fenneren.iglootest.Constants;

// An unassociated device found by mesh discovery.
public class ScanDevice extends ScanInfo {
    public String uuid;
    public int rssi;
    public int ttl;
    public long timeStamp;
    private int mUuidHash;
    // no auth code is known for a scanned device
    private int mAuthCode = Constants.INVALID_VALUE;
    private AppearanceDevice mAppearance;
    private boolean mLightCheck = false;

    public ScanDevice(String uuid, int rssi, int uuidHash, int ttl) {
        this.uuid = uuid;
        this.rssi = rssi;
        this.mUuidHash = uuidHash;
        this.ttl = ttl;
        updated();
    }

    public int getUuidHash() {
        return mUuidHash;
    }

    public int getAuthCode() {
        return mAuthCode;
    }

    public void setAppearance(AppearanceDevice appearance) {
        mAppearance = appearance;
    }

    public boolean getLightCheck() {
        return mLightCheck;
    }

    public void setLightCheck(boolean lightCheck) {
        mLightCheck = lightCheck;
    }

    public void updated() {
        timeStamp = System.currentTimeMillis();
    }

    // the short name once the appearance is known, the uuid until then
    @Override
    public String getName() {
        return mAppearance != null ? mAppearance.getShortName() : uuid;
    }
}
