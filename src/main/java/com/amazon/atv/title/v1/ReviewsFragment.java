package com.amazon.atv.title.v1;

import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.amazon.org.codehaus.jackson.map.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Is mapped from JSON object: {@code ReviewsFragment}.
 * @see ParserConstants#REVIEWSFRAGMENT_TYPE_PARSER_MAP_FUNCTION
 */
public abstract class ReviewsFragment extends Fragment {
    /**
     * This parser will attempt to detect the correct implementation of {@code ReviewsFragment}.
     */
    @ThreadSafe
    public static class Parser extends PolymorphicJsonParser<ReviewsFragment> {
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            // The ReviewsFragment implementation is resolved per node through the named map
            // function.
            super(objectMapper, ParserConstants.REVIEWSFRAGMENT_TYPE_PARSER_MAP_FUNCTION);
        }
    }

    /**
     * Builder which lets any class that extends {@code ReviewsFragment} build its superclass elements. Once all
     * mandatory fields are set in this class, then the {@code Builder} can be passed into the
     * {@code ReviewsFragment} constructor.
     * @see ReviewsFragment
     */
    @VisibleForTesting @NotThreadSafe
    public abstract static class Builder extends Fragment.Builder {

    }

    /**
     * Captures all attributes of an {@code ReviewsFragment}.
     * @param builder passes along the attributes of an {@code ReviewsFragment} to its superclass.
     */
    protected ReviewsFragment(final Builder builder) {
        // Has no fields of its own. Fragment enforces a non-null version and wraps validUntil.
        super(builder);
    }

    /**
     * Equals implementation suitable for comparison of {@code ReviewsFragment}.
     *
     * @param that object to compare with.
     */
    @Override
    public boolean equals(final Object that) {
        // Requires a ReviewsFragment on the other side, then defers to Fragment to compare version
        // and validUntil.
        return ((that == this) || (that instanceof ReviewsFragment)) && super.equals(that);
    }

    /**
     * Hash code implementation suitable for {@code ReviewsFragment}.
     * @see #equals(Object)
     */
    @Override
    public int hashCode() {
        // Rehashes the superclass value as a single element, for example 10 becomes 41, so equal
        // objects hash alike.
        return Objects.hashCode(super.hashCode());
    }

    /**
     * Prints all attributes of an {@code ReviewsFragment}
     */
    @Override
    public String toString() {
        // Output is the type name alone. The inherited field values are not included.
        return Objects.toStringHelper(this)
                .toString();
    }
}
