/*
 * Holds an optional weblabName and treatmentName, and converts them to and from a JSON object.
 * Parser follows the same flow for a streaming JsonParser or a JsonNode tree: look each field name
 * up in a per-field parser map, store the value in a mutable Builder, then build an immutable
 * Treatment in which any unset or null field is absent. Generator writes only the present fields
 * back out. Because an omitted field leaves the builder field null, absent values survive a write
 * followed by a parse as absent.
 */
package com.amazon.atv.datacollection;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.json.JacksonJsonGenerator;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleGenerators;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.org.codehaus.jackson.JsonGenerator;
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

public class Treatment {

    /**
     * Absent when the field was missing, JSON null, or failed to parse with a
     * JsonContractException.
     */
    public final Optional<String> weblabName;

    public final Optional<String> treatmentName;

    /**
     * Wraps each builder field with Optional.fromNullable, so null becomes absent and any other
     * value becomes present.
     */
    private Treatment(@Nonnull final Builder builder) {

        this.weblabName = Optional.fromNullable(builder.weblabName);
        this.treatmentName = Optional.fromNullable(builder.treatmentName);
    }

    /**
     * Two Treatments are equal when both Optionals match by value, including when both are absent.
     */
    @Override
    public boolean equals(@javax.annotation.Nullable final Object other) {

        if (other == this) {
            return true;
        } else if (! (other instanceof Treatment)) {
            return false;
        }

        final Treatment that = (Treatment) other;
        return Objects.equal(this.weblabName, that.weblabName)
                && Objects.equal(this.treatmentName, that.treatmentName);
    }

    /**
     * Built from the same two fields as equals, keeping hashCode consistent with it.
     */
    @Override
    public int hashCode() {

        return Objects.hashCode(weblabName, treatmentName);
    }

    @Override
    public String toString() {

        return Objects.toStringHelper(this)
                .add("weblabName", weblabName)
                .add("treatmentName", treatmentName)
                .toString();
    }

    public static class Parser
            extends JacksonJsonParserBase<Treatment> {

        private final SimpleParsers.StringParser mbasicStringParser = SimpleParsers.StringParser.INSTANCE;

        /**
         * Maps exact JSON field names to parsers. Names without an entry are skipped on both parse
         * paths.
         */
        private final ImmutableMap<String, FieldParser> mFieldParsers;

        public Parser(@Nonnull final ObjectMapper objectMapper) {

            super(objectMapper);
            final ImmutableMap.Builder<String, FieldParser> fieldParsersBuilder =
                    ImmutableMap.builder();

            fieldParsersBuilder.put("weblabName", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonParser parser,
                                        @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {

                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    // Step from the FIELD_NAME token to its value, because the JSON null test
                    // below inspects the current token.
                    parser.nextToken();
                    String weblabName = null;
                    // JSON null is not passed to the string parser and leaves weblabName null,
                    // overwriting any value set earlier in the same object.
                    if (parser.getCurrentToken() != JsonToken.VALUE_NULL) {
                        weblabName = mbasicStringParser.parse(parser);
                    }

                    // This is reached only if parsing returned normally, so a thrown
                    // JsonContractException leaves the previous builder value in place.
                    builder.weblabName = weblabName;
                }

                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonNode node,
                                        @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {

                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    // node must contain fieldName. The tree parse supplies names from
                    // node.getFieldNames, which guarantees that here.
                    final JsonNode fieldNode = node.get(fieldName);
                    String weblabName = null;
                    if (!fieldNode.isNull()) {
                        weblabName = mbasicStringParser.parse(fieldNode);
                    }

                    builder.weblabName = weblabName;
                }
            });

            // Same handling as weblabName, writing treatmentName instead.
            fieldParsersBuilder.put("treatmentName", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonParser parser,
                                        @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {

                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    parser.nextToken();
                    String treatmentName = null;
                    if (parser.getCurrentToken() != JsonToken.VALUE_NULL) {
                        treatmentName = mbasicStringParser.parse(parser);
                    }

                    builder.treatmentName = treatmentName;
                }

                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonNode node,
                                        @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {

                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode fieldNode = node.get(fieldName);
                    String treatmentName = null;
                    if (!fieldNode.isNull()) {
                        treatmentName = mbasicStringParser.parse(fieldNode);
                    }

                    builder.treatmentName = treatmentName;
                }
            });

