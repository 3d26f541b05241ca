package com.fenneren.iglootest.ui.model;

/**
 * One CS key: its id, and where and how long it sits in the firmware image. value holds the
 * key read from the device.
 */
public class CskeyItem {
    public String name;
    public int id;
    public int offset;
    public int length;
    public byte[] value;

    public CskeyItem(String name, int id, int offset, int length) {
        this.name = name;
        this.id = id;
        this.offset = offset;
        this.length = length;
        this.value = new byte[length];
    }
}
