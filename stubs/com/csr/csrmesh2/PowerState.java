// Stand-in of the CSRmesh 2 library, for running without the real library and lights.
package com.csr.csrmesh2;

public enum PowerState {
    ON, OFF
}
