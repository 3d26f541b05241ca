/*
 * A Device that always reports the heater appearance as its type.
 */
package com.fenneren.iglootest.data.model.devices;

// heaters and sensors
public class TemperatureDevice extends Device {

    @Override
    public int getType() {
        return AppearanceDevice.HEATER_APPEARANCE;
    }
}
