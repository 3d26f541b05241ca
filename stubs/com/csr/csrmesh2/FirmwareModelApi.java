// Stand-in of the CSRmesh 2 library, for running without the real library and lights.
package com.csr.csrmesh2;

public class FirmwareModelApi {
    /** Answered by MESSAGE_FIRMWARE_VERSION. */
    public static int getVersionInfo(int deviceId) {
        MeshService s = MeshService.sService;
        return s == null ? 0 : s.getVersionInfo(deviceId);
    }
}
