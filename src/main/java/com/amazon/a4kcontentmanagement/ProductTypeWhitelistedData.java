/*
 * Holds three optional values read from a JSON object: string lists under removedAsins and
 * includedAsins, and a string under eTag. Parser reads them either from a streaming JsonParser or
 * from a JsonNode tree. Both paths look each field name up in one map of per-field parsers, store
 * the value in a mutable Builder, and then call build to get the immutable result. Any field that
 * was missing, held JSON null or failed to parse ends up as Optional.absent. Unknown fields are
 * skipped, and a JsonContractException in one field is logged without stopping the others.
 */
package com.amazon.a4kcontentmanagement;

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

public class ProductTypeWhitelistedData {

    /**
     * Absent when the input lacked the field, held JSON null for it, or its value threw a
     * JsonContractException; otherwise it holds the list the list parser returned.
     */
    public final Optional<ImmutableList<String>> removedAsins;

    public final Optional<String> eTag;

    public final Optional<ImmutableList<String>> includedAsins;

    /**
     * Reads the builder's fields once at construction, wrapping null as absent. Later
     * reassignments on the same builder do not reach an object that is already built.
     */
    private ProductTypeWhitelistedData(@Nonnull final Builder builder) {

        this.removedAsins = Optional.fromNullable(builder.removedAsins);
        this.eTag = Optional.fromNullable(builder.eTag);
        this.includedAsins = Optional.fromNullable(builder.includedAsins);
    }

    /**
     * Value equality over all three Optionals. For example, two instances that both lack eTag and
     * hold equal lists compare equal.
     */
    @Override
    public boolean equals(@javax.annotation.Nullable final Object other) {

        if (other == this) {
            return true;
        } else if (! (other instanceof ProductTypeWhitelistedData)) {
            return false;
        }

        final ProductTypeWhitelistedData that = (ProductTypeWhitelistedData) other;
        return Objects.equal(this.removedAsins, that.removedAsins)
                && Objects.equal(this.eTag, that.eTag)
                && Objects.equal(this.includedAsins, that.includedAsins);
    }

    /**
     * Hashes the same three fields that equals compares, so equal instances get equal hash codes.
     */
    @Override
    public int hashCode() {

        return Objects.hashCode(removedAsins, eTag, includedAsins);
    }

    @Override
    public String toString() {

        return Objects.toStringHelper(this)
                .add("removedAsins", removedAsins)
                .add("eTag", eTag)
                .add("includedAsins", includedAsins)
                .toString();
    }

    public static class Parser
            extends JacksonJsonParserBase<ProductTypeWhitelistedData> {

        private final SimpleParsers.StringParser mstringParser = SimpleParsers.StringParser.INSTANCE;
        private final ListParser<String> mASINListParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);

        /**
         * Keyed by the exact JSON field name. A name with no entry gets null from get, and both
         * parse paths treat that as an unknown field to skip.
         */
        private final ImmutableMap<String, FieldParser> mFieldParsers;

        public Parser(@Nonnull final ObjectMapper objectMapper) {

            super(objectMapper);
            final ImmutableMap.Builder<String, FieldParser> fieldParsersBuilder =
                    ImmutableMap.builder();

            // Each entry implements both FieldParser methods so that the streaming and tree paths
            // fill the builder the same way.
            fieldParsersBuilder.put("removedAsins", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonParser parser,
                                        @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {

                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    // The parser arrives positioned on the FIELD_NAME token. It has to step onto
                    // the value before the null test, which reads the current token.
                    parser.nextToken();
                    ImmutableList<String> removedAsins = null;
                    // A JSON null never reaches the list parser. It leaves the field null, which
                    // also clears a value set by an earlier occurrence of the same field name.
                    if (parser.getCurrentToken() != JsonToken.VALUE_NULL) {
                        removedAsins = mASINListParser.parse(parser);
                    }

                    // The assignment happens only after the delegate returns. If the delegate
                    // throws a JsonContractException, the builder keeps whatever value it had
                    // before.
                    builder.removedAsins = removedAsins;
                }

                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonNode node,
                                        @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {

                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    // fieldName must be a key present in node. The tree parse takes names from
                    // node.getFieldNames, so fieldNode is non-null whenever it is reached from
                    // there.
                    final JsonNode fieldNode = node.get(fieldName);
                    ImmutableList<String> removedAsins = null;
                    // isNull is true only for a JSON null literal, which is stored as null and so
                    // later becomes absent.
                    if (!fieldNode.isNull()) {
                        removedAsins = mASINListParser.parse(fieldNode);
                    }

                    builder.removedAsins = removedAsins;
                }
            });

