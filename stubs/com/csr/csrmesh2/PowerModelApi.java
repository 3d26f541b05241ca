// Stand-in of the CSRmesh 2 library, for running without the real library and lights.
package com.csr.csrmesh2;

public class PowerModelApi {
    public static int setState(int deviceId, PowerState state, boolean acknowledged) {
        MeshService s = MeshService.sService;
        return s == null ? 0 : s.setPower(deviceId, state);
    }
}
