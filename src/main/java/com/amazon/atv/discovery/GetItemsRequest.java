/*
 * Holds the parameters of a GetItems page request as an immutable value and parses it from JSON.
 * Parser keeps a map from JSON field name to a FieldParser, and each FieldParser writes one public
 * field of a mutable Builder. Both Parser entry points work the same way: the tree-model one reads
 * a JsonNode and the streaming one reads a Jackson JsonParser. Each skips unrecognised names, logs
 * a JsonContractException for a single field and keeps going, then checks the five required fields
 * before calling build. The constructor rejects a null for those same five fields and wraps the
 * four optional strings in Optional.
 */
package com.amazon.atv.discovery;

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
 * Class that represents a GetItems request.
 *
 */
public class GetItemsRequest  {

    /**
     * These four strings are required, so a built instance never holds null here; the constructor
     * throws NullPointerException when the Builder left any of them null.
     */
    public final String decorationScheme;
    public final String pageId;
    public final String pageType;
    public final String version;
    /** The size of the page to return. */
    @Nonnull
    public final Optional<String> pageSize;
    /** The result index at which to start returning results. */
    @Nonnull
    public final Optional<String> startIndex;
    /** The order in which results should be sorted. */
    @Nonnull
    public final Optional<String> sort;
    /** Applied filters. */
    @Nonnull
    public final Optional<String> filter;
    /** The type of section to be returned. */
    public final SectionType sectionType;

    /**
     * Copies the Builder's current values into final fields. The five required values go through
     * checkNotNull, whose message names the missing field. The four optional values go through
     * Optional.fromNullable, so a null in the Builder becomes Optional.absent() rather than a null
     * field. Strings and enum values are immutable, so changing the Builder after build does not
     * affect this object.
     */
    private GetItemsRequest(@Nonnull final Builder builder) {
        this.pageType = Preconditions.checkNotNull(builder.pageType, "Unexpected null field: pageType");
        this.pageId = Preconditions.checkNotNull(builder.pageId, "Unexpected null field: pageId");
        this.decorationScheme = Preconditions.checkNotNull(builder.decorationScheme, "Unexpected null field: decorationScheme");
        this.pageSize = Optional.fromNullable(builder.pageSize);

        this.version = Preconditions.checkNotNull(builder.version, "Unexpected null field: version");
        this.startIndex = Optional.fromNullable(builder.startIndex);
        this.sort = Optional.fromNullable(builder.sort);
        this.filter = Optional.fromNullable(builder.filter);
        this.sectionType = Preconditions.checkNotNull(builder.sectionType, "Unexpected null field: sectionType");
    }

    /**
     * Two requests are equal only when all nine fields match. Optionals compare their contents, so
     * absent equals absent, but an absent filter never equals Optional.of("x").
     */
    @Override
    public boolean equals(final Object other) {
        // Starts as false, so null or any object that is not a GetItemsRequest gives false.
        boolean result = false;

        if (other == this) {
            result = true;
        } else if (other instanceof GetItemsRequest) {
            final GetItemsRequest that = (GetItemsRequest) other;
            // The non-short-circuit &= still evaluates every comparison, but once result is false
            // it stays false.
            result = Objects.equal(this.pageType, that.pageType);
            result &= Objects.equal(this.pageId, that.pageId);
            result &= Objects.equal(this.decorationScheme, that.decorationScheme);
            result &= Objects.equal(this.pageSize, that.pageSize);

            result &= Objects.equal(this.version, that.version);
            result &= Objects.equal(this.startIndex, that.startIndex);
            result &= Objects.equal(this.sort, that.sort);
            result &= Objects.equal(this.filter, that.filter);
            result &= Objects.equal(this.sectionType, that.sectionType);
        }

        return result;
    }

    /**
     * Hashes the same nine fields that equals compares, so equal requests get equal hashes. A new
     * field must be added to both methods.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(
                this.pageType, this.pageId, this.decorationScheme, this.pageSize,
                this.version, this.startIndex, this.sort, this.filter,this.sectionType);
    }

    /**
     * Optional fields print in Guava's wrapper form, such as Optional.absent() or
     * Optional.of(...), not as bare strings.
     */
    @Override
    public String toString() {
        return Objects.toStringHelper(this)
            .add("pageType", this.pageType)
            .add("pageId", this.pageId)
            .add("decorationScheme", this.decorationScheme)
            .add("pageSize", this.pageSize)
            .add("version", this.version)
            .add("startIndex", this.startIndex)
            .add("sort", this.sort)
            .add("filter", this.filter)
            .add("sectionType", this.sectionType)
            .toString();
    }

    /**
     * Builder that constructs {@code GetItemsRequest} objects.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {

        /**
         * A null field means "not set". The build call fails if this field or pageId,
         * decorationScheme, version or sectionType is still null.
         */
        @Nullable
        public String pageType;
        @Nullable
        public String pageId;
        @Nullable
        public String decorationScheme;
        /** the size of the page to return. */
        @Nullable
        public String pageSize;
        /**
         * Required at build time like pageType, even though the field itself may be null while
         * parsing.
         */
        @Nullable
        public String version;
        /** The result index at which to start returning results. */
        @Nullable
        public String startIndex;
        /** The order in which results should be sorted. */
        @Nullable
        public String sort;
        /** Applied filters. */
        @Nullable
        public String filter;
        /** The type of section to be returned. */
        @Nullable
        public SectionType sectionType;

