/*
 * Lists the kinds of page, each paired with the exact string that stands for it, and maps a string
 * back to its constant.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

public enum PageType implements NamedEnum {
    WATCHLIST_PAGE("watchlist"),
    YVL_PAGE("yvl"),
    OTHER_PAGE("externalLink"),
    BROWSE_PAGE("browse"),
    HOME_LANDING_PAGE("home"),
    ENTITY_PAGE("entity"),
    DETAIL_PAGE("detail"),
    PLAYER_PAGE("player"),
    PRIME_LANDING_PAGE("prime"),
    TV_LANDING_PAGE("tv"),
    SEARCH_PAGE("search"),
    MOVIE_LANDING_PAGE("movie");
    
    private final String strValue;

    private PageType(String strValue) {
        this.strValue = strValue;
    }

    public String getValue() {
        return this.strValue;
    }

    /**
     * Case-sensitive linear scan over all constants. A null argument throws NullPointerException.
     * An unmatched string such as "Home" returns null rather than throwing.
     */
    public static PageType forValue(String strValue) {
        Preconditions.checkNotNull(strValue);
        for (PageType type : values()) {
            if (type.strValue.equals(strValue)) {
                return type;
            }
        }
        return null;
    }
}
