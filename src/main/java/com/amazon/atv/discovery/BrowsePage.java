/*
 * Holds a browse page's sorts, filters and refinements on top of the shared page fields, and turns
 * JSON into that object in two ways: from an already-built tree or from a streaming token reader.
 * Both parse paths fill a mutable Builder through one table of per-field handlers keyed by JSON
 * name, then call build, which wraps each of the three lists in an Optional. A field whose handler
 * throws a contract exception is logged and left unset, and parsing goes on. Afterwards cache,
 * analytics and sections must be non-null or the whole parse fails, and unknown field names are
 * ignored.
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
import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.org.codehaus.jackson.JsonNode;
import com.amazon.org.codehaus.jackson.JsonParseException;
import com.amazon.org.codehaus.jackson.JsonParser;
import com.amazon.org.codehaus.jackson.JsonToken;
import com.amazon.org.codehaus.jackson.map.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Immutable value that adds three optional lists to the page; instances come only from
 * Builder.build because the constructor is private.
 */
public class BrowsePage extends Page {

    /**
     * The sorts for this browse page.
     */
    @Nonnull
    public final Optional<ImmutableList<Sort>> sorts;

    /**
     * The filters for this browse page.
     */
    @Nonnull
    public final Optional<ImmutableList<Filter>> filters;

    /**
     * The refinements for this browse page.
     */
    @Nonnull
    public final Optional<ImmutableList<BrowseNode>> refinements;

    /**
     * Wraps each builder list in an Optional. A null list becomes absent while an empty list stays
     * present, so "sorts": [] and a missing or null "sorts" give different pages that are not
     * equal.
     */
    private BrowsePage(@Nonnull final Builder builder) {
        // The Page part is constructed from the same builder before the three lists are read here.
        super(builder);
        this.sorts = Optional.fromNullable(builder.sorts);
        this.filters = Optional.fromNullable(builder.filters);
        this.refinements = Optional.fromNullable(builder.refinements);
    }

    @Override
    public boolean equals(final Object obj) {
        // A same-reference comparison short-circuits; the instanceof check that follows also
        // rejects null.
        if (obj == this) return true;
        if (!(obj instanceof BrowsePage)) return false;
        final BrowsePage rhs = (BrowsePage) obj;
        // Page's equality decides the shared fields, then each Optional is compared. Two absent
        // lists are equal, while an absent list and a present but empty one are not.
        return super.equals(obj) &&
                Objects.equal(this.sorts, rhs.sorts) &&
                Objects.equal(this.filters, rhs.filters) &&
                Objects.equal(this.refinements, rhs.refinements);
    }

    @Override
    public int hashCode() {
        // Includes super.hashCode so the shared fields that equals compares through Page also feed
        // the hash, alongside the three Optionals.
        return Objects.hashCode(super.hashCode(), this.sorts, this.filters, this.refinements);
    }

    @Override
    public String toString() {
        // Only the three lists of this class go into the text; no shared page fields are added
        // here.
        return Objects.toStringHelper(this)
                .add("sorts", sorts)
                .add("filters", filters)
                .add("refinements", refinements)
                .toString();
    }

    /**
     * Builder for the {@link BrowsePage} class.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends Page.Builder {
        /**
         * The sorts for this browse page.
         */
        public ImmutableList<Sort> sorts;

        /**
         * The filters for this browse page.
         */
        public ImmutableList<Filter> filters;

        /**
         * The refinements for this browse page.
         */
        public ImmutableList<BrowseNode> refinements;

