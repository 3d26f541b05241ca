/*
 * Holds one BLE scan result: address, signal strength and a mesh flag, stamped with the time it
 * was last seen. getName reports the attached appearance's short name, not the advertised name
 * field, so it returns null until an appearance is set.
 */
package com.fenneren.iglootest.data.model.devices;

public class BleScanInfo extends ScanInfo {

    private static final long TIME_SCANINFO_VALID = 5000;
    public AppearanceDevice appearance;
    public String name;
    public String address;
    public int rssi;
    public boolean isMeshDevice;
    public long timeStamp;
    private boolean csrmeshCheck = false;
    public BleScanInfo(String name, String address, int rssi, int advType) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
        updated();
    }

    public void setCsrmeshCheck(boolean check){
        this.csrmeshCheck = check;
    }

    public boolean getCsrmeshCheck(){
        return this.csrmeshCheck;
    }

    public void updated() {
        timeStamp = System.currentTimeMillis();
    }

    @Override
    public String getName() {
        return this.appearance != null ? this.appearance.getShortName() : null;
    }
}
