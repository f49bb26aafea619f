/*
 * Holds an object with one required field, items, and builds it from JSON, either from a parsed
 * JsonNode tree or from a streaming JsonParser. Both parse paths look up each incoming field name
 * in a fixed table of FieldParser callbacks, which hand the value to a shared Items.Parser and
 * store the result in a mutable Builder. Once every field is read, both paths check items and call
 * build(). The private constructor rejects a null items with NullPointerException, so no instance
 * can exist without it.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.org.codehaus.jackson.JsonNode;
import com.amazon.org.codehaus.jackson.JsonParseException;
import com.amazon.org.codehaus.jackson.JsonParser;
import com.amazon.org.codehaus.jackson.JsonToken;
import com.amazon.org.codehaus.jackson.map.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class GetItemsResponse {
    /**
     * Never null once constructed, because the constructor checks it.
     */
    public final Items items;

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        /**
         * Starts null and is written by the field callbacks; build() passes this reference to the
         * new instance.
         */
        public Items items;

        public GetItemsResponse build() {
            return new GetItemsResponse(this);
        }
    }

    private GetItemsResponse(@Nonnull Builder builder) {
        this.items = Preconditions.checkNotNull(builder.items, "Unexpected null field: items");
    }

    public boolean equals(Object obj) {
        boolean isEqual;
        if(obj == this) {
            isEqual = true;
        } else if(!(obj instanceof GetItemsResponse)) {
            isEqual = false;
        } else {
            GetItemsResponse other = (GetItemsResponse)obj;
            isEqual = Objects.equal(this.items, other.items);
        }

        return isEqual;
    }

    public int hashCode() {
        // Hashes items alone, the same single field that equals compares, so equal responses get
        // equal hash codes.
        return Objects.hashCode(this.items);
    }

    public String toString() {
        return Objects.toStringHelper(this).add("items", this.items).toString();
    }

    public static class Parser extends JacksonJsonParserBase<GetItemsResponse> {
        private final Items.Parser mItemsParser;
        /**
         * Built once in the constructor and immutable afterward, so every parse call on this
         * instance shares it; a field name not in the map is ignored.
         */
        private final ImmutableMap<String, GetItemsResponse.Parser.FieldParser> mFieldParsers;

        public Parser(@Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
            // One Items.Parser, built from the same ObjectMapper, serves every parse made through
            // this instance.
            this.mItemsParser = new Items.Parser(objectMapper);
            ImmutableMap.Builder<String, FieldParser> fieldParserBuilder = ImmutableMap.builder();
            fieldParserBuilder.put("items", new GetItemsResponse.Parser.FieldParser() {
                public final void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull GetItemsResponse.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    JsonNode fieldNode = node.get(fieldName);
                    Items fieldValue;
                    // fieldNode is present because fieldName came from this node's own field
                    // names; a JSON null stores null rather than calling the Items parser.
                    if(fieldNode.isNull()) {
                        fieldValue = null;
                    } else {
                        fieldValue = Parser.this.mItemsParser.parse(fieldNode);
                    }

                    builder.items = fieldValue;
                }

                public final void parse(@Nonnull String fieldName, @Nonnull JsonParser parser, @Nonnull GetItemsResponse.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    // Moves from the FIELD_NAME token onto the value, so the Items parser starts
                    // on that value's first token.
                    parser.nextToken();
                    Items fieldValue;
                    if(parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        fieldValue = null;
                    } else {
                        fieldValue = Parser.this.mItemsParser.parse(parser);
                    }

                    builder.items = fieldValue;
                }
            });
            this.mFieldParsers = fieldParserBuilder.build();
        }

        @Nonnull
        public GetItemsResponse parse(@Nonnull JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "GetItemsResponse");
            Builder builder = new Builder();
            Iterator<String> fieldNames = node.getFieldNames();

            while(fieldNames.hasNext()) {
                String fieldName = fieldNames.next();
                FieldParser fieldParser = this.mFieldParsers.get(fieldName);
                if(fieldParser != null) {
                    try {
                        fieldParser.parse(fieldName, node, builder);
                    } catch (JsonContractException e) {
                        DLog.exception(e, fieldName + " failed to parse when parsing GetItemsResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // Runs after all fields have been read, so items that was missing, JSON null or failed
            // to parse is seen here before build().
            JsonParsingUtils.throwIfAbsent(builder.items, this, "items");
            return builder.build();
        }

        @Nonnull
        public GetItemsResponse parse(@Nonnull JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            TraceKey trace = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "GetItemsResponse:Parse");

            GetItemsResponse result;
            try {
                // The parser must already be on this object's START_OBJECT token; the loop reads
                // from the token after it.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
                Builder builder = new Builder();

                for(JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                    if(token == JsonToken.FIELD_NAME) {
                        String fieldName = parser.getCurrentName();
                        FieldParser fieldParser = this.mFieldParsers.get(fieldName);
                        if(fieldParser == null) {
                            // Moves onto the unknown field's value and skips any nested object or
                            // array, so the next nextToken lands on a following field name;
                            // without this, {"other": {"items": ...}} would set items from the
                            // nested object.
                            parser.nextToken();
                            parser.skipChildren();
                        } else {
                            try {
                                fieldParser.parse(fieldName, parser, builder);
                            } catch (JsonContractException e) {
                                DLog.exception(e, fieldName + " failed to parse when parsing GetItemsResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                            }
                        }
                    }
                }

                JsonParsingUtils.throwIfAbsent(builder.items, this, "items", parser.getCurrentLocation());
                result = builder.build();
            } finally {
                // In finally, so the trace is ended even when parsing throws.
                Profiler.endTrace(trace);
            }

            return result;
        }

        /**
         * One method per parse path: the tree form reads the value from the enclosing node by
         * name, and the streaming form expects the parser on the FIELD_NAME token and advances it
         * onto the value itself.
         */
        private interface FieldParser {
            void parse(String fieldName, JsonNode node, Builder builder) throws IOException, JsonParseException, JsonContractException;

            void parse(String fieldName, JsonParser parser, Builder builder) throws IOException, JsonParseException, JsonContractException;
        }
    }
}
