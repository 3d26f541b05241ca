// Stand-in of the CSRmesh 2 library, for running without the real library and lights.
package com.csr.csrmesh2;

public class DataModelApi {
    /** Sends vendor data to a device, a group or 0 (every device); returns the request id, 0 when no service runs. */
    public static int sendData(int deviceId, byte[] data, boolean acknowledged) {
        MeshService s = MeshService.sService;
        return s == null ? 0 : s.sendData(deviceId, data);
    }
}
