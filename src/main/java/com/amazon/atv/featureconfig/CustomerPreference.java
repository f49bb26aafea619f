/*
 * Models a customer's preference for one feature as an optional name plus an optional
 * string-to-string map, and builds it from JSON. The nested Parser keeps a fixed table from JSON
 * key to FieldParser. Both entry points, one taking a JsonNode tree and one taking a streaming
 * JsonParser, look up each key in that table and let the matching FieldParser write into a fresh
 * mutable Builder, then call Builder.build(). A field whose parse throws JsonContractException is
 * logged and left unset, so the rest of the object still parses. A key that is missing, JSON null
 * or failed becomes Optional.absent().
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

public class CustomerPreference {
    /**
     * Absent whenever the Builder field was null at build time: key missing, explicit JSON null,
     * or a contract failure while parsing that field.
     */
    public final Optional<String> featureName;
    public final Optional<ImmutableMap<String, String>> featurePreferences;

    private CustomerPreference(Builder builder) {
        this.featureName = Optional.fromNullable(builder.featureName);
        this.featurePreferences = Optional.fromNullable(builder.featurePreferences);
    }

    /**
     * A null or foreign argument fails the instanceof check, and isEqual then stays false. For a
     * CustomerPreference, the result is true only when both Optional fields match by
     * Objects.equal.
     */
    public boolean equals(Object o) {
        if (o == this)
            return true;
        boolean isCustomerPreference = o instanceof CustomerPreference;
        boolean isEqual = false;
        if (isCustomerPreference) {
            isEqual = Objects.equal(this.featureName, ((CustomerPreference) o).featureName);
            if (!isEqual || !Objects.equal(this.featurePreferences, ((CustomerPreference) o).featurePreferences))
                return false;
        }
        return isEqual;
    }

    /**
     * Hashes the same two fields that equals compares, so equal instances share a hash code.
     */
    public int hashCode() {
        return Objects.hashCode(this.featureName, this.featurePreferences);
    }

    public String toString() {
        return Objects.toStringHelper(this).add("featureName", this.featureName).add("featurePreferences", this.featurePreferences).toString();
    }

    /**
     * Each parse call creates its own Builder, so the only state a Parser carries between calls is
     * the sub-parsers and the field table built in the constructor.
     */
    public static class Parser extends JacksonJsonParserBase<CustomerPreference> {
        private final SimpleParsers.StringParser mFeatureNameParser = SimpleParsers.StringParser.INSTANCE;

        private final MapParser<String, String> mFeaturePreferencesParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);

        /**
         * Matching is by exact key string. Keys not in this table are ignored by the tree parse
         * and skipped by the streaming parse.
         */
        private final ImmutableMap<String, FieldParser> mFieldParsers;

        public Parser(@Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
            ImmutableMap.Builder<String, FieldParser> builder = ImmutableMap.builder();
            builder.put("featureName", new FieldParser() {
                public final void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull CustomerPreference.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    String featureName;
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    // The name comes from the node's own field iterator, so get returns a node
                    // here. An explicit JSON null arrives as a node whose isNull() is true, and it
                    // stores null rather than calling the string parser.
                    JsonNode jsonNode = node.get(fieldName);
                    if (jsonNode.isNull()) {
                        featureName = null;
                    } else {
                        featureName = CustomerPreference.Parser.this.mFeatureNameParser.parse(jsonNode);
                    }
                    // The builder is written only after the sub-parser returns, so a thrown
                    // JsonContractException leaves the field as it was.
                    builder.featureName = featureName;
                }

                public final void parse(@Nonnull String fieldName, @Nonnull JsonParser parser, @Nonnull CustomerPreference.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    String featureName;
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    // On entry the parser sits on the FIELD_NAME token, and this advance moves it
                    // onto the value so that the null check and the sub-parser both see the value.
                    parser.nextToken();
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        featureName = null;
                    } else {
                        featureName = CustomerPreference.Parser.this.mFeatureNameParser.parse(parser);
                    }
                    builder.featureName = featureName;
                }
            });
            builder.put("featurePreferences", new FieldParser() {
                public final void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull CustomerPreference.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    ImmutableMap<String, String> featurePreferences;
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    JsonNode jsonNode = node.get(fieldName);
                    if (jsonNode.isNull()) {
                        featurePreferences = null;
                    } else {
                        featurePreferences = CustomerPreference.Parser.this.mFeaturePreferencesParser.parse(jsonNode);
                    }
                    builder.featurePreferences = featurePreferences;
                }

                public final void parse(@Nonnull String fieldName, @Nonnull JsonParser parser, @Nonnull CustomerPreference.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    ImmutableMap<String, String> featurePreferences;
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        featurePreferences = null;
                    } else {
                        featurePreferences = CustomerPreference.Parser.this.mFeaturePreferencesParser.parse(parser);
                    }
                    builder.featurePreferences = featurePreferences;
                }
            });
            this.mFieldParsers = builder.build();
        }

        @Nonnull
        public CustomerPreference parse(@Nonnull JsonNode node) throws IOException, JsonContractException {
            // Runs before the Builder is created, so no field is read from a node that fails this
            // check.
            JsonParsingUtils.throwIfNotObject(node, "CustomerPreference");
            Builder builder = new Builder();
            Iterator<String> iterator = node.getFieldNames();
            while (iterator.hasNext()) {
                String fieldName = iterator.next();
                FieldParser fieldParser = this.mFieldParsers.get(fieldName);
                if (fieldParser != null)
                    try {
                        fieldParser.parse(fieldName, node, builder);
                    } catch (JsonContractException jsonContractException) {
                        // Only JsonContractException is caught. An IOException or
                        // JsonParseException still aborts the whole parse. For example, if the
                        // featurePreferences map breaks its contract, featureName is still
                        // returned and featurePreferences comes back absent.
                        DLog.exception(jsonContractException, fieldName + " failed to parse when parsing CustomerPreference so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
            }
            return builder.build();
        }

        @Nonnull
        public CustomerPreference parse(@Nonnull JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // The trace is closed in the finally block, so it ends even when parsing throws.
            TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "CustomerPreference:Parse");
            try {
                // Precondition: the caller must already have advanced the parser onto
                // START_OBJECT. This method does not consume that token itself.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
                Builder builder = new Builder();
                // Reads token by token until JsonValidator reports the object has ended. Value
                // tokens are consumed inside the field parsers or the skip branch, so the loop
                // itself acts only on field names.
                for (JsonToken currentToken = parser.nextToken(); JsonValidator.isInsideObject(currentToken); currentToken = parser.nextToken()) {
                    if (currentToken == JsonToken.FIELD_NAME) {
                        String fieldName = parser.getCurrentName();
                        FieldParser fieldParser = this.mFieldParsers.get(fieldName);
                        if (fieldParser == null) {
                            // Unknown field: skip its value entirely
                            parser.nextToken();
                            // For an object or array value, skipChildren jumps to its matching end
                            // token, and for a scalar it does nothing. Either way the next
                            // nextToken lands on the following field name or on the end of this
                            // object.
                            parser.skipChildren();
                            continue;
                        }
                        try {
                            // If a key repeats in the stream, each occurrence is parsed again and
                            // the last successful value overwrites earlier ones in the builder.
                            fieldParser.parse(fieldName, parser, builder);
                        } catch (JsonContractException jsonContractException) {
                            DLog.exception(jsonContractException, fieldName + " failed to parse when parsing CustomerPreference so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                    }
                }
                return builder.build();
            } finally {
                Profiler.endTrace(traceKey);
            }
        }

        /**
         * The two overloads mirror the two Parser entry points, one reading from an already-built
         * tree and one reading from the token stream. Each implementation checks its arguments and
         * assigns its Builder field.
         */
        private static interface FieldParser {
            void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull CustomerPreference.Builder builder) throws IOException, JsonParseException, JsonContractException;

            void parse(@Nonnull String fieldName, @Nonnull JsonParser parser, @Nonnull CustomerPreference.Builder builder) throws IOException, JsonParseException, JsonContractException;
        }
    }

    /**
     * Fields are public so that the parsers and tests can set them directly. build() may be called
     * more than once, and each call produces an instance reflecting the fields at that moment. The
     * map is handed over by reference, which is harmless because it is an ImmutableMap.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public String featureName;

        public ImmutableMap<String, String> featurePreferences;

        public CustomerPreference build() {
            return new CustomerPreference(this);
        }
    }
}
