/*
 * Holds the seven request fields (six strings and one SectionType) as an immutable value and reads
 * that value from JSON in two ways: from a JsonNode tree or from a streaming JsonParser. Both
 * parse paths work the same way. They look up each JSON field name in a map of FieldParser
 * handlers, and each handler writes one value into a fresh mutable Builder. Unknown names are
 * ignored or skipped. A handler's JsonContractException is logged and swallowed. Every field is
 * then checked for absence, and build() null-checks the fields again in the constructor.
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
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Immutable POJO object for GetCollectionsRequest.
 * 
 */
public class GetCollectionsRequest {
    
    /**
     * Like the six fields below it, this is non-null on any constructed instance, because the
     * constructor rejects null for each of them.
     */
    public final String version;
    
    /**
     * The only non-string field; both parse paths fill it through the EnumParser held in
     * mSectionTypeParser rather than the string parser.
     */
    public final SectionType sectionType;
    
    public final String decorationScheme;
    
    /**
     * Kept as the raw JSON string. Nothing in this class converts it to a number, so a value of
     * "20" stays the string "20", and a non-numeric string is accepted as well.
     */
    public final String pageSize;
    
    /**
     * Like pageSize, this is stored as an unconverted string, with no range or numeric check in
     * this class.
     */
    public final String startIndex;
    
    public final String pageType;
    
    public final String pageId;
    
    /**
     * Constructor used through {@link Builder#build()}. Validates that the
     * Builder had set all required fields.
     *       
     * @param builder The source builder.
     */
    private GetCollectionsRequest(final Builder builder) {
        // Each check throws NullPointerException with a message that names the field. The checks
        // run in declaration order, so if both version and pageId are null, the message names
        // version. The parse paths have already run throwIfAbsent for every field, so these checks
        // mainly guard callers that fill a Builder by hand.
        this.version = Preconditions.checkNotNull(builder.version, "Unexpected null field: version");
        this.sectionType = Preconditions.checkNotNull(builder.sectionType, "Unexpected null field: sectionType");
        this.decorationScheme = Preconditions.checkNotNull(builder.decorationScheme, "Unexpected null field: decorationScheme");
        this.pageSize = Preconditions.checkNotNull(builder.pageSize, "Unexpected null field: pageSize");
        this.startIndex = Preconditions.checkNotNull(builder.startIndex, "Unexpected null field: startIndex");
        this.pageType = Preconditions.checkNotNull(builder.pageType, "Unexpected null field: pageType");
        this.pageId = Preconditions.checkNotNull(builder.pageId, "Unexpected null field: pageId");
    }
    
    /**
     * Value equality over all seven fields, matching hashCode below.
     */
    @Override
    public boolean equals(final Object other) {
        // Identity fast path; it skips the seven field comparisons when an object is compared with
        // itself.
        if (other == this) {
            return true;
        }
        // The instanceof test also returns false for null, so equals(null) never reaches the cast.
        if (!(other instanceof GetCollectionsRequest)) {
            return false;
        }
        final GetCollectionsRequest that = (GetCollectionsRequest) other;
        // Objects.equal is null-safe, although the constructor already guarantees that none of
        // these fields is null.
        return 
               Objects.equal(this.version, that.version) 
            && Objects.equal(this.sectionType, that.sectionType) 
            && Objects.equal(this.decorationScheme, that.decorationScheme) 
            && Objects.equal(this.pageSize, that.pageSize) 
            && Objects.equal(this.startIndex, that.startIndex) 
            && Objects.equal(this.pageType, that.pageType) 
            && Objects.equal(this.pageId, that.pageId);
    }
    
    /**
     * Hashes the same seven fields that equals compares, so equal instances get equal hash codes,
     * as HashMap and HashSet require.
     */
    @Override
    public int hashCode() {
        // Guava's Objects.hashCode combines the values in argument order, so two instances with
        // the same strings in swapped fields will usually hash differently.
        return Objects.hashCode(
                this.version,
                this.sectionType,
                this.decorationScheme,
                this.pageSize,
                this.startIndex,
                this.pageType,
                this.pageId);
    }
    
