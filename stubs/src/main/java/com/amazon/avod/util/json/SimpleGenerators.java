// Stand-in for a class of the missing com.amazon.avod framework, written from its callers in this library.
package com.amazon.avod.util.json;

import com.amazon.org.codehaus.jackson.JsonGenerator;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Generators of JSON scalars.
 */
public final class SimpleGenerators {
    private SimpleGenerators() {
    }

    /**
     * Writes a JSON string.
     */
    @ThreadSafe
    public static final class StringGenerator implements JacksonJsonGenerator<String> {
        public static final StringGenerator INSTANCE = new StringGenerator();

        private StringGenerator() {
        }

        @Override
        public void generate(@Nonnull final String value, @Nonnull final JsonGenerator generator) throws IOException {
            generator.writeString(value);
        }
    }
}
