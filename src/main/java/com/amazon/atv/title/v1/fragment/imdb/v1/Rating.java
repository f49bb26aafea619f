/*
 * Reads a JSON object into a pair of numbers, a double value and a long count, and holds them in
 * final fields filled from a mutable Builder. Parser maps the JSON keys "value" and "count" to
 * small field parsers. Each field parser has one form for an already-read JsonNode tree and one
 * for a streaming JsonParser. Both top-level parse methods make one fresh Builder, pass it to the
 * field parser for each known key, ignore other keys and call build once at the end. A field
 * holding JSON null raises a contract exception that is logged and swallowed, so that field keeps
 * its Builder default of 0.0 or 0.
 */
package com.amazon.atv.title.v1.fragment.imdb.v1;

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
public class Rating {

    /**
     * Copied from the Builder at construction; it is 0.0 when the JSON had no usable "value"
     * field.
     */
    public final double value;

    /**
     * Copied from the Builder; it stays 0 when "count" is absent, null or rejected as a contract
     * violation.
     */
    public final long count;

    /**
     * Private, so instances come only from Builder.build; the builder's fields are read once here,
     * so later changes to that builder do not reach this object.
     */
    private Rating(@Nonnull final Builder builder) {
        this.value = builder.value;
        this.count = builder.count;
    }

    @Override
    public boolean equals(final Object object) {
        if (object == this) { return true; }
        if (!(object instanceof Rating)) { return false; }

        final Rating that = (Rating) object;
        // Objects.equal boxes each primitive, so the comparison follows Double.equals and
        // Long.equals: two NaN values count as equal while 0.0 and -0.0 do not, which keeps equals
        // consistent with hashCode.
        return (Objects.equal(this.value, that.value)) && 
               (Objects.equal(this.count, that.count));
    }

    @Override
    public int hashCode() {
        // Hashes the boxed value and count together, the same two fields that equals compares.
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
     * Builder for {@link Rating}, visible for tests.
     */    
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {

        /**
         * Both public fields start at the Java defaults 0.0 and 0, which is what a built object
         * shows for any field the parser never set.
         */
        public double value;

        public long count;

        /**
         * May be called more than once; each call snapshots the current field values into a new
         * object.
         */
        public Rating build() {
            return new Rating(this);
        }
    }
    
    /**
     * JSON Parser for {@link Rating}.
     */
    public static class Parser extends JacksonJsonParserBase<Rating> {

        /**
         * Keyed by the exact JSON field name; lookup is case-sensitive, so a key such as "Value"
         * is treated as unknown.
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
            // ImmutableMap.builder fails at build time on a duplicate key, so each field name may
            // be registered only once.
            final ImmutableMap.Builder<String,FieldParser> fields = ImmutableMap.builder();
            fields.put("value", new FieldParser() {
                @Override
                public final void parse(final @Nonnull String fieldName, final @Nonnull JsonNode node, final @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    // The name comes from the node's own field list, so get finds a child here; a
                    // JSON null arrives as a null node and is caught by isNull below.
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
                    // Rejecting the null token keeps the primitive double from being filled with a
                    // made-up number; Parser.parse catches and logs the exception, leaving value
                    // at 0.0.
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
                    // Same null rule as for value: after the caller logs the exception, count
                    // stays 0.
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
        public Rating parse(final @Nonnull JsonNode node) throws IOException, JsonContractException {
            // The input is checked as a JSON object before any field is looked at.
            JsonParsingUtils.throwIfNotObject(node, "Rating");
    
            final Builder builder = new Builder();
            // Walks the fields in the node's order and ignores names with no entry in
            // mFieldParsers. Example: {"value": 7.5, "count": 120, "votes": 3} gives value 7.5 and
            // count 120, and "votes" is dropped.
            final Iterator<String> names = node.getFieldNames();
            while (names.hasNext()) {
                final String fieldName = names.next();
                final FieldParser fieldParser = mFieldParsers.get(fieldName);
                if (fieldParser != null) {
                    try {
                        // Only JsonContractException is caught, so one bad field does not stop the
                        // others; IOException and JsonParseException escape and abort the whole
                        // parse.
                        fieldParser.parse(fieldName, node, builder);
                    } catch (JsonContractException ex) {
                        // Catch this specific (contract) exception. 
                        // Other exceptions propagate and fail the whole parse
                        DLog.exception(ex, fieldName + " failed to parse when parsing Rating so we may drop this from the response (if field was required). Will try to continue parsing.");		  			
                    }
                }
            }
    
            return builder.build();
        }
        
        @Override
        @Nonnull
        public Rating parse(final @Nonnull JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            
            // The trace is closed in the finally block, so it ends whether parsing returns or
            // throws.
            TraceKey parseTrace = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "Rating:Parse");
            try {
                
                // The caller must leave the parser on the object's START_OBJECT token; the first
                // nextToken below then moves to the first field name or to the end of the object.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
    
                final Builder builder = new Builder();
                JsonToken token = parser.nextToken();
                while (JsonValidator.isInsideObject(token)) {
                    if (token == JsonToken.FIELD_NAME) {
                        final String fieldName = parser.getCurrentName();
                        final FieldParser fieldParser = mFieldParsers.get(fieldName);
                        // For an unknown field, nextToken moves onto its value and skipChildren
                        // jumps over any nested object or array, so the loop's next nextToken
                        // lands after that value.
                        if (fieldParser == null) {
                            parser.nextToken();
                            parser.skipChildren();
                        } else {
                            try {
        			    	    // The field parser advances onto the value itself; if the same key
        			    	    // appears twice it runs twice and the later value wins.
        			    	    fieldParser.parse(fieldName, parser, builder);
        			        } catch (JsonContractException ex) {
        			            // Catch this specific (contract) exception. 
        			            // Other exceptions propagate and fail the whole parse
        			            DLog.exception(ex, fieldName + " failed to parse when parsing Rating so we may drop this from the response (if field was required). Will try to continue parsing.");		  			
        			        }
                        }
                    }
                    token = parser.nextToken();
                }
                // An empty object {} yields a Rating with value 0.0 and count 0.
                return builder.build();
                
            } finally {
                Profiler.endTrace(parseTrace);    
            }
        }
    }
}
