// Stand-in for a class of the missing com.amazon.avod framework, written from its callers in this library.
package com.amazon.avod.util.json;

import com.amazon.org.codehaus.jackson.JsonLocation;
import com.amazon.org.codehaus.jackson.JsonNode;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Checks shared by the model parsers.
 */
public final class JsonParsingUtils {
    private JsonParsingUtils() {
    }

    public static void throwIfNotObject(@Nonnull final JsonNode node, @Nonnull final String typeName) throws JsonContractException {
        if (!node.isObject()) {
            throw new JsonContractException(typeName + " must be a JSON object but got: " + node);
        }
    }

    /**
     * Throws when a required field has no value: it was missing, JSON null, or failed to parse.
     */
    public static void throwIfAbsent(@Nullable final Object value, @Nonnull final JacksonJsonParser<?> parser,
                                     @Nonnull final String fieldName) throws JsonContractException {
        if (value == null) {
            throw new JsonContractException(missing(parser, fieldName));
        }
    }

    /**
     * As {@link #throwIfAbsent(Object, JacksonJsonParser, String)}, naming where in the input the
     * object ended.
     */
    public static void throwIfAbsent(@Nullable final Object value, @Nonnull final JacksonJsonParser<?> parser,
                                     @Nonnull final String fieldName, @Nonnull final JsonLocation location)
            throws JsonContractException {
        if (value == null) {
            throw new JsonContractException(missing(parser, fieldName) + " at " + location);
        }
    }

    private static String missing(final JacksonJsonParser<?> parser, final String fieldName) {
        return "required field " + fieldName + " is absent for " + parser.getClass().getName();
    }
}
