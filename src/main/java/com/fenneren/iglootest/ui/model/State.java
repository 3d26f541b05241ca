package com.fenneren.iglootest.ui.model;

/**
 * States of an over-the-air update, as OtaUpdateManager reports them, and the CS block read
 * chain the update walks through before the device goes into its bootloader.
 */
public class State {

    public enum OtaState {
        STATE_OTA_READ_CS_BLOCK,
        STATE_OTA_INIT_READ_BT_ADDRESS,
        STATE_OTA_INIT_READ_XTAL_TRIM,
        STATE_OTA_INIT_READ_IDENTITY_ROOT,
        STATE_OTA_INIT_READ_ENCRYPTION_ROOT,
        STATE_OTA_SET_MODE,
        STATE_OTA_RECONNECT_GATT,
        STATE_OTA_INIT_READ_CHALLENGE,
        STATE_OTA_WRITE_RESPONSE,
        STATE_OTA_SET_CURRENT_APP,
        STATE_OTA_SET_TRANSFER_CTRL,
        STATE_OTA_PAUSE_DATA_TRANSFER,
        STATE_OTA_ABORT_DATA_TRANSFER,
        STATE_OTA_SET_TRANSFER_COMPLETE
    }

    /**
     * The CS blocks in the order they are read. Each carries the CS key id the device and the
     * key definitions know it by.
     */
    public enum ReadCsBlockState {
        READ_CS_BLOCK_BUILD_ID(0),
        READ_CS_BLOCK_BT_ADDRESS(1),
        READ_CS_BLOCK_XLST(2),
        READ_CS_BLOCK_IDENTITY_ROOT(17),
        READ_CS_BLOCK_ENCRYPTION_ROOT(18);

        private final int mId;

        ReadCsBlockState(int id) {
            mId = id;
        }

        /** The CS key id of this block. */
        public int valueOf() {
            return mId;
        }
    }

    // null once the last block has been read
    private static ReadCsBlockState sReadCsBlockState = ReadCsBlockState.READ_CS_BLOCK_BUILD_ID;

    public static ReadCsBlockState getReadCsBlockState() {
        return sReadCsBlockState;
    }

    static void setReadCsBlockState(ReadCsBlockState state) {
        sReadCsBlockState = state;
    }
}
