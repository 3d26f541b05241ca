package com.fenneren.iglootest.api;

import com.csr.csrmesh2.PowerModelApi;
import com.csr.csrmesh2.PowerState;

public class PowerModel {

    /** Destination: a device id, a group id, or 0 for every light. */
    public static int setState(int deviceId, PowerState state, boolean acknowledged) {
        return PowerModelApi.setState(deviceId, state, acknowledged);
    }

    /** Power from the colour screens; the lights take it as setState. */
    public static int setcolorState(int deviceId, PowerState state, boolean acknowledged) {
        return setState(deviceId, state, acknowledged);
    }
}
