package com.amazon.atv.title.v1;

import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.amazon.org.codehaus.jackson.map.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Is mapped from JSON object: {@code AccessibilityFragment}.
 * @see ParserConstants#ACCESSIBILITYFRAGMENT_TYPE_PARSER_MAP_FUNCTION
 */
public abstract class AccessibilityFragment extends Fragment {
    /**
     * This parser will attempt to detect the correct implementation of {@code AccessibilityFragment}.
     */
    @ThreadSafe
    public static class Parser extends PolymorphicJsonParser<AccessibilityFragment> {
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            // Which implementation of AccessibilityFragment is built is decided per node by the
            // named map function.
            super(objectMapper, ParserConstants.ACCESSIBILITYFRAGMENT_TYPE_PARSER_MAP_FUNCTION);
        }
    }

    /**
     * Builder which lets any class that extends {@code AccessibilityFragment} build its superclass elements. Once all
     * mandatory fields are set in this class, then the {@code Builder} can be passed into the
     * {@code AccessibilityFragment} constructor.
     * @see AccessibilityFragment
     */
    @VisibleForTesting @NotThreadSafe
    public abstract static class Builder extends Fragment.Builder {

    }

    /**
     * Captures all attributes of an {@code AccessibilityFragment}.
     * @param builder passes along the attributes of an {@code AccessibilityFragment} to its superclass.
     */
    protected AccessibilityFragment(final Builder builder) {
        // Has no fields of its own. All state is version and validUntil, held in Fragment.
        super(builder);
    }

    /**
     * Equals implementation suitable for comparison of {@code AccessibilityFragment}.
     *
     * @param that object to compare with.
     */
    @Override
    public boolean equals(final Object that) {
        // The instanceof check makes this unequal to other Fragment subtypes even when version and
        // validUntil match. super.equals then compares those two fields.
        return ((that == this) || (that instanceof AccessibilityFragment)) && super.equals(that);
    }

    /**
     * Hash code implementation suitable for {@code AccessibilityFragment}.
     * @see #equals(Object)
     */
    @Override
    public int hashCode() {
        // Wraps the superclass hash in a one-element hash. For example, 5 becomes 31 + 5 = 36.
        // Equal objects still hash alike.
        return Objects.hashCode(super.hashCode());
    }

    /**
     * Prints all attributes of an {@code AccessibilityFragment}
     */
    @Override
    public String toString() {
        // Prints only the class name. The version and validUntil values are not shown.
        return Objects.toStringHelper(this)
                .toString();
    }
}
