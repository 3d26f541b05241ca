// Stand-in of the CSRmesh 2 library, for running without the real library and lights.
package com.csr.csrmesh2;

/** Items ConfigModelApi.getInfo asks a device for; the ordinal travels as MeshConstants.EXTRA_INFO. */
public enum DeviceInfo {
    APPEARANCE, MODEL_LOW, MODEL_HIGH, UUID_LOW, UUID_HIGH
}
