// Stand-in for a class of the missing com.amazon.avod framework, written from its callers in this library.
package com.amazon.avod.util.json;

import com.amazon.org.codehaus.jackson.JsonParser;
import com.amazon.org.codehaus.jackson.JsonToken;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Token checks for the streaming parsers.
 */
public final class JsonValidator {
    private JsonValidator() {
    }

    /**
     * Throws when the parser is not on the expected token, after skipping the object or array it
     * is on, so the caller stays in step.
     */
    public static void checkEqual(@Nonnull final JsonToken expected, @Nullable final JsonToken actual,
                                  @Nonnull final JsonParser parser) throws IOException, JsonContractException {
        if (expected != actual) {
            parser.skipChildren();
            throw new JsonContractException("expected " + expected + " but got " + actual + " at " + parser.getCurrentLocation());
        }
    }

    /**
     * @return false on the end of the object and on the end of input.
     */
    public static boolean isInsideObject(@Nullable final JsonToken token) {
        return token != null && token != JsonToken.END_OBJECT;
    }

    /**
     * Moves the parser, inside an array or object, onto that array's or object's end token.
     */
    static void skipRest(@Nonnull final JsonToken end, @Nonnull final JsonParser parser) throws IOException {
        while (parser.nextToken() != end) {
            parser.skipChildren();
        }
    }
}
