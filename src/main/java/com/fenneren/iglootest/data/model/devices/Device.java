/*
 * Abstract model of a mesh device; subclasses supply only getType. Identity fields (hash, UUID
 * halves, model halves, key) and the last known light state are written and read back by
 * DBManager, which also sizes and fills the group slots, while groupCheck and checkCount live only
 * in memory.
 */
package com.fenneren.iglootest.data.model.devices;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

// A device of the mesh network. getDatabaseId() is its row in the database,
// getDeviceID() its mesh address.
public abstract class Device {
    /**
     * Stays -1 until DBManager.createOrUpdateDevice inserts the device and stores its row id here.
     */
    private int databaseId = -1;
    private int deviceID;
    private int deviceHash;
    private String name;
    private int placeID;
    private int appearance;
    private int lightType;
    private long uuidLow;
    private long uuidHigh;
    private long modelLow;
    private long modelHigh;
    private byte[] dmKey;
    // mesh group ids, 0 = slot not used
    private int[] groups = new int[0];

    /**
     * A new device starts on, at full brightness and at 2700 K, the first entry of
     * Constants.TemperatureValues.
     */
    private boolean isOn = true;
    private boolean connected = false;
    private int bright = 100;
    private int colorTemperature = 2700;
    private int colorbright = 100;
    /**
     * -1 means no colour chosen; a chosen index from 0 to 14 selects from the RGB tables in
     * Constants.
     */
    private int colorsTemperature = -1;
    private boolean colTemType;
    private int lightMode;
    /**
     * Starts as "0" and is stored as TEXT, so the shown string comes back from the database as it
     * was saved.
     */
    private String lightPower = "0";

    // screen state, not stored: selection in the group lists and unanswered state queries
    private boolean groupCheck = false;
    private int checkCount;

    public abstract int getType();

    public int getDatabaseId() {
        return databaseId;
    }

    public void setDatabaseId(int databaseId) {
        this.databaseId = databaseId;
    }

    public int getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(int deviceID) {
        this.deviceID = deviceID;
    }

    public int getDeviceHash() {
        return deviceHash;
    }

    public void setDeviceHash(int deviceHash) {
        this.deviceHash = deviceHash;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPlaceID() {
        return placeID;
    }

    public void setPlaceID(int placeID) {
        this.placeID = placeID;
    }

    public int getAppearance() {
        return appearance;
    }

    public void setAppearance(int appearance) {
        this.appearance = appearance;
    }

    public int getLightType() {
        return lightType;
    }

    public void setLightType(int lightType) {
        this.lightType = lightType;
    }

    public long getUuidLow() {
        return uuidLow;
    }

    public void setUuidLow(long uuidLow) {
        this.uuidLow = uuidLow;
    }

    public long getUuidHigh() {
        return uuidHigh;
    }

    public void setUuidHigh(long uuidHigh) {
        this.uuidHigh = uuidHigh;
    }

    // null while neither half is known
    public UUID getUuid() {
        // Both halves zero counts as unknown; any other pair builds a new UUID with uuidHigh as
        // the most significant bits.
        if (uuidLow == 0 && uuidHigh == 0) {
            return null;
        }
        return new UUID(uuidHigh, uuidLow);
    }

    public long getModelLow() {
        return modelLow;
    }

    public void setModelLow(long modelLow) {
        this.modelLow = modelLow;
    }

    public long getModelHigh() {
        return modelHigh;
    }

    public void setModelHigh(long modelHigh) {
        this.modelHigh = modelHigh;
    }

    public byte[] getDmKey() {
        return dmKey;
    }

    public void setDmKey(byte[] dmKey) {
        this.dmKey = dmKey;
    }

    // sets the number of group slots, keeping the ids already set
    public void setNumGroups(int numGroups) {
        // Shrinking drops trailing slots and growing pads with 0, e.g. {5,7} resized to 3 gives
        // {5,7,0}, and resized to 1 gives {5}.
        int[] newGroups = new int[numGroups];
        System.arraycopy(groups, 0, newGroups, 0, Math.min(numGroups, groups.length));
        groups = newGroups;
    }

    public void setGroup(int index, int groupId) {
        // The index must be below the count set by setNumGroups, or ArrayIndexOutOfBoundsException
        // is thrown.
        groups[index] = groupId;
    }

    public int[] getGroups() {
        // Returns the live array, so writes into it change this device's groups directly.
        return groups;
    }

    public List<Integer> getGroupsList() {
        // Boxes every slot into a new list, 0 included; getAreasbyGroupsId skips the 0 entries,
        // and getDevicesInArea matches with contains.
        List<Integer> list = new ArrayList<>();
        for (int g : groups) {
            list.add(g);
        }
        return list;
    }

    // leaves every group
    public void resetGroupsArray() {
        // Keeps the slot count, so a following save writes e.g. "0,0" and a reload restores two
        // empty slots.
        for (int i = 0; i < groups.length; i++) {
            groups[i] = 0;
        }
    }

    public boolean isOn() {
        return isOn;
    }

    public void setOn(boolean isOn) {
        this.isOn = isOn;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public int getBright() {
        return bright;
    }

    public void setBright(int bright) {
        this.bright = bright;
    }

    public int getColorTemperature() {
        return colorTemperature;
    }

    public void setColorTemperature(int colorTemperature) {
        this.colorTemperature = colorTemperature;
    }

    public int getColorbright() {
        return colorbright;
    }

    public void setColorbright(int colorbright) {
        this.colorbright = colorbright;
    }

    // the RGB colour index, -1 when none was chosen
    public int getColorsTemperature() {
        return colorsTemperature;
    }

    public void setColorsTemperature(int colorsTemperature) {
        this.colorsTemperature = colorsTemperature;
    }

    // true when the light shows an RGB colour, false for a colour temperature
    public boolean getColTemType() {
        return colTemType;
    }

    public void setColTemType(boolean colTemType) {
        this.colTemType = colTemType;
    }

    public int getLightMode() {
        return lightMode;
    }

    public void setLightMode(int lightMode) {
        this.lightMode = lightMode;
    }

    // energy used in kWh, as shown
    public String getLightPower() {
        return lightPower;
    }

    public void setLightPower(String lightPower) {
        this.lightPower = lightPower;
    }

    public boolean getGroupCheck() {
        return groupCheck;
    }

    public void setGroupCheck(boolean groupCheck) {
        this.groupCheck = groupCheck;
    }

    public int getCheckCount() {
        return checkCount;
    }

    public void setCheckCount(int checkCount) {
        this.checkCount = checkCount;
    }
}
