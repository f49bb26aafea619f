/*
 * Models a catalog title as an immutable value and builds it from JSON in one of two ways: from a
 * Jackson tree (JsonNode) or from a streaming JsonParser that sits at the start of an object. Both
 * ways share one table of per-field handlers, keyed by JSON field name, and each handler writes
 * its decoded value into a mutable Builder. If a handler throws JsonContractException, the error
 * is logged and parsing goes on. After the loop, version, type, id and title go through
 * JsonParsingUtils.throwIfAbsent, and build() passes the Builder to the private constructor, which
 * rejects a null type, id or title and wraps the four optional fields in Optional.
 */
package com.amazon.atv.title.v1.fragment.catalog.v1;

import com.amazon.atv.title.v1.CatalogFragment;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.json.EnumParser;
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
 * <p>A container for fields in the fragment CatalogFragment_v1.</p>
 * 
 * @see Builder
 * 
 */
public class CatalogFragmentV1 extends CatalogFragment
{
    /**
     * <p>The type of title (e.g. SEASON, EPISODE, MOVIE, SHOW).</p>
     */
    public final TitleType type;

    /**
     * <p>The identifier of the title.</p>
     */
    public final String id;

    /**
     * <p>The episode number.</p>
     */
    public final Optional<Integer> episodeNumber;

    /**
     * <p>The season number.</p>
     */
    public final Optional<Integer> seasonNumber;

    /**
     * <p>A brief description of the item.</p>
     */
    public final Optional<String> synopsis;

    /**
     * <p>The title of the item.</p>
     */
    public final String title;

    /**
     * <p>The rating for the title.</p>
     */
    public final Optional<String> regulatoryRating;

    /**
     * Reads each builder field once, so changing the builder later does not affect this instance.
     * The parent constructor gets the same builder; version and validUntil, which the parsers set,
     * are declared on the parent Builder, not here.
     */
    private CatalogFragmentV1(@Nonnull final Builder builder)
    {
        super(builder);
        // type, id and title are required: a null in any of them makes checkNotNull throw
        // NullPointerException naming the field, so build() fails instead of returning a partial
        // object.
        this.type = Preconditions.checkNotNull(builder.type, "Unexpected null field: type");
        this.id = Preconditions.checkNotNull(builder.id, "Unexpected null field: id");
        // A null becomes Optional.absent(), so a missing "episodeNumber" key and an explicit JSON
        // null look the same afterwards; the same holds for the next three optional fields.
        this.episodeNumber = Optional.fromNullable(builder.episodeNumber);
        this.seasonNumber = Optional.fromNullable(builder.seasonNumber);
        this.synopsis = Optional.fromNullable(builder.synopsis);
        this.title = Preconditions.checkNotNull(builder.title, "Unexpected null field: title");
        this.regulatoryRating = Optional.fromNullable(builder.regulatoryRating);
    }

    /**
     * Two instances are equal only when the parent's equals agrees and all seven fields declared
     * here match. Optional fields compare by presence and by contents, so two absent values are
     * equal.
     */
    @Override
    public boolean equals(final Object obj)
    {
        return obj == this ||
            ((obj instanceof CatalogFragmentV1) &&
             super.equals(obj) &&
             Objects.equal(this.type, ((CatalogFragmentV1)obj).type) &&
             Objects.equal(this.id, ((CatalogFragmentV1)obj).id) &&
             Objects.equal(this.episodeNumber, ((CatalogFragmentV1)obj).episodeNumber) &&
             Objects.equal(this.seasonNumber, ((CatalogFragmentV1)obj).seasonNumber) &&
             Objects.equal(this.synopsis, ((CatalogFragmentV1)obj).synopsis) &&
             Objects.equal(this.title, ((CatalogFragmentV1)obj).title) &&
             Objects.equal(this.regulatoryRating, ((CatalogFragmentV1)obj).regulatoryRating));
    }

