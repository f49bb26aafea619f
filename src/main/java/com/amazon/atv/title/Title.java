package com.amazon.atv.title;

import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.amazon.org.codehaus.jackson.map.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Super type of parsed title objects.
 */
public abstract class Title {
    /**
     * Parser that attempts to detect concrete entity type based on incoming data attributes.
     */
    @ThreadSafe
    public static class Parser extends PolymorphicJsonParser<Title> {
        /**
         * Each incoming node is routed to a concrete parser by its version field, through the
         * shared map function.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper, ParserConstants.TITLE_TYPE_PARSER_MAP_FUNCTION);
        }
    }

    /**
     * Used by concrete title objects.
     *
     * @see Title
     */
    @VisibleForTesting @NotThreadSafe
    public abstract static class Builder {
        /** Mapped from JSON field: {@code version}. */
        public String version;
    }

    /**
     * Mapped from JSON field: {@code version}.
     */
    public final Optional<String> version;

    /**
     * Captures all available field attributes common to all titles.
     */
    protected Title(final Builder builder) {
        // A missing version becomes absent rather than null, so equals, hashCode and toString need
        // no null checks.
        version = Optional.fromNullable(builder.version);
    }

    /**
     * Equals implementation suitable for comparison of all titles.
     *
     * @param that object to compare with.
     */
    @Override
    public boolean equals(final Object that) {
        final boolean equality;
        if (this == that) {
            equality = true;
        } else if (! (that instanceof Title)) {
            equality = false;
        } else {
            final Title other = (Title) that;
            // Only version is compared. A subclass that adds fields has to compare them itself for
            // them to affect equality.
            equality = Objects.equal(version, other.version);
        }
        return equality;
    }

    /**
     * Hash code implementation suitable for all titles.
     *
     * @see #equals(Object)
     */
    @Override
    public int hashCode() {
        // Uses the same single field as equals, so titles that are equal always hash alike.
        return Objects.hashCode(version);
    }

    /**
     * Prints title type and common field attributes.
     */
    @Override
    public String toString() {
        return Objects.toStringHelper(this)
            .add("version", version)
            .toString();
    }
}
