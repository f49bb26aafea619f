/*
 * Fixed set of event kinds, each tied to a lowercase string that getValue returns.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

public enum EventType implements NamedEnum {
    
    WATCHLIST("watchlist"),
    
    
    SUBSCRIPTION("subscription"),
    
    
    OWNERSHIP("ownership"),
    
    
    DOWNLOAD("download"),
    
    
    PLAYBACK("playback");

    private final String strValue;

    @Override
    public String getValue()
    {
        return strValue;
    }

    private EventType(final String value)
    {
        strValue = value;
    }

    /**
     * Linear, exact, case-sensitive match: forValue("playback") gives PLAYBACK,
     * forValue("Playback") gives null, and null input throws NullPointerException.
     */
    public static EventType forValue(final String value)
    {
        Preconditions.checkNotNull(value);

        for (final EventType eventType : EventType.values()) {
            if (eventType.strValue.equals(value)) {
                return eventType;
            }
        }

        return null;
    }

}
