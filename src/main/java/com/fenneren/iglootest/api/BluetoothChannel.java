/*
 * Cancels a pending mesh request by the id that an earlier API call returned.
 */
package com.fenneren.iglootest.api;

import com.csr.csrmesh2.MeshService;

public class BluetoothChannel {

    public static void cancelTransaction(int requestId) {
        MeshService.cancelTransaction(requestId);
    }
}
