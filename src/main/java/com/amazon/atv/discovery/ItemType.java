/*
 * Lists the discovery item kinds with their exact JSON strings; an item's "type" field is parsed
 * into one of these.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

/**
 * Item types, keyed by their JSON values.
 */
public enum ItemType implements NamedEnum {
    PLACE_HOLDER("placeHolder"),
    TEXT_LINK("textLink"),
    PERSON("person"),
    IMAGE_LINK("imageLink"),
    TITLE_CARD("titleCard");
    
    private final String strValue;
    private ItemType(final String strValue) {
        this.strValue = strValue;
    }
    @Override
    public String getValue() {
        return this.strValue;
    }
    
    /**
     * Exact, case-sensitive match, so "ImageLink" finds nothing and returns null; a null argument
     * throws NullPointerException.
     */
    public static ItemType forValue(final String strValue) {
        Preconditions.checkNotNull(strValue);
        for (ItemType itemType : values()) {
            if (itemType.strValue.equals(strValue)) {
                return itemType;
            }
        }
        return null;
    }
}
