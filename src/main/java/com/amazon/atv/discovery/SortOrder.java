/*
 * Sort directions, each tied to the lowercase string used in JSON.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

public enum SortOrder implements NamedEnum {
    DESCENDING("descending"),
    ASCENDING("ascending")
    ;

    private final String strValue;
    private SortOrder(final String s) {
        this.strValue = s;
    }

    @Override
    public String getValue() {
        return this.strValue;
    }

    /**
     * Exact, case-sensitive match on that string; it returns null when nothing matches, so
     * "Ascending" gives null.
     */
    public static SortOrder forValue(final String s) {
        Preconditions.checkNotNull(s);
        for (final SortOrder v : values()) {
            if (v.strValue.equals(s)) {
                return v;
            }
        }
        return null;
    }
}
