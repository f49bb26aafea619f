/*
 * Models one set-customer-preference request as an immutable value with seven required fields and
 * two optional device fields, and builds it from JSON. The nested Parser accepts either a Jackson
 * tree node or a streaming token parser. Both paths look up each JSON field name in one shared
 * table of FieldParsers, let that entry store the decoded value in a mutable Builder, then check
 * the required fields before calling build. Unknown field names are skipped, and a
 * JsonContractException from one field is logged so parsing continues with the rest; the private
 * constructor is the final gate, wrapping the two device fields in Optional and rejecting any
 * other null.
 */
package com.amazon.atv.featureconfig;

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
 * Input for FeatureConfig's SetCustomerPreference API
 *
 * Request to set the given feature preference for a given customer.
 *
 */
public class SetCustomerPreferenceRequest {
    /**
     * Empty when the builder's value was null, which covers both a missing JSON field and an
     * explicit JSON null; for example "deviceTypeId": "t1" yields Optional.of("t1").
     */
    public final Optional<String> deviceTypeId;
    /**
     * This and the other plain String fields, plus featurePreferences, are never null on a built
     * instance because the constructor checks each one.
     */
    public final String customerId;
    public final Optional<String> deviceId;
    public final String featureName;
    public final String sessionId;
    public final String marketPlaceId;
    public final String clientId;
    /**
     * Map from preference name to value as decoded by the string-to-string MapParser; required, so
     * a built request never holds null here.
     */
    public final ImmutableMap<String, String> featurePreferences;
    public final String requestId;

