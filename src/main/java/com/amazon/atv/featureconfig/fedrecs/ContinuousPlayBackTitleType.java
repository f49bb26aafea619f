package com.amazon.atv.featureconfig.fedrecs;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

/**
 * Position of a title relative to the current title in continuous playback.
 */
public enum ContinuousPlayBackTitleType implements NamedEnum {
    /**
     * A title that is the successor to the current title.
     */
    SUCCESSOR("successor"),

    /**
     * A title that is the predecessor to the current title.
     */
    PREDECESSOR("predecessor");

    /**
     * Wire string for each constant, matched by forValue() and returned by getValue().
     */
    private final String strValue;

    /**
     * Lookups by value go through forValue().
     * @param strValue string representation of an entity
     */
    private ContinuousPlayBackTitleType(final String strValue) {
        this.strValue = strValue;
    }

    /**
     * Get the string representation of the entity.
     * @return value
     */
    public String getValue() {
        return this.strValue;
    }

    /**
     * Retrieve a Java enumeration entry via its value.
     * @param strValue - may not be null
     * @return enum entry with given value, or null if no such entry exists.
     */
    public static ContinuousPlayBackTitleType forValue(final String strValue) {
        // A null argument throws NullPointerException rather than returning null.
        Preconditions.checkNotNull(strValue);

        ContinuousPlayBackTitleType itemToReturn = null;
        // Linear scan with a case-sensitive exact match; an unknown string, such as "Successor",
        // returns null.
        for (final ContinuousPlayBackTitleType item : ContinuousPlayBackTitleType.values()) {
            if (item.strValue.equals(strValue)) {
                itemToReturn = item;
                break;
            }
        }
        return itemToReturn;
    }
}
