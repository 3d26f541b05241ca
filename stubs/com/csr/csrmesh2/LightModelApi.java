// Stand-in of the CSRmesh 2 library, for running without the real library and lights.
package com.csr.csrmesh2;

public class LightModelApi {
    /** Sets the colour (0xRRGGBB in the low bytes); the lights turn on in colour mode. */
    public static int setRgb(int deviceId, int color, int duration, boolean acknowledged) {
        MeshService s = MeshService.sService;
        return s == null ? 0 : s.setRgb(deviceId, color);
    }
}
