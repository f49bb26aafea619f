/*
 * Builds an immutable Filter from a JSON object with three optional fields: a text string, a
 * string-to-string parameters map and a nested Analytics object. Parser holds one FieldParser per
 * field in a name-keyed table. Its tree and streaming entry points both walk the object's fields,
 * dispatch known names into a mutable Builder, ignore the rest, and then call build(). No presence
 * check runs, so an empty object yields a Filter whose three fields are all absent.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.util.DLog;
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

/**
 * Equality and hashing cover all three Optional fields, so two filters match only when each field
 * is absent in both or holds equal values in both.
 */
public class Filter {

    public final Optional<String> text;
    public final Optional<ImmutableMap<String, String>> parameters;
    public final Optional<Analytics> analytics;

    /**
     * Null builder fields become Optional.absent(), so a field missing from the JSON and a field
     * sent as JSON null produce the same Filter.
     */
    protected Filter(@Nonnull final Builder builder) {
        this.text = Optional.fromNullable(builder.text);
        this.parameters = Optional.fromNullable(builder.parameters);
        this.analytics = Optional.fromNullable(builder.analytics);
    }

    @Override
    public boolean equals(final Object o) {
        return o == this || (o instanceof Filter
                && Objects.equal(this.text, ((Filter) o).text)
                && Objects.equal(this.parameters, ((Filter) o).parameters)
                && Objects.equal(this.analytics, ((Filter) o).analytics));
    }

    @Override
    public int hashCode() {return Objects.hashCode(text, parameters, analytics);}

    @Override
    public String toString() {return Objects.toStringHelper(this).add("text", text).add("parameters", parameters).add("analytics", analytics).toString();}

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {

        public String text;
        public ImmutableMap<String, String> parameters;
        public Analytics analytics;

        /**
         * Never rejects input, since every field may be null.
         */
        public Filter build() {return new Filter(this);}

    }

    public static class Parser extends JacksonJsonParserBase<Filter> {

    /**
     * Keys are the exact, case-sensitive JSON names "text", "parameters" and "analytics"; any
     * other name has no handler.
     */
    private final ImmutableMap<String, FieldParser> mFieldParsers;
    private final Analytics.Parser mAnalyticsParser;
    private final SimpleParsers.StringParser mStringParser;
    private final MapParser<String, String> mStringMapParser;

    public Parser(@Nonnull ObjectMapper objectMapper) {
        super(objectMapper);

        // Nested analytics objects go to their own parser, built with the same ObjectMapper.
        mAnalyticsParser = new Analytics.Parser(objectMapper);
        mStringParser = SimpleParsers.StringParser.INSTANCE;
        // Reads a JSON object whose keys and values are both parsed as strings, producing the
        // parameters map.
        mStringMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);

        ImmutableMap.Builder<String, FieldParser> mapBuilder = ImmutableMap.builder();
        mapBuilder.put("text",
                new FieldParser() {
                    @Override
                    public final void parse(
                            @Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder)
                            throws IOException, JsonParseException, JsonContractException {
                        Preconditions.checkNotNull(fieldName, "fieldName");
                        Preconditions.checkNotNull(node, "node");
                        Preconditions.checkNotNull(builder, "builder");
                        {
                            // Present because the name came from this node's field list; a JSON
                            // null is mapped to null rather than handed to the string parser.
                            final JsonNode fieldNode = node.get(fieldName);
                            builder.text =
                                    fieldNode.isNull()
                                    ? null
                                    : mStringParser.parse(fieldNode);
                        }
                    }

                    @Override
                    public final void parse(
                            @Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder)
                            throws IOException, JsonParseException, JsonContractException {
                        Preconditions.checkNotNull(fieldName, "fieldName");
                        Preconditions.checkNotNull(parser, "parser");
                        Preconditions.checkNotNull(builder, "builder");
                        // Steps from the FIELD_NAME token to its value, which is where the null
                        // check and the delegated parser expect the parser to sit.
                        parser.nextToken();
                        builder.text =
                                parser.getCurrentToken() == JsonToken.VALUE_NULL
                                ? null
                                : mStringParser.parse(parser);
                    }

                }
        );
        mapBuilder.put("parameters",
                new FieldParser() {
                    @Override
                    public final void parse(
                            @Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder)
                            throws IOException, JsonParseException, JsonContractException {
                        Preconditions.checkNotNull(fieldName, "fieldName");
                        Preconditions.checkNotNull(node, "node");
                        Preconditions.checkNotNull(builder, "builder");
                        {
                            final JsonNode fieldNode = node.get(fieldName);
                            // Assigned only after the map parser returns, so a
                            // JsonContractException thrown inside it leaves the builder field
                            // unchanged.
                            builder.parameters =
                                    fieldNode.isNull()
                                    ? null
                                    : mStringMapParser.parse(fieldNode);
                        }
                    }

                    @Override
                    public final void parse(
                            @Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder)
                            throws IOException, JsonParseException, JsonContractException {
                        Preconditions.checkNotNull(fieldName, "fieldName");
                        Preconditions.checkNotNull(parser, "parser");
                        Preconditions.checkNotNull(builder, "builder");
                        parser.nextToken();
                        builder.parameters =
                                parser.getCurrentToken() == JsonToken.VALUE_NULL
                                ? null
                                : mStringMapParser.parse(parser);
                    }

                }
        );
        mapBuilder.put("analytics",
                new FieldParser() {
                    @Override
                    public final void parse(
                            @Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder)
                            throws IOException, JsonParseException, JsonContractException {
                        Preconditions.checkNotNull(fieldName, "fieldName");
                        Preconditions.checkNotNull(node, "node");
                        Preconditions.checkNotNull(builder, "builder");
                        {
                            final JsonNode fieldNode = node.get(fieldName);
                            // A failure inside the nested Analytics parse propagates out of this
                            // handler; if it is a JsonContractException, the caller's per-field
                            // catch logs it and keeps parsing.
                            builder.analytics =
                                    fieldNode.isNull()
                                    ? null
                                    : mAnalyticsParser.parse(fieldNode);
                        }
                    }

                    @Override
                    public final void parse(
                            @Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder)
                            throws IOException, JsonParseException, JsonContractException {
                        Preconditions.checkNotNull(fieldName, "fieldName");
                        Preconditions.checkNotNull(parser, "parser");
                        Preconditions.checkNotNull(builder, "builder");
                        parser.nextToken();
                        builder.analytics =
                                parser.getCurrentToken() == JsonToken.VALUE_NULL
                                ? null
                                : mAnalyticsParser.parse(parser);
                    }

                }
        );
        mFieldParsers = mapBuilder.build();
    }

