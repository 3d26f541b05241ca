package com.fenneren.iglootest.api;

import com.csr.csrmesh2.AttentionModelApi;

public class AttentionModel {

    /** Makes the light blink for durationMs. */
    public static int setState(int deviceId, boolean attract, int durationMs) {
        return AttentionModelApi.setState(deviceId, attract, durationMs);
    }
}
