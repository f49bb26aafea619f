/*
 * Lists the four accepted title types, each paired with its wire string, and looks a type up by
 * exact string match.
 */
package com.amazon.atv.title.v1.fragment.catalog.v1;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

/**
 * <p>An enumeration containing the set of valid enum values for the field 'type' in
 * CatalogFragment_v1.</p>
 * 
 */
public enum TitleType implements NamedEnum
{
    
    /**
     * Each constant's string equals its own name, so getValue() and name() return the same text
     * for all four.
     */
    SEASON("SEASON"),
    EPISODE("EPISODE"),
    MOVIE("MOVIE"),
    SHOW("SHOW");
    private final String strValue;
    
    private TitleType(final String aStrValue) 
    {
        strValue = aStrValue;
    }
    

    /**
     * Returns the string this constant was created with, as the NamedEnum interface requires.
     */
    @Override
    public String getValue() {
        return strValue;
    }
    
    
    /**
     * Scans values() in order with a case-sensitive match: "MOVIE" returns MOVIE, while "movie"
     * returns null. A null argument throws NullPointerException.
     */
    public static TitleType forValue(final String aStrValue) {
        Preconditions.checkNotNull(aStrValue);
        for (TitleType v : values()) {
            if (v.strValue.equals(aStrValue)) {
                return v;
            }
        }
        // An unknown string gives null rather than an exception, so callers must check the result.
        return null;
    }
    
}
