/*
 * Entry in a place listing that reports whether it is a section.
 */
package com.fenneren.iglootest.data.model.places;

public interface PlaceItem {
    boolean isSection();
}
