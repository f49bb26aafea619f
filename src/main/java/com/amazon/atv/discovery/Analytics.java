/*
 * Models analytics data as three optional string-to-string maps and parses them from JSON, either
 * as a JsonNode tree or through a streaming JsonParser. The Parser constructor registers one field
 * parser per map name, and all of them share one map parser. Each parse method walks the object's
 * fields, runs the matching entry against a fresh Builder, and builds the immutable result. No
 * field is required, so an empty object yields an Analytics with all three maps absent. A JSON
 * null, or a field whose parse failed, leaves that map absent too.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.util.DLog;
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

public class Analytics {
    
    public final Optional<ImmutableMap<String, String>> analyticsMap;
    
    public final Optional<ImmutableMap<String, String>> local;
    
    public final Optional<ImmutableMap<String, String>> cascade;
    
    /**
     * Each null builder map becomes an absent Optional. There is no required field here, so
     * construction cannot fail on missing data.
     */
    private Analytics(@Nonnull final Builder builder) {
        this.analyticsMap = Optional.fromNullable(builder.analyticsMap);
        this.local = Optional.fromNullable(builder.local);
        this.cascade = Optional.fromNullable(builder.cascade);
    }

    @Override
    public boolean equals(final Object obj) {
        boolean eq = false;
        if (obj == this) {
            eq = true;
        } else if (!(obj instanceof Analytics)) {
            eq = false;
        } else {
            final Analytics o = (Analytics) obj;
            // Optional equality compares the wrapped maps, so two instances built separately with
            // equal contents are equal.
            eq = Objects.equal(analyticsMap, o.analyticsMap);
            eq = eq && Objects.equal(local, o.local);
            eq = eq && Objects.equal(cascade, o.cascade);
        }
        return eq;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, which keeps hashing consistent with equality.
        return Objects.hashCode(analyticsMap, local, cascade);
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
          .add("analyticsMap", analyticsMap)
          .add("local", local)
          .add("cascade", cascade)
          .toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        
        public ImmutableMap<String, String> analyticsMap;
        
        public ImmutableMap<String, String> local;
        
        public ImmutableMap<String, String> cascade;

        public Builder() {
        }

        @Nonnull
        public Analytics build() {
            return new Analytics(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<Analytics> {

        /**
         * Each entry has a tree form, which reads its value from the enclosing object node, and a
         * streaming form, which is called with the parser on the field name.
         */
        private interface FieldParser {
            void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException;

            void parse(@Nonnull String fieldName, @Nonnull JsonParser parser, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException;
        }
        /**
         * Table from field name to parser with exactly three keys. Both parse methods skip any
         * name outside it.
         */
        private final ImmutableMap<String, FieldParser> mFieldParsers;

        /**
         * One string-to-string map parser serves all three fields, so every map value goes through
         * the same conversion.
         */
        private final MapParser<String, String> mStringMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            final ImmutableMap.Builder<String, FieldParser> builder = ImmutableMap.builder();
            
            builder.put("analyticsMap", new FieldParser() {
                    @Override
                    public void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                        Preconditions.checkNotNull(fieldName, "fieldName");
                        Preconditions.checkNotNull(node, "node");
                        Preconditions.checkNotNull(builder, "builder");
                        final ImmutableMap<String, String> analyticsMap;
                        // The name comes from the node's field iterator, so get finds the child. A
                        // JSON null leaves analyticsMap null, which build() turns into an absent
                        // Optional.
                        final JsonNode analyticsMapNode = node.get(fieldName);
                        if (analyticsMapNode.isNull()) {
                            analyticsMap = null;
                        } else {
                            analyticsMap = mStringMapParser.parse(analyticsMapNode);
                        }
                        builder.analyticsMap = analyticsMap;
                    }

                    @Override
                    public void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                        Preconditions.checkNotNull(fieldName, "fieldName");
                        Preconditions.checkNotNull(parser, "parser");
                        Preconditions.checkNotNull(builder, "builder");
                        final ImmutableMap<String, String> analyticsMap;
                        // Advances from the field name onto its value, so the null test and the
                        // map parser both see the value token.
                        parser.nextToken();
                        if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                            analyticsMap = null;
                        } else {
                            // A JsonContractException from the map parser propagates to the loop
                            // in parse. There it is logged and this field stays null.
                            analyticsMap = mStringMapParser.parse(parser);
                        }
                        builder.analyticsMap = analyticsMap;
                    }
                });
            
            // Same shape as the analyticsMap entry, but the result goes to builder.local.
            builder.put("local", new FieldParser() {
                    @Override
                    public void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                        Preconditions.checkNotNull(fieldName, "fieldName");
                        Preconditions.checkNotNull(node, "node");
                        Preconditions.checkNotNull(builder, "builder");
                        final ImmutableMap<String, String> local;
                        final JsonNode localNode = node.get(fieldName);
                        // JSON null here means an absent local map, the same as leaving the field
                        // out.
                        if (localNode.isNull()) {
                            local = null;
                        } else {
                            local = mStringMapParser.parse(localNode);
                        }
                        builder.local = local;
                    }

                    @Override
                    public void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                        Preconditions.checkNotNull(fieldName, "fieldName");
                        Preconditions.checkNotNull(parser, "parser");
                        Preconditions.checkNotNull(builder, "builder");
                        final ImmutableMap<String, String> local;
                        // Steps onto the value token before the null test, just as the
                        // analyticsMap entry does.
                        parser.nextToken();
                        if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                            local = null;
                        } else {
                            local = mStringMapParser.parse(parser);
                        }
                        builder.local = local;
                    }
                });
            
            // Same shape again, writing builder.cascade.
            builder.put("cascade", new FieldParser() {
                    @Override
                    public void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                        Preconditions.checkNotNull(fieldName, "fieldName");
                        Preconditions.checkNotNull(node, "node");
                        Preconditions.checkNotNull(builder, "builder");
                        final ImmutableMap<String, String> cascade;
                        final JsonNode cascadeNode = node.get(fieldName);
                        // A null cascade value is not an error; build() simply leaves cascade
                        // absent.
                        if (cascadeNode.isNull()) {
                            cascade = null;
                        } else {
                            cascade = mStringMapParser.parse(cascadeNode);
                        }
                        builder.cascade = cascade;
                    }

                    @Override
                    public void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                        Preconditions.checkNotNull(fieldName, "fieldName");
                        Preconditions.checkNotNull(parser, "parser");
                        Preconditions.checkNotNull(builder, "builder");
                        final ImmutableMap<String, String> cascade;
                        // Moves onto the value so the shared map parser starts on the value token
                        // rather than the field name.
                        parser.nextToken();
                        if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                            cascade = null;
                        } else {
                            cascade = mStringMapParser.parse(parser);
                        }
                        builder.cascade = cascade;
                    }
                });
            
            // The table is frozen here, so the field set cannot change after construction.
            mFieldParsers = builder.build();
        }

        @Nonnull
        @Override
        public Analytics parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Non-object input is handed to throwIfNotObject before a Builder is made.
            JsonParsingUtils.throwIfNotObject(node, "Analytics");
            final Builder builder = new Builder();
            final Iterator<String> fieldsItr = node.getFieldNames();
            // Walks only the names present in the node, so absent fields keep their null defaults
            // in the builder.
            while (fieldsItr.hasNext()) {
                final String fieldName = fieldsItr.next();
                final FieldParser fieldParser = mFieldParsers.get(fieldName);
                // Names outside the three known fields are passed over without effect.
                if (fieldParser != null) {
                    try {
                        fieldParser.parse(fieldName, node, builder);
                    } catch (final JsonContractException e) {
                        DLog.exception(e, fieldName + " failed to parse when parsing Analytics so we may drop this from the response (if field was required). " +
                                "Will try to continue parsing.");
                    }
                }
            }
            // No presence check follows, because every field is optional. For example, {} builds
            // with all three maps absent.
            return builder.build();
        }

        @Nonnull
        @Override
        public Analytics parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // The trace ends in the finally block even when the start-token check or a field
            // parser throws.
            TraceKey key = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "Analytics:Parse");
            try {
                // The caller must leave the parser on the object's START_OBJECT token.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
                final Builder builder = new Builder();
                // Loops token by token until the object ends, acting only on field names. The
                // handlers themselves step onto each value.
                for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                    if (token == JsonToken.FIELD_NAME) {
                        final String fieldName = parser.getCurrentName();
                        final FieldParser fieldParser = mFieldParsers.get(fieldName);
                        if (fieldParser == null) {
                            // Unknown field: skip its value
                            parser.nextToken();
                            // For an object or array value this skips to its matching end token.
                            // For a scalar it does nothing, so the next loop step reaches the
                            // following field.
                            parser.skipChildren();
                        } else {
                            try {
                                // A repeated field name overwrites the map stored by its earlier
                                // occurrence.
                                fieldParser.parse(fieldName, parser, builder);
                            } catch (final JsonContractException e) {
                                DLog.exception(e, fieldName + " failed to parse when parsing Analytics so we may drop this from the response (if field was required). " +
                                                "Will try to continue parsing.");
                            }
                        }
                    }
                }
                // As in the tree path, the builder is built with no required-field check.
                return builder.build();
            } finally {
                Profiler.endTrace(key);
            }
        }
    }
}
