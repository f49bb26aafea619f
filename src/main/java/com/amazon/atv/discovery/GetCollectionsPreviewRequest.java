/*
 * Holds a six-field request value and builds it from JSON, either from an already-read tree
 * (JsonNode) or token by token from a streaming JsonParser. Both paths fill a fresh mutable
 * Builder through one table of field parsers keyed by name. Names not in that table are ignored,
 * and a JsonContractException from one field is logged and swallowed. Every field then goes
 * through throwIfAbsent before build(). The constructor repeats the null checks, so a built
 * request never holds a null field. Callers of the streaming path must have the parser on the
 * object's opening brace first.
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
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.org.codehaus.jackson.JsonNode;
import com.amazon.org.codehaus.jackson.JsonParseException;
import com.amazon.org.codehaus.jackson.JsonParser;
import com.amazon.org.codehaus.jackson.JsonToken;
import com.amazon.org.codehaus.jackson.map.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Immutable value: every field is final and is copied only from a Builder whose fields all passed
 * a null check, so equals, hashCode and toString work on non-null values.
 */
public class GetCollectionsPreviewRequest {

    public final SectionType sectionType;
    public final String decorationScheme;
    public final String version;
    public final String pageType;
    public final String pageId;
    /**
     * Typed as ImmutableList, so the list a request holds cannot be changed through the request.
     */
    public final ImmutableList<String> campaignContentList;

    /**
     * Each checkNotNull throws NullPointerException with its message at the first null builder
     * field. The checks run in this order, so with both sectionType and pageId unset the message
     * names sectionType.
     */
    private GetCollectionsPreviewRequest(final Builder builder) {
        sectionType = Preconditions.checkNotNull(builder.sectionType, "Unexpected null field: sectionType");
        decorationScheme = Preconditions.checkNotNull(builder.decorationScheme, "Unexpected null field: decorationScheme");
        version = Preconditions.checkNotNull(builder.version, "Unexpected null field: version");
        pageType = Preconditions.checkNotNull(builder.pageType, "Unexpected null field: pageType");
        pageId = Preconditions.checkNotNull(builder.pageId, "Unexpected null field: pageId");
        campaignContentList = Preconditions.checkNotNull(builder.campaignContentList, "Unexpected null field: campaignContentList");
    }

    @Override
    public boolean equals(final Object that) {
        if (that == this) {
            return true;
        } else if (!(that instanceof GetCollectionsPreviewRequest)) {
            return false;
        } else {
            final GetCollectionsPreviewRequest other = (GetCollectionsPreviewRequest)that;
            // Compares all six fields. The list comparison follows element order, so requests
            // whose lists are ["a","b"] and ["b","a"] are unequal.
            return Objects.equal(sectionType, other.sectionType)
                && Objects.equal(decorationScheme, other.decorationScheme)
                && Objects.equal(version, other.version)
                && Objects.equal(pageType, other.pageType)
                && Objects.equal(pageId, other.pageId)
                && Objects.equal(campaignContentList, other.campaignContentList);
        }
    }

    @Override
    public int hashCode() {
        // Hashes exactly the six fields that equals compares, so equal requests get equal hash
        // codes.
        return Objects.hashCode(
            sectionType,
            decorationScheme,
            version,
            pageType,
            pageId,
            campaignContentList
        );
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
            .add("sectionType", sectionType)
            .add("decorationScheme", decorationScheme)
            .add("version", version)
            .add("pageType", pageType)
            .add("pageId", pageId)
            .add("campaignContentList", campaignContentList)
            .toString();
    }

