/*
 * Turns JSON into an immutable navigational action and compares, hashes and prints the result. The
 * Parser has two entry points: one walks a Jackson tree (JsonNode) and one reads a streaming
 * JsonParser. Each looks up every JSON field name in one shared map of per-field handlers, built
 * once in the constructor, and those handlers write into a mutable Builder. A field that breaks
 * its contract is logged and left unset, and only then do type, version and linkType have to be
 * present before Builder.build creates the object. Fields not in the map are ignored.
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

/**
 * Represents a navigational action.
 */
public class NavigationalAction extends Action {
    /**
     * The key-value pairs associated with this action, if any.
     */
    public final Optional<ImmutableMap<String, String>> parameters;
    /**
     * Get the link type of this action.
     */
    public final LinkType linkType;

    /**
     * Takes its state from a filled Builder. A parameters map that is null, whether the JSON field
     * was absent or an explicit null, becomes Optional.absent(). A null linkType throws
     * NullPointerException here, so a Builder used directly without the parser's required-field
     * checks still cannot produce an action without a link type.
     */
    private NavigationalAction(@Nonnull final NavigationalAction.Builder builder) {
        super(builder);
        this.parameters = Optional.fromNullable(builder.parameters);
        this.linkType = Preconditions.checkNotNull(builder.linkType, "Unexpected null field: linkType");
    }

    @Override
    public boolean equals(final Object other) {
        // Starts from reference identity and only compares fields when the other object is a
        // NavigationalAction; superclass state, parameters and linkType must all match.
        boolean equals = (other == this);
        if (!equals && other instanceof NavigationalAction) {
            final NavigationalAction another = (NavigationalAction)other;
            equals = super.equals(another)
                        && Objects.equal(this.parameters, another.parameters)
                        && Objects.equal(this.linkType, another.linkType);
        }
        return equals;
    }

    @Override
    public int hashCode() {
        // Hashes the same three parts that equals compares, so equal actions always get equal hash
        // codes.
        return Objects.hashCode(super.hashCode(), this.parameters, this.linkType);
    }

    @Override
    public String toString() {
        // Prints only the two fields declared here; the superclass's fields do not appear in the
        // output.
        return Objects.toStringHelper(this)
                .add("parameters", this.parameters)
                .add("linkType", this.linkType)
                .toString();
    }

    /**
     * General parser class for NavigationalAction for parsing JSON.
     */
    public static class Parser extends JacksonJsonParserBase<NavigationalAction> {

        /**
         * Delegate for the nested "analytics" object, created with the same ObjectMapper as this
         * parser.
         */
        private final Analytics.Parser mAnalyticsParser;
        /**
         * Converts the "type" value into an ActionType constant.
         */
        private final EnumParser<ActionType> mActionTypeParser;
        /**
         * Converts the "linkType" value into a LinkType constant.
         */
        private final EnumParser<LinkType> mLinkTypeParser;
        private final SimpleParsers.StringParser mStringParser;
        /**
         * Reads the "parameters" object into a map, using the string parser for both keys and
         * values.
         */
        private final MapParser<String, String> mStringMapParser;

