package com.amazon.atv.title.v1;

import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.amazon.org.codehaus.jackson.map.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Is mapped from JSON object: {@code CatalogFragment}.
 * @see ParserConstants#CATALOGFRAGMENT_TYPE_PARSER_MAP_FUNCTION
 */
public abstract class CatalogFragment extends Fragment {
    /**
     * This parser will attempt to detect the correct implementation of {@code CatalogFragment}.
     */
    @ThreadSafe
    public static class Parser extends PolymorphicJsonParser<CatalogFragment> {
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            // The concrete CatalogFragment type is chosen per node by the named map function.
            super(objectMapper, ParserConstants.CATALOGFRAGMENT_TYPE_PARSER_MAP_FUNCTION);
        }
    }

    /**
     * Builder which lets any class that extends {@code CatalogFragment} build its superclass elements. Once all
     * mandatory fields are set in this class, then the {@code Builder} can be passed into the
     * {@code CatalogFragment} constructor.
     * @see CatalogFragment
     */
    @VisibleForTesting @NotThreadSafe
    public abstract static class Builder extends Fragment.Builder {

    }

    /**
     * Captures all attributes of an {@code CatalogFragment}.
     * @param builder passes along the attributes of an {@code CatalogFragment} to its superclass.
     */
    protected CatalogFragment(final Builder builder) {
        // Adds no fields. Version and validUntil are checked and stored by Fragment.
        super(builder);
    }

    /**
     * Equals implementation suitable for comparison of {@code CatalogFragment}.
     *
     * @param that object to compare with.
     */
    @Override
    public boolean equals(final Object that) {
        // A non-CatalogFragment is never equal, even if it has the same version and validUntil.
        // Matching objects are then compared field by field in Fragment.
        return ((that == this) || (that instanceof CatalogFragment)) && super.equals(that);
    }

    /**
     * Hash code implementation suitable for {@code CatalogFragment}.
     * @see #equals(Object)
     */
    @Override
    public int hashCode() {
        // Rehashes the superclass hash as a single element, 31 + h, so equality and hashing stay
        // consistent.
        return Objects.hashCode(super.hashCode());
    }

    /**
     * Prints all attributes of an {@code CatalogFragment}
     */
    @Override
    public String toString() {
        // Output names the type only. The inherited fields are left out of the text.
        return Objects.toStringHelper(this)
                .toString();
    }
}
