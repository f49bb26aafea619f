/*
 * Models a version-1 images fragment: an optional map of string keys to string values, plus the
 * version and validUntil strings that its Builder inherits from the base builder. Parser builds it
 * from JSON in two ways, from an already-read JsonNode tree or from a streaming JsonParser. Both
 * ways look up each field name in one fixed table of per-field handlers, and each handler writes
 * its decoded value into a shared Builder. Unknown names are skipped. A contract failure in one
 * field is logged and parsing goes on. Only a missing version aborts the parse before build()
 * creates the immutable fragment.
 */
package com.amazon.atv.title.v1.fragment.images.v1;

import com.amazon.atv.title.v1.ImagesFragment;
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
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Concrete class implementing ImagesFragment fragment version 1.
 */
public class ImagesFragmentV1 extends ImagesFragment
{
    /**
     * Absent when the JSON had no imageUrls field, had it as null, or its handler threw a contract
     * exception before assigning the builder field.
     */
    public final Optional<ImmutableMap<String, String>> imageUrls;

    /**
     * Concrete private constructor so clients are forced to use the builder.
     */
    private ImagesFragmentV1(final Builder builder)
    {
        super(builder);
        // fromNullable turns the builder's null into Optional.absent(), so readers check presence
        // instead of testing for null.
        this.imageUrls = Optional.fromNullable(builder.imageUrls);
    }

    @Override
    public boolean equals(@Nullable final Object other)
    {
        boolean res;
        if (other == this) {
            res = true;
        } else if (!(other instanceof ImagesFragmentV1)) {
            res = false;
        } else {
            final ImagesFragmentV1 that = (ImagesFragmentV1) other;
            // Two fragments are equal only if the inherited fields match through super.equals and
            // the two Optionals match, absent included.
            res = super.equals(that) &&
                imageUrls.equals(that.imageUrls);
        }
        return res;
    }

    @Override
    public int hashCode()
    {
        // Mixes in super.hashCode so the hash covers the same fields that equals compares.
        return Objects.hashCode(super.hashCode(), imageUrls);
    }

    @Override
    public String toString()
    {
        // Only imageUrls is printed; the inherited version and validUntil values do not appear in
        // the output.
        return Objects.toStringHelper(this)
            .add("imageUrls", imageUrls)
            .toString();
    }

    /**
     * Concrete class for parsing this version of this fragment.
     */
    public static class Parser extends JacksonJsonParserBase<ImagesFragmentV1>
    {

        /**
         * Points to the same shared StringParser instance as mFragmentVersionParser; the two
         * fields exist only so each JSON field has its own named parser.
         */
        private final SimpleParsers.StringParser mValidUntilTimestampParser;

        private final SimpleParsers.StringParser mFragmentVersionParser;

        /**
         * Parser for: "imageUrls" field in this fragment.
         */
        private final MapParser<String, String> mUrlMapParser;

        /**
         * Fields parser map indexed by field name.
         */
        private final ImmutableMap<String, FieldParser> mFieldParsers;

