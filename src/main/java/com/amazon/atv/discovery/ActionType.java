/*
 * Lists the action types, each paired with the lowercase string that stands for it in JSON.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

public enum ActionType implements NamedEnum {

    NAVIGATIONAL("navigational"),

    REMOVE("remove")
    ;
    
    @Override
    public String getValue() {
        return strValue;
    }
    
    private final String strValue;

    private ActionType(final String strValue) {
        this.strValue = strValue;
    }
    
    /**
     * Matches by exact, case-sensitive comparison over all constants. A null value throws, and an
     * unknown string returns null.
     */
    public static ActionType forValue(final String value) {
        Preconditions.checkNotNull(value);
        for (final ActionType v : ActionType.values()) {
            if (v.strValue.equals(value)) {
                return v;
            }
        }
        return null;
    }
}