        /**
         * Each call makes a new page from the builder's current state. Reassigning a builder field
         * later does not affect pages already built, because each page holds its own Optional
         * around an immutable list.
         */
        @Override
        public BrowsePage build() {
            return new BrowsePage(this);
        }
    }

    /**
     * Parser for parsing {@link BrowsePage} instances.
     */
    public static class Parser extends JacksonJsonParserBase<BrowsePage> {

        /**
         * Sub-parsers shared by the field handlers below; each handler delegates the value to one
         * of these after its null check.
         */
        private final Analytics.Parser mAnalyticsParser;
        private final SimpleParsers.StringParser mStringParser;
        private final CacheControlPolicy.Parser mCacheControlPolicyParser;
        private final ListParser<BrowseNode> mBrowseNodeListParser;
        private final ListParser<Filter> mFilterListParser;
        private final ListParser<Sort> mSortListParser;
        private final MapParser<SectionType, Section> mSectionMapParser;

        /**
         * One handler per JSON field name, with one method for each parse path. Both methods write
         * the parsed value, or null for a JSON null, into the matching builder field.
         */
        private interface FieldParser {
            void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder)
                    throws IOException, JsonParseException, JsonContractException;

            /**
             * Called with the parser on the FIELD_NAME token; it must move onto the value and
             * consume it, so the caller's next nextToken lands after that value.
             */
            void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder)
                    throws IOException, JsonParseException, JsonContractException;
        }

        /**
         * Maps a JSON field name to its handler; built once in the constructor and only read while
         * parsing.
         */
        private final ImmutableMap<String, FieldParser> mFieldParsers;

        /**
         * All sub-parsers share the given mapper, and the handler table is filled here, so
         * supporting a new field means adding one entry with both parse methods.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            this.mAnalyticsParser = new Analytics.Parser(mapper);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
            this.mCacheControlPolicyParser = new CacheControlPolicy.Parser(mapper);
            // Refinement elements go through the BrowseNode parser.
            this.mBrowseNodeListParser = ListParser.newParser(new BrowseNode.Parser(mapper));
            // Filters come in several kinds, so each element goes through a polymorphic parser
            // that picks the concrete Filter parser via the filter type map function from
            // ParserConstants.
            this.mFilterListParser = ListParser.newParser(new PolymorphicJsonParser<Filter>(mapper, ParserConstants.FILTER_TYPE_PARSER_MAP_FUNCTION));
            this.mSortListParser = ListParser.newParser(new Sort.Parser(mapper));
            // Sections are a map whose keys are read by the enum parser for SectionType and whose
            // values are read by the Section parser.
            this.mSectionMapParser = MapParser.newParser(EnumParser.newParser(SectionType.class), new Section.Parser(mapper));

            // Nine entries follow: sorts, filters, refinements, cache, text, analytics, subtext,
            // sections and id.
            ImmutableMap.Builder<String, FieldParser> fieldParserBuilder = ImmutableMap.builder();
            fieldParserBuilder.put("sorts", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    checkNotNull(fieldName, "fieldName");
                    checkNotNull(node, "node");
                    checkNotNull(builder, "builder");
                    // On the tree path fieldNode is non-null, since parse(JsonNode) only calls
                    // this for names taken from the node's own field list; isNull tests for a JSON
                    // null literal.
                    final JsonNode fieldNode = node.get(fieldName);
                    // A JSON null sets the field to null, which build turns into an absent
                    // Optional; any other value, including one of the wrong type, goes to the list
                    // parser, which may throw JsonContractException.
                    final ImmutableList<Sort> fieldValue =
                            fieldNode.isNull() ?
                                    null :
                                    mSortListParser.parse(fieldNode);
                    builder.sorts = fieldValue;
                }
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    checkNotNull(fieldName, "fieldName");
                    checkNotNull(parser, "parser");
                    checkNotNull(builder, "builder");
                    // Moves from the FIELD_NAME token onto the value's first token before
                    // inspecting it.
                    parser.nextToken();
                    // A null value is a single token, so nothing more is consumed; otherwise the
                    // list parser is handed the parser positioned on the value.
                    final ImmutableList<Sort> fieldValue =
                            parser.getCurrentToken() == JsonToken.VALUE_NULL ?
                                    null :
                                    mSortListParser.parse(parser);
                    // If "sorts" appears twice on the streaming path this runs again, and the
                    // later value replaces the earlier one.
                    builder.sorts = fieldValue;
                }
            });
            // Same pattern as sorts, with each filter element parsed polymorphically.
            fieldParserBuilder.put("filters", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    checkNotNull(fieldName, "fieldName");
                    checkNotNull(node, "node");
                    checkNotNull(builder, "builder");
                    final JsonNode fieldNode = node.get(fieldName);
                    final ImmutableList<Filter> fieldValue =
                            fieldNode.isNull() ?
                                    null :
                                    mFilterListParser.parse(fieldNode);
                    builder.filters = fieldValue;
                }
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    checkNotNull(fieldName, "fieldName");
                    checkNotNull(parser, "parser");
                    checkNotNull(builder, "builder");
                    parser.nextToken();
                    final ImmutableList<Filter> fieldValue =
                            parser.getCurrentToken() == JsonToken.VALUE_NULL ?
                                    null :
                                    mFilterListParser.parse(parser);
                    builder.filters = fieldValue;
                }
            });
            // Same pattern again; refinements are a list of BrowseNode values.
            fieldParserBuilder.put("refinements", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    checkNotNull(fieldName, "fieldName");
                    checkNotNull(node, "node");
                    checkNotNull(builder, "builder");
                    final JsonNode fieldNode = node.get(fieldName);
                    final ImmutableList<BrowseNode> fieldValue =
                            fieldNode.isNull() ?
                                    null :
                                    mBrowseNodeListParser.parse(fieldNode);
                    builder.refinements = fieldValue;
                }
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    checkNotNull(fieldName, "fieldName");
                    checkNotNull(parser, "parser");
                    checkNotNull(builder, "builder");
                    parser.nextToken();
                    final ImmutableList<BrowseNode> fieldValue =
                            parser.getCurrentToken() == JsonToken.VALUE_NULL ?
                                    null :
                                    mBrowseNodeListParser.parse(parser);
                    builder.refinements = fieldValue;
                }
            });
            // cache is one of the three fields checked after the loop, so a JSON null here leaves
            // it null and makes the whole parse fail.
            fieldParserBuilder.put("cache", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    checkNotNull(fieldName, "fieldName");
                    checkNotNull(node, "node");
                    checkNotNull(builder, "builder");
                    final JsonNode fieldNode = node.get(fieldName);
                    final CacheControlPolicy fieldValue =
                            fieldNode.isNull() ?
                                    null :
                                    mCacheControlPolicyParser.parse(fieldNode);
                    // cache is a field of Page.Builder, which this file's Builder extends.
                    builder.cache = fieldValue;
                }
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    checkNotNull(fieldName, "fieldName");
                    checkNotNull(parser, "parser");
                    checkNotNull(builder, "builder");
                    parser.nextToken();
                    final CacheControlPolicy fieldValue =
                            parser.getCurrentToken() == JsonToken.VALUE_NULL ?
                                    null :
                                    mCacheControlPolicyParser.parse(parser);
                    builder.cache = fieldValue;
                }
            });
            // The plain string fields text, subtext and id share the string parser; a JSON null
            // yields null rather than an error.
            fieldParserBuilder.put("text", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    checkNotNull(fieldName, "fieldName");
                    checkNotNull(node, "node");
                    checkNotNull(builder, "builder");
                    final JsonNode fieldNode = node.get(fieldName);
                    final String fieldValue =
                            fieldNode.isNull() ?
                                    null :
                                    mStringParser.parse(fieldNode);
                    builder.text = fieldValue;
                }
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    checkNotNull(fieldName, "fieldName");
                    checkNotNull(parser, "parser");
                    checkNotNull(builder, "builder");
                    parser.nextToken();
                    final String fieldValue =
                            parser.getCurrentToken() == JsonToken.VALUE_NULL ?
                                    null :
                                    mStringParser.parse(parser);
                    builder.text = fieldValue;
                }
            });
            // analytics is required too: a null value and a handler failure both end with the
            // absence check after the loop throwing.
            fieldParserBuilder.put("analytics", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    checkNotNull(fieldName, "fieldName");
                    checkNotNull(node, "node");
                    checkNotNull(builder, "builder");
                    final JsonNode fieldNode = node.get(fieldName);
                    final Analytics fieldValue =
                            fieldNode.isNull() ?
                                    null :
                                    mAnalyticsParser.parse(fieldNode);
                    builder.analytics = fieldValue;
                }
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    checkNotNull(fieldName, "fieldName");
                    checkNotNull(parser, "parser");
                    checkNotNull(builder, "builder");
                    parser.nextToken();
                    final Analytics fieldValue =
                            parser.getCurrentToken() == JsonToken.VALUE_NULL ?
                                    null :
                                    mAnalyticsParser.parse(parser);
                    builder.analytics = fieldValue;
                }
            });
            fieldParserBuilder.put("subtext", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    checkNotNull(fieldName, "fieldName");
                    checkNotNull(node, "node");
                    checkNotNull(builder, "builder");
                    final JsonNode fieldNode = node.get(fieldName);
                    final String fieldValue =
                            fieldNode.isNull() ?
                                    null :
                                    mStringParser.parse(fieldNode);
                    builder.subtext = fieldValue;
                }
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    checkNotNull(fieldName, "fieldName");
                    checkNotNull(parser, "parser");
                    checkNotNull(builder, "builder");
                    parser.nextToken();
                    final String fieldValue =
                            parser.getCurrentToken() == JsonToken.VALUE_NULL ?
                                    null :
                                    mStringParser.parse(parser);
                    builder.subtext = fieldValue;
                }
            });
            // sections is required; a JSON null leaves it null, which the check after the loop
            // rejects.
            fieldParserBuilder.put("sections", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    checkNotNull(fieldName, "fieldName");
                    checkNotNull(node, "node");
                    checkNotNull(builder, "builder");
                    final JsonNode fieldNode = node.get(fieldName);
                    final ImmutableMap<SectionType, Section> fieldValue =
                            fieldNode.isNull() ?
                                    null :
                                    mSectionMapParser.parse(fieldNode);
                    builder.sections = fieldValue;
                }
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    checkNotNull(fieldName, "fieldName");
                    checkNotNull(parser, "parser");
                    checkNotNull(builder, "builder");
                    parser.nextToken();
                    final ImmutableMap<SectionType, Section> fieldValue =
                            parser.getCurrentToken() == JsonToken.VALUE_NULL ?
                                    null :
                                    mSectionMapParser.parse(parser);
                    builder.sections = fieldValue;
                }
            });
            // id is optional here; nothing after the loop checks it, so a page may be built with
            // no id from this parser.
            fieldParserBuilder.put("id", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    checkNotNull(fieldName, "fieldName");
                    checkNotNull(node, "node");
                    checkNotNull(builder, "builder");
                    final JsonNode fieldNode = node.get(fieldName);
                    final String fieldValue =
                            fieldNode.isNull() ?
                                    null :
                                    mStringParser.parse(fieldNode);
                    builder.id = fieldValue;
                }
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    checkNotNull(fieldName, "fieldName");
                    checkNotNull(parser, "parser");
                    checkNotNull(builder, "builder");
                    parser.nextToken();
                    final String fieldValue =
                            parser.getCurrentToken() == JsonToken.VALUE_NULL ?
                                    null :
                                    mStringParser.parse(parser);
                    builder.id = fieldValue;
                }
            });
            // The table is immutable once built, so it stays the same across every parse call on
            // this instance.
            this.mFieldParsers = fieldParserBuilder.build();
        }

        /**
         * Tree path: the whole object is already in memory, so each handler looks up its own value
         * by name.
         */
        @Override
        @Nonnull
        public BrowsePage parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Rejects arrays, scalars and nulls before any field is read; the label names the type
            // in the error.
            JsonParsingUtils.throwIfNotObject(node, "BrowsePage");
            final Builder builder = new Builder();
            // Only names present in the object are visited; fields never sent leave their builder
            // slot null.
            final Iterator<String> fieldNames = node.getFieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                // Unknown names return no handler and are passed over, since the tree already
                // holds their values and nothing needs skipping.
                final FieldParser fieldParser = this.mFieldParsers.get(fieldName);
                if (fieldParser != null) {
                    // A contract failure in one field is logged and swallowed so the rest of the
                    // object still parses; IOException is not caught here and ends the whole
                    // parse.
                    try {
                        fieldParser.parse(fieldName, node, builder);
                    } catch (JsonContractException e) {
                        DLog.exception(e, fieldName + " failed to parse when parsing BrowsePage so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // Worked case: {"cache": null, "analytics": {…}, "sections": {…}} leaves cache null,
            // so this check throws even though the key was present, while the other six fields may
            // all be missing.
            JsonParsingUtils.throwIfAbsent(builder.cache, this, "cache");
            JsonParsingUtils.throwIfAbsent(builder.analytics, this, "analytics");
            JsonParsingUtils.throwIfAbsent(builder.sections, this, "sections");
            return builder.build();
        }

        /**
         * Streaming path: expects the parser on the object's START_OBJECT token and reads field by
         * field without building a tree, timing the work in a debug trace.
         */
        @Override
        @Nonnull
        public BrowsePage parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // The trace is ended in the finally block, so it closes on success and on any
            // exception.
            final TraceKey trace = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "BrowsePage:Parse");
            try {
                // Fails at once if the caller has not already advanced the parser onto
                // START_OBJECT.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
                final Builder builder = new Builder();
                JsonToken token = parser.nextToken();
                // Runs until the token that closes this object; any non-FIELD_NAME token at this
                // level is passed over by the nextToken at the bottom of the loop.
                while (JsonValidator.isInsideObject(token)) {
                    if (token == JsonToken.FIELD_NAME) {
                        final String fieldName = parser.getCurrentName();
                        final FieldParser fieldParser = this.mFieldParsers.get(fieldName);
                        // Unknown field: step onto its value, then skipChildren jumps past a whole
                        // object or array and does nothing for a scalar, leaving the parser on the
                        // value's last token.
                        if (fieldParser == null) {
                            parser.nextToken();
                            parser.skipChildren();
                        } else {
                            try {
                                // On return the parser sits on the value's last token, so the
                                // nextToken below reaches the next field name or the closing
                                // brace.
                                fieldParser.parse(fieldName, parser, builder);
                            } catch (JsonContractException e) {
                                DLog.exception(e, fieldName + " failed to parse when parsing BrowsePage so we may drop this from the response (if field was required). Will try to continue parsing.");
                            }
                        }
                    }
                    token = parser.nextToken();
                }
                // Same required-field checks as the tree path, with the parser's current location,
                // at the end of the object, added for the error message.
                JsonParsingUtils.throwIfAbsent(builder.cache, this, "cache", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.analytics, this, "analytics", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.sections, this, "sections", parser.getCurrentLocation());
                return builder.build();
            } finally {
                Profiler.endTrace(trace);
            }
        }
    }
}
