/*
 * Base data for discovery items: a required type, optional analytics and a version, set once from
 * a Builder and compared by value. Subclasses such as ImageLink extend both this class and its
 * Builder and call this constructor through super. The nested Parser hands the choice of concrete
 * item parser to PolymorphicJsonParser, using the mapping in ParserConstants.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.amazon.org.codehaus.jackson.map.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Base type of the discovery items.
 */
public class Item {

    public final ItemType type;
    public final Optional<Analytics> analytics;
    /**
     * Required; the parsers reject an item without it.
     */
    public final int version;

    /**
     * version is copied by unboxing builder.version, so a Builder used directly must set it; a
     * null Integer throws NullPointerException here.
     */
    protected Item(@Nonnull final Builder builder) {
        this.type = Preconditions.checkNotNull(builder.type, "Unexpected null field: type");
        this.analytics = Optional.fromNullable(builder.analytics);
        this.version = builder.version;
    }

    @Override
    public boolean equals(@Nullable final Object obj) {
        boolean isEqual;

        if (obj == this) {
            isEqual = true;
        } else if (!(obj instanceof Item)) {
            isEqual = false;
        } else {
            final Item other = (Item) obj;
            isEqual = Objects.equal(this.type, other.type)
                    && Objects.equal(this.analytics, other.analytics)
                    && Objects.equal(this.version, other.version);
        }

        return isEqual;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.type, this.analytics, this.version);
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("type", this.type)
                .add("analytics", this.analytics)
                .add("version", this.version)
                .toString();
    }

    @ThreadSafe
    public static class Parser extends PolymorphicJsonParser<Item> {
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper, ParserConstants.ITEM_TYPE_PARSER_MAP_FUNCTION);
        }
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public ItemType type;
        public Analytics analytics;
        /**
         * Boxed so an unset version stays null and the parsers' throwIfAbsent check can see that
         * it is missing.
         */
        public Integer version;

        public Item build() {
            return new Item(this);
        }
    }
}
