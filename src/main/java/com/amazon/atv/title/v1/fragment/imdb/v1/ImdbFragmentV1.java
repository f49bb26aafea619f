/*
 * Models a version-1 IMDb fragment: an optional Rating, plus the version and validUntil strings
 * that its Builder inherits from the base builder. Parser fills a mutable Builder from either a
 * JsonNode tree or a streaming JsonParser. For each field name it dispatches through one table of
 * per-field handlers, passes over names with no handler, and logs contract failures while it keeps
 * going. After the loop it requires version before building. The rating value itself is decoded by
 * a nested Rating.Parser that shares this parser's ObjectMapper.
 */
package com.amazon.atv.title.v1.fragment.imdb.v1;

import com.amazon.atv.title.v1.ImdbFragment;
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
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Concrete class implementing ImdbFragment fragment version 1.
 */
public class ImdbFragmentV1 extends ImdbFragment
{
    /**
     * Empty when rating was missing, was JSON null, or failed to parse with a contract exception,
     * since the handler assigns the builder field only after a successful parse.
     */
    public final Optional<Rating> rating;

    /**
     * Concrete private constructor so clients are forced to use the builder.
     */
    private ImdbFragmentV1(final Builder builder)
    {
        super(builder);
        // A null builder.rating becomes Optional.absent() rather than a null field.
        this.rating = Optional.fromNullable(builder.rating);
    }

    @Override
    public boolean equals(@Nullable final Object other)
    {
        boolean res;
        if (other == this) {
            res = true;
        } else if (!(other instanceof ImdbFragmentV1)) {
            res = false;
        } else {
            final ImdbFragmentV1 that = (ImdbFragmentV1) other;
            // Equality needs both the inherited fields, checked through super.equals, and the
            // rating Optionals to match; two absent ratings count as equal.
            res = super.equals(that) &&
                rating.equals(that.rating);
        }
        return res;
    }

    @Override
    public int hashCode()
    {
        // Includes super.hashCode so objects that are equal under equals also hash alike.
        return Objects.hashCode(super.hashCode(), rating);
    }

    @Override
    public String toString()
    {
        // Only rating is printed; inherited fields set through the builder are left out of the
        // string.
        return Objects.toStringHelper(this)
            .add("rating", rating)
            .toString();
    }

    /**
     * Concrete class for parsing this version of this fragment.
     */
    public static class Parser extends JacksonJsonParserBase<ImdbFragmentV1>
    {

        /**
         * Built once in the constructor with the same ObjectMapper and reused by both rating
         * handlers.
         */
        private final Rating.Parser mRatingParser;

        private final SimpleParsers.StringParser mValidUntilTimestampParser;

        private final SimpleParsers.StringParser mFragmentVersionParser;

        /**
         * Fields parser map indexed by field name.
         */
        private final ImmutableMap<String, FieldParser> mFieldParsers;

