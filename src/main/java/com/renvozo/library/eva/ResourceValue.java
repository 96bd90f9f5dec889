package com.renvozo.library.eva;

/**
 * Result holder; data is meant to be read according to type.
 */
final class ResourceValue {
    /**
     * Type of the data in this resource value.
     */
    public String type;

    /**
     * The data for this item, as interpreted according to type.
     */
    public int data;
}
