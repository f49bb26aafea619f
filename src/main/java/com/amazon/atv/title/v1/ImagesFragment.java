package com.amazon.atv.title.v1;

import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.amazon.org.codehaus.jackson.map.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Is mapped from JSON object: {@code ImagesFragment}.
 * @see ParserConstants#IMAGESFRAGMENT_TYPE_PARSER_MAP_FUNCTION
 */
public abstract class ImagesFragment extends Fragment {
    /**
     * This parser will attempt to detect the correct implementation of {@code ImagesFragment}.
     */
    @ThreadSafe
    public static class Parser extends PolymorphicJsonParser<ImagesFragment> {
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            // The ImagesFragment implementation is resolved per node through the named map
            // function.
            super(objectMapper, ParserConstants.IMAGESFRAGMENT_TYPE_PARSER_MAP_FUNCTION);
        }
    }

    /**
     * Builder which lets any class that extends {@code ImagesFragment} build its superclass elements. Once all
     * mandatory fields are set in this class, then the {@code Builder} can be passed into the
     * {@code ImagesFragment} constructor.
     * @see ImagesFragment
     */
    @VisibleForTesting @NotThreadSafe
    public abstract static class Builder extends Fragment.Builder {

    }

    /**
     * Captures all attributes of an {@code ImagesFragment}.
     * @param builder passes along the attributes of an {@code ImagesFragment} to its superclass.
     */
    protected ImagesFragment(final Builder builder) {
        // No fields of its own. A missing version in the builder fails in Fragment's constructor.
        super(builder);
    }

    /**
     * Equals implementation suitable for comparison of {@code ImagesFragment}.
     *
     * @param that object to compare with.
     */
    @Override
    public boolean equals(final Object that) {
        // Other Fragment subtypes never compare equal to this one. Field equality for version and
        // validUntil comes from Fragment.
        return ((that == this) || (that instanceof ImagesFragment)) && super.equals(that);
    }

    /**
     * Hash code implementation suitable for {@code ImagesFragment}.
     * @see #equals(Object)
     */
    @Override
    public int hashCode() {
        // Wraps super.hashCode() as a one-element hash. For example, h = 0 gives 31.
        return Objects.hashCode(super.hashCode());
    }

    /**
     * Prints all attributes of an {@code ImagesFragment}
     */
    @Override
    public String toString() {
        // Shows just the type name. Version and validUntil are not printed.
        return Objects.toStringHelper(this)
                .toString();
    }
}
