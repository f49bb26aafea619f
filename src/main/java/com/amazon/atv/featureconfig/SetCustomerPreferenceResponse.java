package com.amazon.atv.featureconfig;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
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

/**
 * Response to setting a customer preference.
 */
public class SetCustomerPreferenceResponse {
    
    /** Reply flag indicating if the customer preference was set. */
    public final boolean value;
    
    /**
     * For use within this class only - constructs a new instance.
     * @param builder builder - must not be null
     */
    private SetCustomerPreferenceResponse(@Nonnull final Builder builder) {
        // A builder whose value was never assigned yields false, so a reply without a usable value
        // field reads as not set.
        this.value = builder.value;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (obj instanceof SetCustomerPreferenceResponse) {
            final SetCustomerPreferenceResponse other = (SetCustomerPreferenceResponse) obj;
            // Equality and hashCode both depend on value alone; keep them in step if fields are
            // added.
            return Objects.equal(this.value, other.value);
        } else {
            return false;
        }
    }
    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(this.value);
    }
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return Objects.toStringHelper(this)
            .add("value", this.value)
            .toString();
    }

    /**
     * Builder used in the construction of this entity.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {

        /** See {@link SetCustomerPreferenceResponse#value} for parameter details. */
        public boolean value;

        /**
         * Build a SetCustomerPreferenceResponse from this builder data.
         * @return built entity
         */
        @Nonnull public SetCustomerPreferenceResponse build() {
            // Each call makes a new instance from the builder's current value, so the builder can
            // be built again after changes.
            return new SetCustomerPreferenceResponse(this);
        }
    }

/** Parser entity. */
    public static class Parser extends JacksonJsonParserBase<SetCustomerPreferenceResponse> {

        /** Parses a single field and assigns it to the Builder. */
        private interface FieldParser {

            /**
             * Extract a field value from a JSON node and assign it to the appropriate field in
             * the Builder.
             * @param fieldName field name to parse from node
             * @param node tree to parse
             * @param builder builder to assign parsed value to
             * @throws IOException if there is a problem with parsing
             * @throws JsonParseException if there is a problem with parsing
             * @throws JsonContractException if there is a problem with parsing
             */
            void parse(
                    @Nonnull final String fieldName,
                    @Nonnull final JsonNode node,
                    @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException;

            /**
             * Parse a token stream and assign a field value to the appropriate field in the Builder.
             * @param fieldName field name to parse from node
             * @param parser token stream to parse
             * @param builder builder to assign parsed value to
             * @throws IOException if there is a problem with parsing
             * @throws JsonParseException if there is a problem with parsing
             * @throws JsonContractException if there is a problem with parsing
             */
            void parse(
                    @Nonnull final String fieldName,
                    @Nonnull final JsonParser parser,
                    @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException;
        }

        /**
         * Maps field names to their parsers. Initialised in constructor.
         */
        private final ImmutableMap<String, FieldParser> mFieldParsers;

        /**
         * Construct a new instance.
         * @param objectMapper instance to use, must not be null
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);

            ImmutableMap.Builder<String, FieldParser> fieldParserBuilder = ImmutableMap.builder();
            // Only the value field is recognised; every other field in the reply is skipped by
            // both parse paths.
            fieldParserBuilder.put("value", new FieldParser() {
                @Override
                public final void parse(
                        @Nonnull final String fieldName,
                        @Nonnull final JsonNode node,
                        @Nonnull final Builder builder)
                                throws IOException, JsonParseException, JsonContractException {

                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    // The tree path passes only names taken from the node itself, so get() finds a
                    // child here; a JSON null arrives as a null node, not as Java null.
                    final JsonNode fieldNode = node.get(fieldName);
                    // A boolean field cannot hold null, so JSON null is refused; the caller logs
                    // this and the builder keeps its previous value, false by default.
                    if (fieldNode.isNull()) {
                        throw new JsonContractException("primitive field value can't be null");
                    }

                    builder.value = SimpleParsers.parsePrimitiveBoolean(fieldNode);
                }

                @Override
                public final void parse(
                        @Nonnull final String fieldName,
                        @Nonnull final JsonParser parser,
                        @Nonnull final Builder builder)
                                throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    // On entry the parser sits on the field name; this moves it onto the value
                    // token that is checked and read below.
                    parser.nextToken();
                    // A throw from this branch leaves the parser on the scalar null token, so the
                    // outer loop's next token is the following field.
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        throw new JsonContractException("primitive field value can't be null");
                    }

                    builder.value = SimpleParsers.parsePrimitiveBoolean(parser);
                }});

            mFieldParsers = fieldParserBuilder.build();
        }

        /* (non-Javadoc)
         * @see com.amazon.avod.util.json.JacksonJsonParserBase#parse(com.amazon.org.codehaus.jackson.JsonNode)
         */
        @Override
        @Nonnull
        public SetCustomerPreferenceResponse parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Arrays and scalars are rejected before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "SetCustomerPreferenceResponse");

            final Builder builder = new Builder();

            final Iterator<String> fieldNamesIter = node.getFieldNames();
            while (fieldNamesIter.hasNext()) {
                final String fieldName = fieldNamesIter.next();
                final FieldParser fieldParser = mFieldParsers.get(fieldName);

                if (null != fieldParser) {
                    try {
                        fieldParser.parse(fieldName, node, builder);
                    } catch (final JsonContractException jce) {
                        // A contract failure in one field is logged and parsing goes on; value
                        // stays at whatever the builder held, false by default.
                        DLog.exception(jce, fieldName + " failed to parse when parsing SetCustomerPreferenceResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // No field is required here: an empty object builds a response with value false.
            return builder.build();
        }

        /* (non-Javadoc)
         * @see com.amazon.avod.util.json.JacksonJsonParserBase#parse(com.amazon.org.codehaus.jackson.JsonParser)
         */
        @Override
        @Nonnull
        public SetCustomerPreferenceResponse parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            // The trace is closed in the finally block, so it ends even when parsing throws.
            final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "SetCustomerPreferenceResponse:Parse");
            try {
                // The caller must have advanced the parser onto the object's opening token before
                // calling.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
                final Builder builder = new Builder();

                // Only field-name tokens are acted on; each field's value is consumed by its
                // parser or skipped below before the loop advances again.
                for (JsonToken currentToken = parser.nextToken(); JsonValidator.isInsideObject(currentToken); currentToken = parser.nextToken()) {
                    if (currentToken == JsonToken.FIELD_NAME) {
                        final String fieldName = parser.getCurrentName();

                        final FieldParser fieldParser = mFieldParsers.get(fieldName);
                        if (null == fieldParser) {
                            // unrecognised field name, fast forward to the next one
                            parser.nextToken();
                            // skipChildren() jumps over a whole nested object or array and does
                            // nothing on a scalar, so unknown values of any shape are stepped
                            // over.
                            parser.skipChildren();
                        } else {
                            try {
                                // If value appears twice in the stream, each occurrence is parsed
                                // and the later one wins.
                                fieldParser.parse(fieldName, parser, builder);
                            } catch (final JsonContractException jce) {
                                DLog.exception(jce, fieldName + " failed to parse when parsing SetCustomerPreferenceResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                            }
                        }
                    }
                }

                return builder.build();
            } finally {
                Profiler.endTrace(traceKey);
            }
        }
    }
}
