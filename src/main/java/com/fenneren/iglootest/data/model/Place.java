/*
 * Plain holder for one place row with its database id, name and mesh passphrase; id -1 marks a
 * place not yet saved, so DBManager.createOrUpdatePlace inserts it.
 */
package com.fenneren.iglootest.data.model;

public class Place {
    private int id = -1;
    private String name;
    private String passphrase;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    // the mesh network passphrase (the 4-digit passcode)
    public String getPassphrase() {
        return passphrase;
    }

    public void setPassphrase(String passphrase) {
        this.passphrase = passphrase;
    }
}
