package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An enum representing the type of collection used.
 */
public enum CollectionType implements NamedEnum {
    
    /**
     * Each string is the exact, case-sensitive wire value that forValue matches against.
     */
    TILE("tile"),
    VERTICAL_GROUP("verticalGroup"),
    HERO_CAROUSEL("heroCarousel"),
    SEEDED_CAROUSEL("seededCarousel"),
    /**
     * Grid preview container
     */
    GRID_PREVIEW("gridPreview"),
    /**
     * Collection of simple text links
     */
    SELECTABLE_TEXT_LINKS("selectableTextLinks"),
    GRID("grid"),
    CONTINUOUS_PLAYBACK_QUEUE("continuousPlaybackQueue"),
    /**
     * Seeded grid preview collection.
     */
    SEEDED_GRID_PREVIEW("seededGridPreview"),
    VERTICAL_LIST("verticalList"),
    /**
     * Regular carousel row
     */
    CAROUSEL("carousel");
    
    private final String strValue;
    
    /** {@inheritDoc}. */
    @Nonnull
    @Override
    public String getValue() {
        return strValue;
    }
    
    private CollectionType(final String strValue) {
        this.strValue = strValue;
    }
    
    /**
     * Gets the {@link CollectionType} object for the the string value
     */
    @Nullable
    public static CollectionType forValue(@Nonnull final String strValue) {
        // A null argument throws NullPointerException rather than returning null.
        Preconditions.checkNotNull(strValue);
        // Linear scan over all constants, comparing exact strings.
        for (CollectionType collectionType : CollectionType.values()) {
            if (collectionType.strValue.equals(strValue)) {
                return collectionType;
            }
        }
        // An unknown value yields null, not an exception, so callers must handle null.
        return null;
    }
}
