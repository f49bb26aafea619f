/*
 * Defines Tile, a Collection subtype that adds no state of its own, plus a builder and a JSON
 * parser that produces it. The parser keeps a table from JSON field name to a FieldParser; each
 * entry reads one field's value, turns JSON null into a null builder value (version instead
 * rejects null), and writes the result onto the one Tile.Builder shared across that parse. There
 * are two entry points. One walks an already-read JsonNode tree; the other streams tokens from a
 * JsonParser that must sit on the object's opening brace. Both log and carry on past a field whose
 * contract check fails, then check version and type with throwIfAbsent before building.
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
 * Tile declares no fields, so equality, hashing and every stored value come from Collection and
 * the values Collection.Builder holds.
 */
public class Tile extends Collection
{
    /**
     * Private, so Builder.build is the only way to create a Tile; all values arrive through the
     * builder handed up to Collection.
     */
    private Tile(@Nonnull final Tile.Builder builder)
    {
        super(builder);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object obj)
    {
        // Identity shortcut: an object always equals itself without the superclass comparison
        // running.
        if (obj == this)
        {
            return true;
        }

        // instanceof is false for null and for any object that is not a Tile, including a plain
        // Collection, so those return false here.
        if (!(obj instanceof Tile))
        {
            return false;
        }

        final Tile Tile;
        Tile = (Tile) obj;

        // With no fields of its own, the result rests entirely on Collection's comparison of the
        // inherited values.
        return super.equals(obj) && true;
    }

    @Override
    public int hashCode()
    {
        // Wrapping the superclass hash keeps Tiles that Collection considers equal on the same
        // hash; Guava passes the single value to Arrays.hashCode, so a superclass hash of 7
        // becomes 31 * 1 + 7 = 38.
        return Objects.hashCode(super.hashCode());
    }

    @Override
    @Nonnull
    public String toString()
    {
        // No values are added to the helper, so the output is only the simple class name with
        // empty braces, "Tile{}", whatever the inherited fields hold.
        return Objects.toStringHelper(this).toString();
    }

    /**
     * Only the field parsers below write to the inherited builder fields, and they assign them
     * directly; one builder is filled by one parse call at a time.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends Collection.Builder
    {
        @Override
        @Nonnull
        public Tile build()
        {
            // Each call creates a new Tile from whatever the builder holds at that moment, so a
            // builder can produce several Tiles.
            return new Tile(this);
        }
    }

    /**
     * Converts JSON into Tile through a table of per-field readers; a parser instance keeps no
     * per-parse state, because each parse call creates its own builder.
     */
    public static class Parser extends JacksonJsonParserBase<Tile>
    {
        /**
         * Sub-parsers are created once in the constructor and reused by every field reader and on
         * every parse call.
         */
        private final Analytics.Parser mAnalyticsParser;
        private final SimpleParsers.StringParser mStringParser;
        private final EnumParser<CollectionType> mCollectionTypeParser;
        private final Items.Parser mItemsParser;
        private final ListParser<ActionConsequence> mActionConsequencesParser;
        private final ListParser<Action> mActionListParser;
        /**
         * Reads a JSON object whose keys are strings and whose values are arrays of Action
         * objects.
         */
        private final MapParser<String, ImmutableList<Action>> mItemTypeToActionMapParser;
        /**
         * Immutable lookup from JSON field name to its reader; names not in the table are ignored
         * by the tree parse and skipped by the streaming parse.
         */
        private final ImmutableMap<String, FieldParser> mFieldParsers;

