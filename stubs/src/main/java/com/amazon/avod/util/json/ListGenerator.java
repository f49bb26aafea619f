// Stand-in for a class of the missing com.amazon.avod framework, written from its callers in this library.
package com.amazon.avod.util.json;

import com.amazon.org.codehaus.jackson.JsonGenerator;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Writes a list as a JSON array, each element through the element generator.
 *
 * @param <T> the element type.
 */
@ThreadSafe
public final class ListGenerator<T> implements JacksonJsonGenerator<List<T>> {
    private final JacksonJsonGenerator<T> mElementGenerator;

    private ListGenerator(final JacksonJsonGenerator<T> elementGenerator) {
        mElementGenerator = elementGenerator;
    }

    @Nonnull
    public static <T> ListGenerator<T> newGenerator(@Nonnull final JacksonJsonGenerator<T> elementGenerator) {
        return new ListGenerator<>(Preconditions.checkNotNull(elementGenerator, "elementGenerator"));
    }

    @Override
    public void generate(@Nonnull final List<T> value, @Nonnull final JsonGenerator generator) throws IOException {
        generator.writeStartArray();
        for (final T element : value) {
            mElementGenerator.generate(element, generator);
        }
        generator.writeEndArray();
    }
}