    /**
     * Used for logging and debugging; lists every field by name.
     */
    @Override
    public String toString() {
        // Produces output of the form GetCollectionsRequest{version=..., sectionType=..., ...},
        // with the fields in the order they are added here.
        return Objects.toStringHelper(this)
            .add("version", this.version)
            .add("sectionType", this.sectionType)
            .add("decorationScheme", this.decorationScheme)
            .add("pageSize", this.pageSize)
            .add("startIndex", this.startIndex)
            .add("pageType", this.pageType)
            .add("pageId", this.pageId)
            .toString();
    }
    
    
    /**
     * JSON Parser for this pojo type.
     */
    public static class Parser extends JacksonJsonParserBase<GetCollectionsRequest> {
        
        /**
         * The FieldParser interface declares methods for parsing each Java object member field.
         * One flavor receives a JsonParser and the other a JsonNode.
         */
        private interface FieldParser {
            /**
             * Tree flavour: it receives the whole enclosing object node and looks up its own value
             * by fieldName.
             */
            void parse(final String fieldName, final JsonNode node, final Builder builder) 
                throws IOException, JsonParseException, JsonContractException;
            /**
             * Streaming flavour: it is called while the parser sits on the FIELD_NAME token, and
             * it advances to the value itself with nextToken. The caller must therefore not
             * advance before calling it.
             */
            void parse(final String fieldName, final JsonParser parser, final Builder builder) 
                throws IOException, JsonParseException, JsonContractException;
        }
        
        
        /* --- parser of Java object member fields --- */
                        
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;
        
        /**
         * One EnumParser per Parser instance; it turns the JSON value of sectionType into a
         * SectionType constant.
         */
        private final EnumParser<SectionType> mSectionTypeParser = EnumParser.newParser(SectionType.class);
        
        /* --- Object fields' parsers --- */

        private final ImmutableMap<String, FieldParser> mFieldParsers;
        
