/*
 * Lists the image kinds with the exact strings used for them in JSON, and maps a string back to
 * its constant.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

/**
 * Image types, keyed by their lower-case JSON values.
 */
public enum ImageType implements NamedEnum {
    SEASON("season"),
    SERIES("series"),
    EPISODE("episode");
    
    private final String strValue;
    private ImageType(final String strValue) {
        this.strValue = strValue;
    }
    @Override
    public String getValue() {
        return this.strValue;
    }
    
    /**
     * Case-sensitive linear scan over values(). It returns null rather than throwing when no
     * constant matches, and throws NullPointerException on null input.
     */
    public static ImageType forValue(final String strValue) {
        Preconditions.checkNotNull(strValue);
        for (ImageType imageType : values()) {
            if (imageType.strValue.equals(strValue)) {
                return imageType;
            }
        }
        return null;
    }
}
