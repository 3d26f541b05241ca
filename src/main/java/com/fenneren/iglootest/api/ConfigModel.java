/*
 * Thin wrappers over ConfigModelApi for reading device info and for a reset that names the device
 * by its 64-bit UUID hash; each returns the request id.
 */
package com.fenneren.iglootest.api;

import com.csr.csrmesh2.ConfigModelApi;
import com.csr.csrmesh2.DeviceInfo;

public class ConfigModel {

    /** Answered by CONFIG_INFO, or TIMEOUT with _EXPECTEDMESSAGE 209. */
    public static int getInfo(int deviceId, DeviceInfo info) {
        return ConfigModelApi.getInfo(deviceId, info);
    }

    public static int resetDevice(int deviceId, long uuidHash64, byte[] dmKey) {
        return ConfigModelApi.resetDevice(deviceId, uuidHash64, dmKey);
    }
}