            // Registering the same key twice would make build throw IllegalArgumentException.
            mFieldParsers = fieldParsersBuilder.build();
        }

        @Override
        @Nonnull
        public Treatment parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            // Started before the START_OBJECT check so that the finally block always ends the
            // trace, even on a failed check.
            final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "Treatment:Parse");
            try {
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

                final Builder builder = new Builder();
                JsonToken currentToken = parser.nextToken();
                // Runs until JsonValidator.isInsideObject rejects a token, and the parser stays on
                // that token when parse returns.
                while (JsonValidator.isInsideObject(currentToken)) {
                    if (currentToken == JsonToken.FIELD_NAME) {
                        final String fieldName = parser.getCurrentName();
                        final FieldParser fieldParser = mFieldParsers.get(fieldName);
                        // Unknown field: move onto its value, then skipChildren passes over a
                        // nested object or array so the next nextToken reaches the following
                        // field.
                        if (fieldParser == null) {
                            parser.nextToken();
                            parser.skipChildren();
                        } else {
                            // Swallows only JsonContractException, logging it with the field name.
                            // Other IOExceptions propagate out of parse.
                            try {
                                fieldParser.parse(fieldName, parser, builder);
                            } catch (final JsonContractException e) {
                                DLog.exception(e, fieldName + " failed to parse when parsing Treatment so we may drop this from the response (if field was required). Will try to continue parsing.");
                            }
                        }
                    }
                    currentToken = parser.nextToken();
                }

                return builder.build();
            } finally {
                Profiler.endTrace(traceKey);
            }
        }

        @Override
        @Nonnull
        public Treatment parse(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "Treatment");

            final Builder builder = new Builder();
            // Each field name appears once in a tree, so unlike the streaming path, no later
            // duplicate can overwrite an earlier value.
            for (final Iterator<String> it = node.getFieldNames(); it.hasNext(); ) {
                final String fieldName = it.next();
                final FieldParser fieldParser = mFieldParsers.get(fieldName);
                if (fieldParser != null) {
                    try {
                        // A failing field is logged and skipped, and the remaining field names are
                        // still processed.
                        fieldParser.parse(fieldName, node, builder);
                    } catch (final JsonContractException e) {
                        DLog.exception(e, fieldName + " failed to parse when parsing Treatment so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            return builder.build();
        }

        /**
         * Gives each field one parse method per input form, so both Parser paths share the same
         * per-field logic.
         */
        private interface FieldParser {

            void parse(
                    @Nonnull final String fieldName,
                    @Nonnull final JsonParser parser,
                    @Nonnull final Builder builder)
                    throws IOException, JsonParseException, JsonContractException;

            void parse(
                    @Nonnull final String fieldName,
                    @Nonnull final JsonNode node,
                    @Nonnull final Builder builder)
                    throws IOException, JsonParseException, JsonContractException;

        }
    }

    /**
     * Plain mutable holder with public fields. Tests or parsers set what they have and call build,
     * and unset fields become absent.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {

        public String weblabName;

        public String treatmentName;

        public Treatment build() {

            return new Treatment(this);
        }
    }

    /**
     * Writes a Treatment as a JSON object holding only its present fields.
     */
    public static class Generator implements JacksonJsonGenerator<Treatment> {

        private final SimpleGenerators.StringGenerator mbasicStringGenerator = SimpleGenerators.StringGenerator.INSTANCE;

        /**
         * input must be non-null, since writeFields reads its fields directly.
         */
        @Override
        public void generate(Treatment input, JsonGenerator jsonGenerator)
                throws IOException {
            // The braces are written here and not in writeFields, so writeFields can also add
            // these fields to an object the caller has already opened.
            jsonGenerator.writeStartObject();

            writeFields(input, jsonGenerator);

            jsonGenerator.writeEndObject();
        }

        /**
         * Absent values are omitted instead of written as null. For example, a Treatment with only
         * treatmentName present produces just a treatmentName entry.
         */
        public void writeFields(Treatment input, JsonGenerator generator)
                throws IOException {
            if (input.weblabName.isPresent()) {
                generator.writeFieldName("weblabName");
                mbasicStringGenerator.generate(input.weblabName.get(), generator);
            }
            // Fields are written in a fixed order, weblabName before treatmentName, whenever both
            // are present.
            if (input.treatmentName.isPresent()) {
                generator.writeFieldName("treatmentName");
                mbasicStringGenerator.generate(input.treatmentName.get(), generator);
            }
        }
    }
}
