/*
 * Holds a substitution parameter made of two required strings (a value type and a key) and builds
 * it from JSON. The nested Parser reads either a Jackson tree node or a streaming parser
 * positioned on an object's opening token. It dispatches each known field name to a handler that
 * writes into a mutable Builder, and it ignores all other fields. After the whole object is read,
 * both fields are checked with JsonParsingUtils.throwIfAbsent, and the constructor checks them
 * again for null.
 */
package com.amazon.atv.discovery;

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

public class SubstitutionParameter {
    public final String paramValueType;
    public final String paramKey;

    /**
     * A null builder field makes this throw NullPointerException with a message naming that field.
     * During parsing, the constructor is reached only after the parser's own required-field
     * checks.
     */
    private SubstitutionParameter(final Builder builder) {
        this.paramValueType = Preconditions.checkNotNull(builder.paramValueType, "Unexpected null field: paramValueType");
        this.paramKey = Preconditions.checkNotNull(builder.paramKey, "Unexpected null field: paramKey");
    }

    /**
     * Compares both strings by value. Instances made by the constructor never hold null in either
     * field.
     */
    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof SubstitutionParameter)) {
            return false;
        }
        final SubstitutionParameter casted = (SubstitutionParameter)other;
        return Objects.equal(this.paramValueType, casted.paramValueType) && Objects.equal(this.paramKey, casted.paramKey);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.paramValueType, this.paramKey);
    }

    @Override
    @Nonnull
    public String toString() {
        return Objects.toStringHelper(this).add("paramValueType", this.paramValueType).add("paramKey", this.paramKey).toString();
    }

    /**
     * Both fields start null, and build succeeds only once both hold non-null strings. Each call
     * returns a new instance built from the current values.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public String paramValueType;
        public String paramKey;

        public SubstitutionParameter build() {
            return new SubstitutionParameter(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<SubstitutionParameter> {
        @Nonnull
        private final SimpleParsers.StringParser mStringParser;
        /**
         * Maps the two recognized field names to their handlers. Any other name has no entry and
         * is ignored.
         */
        @Nonnull
        private final ImmutableMap<String, FieldParser> mFieldParsers;
        
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;

            final ImmutableMap.Builder<String, FieldParser> fieldParserBuilder = ImmutableMap.builder();
            // A JSON null stores null here, so {"paramValueType": null, "paramKey": "k"} cannot
            // produce an instance: the required-field checks and the constructor both see
            // paramValueType as null.
            fieldParserBuilder.put("paramValueType", new FieldParser() {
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
                    builder.paramValueType = value;
                }
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    // Moves from the FIELD_NAME token onto the value before the null check. The
                    // paramKey handler below follows the same steps.
                    parser.nextToken();
                    final String value;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        value = null;
                    } else {
                        value = mStringParser.parse(parser);
                    }
                    builder.paramValueType = value;
                }
            });
            fieldParserBuilder.put("paramKey", new FieldParser() {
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
                    builder.paramKey = value;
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
                    builder.paramKey = value;
                }
            });

            mFieldParsers = fieldParserBuilder.build();
        }

        @Nonnull
        @Override
        public SubstitutionParameter parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Non-object input is rejected before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "SubstitutionParameter");
            final Builder builder = new Builder();
            for (final Iterator<String> fieldNames = node.getFieldNames(); fieldNames.hasNext(); ) {
                final String fieldName = fieldNames.next();
                final FieldParser fieldParser = mFieldParsers.get(fieldName);
                if (fieldParser != null) {
                    try {
                        fieldParser.parse(fieldName, node, builder);
                    }
                    catch (final JsonContractException jce) {
                        DLog.exception(jce, fieldName + " failed to parse when parsing SubstitutionParameter so we may drop this from the response " + "(if field was required). Will try to continue parsing.");
                    }
                }
            }
            // These checks run after every field has been visited, so a field's position in the
            // object does not matter. paramValueType is checked before paramKey.
            JsonParsingUtils.throwIfAbsent(builder.paramValueType, this, "paramValueType");
            JsonParsingUtils.throwIfAbsent(builder.paramKey, this, "paramKey");
            return builder.build();
        }

        @Nonnull
        @Override
        public SubstitutionParameter parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // The trace closes in the finally block, including when a required field is missing
            // and the checks below throw.
            final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "SubstitutionParameter:Parse");
            try {
                // The caller must have moved the parser onto the object's START_OBJECT token
                // before calling.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
                final Builder builder = new Builder();
                // Handlers and the skip branch consume a whole field value, so each token read
                // here is the next FIELD_NAME or the token that ends the object.
                for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                    if (token == JsonToken.FIELD_NAME) {
                        final String fieldName = parser.getCurrentName();
                        final FieldParser fieldParser = mFieldParsers.get(fieldName);
                        // Unknown field: step onto its value, then skip any nested object or
                        // array, so that the loop's next read lands on the following field.
                        if (fieldParser == null) {
                            parser.nextToken();
                            parser.skipChildren();
                        }
                        else {
                            try {
                                fieldParser.parse(fieldName, parser, builder);
                            }
                            catch (final JsonContractException jce) {
                                DLog.exception(jce, fieldName + " failed to parse when parsing SubstitutionParameter so we may drop this from the response " + "(if field was required). Will try to continue parsing.");
                            }
                        }
                    }
                }
                // The location passed is where the parser stands after the loop, at the token that
                // ended the object, not where the missing field would have appeared.
                JsonParsingUtils.throwIfAbsent(builder.paramValueType, this, "paramValueType", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.paramKey, this, "paramKey", parser.getCurrentLocation());
                return builder.build();
            }
            finally {
                Profiler.endTrace(traceKey);
            }
        }

        /**
         * One method per Parser.parse entry point: the tree form looks the value up by name in the
         * object node, and the streaming form starts on the field name token.
         */
        private interface FieldParser {
            void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException;

            void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException;
        }
    }
}