    /**
     * Mixes the parent hash with the same seven fields that equals compares, so equal objects get
     * equal hash codes; a field added to equals has to be added here too.
     */
    @Override
    public int hashCode()
    {
        return Objects.hashCode(super.hashCode(),
                this.type,
                this.id,
                this.episodeNumber,
                this.seasonNumber,
                this.synopsis,
                this.title,
                this.regulatoryRating);
    }

    @Override
    public String toString()
    {
        return Objects.toStringHelper(this)
                .add("type", this.type)
                .add("id", this.id)
                .add("episodeNumber", this.episodeNumber)
                .add("seasonNumber", this.seasonNumber)
                .add("synopsis", this.synopsis)
                .add("title", this.title)
                .add("regulatoryRating", this.regulatoryRating)
                .toString();
    }

    /**
     * Mutable staging area filled by the field parsers or by tests. Every field starts null and
     * any may stay null, since the null rules are only applied when build() runs; it is marked not
     * thread safe.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends CatalogFragment.Builder
    {
        /**
         * Ends up null when the JSON value is null, when the key is missing, or when the enum
         * parser fails on the first occurrence; build() then throws.
         */
        public TitleType type;
        public String id;
        public Integer episodeNumber;
        public Integer seasonNumber;
        public String synopsis;
        public String title;
        public String regulatoryRating;

