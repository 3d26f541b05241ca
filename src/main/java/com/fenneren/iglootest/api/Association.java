package com.fenneren.iglootest.api;

import com.csr.csrmesh2.ConfigModelApi;
import com.csr.csrmesh2.MeshService;

/**
 * Discovery, association and reset of mesh devices.
 */
public class Association {

    /** Unassociated devices report DEVICE_UUID and DEVICE_APPEARANCE while discovery is on. */
    public static void discoverDevices(boolean enabled) {
        MeshService.setDeviceDiscoveryFilterEnabled(enabled);
    }

    /** Returns the request id, for BluetoothChannel.cancelTransaction. */
    public static int associateDevice(int uuidHash, long authCode, boolean authRequired, int deviceId) {
        return MeshService.associateDevice(uuidHash, authCode, authRequired, deviceId);
    }

    public static void attentionPreAssociation(int uuidHash, boolean attract, int durationMs) {
        MeshService.setAttentionPreAssociation(uuidHash, attract, durationMs);
    }

    /** Reset of a device whose UUID is not known. */
    public static int resetDevice(int deviceId, byte[] dmKey) {
        return ConfigModelApi.resetDevice(deviceId, dmKey);
    }
}