    /**
     * Mutable staging area used by both parse paths. Fields are public and may be set in any order
     * or overwritten, and nothing is checked until build(). A Builder must not be filled from two
     * threads at once.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public SectionType sectionType;
        public String decorationScheme;
        public String version;
        public String pageType;
        public String pageId;
        public ImmutableList<String> campaignContentList;

        /**
         * May be called more than once; each call makes a new request from the current field
         * values, or throws NullPointerException from the constructor if any field is still null.
         */
        public GetCollectionsPreviewRequest build() {
            return new GetCollectionsPreviewRequest(this);
        }
    }

    /**
     * The field parsers and their map are set once in the constructor, and each parse call creates
     * its own Builder, so no per-parse values are kept between calls.
     */
    public static class Parser extends JacksonJsonParserBase<GetCollectionsPreviewRequest> {

        /**
         * One implementation per JSON field, with a tree form and a streaming form; both write
         * their result straight into the given Builder instead of returning it.
         */
        private interface FieldParser {

            /**
             * Tree form: reads object.get(fieldName), so fieldName must be a key of object, which
             * the tree loop guarantees by taking names from the object's own key iterator.
             */
            void parse(String fieldName, JsonNode object, Builder builder) throws IOException, JsonParseException, JsonContractException;

            /**
             * Streaming form: is called while the parser is on the FIELD_NAME token, and advances
             * to the value itself.
             */
            void parse(String fieldName, JsonParser parser, Builder builder) throws IOException, JsonParseException, JsonContractException;
        }

        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

        /**
         * Turns the sectionType value into a SectionType constant.
         */
        private final EnumParser<SectionType> mSectionTypeParser = EnumParser.newParser(SectionType.class);

        /**
         * Turns a JSON array of strings into an ImmutableList; used only for campaignContentList.
         */
        private final ListParser<String> mStringListParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);

        /**
         * Lookups use the exact JSON field name and are case-sensitive, so a key "PageId" counts
         * as unknown and is ignored.
         */
        private final ImmutableMap<String, FieldParser> mFieldParsers;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);

            // The six names registered below are distinct, which matters because ImmutableMap's
            // build() rejects a repeated key.
            final ImmutableMap.Builder<String, FieldParser> fieldParserBuilder = ImmutableMap.builder();
            fieldParserBuilder.put("sectionType", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode object, @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(object, "object");
                    Preconditions.checkNotNull(builder, "builder");

                    // fieldName comes from the object's own keys, so get returns a node here; an
                    // explicit JSON null arrives as a node whose isNull() is true.
                    final JsonNode fieldObject = object.get(fieldName);
                    final SectionType sectionType;
                    // An explicit JSON null is stored as null, leaving the field just as if it
                    // were missing when the required-field checks run after the loop.
                    if (fieldObject.isNull()) {
                        sectionType = null;
                    } else {
                        sectionType = mSectionTypeParser.parse(fieldObject);
                    }
                    builder.sectionType = sectionType;
                }


                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    // Moves from the FIELD_NAME token onto the value; without this step the enum
                    // parser would be handed the field name token.
                    parser.nextToken();
                    final SectionType sectionType;
                    // For {"sectionType": null} the current token is VALUE_NULL and nothing more
                    // is consumed, so the outer loop's next nextToken lands on the following field
                    // name or the closing brace.
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        sectionType = null;
                    } else {
                        sectionType = mSectionTypeParser.parse(parser);
                    }
                    builder.sectionType = sectionType;
                }
            });
            // Same shape as the sectionType entry, reading a string with mStringParser.
            fieldParserBuilder.put("version", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode object, @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(object, "object");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode fieldObject = object.get(fieldName);
                    final String version;
                    if (fieldObject.isNull()) {
                        version = null;
                    } else {
                        version = mStringParser.parse(fieldObject);
                    }
                    builder.version = version;
                }


                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    parser.nextToken();
                    final String version;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        version = null;
                    } else {
                        version = mStringParser.parse(parser);
                    }
                    builder.version = version;
                }
            });
            // The order of registration has no effect on parsing; entries run in the order their
            // names appear in the input.
            fieldParserBuilder.put("decorationScheme", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode object, @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(object, "object");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode fieldObject = object.get(fieldName);
                    final String decorationScheme;
                    if (fieldObject.isNull()) {
                        decorationScheme = null;
                    } else {
                        decorationScheme = mStringParser.parse(fieldObject);
                    }
                    builder.decorationScheme = decorationScheme;
                }


                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    parser.nextToken();
                    final String decorationScheme;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        decorationScheme = null;
                    } else {
                        decorationScheme = mStringParser.parse(parser);
                    }
                    builder.decorationScheme = decorationScheme;
                }
            });
            fieldParserBuilder.put("pageType", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode object, @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(object, "object");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode fieldObject = object.get(fieldName);
                    final String pageType;
                    if (fieldObject.isNull()) {
                        pageType = null;
                    } else {
                        pageType = mStringParser.parse(fieldObject);
                    }
                    builder.pageType = pageType;
                }


                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    parser.nextToken();
                    final String pageType;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        pageType = null;
                    } else {
                        pageType = mStringParser.parse(parser);
                    }
                    builder.pageType = pageType;
                }
            });
            fieldParserBuilder.put("pageId", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode object, @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(object, "object");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode fieldObject = object.get(fieldName);
                    final String pageId;
                    if (fieldObject.isNull()) {
                        pageId = null;
                    } else {
                        pageId = mStringParser.parse(fieldObject);
                    }
                    builder.pageId = pageId;
                }


                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    parser.nextToken();
                    final String pageId;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        pageId = null;
                    } else {
                        pageId = mStringParser.parse(parser);
                    }
                    builder.pageId = pageId;
                }
            });
            // Only a JSON null takes the null branch; an empty array [] is handed to
            // mStringListParser like any other array.
            fieldParserBuilder.put("campaignContentList", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode object, @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(object, "object");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode fieldObject = object.get(fieldName);
                    final ImmutableList<String> campaignContentList;
                    if (fieldObject.isNull()) {
                        campaignContentList = null;
                    } else {
                        campaignContentList = mStringListParser.parse(fieldObject);
                    }
                    builder.campaignContentList = campaignContentList;
                }


                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    parser.nextToken();
                    final ImmutableList<String> campaignContentList;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        campaignContentList = null;
                    } else {
                        campaignContentList = mStringListParser.parse(parser);
                    }
                    builder.campaignContentList = campaignContentList;
                }
            });
            // Freezes the table; after construction it is only read.
            mFieldParsers = fieldParserBuilder.build();
        }

        @Override
        @Nonnull
        public GetCollectionsPreviewRequest parse(@Nonnull final JsonNode object) throws IOException, JsonContractException {
            // A node that is not a JSON object is turned away here, before any field is looked at.
            JsonParsingUtils.throwIfNotObject(object, "GetCollectionsPreviewRequest");

            final Builder builder = new Builder();
            // Keys are visited in the object's own order, and keys with no entry in mFieldParsers
            // are passed over.
            final Iterator<String> fieldNames = object.getFieldNames();

            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final FieldParser fieldParser = mFieldParsers.get(fieldName);
                if (fieldParser != null) {
                    // A JsonContractException from one field is logged and the loop goes on, so
                    // one malformed field does not stop the others from being read. The failed
                    // field keeps whatever the builder already held, normally null. Other
                    // exceptions, such as IOException, are not caught and end the parse.
                    try {
                        fieldParser.parse(fieldName, object, builder);
                    } catch (final JsonContractException e) {
                        DLog.exception(e, fieldName + " failed to parse when parsing GetCollectionsPreviewRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // Every field is required. Each field that is still null here, whether it was missing,
            // JSON null or failed to parse, is checked by throwIfAbsent before build() would reach
            // the constructor's own null checks.
            JsonParsingUtils.throwIfAbsent(builder.sectionType, this, "sectionType");
            JsonParsingUtils.throwIfAbsent(builder.version, this, "version");
            JsonParsingUtils.throwIfAbsent(builder.decorationScheme, this, "decorationScheme");
            JsonParsingUtils.throwIfAbsent(builder.pageType, this, "pageType");
            JsonParsingUtils.throwIfAbsent(builder.pageId, this, "pageId");
            JsonParsingUtils.throwIfAbsent(builder.campaignContentList, this, "campaignContentList");

            return builder.build();
        }

        @Override
        @Nonnull
        public GetCollectionsPreviewRequest parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // The trace spans the whole streaming parse and is closed in finally, so it ends even
            // when a check or field parser throws.
            final TraceKey key = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "GetCollectionsPreviewRequest:Parse");
            try {
                // Precondition: the parser must already be on START_OBJECT, that is, on the
                // opening brace of this object.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

                final Builder builder = new Builder();

                // Reads the first token after the opening brace. The loop then walks tokens for as
                // long as isInsideObject accepts the current one.
                JsonToken token = parser.nextToken();
                while (JsonValidator.isInsideObject(token)) {
                    // Only FIELD_NAME tokens start any work. The field parsers, or the skip below,
                    // consume each value, so the nextToken at the bottom of the loop moves on to
                    // the next name.
                    if (token == JsonToken.FIELD_NAME) {
                        final String fieldName = parser.getCurrentName();
                        final FieldParser fieldParser = mFieldParsers.get(fieldName);
                        // For an unknown field, nextToken steps onto its value and skipChildren
                        // passes over a whole nested object or array (it does nothing for a
                        // scalar). For example, "extra": {"a": [1,2]} is skipped without "a" being
                        // mistaken for a field of this object.
                        if (fieldParser == null) {
                            parser.nextToken();
                            parser.skipChildren();
                        } else {
                            // For a repeated name such as {"pageId":"a","pageId":"b"}, the later
                            // value overwrites the earlier one and the builder ends with "b". If
                            // the later value fails with JsonContractException, "a" stays.
                            try {
                                fieldParser.parse(fieldName, parser, builder);
                            } catch (final JsonContractException e) {
                                DLog.exception(e, fieldName + " failed to parse when parsing GetCollectionsPreviewRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                            }
                        }
                    }

                    token = parser.nextToken();
                }

                // Each check receives the parser's location after the loop, so a reported missing
                // field points at the end of this object rather than at any one field.
                JsonParsingUtils.throwIfAbsent(builder.sectionType, this, "sectionType", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.version, this, "version", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.decorationScheme, this, "decorationScheme", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.pageType, this, "pageType", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.pageId, this, "pageId", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.campaignContentList, this, "campaignContentList", parser.getCurrentLocation());

                return builder.build();

            } finally {
                Profiler.endTrace(key);
            }
        }
    }
}
