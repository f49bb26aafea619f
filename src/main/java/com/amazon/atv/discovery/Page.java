/*
 * Turns one JSON object into an immutable Page that holds a cache policy, analytics, a map of
 * sections keyed by SectionType, and optional text, subtext and id. The nested Parser keeps a
 * table from JSON key to a FieldParser, and each FieldParser fills one slot of a mutable Builder.
 * The streaming parse and the tree parse both walk the object's fields and dispatch through that
 * table. They then check that cache, analytics and sections are present before building. Keys not
 * in the table are ignored. A value that breaks its contract is logged, and its slot keeps
 * whatever the Builder already held.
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
import javax.annotation.concurrent.NotThreadSafe;

public class Page {
    public final CacheControlPolicy cache;
    public final Optional<String> text;
    public final Analytics analytics;
    public final Optional<String> subtext;
    /**
     * Keys come from EnumParser over SectionType, so each key is a SectionType constant. The map
     * is immutable as built by MapParser's result type.
     */
    public final ImmutableMap<SectionType, Section> sections;
    public final Optional<String> id;

    /**
     * The three required fields must be non-null, or checkNotNull throws NullPointerException with
     * the given message. Null text, subtext or id become Optional.absent(). Only the Builder's
     * current values are read, so later changes to the Builder do not affect this Page.
     */
    protected Page(Builder builder) {
        this.cache = Preconditions.checkNotNull(builder.cache, "Unexpected null field: cache");
        this.text = Optional.fromNullable(builder.text);
        this.analytics = Preconditions.checkNotNull(builder.analytics, "Unexpected null field: analytics");
        this.subtext = Optional.fromNullable(builder.subtext);
        this.sections = Preconditions.checkNotNull(builder.sections, "Unexpected null field: sections");
        this.id = Optional.fromNullable(builder.id);
    }

    /**
     * Value equality over all six fields, matching hashCode and toString. Because the check is
     * instanceof, an instance of a subclass of Page can compare equal to a plain Page.
     */
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Page)) {
            return false;
        }
        Page other = (Page) o;
        return Objects.equal(this.cache, other.cache) && Objects.equal(this.text, other.text) && Objects.equal(this.analytics, other.analytics) && Objects.equal(this.subtext, other.subtext) && Objects.equal(this.sections, other.sections) && Objects.equal(this.id, other.id);
    }

    public int hashCode() {
        return Objects.hashCode(this.cache, this.text, this.analytics, this.subtext, this.sections, this.id);
    }

    public String toString() {
        return Objects.toStringHelper(this).add("cache", this.cache).add("text", this.text).add("analytics", this.analytics).add("subtext", this.subtext).add("sections", this.sections).add("id", this.id).toString();
    }

    /**
     * All sub-parsers are built once, from the same ObjectMapper, and reused for every page this
     * Parser reads.
     */
    public static class Parser extends JacksonJsonParserBase<Page> {
        private final Analytics.Parser mAnalyticsParser;
        private final SimpleParsers.StringParser mStringParser;
        private final CacheControlPolicy.Parser mCacheControlPolicyParser;
        /**
         * Turns a JSON object into ImmutableMap<SectionType, Section>. Each key goes through the
         * enum parser and each value through Section.Parser.
         */
        private final MapParser<SectionType, Section> mSectionMapParser;
        /**
         * Maps each accepted JSON key to its handler. Both parse methods look keys up here, and a
         * miss means the field is skipped.
         */
        private final ImmutableMap<String, FieldParser> mFieldParsers;

        public Parser(@Nonnull ObjectMapper mapper) {
            super(mapper);
            this.mAnalyticsParser = new Analytics.Parser(mapper);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
            this.mCacheControlPolicyParser = new CacheControlPolicy.Parser(mapper);
            this.mSectionMapParser = MapParser.newParser(EnumParser.newParser(SectionType.class), new Section.Parser(mapper));
            ImmutableMap.Builder<String, FieldParser> builder = ImmutableMap.builder();
            // Every handler has two forms. The streaming form expects the parser to sit on the
            // FIELD_NAME and advances once onto the value. The tree form is given the whole
            // enclosing object and looks its value up by name. An explicit JSON null stores null,
            // so a required field sent as null fails the presence check after the loop.
            builder.put("cache", new FieldParser() {
                public final void parse(@Nonnull String fieldName, @Nonnull JsonParser parser, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    // Step from the key onto the value's first token, which is where the
                    // sub-parser expects to start.
                    parser.nextToken();
                    builder.cache = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : Parser.this.mCacheControlPolicyParser.parse(parser);
                }

                public final void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    // node is the page object, not the value. fieldName comes from node's own
                    // field names, so get finds an entry, which may be a JSON null node.
                    JsonNode cacheNode = node.get(fieldName);
                    builder.cache = cacheNode.isNull() ? null : Parser.this.mCacheControlPolicyParser.parse(cacheNode);
                }
            });
            // Same pattern as cache, with the shared string parser for a plain string value.
            builder.put("text", new FieldParser() {
                public final void parse(@Nonnull String fieldName, @Nonnull JsonParser parser, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    builder.text = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : Parser.this.mStringParser.parse(parser);
                }

                public final void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    JsonNode textNode = node.get(fieldName);
                    builder.text = textNode.isNull() ? null : Parser.this.mStringParser.parse(textNode);
                }
            });
            builder.put("analytics", new FieldParser() {
                public final void parse(@Nonnull String fieldName, @Nonnull JsonParser parser, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    builder.analytics = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : Parser.this.mAnalyticsParser.parse(parser);
                }

                public final void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    JsonNode analyticsNode = node.get(fieldName);
                    builder.analytics = analyticsNode.isNull() ? null : Parser.this.mAnalyticsParser.parse(analyticsNode);
                }
            });
            builder.put("subtext", new FieldParser() {
                public final void parse(@Nonnull String fieldName, @Nonnull JsonParser parser, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    builder.subtext = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : Parser.this.mStringParser.parse(parser);
                }

                public final void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    JsonNode subtextNode = node.get(fieldName);
                    builder.subtext = subtextNode.isNull() ? null : Parser.this.mStringParser.parse(subtextNode);
                }
            });
            // The whole sections object is handed to the map parser, which reads every entry into
            // one immutable map.
            builder.put("sections", new FieldParser() {
                public final void parse(@Nonnull String fieldName, @Nonnull JsonParser parser, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    builder.sections = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : Parser.this.mSectionMapParser.parse(parser);
                }

                public final void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    JsonNode sectionsNode = node.get(fieldName);
                    builder.sections = sectionsNode.isNull() ? null : Parser.this.mSectionMapParser.parse(sectionsNode);
                }
            });
            // id is optional, so null or absent just leaves Page.id absent.
            builder.put("id", new FieldParser() {
                public final void parse(@Nonnull String fieldName, @Nonnull JsonParser parser, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    builder.id = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : Parser.this.mStringParser.parse(parser);
                }

                public final void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    JsonNode idNode = node.get(fieldName);
                    builder.id = idNode.isNull() ? null : Parser.this.mStringParser.parse(idNode);
                }
            });
            this.mFieldParsers = builder.build();
        }

        @Nonnull
        public Page parse(@Nonnull JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // The trace is closed in the finally block, so it ends even when parsing throws.
            TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "Page:Parse");
            try {
                // Precondition: the parser is already on the START_OBJECT that opens the page, not
                // on a token before it.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
                JsonToken token = parser.nextToken();
                Builder builder = new Builder();
                // Each handler consumes its entire value. The nextToken at the bottom of the loop
                // therefore lands on the next key or on the token that ends this object, and
                // nested braces are never seen here.
                while (JsonValidator.isInsideObject(token)) {
                    // Tokens other than FIELD_NAME, such as the value after a skipped key, fall
                    // through to the nextToken below.
                    if (token == JsonToken.FIELD_NAME) {
                        String fieldName = parser.getCurrentName();
                        FieldParser fieldParser = this.mFieldParsers.get(fieldName);
                        // Unknown key: step onto its value, then skipChildren jumps to the
                        // matching end of an object or array. For a scalar it leaves the parser on
                        // the scalar, and the nextToken below moves past it.
                        if (fieldParser == null) {
                            parser.nextToken();
                            parser.skipChildren();
                        } else {
                            try {
                                // A repeated key is parsed again and overwrites the slot. For
                                // example, {"text":"a","text":"b"} gives text "b".
                                fieldParser.parse(fieldName, parser, builder);
                            } catch (JsonContractException e) {
                                // Parsing continues after a failed field. The slot keeps its
                                // previous value, which is null unless the same key appeared
                                // earlier, and the required checks below decide whether the page
                                // survives.
                                DLog.exception(e, fieldName + " failed to parse when parsing Page so we may drop this from the response (if field was required). Will try to continue parsing.");
                            }
                        }
                    }
                    token = parser.nextToken();
                }
                // Required slots are checked in the order cache, analytics, sections, with the
                // parser's current location attached. For example, input with cache and analytics
                // but no sections reaches the sections check with a null value.
                JsonParsingUtils.throwIfAbsent(builder.cache, this, "cache", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.analytics, this, "analytics", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.sections, this, "sections", parser.getCurrentLocation());
                // Reached only after the three checks, so Page's constructor sees non-null
                // required fields unless throwIfAbsent lets a null through.
                return builder.build();
            } finally {
                Profiler.endTrace(traceKey);
            }
        }

        @Nonnull
        public Page parse(@Nonnull JsonNode node) throws IOException, JsonContractException {
            // The tree path rejects a non-object node up front and has no profiler trace.
            JsonParsingUtils.throwIfNotObject(node, "Page");
            Builder builder = new Builder();
            // The tree is already fully read, so unknown keys need no skipping. The loop just
            // looks each name up and ignores misses.
            Iterator<String> fieldNameItr = node.getFieldNames();
            while (fieldNameItr.hasNext()) {
                String fieldName = fieldNameItr.next();
                FieldParser fieldParser = this.mFieldParsers.get(fieldName);
                if (fieldParser != null) {
                    try {
                        fieldParser.parse(fieldName, node, builder);
                    } catch (JsonContractException e) {
                        // Same recovery as the streaming path: log, keep the Builder's prior
                        // value, and go on with the next name.
                        DLog.exception(e, fieldName + " failed to parse when parsing Page so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // No location is passed here because there is no streaming position to report.
            JsonParsingUtils.throwIfAbsent(builder.cache, this, "cache");
            JsonParsingUtils.throwIfAbsent(builder.analytics, this, "analytics");
            JsonParsingUtils.throwIfAbsent(builder.sections, this, "sections");
            return builder.build();
        }
    }

    /**
     * A mutable holder whose public fields the handlers write directly. Parse methods create a
     * fresh one per call, and each build() makes a new Page from the fields' current values.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public Analytics analytics;
        public CacheControlPolicy cache;
        public String id;
        public ImmutableMap<SectionType, Section> sections;
        public String subtext;
        public String text;

        public Page build() {
            return new Page(this);
        }
    }

    /**
     * One overload per parse path, so a single table serves both streaming and tree input.
     */
    private interface FieldParser {
        void parse(String fieldName, JsonNode node, Builder builder) throws IOException, JsonParseException, JsonContractException;

        void parse(String fieldName, JsonParser parser, Builder builder) throws IOException, JsonParseException, JsonContractException;
    }
}