    /**
     * Only reachable through Builder.build, so every instance passes these checks. The optional
     * fields are converted first and never throw, while the first required field found null aborts
     * construction with a NullPointerException whose message names that field.
     */
    private SetCustomerPreferenceRequest(final Builder builder) {
        this.deviceTypeId = Optional.fromNullable(builder.deviceTypeId);
        this.customerId = Preconditions.checkNotNull(builder.customerId, "Unexpected null field: customerId");
        this.deviceId = Optional.fromNullable(builder.deviceId);
        this.featureName = Preconditions.checkNotNull(builder.featureName, "Unexpected null field: featureName");
        this.sessionId = Preconditions.checkNotNull(builder.sessionId, "Unexpected null field: sessionId");
        this.marketPlaceId = Preconditions.checkNotNull(builder.marketPlaceId, "Unexpected null field: marketPlaceId");
        this.clientId = Preconditions.checkNotNull(builder.clientId, "Unexpected null field: clientId");
        this.featurePreferences = Preconditions.checkNotNull(builder.featurePreferences, "Unexpected null field: featurePreferences");
        this.requestId = Preconditions.checkNotNull(builder.requestId, "Unexpected null field: requestId");
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof SetCustomerPreferenceRequest)) {
            return false;
        }
        final SetCustomerPreferenceRequest o = (SetCustomerPreferenceRequest) other;
        // Two requests are equal only when all nine fields match; absent Optionals equal each
        // other, and the map compares by its entries.
        return Objects.equal(this.deviceTypeId, o.deviceTypeId)
                && Objects.equal(this.customerId, o.customerId)
                && Objects.equal(this.deviceId, o.deviceId)
                && Objects.equal(this.featureName, o.featureName)
                && Objects.equal(this.sessionId, o.sessionId)
                && Objects.equal(this.marketPlaceId, o.marketPlaceId)
                && Objects.equal(this.clientId, o.clientId)
                && Objects.equal(this.featurePreferences, o.featurePreferences)
                && Objects.equal(this.requestId, o.requestId);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal requests produce equal hash
        // codes and instances can key hash maps and sets.
        return Objects.hashCode(
                this.deviceTypeId,
                this.customerId,
                this.deviceId,
                this.featureName,
                this.sessionId,
                this.marketPlaceId,
                this.clientId,
                this.featurePreferences,
                this.requestId
                );
    }

    @Override
    public String toString() {
        // Renders every field by name, including the identifiers and the preference map, with the
        // Optional fields printed in their Optional form.
        return Objects.toStringHelper(this)
                .add("deviceTypeId", deviceTypeId)
                .add("customerId", customerId)
                .add("deviceId", deviceId)
                .add("featureName", featureName)
                .add("sessionId", sessionId)
                .add("marketPlaceId", marketPlaceId)
                .add("clientId", clientId)
                .add("featurePreferences", featurePreferences)
                .add("requestId", requestId)
                .toString();
    }

    /**
     * Decodes a JSON object into a request through a tree entry point and a streaming entry point
     * that share mFieldParsers, so both accept the same field names and apply the same null
     * handling.
     */
    public static class Parser extends JacksonJsonParserBase<SetCustomerPreferenceRequest> {
        /**
         * Per-field strategy with one overload per input form: the tree overload reads the value
         * out of the containing object node, while the streaming overload expects the parser to
         * sit on the field name and advances it onto the value itself.
         */
        private interface FieldParser {
            /**
             * Parse the value associated with <code>fieldName</code> and set it in <code>builder</code>
             *
             * @param fieldName The name associated with the node to be parsed
             * @param node The object containing the field
             * @param builder Builder to be updated with the parsed value
             * @throws IOException
             * @throws JsonParseException
             * @throws JsonContractException
             */
            public abstract void parse(final String fieldName, final JsonNode node, final Builder builder)
                    throws IOException, JsonParseException, JsonContractException;
            /**
             * Parse the value associated with <code>fieldName</code> and set it in <code>builder</code>
             *
             * @param fieldName The name associated with the next node to be parsed
             * @param parser The stream parser for the object (advanced to the next token)
             * @param builder Builder to be updated with the parsed value
             * @throws IOException
             * @throws JsonParseException
             * @throws JsonContractException
             */
            public abstract void parse(final String fieldName, final JsonParser parser, final Builder builder)
            throws IOException, JsonParseException, JsonContractException;
        }
        /**
         * Maps each accepted JSON field name to its FieldParser; both parse methods look names up
         * by exact, case-sensitive match, and a name not in the table is ignored.
         */
        private final ImmutableMap<String, FieldParser> mFieldParsers;
        /**
         * Every scalar field uses the same shared StringParser instance; the separate fields only
         * give each FieldParser its own parser to call.
         */
        private final SimpleParsers.StringParser mdeviceTypeIdParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mcustomerIdParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mdeviceIdParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mfeatureNameParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser msessionIdParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mmarketPlaceIdParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mclientIdParser = SimpleParsers.StringParser.INSTANCE;
        /**
         * Decodes featurePreferences as a map with string keys and string values, using
         * StringParser for both sides.
         */
        private final MapParser<String, String> mFeaturePreferencesParser =
                MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
        private final SimpleParsers.StringParser mrequestIdParser = SimpleParsers.StringParser.INSTANCE;
        /**
         * Builds the field table once per Parser. Each entry follows one pattern: a JSON null
         * becomes a null builder field, any other value is decoded by the matching parser and
         * stored, overwriting whatever an earlier occurrence of the same field stored.
         */
        public Parser(final @Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
            // ImmutableMap.builder rejects duplicate keys when build is called, so registering the
            // same field name twice makes this constructor throw IllegalArgumentException.
            final ImmutableMap.Builder<String, FieldParser> fieldParserBuilder = ImmutableMap.builder();
            // customerId is required: storing null here, for example from "customerId": null,
            // leaves the builder field unset so the later required-field checks see it as missing.
            fieldParserBuilder.put("customerId", new FieldParser() {
                @Override
                public final void parse(final @Nonnull String fieldName, final @Nonnull JsonNode node, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    // In the tree parse the field name comes from the node's own field list, so
                    // get returns a node here; called with a name the object lacks, get would
                    // return null and the isNull call would throw NullPointerException.
                    final JsonNode fieldValue = node.get(fieldName);
                    final String customerIdValue;
                    // isNull is true only for an explicit JSON null, which is mapped to a Java
                    // null instead of being handed to the string parser.
                    if (fieldValue.isNull()) {
                        customerIdValue = null;
                    } else {
                        customerIdValue = mcustomerIdParser.parse(fieldValue);
                    }
                    builder.customerId = customerIdValue;
                }
                @Override
                public final void parse(final @Nonnull String fieldName, final @Nonnull JsonParser parser, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    // Moves from the FIELD_NAME token onto the value token so the null check and
                    // the value parser both see the value itself.
                    parser.nextToken();
                    final String customerIdValue;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        customerIdValue = null;
                    } else {
                        // The value parser has to leave the parser on the value's last token,
                        // because the caller's loop advances once more to reach the next field
                        // name.
                        customerIdValue = mcustomerIdParser.parse(parser);
                    }
                    builder.customerId = customerIdValue;
                }
            });
            // deviceTypeId is optional: an explicit null and an absent field both end as
            // Optional.absent in the built request, and no required-field check covers it.
            fieldParserBuilder.put("deviceTypeId", new FieldParser() {
                @Override
                public final void parse(final @Nonnull String fieldName, final @Nonnull JsonNode node, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode fieldValue = node.get(fieldName);
                    final String deviceTypeIdValue;
                    if (fieldValue.isNull()) {
                        deviceTypeIdValue = null;
                    } else {
                        deviceTypeIdValue = mdeviceTypeIdParser.parse(fieldValue);
                    }
                    builder.deviceTypeId = deviceTypeIdValue;
                }
                @Override
                public final void parse(final @Nonnull String fieldName, final @Nonnull JsonParser parser, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    final String deviceTypeIdValue;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        deviceTypeIdValue = null;
                    } else {
                        deviceTypeIdValue = mdeviceTypeIdParser.parse(parser);
                    }
                    builder.deviceTypeId = deviceTypeIdValue;
                }
            });
            // deviceId behaves like deviceTypeId: a value such as "d1" becomes Optional.of("d1"),
            // while null or omission becomes Optional.absent.
            fieldParserBuilder.put("deviceId", new FieldParser() {
                @Override
                public final void parse(final @Nonnull String fieldName, final @Nonnull JsonNode node, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode fieldValue = node.get(fieldName);
                    final String deviceIdValue;
                    if (fieldValue.isNull()) {
                        deviceIdValue = null;
                    } else {
                        deviceIdValue = mdeviceIdParser.parse(fieldValue);
                    }
                    builder.deviceId = deviceIdValue;
                }
                @Override
                public final void parse(final @Nonnull String fieldName, final @Nonnull JsonParser parser, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    final String deviceIdValue;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        deviceIdValue = null;
                    } else {
                        deviceIdValue = mdeviceIdParser.parse(parser);
                    }
                    builder.deviceId = deviceIdValue;
                }
            });
            // featureName, like the other scalar identifiers registered below, is required and
            // decoded as a plain string.
            fieldParserBuilder.put("featureName", new FieldParser() {
                @Override
                public final void parse(final @Nonnull String fieldName, final @Nonnull JsonNode node, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode fieldValue = node.get(fieldName);
                    final String featureNameValue;
                    if (fieldValue.isNull()) {
                        featureNameValue = null;
                    } else {
                        featureNameValue = mfeatureNameParser.parse(fieldValue);
                    }
                    builder.featureName = featureNameValue;
                }
                @Override
                public final void parse(final @Nonnull String fieldName, final @Nonnull JsonParser parser, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    final String featureNameValue;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        featureNameValue = null;
                    } else {
                        featureNameValue = mfeatureNameParser.parse(parser);
                    }
                    builder.featureName = featureNameValue;
                }
            });
            // A JsonContractException from this field's string parser is caught in the outer parse
            // method, leaving the builder field at its previous value, which is null unless an
            // earlier occurrence of the field set it.
            fieldParserBuilder.put("sessionId", new FieldParser() {
                @Override
                public final void parse(final @Nonnull String fieldName, final @Nonnull JsonNode node, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode fieldValue = node.get(fieldName);
                    final String sessionIdValue;
                    if (fieldValue.isNull()) {
                        sessionIdValue = null;
                    } else {
                        sessionIdValue = msessionIdParser.parse(fieldValue);
                    }
                    builder.sessionId = sessionIdValue;
                }
                @Override
                public final void parse(final @Nonnull String fieldName, final @Nonnull JsonParser parser, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    final String sessionIdValue;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        sessionIdValue = null;
                    } else {
                        sessionIdValue = msessionIdParser.parse(parser);
                    }
                    builder.sessionId = sessionIdValue;
                }
            });
            // Registered under the exact key marketPlaceId with a capital P; a JSON key spelled
            // any other way is treated as unknown and skipped.
            fieldParserBuilder.put("marketPlaceId", new FieldParser() {
                @Override
                public final void parse(final @Nonnull String fieldName, final @Nonnull JsonNode node, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode fieldValue = node.get(fieldName);
                    final String marketPlaceIdValue;
                    if (fieldValue.isNull()) {
                        marketPlaceIdValue = null;
                    } else {
                        marketPlaceIdValue = mmarketPlaceIdParser.parse(fieldValue);
                    }
                    builder.marketPlaceId = marketPlaceIdValue;
                }
                @Override
                public final void parse(final @Nonnull String fieldName, final @Nonnull JsonParser parser, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    final String marketPlaceIdValue;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        marketPlaceIdValue = null;
                    } else {
                        marketPlaceIdValue = mmarketPlaceIdParser.parse(parser);
                    }
                    builder.marketPlaceId = marketPlaceIdValue;
                }
            });
            // clientId is required and stored exactly as the string parser returns it; this class
            // applies no trimming or format check.
            fieldParserBuilder.put("clientId", new FieldParser() {
                @Override
                public final void parse(final @Nonnull String fieldName, final @Nonnull JsonNode node, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode fieldValue = node.get(fieldName);
                    final String clientIdValue;
                    if (fieldValue.isNull()) {
                        clientIdValue = null;
                    } else {
                        clientIdValue = mclientIdParser.parse(fieldValue);
                    }
                    builder.clientId = clientIdValue;
                }
                @Override
                public final void parse(final @Nonnull String fieldName, final @Nonnull JsonParser parser, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    final String clientIdValue;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        clientIdValue = null;
                    } else {
                        clientIdValue = mclientIdParser.parse(parser);
                    }
                    builder.clientId = clientIdValue;
                }
            });
            // Registration order has no effect on parsing, since both parse methods look entries
            // up by name and visit fields in the order the JSON supplies them.
            fieldParserBuilder.put("requestId", new FieldParser() {
                @Override
                public final void parse(final @Nonnull String fieldName, final @Nonnull JsonNode node, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode fieldValue = node.get(fieldName);
                    final String requestIdValue;
                    if (fieldValue.isNull()) {
                        requestIdValue = null;
                    } else {
                        requestIdValue = mrequestIdParser.parse(fieldValue);
                    }
                    builder.requestId = requestIdValue;
                }
                @Override
                public final void parse(final @Nonnull String fieldName, final @Nonnull JsonParser parser, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    final String requestIdValue;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        requestIdValue = null;
                    } else {
                        requestIdValue = mrequestIdParser.parse(parser);
                    }
                    builder.requestId = requestIdValue;
                }
            });
            // featurePreferences is the only non-string field; its value goes through the map
            // parser, and a JsonContractException from it is caught and logged by the same path as
            // the scalars.
            fieldParserBuilder.put("featurePreferences", new FieldParser() {
                @Override
                public final void parse(final @Nonnull String fieldName, final @Nonnull JsonNode node, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode fieldValue = node.get(fieldName);
                    final ImmutableMap<String, String> featurePreferencesValue;
                    // An explicit null yields a null map, so the request is then rejected by the
                    // required-field check or, failing that, by the constructor's null check.
                    if (fieldValue.isNull()) {
                        featurePreferencesValue = null;
                    } else {
                        featurePreferencesValue = mFeaturePreferencesParser.parse(fieldValue);
                    }
                    builder.featurePreferences = featurePreferencesValue;
                }
                @Override
                public final void parse(final @Nonnull String fieldName, final @Nonnull JsonParser parser, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    final ImmutableMap<String, String> featurePreferencesValue;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        featurePreferencesValue = null;
                    } else {
                        // The map parser starts on the value token and has to finish on that
                        // value's last token, so the caller's next advance lands on the following
                        // field name.
                        featurePreferencesValue = mFeaturePreferencesParser.parse(parser);
                    }
                    builder.featurePreferences = featurePreferencesValue;
                }
            });
            // The table is built once here and never modified by parsing.
            mFieldParsers = fieldParserBuilder.build();
        }
        /**
         * Iterates the object's own field names rather than the table, so each field in the JSON
         * is visited once and an unknown one costs only a lookup.
         */
        @Override
        @Nonnull
        public SetCustomerPreferenceRequest parse(final @Nonnull JsonNode node) throws IOException, JsonContractException {
            // Rejects a non-object node before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "SetCustomerPreferenceRequest");
            final Builder builder = new SetCustomerPreferenceRequest.Builder();
            final Iterator<String> fieldNameIt = node.getFieldNames();
            while (fieldNameIt.hasNext()) {
                final String fieldName = fieldNameIt.next();
                final FieldParser fieldParser = mFieldParsers.get(fieldName);
                // Keys with no entry in the table are skipped without logging, so extra keys do
                // not fail the parse.
                if (fieldParser == null) {
                    continue;
                }
                // Only JsonContractException is caught and logged; IOException and any other
                // exception from a field parser propagates and aborts the whole parse.
                try {
                    fieldParser.parse(fieldName, node, builder);
                } catch (final JsonContractException jce) {
                    DLog.exception(jce,
                        fieldName + " failed to parse when parsing SetCustomerPreferenceRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Required fields are checked only after every field has been visited, so a required
            // field that was missing, explicitly null or failed to parse above is still null when
            // it reaches these checks; deviceTypeId and deviceId are not checked.
            JsonParsingUtils.throwIfAbsent(builder.customerId, this, "customerId");
            JsonParsingUtils.throwIfAbsent(builder.featureName, this, "featureName");
            JsonParsingUtils.throwIfAbsent(builder.sessionId, this, "sessionId");
            JsonParsingUtils.throwIfAbsent(builder.marketPlaceId, this, "marketPlaceId");
            JsonParsingUtils.throwIfAbsent(builder.clientId, this, "clientId");
            JsonParsingUtils.throwIfAbsent(builder.requestId, this, "requestId");
            JsonParsingUtils.throwIfAbsent(builder.featurePreferences, this, "featurePreferences");

            // Any required field still null at this point makes the constructor throw
            // NullPointerException, a backstop behind the checks above.
            return builder.build();
        }
        /**
         * The caller must position the parser on the object's START_OBJECT token; on return the
         * parser rests on the token for which isInsideObject returned false.
         */
        @Override
        @Nonnull
        public SetCustomerPreferenceRequest parse(final @Nonnull JsonParser parser) throws IOException, JsonParseException,
                JsonContractException {
            // Each streaming parse runs inside a DEBUG-level profiler trace, and the finally block
            // ends it even when parsing throws.
            final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "SetCustomerPreferenceRequest:Parse");
            try {
                // Fails before any token is consumed if the parser is not on START_OBJECT, for
                // example when the caller has already advanced onto the first field name.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

                final Builder builder = new SetCustomerPreferenceRequest.Builder();
                // Steps past START_OBJECT so the loop starts on the first field name, or on the
                // closing token when the object is empty.
                JsonToken currentToken = parser.nextToken();
                // Runs while isInsideObject accepts the current token; because each value is
                // consumed up to its last token, the loop sees the FIELD_NAME tokens and then the
                // terminating token.
                while (JsonValidator.isInsideObject(currentToken)) {
                    // Any other token inside the loop is passed over by the advance at the bottom.
                    if (currentToken == JsonToken.FIELD_NAME) {
                        final String fieldName = parser.getCurrentName();
                        final FieldParser fieldParser = mFieldParsers.get(fieldName);
                        // A name missing from the table still has a value that must be consumed,
                        // or the loop would treat that value's tokens as if they were fields.
                        if (fieldParser == null) {
                            // Skip field value
                            parser.nextToken();
                            // After nextToken lands on the value, skipChildren jumps to the
                            // matching end token of an object or array and does nothing for a
                            // scalar. Example: for "extra": {"a": [1]} the parser moves to
                            // START_OBJECT, skipChildren moves to its END_OBJECT, and the bottom
                            // advance reaches the next field.
                            parser.skipChildren();
                        } else {
                            try {
                                // The field parser does its own advance onto the value, so the
                                // parser must still be on the FIELD_NAME token when it is called.
                                fieldParser.parse(fieldName, parser, builder);
                            } catch (final JsonContractException jce) {
                                DLog.exception(jce,
                                fieldName + " failed to parse when parsing SetCustomerPreferenceRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                            }
                        }
                    }
                    // Advances past the last token of the value just handled, or past a stray
                    // token, to the next field name or the object's closing token.
                    currentToken = parser.nextToken();
                }

                // Same required-field checks as the tree path, also passing the parser's current
                // location, which at this point is the end of the object rather than the failing
                // field.
                JsonParsingUtils.throwIfAbsent(builder.customerId, this, "customerId", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.featureName, this, "featureName", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.sessionId, this, "sessionId", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.marketPlaceId, this, "marketPlaceId", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.clientId, this, "clientId", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.requestId, this, "requestId", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.featurePreferences, this, "featurePreferences", parser.getCurrentLocation());

                // Constructs the immutable request; the Optional wrapping and the final null
                // checks happen in the private constructor.
                return builder.build();
            } finally {
                Profiler.endTrace(traceKey);
            }
        }
    }

    /**
     * Mutable staging area filled by the field parsers or directly by tests; its public fields may
     * be set in any order, and it has no synchronization, so one builder should be filled and
     * built from a single thread.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {

        /**
         * Null means unset; for this field and deviceId, unset is allowed and becomes
         * Optional.absent.
         */
        public String deviceTypeId;
        public String customerId;
        public String deviceId;
        public String featureName;
        public String sessionId;
        public String marketPlaceId;
        public String clientId;
        /**
         * Stored as given: build keeps the same map reference, and since it is an ImmutableMap the
         * built request cannot be changed through it.
         */
        public ImmutableMap<String, String> featurePreferences;
        public String requestId;

        /**
         * May be called more than once; each call makes a new request from the builder's current
         * values, and later assignments to the builder do not affect requests already built.
         */
        public SetCustomerPreferenceRequest build() {
            return new SetCustomerPreferenceRequest(this);
        }
    }
}
