// Stand-in for a class of the missing com.amazon.avod framework, written from its callers in this library.
package com.amazon.avod.util.json;

import com.amazon.org.codehaus.jackson.JsonGenerator;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Writes one value of type T as JSON.
 *
 * @param <T> the type written.
 */
public interface JacksonJsonGenerator<T> {
    void generate(@Nonnull T value, @Nonnull JsonGenerator generator) throws IOException;
}
