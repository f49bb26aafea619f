/*
 * Maps each product kind to the exact string that names it: getValue gives the string, and
 * forValue turns a string back into its constant, or null when no constant matches.
 */
package com.amazon.a4kcontentmanagement;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public enum ProductType implements NamedEnum {
    APP("APP"),
    EBOOK("EBOOK"),
    VIDEO("VIDEO"),
    ;

    private final String strValue;

    private ProductType(final String strValue) {

        this.strValue = strValue;
    }

    public String getValue() {

        return strValue;
    }

    @javax.annotation.Nullable
    public static ProductType forValue(@Nonnull final String value) {

        Preconditions.checkNotNull(value);
        // Exact, case-sensitive match, so "EBOOK" yields EBOOK and "ebook" yields null.
        for (final ProductType constant : ProductType.values()) {
            if (constant.strValue.equals(value)) {
                return constant;
            }
        }
        return null;
    }

}
