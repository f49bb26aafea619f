package com.amazon.atv.title.v1;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * Is mapped from JSON object: {@code Fragment}.
 * <br>An object that contains a specific set of fields about a title.
 */
public abstract class Fragment {
    /**
     * Builder which lets any class that extends {@code Fragment} build its superclass elements. Once all
     * mandatory fields are set in this class, then the {@code Builder} can be passed into the
     * {@code Fragment} constructor.
     * @see Fragment
     */
    @VisibleForTesting @NotThreadSafe
    public abstract static class Builder {
        /** Mapped from JSON field: {@code validUntil}. */
        public String validUntil;
        /** Mapped from JSON field: {@code version}. */
        public String version;
    }


    /**
     * Mapped from JSON field: {@code version}.
     */
    public final String version;
    /**
     * Mapped from JSON field: {@code validUntil}.
     */
    public final Optional<String> validUntil;

    /**
     * Captures all attributes of an {@code Fragment}.
     * @param builder passes along the attributes of an {@code Fragment} to its superclass.
     */
    protected Fragment(final Builder builder) {
        // Version is mandatory: a builder without it fails here with a NullPointerException.
        // validUntil is optional and becomes absent when missing.
        version = Preconditions.checkNotNull(builder.version, "Unexpected null field: version");
        validUntil = Optional.fromNullable(builder.validUntil);
    }

    /**
     * Equals implementation suitable for comparison of {@code Fragment}.
     *
     * @param that object to compare with.
     */
    @Override
    public boolean equals(final Object that) {
        final boolean equality;
        if (this == that) {
            equality = true;
        } else if (! (that instanceof Fragment)) {
            equality = false;
        } else {
            final Fragment other = (Fragment) that;
            // Both fields take part. Subclasses add only a type check on top of this comparison.
            equality = Objects.equal(version, other.version)
                    && Objects.equal(validUntil, other.validUntil)
                    ;
        }
        return equality;
    }

    /**
     * Hash code implementation suitable for {@code Fragment}.
     * @see #equals(Object)
     */
    @Override
    public int hashCode() {
        // Hashes exactly the fields compared in equals, so equal fragments always share a hash
        // code.
        return Objects.hashCode(
                version,
                validUntil
        );
    }

    /**
     * Prints all attributes of an {@code Fragment}
     */
    @Override
    public String toString() {
        // Subclasses replace this output with one that shows only their type name.
        return Objects.toStringHelper(this)
                .add("version", version)
                .add("validUntil", validUntil)
                .toString();
    }
}
