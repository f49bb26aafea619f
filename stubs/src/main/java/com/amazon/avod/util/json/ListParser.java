// Stand-in for a class of the missing com.amazon.avod framework, written from its callers in this library.
package com.amazon.avod.util.json;

import com.amazon.org.codehaus.jackson.JsonNode;
import com.amazon.org.codehaus.jackson.JsonParser;
import com.amazon.org.codehaus.jackson.JsonToken;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Reads a JSON array, each element through the element parser. One failing element fails the
 * whole list.
 *
 * @param <T> the element type.
 */
@ThreadSafe
public final class ListParser<T> implements JacksonJsonParser<ImmutableList<T>> {
    private final JacksonJsonParser<T> mElementParser;

    private ListParser(final JacksonJsonParser<T> elementParser) {
        mElementParser = elementParser;
    }

    @Nonnull
    public static <T> ListParser<T> newParser(@Nonnull final JacksonJsonParser<T> elementParser) {
        return new ListParser<>(Preconditions.checkNotNull(elementParser, "elementParser"));
    }

    @Override
    @Nonnull
    public ImmutableList<T> parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
        if (!node.isArray()) {
            throw new JsonContractException("expected a JSON array but got: " + node);
        }
        final ImmutableList.Builder<T> list = ImmutableList.builder();
        for (final JsonNode element : node) {
            list.add(mElementParser.parse(element));
        }
        return list.build();
    }

    @Override
    @Nonnull
    public ImmutableList<T> parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
        JsonValidator.checkEqual(JsonToken.START_ARRAY, parser.getCurrentToken(), parser);
        final ImmutableList.Builder<T> list = ImmutableList.builder();
        for (JsonToken token = parser.nextToken(); token != JsonToken.END_ARRAY; token = parser.nextToken()) {
            try {
                list.add(mElementParser.parse(parser));
            } catch (final JsonContractException e) {
                JsonValidator.skipRest(JsonToken.END_ARRAY, parser);
                throw e;
            }
        }
        return list.build();
    }
}
