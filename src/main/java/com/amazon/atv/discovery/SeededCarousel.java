/*
 * Builds immutable SeededCarousel values, a Collection subclass that also carries a required Seed,
 * from JSON in either a Jackson tree or a streaming token form. The Parser keeps one table of
 * per-field handlers keyed by JSON field name, and each handler has an overload for each input
 * form, so both parse paths fill the same mutable Builder in the same way. A field whose handler
 * throws JsonContractException is logged and left unset, and parsing goes on. After all fields are
 * read, version, seed and type are checked with throwIfAbsent before build() runs and the
 * constructor rejects a null seed.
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
 * Adds a seed to the fields inherited from Collection; instances are created only through
 * Builder.build(), since the constructor is private.
 */
public class SeededCarousel extends Collection {
    /**
     * Public and final, and never null once constructed, because the constructor rejects a null
     * seed.
     */
    public final Seed seed;

    /**
     * Lets Collection copy its own fields from the builder first, then takes the seed; a builder
     * with no seed fails here with Guava's NullPointerException carrying the given message.
     */
    private SeededCarousel(Builder builder) {
        super(builder);
        this.seed = Preconditions.checkNotNull(builder.seed, "Unexpected null field: seed");
    }

    /**
     * Equal only to another SeededCarousel whose inherited state matches by Collection.equals and
     * whose seed matches by Objects.equal, which treats two nulls as equal.
     */
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SeededCarousel)) {
            return false;
        }
        SeededCarousel other = (SeededCarousel) obj;
        return super.equals(obj) && Objects.equal(this.seed, other.seed);
    }

    /**
     * Mixes the inherited hash with the seed so that objects equal under equals produce the same
     * hash.
     */
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), this.seed);
    }

    /**
     * Only the seed is printed here; the inherited fields do not appear in this output.
     */
    public String toString() {
        return Objects.toStringHelper(this).add("seed", this.seed).toString();
    }

    /**
     * A mutable, single-threaded holder that the parser fills field by field; fields it does not
     * declare, such as version, type and items, come from Collection.Builder.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends Collection.Builder {
        /**
         * Stays null until a "seed" JSON field is parsed successfully; build() throws if it is
         * still null.
         */
        public Seed seed;

        /**
         * Each call constructs a new SeededCarousel from the builder's current field values.
         */
        public SeededCarousel build() {
            return new SeededCarousel(this);
        }
    }

    /**
     * Turns a JSON object into a SeededCarousel through either parse overload; the field table and
     * the sub-parsers are built once in the constructor and reused on every call.
     */
    public static class Parser extends JacksonJsonParserBase<SeededCarousel> {
        private final Analytics.Parser mAnalyticsParser;
        private final ListParser<ActionConsequence> mActionConsequencesParser;
        private final ListParser<Action> mActionListParser;
        private final EnumParser<CollectionType> mCollectionTypeParser;
        /**
         * Maps each recognised JSON field name to its handler; both parse methods look names up
         * here, and any name not found is ignored or skipped.
         */
        private final ImmutableMap<String, FieldParser> mFieldParsers;
        private final Items.Parser mItemsParser;
        /**
         * Parses a JSON object whose keys are strings and whose values are arrays of Action,
         * giving an immutable map of immutable lists.
         */
        private final MapParser<String, ImmutableList<Action>> mItemTypeToActionMapParser;
        private final Seed.Parser mSeedParser;
        private final SimpleParsers.StringParser mStringParser;

        /**
         * Each handler is given the field name, the source and the builder, and writes its result
         * into the matching builder field. The JsonParser overload expects the parser to sit on
         * the FIELD_NAME token and leaves it on the last token of the value.
         */
        private interface FieldParser {
            void parse(@Nonnull String fieldName, @Nonnull JsonNode jsonNode, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException;

            void parse(@Nonnull String fieldName, @Nonnull JsonParser jsonParser, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException;
        }

        /**
         * All nested parsers share the given ObjectMapper; the field table is filled after them
         * because the handlers read these fields through Parser.this.
         */
        public Parser(@Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
            this.mAnalyticsParser = new Analytics.Parser(objectMapper);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
            this.mSeedParser = new Seed.Parser(objectMapper);
            this.mCollectionTypeParser = EnumParser.newParser(CollectionType.class);
            this.mItemsParser = new Items.Parser(objectMapper);
            this.mActionConsequencesParser = ListParser.newParser(new ActionConsequence.Parser(objectMapper));
            this.mActionListParser = ListParser.newParser(new Action.Parser(objectMapper));
            // Builds its own Action.Parser for the map values rather than reusing the one inside
            // mActionListParser.
            this.mItemTypeToActionMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, ListParser.newParser(new Action.Parser(objectMapper)));
            // ImmutableMap.Builder rejects a key that is put twice when build() is called, so each
            // field name below must appear only once.
            ImmutableMap.Builder<String, FieldParser> fieldParsersBuilder = ImmutableMap.builder();
            // Version is the only field whose handler rejects a JSON null; every other handler
            // stores null in the builder instead.
            fieldParsersBuilder.put("version", new FieldParser() {
                public final void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    JsonNode fieldNode = node.get(fieldName);
                    // In the tree path, fieldName comes from the node's own field names, so get()
                    // finds a node here, and isNull() tests for a JSON null literal rather than a
                    // missing key.
                    if (fieldNode.isNull()) {
                        throw new JsonContractException("primitive field version can't be null");
                    }
                    builder.version = SimpleParsers.parsePrimitiveInt(fieldNode);
                }

                public final void parse(@Nonnull String fieldName, @Nonnull JsonParser jp, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(jp, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    // Moves the parser from the field name onto its value; without this step the
                    // value parser would read the FIELD_NAME token.
                    jp.nextToken();
                    if (jp.getCurrentToken() == JsonToken.VALUE_NULL) {
                        throw new JsonContractException("primitive field version can't be null");
                    }
                    // parsePrimitiveInt reads from the current token, which is the value reached
                    // by the nextToken() call above.
                    builder.version = SimpleParsers.parsePrimitiveInt(jp);
                }
            });
            // Analytics is optional, so a JSON null simply leaves builder.analytics null.
            fieldParsersBuilder.put("analytics", new FieldParser() {
                public final void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    JsonNode fieldNode = node.get(fieldName);
                    if (fieldNode.isNull()) {
                        builder.analytics = null;
                    } else {
                        builder.analytics = Parser.this.mAnalyticsParser.parse(fieldNode);
                    }
                }

                public final void parse(@Nonnull String fieldName, @Nonnull JsonParser jp, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(jp, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    jp.nextToken();
                    if (jp.getCurrentToken() == JsonToken.VALUE_NULL) {
                        builder.analytics = null;
                    } else {
                        builder.analytics = Parser.this.mAnalyticsParser.parse(jp);
                    }
                }
            });
            // Subtext is stored as a plain string, and a JSON null stores null.
            fieldParsersBuilder.put("subtext", new FieldParser() {
                public final void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    JsonNode fieldNode = node.get(fieldName);
                    if (fieldNode.isNull()) {
                        builder.subtext = null;
                    } else {
                        builder.subtext = Parser.this.mStringParser.parse(fieldNode);
                    }
                }

                public final void parse(@Nonnull String fieldName, @Nonnull JsonParser jp, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(jp, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    jp.nextToken();
                    if (jp.getCurrentToken() == JsonToken.VALUE_NULL) {
                        builder.subtext = null;
                    } else {
                        builder.subtext = Parser.this.mStringParser.parse(jp);
                    }
                }
            });
            // The action list is parsed element by element by the shared Action list parser, and a
            // JSON null stores null.
            fieldParsersBuilder.put("collectionActionList", new FieldParser() {
                public final void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    JsonNode fieldNode = node.get(fieldName);
                    if (fieldNode.isNull()) {
                        builder.collectionActionList = null;
                    } else {
                        builder.collectionActionList = Parser.this.mActionListParser.parse(fieldNode);
                    }
                }

                public final void parse(@Nonnull String fieldName, @Nonnull JsonParser jp, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(jp, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    jp.nextToken();
                    if (jp.getCurrentToken() == JsonToken.VALUE_NULL) {
                        builder.collectionActionList = null;
                    } else {
                        builder.collectionActionList = Parser.this.mActionListParser.parse(jp);
                    }
                }
            });
            // A JSON null is accepted here and stores null, but seed is required, so the check
            // after the loop then fails. For example, {"seed": null} reaches throwIfAbsent with
            // builder.seed still null.
            fieldParsersBuilder.put("seed", new FieldParser() {
                public final void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    JsonNode fieldNode = node.get(fieldName);
                    if (fieldNode.isNull()) {
                        builder.seed = null;
                    } else {
                        builder.seed = Parser.this.mSeedParser.parse(fieldNode);
                    }
                }

                // Seed.Parser begins on the value token that nextToken() has just reached.
                public final void parse(@Nonnull String fieldName, @Nonnull JsonParser jp, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(jp, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    jp.nextToken();
                    if (jp.getCurrentToken() == JsonToken.VALUE_NULL) {
                        builder.seed = null;
                    } else {
                        builder.seed = Parser.this.mSeedParser.parse(jp);
                    }
                }
            });
            // The debug attributes arrive as one string, and a JSON null stores null.
            fieldParsersBuilder.put("debugAttributes", new FieldParser() {
                public final void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    JsonNode fieldNode = node.get(fieldName);
                    if (fieldNode.isNull()) {
                        builder.debugAttributes = null;
                    } else {
                        builder.debugAttributes = Parser.this.mStringParser.parse(fieldNode);
                    }
                }

                public final void parse(@Nonnull String fieldName, @Nonnull JsonParser jp, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(jp, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    jp.nextToken();
                    if (jp.getCurrentToken() == JsonToken.VALUE_NULL) {
                        builder.debugAttributes = null;
                    } else {
                        builder.debugAttributes = Parser.this.mStringParser.parse(jp);
                    }
                }
            });
            // Items has its own parser; a JSON null stores null, and items is not among the
            // required fields checked after the loop.
            fieldParsersBuilder.put("items", new FieldParser() {
                public final void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    JsonNode fieldNode = node.get(fieldName);
                    if (fieldNode.isNull()) {
                        builder.items = null;
                    } else {
                        builder.items = Parser.this.mItemsParser.parse(fieldNode);
                    }
                }

                public final void parse(@Nonnull String fieldName, @Nonnull JsonParser jp, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(jp, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    jp.nextToken();
                    if (jp.getCurrentToken() == JsonToken.VALUE_NULL) {
                        builder.items = null;
                    } else {
                        builder.items = Parser.this.mItemsParser.parse(jp);
                    }
                }
            });
            // An object of item-type keys to action arrays; a JSON null stores null.
            fieldParsersBuilder.put("itemTypeToActionMap", new FieldParser() {
                public final void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    JsonNode fieldNode = node.get(fieldName);
                    if (fieldNode.isNull()) {
                        builder.itemTypeToActionMap = null;
                    } else {
                        builder.itemTypeToActionMap = Parser.this.mItemTypeToActionMapParser.parse(fieldNode);
                    }
                }

                public final void parse(@Nonnull String fieldName, @Nonnull JsonParser jp, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(jp, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    jp.nextToken();
                    if (jp.getCurrentToken() == JsonToken.VALUE_NULL) {
                        builder.itemTypeToActionMap = null;
                    } else {
                        builder.itemTypeToActionMap = Parser.this.mItemTypeToActionMapParser.parse(jp);
                    }
                }
            });
            // The text is mapped to a CollectionType constant by the EnumParser. Type is required,
            // so either a JSON null or a value the enum parser rejects leaves the field unset, and
            // the final check fails.
            fieldParsersBuilder.put("type", new FieldParser() {
                public final void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    JsonNode fieldNode = node.get(fieldName);
                    if (fieldNode.isNull()) {
                        builder.type = null;
                    } else {
                        builder.type = Parser.this.mCollectionTypeParser.parse(fieldNode);
                    }
                }

                public final void parse(@Nonnull String fieldName, @Nonnull JsonParser jp, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(jp, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    jp.nextToken();
                    if (jp.getCurrentToken() == JsonToken.VALUE_NULL) {
                        builder.type = null;
                    } else {
                        builder.type = Parser.this.mCollectionTypeParser.parse(jp);
                    }
                }
            });
            // A list of ActionConsequence values, where a JSON null stores null.
            fieldParsersBuilder.put("actionConsequences", new FieldParser() {
                public final void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    JsonNode fieldNode = node.get(fieldName);
                    if (fieldNode.isNull()) {
                        builder.actionConsequences = null;
                    } else {
                        builder.actionConsequences = Parser.this.mActionConsequencesParser.parse(fieldNode);
                    }
                }

                public final void parse(@Nonnull String fieldName, @Nonnull JsonParser jp, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(jp, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    jp.nextToken();
                    if (jp.getCurrentToken() == JsonToken.VALUE_NULL) {
                        builder.actionConsequences = null;
                    } else {
                        builder.actionConsequences = Parser.this.mActionConsequencesParser.parse(jp);
                    }
                }
            });
            // Text is parsed the same way as subtext and debugAttributes, through the shared
            // StringParser instance.
            fieldParsersBuilder.put("text", new FieldParser() {
                public final void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    JsonNode fieldNode = node.get(fieldName);
                    if (fieldNode.isNull()) {
                        builder.text = null;
                    } else {
                        builder.text = Parser.this.mStringParser.parse(fieldNode);
                    }
                }

                public final void parse(@Nonnull String fieldName, @Nonnull JsonParser jp, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(jp, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    jp.nextToken();
                    if (jp.getCurrentToken() == JsonToken.VALUE_NULL) {
                        builder.text = null;
                    } else {
                        builder.text = Parser.this.mStringParser.parse(jp);
                    }
                }
            });
            // The table is immutable from here on, so one Parser instance can be reused for many
            // documents.
            this.mFieldParsers = fieldParsersBuilder.build();
        }

        /**
         * Tree-based path. Fields are visited in the node's iteration order, and names with no
         * handler are ignored, because the subtree is already in memory and nothing needs to be
         * consumed.
         */
        @Nonnull
        public SeededCarousel parse(@Nonnull JsonNode node) throws IOException, JsonContractException {
            // Input that is not a JSON object is rejected before any builder is created.
            JsonParsingUtils.throwIfNotObject(node, "SeededCarousel");
            Builder builder = new Builder();
            Iterator<String> fieldsIterator = node.getFieldNames();
            while (fieldsIterator.hasNext()) {
                String fieldName = fieldsIterator.next();
                FieldParser fieldParser = this.mFieldParsers.get(fieldName);
                if (fieldParser != null) {
                    try {
                        // The handler reads the field's value again from the whole node by name,
                        // so it is given the parent node rather than the value.
                        fieldParser.parse(fieldName, node, builder);
                    } catch (JsonContractException ex) {
                        // A failure on one field is logged and only that field is dropped. For
                        // example, {"version": null, ...} logs here and leaves version unset, and
                        // the throwIfAbsent call for version then decides the outcome.
                        DLog.exception(ex, fieldName + " failed to parse when parsing SeededCarousel so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // Only these three fields are checked; the others may be absent. Seed is checked here
            // before build(), whose constructor would otherwise reject it with a
            // NullPointerException.
            JsonParsingUtils.throwIfAbsent(builder.version, this, "version");
            JsonParsingUtils.throwIfAbsent(builder.seed, this, "seed");
            JsonParsingUtils.throwIfAbsent(builder.type, this, "type");
            return builder.build();
        }

        /**
         * Streaming path. It expects the parser to be on the object's START_OBJECT token and reads
         * forward until the object ends, timing the work under a DEBUG-level trace.
         */
        @Nonnull
        public SeededCarousel parse(@Nonnull JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            TraceKey k = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "SeededCarousel:Parse");
            try {
                // Rejects input unless the current token is START_OBJECT; callers must advance the
                // parser to the object before calling.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
                Builder builder = new Builder();
                // Each step reads the next token at this object's level, because handlers and
                // skipChildren consume whole nested values. The loop ends when
                // JsonValidator.isInsideObject stops accepting the token.
                for (JsonToken token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp.nextToken()) {
                    // Only field names start work; the value tokens are consumed by the handler or
                    // by the skip branch below.
                    if (token == JsonToken.FIELD_NAME) {
                        String fieldName = jp.getCurrentName();
                        FieldParser fieldParser = this.mFieldParsers.get(fieldName);
                        if (fieldParser == null) {
                            // An unknown field's value must still be consumed. nextToken() moves
                            // onto the value and skipChildren() passes over any nested object or
                            // array, so the loop resumes on the next field name.
                            jp.nextToken();
                            jp.skipChildren();
                        } else {
                            try {
                                // If a name appears twice in the stream, the handler runs again
                                // and the later value replaces the earlier one in the builder.
                                fieldParser.parse(fieldName, jp, builder);
                            } catch (JsonContractException ex) {
                                // As in the tree path, a field that breaks its contract is logged
                                // and left unset, and parsing continues with the next token.
                                DLog.exception(ex, fieldName + " failed to parse when parsing SeededCarousel so we may drop this from the response (if field was required). Will try to continue parsing.");
                            }
                        }
                    }
                }
                // The parser's current location is passed with each required-field check, so an
                // error can point at where the object ended in the input.
                JsonParsingUtils.throwIfAbsent(builder.version, this, "version", jp.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.seed, this, "seed", jp.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.type, this, "type", jp.getCurrentLocation());
                return builder.build();
            } finally {
                // Runs on success and on any exception, so every trace begun above is ended.
                Profiler.endTrace(k);
            }
        }
    }
}
