// Stand-in for a class of the missing com.amazon.avod framework, written from its callers in this library.
package com.amazon.avod.util.json;

import com.amazon.org.codehaus.jackson.JsonNode;
import com.amazon.org.codehaus.jackson.JsonParseException;
import com.amazon.org.codehaus.jackson.JsonParser;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Reads one value of type T, either from a tree or from a token stream. The streaming form starts
 * on the value's first token and returns on its last one, never past it. When it fails on an
 * object or array, it skips the rest of that value before it throws, so the caller stays in step.
 *
 * @param <T> the type parsed.
 */
public interface JacksonJsonParser<T> {
    @Nonnull
    T parse(@Nonnull JsonNode node) throws IOException, JsonContractException;

    @Nonnull
    T parse(@Nonnull JsonParser parser) throws IOException, JsonParseException, JsonContractException;
}
