/*
 * Turns a JSON object into an immutable VerticalList, either from an already-read JsonNode tree or
 * from a streaming JsonParser read token by token. The Parser builds a table once, at
 * construction, that maps each JSON field name to a FieldParser. Both parse paths walk the
 * object's fields, look each name up in that table, and let the matching FieldParser write the
 * decoded value into one Builder per call. Unknown names are ignored, and a JsonContractException
 * from one field is logged so parsing can continue. After the loop, version and type are checked
 * before Builder.build creates the result. VerticalList adds no state of its own, so equality,
 * hashing and the stored values all come from the Collection base.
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

/**
 * A collection arranged vertically.
 */
public class VerticalList extends Collection {
    /**
     * Passes the builder straight to the Collection constructor. Every value set during parsing
     * lives in inherited Collection.Builder state, because neither this class nor its Builder
     * declares fields.
     */
    protected VerticalList(final Builder builder) {
        super(builder);
    }

    /**
     * Equality is Collection equality, gated on obj being a VerticalList or a subclass of it. An
     * object of some other Collection subclass is rejected here even when Collection.equals alone
     * might accept it.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof VerticalList)) {
            return false;
        }

        final VerticalList other = (VerticalList) obj;
        // Once the type is settled, the result comes wholly from Collection.equals, since
        // VerticalList has no fields of its own to compare.
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Wrapping super.hashCode in Objects.hashCode hashes a one-element array, so the number
        // differs from Collection's own hash. Two VerticalLists that are equal under equals still
        // share the same super hash, and so they also get the same result here.
        return Objects.hashCode(super.hashCode());
    }

    @Override
    public String toString() {
        // No fields are added to the helper, so this prints only the simple class name with empty
        // braces, for example VerticalList{}, and shows none of the inherited Collection values.
        return Objects.toStringHelper(this).toString();
    }

    /**
     * Parses JSON into VerticalList.
     */
    public static class Parser extends JacksonJsonParserBase<VerticalList> {
        /**
         * Sub-parsers are created once in the constructor from the same ObjectMapper. They are
         * then reused by both the tree and the streaming form of the matching FieldParser entries,
         * on every parse call.
         */
        private final Analytics.Parser mAnalyticsParser;
        private final SimpleParsers.StringParser mStringParser;
        private final EnumParser<CollectionType> mCollectionTypeParser;
        private final Items.Parser mItemsParser;
        /**
         * Wraps ActionConsequence.Parser so that the actionConsequences value is read as a JSON
         * array and returned as an ImmutableList.
         */
        private final ListParser<ActionConsequence> mActionConsequencesParser;
        private final ListParser<Action> mActionListParser;
        /**
         * Decodes itemTypeToActionMap. Each JSON key is read as a string and each value as an
         * array of Action objects, giving an ImmutableMap from string to ImmutableList of Action.
         */
        private final MapParser<String, ImmutableList<Action>> mItemTypeToActionMapParser;

        /**
         * Lookup table from JSON field name to the FieldParser that fills the matching builder
         * field. Ten names are registered, and any name not found here is skipped by both parse
         * methods.
         */
        private final ImmutableMap<String, FieldParser> mFieldParsers;


