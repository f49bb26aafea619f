/*
 * Describes a filter that holds a list of nested filters, and parses it from JSON either as an
 * already-read tree or as a stream of tokens. Both parse paths feed a mutable Builder, through one
 * table of per-field handlers keyed by JSON field name. Build then freezes the builder into an
 * immutable MultiFilter. Each handler turns JSON null into a null builder field. A handler that
 * breaks its field's contract is logged and skipped, so one bad field never aborts the whole
 * object.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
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
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Value type. It adds only the nested filter list to what Filter carries, and takes part in
 * equality through both its own list and the state compared by the superclass.
 */
public class MultiFilter extends Filter {

    /** The filters contained in this filter. */
    @Nonnull
    public final Optional<ImmutableList<Filter>> filters;

    private MultiFilter(@Nonnull final Builder builder) {
        super(builder);
        // A builder whose list was never set, or was set from JSON null, yields Optional.absent().
        // An empty JSON array yields a present but empty list.
        filters = Optional.fromNullable(builder.filters);
    }

    @Override
    public boolean equals(final Object object) {
        // Identity short-cut. The instanceof check below also makes a null argument return false.
        if (object == this) {
            return true;
        }
        if (!(object instanceof MultiFilter)) {
            return false;
        }

        final MultiFilter other = (MultiFilter) object;
        // Both halves must match: the superclass comparison and the nested filter lists. Two
        // MultiFilters with equal lists but different inherited state are not equal.
        return super.equals(object)
               && Objects.equal(filters, other.filters);
    }

    @Override
    public int hashCode() {
        // The superclass hash is mixed with the filter list, so that objects equal under equals
        // above also share a hash code.
        return Objects.hashCode(super.hashCode(),
                                filters);
    }

    @Override
    @Nonnull
    public String toString() {
        // Only the nested filter list is printed. The inherited fields are not part of this
        // string.
        return Objects.toStringHelper(this)
                        .add("filters", filters)
                        .toString();
    }

    /**
     * Mutable and meant for a single thread. The inherited setters are filled field by field by
     * the parser below, and build may then be called once all wanted fields are set.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends Filter.Builder {
        /**
         * Left null unless a "filters" field with a non-null value was parsed. The constructor
         * maps null to absent.
         */
        public ImmutableList<Filter> filters;

