package com.fenneren.iglootest.data.model.devices;

// The appearance a device reports before association: its type and short name.
public class AppearanceDevice {
    // appearance values, sent as 3 bytes little-endian
    public static final int LIGHT_APPEARANCE = 0x1060;
    public static final int HEATER_APPEARANCE = 0x1061;
    public static final int SENSOR_APPEARANCE = 0x1062;

    private byte[] mAppearance;
    private String mShortName;
    // the model number of the scan_typeN name the short name matched, 0 if none
    private int mLightType;

    public AppearanceDevice(byte[] appearance, String shortName) {
        this(appearance, shortName, 0);
    }

    public AppearanceDevice(byte[] appearance, String shortName, int lightType) {
        mAppearance = appearance;
        mShortName = shortName;
        mLightType = lightType;
    }

    public int getAppearanceType() {
        int type = 0;
        for (int i = 0; i < mAppearance.length && i < 3; i++) {
            type |= (mAppearance[i] & 0xFF) << (8 * i);
        }
        return type;
    }

    public String getShortName() {
        return mShortName;
    }

    public int getLightType() {
        return mLightType;
    }
}
