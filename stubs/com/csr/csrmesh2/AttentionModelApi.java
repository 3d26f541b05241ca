// Stand-in of the CSRmesh 2 library, for running without the real library and lights.
package com.csr.csrmesh2;

public class AttentionModelApi {
    /** Makes the device blink for durationMs; no answer. */
    public static int setState(int deviceId, boolean attract, int durationMs) {
        MeshService s = MeshService.sService;
        return s == null ? 0 : s.attention(deviceId, attract, durationMs);
    }
}