        /**
         * Initializes and builds the parser.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            this.mAnalyticsParser = new Analytics.Parser(objectMapper);
            this.mActionTypeParser = EnumParser.newParser(ActionType.class);
            this.mLinkTypeParser = EnumParser.newParser(LinkType.class);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
            this.mStringMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
            // Maps each exact JSON field name to the handler that fills the matching Builder
            // field; a name not listed here is never read into the Builder.
            final ImmutableMap.Builder<String, FieldParser> fieldParserBuilder = ImmutableMap.builder();
            fieldParserBuilder.put("analytics", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    // In the tree path the field name comes from this node's own field list, so
                    // the lookup finds a child; an explicit JSON null stores null instead of
                    // calling the delegate.
                    final JsonNode fieldNode = node.get(fieldName);
                    builder.analytics = fieldNode.isNull() ? null : Parser.this.mAnalyticsParser.parse(fieldNode);
                }
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    // On entry the stream sits on the FIELD_NAME token; this step moves it to the
                    // value, which the null check and the delegate then read.
                    parser.nextToken();
                    builder.analytics = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : Parser.this.mAnalyticsParser.parse(parser);
                }
            });
            fieldParserBuilder.put("parameters", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode fieldNode = node.get(fieldName);
                    builder.parameters = fieldNode.isNull() ? null : Parser.this.mStringMapParser.parse(fieldNode);
                }
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    builder.parameters = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : Parser.this.mStringMapParser.parse(parser);
                }
            });
            fieldParserBuilder.put("type", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode fieldNode = node.get(fieldName);
                    builder.type = fieldNode.isNull() ? null : Parser.this.mActionTypeParser.parse(fieldNode);
                }
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    builder.type = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : Parser.this.mActionTypeParser.parse(parser);
                }
            });
            fieldParserBuilder.put("version", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode fieldNode = node.get(fieldName);
                    // Unlike the other fields, a null version throws a contract exception instead
                    // of storing null; the loop in parse catches it, logs it and moves to the next
                    // field.
                    if (fieldNode.isNull()) {
                        throw new JsonContractException("primitive field version can't be null");
                    }
                    // For example, "version": 3 stores 3 in builder.version.
                    builder.version = SimpleParsers.parsePrimitiveInt(fieldNode);
                }
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    // Same rule as the tree variant: the value token for version must not be null.
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        throw new JsonContractException("primitive field version can't be null");
                    }
                    builder.version = SimpleParsers.parsePrimitiveInt(parser);
                }
            });
            fieldParserBuilder.put("linkType", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode fieldNode = node.get(fieldName);
                    // A null linkType is stored as null here, and the required-field check after
                    // the loop then rejects the whole object.
                    builder.linkType = fieldNode.isNull() ? null : Parser.this.mLinkTypeParser.parse(fieldNode);
                }
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    builder.linkType = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : Parser.this.mLinkTypeParser.parse(parser);
                }
            });
            fieldParserBuilder.put("text", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode fieldNode = node.get(fieldName);
                    // The text field is optional: null or absence leaves builder.text null and no
                    // later check looks at it.
                    builder.text = fieldNode.isNull() ? null : Parser.this.mStringParser.parse(fieldNode);
                }
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    builder.text = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : Parser.this.mStringParser.parse(parser);

                }
            });
            // Set only after every handler is registered; ImmutableMap.Builder.build throws if two
            // handlers were put under the same name.
            this.mFieldParsers = fieldParserBuilder.build();
        }

        @Nonnull
        @Override
        public NavigationalAction parse(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            // Rejects a node that is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "NavigationalAction");
            final Builder builder = new Builder();
            final Iterator<String> fieldsIt = node.getFieldNames();
            while (fieldsIt.hasNext()) {
                final String fieldName = fieldsIt.next();
                // An unknown field name returns null here and is passed over without error.
                final Parser.FieldParser fieldParser = this.mFieldParsers.get(fieldName);
                if (fieldParser != null) {
                    try {
                        fieldParser.parse(fieldName, node, builder);
                    } catch (final JsonContractException e) {
                        DLog.exception(e, fieldName + " failed to parse when parsing NavigationalAction so we may drop this from the response (if field was required). "
                                + "Will try to continue parsing.");
                    }
                }
            }
            // Checks run in the order type, version, linkType. Analytics, parameters and text are
            // optional. For example, {"type": ..., "version": 1} with no linkType throws at the
            // third check.
            JsonParsingUtils.throwIfAbsent(builder.type, this, "type");
            JsonParsingUtils.throwIfAbsent(builder.version, this, "version");
            JsonParsingUtils.throwIfAbsent(builder.linkType, this, "linkType");
            return builder.build();
        }
        @Nonnull
        @Override
        public NavigationalAction parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            // The DEBUG trace is closed in the finally block, so it ends even when parsing throws.
            final TraceKey key = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "NavigationalAction:Parse");
            try {
                // Precondition: the caller must have put the stream on the object's START_OBJECT
                // token.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
                final Builder builder = new Builder();
                // Each pass reads one token; only FIELD_NAME tokens are acted on. Every handler
                // consumes its whole value, so the next nextToken lands on the following field
                // name or on the token that ends the loop.
                for (JsonToken currentToken = parser.nextToken(); JsonValidator.isInsideObject(currentToken); currentToken = parser.nextToken()) {
                    if (currentToken == JsonToken.FIELD_NAME) {
                        final String fieldName = parser.getCurrentName();
                        final Parser.FieldParser fieldParser = this.mFieldParsers.get(fieldName);
                        if (fieldParser == null) {
                            // For an unknown field the stream moves onto the value and
                            // skipChildren jumps over a nested object or array in one step; for a
                            // scalar value it does nothing, and the loop's nextToken moves past
                            // it.
                            parser.nextToken();
                            parser.skipChildren();
                        } else {
                            try {
                                fieldParser.parse(fieldName, parser, builder);
                            } catch (final JsonContractException e) {
                                // Same recovery as the tree path: log, leave the field unset, keep
                                // reading the remaining fields.
                                DLog.exception(e, fieldName + " failed to parse when parsing NavigationalAction so we may drop this from the response (if field was required). "
                                        + "Will try to continue parsing.");
                            }
                        }
                    }
                }
                // The current stream location is passed so an error can say where in the input the
                // object ended without the field.
                JsonParsingUtils.throwIfAbsent(builder.type, this, "type", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.version, this, "version", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.linkType, this, "linkType", parser.getCurrentLocation());
                return builder.build();
            } finally {
                Profiler.endTrace(key);
            }
        }

        /**
         * Filled once by the constructor and only read afterwards; both parse methods share it.
         */
        private final ImmutableMap<String, Parser.FieldParser> mFieldParsers;

        /**
         * The two overloads match the two parse paths. The tree form reads its field from the
         * parent object node. The stream form expects the parser on the FIELD_NAME token and must
         * consume exactly that field's value.
         */
        private interface FieldParser {
            void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder)
                    throws IOException, JsonParseException, JsonContractException;
            void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder)
                    throws IOException, JsonParseException, JsonContractException;
        }
    }

    /**
     * Builder for NavigationalAction.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends Action.Builder {
        /**
         * Required: left null, it makes both parse methods throw, and a direct build() call throws
         * in the constructor.
         */
        public LinkType linkType;
        /**
         * Optional: null means the action has no parameters.
         */
        public ImmutableMap<String, String> parameters;
        
        @Override
        public NavigationalAction build() {
            // Passes this Builder's current field values to the private constructor, whose
            // linkType check is the only validation on this path.
            return new NavigationalAction(this);
        }
    }
}
