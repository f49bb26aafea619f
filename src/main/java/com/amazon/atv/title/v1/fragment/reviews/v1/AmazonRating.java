/*
 * Turns a JSON object into a value and a count, stored as a final double and a final long that a
 * Builder supplies at construction. Parser keeps a fixed map from the two accepted keys to field
 * parsers. Each field parser writes one Builder field, either from a JsonNode tree or from a
 * JsonParser token stream. For both input forms, keys outside the map are skipped, and the single
 * Builder is built after the last field. A JSON null for either key is logged rather than thrown
 * out of parse, so the result still carries 0.0 or 0 for that field.
 */
package com.amazon.atv.title.v1.fragment.reviews.v1;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.util.DLog;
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
 * Immutable domain object representing a value (DO).
 */
public class AmazonRating {

    /**
     * Set once from the Builder; it reads 0.0 if "value" was missing, null or failed its contract
     * check.
     */
    public final double value;

    /**
     * Set once from the Builder; it reads 0 under the same conditions for "count".
     */
    public final long count;

    /**
     * Only Builder.build calls this, and the two primitives are copied, so the new object is
     * independent of later builder writes.
     */
    private AmazonRating(@Nonnull final Builder builder) {
        this.value = builder.value;
        this.count = builder.count;
    }

    @Override
    public boolean equals(final Object object) {
        if (object == this) { return true; }
        if (!(object instanceof AmazonRating)) { return false; }

        final AmazonRating that = (AmazonRating) object;
        // Boxing through Objects.equal means Double.equals rules apply: NaN matches NaN, but 0.0
        // differs from -0.0; hashCode uses the same boxed values, so equal objects hash alike.
        return (Objects.equal(this.value, that.value)) && 
               (Objects.equal(this.count, that.count));
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares.
        return Objects.hashCode(this.value, this.count);
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("value", this.value)
                .add("count", this.count)
                .toString();
    }
    
    /**
     * Builder for {@link AmazonRating}, visible for tests.
     */    
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {

        /**
         * Left at 0.0 unless a field parser assigns it; tests may also set it directly before
         * build.
         */
        public double value;

        public long count;

        /**
         * Each call returns a new object holding the builder's fields at that moment.
         */
        public AmazonRating build() {
            return new AmazonRating(this);
        }
    }
    
    /**
     * JSON Parser for {@link AmazonRating}.
     */
    public static class Parser extends JacksonJsonParserBase<AmazonRating> {

        /**
         * Exact, case-sensitive key lookup; any key not present here is ignored by both parse
         * methods.
         */
        private final ImmutableMap<String,FieldParser> mFieldParsers;
        
        /**
         * Explicit interface for the different field based Parser classes.
         */
        private static interface FieldParser {
            void parse(final @Nonnull String fieldName, final @Nonnull JsonNode node, final @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException;
            void parse(final @Nonnull String fieldName, final @Nonnull JsonParser parser, final @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException;
        }

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            // Guava's ImmutableMap.Builder rejects duplicate keys when build runs, so each key is
            // added once.
            final ImmutableMap.Builder<String,FieldParser> fields = ImmutableMap.builder();
            fields.put("value", new FieldParser() {
                @Override
                public final void parse(final @Nonnull String fieldName, final @Nonnull JsonNode node, final @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    // The name was taken from this node's field names, so the child exists; a JSON
                    // null shows up through isNull.
                    final JsonNode tmpNode = node.get(fieldName);
                    if (tmpNode.isNull()) {
                        throw new JsonContractException("primitive field value can't be null");
                    }
                    builder.value = SimpleParsers.parsePrimitiveDouble(tmpNode);
                }
                @Override
                public final void parse(final @Nonnull String fieldName, final @Nonnull JsonParser parser, final @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken(); // Advance from the field name to its value
                    // A null value token is refused here instead of being converted; the caller
                    // logs the contract exception and value keeps 0.0.
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        throw new JsonContractException("primitive field value can't be null");
                    }
                    builder.value = SimpleParsers.parsePrimitiveDouble(parser);
                }
            });
            fields.put("count", new FieldParser() {
                @Override
                public final void parse(final @Nonnull String fieldName, final @Nonnull JsonNode node, final @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode tmpNode = node.get(fieldName);
                    // As with value, a JSON null is refused and count stays 0 once the caller logs
                    // the exception.
                    if (tmpNode.isNull()) {
                        throw new JsonContractException("primitive field count can't be null");
                    }
                    builder.count = SimpleParsers.parsePrimitiveLong(tmpNode);
                }
                @Override
                public final void parse(final @Nonnull String fieldName, final @Nonnull JsonParser parser, final @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken(); // Advance from the field name to its value
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        throw new JsonContractException("primitive field count can't be null");
                    }
                    builder.count = SimpleParsers.parsePrimitiveLong(parser);
                }
            });
            mFieldParsers = fields.build();
        }
    
