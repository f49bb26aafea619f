/*
 * Turns a reviews fragment in JSON into an immutable ReviewsFragmentV1 that carries an optional
 * rating on top of whatever the base ReviewsFragment holds. The Parser accepts either an already
 * built JsonNode tree or a streaming JsonParser positioned on an object's opening brace. Both
 * paths look each field name up in one shared map of per-field handlers that fill a Builder.
 * Unknown fields are skipped, and a field that breaks its contract is logged and skipped. Only a
 * missing version aborts the parse. build() is called last to freeze the result.
 */
package com.amazon.atv.title.v1.fragment.reviews.v1;

import com.amazon.atv.title.v1.ReviewsFragment;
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
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class ReviewsFragmentV1 extends ReviewsFragment {
    /**
     * Absent when the builder's rating was never set or the JSON value was null; present
     * otherwise.
     */
    public final Optional<AmazonRating> rating;

    private ReviewsFragmentV1(@Nonnull Builder builder) {
        super(builder);

        // fromNullable maps the builder's null to Optional.absent(), so callers never see a null
        // rating field.
        this.rating = Optional.fromNullable(builder.rating);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof ReviewsFragmentV1)) {
            return false;
        }

        ReviewsFragmentV1 other = (ReviewsFragmentV1) obj;

        // Both the superclass state and the rating must match; super.equals is given obj so the
        // parent compares its own fields.
        return super.equals(obj)
                && Objects.equal(rating, other.rating);
    }

    @Override
    public int hashCode() {
        // Folds the parent hash with rating so objects that are equal by equals() also hash
        // equally.
        return Objects.hashCode(super.hashCode(), rating);
    }

    @Override
    public String toString() {
        // Only rating is printed; fields held by the superclass do not appear in this string.
        return Objects.toStringHelper(this)
                .add("rating", rating)
                .toString();
    }

    /**
     * A utility class so that a {@link ReviewsFragmentV1} can be built incrementally.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder extends ReviewsFragment.Builder {
        /**
         * Defaults to null, and stays null when the field is missing or explicitly null in the
         * JSON.
         */
        public AmazonRating rating;

        public Builder() {}

        /**
         * Each call creates a new fragment from the builder's current values; the builder can keep
         * being changed afterwards.
         */
        public ReviewsFragmentV1 build() {
            return new ReviewsFragmentV1(this);
        }
    }

    /**
     * Keeps no per-parse state, because each parse call makes its own Builder; the handler map is
     * only read after construction.
     */
    public static class Parser extends JacksonJsonParserBase<ReviewsFragmentV1> {
        private final AmazonRating.Parser mAmazonRatingParser;
        private final SimpleParsers.StringParser mValidUntilTimestampParser;
        private final SimpleParsers.StringParser mFragmentVersionParser;
        /**
         * Maps a JSON field name to the handler that writes it into the Builder; names not in this
         * map are ignored by both parse paths.
         */
        private final ImmutableMap<String, FieldParser> mFieldParsers;

        public Parser(@Nonnull ObjectMapper oMapper) {
            super(oMapper);
            mAmazonRatingParser = new AmazonRating.Parser(oMapper);
            // Version and validUntil share the same singleton string parser; they are kept as
            // separate fields only for naming.
            mValidUntilTimestampParser = SimpleParsers.StringParser.INSTANCE;
            mFragmentVersionParser = SimpleParsers.StringParser.INSTANCE;

            // Register a parser for each known field, keyed by field name
            ImmutableMap.Builder<String, FieldParser> fieldParserBuilder = ImmutableMap.builder();

            fieldParserBuilder.put("version", new FieldParser() {
                @Override
                public final void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    // The key comes from the object's own field names, so get returns a node; a
                    // JSON null becomes a null version instead of reaching the string parser.
                    final JsonNode versionNode = node.get(fieldName);
                    builder.version = versionNode.isNull() ? null : mFragmentVersionParser.parse(versionNode);
                }

                @Override
                public final void parse(@Nonnull String fieldName, @Nonnull JsonParser parser, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    // If parser token is a field name, parser needs to advance before being able to get the value
                    parser.nextToken();
                    // After nextToken the current token is the value; for {"version":null} it is
                    // VALUE_NULL, so version is set to null and nothing more is consumed.
                    builder.version = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : mFragmentVersionParser.parse(parser);
                }
            });

            fieldParserBuilder.put("rating", new FieldParser() {
                @Override
                public final void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode ratingNode = node.get(fieldName);
                    // The rating object is handed whole to AmazonRating.Parser; an explicit null
                    // leaves builder.rating null.
                    builder.rating = ratingNode.isNull() ? null : mAmazonRatingParser.parse(ratingNode);
                }

                @Override
                public final void parse(@Nonnull String fieldName, @Nonnull JsonParser parser, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    // If parser token is a field name, parser needs to advance before being able to get the value
                    parser.nextToken();
                    // The nested parser starts on the value's first token, which for an object is
                    // START_OBJECT, and must leave the stream on that value's last token.
                    builder.rating = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : mAmazonRatingParser.parse(parser);
                }
            });

            fieldParserBuilder.put("validUntil", new FieldParser() {
                @Override
                public final void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode validUntilNode = node.get(fieldName);
                    // Same null handling as version: {"validUntil":null} stores null, and any
                    // other value is read as a string.
                    builder.validUntil = validUntilNode.isNull() ? null : mValidUntilTimestampParser.parse(validUntilNode);
                }

                @Override
                public final void parse(@Nonnull String fieldName, @Nonnull JsonParser parser, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    // If parser token is a field name, parser needs to advance before being able to get the value
                    parser.nextToken();
                    builder.validUntil = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : mValidUntilTimestampParser.parse(parser);
                }
            });

            // The map is immutable, so lookups from repeated parse calls never see it change.
            mFieldParsers = fieldParserBuilder.build();
        }

        @Nonnull
        @Override
        public ReviewsFragmentV1 parse(@Nonnull JsonNode node) throws IOException, JsonContractException {
            // Rejects arrays, scalars and nulls before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "ReviewsFragmentV1");

            final Builder builder = new Builder();

            // Fields are visited in document order; for a duplicate key the tree keeps only one
            // value, so the handler runs once.
            for (Iterator<String> jsonFieldIter = node.getFieldNames(); jsonFieldIter.hasNext();) {
                String field = jsonFieldIter.next();
                FieldParser fieldParser = mFieldParsers.get(field);
                if (fieldParser != null) {
                    try {
                        fieldParser.parse(field, node, builder);
                    } catch (JsonContractException e) {
                        // A contract failure in one field is logged and that field is left as it
                        // was, so for example a bad rating still yields a fragment with an empty
                        // rating.
                        DLog.exception(e, field + " failed to parse when parsing ReviewsFragmentV1 so we may drop this from the response (if field was required). "
                                + "Will try to continue parsing.");
                    }
                }
            }

            // Version is the only required field; if it is missing or null, the whole parse fails
            // here even when the other fields parsed.
            JsonParsingUtils.throwIfAbsent(builder.version, this, "version");

            return builder.build();
        }

        @Nonnull
        @Override
        public ReviewsFragmentV1 parse(@Nonnull JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            // The trace is closed in the finally block, so it ends whether parsing returns or
            // throws.
            final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "ReviewsFragmentV1:Parse");
            try {
                // The caller must already have advanced the stream to START_OBJECT; the stream is
                // not advanced for it.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

                final Builder builder = new Builder();

                // Each pass starts on a token inside the object; the loop stops at the token that
                // isInsideObject rejects, which leaves that token current for the caller.
                for (JsonToken jsonToken = jp.nextToken(); JsonValidator.isInsideObject(jsonToken); jsonToken = jp.nextToken()) {
                    if (jsonToken == JsonToken.FIELD_NAME) {
                        String fieldName = jp.getCurrentName();
                        FieldParser fieldParser = mFieldParsers.get(fieldName);
                        if (fieldParser == null) {
                            // Unknown field: skip its value
                            jp.nextToken();
                            // nextToken moves onto the value and skipChildren jumps past a nested
                            // object or array. For "extra":{"a":1} the stream ends on the inner
                            // '}', and for a scalar it stays on the scalar, so the loop's next
                            // nextToken lands on the following field name.
                            jp.skipChildren();
                        } else {
                            try {
                                // The handler advances to the value itself and leaves the stream
                                // on the value's last token, as the FieldParser contract requires.
                                fieldParser.parse(fieldName, jp, builder);
                            } catch (JsonContractException e) {
                                DLog.exception(e, fieldName + " failed to parse when parsing ReviewsFragmentV1 so we may drop this from the response (if field was required). "
                                        + "Will try to continue parsing.");
                            }
                        }
                    }
                }

                // Same required-version check as the tree path, but it also reports the stream
                // location so the error can point into the JSON.
                JsonParsingUtils.throwIfAbsent(builder.version, this, "version", jp.getCurrentLocation());

                return builder.build();
            } finally {
                Profiler.endTrace(traceKey);
            }
        }

        // Interface for parsing separate fields of the fragment in the JSON string
        private interface FieldParser {
            /**
             * parse a single field (and any inner structures) from the given node
             *
             * @param field the name of the field we are parsing
             * @param node the containing json structure
             * @param builder the object this method is to be populating
             * @throws IOException
             * @throws JsonParseException
             * @throws JsonContractException
             */
            void parse(String field, JsonNode node, Builder builder) throws IOException, JsonParseException, JsonContractException;

            /**
             * Parse a single field (and any inner structures) from a token stream starting when the current token is the field name of the field we are wanting to parse
             * At the end of the parsing, the token stream must be consumed such that the next nextToken() call returns the next field name
             *
             * @param field
             * @param parser
             * @param builder
             * @throws IOException
             * @throws JsonParseException
             * @throws JsonContractException
             */
            void parse(String field, JsonParser parser, Builder builder) throws IOException, JsonParseException, JsonContractException;
        }
    }
}
