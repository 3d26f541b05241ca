/*
 * Device for appearance codes the factory doesn't match; getType returns 0.
 */
package com.fenneren.iglootest.data.model.devices;

public class UnknownDevice extends Device {

    @Override
    public int getType() {
        return 0;
    }

}