        /**
         * Each call creates a new instance from the builder's current values, so a builder can be
         * changed and built again. Throws NullPointerException when type, id or title is null.
         */
        public CatalogFragmentV1 build()
        {
            return new CatalogFragmentV1(this);
        }
    }

    /**
     * Turns a JSON object into a CatalogFragmentV1. Field names found in mFieldParsers are decoded
     * by their handler; every other name is ignored.
     */
    public static class Parser extends JacksonJsonParserBase<CatalogFragmentV1>
    {
        /**
         * Decodes episodeNumber and seasonNumber; the handlers catch JSON null before calling it,
         * so it only ever sees non-null tokens.
         */
        private final SimpleParsers.IntegerParser mNullableIntegerParser = SimpleParsers.IntegerParser.INSTANCE;
        /**
         * This field and the next one both hold the same StringParser.INSTANCE that mStringParser
         * holds, so the three differ only in name.
         */
        private final SimpleParsers.StringParser mValidUntilTimestampParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mFragmentVersionParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;
        /**
         * Decodes the "type" field into a TitleType constant.
         */
        private final EnumParser<TitleType> mTitleTypeParser = EnumParser.newParser(TitleType.class);

        /**
         * Maps each recognised JSON field name to its handler, with nine names registered. The map
         * is not changed after the constructor, and each parse call creates its own Builder, so
         * one Parser can handle many documents.
         */
        private final ImmutableMap<String, FieldParser> mFieldParsers;

        /**
         * Each handler has a tree form that reads node.get(fieldName) and a streaming form that
         * moves the parser onto the value, and both turn a JSON null into a null builder field.
         * ImmutableMap.Builder.build() throws IllegalArgumentException on a duplicate key, so
         * registering a name twice makes creating the Parser fail.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper)
        {
            super(objectMapper);
            final ImmutableMap.Builder<String, FieldParser> fieldParserBuilder = ImmutableMap.builder();
            
            // "version" and "validUntil" write to fields declared on the parent
            // CatalogFragment.Builder; both parse methods later require version.
            fieldParserBuilder.put("version", new FieldParser()
            {
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonNode node,
                                        @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    // Only called with names taken from node's own field list, so fieldNode exists
                    // here; a JSON null arrives as a NullNode, which isNull() detects.
                    @Nullable final JsonNode fieldNode = node.get(fieldName);
                    @Nullable final String value;
                    // An explicit null is stored as null and not passed to the value parser, so
                    // builder.version ends up exactly as it would if the key were absent.
                    if (fieldNode.isNull())
                    {
                        value = null;
                    }
                    else
                    {
                        value = mFragmentVersionParser.parse(fieldNode);
                    }
                    builder.version = value;
                }

                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonParser parser,
                                        @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    // On entry the parser is on the FIELD_NAME token; this step moves it onto the
                    // value, so the value parser reads exactly that token and the outer loop can
                    // advance to the next field name.
                    parser.nextToken();
                    @Nullable final String value;
                    // Example: for {"version":null} the current token becomes VALUE_NULL, and
                    // builder.version is set to null without calling the string parser.
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL)
                    {
                        value = null;
                    }
                    else
                    {
                        value = mFragmentVersionParser.parse(parser);
                    }
                    // Written every time, so if the stream repeats a key the last occurrence wins,
                    // even when it is null.
                    builder.version = value;
                }
            });
            // A null value, or one the enum parser rejects, leaves builder.type null (or at an
            // earlier value from a repeated key); the presence check and build() then reject a
            // null.
            fieldParserBuilder.put("type", new FieldParser()
            {
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonNode node,
                                        @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    @Nullable final JsonNode fieldNode = node.get(fieldName);
                    @Nullable final TitleType value;
                    if (fieldNode.isNull())
                    {
                        value = null;
                    }
                    else
                    {
                        value = mTitleTypeParser.parse(fieldNode);
                    }
                    builder.type = value;
                }

                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonParser parser,
                                        @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    parser.nextToken();
                    @Nullable final TitleType value;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL)
                    {
                        value = null;
                    }
                    else
                    {
                        value = mTitleTypeParser.parse(parser);
                    }
                    builder.type = value;
                }
            });
            // Required field: a null id passes this handler but fails the presence check after the
            // loop.
            fieldParserBuilder.put("id", new FieldParser()
            {
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonNode node,
                                        @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    @Nullable final JsonNode fieldNode = node.get(fieldName);
                    @Nullable final String value;
                    if (fieldNode.isNull())
                    {
                        value = null;
                    }
                    else
                    {
                        value = mStringParser.parse(fieldNode);
                    }
                    builder.id = value;
                }

                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonParser parser,
                                        @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    parser.nextToken();
                    @Nullable final String value;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL)
                    {
                        value = null;
                    }
                    else
                    {
                        value = mStringParser.parse(parser);
                    }
                    builder.id = value;
                }
            });
            // Stored as the string returned by the StringParser; no timestamp conversion happens
            // in this class.
            fieldParserBuilder.put("validUntil", new FieldParser()
            {
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonNode node,
                                        @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    @Nullable final JsonNode fieldNode = node.get(fieldName);
                    @Nullable final String value;
                    if (fieldNode.isNull())
                    {
                        value = null;
                    }
                    else
                    {
                        value = mValidUntilTimestampParser.parse(fieldNode);
                    }
                    builder.validUntil = value;
                }

                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonParser parser,
                                        @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    parser.nextToken();
                    @Nullable final String value;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL)
                    {
                        value = null;
                    }
                    else
                    {
                        value = mValidUntilTimestampParser.parse(parser);
                    }
                    builder.validUntil = value;
                }
            });
            // A JSON null gives an absent episodeNumber in the built object. A value the integer
            // parser rejects with JsonContractException is logged by the caller and is normally
            // left absent too.
            fieldParserBuilder.put("episodeNumber", new FieldParser()
            {
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonNode node,
                                        @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    @Nullable final JsonNode fieldNode = node.get(fieldName);
                    @Nullable final Integer value;
                    if (fieldNode.isNull())
                    {
                        value = null;
                    }
                    else
                    {
                        value = mNullableIntegerParser.parse(fieldNode);
                    }
                    builder.episodeNumber = value;
                }

                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonParser parser,
                                        @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    parser.nextToken();
                    @Nullable final Integer value;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL)
                    {
                        value = null;
                    }
                    else
                    {
                        value = mNullableIntegerParser.parse(parser);
                    }
                    builder.episodeNumber = value;
                }
            });
            // Optional text; a null or failed value becomes Optional.absent() in the result.
            fieldParserBuilder.put("synopsis", new FieldParser()
            {
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonNode node,
                                        @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    @Nullable final JsonNode fieldNode = node.get(fieldName);
                    @Nullable final String value;
                    if (fieldNode.isNull())
                    {
                        value = null;
                    }
                    else
                    {
                        value = mStringParser.parse(fieldNode);
                    }
                    builder.synopsis = value;
                }

                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonParser parser,
                                        @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    parser.nextToken();
                    @Nullable final String value;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL)
                    {
                        value = null;
                    }
                    else
                    {
                        value = mStringParser.parse(parser);
                    }
                    builder.synopsis = value;
                }
            });
            // Null handling is the same as for episodeNumber. The order in which handlers are
            // registered has no effect, because lookup is by name.
            fieldParserBuilder.put("seasonNumber", new FieldParser()
            {
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonNode node,
                                        @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    @Nullable final JsonNode fieldNode = node.get(fieldName);
                    @Nullable final Integer value;
                    if (fieldNode.isNull())
                    {
                        value = null;
                    }
                    else
                    {
                        value = mNullableIntegerParser.parse(fieldNode);
                    }
                    builder.seasonNumber = value;
                }

                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonParser parser,
                                        @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    parser.nextToken();
                    @Nullable final Integer value;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL)
                    {
                        value = null;
                    }
                    else
                    {
                        value = mNullableIntegerParser.parse(parser);
                    }
                    builder.seasonNumber = value;
                }
            });
            // Required: a null title passes this handler but is rejected afterwards by the title
            // presence check and by the constructor.
            fieldParserBuilder.put("title", new FieldParser()
            {
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonNode node,
                                        @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    @Nullable final JsonNode fieldNode = node.get(fieldName);
                    @Nullable final String value;
                    if (fieldNode.isNull())
                    {
                        value = null;
                    }
                    else
                    {
                        value = mStringParser.parse(fieldNode);
                    }
                    builder.title = value;
                }

                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonParser parser,
                                        @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    parser.nextToken();
                    @Nullable final String value;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL)
                    {
                        value = null;
                    }
                    else
                    {
                        value = mStringParser.parse(parser);
                    }
                    builder.title = value;
                }
            });
            // regulatoryRating is optional, so a null, missing or failing value simply gives
            // Optional.absent().
            fieldParserBuilder.put("regulatoryRating", new FieldParser()
            {
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonNode node,
                                        @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    @Nullable final JsonNode fieldNode = node.get(fieldName);
                    @Nullable final String value;
                    if (fieldNode.isNull())
                    {
                        value = null;
                    }
                    else
                    {
                        value = mStringParser.parse(fieldNode);
                    }
                    builder.regulatoryRating = value;
                }

                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonParser parser,
                                        @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    parser.nextToken();
                    @Nullable final String value;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL)
                    {
                        value = null;
                    }
                    else
                    {
                        value = mStringParser.parse(parser);
                    }
                    builder.regulatoryRating = value;
                }
            });
            // The map is frozen from here on; a name registered twice above would make this call
            // throw.
            mFieldParsers = fieldParserBuilder.build();
        }

        /**
         * Tree form: walks the object's own field names rather than the handler table, so handlers
         * run only for keys present in the input and unknown keys are ignored.
         */
        @Nonnull
        @Override
        public CatalogFragmentV1 parse(@Nonnull final JsonNode node)
                throws IOException, JsonContractException
        {
            // Fails before any builder is created when the node is not a JSON object.
            JsonParsingUtils.throwIfNotObject(node, "CatalogFragmentV1");
            final Builder builder = new Builder();
            Iterator<String> fieldIter = node.getFieldNames();
            while (fieldIter.hasNext())
            {
                final String fieldName = fieldIter.next();
                final FieldParser parser = mFieldParsers.get(fieldName);
                // Keys with no registered handler are skipped silently. Example:
                // {"id":"a","foo":1} runs only the "id" handler.
                if (parser != null)
                {
                    try
                    {
                        parser.parse(fieldName, node, builder);
                    }
                    catch (JsonContractException jsonContractException)
                    {
                        // Catching the contract error lets the remaining fields still be read. A
                        // failed optional field ends up absent, and a failed required field is
                        // left for the presence checks below.
                        DLog.exception(jsonContractException,
                                fieldName + " failed to parse when parsing CatalogFragmentV1 so we may drop this " +
                                "from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }            
            // These checks run only after the loop because JSON fields can come in any order; the
            // other five fields may stay null.
            JsonParsingUtils.throwIfAbsent(builder.version, this, "version");
            JsonParsingUtils.throwIfAbsent(builder.type, this, "type");
            JsonParsingUtils.throwIfAbsent(builder.id, this, "id");
            JsonParsingUtils.throwIfAbsent(builder.title, this, "title");
            return builder.build();
        }

        /**
         * Streaming form: the parser must be on the object's START_OBJECT token, so a caller
         * starting from a fresh parser has to call nextToken() first. Tokens are read until
         * JsonValidator.isInsideObject stops accepting the current one.
         */
        @Nonnull
        @Override
        public CatalogFragmentV1 parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException
        {
            // The trace is closed in the finally block, so it ends even when a check below throws.
            TraceKey trace = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "CatalogFragmentV1:Parse");
            try
            {
                // Rejects a call made on any other token, such as a FIELD_NAME or the start of an
                // array.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
                final Builder builder = new Builder();

                // The first token after START_OBJECT is either a FIELD_NAME or, for {}, the
                // closing token; the loop condition tells the two apart.
                JsonToken token = parser.nextToken();
                while (JsonValidator.isInsideObject(token))
                {
                    // Each field handler consumes its value token, so when it returns the current
                    // token is that value, and the nextToken at the bottom of the loop moves to
                    // the next FIELD_NAME.
                    if (token == JsonToken.FIELD_NAME)
                    {
                        final String fieldName = parser.getCurrentName();
                        final FieldParser fieldParser = mFieldParsers.get(fieldName);
                        if (fieldParser == null)
                        {
                            // Unknown field: step onto its value, then skipChildren passes over a
                            // whole nested object or array; for a scalar it does nothing, because
                            // the value token is already current. Example: "foo":{"a":[1,2]} is
                            // passed over in full.
                            parser.nextToken();
                            parser.skipChildren();
                        }
                        else
                        {
                            try
                            {
                                fieldParser.parse(fieldName, parser, builder);
                            }
                            catch (JsonContractException jsonContractException)
                            {
                                // As in the tree form, logging and continuing keeps one bad field
                                // from discarding the rest. The affected builder field keeps its
                                // earlier value, which is null unless a repeated key set it
                                // before.
                                DLog.exception(jsonContractException,
                                        fieldName + " failed to parse when parsing CatalogFragmentV1 so we may drop " +
                                        "this from the response (if field was required). Will try to continue parsing.");
                            }
                        }
                    }
                    // Must run on every pass, including after unknown or failed fields, or the
                    // loop would keep reading the same token.
                    token = parser.nextToken();
                }
                // The same four presence checks as the tree form; the parser location tells the
                // error where in the input reading stopped.
                JsonParsingUtils.throwIfAbsent(builder.version, this, "version", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.type, this, "type", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.id, this, "id", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.title, this, "title", parser.getCurrentLocation());
                // build() repeats the null checks for type, id and title, so these three are never
                // null in a returned instance.
                return builder.build();
            }
            finally
            {
                Profiler.endTrace(trace);
            }
        }

        /**
         * Contract that every registered handler implements, with one method per parse form. Each
         * handler writes exactly one builder field and may throw JsonContractException, which the
         * two parse methods catch per field.
         */
        private interface FieldParser
        {
            /**
             * Tree form: reads node.get(fieldName), so fieldName must be a key that exists in
             * node.
             */
            void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull Builder builder)
                    throws IOException, JsonParseException, JsonContractException;

            /**
             * Streaming form: called with the parser on the field's FIELD_NAME token, and returns
             * with it on the value token.
             */
            void parse(@Nonnull String fieldName, @Nonnull JsonParser parser, @Nonnull Builder builder)
                    throws IOException, JsonParseException, JsonContractException;        }
    }
}
