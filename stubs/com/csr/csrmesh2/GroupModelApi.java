// Stand-in of the CSRmesh 2 library, for running without the real library and lights.
package com.csr.csrmesh2;

public class GroupModelApi {
    /** Stores groupId in the device's group slot groupIndex; answered by MESSAGE_GROUP_MODEL_GROUPID. */
    public static int setModelGroupId(int deviceId, int modelNo, int groupIndex, int instance, int groupId) {
        MeshService s = MeshService.sService;
        return s == null ? 0 : s.setGroupId(deviceId, groupIndex, groupId);
    }
}
