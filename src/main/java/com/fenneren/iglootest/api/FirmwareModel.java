/*
 * Requests a device's firmware version through FirmwareModelApi, returning the request id.
 */
package com.fenneren.iglootest.api;

import com.csr.csrmesh2.FirmwareModelApi;

public class FirmwareModel {

    /** Answered by FIRMWARE_VERSION_INFO. */
    public static int getVersionInfo(int deviceId) {
        return FirmwareModelApi.getVersionInfo(deviceId);
    }
}