        /**
         * The mapper goes to the base class and to each nested parser that takes one, so every
         * level of the object uses the same mapper.
         */
        public Parser(@Nonnull final ObjectMapper mapper)
        {
            super(mapper);

            mAnalyticsParser = new Analytics.Parser(mapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mCollectionTypeParser = EnumParser.newParser(CollectionType.class);
            mItemsParser = new Items.Parser(mapper);
            mActionConsequencesParser = ListParser.newParser(new ActionConsequence.Parser(mapper));
            mActionListParser = ListParser.newParser(new Action.Parser(mapper));
            // This map parser builds its own Action list parser instead of reusing
            // mActionListParser, so two separate Action.Parser instances exist.
            mItemTypeToActionMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE,
                    ListParser.<Action>newParser(new Action.Parser(mapper)));

            // Each put below registers one readable field; a field left out here is never read,
            // even when the JSON carries it.
            final ImmutableMap.Builder<String, FieldParser> builder = ImmutableMap.builder();

            // version is a required primitive int: unlike the other fields, a JSON null is a
            // contract error, not a null value.
            builder.put("version", new FieldParser()
            {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Tile.Builder builder)
                        throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    // In the tree parse, fieldName comes from this node's own field names, so the
                    // child lookup finds a node for it.
                    final JsonNode versionNode = node.get(fieldName);

                    // The JsonContractException thrown here is caught by the tree parse loop and
                    // logged; version is then left unchanged on the builder.
                    if (versionNode.isNull())
                    {
                        throw new JsonContractException("primitive field version can't be null");
                    }

                    // Only a non-null node reaches the int conversion, because null was turned
                    // away just above.
                    final int version = SimpleParsers.parsePrimitiveInt(versionNode);

                    builder.version = version;
                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser,
                        @Nonnull final Tile.Builder builder)
                        throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    // Moves from the FIELD_NAME token onto the value; every streaming reader
                    // starts this way, so the caller must leave the parser on the field name.
                    parser.nextToken();

                    // Same null rule as the tree form, tested against the current token instead of
                    // a node.
                    if (parser.getCurrentToken() ==  JsonToken.VALUE_NULL)
                    {
                        throw new JsonContractException("primitive field version can't be null");
                    }

                    // Reads the int from the value token the parser now sits on.
                    final int version = SimpleParsers.parsePrimitiveInt(parser);

                    builder.version = version;
                }
            });

            // analytics is optional: JSON null stores null on the builder, and any other value
            // goes to Analytics.Parser.
            builder.put("analytics", new FieldParser()
            {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Tile.Builder builder)
                        throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode analyticsNode = node.get(fieldName);
                    final Analytics analytics;

                    if (analyticsNode.isNull())
                    {
                        analytics = null;
                    }
                    else
                    {
                        // The whole nested node is handed to Analytics.Parser, which decides what
                        // an Analytics object needs.
                        analytics = mAnalyticsParser.parse(analyticsNode);
                    }

                    builder.analytics = analytics;
                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser,
                        @Nonnull final Tile.Builder builder)
                        throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    // Advances onto the value so the null test and Analytics.Parser both see its
                    // first token, which is START_OBJECT for an object value.
                    parser.nextToken();

                    final Analytics analytics;

                    if (parser.getCurrentToken() ==  JsonToken.VALUE_NULL)
                    {
                        analytics = null;
                    }
                    else
                    {
                        analytics = mAnalyticsParser.parse(parser);
                    }

                    builder.analytics = analytics;
                }
            });

            // subtext is an optional string; JSON null maps to a null subtext.
            builder.put("subtext", new FieldParser()
            {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Tile.Builder builder)
                        throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode subtextNode = node.get(fieldName);
                    final String subtext;

                    if (subtextNode.isNull())
                    {
                        subtext = null;
                    }
                    else
                    {
                        // Only non-null nodes reach the string parser, so a null value never goes
                        // through its rules.
                        subtext = mStringParser.parse(subtextNode);
                    }

                    builder.subtext = subtext;
                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser,
                        @Nonnull final Tile.Builder builder)
                        throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    parser.nextToken();

                    final String subtext;

                    if (parser.getCurrentToken() ==  JsonToken.VALUE_NULL)
                    {
                        subtext = null;
                    }
                    else
                    {
                        subtext = mStringParser.parse(parser);
                    }

                    builder.subtext = subtext;
                }
            });

            // collectionActionList is an optional array of Action objects, parsed element by
            // element through Action.Parser.
            builder.put("collectionActionList", new FieldParser()
            {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Tile.Builder builder)
                        throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode collectionActionListNode = node.get(fieldName);
                    final ImmutableList<Action> collectionActionList;

                    if (collectionActionListNode.isNull())
                    {
                        collectionActionList = null;
                    }
                    else
                    {
                        // The returned ImmutableList is stored as the builder's list; a JSON null
                        // skips this branch and stores null, so null and an empty array reach the
                        // builder as different values.
                        collectionActionList = mActionListParser.parse(collectionActionListNode);
                    }

                    builder.collectionActionList = collectionActionList;
                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser,
                        @Nonnull final Tile.Builder builder)
                        throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    parser.nextToken();

                    final ImmutableList<Action> collectionActionList;

                    if (parser.getCurrentToken() ==  JsonToken.VALUE_NULL)
                    {
                        collectionActionList = null;
                    }
                    else
                    {
                        collectionActionList = mActionListParser.parse(parser);
                    }

                    builder.collectionActionList = collectionActionList;
                }
            });

            // debugAttributes is read as an optional string in the same way as text and subtext.
            builder.put("debugAttributes", new FieldParser()
            {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Tile.Builder builder)
                        throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode debugAttributesNode = node.get(fieldName);
                    final String debugAttributes;

                    if (debugAttributesNode.isNull())
                    {
                        debugAttributes = null;
                    }
                    else
                    {
                        debugAttributes = mStringParser.parse(debugAttributesNode);
                    }

                    builder.debugAttributes = debugAttributes;
                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser,
                        @Nonnull final Tile.Builder builder)
                        throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    parser.nextToken();

                    final String debugAttributes;

                    if (parser.getCurrentToken() ==  JsonToken.VALUE_NULL)
                    {
                        debugAttributes = null;
                    }
                    else
                    {
                        debugAttributes = mStringParser.parse(parser);
                    }

                    builder.debugAttributes = debugAttributes;
                }
            });

            // items is optional and delegated to Items.Parser; a JSON null stores null.
            builder.put("items", new FieldParser()
            {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Tile.Builder builder)
                        throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode itemsNode = node.get(fieldName);
                    final Items items;

                    if (itemsNode.isNull())
                    {
                        items = null;
                    }
                    else
                    {
                        items = mItemsParser.parse(itemsNode);
                    }

                    builder.items = items;
                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser,
                        @Nonnull final Tile.Builder builder)
                        throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    parser.nextToken();

                    final Items items;

                    if (parser.getCurrentToken() ==  JsonToken.VALUE_NULL)
                    {
                        items = null;
                    }
                    else
                    {
                        items = mItemsParser.parse(parser);
                    }

                    builder.items = items;
                }
            });

            // itemTypeToActionMap maps each string key to a list of Actions; a JSON null stores
            // null.
            builder.put("itemTypeToActionMap", new FieldParser()
            {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Tile.Builder builder)
                        throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode itemTypeToActionMapNode = node.get(fieldName);
                    final ImmutableMap<String, ImmutableList<Action>> itemTypeToActionMap;

                    if (itemTypeToActionMapNode.isNull())
                    {
                        itemTypeToActionMap = null;
                    }
                    else
                    {
                        // Keys are read with the string parser and each value with the Action list
                        // parser.
                        itemTypeToActionMap = mItemTypeToActionMapParser.parse(itemTypeToActionMapNode);
                    }

                    builder.itemTypeToActionMap = itemTypeToActionMap;
                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser,
                        @Nonnull final Tile.Builder builder)
                        throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    parser.nextToken();

                    final ImmutableMap<String, ImmutableList<Action>> itemTypeToActionMap;

                    if (parser.getCurrentToken() ==  JsonToken.VALUE_NULL)
                    {
                        itemTypeToActionMap = null;
                    }
                    else
                    {
                        itemTypeToActionMap = mItemTypeToActionMapParser.parse(parser);
                    }

                    builder.itemTypeToActionMap = itemTypeToActionMap;
                }
            });

            // type is read as a CollectionType through EnumParser; a JSON null is accepted here
            // and stores null, but the throwIfAbsent check on type at the end of parse then sees
            // null.
            builder.put("type", new FieldParser()
            {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Tile.Builder builder)
                        throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode typeNode = node.get(fieldName);
                    final CollectionType type;

                    if (typeNode.isNull())
                    {
                        type = null;
                    }
                    else
                    {
                        // Conversion from the JSON value to a constant is left to EnumParser;
                        // anything it throws goes to the caller's catch.
                        type = mCollectionTypeParser.parse(typeNode);
                    }

                    builder.type = type;
                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser,
                        @Nonnull final Tile.Builder builder)
                        throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    parser.nextToken();

                    final CollectionType type;

                    if (parser.getCurrentToken() ==  JsonToken.VALUE_NULL)
                    {
                        type = null;
                    }
                    else
                    {
                        type = mCollectionTypeParser.parse(parser);
                    }

                    builder.type = type;
                }
            });

            // actionConsequences is an optional array of ActionConsequence objects; a JSON null
            // stores null.
            builder.put("actionConsequences", new FieldParser()
            {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Tile.Builder builder)
                        throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode actionConsequencesNode = node.get(fieldName);
                    final ImmutableList<ActionConsequence> actionConsequences;

                    if (actionConsequencesNode.isNull())
                    {
                        actionConsequences = null;
                    }
                    else
                    {
                        actionConsequences = mActionConsequencesParser.parse(actionConsequencesNode);
                    }

                    builder.actionConsequences = actionConsequences;
                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser,
                        @Nonnull final Tile.Builder builder)
                        throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    parser.nextToken();

                    final ImmutableList<ActionConsequence> actionConsequences;

                    if (parser.getCurrentToken() ==  JsonToken.VALUE_NULL)
                    {
                        actionConsequences = null;
                    }
                    else
                    {
                        actionConsequences = mActionConsequencesParser.parse(parser);
                    }

                    builder.actionConsequences = actionConsequences;
                }
            });

            // text is an optional string; JSON null stores null.
            builder.put("text", new FieldParser()
            {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Tile.Builder builder)
                        throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode textNode = node.get(fieldName);
                    final String text;

                    if (textNode.isNull())
                    {
                        text = null;
                    }
                    else
                    {
                        text = mStringParser.parse(textNode);
                    }

                    builder.text = text;
                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser,
                        @Nonnull final Tile.Builder builder)
                        throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    parser.nextToken();

                    final String text;

                    if (parser.getCurrentToken() ==  JsonToken.VALUE_NULL)
                    {
                        text = null;
                    }
                    else
                    {
                        text = mStringParser.parse(parser);
                    }

                    builder.text = text;
                }
            });

            // The frozen table is read-only, so the same lookups serve every later parse call on
            // this instance.
            mFieldParsers = builder.build();
        }

        /**
         * Tree entry point: reads fields in the node's own order and only acts on names that have
         * a registered reader.
         */
        @Override
        @Nonnull
        public Tile parse(@Nonnull final JsonNode node)
            throws IOException, JsonContractException
        {
            // Rejects a non-object node before any field is read, so the loop below only ever sees
            // an object's field names.
            JsonParsingUtils.throwIfNotObject(node, "Tile");

            // A new builder per call keeps values from leaking between parses done by the same
            // parser.
            final Tile.Builder builder = new Tile.Builder();

            // Field names come from the node itself, so each registered reader runs at most once
            // per name the node holds.
            final Iterator<String> it = node.getFieldNames();

            while (it.hasNext())
            {
                final String fieldName = it.next();

                final FieldParser fieldParser = mFieldParsers.get(fieldName);
                if (fieldParser != null)
                {
                    // Only JsonContractException is caught: IOException and JsonParseException
                    // from a reader still abort the whole parse.
                    try
                    {
                        fieldParser.parse(fieldName, node, builder);
                    }
                    catch (final JsonContractException jce)
                    {
                        // After logging, the loop moves on to the next field, leaving that field's
                        // builder value as it was before the reader ran.
                        DLog.exception(jce, fieldName + " failed to parse when parsing Tile"
                            + " so we may drop this from the response (if field was required). Will try to continue"
                            + " parsing.");
                    }
                }
            }

            // These checks run only after every field has been read, so the order of fields in the
            // JSON does not matter; a version rejected earlier for being null is also reported
            // here.
            JsonParsingUtils.throwIfAbsent(builder.version, this, "version");
            JsonParsingUtils.throwIfAbsent(builder.type, this, "type");

            return builder.build();
        }

        /**
         * Streaming entry point: reads tokens from the parser's current START_OBJECT to the end of
         * that object without building a tree.
         */
        @Override
        @Nonnull
        public Tile parse(@Nonnull final JsonParser parser)
            throws IOException, JsonParseException, JsonContractException
        {
            // The trace is always closed in the finally block below, whether parsing returns
            // normally or throws.
            final TraceKey trace = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "Tile:Parse");

            try
            {
                // Precondition: the caller must have advanced the parser to START_OBJECT; any
                // other current token fails this check before anything is read.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

                final Tile.Builder builder = new Tile.Builder();

                // Each step reads one token and stops once isInsideObject reports false, so the
                // loop relies on every field reader and skip leaving the parser on the last token
                // of its value.
                for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token);
                     token = parser.nextToken())
                {
                    // Only field names are dispatched; after a value is consumed, the next token
                    // read is either the next field name or the end of this object.
                    if (token == JsonToken.FIELD_NAME)
                    {
                        final String fieldName = parser.getCurrentName();

                        final FieldParser fieldParser = mFieldParsers.get(fieldName);
                        if (fieldParser == null)
                        {
                            // Unknown field: step onto its value, then skipChildren jumps over a
                            // whole object or array and leaves a scalar as is; for "extra": {"a":
                            // [1, 2]} it lands on the matching END_OBJECT.
                            parser.nextToken();
                            parser.skipChildren();
                        }
                        else
                        {
                            try
                            {
                                // The reader advances onto the value itself, which is why the
                                // parser stays on the field name until this call.
                                fieldParser.parse(fieldName, parser, builder);
                            }
                            catch (final JsonContractException jce)
                            {
                                // Only JsonContractException is logged; other exceptions still
                                // leave parse and reach the caller after the trace ends.
                                DLog.exception(jce, fieldName + " failed to parse when parsing Tile"
                                    + " so we may drop this from the response (if field was required). Will try to continue"
                                    + " parsing.");
                            }
                        }
                    }
                }

                // Passing the current location lets the failure name the point in the input where
                // the object ended.
                JsonParsingUtils.throwIfAbsent(builder.version, this, "version", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.type, this, "type", parser.getCurrentLocation());

                return builder.build();
            }
            finally
            {
                Profiler.endTrace(trace);
            }
        }

        /**
         * Every table entry implements both forms, so the tree and streaming entry points share
         * one set of field names and null rules.
         */
        private interface FieldParser
        {
            /**
             * Tree form: the node is the whole Tile object, and the reader looks up its own field
             * by name.
             */
            void parse(@Nonnull String fieldName, @Nonnull JsonNode node,
                            @Nonnull Tile.Builder builder)
            throws IOException, JsonParseException, JsonContractException;

            /**
             * Streaming form: called with the parser on the FIELD_NAME token; it must consume
             * exactly that field's value.
             */
            void parse(@Nonnull String fieldName, @Nonnull JsonParser parser,
                            @Nonnull Tile.Builder builder)
            throws IOException, JsonParseException, JsonContractException;
        }
    }
}
