/*
 * Holds one customer-preference lookup as an immutable value and turns JSON into it through a
 * nested Parser that supports both a parsed JsonNode tree and a streaming JsonParser. Both parse
 * paths fill a mutable Builder one field at a time, using a name-keyed table of field handlers,
 * then reject a missing required field and call build(). The constructor copies the Builder's
 * fields, wrapping the two optional ones in Guava Optional and failing fast on any other null.
 * equals, hashCode and toString all cover the same nine fields, so two requests built from the
 * same JSON compare equal.
 */
package com.amazon.atv.featureconfig;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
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
 * Instances are immutable once built: every field is final, the list is an ImmutableList and the
 * optional values are Guava Optionals, so a request can be shared without copying.
 */
public class GetCustomerPreferenceRequest {
    @Nonnull
    public final String featureName;
    @Nonnull
    public final String marketPlaceId;
    /**
     * Absent rather than null when the JSON omitted the field or sent null for it; the same rule
     * applies to deviceId.
     */
    @Nonnull
    public final Optional<String> deviceTypeId;
    @Nonnull
    public final String clientId;
    @Nonnull
    public final String requestId;
    /**
     * May be empty; only a null list is rejected, so a JSON value of [] yields a request with zero
     * keys.
     */
    @Nonnull
    public final ImmutableList<String> preferenceKeyList;
    @Nonnull
    public final Optional<String> deviceId;
    @Nonnull
    public final String sessionId;
    @Nonnull
    public final String customerId;

    /**
     * Private, so Builder.build() is the only way to create an instance; a null in any of the
     * seven required Builder fields throws NullPointerException here, naming the field.
     */
    private GetCustomerPreferenceRequest(@Nonnull final Builder builder) {
        featureName = Preconditions.checkNotNull(builder.featureName, "Unexpected null field: featureName");
        marketPlaceId = Preconditions.checkNotNull(builder.marketPlaceId, "Unexpected null field: marketPlaceId");
        // Optional.fromNullable maps a null Builder value to Optional.absent() instead of failing,
        // which is what makes deviceTypeId optional; deviceId follows the same pattern.
        deviceTypeId = Optional.fromNullable(builder.deviceTypeId);
        clientId = Preconditions.checkNotNull(builder.clientId, "Unexpected null field: clientId");
        requestId = Preconditions.checkNotNull(builder.requestId, "Unexpected null field: requestId");
        // The list is stored by reference, which is acceptable because an ImmutableList cannot
        // change after the request is built.
        preferenceKeyList = Preconditions.checkNotNull(builder.preferenceKeyList, "Unexpected null field: preferenceKeyList");
        deviceId = Optional.fromNullable(builder.deviceId);
        sessionId = Preconditions.checkNotNull(builder.sessionId, "Unexpected null field: sessionId");
        customerId = Preconditions.checkNotNull(builder.customerId, "Unexpected null field: customerId");
    }

    /**
     * Converts JSON into a request in either tree or streaming form; the ObjectMapper is handed to
     * the JacksonJsonParserBase superclass, and the field-handler table is built per Parser
     * instance.
     */
    public static class Parser extends JacksonJsonParserBase<GetCustomerPreferenceRequest> {

        /**
         * Every string field uses the same shared StringParser.INSTANCE; the separate fields only
         * give each handler its own name to refer to.
         */
        private final SimpleParsers.StringParser mcustomerIdParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser msessionIdParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mdeviceIdParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mrequestIdParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mclientIdParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mdeviceTypeIdParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mmarketPlaceIdParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mfeatureNameParser = SimpleParsers.StringParser.INSTANCE;
        /**
         * Parses a JSON array element by element with the string parser, yielding the
         * ImmutableList that Builder.preferenceKeyList holds.
         */
        private final ListParser<String> mpreferenceKeyListParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);

        /**
         * One handler per known JSON field name; each handler writes exactly one Builder field and
         * offers a variant for each of the two parse paths.
         */
        private interface FieldParser {
            /**
             * Tree variant: node is the enclosing object, not the field's value, so the handler
             * looks up its own value by fieldName.
             */
            void parse(
                     @Nonnull final String fieldName
                    ,@Nonnull final JsonNode node
                    ,@Nonnull final Builder builder)
                    throws IOException, JsonParseException, JsonContractException;

            /**
             * Streaming variant: called while the parser sits on the FIELD_NAME token; the handler
             * must advance to the value itself and consume all of it.
             */
            void parse(
                     @Nonnull final String fieldName
                    ,@Nonnull final JsonParser parser
                    ,@Nonnull final Builder builder)
                    throws IOException, JsonParseException, JsonContractException;
        }

