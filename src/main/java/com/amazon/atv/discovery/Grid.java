/*
 * Turns a JSON object into a Grid, a Collection subclass that adds no state of its own, and gives
 * it value equality based on the superclass. The nested Parser fills a Grid.Builder from either a
 * whole JsonNode tree or a streaming JsonParser. Both routes look up each JSON field name in one
 * shared table of FieldParser handlers, which write into the builder's fields. A field that breaks
 * its contract is logged and skipped, but version and type must still be set when the object ends,
 * or the parse throws.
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
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.org.codehaus.jackson.JsonNode;
import com.amazon.org.codehaus.jackson.JsonParseException;
import com.amazon.org.codehaus.jackson.JsonParser;
import com.amazon.org.codehaus.jackson.JsonToken;
import com.amazon.org.codehaus.jackson.map.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class Grid extends Collection {

    /**
     * Private, so the only way to get a Grid is Builder.build(); all state is copied or held by
     * the Collection constructor.
     */
    private Grid(final Builder builder) {
        super(builder);
    }

    @Override
    public boolean equals(final Object object) {
        // Short-circuits on identity; otherwise the other object must itself be a Grid before the
        // field comparison is handed to Collection.equals, so a plain Collection with equal fields
        // is never equal to a Grid.
        return object == this || object instanceof Grid && super.equals(object);
    }

    @Override
    public int hashCode() {
        // Guava's varargs hashCode wraps the single value in an array, giving 31 +
        // super.hashCode(); a superclass hash of 5 yields 36. Equal Grids still agree because the
        // superclass hash they share is transformed the same way.
        return Objects.hashCode(super.hashCode());
    }

    @Override
    public String toString() {
        // No fields are added to the helper, so the result is only the simple class name with
        // empty braces, "Grid{}", whatever the contents.
        return Objects.toStringHelper(this)
                .toString();
    }

    /**
     * Mutable and unsynchronised: one builder should be filled and built by a single thread, as
     * each Parser.parse call does with its own fresh instance.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder extends Collection.Builder {

        /**
         * Narrows the return type so callers and the parsers get a Grid without a cast.
         */
        @Override
        public Grid build() {
            return new Grid(this);
        }
    }

    /**
     * Holds no per-parse state beyond the sub-parsers and field table set up in the constructor;
     * each parse call creates its own builder.
     */
    public static class Parser extends JacksonJsonParserBase<Grid> {

        @Nonnull private final Analytics.Parser mAnalyticsParser;

        @Nonnull private final SimpleParsers.StringParser mStringParser;

        @Nonnull private final EnumParser<CollectionType> mCollectionTypeParser;

        @Nonnull private final Items.Parser mItemsParser;

        @Nonnull private final ListParser<ActionConsequence> mActionConsequencesParser;

        @Nonnull private final ListParser<Action> mActionListParser;

        /**
         * Parses a JSON object whose string keys map to arrays of actions; it has its own
         * Action.Parser, separate from the one inside mActionListParser.
         */
        @Nonnull private final MapParser<String, ImmutableList<Action>> mItemTypeToActionMapParser;

        /**
         * Keyed by the exact JSON field name; names not in this table are ignored by the tree
         * route and skipped by the streaming route.
         */
        private final ImmutableMap<String, FieldParser> mFieldParsers;

        /**
         * All sub-parsers share the given ObjectMapper, and the field table is built once here and
         * is immutable afterwards, so the lookups in both parse methods need no further setup.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);

            mAnalyticsParser = new Analytics.Parser(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mCollectionTypeParser = EnumParser.newParser(CollectionType.class);
            mItemsParser = new Items.Parser(objectMapper);
            mActionConsequencesParser = ListParser.newParser(new ActionConsequence.Parser(objectMapper));
            mActionListParser = ListParser.newParser(new Action.Parser(objectMapper));
            mItemTypeToActionMapParser =
                    MapParser.newParser(SimpleParsers.StringParser.INSTANCE,
                            ListParser.newParser(new Action.Parser(objectMapper)));

            final ImmutableMap.Builder<String, FieldParser> fieldParserBuilder = ImmutableMap.builder();
            // Each handler has a tree overload that reads the value from the enclosing object node
            // by name, and a streaming overload that first advances from the FIELD_NAME token onto
            // the value.
            fieldParserBuilder.put("version", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonNode node,
                                        @Nonnull final Grid.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    // fieldName comes from the node's own field names, so the lookup finds the
                    // value; isNull() then tests for a JSON null literal, not a missing entry.
                    final JsonNode valueNode = node.get(fieldName);
                    // Unlike the other fields, version is primitive and has no null form, so a
                    // JSON null breaks the contract instead of clearing the field.
                    if (valueNode.isNull()) {
                        throw new JsonContractException("primitive field version can't be "
                                + null);
                    }
                    // Only reached for a non-null value; a failure here leaves builder.version
                    // untouched, and the check after the field loop decides whether that is fatal.
                    builder.version = SimpleParsers.parsePrimitiveInt(valueNode);
                }

                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonParser parser,
                                        @Nonnull final Grid.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    // Moves off the FIELD_NAME token so the null test and the sub-parser both see
                    // the first token of the value.
                    parser.nextToken();

                    // The exception is caught by the streaming loop and logged; the null token has
                    // already been consumed, so the loop can go on to the next field.
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        throw new JsonContractException("primitive field version can't be "
                                + null);
                    }
                    builder.version = SimpleParsers.parsePrimitiveInt(parser);
                }
            });
            fieldParserBuilder.put("analytics", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonNode node,
                                        @Nonnull final Grid.Builder builder) throws IOException,
                        JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode valueNode = node.get(fieldName);
                    // A JSON null sets analytics to null rather than skipping the field, so an
                    // explicit null overrides any earlier value for the same name.
                    final Analytics value =
                            valueNode.isNull() ? null : mAnalyticsParser.parse(valueNode);
                    builder.analytics = value;
                }

                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonParser parser,
                                        @Nonnull final Grid.Builder builder) throws IOException,
                        JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    // Same positioning rule as in the other streaming handlers: after this call
                    // the parser sits on the value's first token, which the nested parser expects.
                    parser.nextToken();

                    // When a value is present, the nested parser consumes it through its last
                    // token, leaving the outer loop to advance to the next field.
                    builder.analytics =
                            parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : mAnalyticsParser.parse(parser);
                }
            });
            // Plain string field: null in JSON becomes null in the builder, otherwise the shared
            // StringParser converts the value.
            fieldParserBuilder.put("subtext", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonNode node,
                                        @Nonnull final Grid.Builder builder) throws IOException,
                        JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode valueNode = node.get(fieldName);
                    builder.subtext =
                            valueNode.isNull() ? null : mStringParser.parse(valueNode);
                }

                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonParser parser,
                                        @Nonnull final Grid.Builder builder) throws IOException,
                        JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    parser.nextToken();

                    builder.subtext =
                            parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                }
            });
            // The list parser applies Action.Parser to each element of the JSON array; JSON null
            // yields a null list, not an empty one.
            fieldParserBuilder.put("collectionActionList", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonNode node,
                                        @Nonnull final Grid.Builder builder) throws IOException,
                        JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode valueNode = node.get(fieldName);
                    final ImmutableList<Action> value =
                            valueNode.isNull() ? null : mActionListParser.parse(valueNode);
                    builder.collectionActionList = value;
                }

                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonParser parser,
                                        @Nonnull final Grid.Builder builder) throws IOException,
                        JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    parser.nextToken();

                    builder.collectionActionList =
                            parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : mActionListParser.parse(parser);
                }
            });
            // Parsed as a single string by the shared StringParser, with the same null handling as
            // subtext and text.
            fieldParserBuilder.put("debugAttributes", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonNode node,
                                        @Nonnull final Grid.Builder builder) throws IOException,
                        JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode valueNode = node.get(fieldName);
                    builder.debugAttributes =
                            valueNode.isNull() ? null : mStringParser.parse(valueNode);
                }

                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonParser parser,
                                        @Nonnull final Grid.Builder builder) throws IOException,
                        JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    parser.nextToken();

                    builder.debugAttributes =
                            parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                }
            });
            // Delegates the whole items value to Items.Parser; the grid parser itself does not
            // inspect its shape.
            fieldParserBuilder.put("items", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonNode node,
                                        @Nonnull final Grid.Builder builder) throws IOException,
                        JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode valueNode = node.get(fieldName);
                    builder.items =
                            valueNode.isNull() ? null : mItemsParser.parse(valueNode);
                }

                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonParser parser,
                                        @Nonnull final Grid.Builder builder) throws IOException,
                        JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    parser.nextToken();

                    builder.items =
                            parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : mItemsParser.parse(parser);
                }
            });
            // A JSON null here leaves the map null; an empty object is passed to the MapParser
            // like any other value.
            fieldParserBuilder.put("itemTypeToActionMap", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonNode node,
                                        @Nonnull final Grid.Builder builder) throws IOException,
                        JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode valueNode = node.get(fieldName);
                    builder.itemTypeToActionMap =
                            valueNode.isNull() ? null : mItemTypeToActionMapParser.parse(valueNode);
                }

                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonParser parser,
                                        @Nonnull final Grid.Builder builder) throws IOException,
                        JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    parser.nextToken();

                    builder.itemTypeToActionMap =
                            parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : mItemTypeToActionMapParser.parse(parser);
                }
            });
            // type is required: a JSON null sets it to null here without an error, but the absence
            // check after the field loop then rejects the whole Grid.
            fieldParserBuilder.put("type", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonNode node,
                                        @Nonnull final Grid.Builder builder) throws IOException,
                        JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode valueNode = node.get(fieldName);
                    builder.type =
                            valueNode.isNull() ? null : mCollectionTypeParser.parse(valueNode);
                }

                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonParser parser,
                                        @Nonnull final Grid.Builder builder) throws IOException,
                        JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    parser.nextToken();

                    // An enum name the EnumParser cannot map throws out of this handler; if that
                    // is a JsonContractException, type stays unset and the later absence check
                    // fails the parse.
                    builder.type =
                            parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : mCollectionTypeParser.parse(parser);
                }
            });
            // Each array element goes through ActionConsequence.Parser; a JSON null leaves the
            // list null.
            fieldParserBuilder.put("actionConsequences", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonNode node,
                                        @Nonnull final Grid.Builder builder) throws IOException,
                        JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode valueNode = node.get(fieldName);
                    builder.actionConsequences =
                            valueNode.isNull() ? null : mActionConsequencesParser.parse(valueNode);
                }

                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonParser parser,
                                        @Nonnull final Grid.Builder builder) throws IOException,
                        JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    parser.nextToken();

                    builder.actionConsequences =
                            parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : mActionConsequencesParser.parse(parser);
                }
            });
            // Same shape as subtext: null stays null, and any other value goes through the shared
            // StringParser.
            fieldParserBuilder.put("text", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonNode node,
                                        @Nonnull final Grid.Builder builder) throws IOException,
                        JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode valueNode = node.get(fieldName);
                    builder.text =
                            valueNode.isNull() ? null : mStringParser.parse(valueNode);
                }

                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonParser parser,
                                        @Nonnull final Grid.Builder builder) throws IOException,
                        JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    parser.nextToken();

                    builder.text =
                            parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                }
            });

            // Built once per Parser; ImmutableMap rejects duplicate keys, so registering the same
            // field name twice would fail here.
            mFieldParsers = fieldParserBuilder.build();
        }

        /**
         * Tree route: the caller has already read the full JSON into a node, so no token position
         * needs to be kept.
         */
        @Override
        @Nonnull
        public Grid parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Rejects arrays and scalars before any builder work; the label is used in the error.
            JsonParsingUtils.throwIfNotObject(node, "Grid");

            final Grid.Builder builder = new Grid.Builder();

            // Walks the field names actually present, in document order; later handlers overwrite
            // the builder field they set, and unknown names are passed over with no lookup cost
            // beyond the map get.
            final Iterator<String> it = node.getFieldNames();
            while (it.hasNext()) {
                final String fieldName = it.next();
                final FieldParser fieldParser = mFieldParsers.get(fieldName);
                if (fieldParser != null) {
                    // Only JsonContractException is swallowed, so one malformed optional field
                    // does not discard the whole grid; IOException and runtime exceptions still
                    // propagate.
                    try {
                        fieldParser.parse(fieldName, node, builder);
                    } catch (JsonContractException e) {
                        DLog.exception(e, fieldName + " failed to parse when parsing Grid so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // Runs after every field has been tried, so a version that was missing, or whose
            // handler threw and was logged, fails the whole parse here; type follows the same
            // rule.
            JsonParsingUtils.throwIfAbsent(builder.version, this, "version");
            JsonParsingUtils.throwIfAbsent(builder.type, this, "type");
            return builder.build();
        }

        /**
         * Streaming route: on entry the parser must sit on the object's START_OBJECT token, and on
         * a normal return it sits on the matching END_OBJECT.
         */
        @Override
        @Nonnull
        public Grid parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // Paired with endTrace in the finally block, so the trace is closed even when
            // validation or a required-field check throws.
            TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "Grid:Parse");
            try {
                // Fails fast with the parser's location if the caller has not positioned it on the
                // start of an object.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

                final Grid.Builder builder = new Grid.Builder();

                // The first token after START_OBJECT is either a field name or, for {},
                // END_OBJECT, which ends the loop at once and leaves both required fields unset.
                JsonToken current = parser.nextToken();
                // Each pass starts on a FIELD_NAME token; the value tokens are consumed inside the
                // pass, so only field names and the closing brace are seen here.
                while (JsonValidator.isInsideObject(current)) {
                    if (current == JsonToken.FIELD_NAME) {
                        final String fieldName = parser.getCurrentName();
                        final FieldParser fieldParser = mFieldParsers.get(fieldName);
                        // Unknown field: advance onto its value, then skipChildren jumps to the
                        // end of a nested object or array (and does nothing for a scalar), keeping
                        // the loop aligned on the next field name.
                        if (fieldParser == null) {
                            parser.nextToken();
                            parser.skipChildren();
                        } else {
                            // A contract failure is logged and the loop carries on from wherever
                            // the handler left the parser.
                            try {
                                fieldParser.parse(fieldName, parser, builder);
                            } catch (JsonContractException e) {
                                DLog.exception(e, fieldName + " failed to parse when parsing Grid so we may drop this from the response (if field was required). Will try to continue parsing.");
                            }
                        }
                    }
                    // Steps past the last token of the value just handled, onto the next
                    // FIELD_NAME or the closing END_OBJECT; every handler must therefore stop on
                    // its value's final token.
                    current = parser.nextToken();
                }

                // The parser's current location is passed along so the error points at the end of
                // the object where the required field was found missing.
                JsonParsingUtils.throwIfAbsent(builder.version, this, "version", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.type, this, "type", parser.getCurrentLocation());
                return builder.build();
            } finally {
                Profiler.endTrace(traceKey);
            }
        }

        /**
         * Two overloads per field so the same table serves both routes; the tree form receives the
         * enclosing object and reads by name, the streaming form receives the parser still on the
         * FIELD_NAME token.
         */
        private interface FieldParser {
            void parse(final String fieldName,
                       @Nonnull final JsonNode node,
                       @Nonnull final Grid.Builder builder)
                        throws IOException, JsonParseException, JsonContractException;

            /**
             * Implementations must consume exactly one value, starting with their own nextToken
             * call, and leave the parser on its last token.
             */
            void parse(final String fieldName,
                       @Nonnull final JsonParser parser,
                       @Nonnull final Grid.Builder builder)
                    throws IOException, JsonParseException, JsonContractException;
        }
    }
}
