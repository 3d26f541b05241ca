/*
 * Abstract base for a device's state that tracks only whether the state is known. Subclasses
 * report their StateType and supply deepCopy.
 */
package com.fenneren.iglootest.view;

public abstract class DeviceState {

    private boolean mStateKnown;

    public DeviceState() {
        mStateKnown = false;
    }

    /**
     * Copies only the known flag; subclasses copy their own fields.
     */
    public DeviceState(DeviceState state) {
        mStateKnown = state.mStateKnown;
    }

    public boolean isStateKnown() {
        return mStateKnown;
    }

    public void setStateKnown(boolean stateKnown) {
        this.mStateKnown = stateKnown;
    }

    public abstract DeviceState deepCopy();

    public enum StateType {
        NONE,
        LIGHT,
        POWER,
        INTERNAL_TEMPERATURE
    }

    public abstract StateType getType();
}