    @Override
    @Nonnull
    public Filter parse(@Nonnull JsonNode node) throws IOException, JsonContractException {
        // The input is checked to be an object before the builder is created.
        JsonParsingUtils.throwIfNotObject(node, "Filter");

        Builder builder = new Builder();

        // Iterates the node's field names; each name is looked up once, and unknown names fall
        // through without effect.
        final Iterator<String> fieldItr = node.getFieldNames();
        while (fieldItr.hasNext()) {
            final String fieldName = fieldItr.next();
            final FieldParser fieldParser = mFieldParsers.get(fieldName);
            if (fieldParser != null) {
                try {
                    fieldParser.parse(fieldName, node, builder);
                } catch (final JsonContractException e) {
                    DLog.exception(e,
                        fieldName +
                        " failed to parse when parsing Filter so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
        }

        // No required-field check: whatever fields were parsed are used as they are.
        return builder.build();
    }

    @Override
    @Nonnull
    public Filter parse(@Nonnull final JsonParser parser)
            throws IOException, JsonParseException, JsonContractException {
        // The trace is ended in finally, so it closes on both success and exception.
        final TraceKey t = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "Filter:Parse");
        try {

            // Precondition: the caller has already moved the parser onto this object's
            // START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            Builder builder = new Builder();

            // Example: for {"text":"a","x":[1,2],"analytics":null} the loop stores "a" for text,
            // skips the whole x array, then stores null for analytics. The result has text present
            // and parameters and analytics absent.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                // Only FIELD_NAME tokens start a dispatch; any other token inside the object is
                // stepped over.
                if (token != JsonToken.FIELD_NAME) continue;

                // A name repeated in the stream is dispatched each time, so the last value that
                // parses successfully wins.
                final String fieldName = parser.getCurrentName();
                final FieldParser fieldParser = mFieldParsers.get(fieldName);

                // If we don't have a field parser for this field, skip over the field
                if (fieldParser == null) {
                    // Advances to the value. skipChildren passes over a nested object or array in
                    // one step and does nothing for a scalar, which the loop's nextToken then
                    // moves past.
                    parser.nextToken();
                    parser.skipChildren();
                } else {
                    try {
                        fieldParser.parse(fieldName, parser, builder);
                    } catch (final JsonContractException e) {
                        // Logs and continues; in streaming form the field keeps any value set
                        // earlier in this object, or null.
                        DLog.exception(e,
                            fieldName +
                            " failed to parse when parsing Filter so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // Built even if every field failed or none was present.
            return builder.build();

        } finally { Profiler.endTrace(t); }
    }

    /**
     * Each handler has a tree form and a streaming form, so both entry points share one field
     * table and apply the same null-to-absent handling.
     */
    private interface FieldParser {
        void parse(final String fieldName, final JsonNode node, final Builder builder)
                   throws IOException, JsonParseException, JsonContractException;
        void parse(final String fieldName, final JsonParser parser, final Builder builder)
                   throws IOException, JsonParseException, JsonContractException;
    }

}

}
