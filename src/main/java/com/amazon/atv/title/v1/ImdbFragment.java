package com.amazon.atv.title.v1;

import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.amazon.org.codehaus.jackson.map.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Is mapped from JSON object: {@code ImdbFragment}.
 * @see ParserConstants#IMDBFRAGMENT_TYPE_PARSER_MAP_FUNCTION
 */
public abstract class ImdbFragment extends Fragment {
    /**
     * This parser will attempt to detect the correct implementation of {@code ImdbFragment}.
     */
    @ThreadSafe
    public static class Parser extends PolymorphicJsonParser<ImdbFragment> {
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            // The ImdbFragment implementation is resolved per node through the named map function.
            super(objectMapper, ParserConstants.IMDBFRAGMENT_TYPE_PARSER_MAP_FUNCTION);
        }
    }

    /**
     * Builder which lets any class that extends {@code ImdbFragment} build its superclass elements. Once all
     * mandatory fields are set in this class, then the {@code Builder} can be passed into the
     * {@code ImdbFragment} constructor.
     * @see ImdbFragment
     */
    @VisibleForTesting @NotThreadSafe
    public abstract static class Builder extends Fragment.Builder {

    }

    /**
     * Captures all attributes of an {@code ImdbFragment}.
     * @param builder passes along the attributes of an {@code ImdbFragment} to its superclass.
     */
    protected ImdbFragment(final Builder builder) {
        // Adds nothing to Fragment. Version is still required and validUntil is still optional.
        super(builder);
    }

    /**
     * Equals implementation suitable for comparison of {@code ImdbFragment}.
     *
     * @param that object to compare with.
     */
    @Override
    public boolean equals(final Object that) {
        // The type check rejects other Fragment subtypes before the shared fields in Fragment are
        // compared.
        return ((that == this) || (that instanceof ImdbFragment)) && super.equals(that);
    }

    /**
     * Hash code implementation suitable for {@code ImdbFragment}.
     * @see #equals(Object)
     */
    @Override
    public int hashCode() {
        // Hashes the superclass hash as one element, giving 31 + h, which stays consistent with
        // equals.
        return Objects.hashCode(super.hashCode());
    }

    /**
     * Prints all attributes of an {@code ImdbFragment}
     */
    @Override
    public String toString() {
        // Prints only the type name. The inherited fields are left out.
        return Objects.toStringHelper(this)
                .toString();
    }
}