            // Same scheme as removedAsins, except the value is a single string handed to
            // mstringParser.
            fieldParsersBuilder.put("eTag", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonParser parser,
                                        @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {

                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    parser.nextToken();
                    String eTag = null;
                    if (parser.getCurrentToken() != JsonToken.VALUE_NULL) {
                        eTag = mstringParser.parse(parser);
                    }

                    builder.eTag = eTag;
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
                    String eTag = null;
                    if (!fieldNode.isNull()) {
                        eTag = mstringParser.parse(fieldNode);
                    }

                    builder.eTag = eTag;
                }
            });

            // Same scheme as removedAsins, filling includedAsins instead.
            fieldParsersBuilder.put("includedAsins", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonParser parser,
                                        @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {

                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    parser.nextToken();
                    ImmutableList<String> includedAsins = null;
                    if (parser.getCurrentToken() != JsonToken.VALUE_NULL) {
                        includedAsins = mASINListParser.parse(parser);
                    }

                    builder.includedAsins = includedAsins;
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
                    ImmutableList<String> includedAsins = null;
                    if (!fieldNode.isNull()) {
                        includedAsins = mASINListParser.parse(fieldNode);
                    }

                    builder.includedAsins = includedAsins;
                }
            });

            // ImmutableMap's builder throws IllegalArgumentException if the same key was put
            // twice, so every field name must be registered only once.
            mFieldParsers = fieldParsersBuilder.build();
        }

        /**
         * Precondition: the parser's current token must already be the object's START_OBJECT,
         * otherwise checkEqual rejects it.
         */
        @Override
        @Nonnull
        public ProductTypeWhitelistedData parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            // The trace starts before validation, so the finally block closes it even when
            // checkEqual or a field parser throws.
            final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "ProductTypeWhitelistedData:Parse");
            try {
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

                final Builder builder = new Builder();
                JsonToken currentToken = parser.nextToken();
                // The loop ends at the first token that JsonValidator.isInsideObject rejects, and
                // the parser is left on that token.
                while (JsonValidator.isInsideObject(currentToken)) {
                    // Only FIELD_NAME tokens trigger work; any other token just advances the loop.
                    if (currentToken == JsonToken.FIELD_NAME) {
                        final String fieldName = parser.getCurrentName();
                        final FieldParser fieldParser = mFieldParsers.get(fieldName);
                        // For an unknown field, nextToken moves onto its value, and skipChildren
                        // jumps over a whole object or array (a scalar needs no skip). The loop's
                        // next nextToken then lands past that value.
                        if (fieldParser == null) {
                            parser.nextToken();
                            parser.skipChildren();
                        } else {
                            // Only JsonContractException is caught and logged, leaving that field
                            // unset. IOException and JsonParseException still propagate and abort
                            // the whole parse.
                            try {
                                fieldParser.parse(fieldName, parser, builder);
                            } catch (final JsonContractException e) {
                                DLog.exception(e, fieldName + " failed to parse when parsing ProductTypeWhitelistedData so we may drop this from the response (if field was required). Will try to continue parsing.");
                            }
                        }
                    }
                    currentToken = parser.nextToken();
                }

                // Builds even if no field was recognised, giving an instance with all three values
                // absent.
                return builder.build();
            } finally {
                Profiler.endTrace(traceKey);
            }
        }

        /**
         * Tree counterpart of the streaming parse: a non-object node is rejected up front, and
         * unknown names are silently ignored.
         */
        @Override
        @Nonnull
        public ProductTypeWhitelistedData parse(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "ProductTypeWhitelistedData");

            final Builder builder = new Builder();
            // Each name from getFieldNames is looked up in mFieldParsers, and the matching parser
            // reads that name's value back out of node.
            for (final Iterator<String> it = node.getFieldNames(); it.hasNext(); ) {
                final String fieldName = it.next();
                final FieldParser fieldParser = mFieldParsers.get(fieldName);
                if (fieldParser != null) {
                    try {
                        // A JsonContractException here is logged and the loop moves on to the next
                        // field name, so one bad field does not lose the others.
                        fieldParser.parse(fieldName, node, builder);
                    } catch (final JsonContractException e) {
                        DLog.exception(e, fieldName + " failed to parse when parsing ProductTypeWhitelistedData so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            return builder.build();
        }

        /**
         * Two entry points per field, one for each input form, both writing into the shared
         * Builder passed by the caller.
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
     * Public mutable fields with no validation. Any of them may stay null, which build turns into
     * absent, and each build call creates a new instance from the current field values.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {

        public ImmutableList<String> removedAsins;

        public String eTag;

        public ImmutableList<String> includedAsins;

        public ProductTypeWhitelistedData build() {

            return new ProductTypeWhitelistedData(this);
        }
    }

}