        public Parser(@Nonnull final ObjectMapper objectMapper)
        {
            super(objectMapper);
            mValidUntilTimestampParser = SimpleParsers.StringParser.INSTANCE;
            mFragmentVersionParser = SimpleParsers.StringParser.INSTANCE;
            // Both keys and values are decoded as strings, so {"a":"x"} becomes a one-entry map
            // from a to x.
            mUrlMapParser =
                MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
            // Handlers are keyed by exact JSON field name; ImmutableMap.Builder.build() throws if
            // the same key is put twice.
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
                            // The JsonNode entry point passes only names taken from node's own
                            // field list, so fieldNode is present; a JSON null is stored as null
                            // instead of being handed to the string parser.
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
                            // On entry the stream is on the FIELD_NAME token; this advance puts it
                            // on the value, so the null check and the string parser both see the
                            // value token.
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
                            // Same null rule as for version: {"validUntil":null} leaves
                            // builder.validUntil null, and it is not treated as an error.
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
                            // Advances from the name to its value; the outer loop's next nextToken
                            // call depends on this handler having consumed the value.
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
                    "imageUrls", new FieldParser() {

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
                            final ImmutableMap<String, String> fieldValue;
                            if (fieldNode.isNull()) {
                                fieldValue = null;
                            } else {
                                // A non-null value is delegated to the map parser, and any
                                // contract exception it throws reaches the caller's catch block
                                // before the builder field is assigned.
                                fieldValue = mUrlMapParser.parse(fieldNode);
                            }
                            builder.imageUrls = fieldValue;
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
                            final ImmutableMap<String, String> fieldValue;
                            if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                                fieldValue = null;
                            } else {
                                // Streaming counterpart: MapParser reads the object starting at
                                // the current value token.
                                fieldValue = mUrlMapParser.parse(parser);
                            }
                            builder.imageUrls = fieldValue;
                        }
                    });
            // The table is built once per Parser and only read afterwards, so parse calls that
            // share this Parser do not write to it.
            mFieldParsers = fieldParserBuilder.build();
        }

        @Override
        @Nonnull
        public ImagesFragmentV1 parse(@Nonnull final JsonNode node)
                throws IOException,
                JsonContractException
        {
            // Rejects a node that is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "ImagesFragmentV1");
            final Builder builder = new Builder();
            // Fields are handled in the node's own order; a name with no handler is silently
            // ignored.
            final Iterator<String> fieldNameIter = node.getFieldNames();
            while (fieldNameIter.hasNext()) {
                final String fieldName;
                fieldName = fieldNameIter.next();
                final FieldParser fieldParser = mFieldParsers.get(fieldName);
                if (fieldParser == null) {
                    continue;
                }
                // Only JsonContractException is caught: the failing field stays null in the
                // builder and later fields are still parsed, while IOException propagates.
                try {
                    fieldParser.parse(fieldName, node, builder);
                } catch (final JsonContractException e) {
                    DLog.exception(e, fieldName + " failed to parse when parsing ImagesFragmentV1 so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // version is the only required field. For example, {"version":null,"imageUrls":{}}
            // sets builder.version to null through the handler, so this check throws even though
            // imageUrls parsed.
            JsonParsingUtils.throwIfAbsent(builder.version, this, "version");
            return builder.build();
        }

        @Override
        @Nonnull
        public ImagesFragmentV1 parse(@Nonnull final JsonParser parser)
                throws IOException,
                JsonParseException,
                JsonContractException
        {
            // The trace is ended in the finally block, so it is closed even when validation or a
            // field handler throws.
            final TraceKey parseTrace = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "ImagesFragmentV1:Parse");
            try {
                // The caller must already have moved the parser onto the object's START_OBJECT
                // token.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
                final Builder builder = new Builder();
                // The loop runs until isInsideObject rejects the token; tokens other than field
                // names are passed over.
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
                        // Moves onto the unknown field's value, then skipChildren jumps past a
                        // whole nested object or array, for example "x":{"a":[1,2]}; for a scalar
                        // it does nothing and the next nextToken reaches the following field.
                        parser.nextToken();
                        // Skip the value of the unknown field
                        parser.skipChildren();
                        continue parseLoop;
                    }

                    try {
                        fieldParser.parse(fieldName, parser, builder);
                    } catch (final JsonContractException e) {
                        DLog.exception(e, fieldName + " failed to parse when parsing ImagesFragmentV1 so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                // The current stream location is passed so the missing-version error can point to
                // where the object ended.
                JsonParsingUtils.throwIfAbsent(builder.version,
                    this,
                    "version", parser.getCurrentLocation());
                return builder.build();
            } finally {
                Profiler.endTrace(parseTrace);
            }
        }

        /**
         * The two overloads match the two entry points: one reads the value from the tree by name,
         * the other reads from the stream positioned at the name.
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
    public static class Builder extends ImagesFragment.Builder
    {
        /**
         * Written directly by the Parser's handlers; left null, it becomes Optional.absent() in
         * the built fragment.
         */
        public ImmutableMap<String, String> imageUrls;

        /**
         * Does no validation itself; the required-version check lives in Parser, so code that
         * fills a Builder directly can build without a version.
         */
        public ImagesFragmentV1 build()
        {
            return new ImagesFragmentV1(this);
        }
    }
}
