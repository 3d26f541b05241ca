package com.fenneren.iglootest.ui.model;

/**
 * What OtaUpdateManager reports back, always on the main thread.
 */
public interface IOtaMessageListener {

    void onBtAddressUpdate(String addres);

    void onCrystalTrimUpdate(int value);

    void onIdentityRootUpdate(String value);

    void onEncryptionRootUpdate(String value);

    void onBootloaderVersionUpdate(String version);

    void onCsrOtaVersionUpdate(String version);

    void onSoftwareVersionUpdate(String version);

    void onApplicationVersionUpdate(String version);

    /** errorMessageId: one of the OtaUpdateManager.ERROR_* ids. */
    void onOtaMessageUpdate(int errorMessageId);

    /** BluetoothProfile.STATE_CONNECTED, 3 when the link is lost, -1 when the device has no OTA service. */
    void onConnectionStateUpdate(int newState);

    void onOtaStateUpdate(State.OtaState state);

    /** cur: percent sent, total: chunks in the image, sentChunks: chunks written so far. */
    void onOtaProgressUpdate(int cur, int total, int sentChunks);

    void onBondStateUpdate(int state);

    void onOtaTransferControlStatus(short status);

    void onCsBlockData(byte[] data);

    void onOtauEnabled(boolean success);

    void onOtauStarted();
}
