package com.fenneren.iglootest.api;

import com.csr.csrmesh2.GroupModelApi;

public class GroupModel {

    /** Answered by GROUP_MODEL_GROUPID; groupId 0 takes the device out of the group. */
    public static int setModelGroupId(int deviceId, int modelNo, int groupIndex, int instance, int groupId) {
        return GroupModelApi.setModelGroupId(deviceId, modelNo, groupIndex, instance, groupId);
    }
}
