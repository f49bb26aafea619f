/*
 * Holds one section of a page as an immutable value with seven fields, and reads it from JSON
 * through the nested Parser, either from a parsed JsonNode tree or from a streaming JsonParser.
 * Parser keeps a map from each JSON field name to a FieldParser, which writes one field into a
 * mutable Builder. Both parse methods create a Builder and hand each known field to its
 * FieldParser. If a field breaks its contract, the error is logged and parsing continues. Both
 * then check that totalCollections, collections, initialPageSize, cache and analytics were set
 * before calling Builder.build, whose Section constructor turns text and subtext into Optional
 * values.
 */
package com.amazon.atv.discovery;

import static com.amazon.org.codehaus.jackson.JsonToken.FIELD_NAME;
import static com.amazon.org.codehaus.jackson.JsonToken.START_OBJECT;
import static com.amazon.org.codehaus.jackson.JsonToken.VALUE_NULL;
import static com.google.common.base.Preconditions.checkNotNull;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.avod.util.json.SimpleParsers.StringParser;
import com.amazon.org.codehaus.jackson.JsonNode;
import com.amazon.org.codehaus.jackson.JsonParseException;
import com.amazon.org.codehaus.jackson.JsonParser;
import com.amazon.org.codehaus.jackson.JsonToken;
import com.amazon.org.codehaus.jackson.map.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Section
 */
public class Section {
    /** total number of collections in the section */
    public final int totalCollections;
    /** collections within the section */
    @Nonnull
    public final Collections collections;
    /** initial page size to be applied to each collection */
    public final int initialPageSize;
    /** the cache policy */
    @Nonnull
    public final CacheControlPolicy cache;
    /** optional section text display string. ex. "Popular" */
    @Nonnull
    public final Optional<String> text;
    /** analytics object */
    @Nonnull
    public final Analytics analytics;
    /** optional section description string. ex. "What we're currently watching" */
    @Nonnull
    public final Optional<String> subtext;

    /**
     * Constructor. Use {@link Builder}.
     */
    private Section(@Nonnull final Builder builder) {
        // The Builder field is an Integer but this field is an int, so unboxing throws
        // NullPointerException when totalCollections was never set; the parsers check for absence
        // first, but code that fills a Builder by hand must set it.
        this.totalCollections = builder.totalCollections;
        // checkNotNull throws NullPointerException with this message when the builder value is
        // null, so a Section never holds null collections, cache or analytics.
        this.collections = checkNotNull(builder.collections, "Unexpected null field: collections");
        this.initialPageSize = builder.initialPageSize;
        this.cache = checkNotNull(builder.cache, "Unexpected null field: cache");
        // Optional.fromNullable turns null into Optional.absent(), so a missing JSON field and an
        // explicit JSON null for text end up the same.
        this.text = Optional.fromNullable(builder.text);
        this.analytics = checkNotNull(builder.analytics, "Unexpected null field: analytics");
        this.subtext = Optional.fromNullable(builder.subtext);
    }

