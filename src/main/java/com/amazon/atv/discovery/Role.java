package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

/**
 * 
 * Enum defining Roles of cast and crew members.
 * 
 */
public enum Role implements NamedEnum {

    /**
     * Role of directing.
     */
    DIRECTOR("director"),

    /**
     * Role of producing.
     */
    PRODUCER("producer"),

    /**
     * Role of an artist.
     */
    ARTIST("artist"),

    /**
     * Role of acting.
     */
    ACTOR("actor");

    private Role(final String value) {

        this.strValue = value;

    }


    private final String strValue;


    /**
     * The string form that forValue matches against.
     */
    public String getValue() {

        return this.strValue;

    }


    /**
     * Linear, case-sensitive exact match. Returns null rather than throwing for an unknown string,
     * and throws NullPointerException for null input.
     */
    public static Role forValue(final String value) {

        Preconditions.checkNotNull(value);

        for (final Role role : Role.values()) {

            if (role.strValue.equals(value)) {

                return role;

            }

        }

        return null;

    }

}
