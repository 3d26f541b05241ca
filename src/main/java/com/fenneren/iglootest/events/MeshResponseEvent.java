package com.fenneren.iglootest.events;

import android.os.Bundle;

/**
 * A reply from the mesh; data holds the Bundle the library sent.
 */
public class MeshResponseEvent extends MeshEvent {

    public enum ResponseEvent {
        DEVICE_UUID, DEVICE_APPEARANCE, ASSOCIATION_PROGRESS, DEVICE_ASSOCIATED, CONFIG_INFO,
        GROUP_MODEL_GROUPID, FIRMWARE_VERSION_INFO, DATA_RECEIVE_BLOCK, TIMEOUT
    }

    public final ResponseEvent what;

    public MeshResponseEvent(ResponseEvent what, Bundle data) {
        this.what = what;
        this.data = data;
    }
}
