/*
 * Holds a seeded grid preview, a Collection subtype that adds one required Seed, and turns JSON
 * into it through a nested Parser that accepts either a Jackson tree node or a streaming
 * JsonParser. Both parse paths share one table that maps a JSON field name to a FieldParser. Each
 * FieldParser reads one value, turns an explicit JSON null into a null builder field (except
 * version, which rejects null), and writes the result into a Builder. A field that fails with a
 * JsonContractException is logged and left unset instead of aborting, and only after all fields
 * are read are version, seed and type checked as required. Builder.build hands the builder to the
 * private constructor, which lets the Collection constructor take the inherited fields and then
 * insists that the seed is non-null.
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
 * Equality and hashing combine the Collection part with the seed, so two previews differ if either
 * the inherited state or the seed differs. Instances come only through Builder, because the
 * constructor is private.
 */
public class SeededGridPreview extends Collection {

    /**
     * Required: it is non-null on every constructed instance, because the constructor rejects a
     * null builder seed with a NullPointerException.
     */
    public final Seed seed;

    /**
     * The parent constructor runs first and reads the inherited builder fields. The seed check
     * follows, so a builder that lacks only its seed still fails here, with the message given
     * below.
     */
    private SeededGridPreview(final Builder builder) {
        super(builder);
        seed = Preconditions.checkNotNull(builder.seed, "Unexpected null field: seed");
    }

