/*
 * A Device that always reports the light appearance as its type.
 */
package com.fenneren.iglootest.data.model.devices;

public class LightDevice extends Device {

    @Override
    public int getType() {
        return AppearanceDevice.LIGHT_APPEARANCE;
    }
}
