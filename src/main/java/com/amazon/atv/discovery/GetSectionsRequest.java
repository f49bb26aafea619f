/*
 * Holds one request for sections of a page and reads it from JSON. Parser can take a Jackson tree
 * (JsonNode) or a streaming JsonParser. Both paths look up each JSON field name in one shared
 * table of FieldParser objects, and each entry writes its value into a mutable Builder. Once the
 * whole object has been read, the required version, pageType and sectionTypes are passed to
 * JsonParsingUtils.throwIfAbsent, and then Builder.build turns null optional values into
 * Optional.absent() to make the immutable request.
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
import com.amazon.avod.util.json.ListParser;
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
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Immutable once built, because every field is final and holds a String, an Optional, or a Guava
 * immutable collection. Instances are created only through Builder.build, since the constructor is
 * private.
 */
public class GetSectionsRequest {
    /**
     * Absent when the builder value was null, for example when the JSON had no pageId or had
     * "pageId": null. The same rule applies to every Optional field here.
     */
    public final Optional<String> pageId;
    public final Optional<String> pageSize;

    /**
     * Required. The constructor throws NullPointerException if the builder left this null, so it
     * is stored as a plain String rather than an Optional.
     */
    @Nonnull
    public final String version;

    /**
     * Kept as the raw string from the JSON. Nothing in this class turns it into a number or checks
     * its range.
     */
    public final Optional<String> startIndex;

    @Nonnull
    public final String pageType;

    /**
     * Absent when missing or JSON null. An empty JSON object gives a present but empty map, which
     * does not equal absent.
     */
    public final Optional<ImmutableMap<String, String>> sectionParams;

    /**
     * Required, and order-sensitive in equals, because ImmutableList compares its elements by
     * position.
     */
    @Nonnull
    public final ImmutableList<SectionType> sectionTypes;

    public final Optional<String> decorationScheme;

    /**
     * Reads the builder's current field values once. Changing the builder afterwards does not
     * affect this instance, because the values it keeps are immutable.
     */
    private GetSectionsRequest(@Nonnull final Builder builder) {
        pageId = Optional.fromNullable(builder.pageId);
        pageSize = Optional.fromNullable(builder.pageSize);
        // The checkNotNull calls throw NullPointerException with these messages. This is a second
        // guard behind the parser's throwIfAbsent calls, and the only guard when a caller fills a
        // Builder by hand.
        version = Preconditions.checkNotNull(builder.version, "Unexpected null field: version");
        startIndex = Optional.fromNullable(builder.startIndex);
        pageType = Preconditions.checkNotNull(builder.pageType, "Unexpected null field: pageType");
        sectionParams = Optional.fromNullable(builder.sectionParams);
        sectionTypes = Preconditions.checkNotNull(builder.sectionTypes, "Unexpected null field: sectionTypes");
        decorationScheme = Optional.fromNullable(builder.decorationScheme);
    }

