/*
 * Turns a JSON object into an immutable HeroCarousel, either from an already-read tree (JsonNode)
 * or by streaming tokens from a JsonParser. The Parser builds its sub-parsers once and keeps a map
 * from JSON field name to a FieldParser. Each FieldParser reads one field and writes it onto a
 * HeroCarousel.Builder that the top-level parse call creates and shares across all fields. Both
 * top-level parse methods walk the object's fields, send known names through that map, and log and
 * move past any field that breaks the JSON contract. After the walk they require version and type
 * to be present, then call build. HeroCarousel itself adds no state to Collection, and its
 * equality and hashing are left to the superclass.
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
 * Declares no fields of its own; every value comes from the builder passed up through the
 * Collection constructor.
 */
public class HeroCarousel extends Collection {

    /**
     * Private, so inside this file an instance is only made through Builder.build.
     */
    private HeroCarousel(Builder builder) {
        super(builder);
    }

    /**
     * Returns true at once for the same reference, and rejects anything that is not a
     * HeroCarousel. Everything else is compared by Collection.equals, so from this side a plain
     * Collection holding the same values is not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof HeroCarousel)) {
            return false;
        }
        HeroCarousel other = (HeroCarousel)o;
        return super.equals(o);
    }

    /**
     * Objects.hashCode with one argument hashes a one-element array, which gives 31 plus the
     * superclass hash. For example, a superclass hash of 10 becomes 41. Objects that are equal
     * here share a superclass hash and so still share this hash.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode());
    }

    /**
     * No fields are added to the helper, so the result is just the simple class name with empty
     * braces, "HeroCarousel{}".
     */
    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .toString();
    }

    /**
     * Overrides only build. The fields it carries (version, type, items and the rest) come from
     * Collection.Builder, and the field parsers below write them directly. Each top-level parse
     * call makes its own instance, so a builder is never shared between calls.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends Collection.Builder {

        /**
         * Does no checks of its own. The Parser checks for version and type before it calls this
         * method.
         */
        @Override
        public HeroCarousel build() {
            return new HeroCarousel(this);
        }
    }

    /**
     * Keeps its sub-parsers and field map in final fields set up once in the constructor, so one
     * Parser is reused for every parse call.
     */
    public static class Parser extends JacksonJsonParserBase<HeroCarousel> {

        private final Analytics.Parser mAnalyticsParser;
        private final SimpleParsers.StringParser mStringParser;
        private final EnumParser<CollectionType> mCollectionTypeParser;
        private final Items.Parser mItemsParser;
        /**
         * Parses a JSON array whose elements are each read by an ActionConsequence.Parser into an
         * ImmutableList.
         */
        private final ListParser<ActionConsequence> mActionConsequencesParser;
        private final ListParser<Action> mActionListParser;
        /**
         * Keys are read as strings, and each value is a list of Action read by its own ListParser.
         * That ListParser is a separate instance from mActionListParser.
         */
        private final MapParser<String,ImmutableList<Action>> mItemTypeToActionMapParser;

        /**
         * Keys are the exact JSON field names handled. A name missing from this map is ignored by
         * the tree parse and skipped over by the stream parse.
         */
        private final ImmutableMap<String, FieldParser> mFieldParsers;

        /**
         * Every nested parser is created from the same ObjectMapper passed in here. The field map
         * is built and frozen before the constructor returns, so later parse calls only do
         * lookups.
         */
        public Parser(@Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
            mAnalyticsParser = new Analytics.Parser(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mCollectionTypeParser = EnumParser.newParser(CollectionType.class);
            mItemsParser = new Items.Parser(objectMapper);
            mActionConsequencesParser = ListParser.newParser(new ActionConsequence.Parser(objectMapper));
            mActionListParser = ListParser.newParser(new Action.Parser(objectMapper));
            mItemTypeToActionMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, ListParser.newParser(new Action.Parser(objectMapper)));

            // ImmutableMap.Builder fails at build time on a repeated key, so each field name can
            // be registered only once.
            ImmutableMap.Builder<String, FieldParser> fieldParserBuilder = new ImmutableMap.Builder<>();
            // The only field that rejects JSON null. A null value throws JsonContractException,
            // which the top-level loop catches and logs. That leaves builder.version unchanged for
            // the later throwIfAbsent check.
            fieldParserBuilder.put("version", new FieldParser() {
                @Override
                public final void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull HeroCarousel.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    // In the tree parse, fieldName comes from this node's own field names, so get
                    // finds a node here. A JSON null arrives as a null node, not a Java null.
                    JsonNode fieldNode = node.get(fieldName);
                    final int version;
                    if (fieldNode.isNull()) {
                        throw new JsonContractException("primitive field version can't be null");
                    } else {
                        version = SimpleParsers.parsePrimitiveInt(fieldNode);
                    }
                    builder.version = version;
                }

                @Override
                public final void parse(@Nonnull String fieldName, @Nonnull JsonParser parser, @Nonnull HeroCarousel.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    // When this method is entered the parser is on the FIELD_NAME token. Stepping
                    // once puts it on the value, so the null check and the value parser see the
                    // value and not the name.
                    parser.nextToken();
                    final int version;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        throw new JsonContractException("primitive field version can't be null");
                    } else {
                        version = SimpleParsers.parsePrimitiveInt(parser);
                    }
                    builder.version = version;
                }
            });

            // Unlike version, a JSON null is allowed here and stored as null on the builder.
            fieldParserBuilder.put("analytics", new FieldParser() {
                @Override
                public final void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull HeroCarousel.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    JsonNode fieldNode = node.get(fieldName);
                    final Analytics analytics;
                    if (fieldNode.isNull()) {
                        analytics = null;
                    } else {
                        analytics = mAnalyticsParser.parse(fieldNode);
                    }
                    builder.analytics = analytics;
                }

                @Override
                public final void parse(@Nonnull String fieldName, @Nonnull JsonParser parser, @Nonnull HeroCarousel.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    // Same step from the field name to its value as in the version parser. Every
                    // streaming field parser in this map starts this way.
                    parser.nextToken();
                    final Analytics analytics;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        analytics = null;
                    } else {
                        analytics = mAnalyticsParser.parse(parser);
                    }
                    builder.analytics = analytics;
                }
            });

            // Uses the shared StringParser.INSTANCE. The same parser also serves debugAttributes
            // and text.
            fieldParserBuilder.put("subtext", new FieldParser() {
                @Override
                public final void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull HeroCarousel.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    JsonNode fieldNode = node.get(fieldName);
                    final String subtext;
                    if (fieldNode.isNull()) {
                        subtext = null;
                    } else {
                        subtext = mStringParser.parse(fieldNode);
                    }
                    builder.subtext = subtext;
                }

                @Override
                public final void parse(@Nonnull String fieldName, @Nonnull JsonParser parser, @Nonnull HeroCarousel.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    final String subtext;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        subtext = null;
                    } else {
                        subtext = mStringParser.parse(parser);
                    }
                    builder.subtext = subtext;
                }
            });

            // A JSON null gives a null list, not an empty one, so later code must handle both null
            // and an empty list.
            fieldParserBuilder.put("collectionActionList", new FieldParser() {
                @Override
                public final void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull HeroCarousel.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    JsonNode fieldNode = node.get(fieldName);
                    final ImmutableList<Action> collectionActionList;
                    if (fieldNode.isNull()) {
                        collectionActionList = null;
                    } else {
                        // Each element of the JSON array is handed to the Action.Parser that
                        // mActionListParser wraps.
                        collectionActionList = mActionListParser.parse(fieldNode);
                    }
                    builder.collectionActionList = collectionActionList;
                }

                @Override
                public final void parse(@Nonnull String fieldName, @Nonnull JsonParser parser, @Nonnull HeroCarousel.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    final ImmutableList<Action> collectionActionList;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        collectionActionList = null;
                    } else {
                        collectionActionList = mActionListParser.parse(parser);
                    }
                    builder.collectionActionList = collectionActionList;
                }
            });

            // Kept as one string read by the string parser. It is not broken into separate
            // attributes here.
            fieldParserBuilder.put("debugAttributes", new FieldParser() {
                @Override
                public final void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull HeroCarousel.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    JsonNode fieldNode = node.get(fieldName);
                    final String debugAttributes;
                    if (fieldNode.isNull()) {
                        debugAttributes = null;
                    } else {
                        debugAttributes = mStringParser.parse(fieldNode);
                    }
                    builder.debugAttributes = debugAttributes;
                }

                @Override
                public final void parse(@Nonnull String fieldName, @Nonnull JsonParser parser, @Nonnull HeroCarousel.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    final String debugAttributes;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        debugAttributes = null;
                    } else {
                        debugAttributes = mStringParser.parse(parser);
                    }
                    builder.debugAttributes = debugAttributes;
                }
            });

            // The whole nested value is delegated to Items.Parser, which decides how its own
            // content is read.
            fieldParserBuilder.put("items", new FieldParser() {
                @Override
                public final void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull HeroCarousel.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    JsonNode fieldNode = node.get(fieldName);
                    final Items items;
                    if (fieldNode.isNull()) {
                        items = null;
                    } else {
                        items = mItemsParser.parse(fieldNode);
                    }
                    builder.items = items;
                }

                @Override
                public final void parse(@Nonnull String fieldName, @Nonnull JsonParser parser, @Nonnull HeroCarousel.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    final Items items;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        items = null;
                    } else {
                        items = mItemsParser.parse(parser);
                    }
                    builder.items = items;
                }
            });

            // Read as an object whose values are arrays. For example, {"movie":[a,b]} gives one
            // key "movie" mapped to a two-element list of Action.
            fieldParserBuilder.put("itemTypeToActionMap", new FieldParser() {
                @Override
                public final void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull HeroCarousel.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    JsonNode fieldNode = node.get(fieldName);
                    final ImmutableMap<String,ImmutableList<Action>> itemTypeToActionMap;
                    if (fieldNode.isNull()) {
                        itemTypeToActionMap = null;
                    } else {
                        itemTypeToActionMap = mItemTypeToActionMapParser.parse(fieldNode);
                    }
                    builder.itemTypeToActionMap = itemTypeToActionMap;
                }

                @Override
                public final void parse(@Nonnull String fieldName, @Nonnull JsonParser parser, @Nonnull HeroCarousel.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    final ImmutableMap<String,ImmutableList<Action>> itemTypeToActionMap;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        itemTypeToActionMap = null;
                    } else {
                        itemTypeToActionMap = mItemTypeToActionMapParser.parse(parser);
                    }
                    builder.itemTypeToActionMap = itemTypeToActionMap;
                }
            });

            // JSON null is accepted here and sets builder.type to null. The object as a whole
            // still fails afterwards, because type is checked by throwIfAbsent once all fields are
            // read. For example, {"version":1,"type":null} passes this parser but not that check.
            fieldParserBuilder.put("type", new FieldParser() {
                @Override
                public final void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull HeroCarousel.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    JsonNode fieldNode = node.get(fieldName);
                    final CollectionType type;
                    if (fieldNode.isNull()) {
                        type = null;
                    } else {
                        // The value is matched against CollectionType by the EnumParser built from
                        // that enum class in the constructor.
                        type = mCollectionTypeParser.parse(fieldNode);
                    }
                    builder.type = type;
                }

                @Override
                public final void parse(@Nonnull String fieldName, @Nonnull JsonParser parser, @Nonnull HeroCarousel.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    final CollectionType type;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        type = null;
                    } else {
                        type = mCollectionTypeParser.parse(parser);
                    }
                    builder.type = type;
                }
            });

            // Null is kept as null, and any other value goes element by element through
            // ActionConsequence.Parser.
            fieldParserBuilder.put("actionConsequences", new FieldParser() {
                @Override
                public final void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull HeroCarousel.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    JsonNode fieldNode = node.get(fieldName);
                    final ImmutableList<ActionConsequence> actionConsequences;
                    if (fieldNode.isNull()) {
                        actionConsequences = null;
                    } else {
                        actionConsequences = mActionConsequencesParser.parse(fieldNode);
                    }
                    builder.actionConsequences = actionConsequences;
                }

                @Override
                public final void parse(@Nonnull String fieldName, @Nonnull JsonParser parser, @Nonnull HeroCarousel.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    final ImmutableList<ActionConsequence> actionConsequences;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        actionConsequences = null;
                    } else {
                        actionConsequences = mActionConsequencesParser.parse(parser);
                    }
                    builder.actionConsequences = actionConsequences;
                }
            });

            // Same nullable-string pattern as subtext and debugAttributes.
            fieldParserBuilder.put("text", new FieldParser() {
                @Override
                public final void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull HeroCarousel.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    JsonNode fieldNode = node.get(fieldName);
                    final String text;
                    if (fieldNode.isNull()) {
                        text = null;
                    } else {
                        text = mStringParser.parse(fieldNode);
                    }
                    builder.text = text;
                }

                @Override
                public final void parse(@Nonnull String fieldName, @Nonnull JsonParser parser, @Nonnull HeroCarousel.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    final String text;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        text = null;
                    } else {
                        text = mStringParser.parse(parser);
                    }
                    builder.text = text;
                }
            });

            // Frozen here, so the dispatch table cannot change after construction.
            mFieldParsers = fieldParserBuilder.build();
        }

        /**
         * Visits fields in the node's own order. Names with no FieldParser need no skipping,
         * because the tree is already fully read. A field that fails its contract is logged and
         * left unset, so a bad optional field drops out instead of failing the whole object.
         */
        @Override
        @Nonnull
        public HeroCarousel parse(@Nonnull JsonNode node) throws IOException, JsonContractException {
            // Checked before a builder is made, so a non-object value stops here and no field
            // parser runs.
            JsonParsingUtils.throwIfNotObject(node, "HeroCarousel");
            HeroCarousel.Builder builder = new HeroCarousel.Builder();
            Iterator<String> fieldNameIter = node.getFieldNames();
            while (fieldNameIter.hasNext()) {
                String fieldName = fieldNameIter.next();
                FieldParser fieldParser = mFieldParsers.get(fieldName);
                if (fieldParser != null) {
                    try {
                        fieldParser.parse(fieldName, node, builder);
                    } catch (JsonContractException e) {
                        // Only JsonContractException is caught. An IOException from a field parser
                        // still leaves this method and stops the parse.
                        DLog.exception(e, fieldName + " failed to parse when parsing HeroCarousel so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // These checks run after the loop, so they catch a required field that was missing and
            // one whose own parser failed and was logged. Version is checked before type.
            JsonParsingUtils.throwIfAbsent(builder.version, this, "version");
            JsonParsingUtils.throwIfAbsent(builder.type, this, "type");
            return builder.build();
        }

        /**
         * Streaming counterpart of the tree parse, with the same field handling and required-field
         * checks. It reads tokens one at a time instead of working on a finished tree.
         */
        @Override
        @Nonnull
        public HeroCarousel parse(@Nonnull JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // The trace begun here is ended in the finally block, so it is closed even when
            // validation or a field parser throws.
            final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "HeroCarousel:Parse");
            try {
                // Precondition: the caller has already moved the parser onto this object's
                // START_OBJECT token. The method does not step onto it itself.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
                HeroCarousel.Builder builder = new HeroCarousel.Builder();
                // Each loop step reads the token after the value just handled. The loop ends once
                // JsonValidator.isInsideObject says that token is outside this object.
                for (JsonToken nextToken = parser.nextToken(); JsonValidator.isInsideObject(nextToken); nextToken = parser.nextToken()) {
                    // A FieldParser leaves the parser on the last token of its value, so the next
                    // step lands on the following FIELD_NAME or on the token that closes the
                    // object.
                    if (nextToken == JsonToken.FIELD_NAME) {
                        String fieldName = parser.getCurrentName();
                        FieldParser fieldParser = mFieldParsers.get(fieldName);
                        if (fieldParser != null) {
                            try {
                                fieldParser.parse(fieldName, parser, builder);
                            } catch (JsonContractException e) {
                                // Same log-and-continue handling as the tree parse. Whether the
                                // field gets a value is settled only by the required checks after
                                // the loop.
                                DLog.exception(e, fieldName + " failed to parse when parsing HeroCarousel so we may drop this from the response (if field was required). Will try to continue parsing.");
                            }
                        } else {
                            // An unknown field's value must still be consumed, or its tokens would
                            // be read as this object's next fields.
                            parser.nextToken(); // move to the value
                            // Jumps past a whole nested object or array. For a scalar value it
                            // does nothing, since moving onto the value already passed it. For
                            // example, in {"extra":{"type":"X"},"version":1} this stops the inner
                            // "type" from being sent to the type parser.
                            parser.skipChildren();
                        }
                    }
                }
                // The parser's current location is passed so a failed check can point to where in
                // the stream the object ended.
                JsonParsingUtils.throwIfAbsent(builder.version, this, "version", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.type, this, "type", parser.getCurrentLocation());
                return builder.build();
            } finally {
                Profiler.endTrace(traceKey);
            }
        }

        /**
         * Has one method per input form, matching the two top-level parse methods. The tree form
         * looks the field up by name in the parent node. The stream form expects the parser to sit
         * on that field's FIELD_NAME token.
         */
        private interface FieldParser {
            void parse(final String fieldName, @Nonnull final JsonNode node, @Nonnull final HeroCarousel.Builder builder) throws IOException, JsonParseException, JsonContractException;
            void parse(final String fieldName, @Nonnull final JsonParser parser, @Nonnull final HeroCarousel.Builder builder) throws IOException, JsonParseException, JsonContractException;
        }
    }
}
