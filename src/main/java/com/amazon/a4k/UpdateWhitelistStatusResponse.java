/*
 * Models a JSON response that has two independent optional maps keyed by string, results mapping
 * to Boolean and reasons mapping to String, and parses it from either a Jackson tree node or a
 * streaming JsonParser. The Parser keeps a table of one FieldParser per JSON field name; both
 * entry points walk the object, send each known field to its FieldParser, which writes into a
 * fresh Builder, and then build the immutable response. A failure in one field is logged and
 * leaves only that field absent, so for example {"results": {"a": true}, "reasons": 5} still
 * yields results present as {a=true} with reasons absent, provided the map parser rejects 5 with
 * JsonContractException.
 */
package com.amazon.a4k;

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
 * Immutable value object; its two Optional fields are set once in the private constructor from a
 * Builder.
 */
public class UpdateWhitelistStatusResponse {

    /** Status for each updated item, keyed by its id. */
    public final Optional<ImmutableMap<String, Boolean>> results;

    /** Optional reasons, keyed by item id. */
    public final Optional<ImmutableMap<String, String>> reasons;

    /**
     * Optional.fromNullable makes each field absent when the builder left it null, whether because
     * the JSON omitted it, gave null or failed to parse it.
     */
    private UpdateWhitelistStatusResponse(final Builder builder) {
        results = Optional.fromNullable(builder.results);
        reasons = Optional.fromNullable(builder.reasons);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof UpdateWhitelistStatusResponse)) {
            return false;
        }
        final UpdateWhitelistStatusResponse that = (UpdateWhitelistStatusResponse) obj;
        // Both Optionals must match; an absent field only equals another absent field, and present
        // maps compare by content.
        return Objects.equal(results, that.results)
                && Objects.equal(reasons, that.reasons);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(results, reasons);
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("results", results)
                .add("reasons", reasons)
                .toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        /**
         * Public fields are assigned directly by the FieldParsers; build() may be called
         * repeatedly and each response reads the current values.
         */
        public ImmutableMap<String, Boolean> results;
        public ImmutableMap<String, String> reasons;

        public UpdateWhitelistStatusResponse build() {
            return new UpdateWhitelistStatusResponse(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<UpdateWhitelistStatusResponse> {

        /**
         * One implementation per JSON field, each offering a tree form that reads the value out of
         * the enclosing node by name and a stream form that starts on the FIELD_NAME token.
         */
        private interface FieldParser {

            void parse(@Nonnull final String fieldName,
                       @Nonnull final JsonNode node,
                       @Nonnull final Builder builder)
                    throws IOException, JsonParseException, JsonContractException;

            void parse(@Nonnull final String fieldName,
                       @Nonnull final JsonParser jp,
                       @Nonnull final Builder builder)
                    throws IOException, JsonParseException, JsonContractException;
        }

        private final ImmutableMap<String, FieldParser> mFieldParsers;
        /**
         * Initialized with the declaration, which runs after super() and before the rest of the
         * constructor body, so both map parsers exist before any FieldParser can run.
         */
        private final MapParser<String, String> mStringToStringMapParser =
                MapParser.newParser(SimpleParsers.StringParser.INSTANCE,
                        SimpleParsers.StringParser.INSTANCE);
        private final MapParser<String, Boolean> mStringToBooleanMapParser =
                MapParser.newParser(SimpleParsers.StringParser.INSTANCE,
                        SimpleParsers.BooleanParser.INSTANCE);

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);

            final ImmutableMap.Builder<String, FieldParser> builder = ImmutableMap.builder();
            // Handles "results": keys are read as strings and values as booleans; a JSON null is
            // kept as null instead of being passed to the map parser.
            builder.put("results", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonNode node,
                                        @Nonnull final Builder builder) throws IOException, JsonParseException,
                        JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    // Only reached for names returned by node.getFieldNames(), so the lookup
                    // always finds a node.
                    final JsonNode fieldNode = node.get(fieldName);
                    final ImmutableMap<String, Boolean> results;
                    if (fieldNode.isNull()) {
                        results = null;
                    } else {
                        results = mStringToBooleanMapParser.parse(fieldNode);
                    }
                    builder.results = results;
                }

                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonParser jp,
                                        @Nonnull final Builder builder) throws IOException, JsonParseException,
                        JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(jp, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    // Steps from the field name onto the value; on VALUE_NULL the parser stays put
                    // so the outer loop's nextToken() moves on to the following field.
                    jp.nextToken();
                    final ImmutableMap<String, Boolean> results;
                    if (jp.getCurrentToken() == JsonToken.VALUE_NULL) {
                        results = null;
                    } else {
                        // If this throws JsonContractException, builder.results keeps its earlier
                        // value, null unless the same field was already seen.
                        results = mStringToBooleanMapParser.parse(jp);
                    }
                    builder.results = results;
                }
            });

            // Handles "reasons" the same way as "results", but with string values; it is
            // independent of "results", so either may be present without the other.
            builder.put("reasons", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonNode node,
                                        @Nonnull final Builder builder)
                                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode fieldNode = node.get(fieldName);
                    final ImmutableMap<String, String> reasons;
                    if (fieldNode.isNull()) {
                        reasons = null;
                    } else {
                        reasons = mStringToStringMapParser.parse(fieldNode);
                    }
                    builder.reasons = reasons;
                }

                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonParser jp,
                                        @Nonnull final Builder builder)
                                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(jp, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    jp.nextToken();
                    final ImmutableMap<String, String> reasons;
                    if (jp.getCurrentToken() == JsonToken.VALUE_NULL) {
                        reasons = null;
                    } else {
                        reasons = mStringToStringMapParser.parse(jp);
                    }
                    builder.reasons = reasons;
                }
            });

            mFieldParsers = builder.build();
        }

        @Override
        @Nonnull
        public UpdateWhitelistStatusResponse parse(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            // A non-object node is rejected up front so no field lookups run against an array or
            // scalar.
            JsonParsingUtils.throwIfNotObject(node, "UpdateWhitelistStatusResponse");
            final Builder builder = new Builder();

            // Unregistered field names are ignored; the tree is already fully read, so nothing
            // needs skipping.
            final Iterator<String> fieldNames = node.getFieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();

                final FieldParser fieldParser = mFieldParsers.get(fieldName);
                if (fieldParser != null) {
                    // Catching only JsonContractException lets one bad field be logged and dropped
                    // while the other field is still parsed; IOException propagates to the caller.
                    try {
                        fieldParser.parse(fieldName, node, builder);
                    } catch (final JsonContractException e) {
                        DLog.exception(e, fieldName + " failed to parse when parsing "
                                + "UpdateWhitelistStatusResponse so we may drop this"
                                + " from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            return builder.build();
        }

        @Override
        @Nonnull
        public UpdateWhitelistStatusResponse parse(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            // The profiler trace is closed in the finally block so it ends on both normal return
            // and exceptions.
            final TraceKey MODEL_PROFILER_TRACE =
                    Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "UpdateWhitelistStatusResponse:Parse");
            try {
                // Precondition: the stream must be positioned on START_OBJECT, so the caller
                // advances the parser before calling this method.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
                final Builder builder = new Builder();
                JsonToken jsonToken = jp.nextToken();
                // Loops while JsonValidator reports the current token is still inside the object;
                // only FIELD_NAME tokens trigger any work.
                while (JsonValidator.isInsideObject(jsonToken)) {
                    if (jsonToken == JsonToken.FIELD_NAME) {
                        final String fieldName = jp.getCurrentName();
                        final FieldParser fieldParser = mFieldParsers.get(fieldName);
                        if (fieldParser == null) {
                            // Unknown field: skip its value entirely
                            jp.nextToken();
                            // skipChildren() consumes a nested object or array up to its matching
                            // end token; for a scalar it is a no-op and the nextToken() below
                            // steps past it.
                            jp.skipChildren();
                        } else {
                            try {
                                fieldParser.parse(fieldName, jp, builder);
                            } catch (final JsonContractException e) {
                                DLog.exception(e, fieldName + " failed to parse when parsing "
                                        + "UpdateWhitelistStatusResponse so we may drop this"
                                        + " from the response (if field was required). Will try to continue parsing.");
                            }
                        }
                    }
                    // Advances to the next field name or to the token that closes the object and
                    // ends the loop.
                    jsonToken = jp.nextToken();
                }

                // When a field name repeats in the stream, the last value parsed successfully is
                // the one kept in the builder.
                return builder.build();
            } finally {
                Profiler.endTrace(MODEL_PROFILER_TRACE);
            }
        }
    }

}