        /**
         * The anonymous FieldParsers below read the sub-parser fields, which are all assigned
         * first. Those FieldParsers only run from parse, after construction has finished.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);

            mAnalyticsParser = new Analytics.Parser(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mCollectionTypeParser = EnumParser.newParser(CollectionType.class);
            mItemsParser = new Items.Parser(objectMapper);
            mActionConsequencesParser = ListParser.newParser(new ActionConsequence.Parser(objectMapper));
            mActionListParser = ListParser.newParser(new Action.Parser(objectMapper));
            // This map parser gets its own Action.Parser for the list values rather than reusing
            // the one inside mActionListParser. Both are built from the same ObjectMapper.
            mItemTypeToActionMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, ListParser.newParser(new Action.Parser(objectMapper)));
            // ImmutableMap.Builder throws at build when a key was put twice. Each field name may
            // therefore be registered only once, or the constructor fails.
            final ImmutableMap.Builder<String, FieldParser> fieldParsersBuilder =
                     ImmutableMap.builder();

            // version is the only entry that refuses a JSON null. The exception it raises is
            // caught and logged by the enclosing parse loop, which leaves version unset for the
            // required-field check after the loop.
            fieldParsersBuilder.put("version", new FieldParser() {
                @Override
                public void parse(@Nonnull final String fieldName,
                                  @Nonnull final JsonNode node,
                                  @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    // In the tree form, node is the whole enclosing object and fieldName is one of
                    // its own keys taken from getFieldNames, so get returns that field's value
                    // node.
                    final JsonNode fieldNode = node.get(fieldName);
                    if (fieldNode.isNull()) {
                        throw new JsonContractException("primitive field version can't be null");
                    }

                    // parsePrimitiveInt reads the value as an int; for example, {"version": 3}
                    // stores 3 in the builder.
                    builder.version = SimpleParsers.parsePrimitiveInt(fieldNode);
                }

                @Override
                public void parse(@Nonnull final String fieldName,
                                  @Nonnull final JsonParser node,
                                  @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    // In the streaming form the parser arrives on the FIELD_NAME token. This
                    // nextToken moves it onto the value, which the null check and the int read
                    // then inspect.
                    node.nextToken();
                    if (node.getCurrentToken() == JsonToken.VALUE_NULL) {
                        throw new JsonContractException("primitive field version can't be null");
                    }

                    builder.version = SimpleParsers.parsePrimitiveInt(node);
                }
            });
            // Unlike version, a JSON null here is stored as a null analytics. Every remaining
            // entry follows the same pattern: null becomes null, and any other value goes to that
            // field's sub-parser.
            fieldParsersBuilder.put("analytics", new FieldParser() {
                @Override
                public void parse(@Nonnull final String fieldName,
                                  @Nonnull final JsonNode node,
                                  @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode fieldNode = node.get(fieldName);
                    final Analytics analytics;
                    if (fieldNode.isNull()) {
                        analytics = null;
                    } else {
                        // A non-null value of the wrong shape makes the sub-parser throw. A
                        // JsonContractException from it travels out to the parse loop and is
                        // logged there, so a bad analytics value drops only this field.
                        analytics = mAnalyticsParser.parse(fieldNode);
                    }
                    builder.analytics = analytics;
                }

                @Override
                public void parse(@Nonnull final String fieldName,
                                  @Nonnull final JsonParser node,
                                  @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    node.nextToken();
                    final Analytics analytics;
                    if (node.getCurrentToken() == JsonToken.VALUE_NULL) {
                        analytics = null;
                    } else {
                        // The sub-parser receives the parser already on the value's first token,
                        // because the nextToken above has consumed the field name.
                        analytics = mAnalyticsParser.parse(node);
                    }
                    builder.analytics = analytics;
                }
            });
            // subtext, debugAttributes and text all share the single StringParser INSTANCE. The
            // same string-decoding rules apply to all three.
            fieldParsersBuilder.put("subtext", new FieldParser() {
                @Override
                public void parse(@Nonnull final String fieldName,
                                  @Nonnull final JsonNode node,
                                  @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode fieldNode = node.get(fieldName);
                    final String subtext;
                    if (fieldNode.isNull()) {
                        subtext = null;
                    } else {
                        subtext = mStringParser.parse(fieldNode);
                    }
                    builder.subtext = subtext;
                }

                @Override
                public void parse(@Nonnull final String fieldName,
                                  @Nonnull final JsonParser node,
                                  @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    node.nextToken();
                    final String subtext;
                    if (node.getCurrentToken() == JsonToken.VALUE_NULL) {
                        subtext = null;
                    } else {
                        subtext = mStringParser.parse(node);
                    }
                    builder.subtext = subtext;
                }
            });
            // collectionActionList is read as an array of Action objects. A JSON null keeps the
            // builder field null, so a null in the payload is recorded as null rather than as a
            // parsed list.
            fieldParsersBuilder.put("collectionActionList", new FieldParser() {
                @Override
                public void parse(@Nonnull final String fieldName,
                                  @Nonnull final JsonNode node,
                                  @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode fieldNode = node.get(fieldName);
                    final ImmutableList<Action> actions;
                    if (fieldNode.isNull()) {
                        actions = null;
                    } else {
                        actions = mActionListParser.parse(fieldNode);
                    }
                    builder.collectionActionList = actions;
                }

                @Override
                public void parse(@Nonnull final String fieldName,
                                  @Nonnull final JsonParser node,
                                  @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    node.nextToken();
                    final ImmutableList<Action> actions;
                    if (node.getCurrentToken() == JsonToken.VALUE_NULL) {
                        actions = null;
                    } else {
                        actions = mActionListParser.parse(node);
                    }
                    builder.collectionActionList = actions;
                }
            });
            // debugAttributes is decoded like any other optional string. Its content is stored as
            // given, with no further interpretation here.
            fieldParsersBuilder.put("debugAttributes", new FieldParser() {
                @Override
                public void parse(@Nonnull final String fieldName,
                                  @Nonnull final JsonNode node,
                                  @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode fieldNode = node.get(fieldName);
                    final String debugAttributes;
                    if (fieldNode.isNull()) {
                        debugAttributes = null;
                    } else {
                        debugAttributes = mStringParser.parse(fieldNode);
                    }
                    builder.debugAttributes = debugAttributes;
                }

                @Override
                public void parse(@Nonnull final String fieldName,
                                  @Nonnull final JsonParser node,
                                  @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    node.nextToken();
                    final String debugAttributes;
                    if (node.getCurrentToken() == JsonToken.VALUE_NULL) {
                        debugAttributes = null;
                    } else {
                        debugAttributes = mStringParser.parse(node);
                    }
                    builder.debugAttributes = debugAttributes;
                }
            });
            // items hands the entire value, nested content included, to Items.Parser. A null items
            // value stays null in the builder.
            fieldParsersBuilder.put("items", new FieldParser() {
                @Override
                public void parse(@Nonnull final String fieldName,
                                  @Nonnull final JsonNode node,
                                  @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode fieldNode = node.get(fieldName);
                    final Items items;
                    if (fieldNode.isNull()) {
                        items = null;
                    } else {
                        items = mItemsParser.parse(fieldNode);
                    }
                    builder.items = items;
                }

                @Override
                public void parse(@Nonnull final String fieldName,
                                  @Nonnull final JsonParser node,
                                  @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    node.nextToken();
                    final Items items;
                    if (node.getCurrentToken() == JsonToken.VALUE_NULL) {
                        items = null;
                    } else {
                        items = mItemsParser.parse(node);
                    }
                    builder.items = items;
                }
            });
            // Example: {"itemTypeToActionMap": {"movie": [ {...}, {...} ]}} yields a map with the
            // key "movie" mapped to a two-element list of Action values.
            fieldParsersBuilder.put("itemTypeToActionMap", new FieldParser() {
                @Override
                public void parse(@Nonnull final String fieldName,
                                  @Nonnull final JsonNode node,
                                  @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode fieldNode = node.get(fieldName);
                    final ImmutableMap<String, ImmutableList<Action>> itemTypeToActionMap;
                    if (fieldNode.isNull()) {
                        itemTypeToActionMap = null;
                    } else {
                        itemTypeToActionMap = mItemTypeToActionMapParser.parse(fieldNode);
                    }
                    builder.itemTypeToActionMap = itemTypeToActionMap;
                }

                @Override
                public void parse(@Nonnull final String fieldName,
                                  @Nonnull final JsonParser node,
                                  @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    node.nextToken();
                    final ImmutableMap<String, ImmutableList<Action>> itemTypeToActionMap;
                    if (node.getCurrentToken() == JsonToken.VALUE_NULL) {
                        itemTypeToActionMap = null;
                    } else {
                        itemTypeToActionMap = mItemTypeToActionMapParser.parse(node);
                    }
                    builder.itemTypeToActionMap = itemTypeToActionMap;
                }
            });
            // type is decoded through the EnumParser for CollectionType. A JSON null leaves type
            // null, which the required-field check on type after the loop then meets.
            fieldParsersBuilder.put("type", new FieldParser() {
                @Override
                public void parse(@Nonnull final String fieldName,
                                  @Nonnull final JsonNode node,
                                  @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode fieldNode = node.get(fieldName);
                    final CollectionType type;
                    if (fieldNode.isNull()) {
                        type = null;
                    } else {
                        type = mCollectionTypeParser.parse(fieldNode);
                    }
                    builder.type = type;
                }

                @Override
                public void parse(@Nonnull final String fieldName,
                                  @Nonnull final JsonParser node,
                                  @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    node.nextToken();
                    final CollectionType type;
                    if (node.getCurrentToken() == JsonToken.VALUE_NULL) {
                        type = null;
                    } else {
                        // A value that EnumParser cannot map to a CollectionType constant raises
                        // an error from the enum parser. If that error is a JsonContractException,
                        // the loop logs it and type stays unset.
                        type = mCollectionTypeParser.parse(node);
                    }
                    builder.type = type;
                }
            });
            // actionConsequences is read as an array of ActionConsequence objects, using the list
            // parser built in the constructor.
            fieldParsersBuilder.put("actionConsequences", new FieldParser() {
                @Override
                public void parse(@Nonnull final String fieldName,
                                  @Nonnull final JsonNode node,
                                  @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode fieldNode = node.get(fieldName);
                    final ImmutableList<ActionConsequence> actionConsequences;
                    if (fieldNode.isNull()) {
                        actionConsequences = null;
                    } else {
                        actionConsequences = mActionConsequencesParser.parse(fieldNode);
                    }
                    builder.actionConsequences = actionConsequences;
                }

                @Override
                public void parse(@Nonnull final String fieldName,
                                  @Nonnull final JsonParser node,
                                  @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    node.nextToken();
                    final ImmutableList<ActionConsequence> actionConsequences;
                    if (node.getCurrentToken() == JsonToken.VALUE_NULL) {
                        actionConsequences = null;
                    } else {
                        actionConsequences = mActionConsequencesParser.parse(node);
                    }
                    builder.actionConsequences = actionConsequences;
                }
            });
            // text is the last registered field. Like subtext, it accepts null or a string.
            fieldParsersBuilder.put("text", new FieldParser() {
                @Override
                public void parse(@Nonnull final String fieldName,
                                  @Nonnull final JsonNode node,
                                  @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode fieldNode = node.get(fieldName);
                    final String text;
                    if (fieldNode.isNull()) {
                        text = null;
                    } else {
                        text = mStringParser.parse(fieldNode);
                    }
                    builder.text = text;
                }

                @Override
                public void parse(@Nonnull final String fieldName,
                                  @Nonnull final JsonParser node,
                                  @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    node.nextToken();
                    final String text;
                    if (node.getCurrentToken() == JsonToken.VALUE_NULL) {
                        text = null;
                    } else {
                        text = mStringParser.parse(node);
                    }
                    builder.text = text;
                }
            });
            // The table is built once and never changed afterwards, so every parse call on this
            // Parser sees the same ten entries.
            mFieldParsers = fieldParsersBuilder.build();
        }

        @Override
        public @Nonnull VerticalList parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Rejects non-object input before any field is read; for example, an array node fails
            // here and is reported with the VerticalList label.
            JsonParsingUtils.throwIfNotObject(node, "VerticalList");

            // A fresh Builder per call keeps separate parses from sharing state. The Builder is
            // NotThreadSafe but is used only inside this call.
            final Builder builder = new Builder();
            // Fields are visited in the object's own order. A name that appears more than once in
            // the input is seen as whatever single value the tree holds for it.
            final Iterator<String> fieldNameIterator = node.getFieldNames();
            while (fieldNameIterator.hasNext()) {
                final String fieldName = fieldNameIterator.next();
                final FieldParser fieldParser = mFieldParsers.get(fieldName);
                // Names with no registered FieldParser are ignored without any log, so extra
                // fields in the payload never fail the parse.
                if (fieldParser == null) {
                    continue;
                }

                // Only JsonContractException is caught, per field, so one malformed field is
                // logged and the rest are still read. An IOException is not caught and ends the
                // whole parse.
                try {
                    fieldParser.parse(fieldName, node, builder);
                } catch (final JsonContractException e) {
                    DLog.exception(e, fieldName + " failed to parse when parsing VerticalList so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Both required checks run only after every field has been tried. A version or type
            // whose FieldParser failed, and so stayed unset, is reported here instead of being
            // lost in the log.
            JsonParsingUtils.throwIfAbsent(builder.version, this, "version");
            JsonParsingUtils.throwIfAbsent(builder.type, this, "type");
            // By this point every recognized field has been assigned, either with a value or with
            // null. build then copies the builder into the VerticalList.
            return builder.build();
        }

        @Override
        public @Nonnull VerticalList parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // The trace covers the whole streaming parse. endTrace sits in the finally block, so
            // the trace is closed whether parse returns or throws.
            final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "VerticalList:Parse");
            try {
                // Precondition: the caller must have the parser positioned on the START_OBJECT of
                // this VerticalList, otherwise checkEqual fails before any field is read.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

                final Builder builder = new Builder();
                // For an empty object {}, no field is ever set, so the version check after the
                // loop is reached with version unset.
                JsonToken currentToken = parser.nextToken(); // Consume the START_OBJECT
                while (JsonValidator.isInsideObject(currentToken)) {
                    // Only FIELD_NAME tokens start work. Each FieldParser, or the skip branch, is
                    // expected to leave the parser on the last token of its value, so the
                    // nextToken at the bottom lands on the next FIELD_NAME or on the closing
                    // END_OBJECT.
                    if (currentToken == JsonToken.FIELD_NAME) {
                        final String fieldName = parser.getCurrentName();
                        final FieldParser fieldParser = mFieldParsers.get(fieldName);

                        if (fieldParser == null) {
                            // Field not recognized, skip its value.
                            parser.nextToken();
                            // skipChildren jumps to the matching end token when the value is an
                            // object or an array, and does nothing for a scalar. For example,
                            // "extra": {"a": [1, 2]} is passed over in one call.
                            parser.skipChildren();
                        } else {
                            // This matches the tree path: a JsonContractException from one field
                            // is logged and the loop moves on to the next token.
                            try {
                                fieldParser.parse(fieldName, parser, builder);
                            } catch (final JsonContractException e) {
                                DLog.exception(e, fieldName + " failed to parse when parsing VerticalList so we may drop this from the response (if field was required). Will try to continue parsing.");
                            }
                        }
                    }
                    // Advancing here, after the value has been consumed, is what moves the loop
                    // from one field to the next.
                    currentToken = parser.nextToken();
                }

                // Passing the current location lets a missing required field be reported with its
                // position in the stream, which is the token that ended the loop.
                JsonParsingUtils.throwIfAbsent(builder.version, this, "version", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.type, this, "type", parser.getCurrentLocation());
                return builder.build();
            } finally {
                Profiler.endTrace(traceKey);
            }
        }

        /**
         * Interface for parsing a field.
         */
        private interface FieldParser {
            /**
             * Tree form. node is the enclosing object, and the implementation looks up fieldName
             * in it to find the value.
             */
            void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException;
            /**
             * Streaming form. node is a JsonParser on the FIELD_NAME token, and the implementation
             * must advance to the value itself and leave the parser on that value's last token.
             */
            void parse(@Nonnull String fieldName, @Nonnull JsonParser node, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException;
        }
    }

    /**
     * Builder class for VerticalList.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder extends Collection.Builder {

        /**
         * Adds no fields to Collection.Builder. build only wraps the builder's inherited state in
         * a new VerticalList, and both parse paths call it after the required-field checks.
         */
        @Override
        public VerticalList build() {
            return new VerticalList(this);
        }
    }
}
