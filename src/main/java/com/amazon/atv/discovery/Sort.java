/*
 * Holds a sort description with three optional parts (an order, a text and a string-to-string
 * parameter map) and builds it from JSON. The nested Parser reads either a Jackson tree node or a
 * streaming parser that is positioned on an object's opening token. It looks each field name up in
 * a fixed table of per-field handlers, and each handler writes its value into a mutable Builder.
 * Builder.build then copies those nullable fields into the immutable Sort, where each null becomes
 * an absent Optional; unknown fields are ignored, and a field that fails its contract check is
 * logged and left unset.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.org.codehaus.jackson.JsonNode;
import com.amazon.org.codehaus.jackson.JsonParseException;
import com.amazon.org.codehaus.jackson.JsonParser;
import com.amazon.org.codehaus.jackson.JsonToken;
import com.amazon.org.codehaus.jackson.map.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class Sort {
    public final Optional<SortOrder> order;
    public final Optional<String> text;
    public final Optional<ImmutableMap<String, String>> parameters;

    /**
     * Every field goes through Optional.fromNullable, so a field never set on the builder, or set
     * from a JSON null, becomes Optional.absent() instead of causing an error. This constructor
     * therefore accepts any builder state.
     */
    private Sort(final Builder builder) {
        this.order = Optional.fromNullable(builder.order);
        this.text = Optional.fromNullable(builder.text);
        this.parameters = Optional.fromNullable(builder.parameters);
    }

    /**
     * Equality and hashing both compare the three Optional wrappers. Two instances built from the
     * same values, including the same absent fields, are equal and hash alike.
     */
    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Sort)) {
            return false;
        }
        final Sort casted = (Sort)other;
        return Objects.equal(this.order, casted.order) && Objects.equal(this.text, casted.text) && Objects.equal(this.parameters, casted.parameters);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.order, this.text, this.parameters);
    }

    @Override
    @Nonnull
    public String toString() {
        return Objects.toStringHelper(this).add("order", this.order).add("text", this.text).add("parameters", this.parameters).toString();
    }

    /**
     * Mutable staging area that the parser handlers fill one field at a time. Its fields start
     * null and stay null for anything the JSON did not supply. Each build call snapshots the
     * current field values into a new Sort, so a builder can be changed and built again.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public SortOrder order;
        public String text;
        public ImmutableMap<String, String> parameters;

        public Sort build() {
            return new Sort(this);
        }
    }

    /**
     * Both parse methods create a fresh Builder on each call. They share only the read-only
     * handler table and value parsers that the constructor builds.
     */
    public static class Parser extends JacksonJsonParserBase<Sort> {
        @Nonnull
        private final SimpleParsers.StringParser mStringParser;
        @Nonnull
        private final EnumParser<SortOrder> mSortOrderParser;
        @Nonnull
        private final MapParser<String,String> mStringMapParser;
        /**
         * Maps each JSON field name the parser recognizes to the handler that reads its value;
         * names missing from this table are ignored.
         */
        @Nonnull
        private final ImmutableMap<String, FieldParser> mFieldParsers;
        
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mSortOrderParser = EnumParser.newParser(SortOrder.class);
            mStringMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);

            // Each handler has a tree form and a streaming form. Both store null in the builder
            // for a JSON null and hand any other value to the matching value parser, whose
            // exceptions propagate to the calling loop.
            final ImmutableMap.Builder<String, FieldParser> fieldParserBuilder = ImmutableMap.builder();
            fieldParserBuilder.put("order", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    // fieldName came from this node's own field names, so get returns a node here
                    // (possibly a JSON null node) and not a Java null.
                    final JsonNode valueNode = node.get(fieldName);
                    final SortOrder value;
                    if (valueNode.isNull()) {
                        value = null;
                    } else {
                        value = mSortOrderParser.parse(valueNode);
                    }
                    builder.order = value;
                }
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    // The caller leaves the parser on the FIELD_NAME token, so this step moves it
                    // onto the value; the null check and the value parser must see the value
                    // itself.
                    parser.nextToken();
                    final SortOrder value;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        value = null;
                    } else {
                        value = mSortOrderParser.parse(parser);
                    }
                    builder.order = value;
                }
            });
            fieldParserBuilder.put("text", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode valueNode = node.get(fieldName);
                    final String value;
                    if (valueNode.isNull()) {
                        value = null;
                    } else {
                        value = mStringParser.parse(valueNode);
                    }
                    builder.text = value;
                }
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    final String value;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        value = null;
                    } else {
                        value = mStringParser.parse(parser);
                    }
                    builder.text = value;
                }
            });
            fieldParserBuilder.put("parameters", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode valueNode = node.get(fieldName);
                    final ImmutableMap<String, String> value;
                    if (valueNode.isNull()) {
                        value = null;
                    } else {
                        value = mStringMapParser.parse(valueNode);
                    }
                    builder.parameters = value;
                }
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    final ImmutableMap<String, String> value;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        value = null;
                    } else {
                        value = mStringMapParser.parse(parser);
                    }
                    builder.parameters = value;
                }
            });

            // The table is immutable once built, so one Parser can serve many parse calls.
            mFieldParsers = fieldParserBuilder.build();
        }

        @Nonnull
        @Override
        public Sort parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Anything other than a JSON object is rejected before a builder is created.
            JsonParsingUtils.throwIfNotObject(node, "Sort");
            final Builder builder = new Builder();
            // Fields are visited in the node's own order. A name with no handler is skipped
            // without error.
            for (final Iterator<String> fieldNames = node.getFieldNames(); fieldNames.hasNext(); ) {
                final String fieldName = fieldNames.next();
                final FieldParser fieldParser = mFieldParsers.get(fieldName);
                if (fieldParser != null) {
                    try {
                        fieldParser.parse(fieldName, node, builder);
                    }
                    catch (final JsonContractException jce) {
                        DLog.exception(jce, fieldName + " failed to parse when parsing Sort so we may drop this from the response " + "(if field was required). Will try to continue parsing.");
                    }
                }
            }
            // This never fails on missing fields, since all three are optional. For example,
            // {"order": null, "text": "A-Z"} yields an absent order, text "A-Z" and absent
            // parameters.
            return builder.build();
        }

        @Nonnull
        @Override
        public Sort parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // The trace opens before any parsing and closes in the finally block, so it ends even
            // when validation or a field handler throws.
            final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "Sort:Parse");
            try {
                // checkEqual compares the current token with START_OBJECT. The caller must
                // therefore have advanced the parser onto the object's opening token before
                // calling.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
                final Builder builder = new Builder();
                // Each iteration reads one token. Handlers and the skip branch consume a field's
                // whole value, so the next token read here is either the next FIELD_NAME or the
                // token that ends the object, which stops the loop.
                for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                    if (token == JsonToken.FIELD_NAME) {
                        final String fieldName = parser.getCurrentName();
                        final FieldParser fieldParser = mFieldParsers.get(fieldName);
                        // For an unknown field, nextToken moves onto its value and skipChildren
                        // jumps past a nested object or array; a scalar value is a single token,
                        // so nothing more is skipped. Example: in {"x":[1,2],"text":"t"}, the
                        // array under x is skipped and the next token read is the FIELD_NAME text.
                        if (fieldParser == null) {
                            parser.nextToken();
                            parser.skipChildren();
                        }
                        else {
                            try {
                                fieldParser.parse(fieldName, parser, builder);
                            }
                            catch (final JsonContractException jce) {
                                DLog.exception(jce, fieldName + " failed to parse when parsing Sort so we may drop this from the response " + "(if field was required). Will try to continue parsing.");
                            }
                        }
                    }
                }
                return builder.build();
            }
            finally {
                Profiler.endTrace(traceKey);
            }
        }

        /**
         * The two methods mirror the two Parser.parse entry points. The tree form reads the value
         * from the enclosing object node by name, while the streaming form expects the parser
         * still on the field name token.
         */
        private interface FieldParser {
            void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException;

            void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException;
        }
    }
}