    /**
     * Compares all seven fields, the same set hashCode uses, so equal sections always have equal
     * hash codes.
     */
    @Override
    public boolean equals(@Nullable final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Section)) {
            return false;
        }
        final Section other = (Section)obj;
        // The int fields are autoboxed for Objects.equal; two equal ints box to equal Integers, so
        // this works like ==.
        return Objects.equal(this.totalCollections, other.totalCollections) && 
                Objects.equal(this.collections, other.collections) && 
                Objects.equal(this.initialPageSize, other.initialPageSize) && 
                Objects.equal(this.cache, other.cache) && 
                Objects.equal(this.text, other.text) && 
                Objects.equal(this.analytics, other.analytics) && 
                Objects.equal(this.subtext, other.subtext);

    }
    
    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, in the same order they are declared.
        return Objects.hashCode(this.totalCollections,this.collections,
            this.initialPageSize,this.cache,
            this.text,this.analytics,
            this.subtext);
    }
    
    @Override
    public String toString() {
        // Optional fields print through Optional's own toString, so an absent text shows as
        // Optional.absent() rather than null.
        return Objects.toStringHelper(this)
            .add("totalCollections", this.totalCollections)
            .add("collections", this.collections)
            .add("initialPageSize", this.initialPageSize)
            .add("cache", this.cache)
            .add("text", this.text)
            .add("analytics", this.analytics)
            .add("subtext", this.subtext)
            .toString();
    }
    
    /**
     * Parser for {@link Section}.
     */
    public static class Parser extends JacksonJsonParserBase<Section> {
        /**
         * Keys are the exact, case-sensitive JSON field names; a name not in this map is ignored
         * by the tree parse and skipped by the streaming parse.
         */
        private final ImmutableMap<String, FieldParser> mFieldParsers;
        /**
         * Each nested parser is made once per Section.Parser and shared by every call to parse,
         * through the anonymous FieldParsers that capture them.
         */
        private final Analytics.Parser mAnalyticsParser;
        private final Collections.Parser mCollectionsParser;
        private final StringParser mStringParser;
        private final CacheControlPolicy.Parser mCacheControlPolicyParser;
        
        /**
         * Construct the parser with the Jackson {@link ObjectMapper} to parse the object graph below
         * this object (if necessary).
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            // The same ObjectMapper is given to the base class and to each nested parser built
            // below.
            super(objectMapper);
            mAnalyticsParser = new Analytics.Parser(objectMapper);
            mCollectionsParser = new Collections.Parser(objectMapper);
            // A shared singleton is used for both string fields, text and subtext.
            mStringParser = StringParser.INSTANCE;
            mCacheControlPolicyParser = new CacheControlPolicy.Parser(objectMapper);
            // ImmutableMap.Builder.build throws on duplicate keys, so each field name may be put
            // only once; the seven keys below are distinct.
            ImmutableMap.Builder<String, FieldParser> fieldParserBuilder = ImmutableMap.builder();
            // totalCollections goes into an int in Section, so a JSON null is a contract error
            // here rather than a stored null.
            fieldParserBuilder.put("totalCollections", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node,
                    @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    checkNotNull(fieldName, "fieldName");
                    checkNotNull(node, "node");
                    checkNotNull(builder, "builder");
                    
                    // The tree parse only calls this for names returned by node.getFieldNames(),
                    // so the lookup finds a node; a JSON null comes back as a node whose isNull()
                    // is true.
                    final JsonNode fieldNameNode = node.get(fieldName);
                    if (fieldNameNode.isNull()) {
                        // Section.Parser.parse catches this exception and logs it, leaving
                        // builder.totalCollections null, so the later absence check for
                        // totalCollections reports the field as missing.
                        throw new JsonContractException("primitive field " + fieldName + " can't be null");
                    }
                    builder.totalCollections = SimpleParsers.parsePrimitiveInt(fieldNameNode);
                    
                }
                
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser,
                    @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    checkNotNull(fieldName, "fieldName");
                    checkNotNull(parser, "parser");
                    checkNotNull(builder, "builder");
                    
                    // On entry the parser sits on the FIELD_NAME token; this step moves it onto
                    // the value so the null check and the int parse look at the value itself.
                    parser.nextToken();
                    if (parser.getCurrentToken() == VALUE_NULL) {
                        throw new JsonContractException("primitive field " + fieldName + " can't be null");
                    }
                    builder.totalCollections = SimpleParsers.parsePrimitiveInt(parser);
                    
                }
                
            });
            // For collections a JSON null is stored as null instead of throwing; the absence check
            // after the field loop still rejects it because collections is required.
            fieldParserBuilder.put("collections", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node,
                    @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    checkNotNull(fieldName, "fieldName");
                    checkNotNull(node, "node");
                    checkNotNull(builder, "builder");
                    Collections fieldNameValue;
                    
                    final JsonNode fieldNameNode = node.get(fieldName);
                    if (fieldNameNode.isNull()) {
                        fieldNameValue = null;
                    } else {
                        // The whole nested object is handed to Collections.Parser, which builds
                        // the Collections value from it.
                        fieldNameValue = mCollectionsParser.parse(fieldNameNode);
                    }
                    builder.collections = fieldNameValue;
                    
                }
                
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser,
                    @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    checkNotNull(fieldName, "fieldName");
                    checkNotNull(parser, "parser");
                    checkNotNull(builder, "builder");
                    Collections fieldNameValue;
                    
                    // Moves from FIELD_NAME onto the value's first token; for an object this is
                    // START_OBJECT, the same starting position Section's own streaming parse
                    // checks for.
                    parser.nextToken();
                    if (parser.getCurrentToken() == VALUE_NULL) {
                        fieldNameValue = null;
                    } else {
                        fieldNameValue = mCollectionsParser.parse(parser);
                    }
                    builder.collections = fieldNameValue;
                    
                }
                
            });
            // Handled like totalCollections: an int target, so a null value throws a contract
            // error that the caller logs, and the absence check then fails.
            fieldParserBuilder.put("initialPageSize", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node,
                    @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    checkNotNull(fieldName, "fieldName");
                    checkNotNull(node, "node");
                    checkNotNull(builder, "builder");
                    
                    final JsonNode fieldNameNode = node.get(fieldName);
                    if (fieldNameNode.isNull()) {
                        throw new JsonContractException("primitive field " + fieldName + " can't be null");
                    }
                    builder.initialPageSize = SimpleParsers.parsePrimitiveInt(fieldNameNode);
                    
                }
                
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser,
                    @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    checkNotNull(fieldName, "fieldName");
                    checkNotNull(parser, "parser");
                    checkNotNull(builder, "builder");
                    
                    parser.nextToken();
                    if (parser.getCurrentToken() == VALUE_NULL) {
                        throw new JsonContractException("primitive field " + fieldName + " can't be null");
                    }
                    builder.initialPageSize = SimpleParsers.parsePrimitiveInt(parser);
                    
                }
                
            });
            // cache may be null here; the required-field check after the loop and the Section
            // constructor both reject a null cache.
            fieldParserBuilder.put("cache", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node,
                    @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    checkNotNull(fieldName, "fieldName");
                    checkNotNull(node, "node");
                    checkNotNull(builder, "builder");
                    CacheControlPolicy fieldNameValue;
                    
                    final JsonNode fieldNameNode = node.get(fieldName);
                    if (fieldNameNode.isNull()) {
                        fieldNameValue = null;
                    } else {
                        fieldNameValue = mCacheControlPolicyParser.parse(fieldNameNode);
                    }
                    builder.cache = fieldNameValue;
                    
                }
                
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser,
                    @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    checkNotNull(fieldName, "fieldName");
                    checkNotNull(parser, "parser");
                    checkNotNull(builder, "builder");
                    CacheControlPolicy fieldNameValue;
                    
                    parser.nextToken();
                    if (parser.getCurrentToken() == VALUE_NULL) {
                        fieldNameValue = null;
                    } else {
                        fieldNameValue = mCacheControlPolicyParser.parse(parser);
                    }
                    builder.cache = fieldNameValue;
                    
                }
                
            });
            // text is optional: a JSON null or a missing field leaves builder.text null, which the
            // Section constructor turns into Optional.absent().
            fieldParserBuilder.put("text", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node,
                    @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    checkNotNull(fieldName, "fieldName");
                    checkNotNull(node, "node");
                    checkNotNull(builder, "builder");
                    String fieldNameValue;
                    
                    final JsonNode fieldNameNode = node.get(fieldName);
                    if (fieldNameNode.isNull()) {
                        fieldNameValue = null;
                    } else {
                        // Non-null values go through the shared StringParser, so a non-string
                        // value fails there and not in this field parser.
                        fieldNameValue = mStringParser.parse(fieldNameNode);
                    }
                    builder.text = fieldNameValue;
                    
                }
                
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser,
                    @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    checkNotNull(fieldName, "fieldName");
                    checkNotNull(parser, "parser");
                    checkNotNull(builder, "builder");
                    String fieldNameValue;
                    
                    parser.nextToken();
                    if (parser.getCurrentToken() == VALUE_NULL) {
                        fieldNameValue = null;
                    } else {
                        fieldNameValue = mStringParser.parse(parser);
                    }
                    builder.text = fieldNameValue;
                    
                }
                
            });
            // subtext follows the same optional rules as text and is not part of the
            // required-field checks after the loop.
            fieldParserBuilder.put("subtext", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node,
                    @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    checkNotNull(fieldName, "fieldName");
                    checkNotNull(node, "node");
                    checkNotNull(builder, "builder");
                    String fieldNameValue;
                    
                    final JsonNode fieldNameNode = node.get(fieldName);
                    if (fieldNameNode.isNull()) {
                        fieldNameValue = null;
                    } else {
                        fieldNameValue = mStringParser.parse(fieldNameNode);
                    }
                    builder.subtext = fieldNameValue;
                    
                }
                
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser,
                    @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    checkNotNull(fieldName, "fieldName");
                    checkNotNull(parser, "parser");
                    checkNotNull(builder, "builder");
                    String fieldNameValue;
                    
                    parser.nextToken();
                    if (parser.getCurrentToken() == VALUE_NULL) {
                        fieldNameValue = null;
                    } else {
                        fieldNameValue = mStringParser.parse(parser);
                    }
                    builder.subtext = fieldNameValue;
                    
                }
                
            });
            // analytics may be stored as null here, but it is required: the absence check and the
            // Section constructor both reject null.
            fieldParserBuilder.put("analytics", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node,
                    @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    checkNotNull(fieldName, "fieldName");
                    checkNotNull(node, "node");
                    checkNotNull(builder, "builder");
                    Analytics fieldNameValue;
                    
                    final JsonNode fieldNameNode = node.get(fieldName);
                    if (fieldNameNode.isNull()) {
                        fieldNameValue = null;
                    } else {
                        fieldNameValue = mAnalyticsParser.parse(fieldNameNode);
                    }
                    builder.analytics = fieldNameValue;
                    
                }
                
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser,
                    @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    checkNotNull(fieldName, "fieldName");
                    checkNotNull(parser, "parser");
                    checkNotNull(builder, "builder");
                    Analytics fieldNameValue;
                    
                    parser.nextToken();
                    if (parser.getCurrentToken() == VALUE_NULL) {
                        fieldNameValue = null;
                    } else {
                        fieldNameValue = mAnalyticsParser.parse(parser);
                    }
                    builder.analytics = fieldNameValue;
                    
                }
                
            });
            // The map is fixed once construction ends, so parse calls read it without changing it.
            mFieldParsers = fieldParserBuilder.build();
        }
        
        /**
         * Tree variant: walks the field names of an already parsed JSON object and fills a fresh
         * Builder for each call.
         */
        @Override
        @Nonnull
        public Section parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Rejects a node that is not a JSON object, naming Section in the error.
            JsonParsingUtils.throwIfNotObject(node, "Section");
            final Builder builder = new Builder();
            // Only fields present in the node are visited, so a field that is left out keeps its
            // Builder default of null.
            final Iterator<String> itr = node.getFieldNames();
            while (itr.hasNext()) {
                final String fieldName = itr.next();
                final FieldParser fieldParser = mFieldParsers.get(fieldName);
                if (fieldParser != null) {
                    try {
                        // Only JsonContractException is caught per field; an IOException, or any
                        // other exception from a nested parser, ends the whole parse. For example
                        // {"totalCollections": null, ...} logs an error here, and the
                        // totalCollections check below then fails.
                        fieldParser.parse(fieldName, node, builder);
                    } catch (final JsonContractException e) {
                        DLog.exception(e, fieldName
                            + " failed to parse when parsing Section so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            
            // The required fields are checked in this order, so the first missing one is the one
            // reported; text and subtext are not checked because they are optional.
            JsonParsingUtils.throwIfAbsent(builder.totalCollections, this, "totalCollections");
            JsonParsingUtils.throwIfAbsent(builder.collections, this, "collections");
            JsonParsingUtils.throwIfAbsent(builder.initialPageSize, this, "initialPageSize");
            JsonParsingUtils.throwIfAbsent(builder.cache, this, "cache");
            JsonParsingUtils.throwIfAbsent(builder.analytics, this, "analytics");
            return builder.build();
        }
        
        @Override
        @Nonnull
        public Section parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException,
            JsonContractException {
            // Opens a debug-level trace for this parse; the finally block ends it on both normal
            // return and exception.
            final TraceKey trace = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "Section:Parse");
            try {
                // Precondition: the caller must have moved the parser onto this object's
                // START_OBJECT token before calling.
                JsonValidator.checkEqual(START_OBJECT, parser.getCurrentToken(), parser);
                final Builder builder = new Builder();
                // Each FieldParser reads its whole value, so the next nextToken lands on the
                // following FIELD_NAME or on the end of this object. A field name that appears
                // twice is parsed twice, and the later value overwrites the earlier one in the
                // Builder.
                for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                    if (token == FIELD_NAME) {
                        final String fieldName = parser.getCurrentName();
                        final FieldParser fieldParser = mFieldParsers.get(fieldName);
                        if (fieldParser == null) {
                            // Unknown field: skip its value.
                            parser.nextToken();
                            // skipChildren jumps to the matching end token when the value is an
                            // object or array and does nothing for a scalar. For "extra": {"a":
                            // [1, 2]} the whole value is skipped, so "a" is never taken as a
                            // Section field.
                            parser.skipChildren();
                        } else {
                            try {
                                fieldParser.parse(fieldName, parser, builder);
                            } catch (final JsonContractException e) {
                                // Same recovery as the tree variant: the error is logged, the
                                // field stays at its Builder default, and the required-field
                                // checks below decide whether the parse fails.
                                DLog.exception(e, fieldName
                                    + " failed to parse when parsing Section so we may drop this from the response (if field was required). Will try to continue parsing.");
                            }
                        }
                    }
                }
                
                // The parser's current location is passed so that a missing-field error can point
                // to where in the input the Section object ended.
                JsonParsingUtils.throwIfAbsent(builder.totalCollections, this, "totalCollections", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.collections, this, "collections", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.initialPageSize, this, "initialPageSize", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.cache, this, "cache", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.analytics, this, "analytics", parser.getCurrentLocation());
                return builder.build();
            } finally {
                // Ending the trace in finally keeps begin and end calls paired even when a
                // required field is missing or the input is malformed.
                Profiler.endTrace(trace);
            }
        }
        
        /**
         * Both overloads write one field into the Builder. The tree form reads node.get(fieldName)
         * from the parent object. The stream form expects the parser on the FIELD_NAME token and
         * advances onto the value itself.
         */
        private interface FieldParser {
            
            void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder) throws IOException,
                JsonParseException, JsonContractException;
            
            void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder) throws IOException,
                JsonParseException, JsonContractException;
        }
    }
    
    /**
     * Builder for {@link Section}. Not for production use.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        
        /** total number of collections in the section */
        public Integer totalCollections;
        
        /** collections within the section */
        @Nullable
        public Collections collections;
        
        /** initial page size to be applied to each collection */
        public Integer initialPageSize;
        
        /** the cache policy */
        @Nullable
        public CacheControlPolicy cache;
        
        /** optional section text display string. ex. "Popular" */
        @Nullable
        public String text;
        
        /** analytics object */
        @Nullable
        public Analytics analytics;
        
        /** optional section description string. ex. "What we're currently watching" */
        @Nullable
        public String subtext;
        
        /**
         * Constructor.
         */
        public Builder() {
        }
        
        /**
         * Build an instance of {@link Section}.
         */
        public Section build() {
            // The constructor copies each value out of this Builder, so later changes to the
            // Builder do not affect a Section already built. A null totalCollections or
            // initialPageSize, or a null collections, cache or analytics, throws
            // NullPointerException here.
            return new Section(this);
        }
    }
    
}
