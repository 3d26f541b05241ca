// Stand-in of the CSRmesh 2 library, for running without the real library and lights.
package com.csr.csrmesh2;

public class ConfigModelApi {
    /** Answered by MESSAGE_CONFIG_DEVICE_INFO, or MESSAGE_TIMEOUT when the device does not answer. */
    public static int getInfo(int deviceId, DeviceInfo info) {
        MeshService s = MeshService.sService;
        return s == null ? 0 : s.getInfo(deviceId, info);
    }

    /** Removes the device from the network if hash and key are its own; MESSAGE_TIMEOUT if no device takes it. */
    public static int resetDevice(int deviceId, long uuidHash64, byte[] dmKey) {
        MeshService s = MeshService.sService;
        return s == null ? 0 : s.reset(deviceId, uuidHash64, true, dmKey);
    }

    /** As above, for a device whose UUID is not known. */
    public static int resetDevice(int deviceId, byte[] dmKey) {
        MeshService s = MeshService.sService;
        return s == null ? 0 : s.reset(deviceId, 0, false, dmKey);
    }
}
