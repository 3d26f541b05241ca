/*
 * Plain data holder for an area: its identity (id, areaID, placeID, name), a favorite flag, and
 * its lighting state (on/off, brightness, colour temperature, plus a second brightness and
 * temperature pair and a type flag), each read and written through its own getter and setter. No
 * setter checks its value. Equality and hashing rest only on id.
 */
package com.fenneren.iglootest.data.model;

public class Area {
    public static final int TYPE_UNKNOWNS = 0;
    /**
     * Starts at -1 until setId is called, so any two areas whose id is still -1 compare equal and
     * hash to -1.
     */
    private int id = -1;
    private int areaID;
    private String name;
    private int placeID;
    private boolean isFavorite = false;

    /**
     * A new area starts switched on, at brightness 100 and colour temperature 2700.
     */
    private boolean isOn = true;

    private int bright = 100;
    private int colorTemperature = 2700;

    private int colorbright = 100;
    /**
     * Defaults to -1, unlike colorTemperature, which defaults to 2700.
     */
    private int colorsTemperature = -1;

    public int getAreaType() {
        return areaType;
    }

    public void setAreaType(int areaType) {
        this.areaType = areaType;
    }

    /**
     * Stays TYPE_UNKNOWNS (0) until setAreaType is called.
     */
    protected int areaType = TYPE_UNKNOWNS;

    protected boolean colTemType;

    public boolean getColTemType(){
        return colTemType;
    }
    public void setColTemType(boolean colTemType) {
        this.colTemType = colTemType;
    }

    public int getColorsTemperature(){
        return colorsTemperature;
    }
    public void setColorsTemperature(int colorsTemperature){
        this.colorsTemperature = colorsTemperature;
    }

    public int getColorbright() {
        return colorbright;
    }

    public void setColorbright(int colorbright) {
        this.colorbright = colorbright;
    }

    /**
     * Sets brightness.
     *
     * @param bright the brightness
     */
    public void setBright(int bright) {
        this.bright = bright;
    }

    /**
     * Gets brightness.
     *
     * @return the brightness
     */
    public int getBright() {
        return bright;
    }

    /**
     * Sets temporature.
     *
     * @param colorTempurature the temperature
     */
    public void setColorTemperature(int colorTempurature) {
        this.colorTemperature = colorTempurature;
    }

    /**
     * Gets temporature.
     *
     * @return the temperature
     */
    public int getColorTemperature() {
        return this.colorTemperature;
    }

    /**
     * Turns on/off.
     *
     * @param isOn the on/off
     */
    public void setOn(boolean isOn) {
        this.isOn = isOn;
    }

    /**
     * Gets on/off flag.
     *
     * @return the on/off flag
     */
    public boolean isOn() {
        return this.isOn;
    }

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getAreaID() {
        return this.areaID;
    }

    public void setAreaID(int areaID) {
        this.areaID = areaID;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String areaName) {
        this.name = areaName;
    }

    public int getPlaceID() {
        return this.placeID;
    }

    public void setPlaceID(int placeID) {
        this.placeID = placeID;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setIsFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    @Override
    public boolean equals(Object object) {
        // True only when the other object is an Area with the same id, so an area with id 5 named
        // "Hall" equals an area with id 5 named "Kitchen"; name, place and lighting state are
        // ignored.
        boolean isEqual = false;
        if (object != null && object instanceof Area) {
            isEqual = (this.id == ((Area) object).id);
        }
        return isEqual;
    }

    @Override
    public int hashCode() {
        // Returns the id itself, so areas that are equal, having the same id, always get the same
        // hash.
        return this.id;
    }
}