        /**
         * Every handler reads the mutable Builder it is given and no per-call state, so one Parser
         * can be reused across parses.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper)
        {
            super(objectMapper);
            mRatingParser = new Rating.Parser(objectMapper);
            mValidUntilTimestampParser = SimpleParsers.StringParser.INSTANCE;
            mFragmentVersionParser = SimpleParsers.StringParser.INSTANCE;
            // Dispatch table from JSON field name to handler; a duplicated key would make build()
            // throw when the Parser is created.
            final ImmutableMap.Builder<String, FieldParser> fieldParserBuilder = ImmutableMap.builder();
            fieldParserBuilder
                .put(
                    "version", new FieldParser() {

                        @Override
                        public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node,
                                                @Nonnull final Builder builder)
                                throws IOException,
                                JsonParseException,
                                JsonContractException
                        {
                            Preconditions.checkNotNull(fieldName, "fieldName");
                            Preconditions.checkNotNull(node, "node");
                            Preconditions.checkNotNull(builder, "builder");
                            // The name comes from node's own field iterator, so the lookup finds
                            // the entry; a JSON null becomes a null version, which the caller's
                            // required-field check then rejects.
                            final JsonNode fieldNode = node.get(fieldName);
                            final String fieldValue;
                            if (fieldNode.isNull()) {
                                fieldValue = null;
                            } else {
                                fieldValue = mFragmentVersionParser.parse(fieldNode);
                            }
                            builder.version = fieldValue;
                        }

                        @Override
                        public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser,
                                                @Nonnull final Builder builder)
                                throws IOException,
                                JsonParseException,
                                JsonContractException
                        {
                            Preconditions.checkNotNull(fieldName, "fieldName");
                            Preconditions.checkNotNull(parser, "parser");
                            Preconditions.checkNotNull(builder, "builder");
                            // Moves from the FIELD_NAME token to its value before checking for
                            // null or decoding.
                            parser.nextToken();
                            final String fieldValue;
                            if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                                fieldValue = null;
                            } else {
                                fieldValue = mFragmentVersionParser.parse(parser);
                            }
                            builder.version = fieldValue;
                        }
                    });
            fieldParserBuilder
                .put(
                    "validUntil", new FieldParser() {

                        @Override
                        public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node,
                                                @Nonnull final Builder builder)
                                throws IOException,
                                JsonParseException,
                                JsonContractException
                        {
                            Preconditions.checkNotNull(fieldName, "fieldName");
                            Preconditions.checkNotNull(node, "node");
                            Preconditions.checkNotNull(builder, "builder");
                            // {"validUntil":null} leaves validUntil null without raising an error;
                            // the field is optional.
                            final JsonNode fieldNode = node.get(fieldName);
                            final String fieldValue;
                            if (fieldNode.isNull()) {
                                fieldValue = null;
                            } else {
                                fieldValue = mValidUntilTimestampParser.parse(fieldNode);
                            }
                            builder.validUntil = fieldValue;
                        }

                        @Override
                        public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser,
                                                @Nonnull final Builder builder)
                                throws IOException,
                                JsonParseException,
                                JsonContractException
                        {
                            Preconditions.checkNotNull(fieldName, "fieldName");
                            Preconditions.checkNotNull(parser, "parser");
                            Preconditions.checkNotNull(builder, "builder");
                            // The handler must consume the value so that the outer loop's next
                            // nextToken lands on the following field.
                            parser.nextToken();
                            final String fieldValue;
                            if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                                fieldValue = null;
                            } else {
                                fieldValue = mValidUntilTimestampParser.parse(parser);
                            }
                            builder.validUntil = fieldValue;
                        }
                    });
            fieldParserBuilder
                .put(
                    "rating", new FieldParser() {

                        @Override
                        public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node,
                                                @Nonnull final Builder builder)
                                throws IOException,
                                JsonParseException,
                                JsonContractException
                        {
                            Preconditions.checkNotNull(fieldName, "fieldName");
                            Preconditions.checkNotNull(node, "node");
                            Preconditions.checkNotNull(builder, "builder");
                            final JsonNode fieldNode = node.get(fieldName);
                            final Rating fieldValue;
                            if (fieldNode.isNull()) {
                                fieldValue = null;
                            } else {
                                // A non-null rating node is handed whole to Rating.Parser; a
                                // contract exception from it leaves builder.rating unset and is
                                // caught by the caller.
                                fieldValue = mRatingParser.parse(fieldNode);
                            }
                            builder.rating = fieldValue;
                        }

                        @Override
                        public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser,
                                                @Nonnull final Builder builder)
                                throws IOException,
                                JsonParseException,
                                JsonContractException
                        {
                            Preconditions.checkNotNull(fieldName, "fieldName");
                            Preconditions.checkNotNull(parser, "parser");
                            Preconditions.checkNotNull(builder, "builder");
                            parser.nextToken();
                            final Rating fieldValue;
                            if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                                fieldValue = null;
                            } else {
                                // Rating.Parser starts at the current value token, which the
                                // nextToken call above placed there.
                                fieldValue = mRatingParser.parse(parser);
                            }
                            builder.rating = fieldValue;
                        }
                    });
            // Freezes the table; after this point it is only read by the two parse methods.
            mFieldParsers = fieldParserBuilder.build();
        }

        @Override
        @Nonnull
        public ImdbFragmentV1 parse(@Nonnull final JsonNode node)
                throws IOException,
                JsonContractException
        {
            // A node that is not an object is rejected before the builder is created.
            JsonParsingUtils.throwIfNotObject(node, "ImdbFragmentV1");
            final Builder builder = new Builder();
            final Iterator<String> fieldNameIter = node.getFieldNames();
            while (fieldNameIter.hasNext()) {
                final String fieldName;
                fieldName = fieldNameIter.next();
                // A name with no handler is ignored here; the streaming path has to skip over that
                // value explicitly instead.
                final FieldParser fieldParser = mFieldParsers.get(fieldName);
                if (fieldParser == null) {
                    continue;
                }
                // Only JsonContractException is caught and logged, so one malformed field does not
                // abort the fragment, but I/O errors still propagate.
                try {
                    fieldParser.parse(fieldName, node, builder);
                } catch (final JsonContractException e) {
                    DLog.exception(e, fieldName + " failed to parse when parsing ImdbFragmentV1 so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Checked after all fields are read: {"rating":{...}} with no version throws here
            // regardless of whether rating parsed.
            JsonParsingUtils.throwIfAbsent(builder.version, this, "version");
            return builder.build();
        }

        @Override
        @Nonnull
        public ImdbFragmentV1 parse(@Nonnull final JsonParser parser)
                throws IOException,
                JsonParseException,
                JsonContractException
        {
            // Debug-level trace; the finally block below ends it on every exit path.
            final TraceKey parseTrace = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "ImdbFragmentV1:Parse");
            try {
                // Precondition: the stream must be on START_OBJECT when this is called.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
                final Builder builder = new Builder();
                // Each pass starts on the token after the previous field's value; tokens that are
                // not field names are passed over until isInsideObject rejects one.
                parseLoop:
                for (JsonToken token = parser.nextToken();
                        JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                    if (token != JsonToken.FIELD_NAME) {
                        continue;
                    }
                    final String fieldName;
                    fieldName = parser.getCurrentName();
                    final FieldParser fieldParser = mFieldParsers.get(fieldName);
                    if (fieldParser == null) {
                        // Steps onto the unknown field's value; skipChildren then consumes a
                        // nested object or array entirely and leaves a scalar as it is, so the
                        // loop stays aligned on field names.
                        parser.nextToken();
                        // Skip the value of the unknown field
                        parser.skipChildren();
                        continue parseLoop;
                    }

                    try {
                        // Logs contract failures in the same way as the tree path and then
                        // continues with the next field.
                        fieldParser.parse(fieldName, parser, builder);
                    } catch (final JsonContractException e) {
                        DLog.exception(e, fieldName + " failed to parse when parsing ImdbFragmentV1 so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                // Missing or null version aborts the parse, and the current stream location is
                // reported with the error.
                JsonParsingUtils.throwIfAbsent(builder.version,
                    this,
                    "version", parser.getCurrentLocation());
                return builder.build();
            } finally {
                Profiler.endTrace(parseTrace);
            }
        }

        /**
         * One handler per field, with a tree overload and a stream overload, so both entry points
         * share a single name lookup.
         */
        private interface FieldParser
        {
            void parse(final String fieldName, final JsonNode node, final Builder builder)
                    throws IOException,
                    JsonParseException,
                    JsonContractException;

            void parse(final String fieldName, final JsonParser parser, final Builder builder)
                    throws IOException,
                    JsonParseException,
                    JsonContractException;
        }
    }

    /**
     * Builder for this fragment.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends ImdbFragment.Builder
    {
        /**
         * Public and mutable so the handlers can assign it directly; null means the built
         * fragment's rating is absent.
         */
        public Rating rating;

        /**
         * Does no checks of its own; version is enforced only by Parser, and each call returns a
         * new fragment from the builder's current values.
         */
        public ImdbFragmentV1 build()
        {
            return new ImdbFragmentV1(this);
        }
    }
}