        /**
         * Constructs a new {@link Parser}. 
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            // The ObjectMapper is handed only to the base class; this parser's own field handlers
            // do not use it directly.
            super(objectMapper);
            
            // Guava's ImmutableMap.Builder throws IllegalArgumentException at build() if the same
            // key is added twice, so each JSON field name below may be registered only once.
            final ImmutableMap.Builder<String, FieldParser> fieldParserBuilder = ImmutableMap.builder();
            
              
            // Every entry from here on has the same shape. The key is the exact, case-sensitive
            // JSON name, and the handler writes the matching Builder field in both flavours.
            fieldParserBuilder.put("version", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonNode node,
                                        @Nonnull final Builder builder)
                    throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    // The tree loop only calls this handler for names returned by
                    // node.getFieldNames(), so the child exists and fieldNode is not null here.
                    final JsonNode fieldNode = node.get(fieldName);
                    {
                        final String version;
                        // An explicit JSON null stores null in the builder. Because every field is
                        // required, {"version": null} then fails the throwIfAbsent check after the
                        // loop.
                        if (fieldNode.isNull()) {
                            version = null;
                        } else {
                            version = mStringParser.parse(fieldNode);
                        }
                        builder.version = version;
                    }
                }
                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonParser parser,
                                        @Nonnull final Builder builder)
                    throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");                                               
                    // Moves from the FIELD_NAME token onto the value token. The null test below
                    // and the string parser both read from this position.
                    final JsonToken fieldValToken = parser.nextToken();
                    {
                        final String version;
                        // VALUE_NULL is handled here without calling the string parser. Any other
                        // token is passed on with the parser still positioned on the value.
                        if (fieldValToken == JsonToken.VALUE_NULL) {
                            version = null;
                        } else {
                            version = mStringParser.parse(parser);
                        }
                        builder.version = version;
                    }
                }
            });
            // Handler for decorationScheme; it follows the same tree and streaming pattern as
            // version.
            fieldParserBuilder.put("decorationScheme", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonNode node,
                                        @Nonnull final Builder builder)
                    throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode fieldNode = node.get(fieldName);
                    {
                        final String decorationScheme;
                        if (fieldNode.isNull()) {
                            decorationScheme = null;
                        } else {
                            decorationScheme = mStringParser.parse(fieldNode);
                        }
                        builder.decorationScheme = decorationScheme;
                    }
                }
                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonParser parser,
                                        @Nonnull final Builder builder)
                    throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");                                               
                    final JsonToken fieldValToken = parser.nextToken();
                    {
                        final String decorationScheme;
                        if (fieldValToken == JsonToken.VALUE_NULL) {
                            decorationScheme = null;
                        } else {
                            decorationScheme = mStringParser.parse(parser);
                        }
                        builder.decorationScheme = decorationScheme;
                    }
                }
            });
            // Handler for sectionType; it uses mSectionTypeParser instead of the string parser, so
            // the result is a SectionType constant.
            fieldParserBuilder.put("sectionType", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonNode node,
                                        @Nonnull final Builder builder)
                    throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode fieldNode = node.get(fieldName);
                    {
                        final SectionType sectionType;
                        if (fieldNode.isNull()) {
                            sectionType = null;
                        } else {
                            // A failure here that arrives as JsonContractException is caught by
                            // the loop in parse. sectionType then stays null and the absence check
                            // reports it.
                            sectionType = mSectionTypeParser.parse(fieldNode);
                        }
                        builder.sectionType = sectionType;
                    }
                }
                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonParser parser,
                                        @Nonnull final Builder builder)
                    throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");                                               
                    final JsonToken fieldValToken = parser.nextToken();
                    {
                        final SectionType sectionType;
                        if (fieldValToken == JsonToken.VALUE_NULL) {
                            sectionType = null;
                        } else {
                            sectionType = mSectionTypeParser.parse(parser);
                        }
                        builder.sectionType = sectionType;
                    }
                }
            });
            // Handler for startIndex; the value is kept as a string.
            fieldParserBuilder.put("startIndex", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonNode node,
                                        @Nonnull final Builder builder)
                    throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode fieldNode = node.get(fieldName);
                    {
                        final String startIndex;
                        if (fieldNode.isNull()) {
                            startIndex = null;
                        } else {
                            startIndex = mStringParser.parse(fieldNode);
                        }
                        builder.startIndex = startIndex;
                    }
                }
                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonParser parser,
                                        @Nonnull final Builder builder)
                    throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");                                               
                    final JsonToken fieldValToken = parser.nextToken();
                    {
                        final String startIndex;
                        if (fieldValToken == JsonToken.VALUE_NULL) {
                            startIndex = null;
                        } else {
                            startIndex = mStringParser.parse(parser);
                        }
                        builder.startIndex = startIndex;
                    }
                }
            });
            // Handler for pageSize; the value is kept as a string.
            fieldParserBuilder.put("pageSize", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonNode node,
                                        @Nonnull final Builder builder)
                    throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode fieldNode = node.get(fieldName);
                    {
                        final String pageSize;
                        if (fieldNode.isNull()) {
                            pageSize = null;
                        } else {
                            pageSize = mStringParser.parse(fieldNode);
                        }
                        builder.pageSize = pageSize;
                    }
                }
                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonParser parser,
                                        @Nonnull final Builder builder)
                    throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");                                               
                    final JsonToken fieldValToken = parser.nextToken();
                    {
                        final String pageSize;
                        if (fieldValToken == JsonToken.VALUE_NULL) {
                            pageSize = null;
                        } else {
                            pageSize = mStringParser.parse(parser);
                        }
                        builder.pageSize = pageSize;
                    }
                }
            });
            // Handler for pageId.
            fieldParserBuilder.put("pageId", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonNode node,
                                        @Nonnull final Builder builder)
                    throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode fieldNode = node.get(fieldName);
                    {
                        final String pageId;
                        if (fieldNode.isNull()) {
                            pageId = null;
                        } else {
                            pageId = mStringParser.parse(fieldNode);
                        }
                        builder.pageId = pageId;
                    }
                }
                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonParser parser,
                                        @Nonnull final Builder builder)
                    throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");                                               
                    final JsonToken fieldValToken = parser.nextToken();
                    {
                        final String pageId;
                        if (fieldValToken == JsonToken.VALUE_NULL) {
                            pageId = null;
                        } else {
                            pageId = mStringParser.parse(parser);
                        }
                        builder.pageId = pageId;
                    }
                }
            });
            // Handler for pageType, the last of the seven registered names.
            fieldParserBuilder.put("pageType", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonNode node,
                                        @Nonnull final Builder builder)
                    throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode fieldNode = node.get(fieldName);
                    {
                        final String pageType;
                        if (fieldNode.isNull()) {
                            pageType = null;
                        } else {
                            pageType = mStringParser.parse(fieldNode);
                        }
                        builder.pageType = pageType;
                    }
                }
                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonParser parser,
                                        @Nonnull final Builder builder)
                    throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");                                               
                    final JsonToken fieldValToken = parser.nextToken();
                    {
                        final String pageType;
                        if (fieldValToken == JsonToken.VALUE_NULL) {
                            pageType = null;
                        } else {
                            pageType = mStringParser.parse(parser);
                        }
                        builder.pageType = pageType;
                    }
                }
            });
            // The finished map is immutable and holds no per-call state, so one Parser can serve
            // many parse calls. The handlers themselves only write into the Builder they are
            // given.
            mFieldParsers = fieldParserBuilder.build();
        }

        @Nonnull
        @Override
        public GetCollectionsRequest parse(@Nonnull final JsonNode node)
            throws IOException, JsonContractException
        {
            // Rejects arrays and scalars before any field is read, so the loop below only ever
            // walks an object's field names.
            JsonParsingUtils.throwIfNotObject(node, "GetCollectionsRequest");
            // A new Builder for each call, so values from one parse can never leak into another.
            final Builder builder = new GetCollectionsRequest.Builder();
            
            // Fields are visited in the order the JSON object lists them. If a name appeared twice
            // in the tree, the later handler call would overwrite the earlier builder value.
            for (Iterator<String> fieldIter = node.getFieldNames(); fieldIter.hasNext(); ) {
                final String fieldName = fieldIter.next();
                final FieldParser fieldParser = mFieldParsers.get(fieldName);
                // Names that are not in mFieldParsers, for example "extra", are silently ignored,
                // which lets the JSON carry fields this class does not know about.
                if (fieldParser == null) {
                    /* Unknown field: ignore it and continue. */
                    continue;
                }
                // Only JsonContractException is caught. IOException from a handler still ends the
                // whole parse.
                try {
                    fieldParser.parse(fieldName, node, builder);
                } catch (JsonContractException fieldJce) {
                    /* Catch any Json contract exceptions thrown when parsing a single field in the
                     * hopes the field isn't absolutely required for the object to be safely consumed.
                     * If it is required then the absence check below will throw.
                     */
                    DLog.exception(fieldJce, fieldName + " failed to parse when parsing GetCollectionsRequest" 
                            + " so we may drop this from the response (if field was required)."
                            + " Will try to continue parsing.");
                    // Allow for-loop to continue parsing.
                }
            }
            // The checks run in a fixed order, so the first missing field in this order is the one
            // reported. For input {"version":"1"}, the exception names decorationScheme. The same
            // happens to a field whose handler failed, because its builder value is still null.
            JsonParsingUtils.throwIfAbsent(builder.version, this, "version");
            JsonParsingUtils.throwIfAbsent(builder.decorationScheme, this, "decorationScheme");
            JsonParsingUtils.throwIfAbsent(builder.sectionType, this, "sectionType");
            JsonParsingUtils.throwIfAbsent(builder.startIndex, this, "startIndex");
            JsonParsingUtils.throwIfAbsent(builder.pageSize, this, "pageSize");
            JsonParsingUtils.throwIfAbsent(builder.pageId, this, "pageId");
            JsonParsingUtils.throwIfAbsent(builder.pageType, this, "pageType");
            
            /* Builder#build() also validates that the required fields are present. */
            return builder.build();
        }
        
        /**
         * Precondition: the caller has already advanced the parser onto this object's START_OBJECT
         * token. The method does not call nextToken before its first check.
         */
        @Nonnull
        @Override
        public GetCollectionsRequest parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException 
        {
            // The trace is ended in the finally block below, so it is closed even when validation
            // or a field check throws.
            final TraceKey pojoTrace = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "GetCollectionsRequest:Parse");
            try {
                // Requires START_OBJECT as the current token. A parser still positioned before the
                // object, or sitting on a field name, does not get past this point.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
                final Builder builder = new GetCollectionsRequest.Builder();
                
                // Each handler and the unknown-field branch consume a whole value. As a result,
                // the tokens seen at this level are field names until isInsideObject ends the loop
                // at the object's end.
                for (JsonToken tk = parser.nextToken(); JsonValidator.isInsideObject(tk); tk = parser.nextToken()) {
                    if (tk == JsonToken.FIELD_NAME) {                
                        final String fieldName = parser.getCurrentName();
                        final FieldParser fieldParser = mFieldParsers.get(fieldName);
                        if (fieldParser == null) {
                            /* Unknown field: skip its value. */
                            parser.nextToken();
                            // skipChildren jumps from a START_OBJECT or START_ARRAY to its
                            // matching end token, and does nothing for a scalar. For "extra":
                            // {"a": [1, 2]}, the parser ends on the closing brace, so the next
                            // nextToken in the loop header lands on the following field name.
                            parser.skipChildren();
                            
                            continue;
                        }
                        
                        try {
                            // As in the tree path, a JsonContractException is logged and the field
                            // is left unset. IOException and JsonParseException still propagate
                            // out of the method.
                            fieldParser.parse(fieldName, parser, builder);
                        } catch (JsonContractException fieldJce) {
                            /* See reasoning above. */
                            DLog.exception(fieldJce, fieldName + " failed to parse when parsing GetCollectionsRequest" 
                                    + " so we may drop this from the response (if field was required)."
                                    + " Will try to continue parsing.");
                        }
                    }
                }
                // Same order and meaning as in the tree path, but each check also passes the
                // parser's current location, as it stands after the loop, for the error report.
                JsonParsingUtils.throwIfAbsent(builder.version, this, "version", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.decorationScheme, this, "decorationScheme", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.sectionType, this, "sectionType", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.startIndex, this, "startIndex", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.pageSize, this, "pageSize", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.pageId, this, "pageId", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.pageType, this, "pageType", parser.getCurrentLocation());
    
                /* Builder#build() also validates that the required fields are present. */
                return builder.build();
            } finally {
                // Runs on both normal return and exceptions, so every beginTrace above is paired
                // with exactly one endTrace.
                Profiler.endTrace(pojoTrace);
            }
        }
    }
    
    /* --- POJO instance builder --- */
        
    /** 
     * This builder is intended for building POJO instances. Builder instances 
     * are intended to be used and discarded for the purpose of building an
     * essentially "const" POJO, not intended for use as reusable POJO
     * builders.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {        
        /**
         * Public and mutable, like every Builder field; each one is null until a handler or a
         * caller sets it. The parsers write these fields directly rather than through setters.
         */
        public String version;
        
        public SectionType sectionType;
        
        public String decorationScheme;
        
        public String pageSize;
        
        public String startIndex;
        
        public String pageType;
        
        public String pageId;
        

        /**
         * Builds the POJO. Throws if any required field has not been set.
         * 
         * @return Newly constructed POJO
         */
        public GetCollectionsRequest build() {
            // The private constructor copies each field reference and throws NullPointerException
            // on the first null, in declaration order. A Builder can therefore be turned into an
            // object only once all seven fields are set.
            return new GetCollectionsRequest(this);
        }
    }
}
