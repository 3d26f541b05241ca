/*
 * Sends a raw byte block to one device through DataModelApi and returns the request id.
 */
package com.fenneren.iglootest.api;

import com.csr.csrmesh2.DataModelApi;

public class DataModel {

    /** Answers come as DATA_RECEIVE_BLOCK. */
    public static int sendData(int deviceId, byte[] data, boolean acknowledged) {
        return DataModelApi.sendData(deviceId, data, acknowledged);
    }
}