        @Override
        @Nonnull
        public MultiFilter build() {
            // The builder is read in the constructor and never kept, so later changes to it do not
            // touch the built object.
            return new MultiFilter(this);
        }
    }
    /**
     * One parser instance can be reused across documents. All of its sub-parsers and the field
     * table are built once in the constructor and never changed afterwards.
     */
    public static class Parser extends JacksonJsonParserBase<MultiFilter> {
        private final Analytics.Parser mAnalyticsParser;
        private final SimpleParsers.StringParser mStringParser;
        private final ListParser<Filter> mFilterListParser;
        private final MapParser<String, String> mStringMapParser;

        private final ImmutableMap<String, FieldParser> mFieldParsers;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mAnalyticsParser = new Analytics.Parser(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            // Each element of a "filters" array is parsed with the plain Filter parser, so nested
            // entries come back typed as Filter.
            mFilterListParser = ListParser.newParser(new Filter.Parser(objectMapper));
            // Both keys and values of "parameters" are parsed as strings. A non-string value fails
            // that field alone.
            mStringMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);

            // Maps each JSON field name this class accepts to its handler. Field names missing
            // from this table are ignored by both parse methods.
            final ImmutableMap.Builder<String, FieldParser> fieldParserBuilder = ImmutableMap.builder();
            fieldParserBuilder.put("text", new FieldParser() {

                @Override
                public final void parse(
                        @Nonnull final String fieldName,
                        @Nonnull final JsonNode node,
                        @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    // The name comes from this same node's own field list, so the lookup finds a
                    // node. An explicit JSON null shows up here as a null node, which isNull
                    // detects.
                    final JsonNode subNode = node.get(fieldName);
                    final String value;
                    if (subNode.isNull()) {
                        value = null;
                    } else {
                        value = mStringParser.parse(subNode);
                    }
                    // A later call for the same field name overwrites the earlier value. With a
                    // streaming input that repeats a key, the last occurrence wins.
                    builder.text = value;
                }

                @Override
                public final void parse(
                        @Nonnull final String fieldName,
                        @Nonnull final JsonParser parser,
                        @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    // Advance to the field's value.
                    parser.nextToken();

                    final String value;
                    // After the nextToken above, the current token is the value itself. A JSON
                    // null is taken as null, so the string parser is never handed a null token.
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        value = null;
                    } else {
                        value = mStringParser.parse(parser);
                    }
                    builder.text = value;
                }
            });

            // Same null handling as "text", but the value must be a JSON object of string to
            // string. It is stored as an immutable map on the inherited builder field.
            fieldParserBuilder.put("parameters", new FieldParser() {
                @Override
                public final void parse(
                        @Nonnull final String fieldName,
                        @Nonnull final JsonNode node,
                        @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode subNode = node.get(fieldName);
                    final ImmutableMap<String, String> value;
                    // A JSON null leaves the map null rather than empty, so an empty object and
                    // null stay distinct.
                    if (subNode.isNull()) {
                        value = null;
                    } else {
                        value = mStringMapParser.parse(subNode);
                    }
                    builder.parameters = value;
                }

                @Override
                public final void parse(
                        @Nonnull final String fieldName,
                        @Nonnull final JsonParser parser,
                        @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    // Advance to the field's value.
                    parser.nextToken();

                    final ImmutableMap<String, String> value;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        value = null;
                    } else {
                        // The map parser is expected to consume the whole object. It should leave
                        // its closing token current, so the outer loop's nextToken lands on the
                        // next field name.
                        value = mStringMapParser.parse(parser);
                    }
                    builder.parameters = value;
                }
            });

            // The value is delegated to the analytics parser, whose result is stored on the
            // inherited builder field. A JSON null leaves it null.
            fieldParserBuilder.put("analytics", new FieldParser() {
                @Override
                public final void parse(
                        @Nonnull final String fieldName,
                        @Nonnull final JsonNode node,
                        @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode subNode = node.get(fieldName);
                    final Analytics value;
                    if (subNode.isNull()) {
                        value = null;
                    } else {
                        value = mAnalyticsParser.parse(subNode);
                    }
                    builder.analytics = value;
                }

                @Override
                public final void parse(
                        @Nonnull final String fieldName,
                        @Nonnull final JsonParser parser,
                        @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    // Advance to the field's value.
                    parser.nextToken();

                    final Analytics value;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        value = null;
                    } else {
                        value = mAnalyticsParser.parse(parser);
                    }
                    builder.analytics = value;
                }
            });

            // The only field stored on this class's own builder. Each array element goes through
            // the Filter parser.
            fieldParserBuilder.put("filters", new FieldParser() {
                @Override
                public final void parse(
                        @Nonnull final String fieldName,
                        @Nonnull final JsonNode node,
                        @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode subNode = node.get(fieldName);
                    final ImmutableList<Filter> value;
                    if (subNode.isNull()) {
                        value = null;
                    } else {
                        // Example: {"filters":[]} gives an empty list, which becomes a present
                        // empty Optional. {"filters":null} gives null, which becomes absent.
                        value = mFilterListParser.parse(subNode);
                    }
                    builder.filters = value;
                }

                @Override
                public final void parse(
                        @Nonnull final String fieldName,
                        @Nonnull final JsonParser parser,
                        @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    // Advance to the field's value.
                    parser.nextToken();

                    final ImmutableList<Filter> value;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        value = null;
                    } else {
                        // Like the other streaming handlers, this must leave the array's closing
                        // token current for the outer loop to stay aligned.
                        value = mFilterListParser.parse(parser);
                    }
                    builder.filters = value;
                }
            });

            // Immutable from here on, so lookups during parsing need no locking.
            mFieldParsers = fieldParserBuilder.build();
        }

        @Override
        @Nonnull
        public MultiFilter parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Rejects anything other than a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "MultiFilter");
            final Builder builder = new Builder();
            // Walks the node's own field names in the order the node yields them. Fields with no
            // entry in the table are ignored.
            for (final Iterator<String> fieldNames = node.getFieldNames(); fieldNames.hasNext();) {
                final String fieldName = fieldNames.next();
                final FieldParser fieldParser = mFieldParsers.get(fieldName);
                if (fieldParser != null) {
                    try {
                        // IOException and JsonParseException are not caught here, so they abort
                        // the whole parse. Only contract failures are absorbed per field.
                        fieldParser.parse(fieldName, node, builder);
                    } catch (final JsonContractException e) {
                        // The failed field keeps whatever the builder already held, which is null
                        // for a fresh builder. Parsing then carries on with the next field.
                        DLog.exception(e, fieldName + " failed to parse when parsing "
                                + "MultiFilter so we may drop this from the response (if field "
                                + "was required). Will try to continue parsing.");
                    }
                }
            }
            // Builds even if every field failed or the object was empty. The result then has
            // absent filters and null inherited fields.
            return builder.build();

        }

        @Override
        @Nonnull
        public MultiFilter parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // The trace is closed in the finally block below, so it ends whether parsing returns
            // or throws.
            final TraceKey profilerTraceKey = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "MultiFilter:Parse");
            try {
                // The caller must have positioned the parser on the object's opening brace. Any
                // other current token is rejected.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

                final MultiFilter.Builder builder =  new MultiFilter.Builder();
                // Move past the START_OBJECT token
                JsonToken currentToken = parser.nextToken();

                // Loops until the token that ends this object. Each pass starts on a field name,
                // and every value is consumed in full before the next nextToken.
                while (JsonValidator.isInsideObject(currentToken)) {
                    if (currentToken == JsonToken.FIELD_NAME) {

                        // Example: {"text":"a","x":[1,2],"filters":null}. Here "text" is stored,
                        // "x" is skipped whole, and "filters" leaves the list null, so the result
                        // has absent filters.
                        final String fieldName = parser.getCurrentName();
                        final FieldParser fieldParser = mFieldParsers.get(fieldName);
                        if (fieldParser == null) {
                            // Skip the associated value
                            parser.nextToken();
                            // For an array or object value, skipChildren moves to its matching end
                            // token. For a scalar it stays put. Either way the next loop step
                            // reaches the following field name.
                            parser.skipChildren();
                        } else {
                            // The handler itself calls nextToken to reach the value. So no advance
                            // happens here before the call.
                            try {
                                fieldParser.parse(fieldName, parser, builder);
                            } catch (final JsonContractException e) {
                                // The field is left unset and parsing goes on. The stream position
                                // after the failure is whatever the sub-parser reached.
                                DLog.exception(e, fieldName + " failed to parse when parsing "
                                        + "MultiFilter so we may drop this from the response (if field "
                                        + "was required). Will try to continue parsing.");
                            }
                        }
                    }
                    // Advance on the loop
                    currentToken = parser.nextToken();
                }

                // The returned object reflects every field that parsed. Failed or unknown fields
                // contribute nothing.
                return builder.build();
            } finally {
                Profiler.endTrace(profilerTraceKey);
            }
        }

        /**
         * Each handler gives two matching routes, one over a parsed tree and one over a token
         * stream. Both must store the same value on the builder for the same input, so the two
         * parse methods agree.
         */
        private interface FieldParser {

            /**
             * Parses a specific field from the provided node.
             *
             * @param fieldName
             *  The name of the field to parse.
             * @param node
             *  The root node which contains the data to be parsed.
             * @param builder
             *  The builder for the object that field information is being added to.
             * @throws JsonContractException
             *  Thrown if the field contract is not honored
             */
            void parse(
                    @Nonnull final String fieldName,
                    @Nonnull final JsonNode node,
                    @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException;

            /**
             * Parses a specific field from the provided parser.
             *
             * @param fieldName
             *  The name of the field to parse.
             * @param parser
             *  The root parser which contains the data to be parsed.
             * @param builder
             *  The builder for the object that field information is being added to.
             * @throws JsonContractException
             *  Thrown if the field contract is not honored
             */
            void parse(
                    @Nonnull final String fieldName,
                    @Nonnull final JsonParser parser,
                    @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException;
        }
    }
}