    /**
     * Returns true at once on identity, then requires the other object to be a SeededGridPreview.
     * A plain Collection with the same inherited values is therefore never equal to this object.
     */
    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }

        if (!(other instanceof SeededGridPreview)) {
            return false;
        }

        final SeededGridPreview o = (SeededGridPreview) other;
        // The parent comparison receives the original argument. The seed is compared with
        // Objects.equal, which also accepts a null on either side.
        return super.equals(other)
                && Objects.equal(seed, o.seed);
    }

    /**
     * Mixes the parent hash with the seed, so objects that are equal under equals, which compares
     * both, also give the same hash.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(
                super.hashCode(),
                seed);
    }

    /**
     * Only the seed appears in the text output; inherited fields such as text or items are not
     * printed.
     */
    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("seed", seed)
                .toString();
    }

    /**
     * Mutable, unsynchronized accumulator that the parser fills field by field. Use one instance
     * from one thread, and build it only once it holds at least a seed.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends Collection.Builder {

        /**
         * Stays null until the seed field handler assigns it; build fails if it is still null.
         */
        public Seed seed;

        /**
         * Each call constructs a new SeededGridPreview from the builder's current values, so
         * reassigning builder fields afterwards does not change objects already built.
         */
        @Override
        public SeededGridPreview build() {
            return new SeededGridPreview(this);
        }
    }

    /**
     * Converts either a JsonNode tree or a streaming JsonParser into a SeededGridPreview. One
     * Parser instance builds all its sub-parsers and the field table once, in the constructor, and
     * reuses them for every parse.
     */
    public static class Parser extends JacksonJsonParserBase<SeededGridPreview> {
        // Sub parsers for nested classes
        private final Analytics.Parser mAnalyticsParser;
        /**
         * Shared singleton used for the three plain string fields: subtext, debugAttributes and
         * text.
         */
        private final SimpleParsers.StringParser mStringParser;
        /**
         * Reads the nested seed object, which becomes the one field this subtype adds to
         * Collection.
         */
        private final Seed.Parser mSeedParser;
        /**
         * Maps a JSON value onto a CollectionType constant for the required type field.
         */
        private final EnumParser<CollectionType> mCollectionTypeParser;
        /**
         * Reads the nested items value as a whole.
         */
        private final Items.Parser mItemsParser;
        /**
         * Wraps an ActionConsequence parser so the actionConsequences array becomes an
         * ImmutableList.
         */
        private final ListParser<ActionConsequence> mActionConsequencesParser;
        /**
         * Reads the collectionActionList array into an ImmutableList of Action.
         */
        private final ListParser<Action> mActionListParser;
        /**
         * Reads itemTypeToActionMap, which has string keys and an array of actions as each value.
         * It gets its own Action parser instance instead of the one inside mActionListParser.
         */
        private final MapParser<String, ImmutableList<Action>> mItemTypeToActionMapParser;
        /**
         * Table from field name to handler, consulted by both parse methods. Names missing from it
         * are ignored on the tree path and skipped on the streaming path.
         */
        private final ImmutableMap<String, FieldParser> mFieldParsers;

        /**
         * One handler per known JSON field, with an overload for each input form. Both overloads
         * must write the same builder field and apply the same null rule, so that the two parse
         * paths give the same result for the same JSON.
         */
        private interface FieldParser {
            /**
             * Tree form: node is the enclosing object, and the handler looks up its own field by
             * name.
             */
            void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException;
            /**
             * Streaming form: it is called while the parser sits on the FIELD_NAME token. The
             * handler must advance to the value itself and leave the parser on the value's last
             * token for the outer loop.
             */
            void parse(@Nonnull String fieldName, @Nonnull JsonParser parser, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException;
        }

        /**
         * Builds every sub-parser and the field table eagerly, so a Parser is ready for repeated
         * use as soon as it is constructed.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            // set up sub parsers for nested classes
            this.mAnalyticsParser = new Analytics.Parser(mapper);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
            this.mSeedParser = new Seed.Parser(mapper);
            this.mCollectionTypeParser = EnumParser.newParser(CollectionType.class);
            this.mItemsParser = new Items.Parser(mapper);
            this.mActionConsequencesParser = ListParser.newParser(new ActionConsequence.Parser(mapper));
            this.mActionListParser = ListParser.newParser(new Action.Parser(mapper));
            this.mItemTypeToActionMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, ListParser.newParser(new Action.Parser(mapper)));

            // ImmutableMap.Builder throws on build if the same key is put twice, so each field
            // name may be registered only once.
            final ImmutableMap.Builder<String, FieldParser> fieldParserBuilder = ImmutableMap.builder();
            // version is the one field whose handler rejects JSON null with a
            // JsonContractException instead of storing null. The caller logs that exception and
            // continues, and the later required check on version then runs against whatever the
            // builder holds.
            fieldParserBuilder.put("version", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    // On the tree path the name came from this node's own field list, so the
                    // lookup finds a node. An explicit JSON null arrives as a node whose isNull is
                    // true, not as a Java null.
                    final JsonNode jsonNode = node.get(fieldName);
                    if (jsonNode.isNull()) {
                        throw new JsonContractException("primitive field version can't be null");
                    }
                    // parsePrimitiveInt decides what counts as an integer; any exception it throws
                    // propagates to the caller's loop.
                    builder.version = SimpleParsers.parsePrimitiveInt(jsonNode);
                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    // Moves from the FIELD_NAME token onto the value token before inspecting it.
                    parser.nextToken();
                    // A VALUE_NULL token is rejected here; any other token is handed to
                    // parsePrimitiveInt.
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        throw new JsonContractException("primitive field version can't be null");
                    }
                    builder.version = SimpleParsers.parsePrimitiveInt(parser);
                }
            });
            // Optional field: JSON null sets analytics to null, and any other value goes through
            // the Analytics parser.
            fieldParserBuilder.put("analytics", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode jsonNode = node.get(fieldName);
                    final Analytics value;
                    if (jsonNode.isNull()) {
                        value = null;
                    } else {
                        value = mAnalyticsParser.parse(jsonNode);
                    }
                    builder.analytics = value;
                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    final Analytics value;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        value = null;
                    } else {
                        value = mAnalyticsParser.parse(parser);
                    }
                    builder.analytics = value;
                }
            });
            // The string fields subtext, debugAttributes and text share one pattern: JSON null
            // stores null, and anything else is read by the shared StringParser.
            fieldParserBuilder.put("subtext", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode jsonNode = node.get(fieldName);
                    final String value;
                    if (jsonNode.isNull()) {
                        value = null;
                    } else {
                        value = mStringParser.parse(jsonNode);
                    }
                    builder.subtext = value;
                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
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
                    builder.subtext = value;
                }
            });
            // A JSON null list is stored as null, not as an empty list, so readers of the field
            // must handle both null and empty.
            fieldParserBuilder.put("collectionActionList", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode jsonNode = node.get(fieldName);
                    final ImmutableList<Action> value;
                    if (jsonNode.isNull()) {
                        value = null;
                    } else {
                        value = mActionListParser.parse(jsonNode);
                    }
                    builder.collectionActionList = value;
                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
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
            // debugAttributes is read as a single string and not parsed any further.
            fieldParserBuilder.put("debugAttributes", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode jsonNode = node.get(fieldName);
                    final String value;
                    if (jsonNode.isNull()) {
                        value = null;
                    } else {
                        value = mStringParser.parse(jsonNode);
                    }
                    builder.debugAttributes = value;
                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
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
                    builder.debugAttributes = value;
                }
            });
            // items is handed whole to the Items parser, which consumes the nested value in either
            // input form.
            fieldParserBuilder.put("items", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode jsonNode = node.get(fieldName);
                    final Items value;
                    if (jsonNode.isNull()) {
                        value = null;
                    } else {
                        value = mItemsParser.parse(jsonNode);
                    }
                    builder.items = value;
                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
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
            // A JSON null for the whole map stores null; the map parser handles the keys and the
            // action arrays inside them.
            fieldParserBuilder.put("itemTypeToActionMap", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode jsonNode = node.get(fieldName);
                    final ImmutableMap<String, ImmutableList<Action>> value;
                    if (jsonNode.isNull()) {
                        value = null;
                    } else {
                        value = mItemTypeToActionMapParser.parse(jsonNode);
                    }
                    builder.itemTypeToActionMap = value;
                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    final ImmutableMap<String, ImmutableList<Action>> value;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        value = null;
                    } else {
                        value = mItemTypeToActionMapParser.parse(parser);
                    }
                    builder.itemTypeToActionMap = value;
                }
            });
            // seed accepts JSON null here without error, but the stored null then meets the
            // required seed check at the end of parse.
            fieldParserBuilder.put("seed", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode jsonNode = node.get(fieldName);
                    final Seed value;
                    if (jsonNode.isNull()) {
                        value = null;
                    } else {
                        value = mSeedParser.parse(jsonNode);
                    }
                    builder.seed = value;
                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    final Seed value;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        value = null;
                    } else {
                        value = mSeedParser.parse(parser);
                    }
                    builder.seed = value;
                }
            });
            // type goes through the enum parser; a null stored here is caught afterwards by the
            // required type check.
            fieldParserBuilder.put("type", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode jsonNode = node.get(fieldName);
                    final CollectionType value;
                    if (jsonNode.isNull()) {
                        value = null;
                    } else {
                        value = mCollectionTypeParser.parse(jsonNode);
                    }
                    builder.type = value;
                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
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
            // Uses the same null-to-null rule as the other list fields; the list parser reads each
            // element with ActionConsequence.Parser.
            fieldParserBuilder.put("actionConsequences", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode jsonNode = node.get(fieldName);
                    final ImmutableList<ActionConsequence> value;
                    if (jsonNode.isNull()) {
                        value = null;
                    } else {
                        value = mActionConsequencesParser.parse(jsonNode);
                    }
                    builder.actionConsequences = value;
                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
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
            // Registration order does not affect parsing: both parse methods look handlers up by
            // name and follow the order of fields in the input.
            fieldParserBuilder.put("text", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode jsonNode = node.get(fieldName);
                    final String value;
                    if (jsonNode.isNull()) {
                        value = null;
                    } else {
                        value = mStringParser.parse(jsonNode);
                    }
                    builder.text = value;
                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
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
                    builder.text = value;
                }
            });
            // Freezes the table; no further setup follows in the constructor.
            this.mFieldParsers = fieldParserBuilder.build();
        }

        /**
         * Tree path: walks the object's field names in the node's order, sends each known name to
         * its handler and ignores the rest, then enforces the three required fields.
         */
        @Nonnull
        @Override
        public SeededGridPreview parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Input that is not an object, such as an array or a scalar, is rejected before any
            // builder work.
            JsonParsingUtils.throwIfNotObject(node, "SeededGridPreview");
            final Builder builder = new Builder();

            final Iterator<String> fieldNames = node.getFieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                // An unknown name yields a null handler and is passed over. Nothing needs
                // skipping, because the tree has already been read in full.
                final FieldParser fieldParser = mFieldParsers.get(fieldName);
                if (fieldParser != null) {
                    try {
                        fieldParser.parse(fieldName, node, builder);
                    } catch (JsonContractException e) {
                        // A JsonContractException from one field is logged and swallowed so the
                        // remaining fields still parse, and that field keeps the builder's
                        // previous value. IOException and other exceptions are not caught here and
                        // end the whole parse.
                        DLog.exception(e, fieldName + " failed to parse when parsing SeededGridPreview so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // Required checks run only after every field, so a failure in a required field
            // surfaces here and not in its handler. Example: an object with version and type but
            // no seed passes the loop, then fails the seed check.
            JsonParsingUtils.throwIfAbsent(builder.version, this, "version");
            JsonParsingUtils.throwIfAbsent(builder.seed, this, "seed");
            JsonParsingUtils.throwIfAbsent(builder.type, this, "type");

            return builder.build();
        }

        /**
         * Streaming path: reads tokens up to the end of the current object, sends each known field
         * to its handler, skips unknown fields whole, then enforces the same three required fields
         * as the tree path.
         */
        @Nonnull
        @Override
        public SeededGridPreview parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // The trace is ended in the finally block, so it closes on success, on a
            // required-field failure and on I/O errors alike.
            final TraceKey key = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "SeededGridPreview:Parse");
            try {
                // Precondition: the caller must already have moved the parser onto the object's
                // START_OBJECT token, because this method checks that token and does not read it.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
                final Builder builder = new Builder();

                // Reads the first token inside the object. That is usually a FIELD_NAME, or the
                // closing END_OBJECT for an empty object, in which case the loop body never runs
                // and the required checks fail.
                JsonToken token = parser.nextToken();
                // The loop runs while JsonValidator reports the token as still inside this object.
                // Nested values are consumed by the handlers or by skipChildren, so only this
                // object's own FIELD_NAME tokens reach the check below.
                while (JsonValidator.isInsideObject(token)) {
                    if (token == JsonToken.FIELD_NAME) {
                        final String fieldName = parser.getCurrentName();
                        final FieldParser fieldParser = mFieldParsers.get(fieldName);

                        if (fieldParser == null) {
                            parser.nextToken(); // When skipping, we have to manually advance past the field name first
                            // skipChildren jumps to the matching end of an object or array value
                            // and does nothing for a scalar, so in either case the next nextToken
                            // lands on the following field.
                            parser.skipChildren();
                        } else {
                            try {
                                // The handler leaves the parser on the last token of the value. If
                                // a field name appears twice, the later occurrence overwrites the
                                // earlier one in the builder.
                                fieldParser.parse(fieldName, parser, builder);
                            } catch (JsonContractException e) {
                                // As on the tree path, a contract failure in one field is logged
                                // and the loop carries on with the next token.
                                DLog.exception(e, fieldName + " failed to parse when parsing SeededGridPreview so we may drop this from the response (if field was required). Will try to continue parsing.");
                            }
                        }
                    }
                    // Moves past the value just consumed, to the next FIELD_NAME or to the token
                    // that ends the object.
                    token = parser.nextToken();
                }

                // The parser's current location is passed along so that a missing required field
                // can be reported with its position in the input. After the loop the parser sits
                // on the token that ended it.
                JsonParsingUtils.throwIfAbsent(builder.version, this, "version", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.seed, this, "seed", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.type, this, "type", parser.getCurrentLocation());

                return builder.build();
            } finally {
                Profiler.endTrace(key);
            }
        }
    }
}
