// Stand-in for a class of the missing com.amazon.avod framework, written from its callers in this library.
package com.amazon.avod.util.json;

import com.amazon.org.codehaus.jackson.map.ObjectMapper;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Base of the model parsers: holds the ObjectMapper they were made with.
 *
 * @param <T> the type parsed.
 */
public abstract class JacksonJsonParserBase<T> implements JacksonJsonParser<T> {
    protected final ObjectMapper mObjectMapper;

    protected JacksonJsonParserBase(@Nonnull final ObjectMapper objectMapper) {
        mObjectMapper = Preconditions.checkNotNull(objectMapper, "objectMapper");
    }
}