        /**
         * Maps each of the nine JSON field names to its handler; a name that is not in this table
         * is treated as unknown and ignored by both parse methods.
         */
        private final ImmutableMap<String, FieldParser> mFieldParsers;
        {
            // Instance initializer, run on every Parser construction before the constructor body;
            // the handlers refer to the m*Parser fields only when they parse, not while this table
            // is being built.
            final ImmutableMap.Builder<String, FieldParser> fieldParserBuilder = ImmutableMap.builder();
            fieldParserBuilder.put("featureName", new FieldParser() {
                @Override
                public final void parse(
                         @Nonnull final String fieldName
                        ,@Nonnull final JsonNode node
                        ,@Nonnull final Builder builder)
                        throws
                            IOException
                        ,   JsonParseException
                        ,   JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    // fieldName comes from the node's own field names in parse(JsonNode), so the
                    // lookup finds a value node, possibly a JSON null.
                    final JsonNode valueNode = node.get(fieldName);
                    // An explicit JSON null clears the Builder field instead of being handed to
                    // the string parser; for a required field like this one, the later absence
                    // check then rejects the request.
                    builder.featureName = (valueNode.isNull() ? null : mfeatureNameParser.parse(valueNode));
                }

                @Override
                public final void parse(
                         @Nonnull final String fieldName
                        ,@Nonnull final JsonParser parser
                        ,@Nonnull final Builder builder)
                        throws
                            IOException
                        ,   JsonParseException
                        ,   JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    // Moves off the FIELD_NAME token onto the value token, so the null test and
                    // the string parser both see the value itself.
                    parser.nextToken();
                    // A VALUE_NULL token leaves the field null without invoking the string parser;
                    // any other token is parsed by the shared StringParser.
                    builder.featureName = (parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : mfeatureNameParser.parse(parser));
                }
            });
            // Same pattern as featureName: a required string, with JSON null recorded as null and
            // later rejected.
            fieldParserBuilder.put("marketPlaceId", new FieldParser() {
                @Override
                public final void parse(
                         @Nonnull final String fieldName
                        ,@Nonnull final JsonNode node
                        ,@Nonnull final Builder builder)
                        throws
                            IOException
                        ,   JsonParseException
                        ,   JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode valueNode = node.get(fieldName);
                    builder.marketPlaceId = (valueNode.isNull() ? null : mmarketPlaceIdParser.parse(valueNode));
                }

                @Override
                public final void parse(
                         @Nonnull final String fieldName
                        ,@Nonnull final JsonParser parser
                        ,@Nonnull final Builder builder)
                        throws
                            IOException
                        ,   JsonParseException
                        ,   JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    builder.marketPlaceId = (parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : mmarketPlaceIdParser.parse(parser));
                }
            });
            // Same logic as featureName, but deviceTypeId is optional, so a null written here
            // turns into Optional.absent() rather than a failure.
            fieldParserBuilder.put("deviceTypeId", new FieldParser() {
                @Override
                public final void parse(
                         @Nonnull final String fieldName
                        ,@Nonnull final JsonNode node
                        ,@Nonnull final Builder builder)
                        throws
                            IOException
                        ,   JsonParseException
                        ,   JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode valueNode = node.get(fieldName);
                    // For example, {"deviceTypeId": null} leaves builder.deviceTypeId null, and
                    // the built request's deviceTypeId is then Optional.absent().
                    builder.deviceTypeId = (valueNode.isNull() ? null : mdeviceTypeIdParser.parse(valueNode));
                }

                @Override
                public final void parse(
                         @Nonnull final String fieldName
                        ,@Nonnull final JsonParser parser
                        ,@Nonnull final Builder builder)
                        throws
                            IOException
                        ,   JsonParseException
                        ,   JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    builder.deviceTypeId = (parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : mdeviceTypeIdParser.parse(parser));
                }
            });
            // Same pattern as featureName for the required requestId string.
            fieldParserBuilder.put("requestId", new FieldParser() {
                @Override
                public final void parse(
                         @Nonnull final String fieldName
                        ,@Nonnull final JsonNode node
                        ,@Nonnull final Builder builder)
                        throws
                            IOException
                        ,   JsonParseException
                        ,   JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode valueNode = node.get(fieldName);
                    builder.requestId = (valueNode.isNull() ? null : mrequestIdParser.parse(valueNode));
                }

                @Override
                public final void parse(
                         @Nonnull final String fieldName
                        ,@Nonnull final JsonParser parser
                        ,@Nonnull final Builder builder)
                        throws
                            IOException
                        ,   JsonParseException
                        ,   JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    builder.requestId = (parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : mrequestIdParser.parse(parser));
                }
            });
            // Same pattern as featureName for the required clientId string.
            fieldParserBuilder.put("clientId", new FieldParser() {
                @Override
                public final void parse(
                         @Nonnull final String fieldName
                        ,@Nonnull final JsonNode node
                        ,@Nonnull final Builder builder)
                        throws
                            IOException
                        ,   JsonParseException
                        ,   JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode valueNode = node.get(fieldName);
                    builder.clientId = (valueNode.isNull() ? null : mclientIdParser.parse(valueNode));
                }

                @Override
                public final void parse(
                         @Nonnull final String fieldName
                        ,@Nonnull final JsonParser parser
                        ,@Nonnull final Builder builder)
                        throws
                            IOException
                        ,   JsonParseException
                        ,   JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    builder.clientId = (parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : mclientIdParser.parse(parser));
                }
            });
            // Unlike the other handlers, this one parses an array through the list parser; a JSON
            // null still leaves the field null, so the request is rejected as missing
            // preferenceKeyList.
            fieldParserBuilder.put("preferenceKeyList", new FieldParser() {
                @Override
                public final void parse(
                         @Nonnull final String fieldName
                        ,@Nonnull final JsonNode node
                        ,@Nonnull final Builder builder)
                        throws
                            IOException
                        ,   JsonParseException
                        ,   JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode valueNode = node.get(fieldName);
                    // An element the string parser cannot accept raises JsonContractException out
                    // of this handler, and the parse method then logs it and carries on with the
                    // list still null.
                    builder.preferenceKeyList = (valueNode.isNull() ? null : mpreferenceKeyListParser.parse(valueNode));
                }

                @Override
                public final void parse(
                         @Nonnull final String fieldName
                        ,@Nonnull final JsonParser parser
                        ,@Nonnull final Builder builder)
                        throws
                            IOException
                        ,   JsonParseException
                        ,   JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    // After nextToken the parser sits on the array's START_ARRAY token (or
                    // VALUE_NULL), which is where the list parser starts reading.
                    builder.preferenceKeyList = (parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : mpreferenceKeyListParser.parse(parser));
                }
            });
            // Optional like deviceTypeId: null or missing input becomes Optional.absent() in the
            // built request.
            fieldParserBuilder.put("deviceId", new FieldParser() {
                @Override
                public final void parse(
                         @Nonnull final String fieldName
                        ,@Nonnull final JsonNode node
                        ,@Nonnull final Builder builder)
                        throws
                            IOException
                        ,   JsonParseException
                        ,   JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode valueNode = node.get(fieldName);
                    builder.deviceId = (valueNode.isNull() ? null : mdeviceIdParser.parse(valueNode));
                }

                @Override
                public final void parse(
                         @Nonnull final String fieldName
                        ,@Nonnull final JsonParser parser
                        ,@Nonnull final Builder builder)
                        throws
                            IOException
                        ,   JsonParseException
                        ,   JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    builder.deviceId = (parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : mdeviceIdParser.parse(parser));
                }
            });
            // Same pattern as featureName for the required sessionId string.
            fieldParserBuilder.put("sessionId", new FieldParser() {
                @Override
                public final void parse(
                         @Nonnull final String fieldName
                        ,@Nonnull final JsonNode node
                        ,@Nonnull final Builder builder)
                        throws
                            IOException
                        ,   JsonParseException
                        ,   JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode valueNode = node.get(fieldName);
                    builder.sessionId = (valueNode.isNull() ? null : msessionIdParser.parse(valueNode));
                }

                @Override
                public final void parse(
                         @Nonnull final String fieldName
                        ,@Nonnull final JsonParser parser
                        ,@Nonnull final Builder builder)
                        throws
                            IOException
                        ,   JsonParseException
                        ,   JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    builder.sessionId = (parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : msessionIdParser.parse(parser));
                }
            });
            // Same pattern as featureName for the required customerId string.
            fieldParserBuilder.put("customerId", new FieldParser() {
                @Override
                public final void parse(
                         @Nonnull final String fieldName
                        ,@Nonnull final JsonNode node
                        ,@Nonnull final Builder builder)
                        throws
                            IOException
                        ,   JsonParseException
                        ,   JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode valueNode = node.get(fieldName);
                    builder.customerId = (valueNode.isNull() ? null : mcustomerIdParser.parse(valueNode));
                }

                @Override
                public final void parse(
                         @Nonnull final String fieldName
                        ,@Nonnull final JsonParser parser
                        ,@Nonnull final Builder builder)
                        throws
                            IOException
                        ,   JsonParseException
                        ,   JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    builder.customerId = (parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : mcustomerIdParser.parse(parser));
                }
            });
            // Guava's ImmutableMap builder throws IllegalArgumentException on a repeated key, so
            // every name added above must be distinct; there are nine, one per field.
            mFieldParsers = fieldParserBuilder.build();
        }

        /**
         * The ObjectMapper is only passed on to the superclass; the field table is already built
         * by the initializer by the time this body runs.
         */
        public Parser(
                 @Nonnull final ObjectMapper objectMapper)
        {
            super(objectMapper);
        }

        /**
         * Tree path: walks the object's field names, hands each known one to its handler, then
         * checks the required fields before building.
         */
        @Override
        @Nonnull
        public GetCustomerPreferenceRequest parse(
                 @Nonnull final JsonNode node)
                throws
                    IOException
                ,   JsonContractException
        {
            // Rejects anything that is not a JSON object, such as an array or a bare string,
            // before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "GetCustomerPreferenceRequest");
            // A fresh Builder per call keeps separate parses from sharing state, since the Builder
            // is not thread-safe.
            final Builder builder = new Builder();
            final Iterator<String> iter = node.getFieldNames();
            while (iter.hasNext()) {
                final String fieldName = iter.next();
                final FieldParser parser = mFieldParsers.get(fieldName);
                // Unknown field names get no handler and are silently ignored, so extra JSON keys
                // never cause a failure.
                if (parser != null) {
                    try {
                        parser.parse(fieldName, node, builder);
                    } catch (final JsonContractException jce) {
                        // A JsonContractException from one field is logged and swallowed so the
                        // remaining fields still parse; the failed field stays as it was, usually
                        // null, and the checks below decide whether that is fatal.
                        DLog.exception(jce, fieldName + " failed to parse when parsing GetCustomerPreferenceRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // Only the seven required fields are checked; deviceTypeId and deviceId may be null.
            // Even without these checks, build() would throw NullPointerException on a null
            // required field, but these calls report the problem through the parser's own error
            // path.
            JsonParsingUtils.throwIfAbsent(builder.featureName, this, "featureName");
            JsonParsingUtils.throwIfAbsent(builder.marketPlaceId, this, "marketPlaceId");
            JsonParsingUtils.throwIfAbsent(builder.requestId, this, "requestId");
            JsonParsingUtils.throwIfAbsent(builder.clientId, this, "clientId");
            JsonParsingUtils.throwIfAbsent(builder.preferenceKeyList, this, "preferenceKeyList");
            JsonParsingUtils.throwIfAbsent(builder.sessionId, this, "sessionId");
            JsonParsingUtils.throwIfAbsent(builder.customerId, this, "customerId");

            // Reached only once every required field is set, so the constructor's null checks pass
            // here.
            return builder.build();
        }

        /**
         * Streaming path: reads tokens one at a time inside a profiler trace, with the same rules
         * for unknown fields, per-field failures and required fields as the tree path.
         */
        @Override
        @Nonnull
        public GetCustomerPreferenceRequest parse(
                 @Nonnull final JsonParser parser)
                throws
                    IOException
                ,   JsonParseException
                ,   JsonContractException
        {
            final TraceKey _traceKey_;
            // The trace is opened before any validation so that failures are timed too; the
            // finally block below always closes it.
            _traceKey_ = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "GetCustomerPreferenceRequest:Parse");
            try {
                {
                    // Precondition: the caller must have already advanced the parser onto the
                    // object's START_OBJECT token; any other current token fails here.
                    JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
                }
                final Builder builder = new Builder();
                // Reads tokens until JsonValidator.isInsideObject stops accepting them. Each known
                // field's handler consumes its whole value, so the next token read is the
                // following field name or the end of the object.
                for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                    // Tokens other than FIELD_NAME reach this test only if a handler left the
                    // parser short of its value's end; they are passed over.
                    if (token == JsonToken.FIELD_NAME) {
                        final String fieldName = parser.getCurrentName();
                        final FieldParser fieldParser = mFieldParsers.get(fieldName);
                        // For an unknown field, skips the value: nextToken moves onto it, and
                        // skipChildren jumps past a nested object or array (a no-op for a scalar).
                        // For example, "extra":{"a":[1,2]} is consumed whole.
                        if (fieldParser == null) {
                            parser.nextToken();
                            parser.skipChildren();
                        } else {
                            try {
                                // If a field name appears twice, each occurrence overwrites the
                                // Builder field, so the last value wins.
                                fieldParser.parse(fieldName, parser, builder);
                            } catch (final JsonContractException jce) {
                                // Same recovery as the tree path: log the failure and keep going,
                                // leaving the required-field checks to decide the outcome.
                                DLog.exception(jce, fieldName + " failed to parse when parsing GetCustomerPreferenceRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                            }
                        }
                    }
                }
                // The current parser location is passed along with each missing-field report,
                // which places the error at the end of the object that lacked the field.
                JsonParsingUtils.throwIfAbsent(builder.featureName, this, "featureName", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.marketPlaceId, this, "marketPlaceId", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.requestId, this, "requestId", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.clientId, this, "clientId", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.preferenceKeyList, this, "preferenceKeyList", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.sessionId, this, "sessionId", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.customerId, this, "customerId", parser.getCurrentLocation());
                // The Builder is discarded after this call; nothing else holds a reference to it.
                return builder.build();
            } finally {
                // Closes the trace on every exit path, including the exceptions thrown by the
                // validation and absence checks.
                Profiler.endTrace(_traceKey_);
            }
        }

    }

    /**
     * Compares all nine fields with Objects.equal; Optional fields are equal when both are absent
     * or both hold equal strings, and lists compare element by element in order.
     */
    @Override
    public boolean equals(final Object obj) {
        return (obj == this || (obj instanceof GetCustomerPreferenceRequest && Objects.equal(featureName, ((GetCustomerPreferenceRequest)obj).featureName) && Objects.equal(marketPlaceId, ((GetCustomerPreferenceRequest)obj).marketPlaceId) && Objects.equal(deviceTypeId, ((GetCustomerPreferenceRequest)obj).deviceTypeId) && Objects.equal(clientId, ((GetCustomerPreferenceRequest)obj).clientId) && Objects.equal(requestId, ((GetCustomerPreferenceRequest)obj).requestId) && Objects.equal(preferenceKeyList, ((GetCustomerPreferenceRequest)obj).preferenceKeyList) && Objects.equal(deviceId, ((GetCustomerPreferenceRequest)obj).deviceId) && Objects.equal(sessionId, ((GetCustomerPreferenceRequest)obj).sessionId) && Objects.equal(customerId, ((GetCustomerPreferenceRequest)obj).customerId)));
    }

    @Override
    public int hashCode() {
        // Hashes the same nine fields that equals compares, so equal requests produce equal hash
        // codes.
        return Objects.hashCode(featureName, marketPlaceId, deviceTypeId, clientId, requestId, preferenceKeyList, deviceId, sessionId, customerId);
    }

    @Override
    public String toString() {
        // Produces text of the form GetCustomerPreferenceRequest{featureName=..., ...}; the
        // optional fields print in Optional's own form, either absent or wrapping the value.
        return Objects.toStringHelper(this)
                .add("featureName", featureName)
                .add("marketPlaceId", marketPlaceId)
                .add("deviceTypeId", deviceTypeId)
                .add("clientId", clientId)
                .add("requestId", requestId)
                .add("preferenceKeyList", preferenceKeyList)
                .add("deviceId", deviceId)
                .add("sessionId", sessionId)
                .add("customerId", customerId)
                .toString();
    }

    /**
     * Mutable staging area used by both parse paths and by tests; fields are public and unchecked
     * until build(), which is where the null rules apply.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        /**
         * Required, as are marketPlaceId, clientId, requestId, preferenceKeyList, sessionId and
         * customerId; only deviceTypeId and deviceId may be left null.
         */
        public String featureName;
        public String marketPlaceId;
        public String deviceTypeId;
        public String clientId;
        public String requestId;
        /**
         * Already immutable, so building more than once from one Builder shares the same list
         * without risk.
         */
        public ImmutableList<String> preferenceKeyList;
        public String deviceId;
        public String sessionId;
        public String customerId;

        /**
         * Generate a new GetCustomerPreferenceRequest instance from this builder
         * @return A new GetCustomerPreferenceRequest
         */
        public GetCustomerPreferenceRequest build() {
            // Each call creates a new request from the Builder's current field values, so the
            // Builder can be changed and built again; a null required field throws
            // NullPointerException.
            return new GetCustomerPreferenceRequest(this);
        }
    }
}
