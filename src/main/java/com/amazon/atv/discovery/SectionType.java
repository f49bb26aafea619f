package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

/**
 * SectionType is a custom enum type for section types on pages.
 */
public enum SectionType implements NamedEnum {
    
    /** bottom enum type */
    BOTTOM("bottom"),
    /** right enum type */
    RIGHT("right"),
    /** top enum type */
    TOP("top"),
    /** left enum type */
    LEFT("left"),
    /** center enum type */
    CENTER("center"), ;
    
    private final String strValue;
    
    private SectionType(final String strValue) {
        this.strValue = strValue;
    }
    
    @Override
    public String getValue() {
        return strValue;
    }
    
    /**
     * find the SectionType enum using the String value.
     */
    public static SectionType forValue(final String value) {
        // A null argument throws NullPointerException rather than returning null.
        Preconditions.checkNotNull(value);
        SectionType toReturn = null;
        for (final SectionType val : values()) {
            if (val.strValue.equals(value)) {
                toReturn = val;
                break;
            }
        }
        
        // Returns null when nothing matches. Matching is exact and case-sensitive, so "Top"
        // returns null while "top" returns TOP.
        return toReturn;
    }
}