        /**
         * Returns <code>GetItemsRequest</code> object with the current state of the Builder.
         */
        public GetItemsRequest build() {
            // Each call makes a new instance from the Builder's current state, so one Builder can
            // produce several requests. The call throws NullPointerException if a required field
            // is unset.
            return new GetItemsRequest(this);
        }
    }

    /**
     * Turns JSON into GetItemsRequest from either a tree node or a streaming parser. Both paths
     * share one table of per-field handlers.
     */
    public static class Parser extends JacksonJsonParserBase<GetItemsRequest> {

        /**
         * One shared string parser used by every String field handler below.
         */
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

        /**
         * Converts a JSON value to a SectionType; only the sectionType handler uses it.
         */
        private final EnumParser<SectionType> mSectionTypeParser = EnumParser.newParser(SectionType.class);
        
        /**
         * Maps each recognised JSON field name to its handler. Lookup is by exact, case-sensitive
         * name, and any name not in the map is ignored by both parse methods.
         */
        private final ImmutableMap<String, FieldParser> mFieldParsers;

        /**
         * Registers one handler per known field, eight in all. Every handler follows one pattern.
         * The tree version reads node.get(fieldName). The streaming version first steps from the
         * FIELD_NAME token onto the value. In both, an explicit JSON null stores null in the
         * Builder.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            final ImmutableMap.Builder<String, FieldParser> fieldParserBuilder = ImmutableMap.builder();

            fieldParserBuilder.put("pageId", new FieldParser() {
                @Override
                public void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    // Not null here, because the tree parse only calls this with names from the
                    // node's own field iterator.
                    final JsonNode value = node.get(fieldName);
                    // A JSON null clears pageId, which then fails the required check after the
                    // loop instead of failing here.
                    builder.pageId = value.isNull() ? null : mStringParser.parse(value);
                }

                @Override
                public void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    // The parser arrives on the FIELD_NAME token. This call moves it onto the
                    // value, so the string parser reads the value and not the key.
                    parser.nextToken();
                    builder.pageId = (parser.getCurrentToken() == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                }
            });

            // Same pattern as pageId; pageType is required.
            fieldParserBuilder.put("pageType", new FieldParser() {
                @Override
                public void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode value = node.get(fieldName);
                    builder.pageType = value.isNull() ? null : mStringParser.parse(value);
                }

                @Override
                public void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    builder.pageType = (parser.getCurrentToken() == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                }
            });

            // Same pattern; decorationScheme is required.
            fieldParserBuilder.put("decorationScheme", new FieldParser() {
                @Override
                public void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode value = node.get(fieldName);
                    builder.decorationScheme = value.isNull() ? null : mStringParser.parse(value);
                }

                @Override
                public void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    builder.decorationScheme = (parser.getCurrentToken() == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                }
            });

            // Optional field. A null or missing value leaves the built request's pageSize absent.
            // The value is kept as a string even when it holds a number.
            fieldParserBuilder.put("pageSize", new FieldParser() {
                @Override
                public void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode value = node.get(fieldName);
                    builder.pageSize = value.isNull() ? null : mStringParser.parse(value);
                }

                @Override
                public void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    builder.pageSize = (parser.getCurrentToken() == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                }
            });

            // Same pattern; version is required.
            fieldParserBuilder.put("version", new FieldParser() {
                @Override
                public void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode value = node.get(fieldName);
                    builder.version = value.isNull() ? null : mStringParser.parse(value);
                }

                @Override
                public void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    builder.version = (parser.getCurrentToken() == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                }
            });

            // Optional field. The value is stored as a string and is not checked as a number here.
            fieldParserBuilder.put("startIndex", new FieldParser() {
                @Override
                public void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode value = node.get(fieldName);
                    builder.startIndex = value.isNull() ? null : mStringParser.parse(value);
                }

                @Override
                public void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    builder.startIndex = (parser.getCurrentToken() == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                }
            });

            // Optional field; a null leaves sort absent.
            fieldParserBuilder.put("sort", new FieldParser() {
                @Override
                public void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode value = node.get(fieldName);
                    builder.sort = value.isNull() ? null : mStringParser.parse(value);
                }

                @Override
                public void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    builder.sort = (parser.getCurrentToken() == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                }
            });

            
            // Uses the enum parser instead of the string parser. If it throws
            // JsonContractException, the caller logs the error and sectionType stays unset, so the
            // required check after the loop then rejects the whole request.
            fieldParserBuilder.put("sectionType", new FieldParser() {
                @Override
                public void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode jsonNode = node.get(fieldName);
                    builder.sectionType = jsonNode.isNull() ? null : mSectionTypeParser.parse(jsonNode);
                }

                @Override
                public void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    builder.sectionType = (parser.getCurrentToken() == JsonToken.VALUE_NULL) ? null : mSectionTypeParser.parse(parser);
                }
            });

            
            // Optional field; a null leaves filter absent.
            fieldParserBuilder.put("filter", new FieldParser() {
                @Override
                public void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder)
                    throws IOException, JsonParseException, JsonContractException {

                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode value = node.get(fieldName);
                    builder.filter = value.isNull() ? null : mStringParser.parse(value);
                }

                @Override
                public void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder)
                    throws IOException, JsonParseException, JsonContractException {

                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    builder.filter = (parser.getCurrentToken() == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                }
            });

            // ImmutableMap.Builder rejects duplicate keys when it builds, so each field name can
            // be registered only once.
            mFieldParsers = fieldParserBuilder.build();
        }

        /**
         * Gives one entry point per Jackson model. The streaming overload is entered with the
         * parser on the FIELD_NAME token. It must leave the parser on the value's last token so
         * that the outer loop's next nextToken lands on the following field.
         */
        private interface FieldParser {

            void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder)
                    throws IOException, JsonParseException, JsonContractException;

            void parse(@Nonnull final String fieldName, @Nonnull final JsonParser jp, @Nonnull final Builder builder)
                    throws IOException, JsonParseException, JsonContractException;
        }

        /**
         * Walks the object's fields in order and sends each known name to its handler. IOException
         * propagates, but a JsonContractException affects only that field. Once all fields are
         * read, the five required fields are checked and the request is built.
         */
        @Nonnull
        @Override
        public GetItemsRequest parse(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            // Rejects a node that is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "GetItemsRequest");

            final Builder builder = new Builder();

            final Iterator<String> fieldNames = node.getFieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();

                final FieldParser fieldParser = mFieldParsers.get(fieldName);
                if (fieldParser == null) {
                    // In the tree model nothing needs consuming for an unknown field, so skipping
                    // the name is enough.
                    continue;
                }

                try {
                    fieldParser.parse(fieldName, node, builder);
                } catch (JsonContractException ex) {
                    DLog.exception(ex, fieldName + " failed to parse when parsing GetItemsRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Checks the same five fields that the constructor rejects when null, so build below
            // does not fail for a missing field.
            JsonParsingUtils.throwIfAbsent(builder.pageId, this, "pageId");
            JsonParsingUtils.throwIfAbsent(builder.pageType, this, "pageType");
            JsonParsingUtils.throwIfAbsent(builder.decorationScheme, this, "decorationScheme");
            JsonParsingUtils.throwIfAbsent(builder.version, this, "version");
            JsonParsingUtils.throwIfAbsent(builder.sectionType, this, "sectionType");

            return builder.build();
        }

        /**
         * Streaming form of the tree parse above. Example: for {"pageId":"p","x":{"a":1}}, the
         * first nextToken gives FIELD_NAME pageId, and the handler steps to "p" and stores it. The
         * next token is FIELD_NAME x, which is unknown, so the parser steps to START_OBJECT and
         * skipChildren jumps to the inner END_OBJECT. The following nextToken reaches the outer
         * closing token, which ends the loop.
         */
        @Nonnull
        @Override
        public GetItemsRequest parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            // The trace is ended in the finally block, so it is closed even when parsing throws.
            TraceKey parsingTrace = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "GetItemsRequest:Parse");
            try {

                // The caller must have already advanced the parser onto the object's START_OBJECT
                // token.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

                final Builder builder = new Builder();

                JsonToken jsonToken = parser.nextToken();
                while (JsonValidator.isInsideObject(jsonToken)) {
                    // After each handled or skipped value, the next token is normally another
                    // FIELD_NAME or the closing token. Any other token is stepped over without
                    // action.
                    if (jsonToken == JsonToken.FIELD_NAME) {
                        final String fieldName = parser.getCurrentName();

                        final FieldParser fieldParser = mFieldParsers.get(fieldName);
                        if (fieldParser == null) {
                            // Moves onto the unknown field's value. skipChildren then jumps past a
                            // whole nested object or array and does nothing for a scalar, leaving
                            // the parser on the value's last token.
                            parser.nextToken();
                            parser.skipChildren();
                        } else {
                            try {
                                fieldParser.parse(fieldName, parser, builder);
                            } catch (JsonContractException ex) {
                                // Same recovery as the tree path: log the error and continue with
                                // the next field.
                                DLog.exception(ex, fieldName + " failed to parse when parsing GetItemsRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                            }
                        }
                    }

                    jsonToken = parser.nextToken();
                }

                // Passing the parser's current location lets a missing-field error report where in
                // the input the object ended.
                JsonParsingUtils.throwIfAbsent(builder.pageId, this, "pageId", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.pageType, this, "pageType", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.decorationScheme, this, "decorationScheme", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.version, this, "version", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.sectionType, this, "sectionType", parser.getCurrentLocation());

                return builder.build();
            } finally {
                // Closes the trace opened above on every exit path.
                Profiler.endTrace(parsingTrace);
            }
        }
    }
    
}