    /**
     * Compares all eight fields. Optional fields are equal when both are absent or both hold equal
     * values, so "pageSize": null and a missing pageSize give equal requests.
     */
    @Override
    public boolean equals(@Nullable final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof GetSectionsRequest)) {
            return false;
        } else {
            final GetSectionsRequest rhs = (GetSectionsRequest)obj;
            // The sectionParams comparison ignores entry order, because ImmutableMap equality
            // compares keys and values only. sectionTypes, by contrast, must match element by
            // element in order.
            return Objects.equal(pageId, rhs.pageId)
                    && Objects.equal(pageSize, rhs.pageSize)
                    && Objects.equal(version, rhs.version)
                    && Objects.equal(startIndex, rhs.startIndex)
                    && Objects.equal(pageType, rhs.pageType)
                    && Objects.equal(sectionParams, rhs.sectionParams)
                    && Objects.equal(sectionTypes, rhs.sectionTypes)
                    && Objects.equal(decorationScheme, rhs.decorationScheme);
        }
    }

    /**
     * Hashes the same eight fields that equals compares, so equal requests always produce equal
     * hash codes.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(pageId, pageSize, version, startIndex, pageType, sectionParams, sectionTypes,
                decorationScheme);
    }

    /**
     * Includes every field, with Optionals printed in their Optional form. Absent and present
     * values can be told apart in logs this way.
     */
    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("pageId", pageId)
                .add("pageSize", pageSize)
                .add("version", version)
                .add("startIndex", startIndex)
                .add("pageType", pageType)
                .add("sectionParams", sectionParams)
                .add("sectionTypes", sectionTypes)
                .add("decorationScheme", decorationScheme)
                .toString();
    }

    /**
     * Maps JSON onto GetSectionsRequest through mFieldParsers. A field name with no entry in that
     * table is ignored without error.
     */
    public static class Parser extends JacksonJsonParserBase<GetSectionsRequest> {
        /**
         * Each implementation handles one JSON field in both parsing modes and writes only its own
         * Builder field. A JsonContractException thrown from here is logged by the caller, not
         * propagated.
         */
        private interface FieldParser {
            void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull Builder builder)
                    throws IOException, JsonParseException, JsonContractException;

            /**
             * Streaming form: the parser must be positioned on the field's FIELD_NAME token. The
             * first nextToken call then moves it onto the value.
             */
            void parse(@Nonnull String fieldName, @Nonnull JsonParser parser, @Nonnull Builder builder)
                    throws IOException, JsonParseException, JsonContractException;
        }

        /**
         * Shared singleton used for every string-valued field.
         */
        private final SimpleParsers.StringParser mStringParser;

        /**
         * Reads a JSON array and converts each element to a SectionType with EnumParser, giving an
         * ImmutableList.
         */
        private final ListParser<SectionType> mSectionTypeListParser;

        /**
         * Reads a JSON object whose keys and values are both parsed as strings.
         */
        private final MapParser<String, String> mStringMapParser;

        /**
         * Keyed by the exact, case-sensitive JSON field name. Adding a field to GetSectionsRequest
         * needs a new entry here, or the parser will ignore that field.
         */
        private final ImmutableMap<String, FieldParser> mFieldParsers;

        /**
         * Creates the element parsers first, because the field parser entries below call them when
         * they run.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;

            mSectionTypeListParser = ListParser.newParser(EnumParser.newParser(SectionType.class));

            mStringMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);

            // ImmutableMap.Builder throws IllegalArgumentException at build time if the same key
            // is put twice, so a duplicated entry name makes this constructor fail.
            final ImmutableMap.Builder<String, FieldParser> mutableFieldParsers = ImmutableMap.builder();
            // Tree form: the loop in parse(JsonNode) supplies only names taken from the node
            // itself, so node.get returns a non-null child here.
            mutableFieldParsers.put("pageId", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final GetSectionsRequest.Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    @Nullable
                    final String fieldValue;

                    final JsonNode fieldNode = node.get(fieldName);
                    // An explicit JSON null is stored as null, not passed to the string parser. It
                    // ends up as Optional.absent() for this optional field.
                    if (fieldNode.isNull()) {
                        fieldValue = null;
                    } else {
                        fieldValue = mStringParser.parse(fieldNode);
                    }

                    // Overwrites any earlier value. In streaming mode, if a name appears twice,
                    // the later occurrence wins.
                    builder.pageId = fieldValue;
                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final GetSectionsRequest.Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    @Nullable
                    final String fieldValue;

                    // Moves from the FIELD_NAME token onto the value token. Without this step, the
                    // null check and the string parser would see the field name.
                    parser.nextToken();
                    // A null value leaves the parser on VALUE_NULL. The loop in parse(JsonParser)
                    // then advances past it.
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        fieldValue = null;
                    } else {
                        fieldValue = mStringParser.parse(parser);
                    }

                    builder.pageId = fieldValue;
                }
            });
            // Required field. A JSON null here leaves builder.version null, which fails the
            // required-field check at the end of parsing.
            mutableFieldParsers.put("version", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final GetSectionsRequest.Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    @Nullable
                    final String fieldValue;

                    final JsonNode fieldNode = node.get(fieldName);
                    if (fieldNode.isNull()) {
                        fieldValue = null;
                    } else {
                        fieldValue = mStringParser.parse(fieldNode);
                    }

                    builder.version = fieldValue;
                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final GetSectionsRequest.Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    @Nullable
                    final String fieldValue;

                    parser.nextToken();
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        fieldValue = null;
                    } else {
                        fieldValue = mStringParser.parse(parser);
                    }

                    builder.version = fieldValue;
                }
            });
            // Stored as a string, so "20" is kept as the text "20". A JSON number is passed to the
            // string parser, and the result depends on that parser.
            mutableFieldParsers.put("pageSize", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final GetSectionsRequest.Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    @Nullable
                    final String fieldValue;

                    final JsonNode fieldNode = node.get(fieldName);
                    if (fieldNode.isNull()) {
                        fieldValue = null;
                    } else {
                        fieldValue = mStringParser.parse(fieldNode);
                    }

                    builder.pageSize = fieldValue;
                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final GetSectionsRequest.Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    @Nullable
                    final String fieldValue;

                    parser.nextToken();
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        fieldValue = null;
                    } else {
                        fieldValue = mStringParser.parse(parser);
                    }

                    builder.pageSize = fieldValue;
                }
            });
            // Same shape as pageSize: an optional string, with JSON null treated as absent.
            mutableFieldParsers.put("startIndex", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final GetSectionsRequest.Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    @Nullable
                    final String fieldValue;

                    final JsonNode fieldNode = node.get(fieldName);
                    if (fieldNode.isNull()) {
                        fieldValue = null;
                    } else {
                        fieldValue = mStringParser.parse(fieldNode);
                    }

                    builder.startIndex = fieldValue;
                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final GetSectionsRequest.Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    @Nullable
                    final String fieldValue;

                    parser.nextToken();
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        fieldValue = null;
                    } else {
                        fieldValue = mStringParser.parse(parser);
                    }

                    builder.startIndex = fieldValue;
                }
            });
            // Required field, handled like version. An explicit null here also fails the final
            // required-field check.
            mutableFieldParsers.put("pageType", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final GetSectionsRequest.Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    @Nullable
                    final String fieldValue;

                    final JsonNode fieldNode = node.get(fieldName);
                    if (fieldNode.isNull()) {
                        fieldValue = null;
                    } else {
                        fieldValue = mStringParser.parse(fieldNode);
                    }

                    builder.pageType = fieldValue;
                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final GetSectionsRequest.Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    @Nullable
                    final String fieldValue;

                    parser.nextToken();
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        fieldValue = null;
                    } else {
                        fieldValue = mStringParser.parse(parser);
                    }

                    builder.pageType = fieldValue;
                }
            });
            // Uses the string map parser. For example {"a":"1","b":"2"} becomes a two-entry
            // ImmutableMap, and null leaves sectionParams absent.
            mutableFieldParsers.put("sectionParams", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final GetSectionsRequest.Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    @Nullable
                    final ImmutableMap<String, String> fieldValue;

                    final JsonNode fieldNode = node.get(fieldName);
                    if (fieldNode.isNull()) {
                        fieldValue = null;
                    } else {
                        fieldValue = mStringMapParser.parse(fieldNode);
                    }

                    builder.sectionParams = fieldValue;
                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final GetSectionsRequest.Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    @Nullable
                    final ImmutableMap<String, String> fieldValue;

                    parser.nextToken();
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        fieldValue = null;
                    } else {
                        fieldValue = mStringMapParser.parse(parser);
                    }

                    builder.sectionParams = fieldValue;
                }
            });
            // Optional string, stored as given with no further checks.
            mutableFieldParsers.put("decorationScheme", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final GetSectionsRequest.Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    @Nullable
                    final String fieldValue;

                    final JsonNode fieldNode = node.get(fieldName);
                    if (fieldNode.isNull()) {
                        fieldValue = null;
                    } else {
                        fieldValue = mStringParser.parse(fieldNode);
                    }

                    builder.decorationScheme = fieldValue;
                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final GetSectionsRequest.Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    @Nullable
                    final String fieldValue;

                    parser.nextToken();
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        fieldValue = null;
                    } else {
                        fieldValue = mStringParser.parse(parser);
                    }

                    builder.decorationScheme = fieldValue;
                }
            });
            // Required field. Each array element must be accepted by EnumParser for SectionType;
            // otherwise the JsonContractException it raises is logged and sectionTypes stays null.
            mutableFieldParsers.put("sectionTypes", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final GetSectionsRequest.Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    @Nullable
                    final ImmutableList<SectionType> fieldValue;

                    final JsonNode fieldNode = node.get(fieldName);
                    if (fieldNode.isNull()) {
                        fieldValue = null;
                    } else {
                        fieldValue = mSectionTypeListParser.parse(fieldNode);
                    }

                    builder.sectionTypes = fieldValue;
                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final GetSectionsRequest.Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    @Nullable
                    final ImmutableList<SectionType> fieldValue;

                    parser.nextToken();
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        fieldValue = null;
                    } else {
                        fieldValue = mSectionTypeListParser.parse(parser);
                    }

                    builder.sectionTypes = fieldValue;
                }
            });
            // Freezes the table. Parser has no other mutable fields, so a Parser holds no
            // per-parse state between calls.
            mFieldParsers = mutableFieldParsers.build();
        }

        /**
         * Tree path: walks the field names of an already parsed object. No token skipping is
         * needed, because the whole tree is already in memory.
         */
        @Override
        @Nonnull
        public GetSectionsRequest parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Rejects a node that is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "GetSectionsRequest");
            final GetSectionsRequest.Builder builder = new GetSectionsRequest.Builder();

            // Example: with {"version":"1","pageType":"p","sectionTypes":[],"x":5}, three entries
            // run and "x" is skipped. The result has an empty sectionTypes list and every Optional
            // absent.
            for (final Iterator<String> fieldNames = node.getFieldNames(); fieldNames.hasNext();) {
                final String currentFieldName = fieldNames.next();

                final FieldParser fieldParser = mFieldParsers.get(currentFieldName);
                // Unknown field names are ignored, so input may carry fields this class does not
                // model.
                if (fieldParser == null) {
                    continue;
                }

                // Only JsonContractException is caught, so one malformed field does not stop the
                // others. IOException and other exceptions still end the parse.
                try {
                    fieldParser.parse(currentFieldName, node, builder);
                } catch (final JsonContractException e) {
                    DLog.exception(e, currentFieldName + " failed to parse when parsing GetSectionsRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }

            }

            // These checks run after the loop, so a required field that failed to parse above is
            // reported here. The three calls run in this order.
            JsonParsingUtils.throwIfAbsent(builder.version, this, "version");
            JsonParsingUtils.throwIfAbsent(builder.pageType, this, "pageType");
            JsonParsingUtils.throwIfAbsent(builder.sectionTypes, this, "sectionTypes");
            // Builds only after the required checks, so the constructor's checkNotNull should not
            // be reached from this path.
            return builder.build();
        }

        /**
         * Streaming path: expects the parser to be on the object's START_OBJECT token. It reads
         * tokens until JsonValidator.isInsideObject rejects one.
         */
        @Override
        @Nonnull
        public GetSectionsRequest parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // Starts a DEBUG-level profiling trace for this parse. The finally block below ends it
            // on every exit, including exceptions.
            final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "GetSectionsRequest:Parse");
            try {
                // Fails fast if the caller has not positioned the parser on START_OBJECT.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

                final GetSectionsRequest.Builder builder = new GetSectionsRequest.Builder();
                // Each pass starts on a FIELD_NAME token. The field parser or the skip logic
                // consumes the value, so the next nextToken lands on the following field name or
                // on the token that ends the loop.
                for (JsonToken currentToken = parser.nextToken(); JsonValidator.isInsideObject(currentToken); currentToken = parser.nextToken()) {
                    if (currentToken == JsonToken.FIELD_NAME) {
                        final String currentFieldName = parser.getCurrentName();

                        final FieldParser fieldParser = mFieldParsers.get(currentFieldName);
                        // A missing table entry means the field is unknown.
                        if (fieldParser == null) {
                            // Unknown field: skip its value, including any nested structure
                            parser.nextToken();
                            // For a scalar value, skipChildren does nothing and the parser stays
                            // on that value. For {...} or [...], it jumps to the matching end
                            // token, so nested fields are never mistaken for fields of this
                            // object.
                            parser.skipChildren();
                            continue;
                        }

                        // A contract failure is logged with the field name, and parsing moves on
                        // to the next token.
                        try {
                            fieldParser.parse(currentFieldName, parser, builder);
                        } catch (final JsonContractException e) {
                            DLog.exception(e, currentFieldName + " failed to parse when parsing GetSectionsRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }

                    }
                }

                // Same required-field rule as the tree path. The parser's current location is also
                // passed along with each check.
                JsonParsingUtils.throwIfAbsent(builder.version, this, "version", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.pageType, this, "pageType", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.sectionTypes, this, "sectionTypes", parser.getCurrentLocation());
                // Returns a new request. The Builder was local to this call, so nothing is shared
                // between parses.
                return builder.build();
            } finally {
                // Runs even when a check above throws, so every beginTrace has a matching
                // endTrace.
                Profiler.endTrace(traceKey);
            }

        }

    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        @Nullable
        public String pageId;

        @Nullable
        public String pageSize;

        /**
         * Must be non-null before build, or the constructor throws. The same applies to pageType
         * and sectionTypes.
         */
        @Nullable
        public String version;

        @Nullable
        public String startIndex;

        @Nullable
        public String pageType;

        /**
         * Assigned as-is to the built request, wrapped in an Optional. Since the map is immutable,
         * sharing it between the builder and the request is harmless.
         */
        @Nullable
        public ImmutableMap<String, String> sectionParams;

        @Nullable
        public ImmutableList<SectionType> sectionTypes;

        @Nullable
        public String decorationScheme;

        public Builder() {
        }

        /**
         * May be called more than once. Each call makes a new instance from the builder's current
         * field values.
         */
        @VisibleForTesting
        public GetSectionsRequest build() {
            return new GetSectionsRequest(this);
        }
    }
}
