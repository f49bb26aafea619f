/*
 * Ties each marketplace constant to a fixed identifier string; forValue finds the constant for
 * such a string.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

public enum MarketPlace implements NamedEnum {
    JP("A1VC38T7YXB528"),
    US("ATVPDKIKX0DER"),
    GB("A1F83G8C2ARO7P"),
    DE("A1PA6795UKMFR9");

    private final String strValue;

    private MarketPlace(final String value) {
        strValue = value;
    }

    public String getValue() {
        return strValue;
    }

    /**
     * Exact, case-sensitive match over values(); null input throws NullPointerException, and an
     * unknown identifier returns null.
     */
    public static MarketPlace forValue(final String value) {
        Preconditions.checkNotNull(value);
        for (MarketPlace e : values()) {
            if (e.strValue.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
