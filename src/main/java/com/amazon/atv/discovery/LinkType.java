/*
 * Names each kind of link and ties it to the exact string used for it in JSON; forValue maps such
 * a string back to its constant.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

public enum LinkType implements NamedEnum {
    DOWNLOADS("downloads"),
    PRIMESIGNUP("primeSignup"),
    DEREGISTRATION("deregistration"),
    YVL("yvl"),
    WATCHLIST("watchlist"),
    SETTINGS("settings"),
    EXTERNALAPP("externalApp"),
    EXTERNALLINK("externalLink"),
    REGISTRATION("registration"),
    BROWSE("browse"),
    PLAYER("player"),
    HOME("home"),
    SEARCH("search"),
    DETAIL("detail"),
    LANDING("landing");

    private final String strValue;

    private LinkType(final String value) {
        strValue = value;
    }

    public String getValue() {
        return strValue;
    }

    /**
     * Scans values() with case-sensitive equals: a null argument throws NullPointerException, and
     * an unmatched string such as "Home" returns null instead of throwing.
     */
    public static LinkType forValue(final String value) {
        Preconditions.checkNotNull(value);
        for (LinkType e : values()) {
            if (e.strValue.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
