// Stand-in for a class of the missing com.amazon.avod framework, written from its callers in this library.
package com.amazon.avod.util.json;

import com.amazon.org.codehaus.jackson.JsonNode;
import com.amazon.org.codehaus.jackson.JsonParser;
import com.amazon.org.codehaus.jackson.JsonToken;
import com.amazon.org.codehaus.jackson.node.TextNode;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Reads a JSON object as a map: each field name through the key parser, as a JSON string, and
 * each value through the value parser. One failing entry fails the whole map; of a repeated name,
 * the last value wins, as in the tree.
 *
 * @param <K> the key type.
 * @param <V> the value type.
 */
@ThreadSafe
public final class MapParser<K, V> implements JacksonJsonParser<ImmutableMap<K, V>> {
    private final JacksonJsonParser<K> mKeyParser;
    private final JacksonJsonParser<V> mValueParser;

    private MapParser(final JacksonJsonParser<K> keyParser, final JacksonJsonParser<V> valueParser) {
        mKeyParser = keyParser;
        mValueParser = valueParser;
    }

    @Nonnull
    public static <K, V> MapParser<K, V> newParser(@Nonnull final JacksonJsonParser<K> keyParser,
                                                  @Nonnull final JacksonJsonParser<V> valueParser) {
        return new MapParser<>(Preconditions.checkNotNull(keyParser, "keyParser"),
                Preconditions.checkNotNull(valueParser, "valueParser"));
    }

    @Override
    @Nonnull
    public ImmutableMap<K, V> parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
        JsonParsingUtils.throwIfNotObject(node, "map");
        final ImmutableMap.Builder<K, V> map = ImmutableMap.builder();
        for (final Iterator<Map.Entry<String, JsonNode>> fields = node.getFields(); fields.hasNext(); ) {
            final Map.Entry<String, JsonNode> field = fields.next();
            map.put(mKeyParser.parse(TextNode.valueOf(field.getKey())), mValueParser.parse(field.getValue()));
        }
        return map.build();
    }

    @Override
    @Nonnull
    public ImmutableMap<K, V> parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
        JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
        final Map<K, V> map = new LinkedHashMap<>();
        while (parser.nextToken() == JsonToken.FIELD_NAME) {
            final String fieldName = parser.getCurrentName();
            parser.nextToken();
            try {
                final V value = mValueParser.parse(parser);
                map.put(mKeyParser.parse(TextNode.valueOf(fieldName)), value);
            } catch (final JsonContractException e) {
                JsonValidator.skipRest(JsonToken.END_OBJECT, parser);
                throw e;
            }
        }
        return ImmutableMap.copyOf(map);
    }
}
