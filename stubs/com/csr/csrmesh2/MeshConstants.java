// Stand-in of the CSRmesh 2 library, for running without the real library and lights.
package com.csr.csrmesh2;

/** Codes of the messages MeshService hands to the app's Handler, and the keys of their Bundles. */
public class MeshConstants {
    public static final int MESSAGE_CHANNEL_NOT_READY = 1;
    public static final int MESSAGE_TIMEOUT = 2;
    public static final int MESSAGE_DEVICE_DISCOVERED = 100;
    public static final int MESSAGE_ASSOCIATION_PROGRESS = 101;
    public static final int MESSAGE_DEVICE_ASSOCIATED = 102;
    public static final int MESSAGE_DEVICE_APPEARANCE = 103;
    public static final int MESSAGE_CONFIG_RESET = 202;
    public static final int MESSAGE_CONFIG_DEVICE_INFO = 209;
    public static final int MESSAGE_GROUP_MODEL_GROUPID = 301;
    public static final int MESSAGE_FIRMWARE_VERSION = 401;
    public static final int MESSAGE_DATA_RECEIVE_BLOCK = 501;

    public static final String EXTRA_DEVICE_ID = "DeviceIdSrc";
    public static final String EXTRA_UUID = "UUID";
    public static final String EXTRA_UUIDHASH_31 = "UUIDHASH31";
    public static final String EXTRA_RSSI = "RSSI";
    public static final String EXTRA_TTL = "TTL";
    public static final String EXTRA_APPEARANCE = "APPEARANCE";
    public static final String EXTRA_SHORTNAME = "SHORTNAME";
    public static final String EXTRA_PROGRESS = "_ Association progress";
    public static final String EXTRA_CANCELLABLE = "_CANCELLABLE";
    public static final String EXTRA_RESET_KEY = "EXTRA_RESET_KEY";
    public static final String EXTRA_INFO = "Info";
    public static final String EXTRA_INFORMATION = "Information";
    public static final String EXTRA_GROUP_ID = "GroupID";
    public static final String EXTRA_VERSION_MAJOR = "Major";
    public static final String EXTRA_VERSION_MINOR = "Minor";
    public static final String EXTRA_DATA = "DatagramOctets";
    /** In a timeout: the code of the message that never came. */
    public static final String EXTRA_EXPECTED_MESSAGE = "_EXPECTEDMESSAGE";
}
