package com.fenneren.iglootest.api;

import com.csr.csrmesh2.LightModelApi;

public class LightModel {

    /** color as an Android colour int; destination 0 addresses every light. */
    public static int setRgb(int deviceId, int color, int duration, boolean acknowledged) {
        return LightModelApi.setRgb(deviceId, color, duration, acknowledged);
    }
}
