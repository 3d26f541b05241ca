package com.fenneren.iglootest.events;

/**
 * A change in the app or the mesh link that is not a reply to a request.
 */
public class MeshSystemEvent extends MeshEvent {

    public enum SystemEvent {
        CHANNEL_NOT_READY, PLACE_CHANGED
    }

    public final SystemEvent what;

    public MeshSystemEvent(SystemEvent what) {
        this.what = what;
    }
}