        @Override
        @Nonnull
        public AmazonRating parse(final @Nonnull JsonNode node) throws IOException, JsonContractException {
            // The node must be a JSON object; it is checked before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "AmazonRating");
    
            final Builder builder = new Builder();
            // Visits the node's field names in order. Example: {"count": 45, "value": 4.2,
            // "other": "x"} sets count to 45 and value to 4.2, and "other" has no parser and is
            // skipped.
            final Iterator<String> names = node.getFieldNames();
            while (names.hasNext()) {
                final String fieldName = names.next();
                final FieldParser fieldParser = mFieldParsers.get(fieldName);
                if (fieldParser != null) {
                    try {
                        // Catching only JsonContractException lets the remaining fields still be
                        // parsed; other exceptions propagate and end the parse.
                        fieldParser.parse(fieldName, node, builder);
                    } catch (JsonContractException ex) {
                        // Catch this specific (contract) exception. 
                        // Other exceptions propagate and fail the whole parse
                        DLog.exception(ex, fieldName + " failed to parse when parsing AmazonRating so we may drop this from the response (if field was required). Will try to continue parsing.");		  			
                    }
                }
            }
    
            return builder.build();
        }
        
        @Override
        @Nonnull
        public AmazonRating parse(final @Nonnull JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            
            // Paired with endTrace in the finally block, so the DEBUG trace closes on every exit
            // path.
            TraceKey parseTrace = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "AmazonRating:Parse");
            try {
                
                // The parser must already sit on START_OBJECT when this is called; nextToken below
                // then steps to the first field name or straight to the end of an empty object.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
    
                final Builder builder = new Builder();
                JsonToken token = parser.nextToken();
                while (JsonValidator.isInsideObject(token)) {
                    if (token == JsonToken.FIELD_NAME) {
                        final String fieldName = parser.getCurrentName();
                        final FieldParser fieldParser = mFieldParsers.get(fieldName);
                        // An unmapped key's value is stepped onto and skipped with skipChildren,
                        // which passes over a whole nested object or array so its inner field
                        // names are never mistaken for this object's fields.
                        if (fieldParser == null) {
                            parser.nextToken();
                            parser.skipChildren();
                        } else {
                            try {
        			    	    // The field parser itself steps from the name to the value; a key
        			    	    // repeated in the stream is parsed each time, leaving the last
        			    	    // value.
        			    	    fieldParser.parse(fieldName, parser, builder);
        			        } catch (JsonContractException ex) {
        			            // Catch this specific (contract) exception. 
        			            // Other exceptions propagate and fail the whole parse
        			            DLog.exception(ex, fieldName + " failed to parse when parsing AmazonRating so we may drop this from the response (if field was required). Will try to continue parsing.");		  			
        			        }
                        }
                    }
                    // Moves on from the value just handled to the next field name or to the token
                    // that ends the object.
                    token = parser.nextToken();
                }
                // For {} the loop never runs, giving value 0.0 and count 0.
                return builder.build();
                
            } finally {
                Profiler.endTrace(parseTrace);    
            }
        }
    }
}
