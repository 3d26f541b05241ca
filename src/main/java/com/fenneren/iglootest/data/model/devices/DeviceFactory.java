/*
 * Maps an appearance code to a Device: light gives LightDevice, heater or sensor gives
 * TemperatureDevice, anything else gives UnknownDevice.
 */
package com.fenneren.iglootest.data.model.devices;

public class DeviceFactory {
    public static Device getDevice(int appearance) {
        return appearance == AppearanceDevice.LIGHT_APPEARANCE ? new LightDevice()
            : appearance == AppearanceDevice.HEATER_APPEARANCE || appearance == AppearanceDevice.SENSOR_APPEARANCE ? new TemperatureDevice()
            : new UnknownDevice();
    }
}
