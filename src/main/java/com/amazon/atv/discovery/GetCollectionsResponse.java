package com.amazon.atv.discovery;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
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
 * Immutable POJO object for GetCollectionsResponse.
 * 
 */
public class GetCollectionsResponse {
    
    /**
     * Required, so the constructor rejects a Builder whose collections is null. Collections is the
     * type from this package; a single-type import of java.util.Collections would shadow it in
     * this file.
     */
    public final Collections collections;
    
    /**
     * Constructor used through {@link Builder#build()}. Validates that the
     * Builder had set all required fields.
     *       
     * @param builder The source builder.
     */
    private GetCollectionsResponse(final Builder builder) {
        // A null here throws NullPointerException naming the field.
        this.collections = Preconditions.checkNotNull(builder.collections, "Unexpected null field: collections");
    }
    
    /**
     * equals and hashCode use only collections, so two responses are equal exactly when their
     * Collections values are equal.
     */
    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof GetCollectionsResponse)) {
            return false;
        }
        final GetCollectionsResponse that = (GetCollectionsResponse) other;
        return 
               Objects.equal(this.collections, that.collections);
    }
    
    @Override
    public int hashCode() {
        return Objects.hashCode(
                this.collections);
    }
    
    @Override
    public String toString() {
        return Objects.toStringHelper(this)
            .add("collections", this.collections)
            .toString();
    }
    
    
    /**
     * JSON Parser for this pojo type.
     */
    public static class Parser extends JacksonJsonParserBase<GetCollectionsResponse> {
        
        /**
         * The FieldParser interface declares methods for parsing each Java object member field.
         * One flavor receives a JsonParser and the other a JsonNode.
         */
        private interface FieldParser {
            void parse(final String fieldName, final JsonNode node, final Builder builder) 
                throws IOException, JsonParseException, JsonContractException;
            void parse(final String fieldName, final JsonParser parser, final Builder builder) 
                throws IOException, JsonParseException, JsonContractException;
        }
        
        
        /* --- parser of Java object member fields --- */
                        
        private final Collections.Parser mCollectionsParser;
        
        /* --- Object fields' parsers --- */

        private final ImmutableMap<String, FieldParser> mFieldParsers;
        
        /**
         * Constructs a new {@link Parser}. 
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            
            // One nested parser is created per Parser and reused for every response. The field
            // parser below reads it at parse time, and the constructor assigns it before any parse
            // can run.
            mCollectionsParser = new Collections.Parser(objectMapper);
            
            final ImmutableMap.Builder<String, FieldParser> fieldParserBuilder = ImmutableMap.builder();
            
              
            fieldParserBuilder.put("collections", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonNode node,
                                        @Nonnull final Builder builder)
                    throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    // fieldNode is present because the name came from this node. A JSON null
                    // leaves collections null, and the absence check then rejects the response.
                    final JsonNode fieldNode = node.get(fieldName);
                    {
                        final Collections collections;
                        if (fieldNode.isNull()) {
                            collections = null;
                        } else {
                            collections = mCollectionsParser.parse(fieldNode);
                        }
                        builder.collections = collections;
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
                    // Moves from FIELD_NAME onto the value's first token, which is where the
                    // nested parser starts reading. VALUE_NULL is handled here and never reaches
                    // the nested parser.
                    final JsonToken fieldValToken = parser.nextToken();
                    {
                        final Collections collections;
                        if (fieldValToken == JsonToken.VALUE_NULL) {
                            collections = null;
                        } else {
                            collections = mCollectionsParser.parse(parser);
                        }
                        builder.collections = collections;
                    }
                }
            });
            mFieldParsers = fieldParserBuilder.build();
        }

        @Nonnull
        @Override
        public GetCollectionsResponse parse(@Nonnull final JsonNode node)
            throws IOException, JsonContractException
        {
            // Rejects any JSON value that is not an object before a Builder is created.
            JsonParsingUtils.throwIfNotObject(node, "GetCollectionsResponse");
            final Builder builder = new GetCollectionsResponse.Builder();
            
            for (Iterator<String> fieldIter = node.getFieldNames(); fieldIter.hasNext(); ) {
                final String fieldName = fieldIter.next();
                final FieldParser fieldParser = mFieldParsers.get(fieldName);
                if (fieldParser == null) {
                    /* Unknown field: ignore it and continue. */
                    continue;
                }
                try {
                    fieldParser.parse(fieldName, node, builder);
                } catch (JsonContractException fieldJce) {
                    /* Catch any Json contract exceptions thrown when parsing a single field in the
                     * hopes the field isn't absolutely required for the object to be safely consumed.
                     * If it is required then the absence check below will throw.
                     */
                    DLog.exception(fieldJce, fieldName + " failed to parse when parsing GetCollectionsResponse" 
                            + " so we may drop this from the response (if field was required)."
                            + " Will try to continue parsing.");
                    // Allow for-loop to continue parsing.
                }
            }
            // A missing, null or unparseable collections value all end here. A
            // JsonContractException inside the nested object is logged above, and then shows up as
            // this field being absent.
            JsonParsingUtils.throwIfAbsent(builder.collections, this, "collections");
            
            /* Builder#build() also validates that the required fields are present. */
            return builder.build();
        }
        
        @Nonnull
        @Override
        public GetCollectionsResponse parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException 
        {
            // The trace ends in the finally block on every exit, including exceptions.
            final TraceKey pojoTrace = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "GetCollectionsResponse:Parse");
            try {
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
                final Builder builder = new GetCollectionsResponse.Builder();
                
                for (JsonToken tk = parser.nextToken(); JsonValidator.isInsideObject(tk); tk = parser.nextToken()) {
                    if (tk == JsonToken.FIELD_NAME) {                
                        final String fieldName = parser.getCurrentName();
                        final FieldParser fieldParser = mFieldParsers.get(fieldName);
                        if (fieldParser == null) {
                            /* Unknown field: skip its value. */
                            parser.nextToken();
                            // skipChildren jumps past a nested object or array to its matching end
                            // token and does nothing for a scalar, so an unknown value is skipped
                            // whole.
                            parser.skipChildren();
                            
                            continue;
                        }
                        
                        try {
                            fieldParser.parse(fieldName, parser, builder);
                        } catch (JsonContractException fieldJce) {
                            /* See reasoning above. */
                            DLog.exception(fieldJce, fieldName + " failed to parse when parsing GetCollectionsResponse" 
                                    + " so we may drop this from the response (if field was required)."
                                    + " Will try to continue parsing.");
                        }
                    }
                }
                // The current location marks where reading stopped, which places the error in the
                // input.
                JsonParsingUtils.throwIfAbsent(builder.collections, this, "collections", parser.getCurrentLocation());
    
                /* Builder#build() also validates that the required fields are present. */
                return builder.build();
            } finally {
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
         * Public and written directly by the parser; nothing is checked until build(), which
         * throws NullPointerException if it is still null.
         */
        public Collections collections;
        

        /**
         * Builds the POJO. Throws if any required field has not been set.
         * 
         * @return Newly constructed POJO
         */
        public GetCollectionsResponse build() {
            return new GetCollectionsResponse(this);
        }
    }
}
