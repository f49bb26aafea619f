/*
 * Holds an optional see-more action and an optional short description read from a JSON object.
 * Parser keeps a table that maps each JSON field name to a FieldParser, which writes one Builder
 * field. It has two entry points: a tree walk over an already-read JsonNode, and a streaming pass
 * over a JsonParser positioned on the object's opening brace. Both paths fill a fresh Builder,
 * ignore unknown names, and log and skip fields whose value breaks the contract. Both end with
 * build(), which wraps each field with Optional.fromNullable, so a missing or null value becomes
 * absent.
 */
package com.amazon.atv.discovery;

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
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Biographical information.
 * All instances of this class should be created via {@link Biography.Builder} or {@link Biography.Parser}
 *
 * Responsibility:
 *  - Hold all of the data and provide read-only access to the data.
 */
public class Biography {
    
    /**
     * Absent when the JSON omits "seeMore", gives it as null, or its value fails to parse with a
     * contract error.
     */
    public final Optional<Action> seeMore;
    
    /**
     * Absent under the same conditions as seeMore. No field here is required, so an empty JSON
     * object yields an instance with both fields absent.
     */
    public final Optional<String> shortDescription;

    /**
     * Each builder field is wrapped at construction, so later assignments to the builder do not
     * affect this instance.
     */
    private Biography(final Builder builder) {
        this.seeMore = Optional.fromNullable(builder.seeMore);
        this.shortDescription = Optional.fromNullable(builder.shortDescription);
    }

    @Override
    public boolean equals(final Object obj) {
        // The same reference gives true. Null or any non-Biography gives false, because instanceof
        // is false for null. Otherwise both Optionals are compared by value.
        boolean result = true;
        if (obj != this) {
            if (!(obj instanceof Biography)) {
                result = false;
            } else {
                Biography other = (Biography) obj;
                return Objects.equal(this.seeMore, other.seeMore)
                    && Objects.equal(this.shortDescription, other.shortDescription);
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the two fields that equals compares, so equal instances get equal hash
        // codes.
        return Objects.hashCode(seeMore, shortDescription);
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
            .add("seeMore", this.seeMore)
            .add("shortDescription", this.shortDescription)
            .toString();
    }

    /**
     * Parser for {@link Biography}
     */
    public static class Parser extends JacksonJsonParserBase<Biography> {
        
        /**
         * Parses the nested "seeMore" value. It is created once per Parser and reused for every
         * document this Parser reads.
         */
        private final Action.Parser mActionParser;
        private final SimpleParsers.StringParser mStringParser;
        /**
         * Maps each recognised JSON field name to the handler that parses its value into the
         * Builder. Names not in this map are ignored by both parse methods.
         */
        private final ImmutableMap<String, FieldParser> mFieldParsers;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mActionParser = new Action.Parser(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            ImmutableMap.Builder<String, FieldParser> fieldParserBuilder = new ImmutableMap.Builder<String, FieldParser>();
            fieldParserBuilder.put("seeMore", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    // The key comes from iterating this node's own field names, so innerNode is
                    // present. A JSON null becomes a null builder field instead of being passed to
                    // the Action parser.
                    final JsonNode innerNode = node.get(fieldName);
                    final Action fieldValue;
                    if (innerNode.isNull()) {
                        fieldValue = null;
                    } else {
                        fieldValue = mActionParser.parse(innerNode);
                    }
                    builder.seeMore = fieldValue;
                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    // Steps from the FIELD_NAME token onto the value token, which is where the
                    // value parsers and the null check start.
                    parser.nextToken();
                    final Action value;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        value = null;
                    } else {
                        value = mActionParser.parse(parser);
                    }
                    builder.seeMore = value;
                }
            });
            fieldParserBuilder.put("shortDescription", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode innerNode = node.get(fieldName);
                    final String fieldValue;
                    if (innerNode.isNull()) {
                        fieldValue = null;
                    } else {
                        // The builder is assigned only after the parse returns, so a throwing
                        // parse leaves shortDescription as it was.
                        fieldValue = mStringParser.parse(innerNode);
                    }
                    builder.shortDescription = fieldValue;
                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    final String value;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        value = null;
                    } else {
                        value = mStringParser.parse(parser);
                    }
                    builder.shortDescription = value;
                }
            });
            mFieldParsers = fieldParserBuilder.build();
        }

        @Override
        @Nonnull
        public Biography parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Rejects a node that is not an object before any field is read, so a JSON array or
            // scalar never produces a Biography.
            JsonParsingUtils.throwIfNotObject(node, "Biography");
            Builder builder = new Builder();
            // Fields are applied in the node's iteration order. Each handler overwrites only its
            // own builder field.
            for (Iterator<String> iterator = node.getFieldNames(); iterator.hasNext();) {
                final String fieldName = iterator.next();
                FieldParser fieldParser = mFieldParsers.get(fieldName);
                if (fieldParser != null) {
                    try {
                        fieldParser.parse(fieldName, node, builder);
                    } catch (JsonContractException e) {
                        DLog.exception(e, fieldName + " failed to parse when parsing Biography so we" 
                                + " may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            return builder.build();
        }

        @Override
        @Nonnull
        public Biography parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // The trace is closed in the finally block, so it ends even when parsing throws.
            final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "Biography:Parse");
            try {
                // Precondition: the caller must leave the parser on this object's START_OBJECT
                // token, or validation fails before anything is read.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
                Builder builder = new Builder();

                JsonToken token = parser.nextToken();
                while (JsonValidator.isInsideObject(token)) {
                     if (token == JsonToken.FIELD_NAME) {
                         final String fieldName = parser.getCurrentName();
                         FieldParser fieldParser = mFieldParsers.get(fieldName);
                         // Unknown field: step onto its value, then skip any nested object or
                         // array, so the loop's next nextToken does not land inside the skipped
                         // value.
                         if (fieldParser == null) {
                             parser.nextToken();
                             parser.skipChildren();
                         } else {
                             try {
                                 // If "seeMore" appears twice, each occurrence is parsed and the
                                 // last successful one wins. A later occurrence that throws a
                                 // contract exception leaves the earlier value in place, because
                                 // the handler assigns only after parsing.
                                 fieldParser.parse(fieldName, parser, builder);
                             } catch (JsonContractException e) {
                                 DLog.exception(e, fieldName + " failed to parse when parsing Biography so we" 
                                         + " may drop this from the response (if field was required). Will try to continue parsing.");
                             }
                         }
                     }
                     // Advances past the value just handled. The loop stops once isInsideObject
                     // reports that the token is no longer within this object.
                     token = parser.nextToken();
                }
                return builder.build();
            } finally {
                Profiler.endTrace(traceKey);
            }
        }

        /**
         * Each handler implements both input styles, so the tree and streaming paths share one
         * lookup table. A new field needs both methods written.
         */
        private interface FieldParser {
            void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder)
                throws IOException, JsonParseException, JsonContractException;

            void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder)
                throws IOException, JsonParseException, JsonContractException;
        }
    }
    
    /**
     * Builder for {@link Biography}.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        /**
         * Public and mutable so the parser's handlers can set them directly. A null here becomes
         * an absent Optional after build().
         */
        public Action seeMore;
        public String shortDescription;
        
        /**
         * Builds {@link Biography} using the current fields.
         * @return the new immutable {@link Biography}.
         */
        public Biography build() {
            // May be called repeatedly. Each call creates a new Biography from the fields as they
            // currently stand.
            return new Biography(this);
        }
    }
}
