package com.fenneren.iglootest.data.model.devices;

// A device seen in a scan, listed by name.
public abstract class ScanInfo {
    public abstract String getName();
}
