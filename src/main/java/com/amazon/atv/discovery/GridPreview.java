/*
 * GridPreview is a Collection subtype that adds no state of its own, so everything it holds comes
 * from the inherited Collection data that its Builder fills in. The nested Parser reads a JSON
 * object in either tree form (JsonNode) or streaming form (JsonParser). For each field name it
 * looks up a handler in one immutable map built in the constructor; the handler parses the value
 * with a sub-parser and writes it into the Builder. A contract error in a single field is logged
 * and skipped, then version and type are checked with throwIfAbsent and the Builder creates the
 * instance. Both input forms share the same handlers, so they fill the same builder fields under
 * the same null rules.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParser;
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
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class GridPreview extends Collection {

    /**
     * Private, so instances come only from Builder.build(); the builder is handed straight to the
     * Collection constructor, which owns whatever is taken from it.
     */
    private GridPreview(final Builder builder) {
        super(builder);
    }

    /**
     * Identity gives a fast true, and any object that is not a GridPreview (including a plain
     * Collection holding identical data) is unequal from this side. Otherwise the comparison is
     * left entirely to Collection.equals, since this class has no fields of its own.
     */
    @Override
    public boolean equals(final Object object) {
        if (object == this) {
            return true;
        } else if (!(object instanceof GridPreview)) {
            return false;
        } else {
            final GridPreview typedObject = (GridPreview) object;
            return super.equals(typedObject);
        }
    }

    /**
     * Guava's varargs Objects.hashCode wraps the single value in a one-element array and uses
     * Arrays.hashCode, giving 31 + super.hashCode(); for example a super hash of 5 yields 36.
     * Equal instances have equal super hashes, so this stays consistent with equals.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode());
    }

    /**
     * No fields are added to the helper, so the result is only the simple class name with empty
     * braces, "GridPreview{}"; none of the inherited data shows up in logs that use this.
     */
    @Override
    public String toString() {
        return Objects.toStringHelper(this).toString();
    }

    /**
     * The {@link JacksonJsonParser} used to create {@link GridPreview} instances.
     */
    public static class Parser extends JacksonJsonParserBase<GridPreview> {

        /**
         * Each sub-parser below is built once per Parser and reused by the field handlers for
         * every parse call, in both tree and streaming form.
         */
        private final Analytics.Parser mAnalyticsParser;
        private final SimpleParsers.StringParser mStringParser;
        private final EnumParser<CollectionType> mCollectionTypeParser;
        private final Items.Parser mItemsParser;
        private final ListParser<ActionConsequence> mActionConsequencesParser;
        private final ListParser<Action> mActionListParser;
        /**
         * Parses an object whose keys are strings and whose values are arrays of Action; the key
         * order and duplicate handling are whatever MapParser does.
         */
        private final MapParser<String, ImmutableList<Action>> mItemTypeToActionMapParser;

        /**
         * Maps a JSON field name to its handler; both parse methods look up every field here, and
         * names with no entry are ignored. It is filled once at the end of the constructor and
         * never changed afterward.
         */
        private final ImmutableMap<String, FieldParser> mFieldParsers;

        /**
         * Creates a parser using the specified ObjectMapper.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);

            mAnalyticsParser = new Analytics.Parser(objectMapper);
            // One shared string parser instance serves subtext, debugAttributes and text.
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            // Turns the JSON value of the "type" field into a CollectionType constant.
            mCollectionTypeParser = EnumParser.newParser(CollectionType.class);
            mItemsParser = new Items.Parser(objectMapper);
            mActionConsequencesParser = ListParser.newParser(new ActionConsequence.Parser(objectMapper));
            mActionListParser = ListParser.newParser(new Action.Parser(objectMapper));
            // Uses its own Action.Parser instance for the list values rather than reusing the one
            // inside mActionListParser, but both are built from the same ObjectMapper.
            mItemTypeToActionMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, ListParser.newParser(new Action.Parser(objectMapper)));


            // ImmutableMap.Builder fails at build() on a repeated key, so each field name below
            // must be registered exactly once.
            final ImmutableMap.Builder<String, FieldParser> fieldParserBuilder = ImmutableMap.builder();
            // The only handler that refuses JSON null: version is read as a primitive int, so null
            // has no value to store and raises a contract error instead.
            fieldParserBuilder.put("version", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonNode node,
                                        @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    com.google.common.base.Preconditions.checkNotNull(fieldName, "fieldName");
                    com.google.common.base.Preconditions.checkNotNull(node, "node");
                    com.google.common.base.Preconditions.checkNotNull(builder, "builder");

                    // The name always comes from this node's own field iteration, so get finds a
                    // node; an explicit JSON null arrives as a null node whose isNull() is true,
                    // not as a Java null.
                    final JsonNode fieldValueNode = node.get(fieldName);
                    final int value;
                    // The thrown exception is caught and logged by the parse loop, leaving
                    // builder.version untouched; whether the whole parse then fails is decided by
                    // the throwIfAbsent check on version afterward.
                    if (fieldValueNode.isNull()) {
                        throw new JsonContractException("primitive field version can't be null");
                    } else {
                        // Reads the node as an int.
                        value = SimpleParsers.parsePrimitiveInt(fieldValueNode);
                    }
                    builder.version = value;
                }

                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonParser parser,
                                        @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    com.google.common.base.Preconditions.checkNotNull(fieldName, "fieldName");
                    com.google.common.base.Preconditions.checkNotNull(parser, "parser");
                    com.google.common.base.Preconditions.checkNotNull(builder, "builder");

                    // On entry the parser sits on the FIELD_NAME token; stepping once puts it on
                    // the value, so both the null test and the sub-parser see the value and not
                    // the name.
                    parser.nextToken();
                    final int value;

                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        throw new JsonContractException("primitive field version can't be null");
                    } else {
                        // Reads the int from the current value token.
                        value = SimpleParsers.parsePrimitiveInt(parser);
                    }

                    builder.version = value;
                }
            });

            // Nested analytics object; unlike version, an explicit JSON null is accepted and
            // stored as null.
            fieldParserBuilder.put("analytics", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonNode node,
                                        @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    com.google.common.base.Preconditions.checkNotNull(fieldName, "fieldName");
                    com.google.common.base.Preconditions.checkNotNull(node, "node");
                    com.google.common.base.Preconditions.checkNotNull(builder, "builder");

                    final JsonNode fieldValueNode = node.get(fieldName);
                    final Analytics value;
                    if (fieldValueNode.isNull()) {
                        value = null;
                    } else {
                        // The nested object is handed whole to the Analytics parser, so its own
                        // field rules and contract errors apply inside it.
                        value = mAnalyticsParser.parse(fieldValueNode);
                    }
                    builder.analytics = value;
                }

                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonParser parser,
                                        @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    com.google.common.base.Preconditions.checkNotNull(fieldName, "fieldName");
                    com.google.common.base.Preconditions.checkNotNull(parser, "parser");
                    com.google.common.base.Preconditions.checkNotNull(builder, "builder");

                    parser.nextToken();
                    final Analytics value;

                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        value = null;
                    } else {
                        // In streaming form the Analytics parser starts on the value token reached
                        // by the nextToken call above.
                        value = mAnalyticsParser.parse(parser);
                    }

                    builder.analytics = value;
                }
            });

            // Plain string field; JSON null becomes a Java null, not an empty string.
            fieldParserBuilder.put("subtext", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonNode node,
                                        @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    com.google.common.base.Preconditions.checkNotNull(fieldName, "fieldName");
                    com.google.common.base.Preconditions.checkNotNull(node, "node");
                    com.google.common.base.Preconditions.checkNotNull(builder, "builder");

                    final JsonNode fieldValueNode = node.get(fieldName);
                    final String value;
                    if (fieldValueNode.isNull()) {
                        value = null;
                    } else {
                        // Reads the node as a string.
                        value = mStringParser.parse(fieldValueNode);
                    }
                    builder.subtext = value;
                }

                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonParser parser,
                                        @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    com.google.common.base.Preconditions.checkNotNull(fieldName, "fieldName");
                    com.google.common.base.Preconditions.checkNotNull(parser, "parser");
                    com.google.common.base.Preconditions.checkNotNull(builder, "builder");

                    parser.nextToken();
                    final String value;

                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        value = null;
                    } else {
                        value = mStringParser.parse(parser);
                    }

                    builder.subtext = value;
                }
            });

            // A list of Action objects. JSON null leaves the builder field null rather than an
            // empty list, so readers must treat null and empty as distinct.
            fieldParserBuilder.put("collectionActionList", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonNode node,
                                        @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    com.google.common.base.Preconditions.checkNotNull(fieldName, "fieldName");
                    com.google.common.base.Preconditions.checkNotNull(node, "node");
                    com.google.common.base.Preconditions.checkNotNull(builder, "builder");

                    final JsonNode fieldValueNode = node.get(fieldName);
                    final ImmutableList<Action> value;
                    if (fieldValueNode.isNull()) {
                        value = null;
                    } else {
                        // Each array element goes through Action.Parser, and the result is
                        // collected into an ImmutableList.
                        value = mActionListParser.parse(fieldValueNode);
                    }
                    builder.collectionActionList = value;
                }

                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonParser parser,
                                        @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    com.google.common.base.Preconditions.checkNotNull(fieldName, "fieldName");
                    com.google.common.base.Preconditions.checkNotNull(parser, "parser");
                    com.google.common.base.Preconditions.checkNotNull(builder, "builder");

                    parser.nextToken();
                    final ImmutableList<Action> value;

                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        value = null;
                    } else {
                        value = mActionListParser.parse(parser);
                    }

                    builder.collectionActionList = value;
                }
            });

            // Read as a single string, whatever structure the attributes may have on the producer
            // side.
            fieldParserBuilder.put("debugAttributes", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonNode node,
                                        @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    com.google.common.base.Preconditions.checkNotNull(fieldName, "fieldName");
                    com.google.common.base.Preconditions.checkNotNull(node, "node");
                    com.google.common.base.Preconditions.checkNotNull(builder, "builder");

                    final JsonNode fieldValueNode = node.get(fieldName);
                    final String value;
                    if (fieldValueNode.isNull()) {
                        value = null;
                    } else {
                        value = mStringParser.parse(fieldValueNode);
                    }
                    // A null here is stored as-is, the same as any other optional string.
                    builder.debugAttributes = value;
                }

                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonParser parser,
                                        @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    com.google.common.base.Preconditions.checkNotNull(fieldName, "fieldName");
                    com.google.common.base.Preconditions.checkNotNull(parser, "parser");
                    com.google.common.base.Preconditions.checkNotNull(builder, "builder");

                    parser.nextToken();
                    final String value;

                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        value = null;
                    } else {
                        value = mStringParser.parse(parser);
                    }

                    builder.debugAttributes = value;
                }
            });

            // Items is parsed as one nested value by its own parser, not element by element here.
            fieldParserBuilder.put("items", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonNode node,
                                        @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    com.google.common.base.Preconditions.checkNotNull(fieldName, "fieldName");
                    com.google.common.base.Preconditions.checkNotNull(node, "node");
                    com.google.common.base.Preconditions.checkNotNull(builder, "builder");

                    final JsonNode fieldValueNode = node.get(fieldName);
                    final Items value;
                    if (fieldValueNode.isNull()) {
                        value = null;
                    } else {
                        value = mItemsParser.parse(fieldValueNode);
                    }
                    // Assigned even when null, so a later "items" entry in the same object would
                    // overwrite an earlier one.
                    builder.items = value;
                }

                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonParser parser,
                                        @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    com.google.common.base.Preconditions.checkNotNull(fieldName, "fieldName");
                    com.google.common.base.Preconditions.checkNotNull(parser, "parser");
                    com.google.common.base.Preconditions.checkNotNull(builder, "builder");

                    parser.nextToken();
                    final Items value;

                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        value = null;
                    } else {
                        value = mItemsParser.parse(parser);
                    }

                    builder.items = value;
                }
            });

            // Map of string keys to Action lists; a JSON null for the whole map stores null, while
            // individual values are left to MapParser and ListParser.
            fieldParserBuilder.put("itemTypeToActionMap", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonNode node,
                                        @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    com.google.common.base.Preconditions.checkNotNull(fieldName, "fieldName");
                    com.google.common.base.Preconditions.checkNotNull(node, "node");
                    com.google.common.base.Preconditions.checkNotNull(builder, "builder");

                    final JsonNode fieldValueNode = node.get(fieldName);
                    final ImmutableMap<String, ImmutableList<Action>> value;
                    if (fieldValueNode.isNull()) {
                        value = null;
                    } else {
                        value = mItemTypeToActionMapParser.parse(fieldValueNode);
                    }
                    builder.itemTypeToActionMap = value;
                }

                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonParser parser,
                                        @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    com.google.common.base.Preconditions.checkNotNull(fieldName, "fieldName");
                    com.google.common.base.Preconditions.checkNotNull(parser, "parser");
                    com.google.common.base.Preconditions.checkNotNull(builder, "builder");

                    parser.nextToken();
                    final ImmutableMap<String, ImmutableList<Action>> value;

                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        value = null;
                    } else {
                        // The map parser starts on the value token reached by the nextToken call
                        // above.
                        value = mItemTypeToActionMapParser.parse(parser);
                    }

                    builder.itemTypeToActionMap = value;
                }
            });

            // Null is accepted here, but type is also checked with throwIfAbsent after the field
            // loop, so a null or missing type is still subject to that required-field check.
            fieldParserBuilder.put("type", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonNode node,
                                        @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    com.google.common.base.Preconditions.checkNotNull(fieldName, "fieldName");
                    com.google.common.base.Preconditions.checkNotNull(node, "node");
                    com.google.common.base.Preconditions.checkNotNull(builder, "builder");

                    final JsonNode fieldValueNode = node.get(fieldName);
                    final CollectionType value;
                    if (fieldValueNode.isNull()) {
                        value = null;
                    } else {
                        // Maps the JSON value to a CollectionType constant through the generic
                        // enum parser.
                        value = mCollectionTypeParser.parse(fieldValueNode);
                    }
                    builder.type = value;
                }

                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonParser parser,
                                        @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    com.google.common.base.Preconditions.checkNotNull(fieldName, "fieldName");
                    com.google.common.base.Preconditions.checkNotNull(parser, "parser");
                    com.google.common.base.Preconditions.checkNotNull(builder, "builder");

                    parser.nextToken();
                    final CollectionType value;

                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        value = null;
                    } else {
                        value = mCollectionTypeParser.parse(parser);
                    }

                    builder.type = value;
                }
            });

            // List of ActionConsequence objects, parsed element by element by the list parser
            // built in the constructor.
            fieldParserBuilder.put("actionConsequences", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonNode node,
                                        @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    com.google.common.base.Preconditions.checkNotNull(fieldName, "fieldName");
                    com.google.common.base.Preconditions.checkNotNull(node, "node");
                    com.google.common.base.Preconditions.checkNotNull(builder, "builder");

                    final JsonNode fieldValueNode = node.get(fieldName);
                    final ImmutableList<ActionConsequence> value;
                    if (fieldValueNode.isNull()) {
                        value = null;
                    } else {
                        value = mActionConsequencesParser.parse(fieldValueNode);
                    }
                    // Null and empty stay distinct here too: JSON null stores null, while [] would
                    // go through the list parser.
                    builder.actionConsequences = value;
                }

                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonParser parser,
                                        @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    com.google.common.base.Preconditions.checkNotNull(fieldName, "fieldName");
                    com.google.common.base.Preconditions.checkNotNull(parser, "parser");
                    com.google.common.base.Preconditions.checkNotNull(builder, "builder");

                    parser.nextToken();
                    final ImmutableList<ActionConsequence> value;

                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        value = null;
                    } else {
                        value = mActionConsequencesParser.parse(parser);
                    }

                    builder.actionConsequences = value;
                }
            });

            // Plain text field, read with the same shared string parser as subtext.
            fieldParserBuilder.put("text", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonNode node,
                                        @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    com.google.common.base.Preconditions.checkNotNull(fieldName, "fieldName");
                    com.google.common.base.Preconditions.checkNotNull(node, "node");
                    com.google.common.base.Preconditions.checkNotNull(builder, "builder");

                    final JsonNode fieldValueNode = node.get(fieldName);
                    final String value;
                    if (fieldValueNode.isNull()) {
                        value = null;
                    } else {
                        value = mStringParser.parse(fieldValueNode);
                    }
                    builder.text = value;
                }

                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonParser parser,
                                        @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    com.google.common.base.Preconditions.checkNotNull(fieldName, "fieldName");
                    com.google.common.base.Preconditions.checkNotNull(parser, "parser");
                    com.google.common.base.Preconditions.checkNotNull(builder, "builder");

                    parser.nextToken();
                    final String value;

                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        value = null;
                    } else {
                        value = mStringParser.parse(parser);
                    }

                    builder.text = value;
                }
            });

            // The map is fixed from here on; adding a field means registering a handler above
            // before this call.
            mFieldParsers = fieldParserBuilder.build();
        }

        /**
         * Parses the specified {@link JsonNode} to create a {@link GridPreview} instance.
         */
        @Override
        @Nonnull
        public GridPreview parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Rejects anything but a JSON object up front, so the field iteration below always
            // walks object members.
            JsonParsingUtils.throwIfNotObject(node, "GridPreview");

            // A fresh builder for each call keeps state from leaking between parses that share
            // this Parser instance.
            final Builder builder = new Builder();

            // Walks the field names in the node; each handler receives the whole node plus the
            // name and fetches its own value.
            for (final Iterator<String> fieldNames = node.getFieldNames(); fieldNames.hasNext(); ) {
                final String fieldName = fieldNames.next();
                final FieldParser fieldParser = mFieldParsers.get(fieldName);
                // Unknown names are ignored; in tree form nothing has to be skipped because the
                // whole tree is already in memory.
                if (fieldParser == null) {
                    // unknown field
                } else {
                    // Only JsonContractException is caught, so one bad field is logged and dropped
                    // while the rest still parse; IOException and JsonParseException still end the
                    // parse.
                    try {
                      fieldParser.parse(fieldName, node, builder);
                    } catch (JsonContractException ex) {
                      DLog.exception(ex, fieldName + " failed to parse when parsing GridPreview so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

        
            // Runs after the loop, so a required field that was missing and one whose handler
            // failed both end up at this check.
            JsonParsingUtils.throwIfAbsent(builder.version, this, "version");
        
            JsonParsingUtils.throwIfAbsent(builder.type, this, "type");

            // Builds from whatever the handlers stored; optional fields never seen keep the
            // builder's defaults.
            return builder.build();
        }

        @Override
        @Nonnull
        public GridPreview parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // Profiling starts before validation so the trace also covers failed parses; the
            // finally block always closes it.
            TraceKey tk = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "GridPreview:Parse");
            try {
                // The caller must already have moved the parser onto the START_OBJECT token of
                // this object; this method does not advance to it.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

                final Builder builder = new Builder();

                

                // Each step reads one token and stops once JsonValidator.isInsideObject rejects
                // it. The loop relies on every handler leaving the parser on the last token of its
                // value, so the next step reaches the next field name.
                for (JsonToken lastToken = parser.nextToken(); JsonValidator.isInsideObject(lastToken); lastToken = parser.nextToken()) {
                    // Value tokens are consumed by the handlers or by the skip below, so only
                    // field names start any work here.
                    if (lastToken == JsonToken.FIELD_NAME) {
                        final String fieldName = parser.getCurrentName();
                        final FieldParser fieldParser = mFieldParsers.get(fieldName);
                        if (fieldParser == null) {
                            // unknown field, skip to next token, skip children and continue
                            parser.nextToken();
                            parser.skipChildren();
                            continue;
                        } else {
                            // Parse a known field
                            try {
                              // Same per-field error policy as the tree form: a contract error is
                              // logged and the next field is tried.
                              fieldParser.parse(fieldName, parser, builder);
                            } catch (JsonContractException ex) {
                              DLog.exception(ex, fieldName + " failed to parse when parsing GridPreview so we may drop this from the response (if field was required). Will try to continue parsing.");
                            }
                        }
                        
                    }
                }

                // The parser's current location is passed so a missing-field error can point at
                // where the object ended in the input.
                JsonParsingUtils.throwIfAbsent(builder.version, this, "version", parser.getCurrentLocation());
                
                JsonParsingUtils.throwIfAbsent(builder.type, this, "type", parser.getCurrentLocation());

                // As in the tree form, fields that were absent or failed keep the builder's
                // defaults.
                return builder.build();
            } finally {
                // Runs on success and on any exception, so every beginTrace is paired with an
                // endTrace.
                Profiler.endTrace(tk);
            }
        }

        /**
         * Each handler implements both overloads for the same field, so the tree and streaming
         * paths fill the same builder field with the same null rules.
         */
        private interface FieldParser {
            void parse(String fieldName, JsonNode node, Builder builder) throws IOException, JsonParseException, JsonContractException;
            void parse(String fieldName, JsonParser parser, Builder builder) throws IOException, JsonParseException, JsonContractException;
        }
    }

    /**
     * The {@link Builder} used to build {@link GridPreview} instances. This is primarily useful for
     * testing.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends Collection.Builder {

        /**
         * Creates a new builder object
         */
        public Builder() {
            // Default constructor
        }

        /**
         * Creates the {@link GridPreview} instance from the specified data.
         */
        @Override
        public GridPreview build() {
            // Each call makes a new GridPreview from the builder's current inherited fields; the
            // Parser uses a new builder for each parse, so a builder is never shared between
            // parses.
            return new GridPreview(this);
        }
    }
}
