// Stand-in for a class of the missing com.amazon.avod framework, written from its callers in this library.
package com.amazon.avod.util.json;

import com.amazon.org.codehaus.jackson.JsonNode;
import com.amazon.org.codehaus.jackson.JsonParseException;
import com.amazon.org.codehaus.jackson.JsonParser;
import com.amazon.org.codehaus.jackson.map.ObjectMapper;
import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Parses a value of a polymorphic type with the parser that its map function chooses for it. The
 * streaming form reads the value as a tree first, since the choice needs its fields.
 *
 * @param <T> the base type parsed.
 */
@ThreadSafe
public class PolymorphicJsonParser<T> extends JacksonJsonParserBase<T> {
    private final ParserMapFunction<T> mParserMapFunction;

    public PolymorphicJsonParser(@Nonnull final ObjectMapper objectMapper, @Nonnull final ParserMapFunction<T> parserMapFunction) {
        super(objectMapper);
        mParserMapFunction = Preconditions.checkNotNull(parserMapFunction, "parserMapFunction");
    }

    @Override
    @Nonnull
    public T parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
        return mParserMapFunction.apply(mObjectMapper, node).parse(node);
    }

    @Override
    @Nonnull
    public T parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
        return parse(mObjectMapper.readTree(parser));
    }
}
