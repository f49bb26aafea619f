/*
 * Models a continuous-playback queue, which is a Collection with two more fields, an autoplay
 * configuration and optional predecessor items, and reads it from JSON. The Parser fills a mutable
 * Builder through a table of per-field handlers keyed by JSON field name, and then calls build()
 * to get the immutable queue. It supports a tree (JsonNode) input and a streaming (JsonParser)
 * input, and both paths use the same handler table. A handler that throws JsonContractException is
 * only logged, and the parse goes on. After every field has been read, version, type and
 * autoplayConfig are checked before the object is built.
 */
package com.amazon.atv.discovery;

import com.amazon.atv.featureconfig.fedrecs.AutoPlayConfig;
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
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Continuous Playback Queue {@link com.amazon.atv.discovery.Collection}, extending the existing
 * {@link com.amazon.atv.discovery.Collection} model with a few more specialized fields.
 */
public class ContinuousPlaybackQueue extends Collection {
    /**
     * Always non-null, because the constructor rejects a builder that lacks it; the parsers also
     * check it before they build.
     */
    public final AutoPlayConfig autoplayConfig;

    /**
     * Absent when the builder's predecessorItems was null, which is the case when the JSON field
     * was missing or was an explicit null.
     */
    public final Optional<Items> predecessorItems;
    /**
     * Private, so instances come only from Builder.build(); the superclass constructor copies the
     * inherited Collection fields first.
     */
    private ContinuousPlaybackQueue( final Builder builder) {
        super(builder);
        // A missing autoplayConfig fails here with NullPointerException, so any caller that builds
        // by hand must set it before build().
        this.autoplayConfig = Preconditions.checkNotNull(builder.autoplayConfig, "Unexpected null field: autoplayConfig");
        // Wraps the nullable builder field, so a null becomes Optional.absent() and is never kept
        // as a raw null.
        this.predecessorItems = Optional.fromNullable(builder.predecessorItems);
    }

    /**
     * Two queues are equal only if the inherited Collection state matches and both added fields
     * match; Objects.equal treats two nulls as equal, and comparing two Optionals compares their
     * contents.
     */
    @Override
    public boolean equals( final Object o) {
        // The instanceof test comes before the casts, so the casts never throw; a plain Collection
        // never equals a ContinuousPlaybackQueue when this side is called.
        return o == this ||
                o instanceof ContinuousPlaybackQueue &&
                        super.equals(o) &&
                        Objects.equal(autoplayConfig, ((ContinuousPlaybackQueue) o).autoplayConfig) &&
                        Objects.equal(predecessorItems, ((ContinuousPlaybackQueue) o).predecessorItems);
    }

    /**
     * Mixes the superclass hash with the two added fields, which keeps hashCode consistent with
     * equals: equal queues have equal super state and equal fields.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(),
                autoplayConfig, predecessorItems);
    }

    /**
     * The output lists only the two fields added here; the inherited Collection fields are not
     * part of this string.
     */
    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("autoplayConfig", autoplayConfig)
                .add("predecessorItems", predecessorItems)
                .toString();
    }

    /**
     * Mutable, with public fields that the Parser's field handlers write directly, so one instance
     * must not be shared across threads while it is being filled.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends Collection.Builder {
        /**
         * Required: build() throws if this is still null.
         */
        public AutoPlayConfig autoplayConfig;

        /**
         * Optional: may stay null, and the built queue then holds Optional.absent().
         */
        public Items predecessorItems;

        /**
         * Builds a new instance of {@link com.amazon.atv.discovery.ContinuousPlaybackQueue} using the values currently
         * set in the {@link com.amazon.atv.discovery.ContinuousPlaybackQueue.Builder}.
         *
         * @return A new {@link com.amazon.atv.discovery.ContinuousPlaybackQueue} using the values currently set on the
         * {@link com.amazon.atv.discovery.ContinuousPlaybackQueue.Builder}.
         */
        @Override
        public ContinuousPlaybackQueue build() {
            // All validation of the added fields happens in the constructor, so build() can throw
            // NullPointerException when autoplayConfig is unset.
            return new ContinuousPlaybackQueue(this);
        }
    }

    /**
     * Maps each known JSON field name to a handler that writes one builder field, then checks the
     * required fields and builds; unknown field names are ignored.
     */
    public static class Parser extends JacksonJsonParserBase<ContinuousPlaybackQueue> {
        /**
         * The sub-parsers are created once in the constructor and shared by every parse call on
         * this instance.
         */
        private final Analytics.Parser mAnalyticsParser;
        /**
         * The shared singleton string parser, used for the text, subtext and debugAttributes
         * fields.
         */
        private final SimpleParsers.StringParser mStringParser;
        private final AutoPlayConfig.Parser mAutoPlayConfigParser;
        private final EnumParser<CollectionType> mCollectionTypeParser;
        /**
         * Used for both "items" and "predecessorItems", because the two fields share the Items
         * type.
         */
        private final Items.Parser mItemsParser;
        private final ListParser<ActionConsequence> mActionConsequencesParser;
        private final ListParser<Action> mActionListParser;
        /**
         * Parses an object whose string keys map to lists of Action; it has its own Action.Parser,
         * separate from the one inside mActionListParser.
         */
        private final MapParser<String, ImmutableList<Action>> mItemTypeToActionMapParser;

        /**
         * Builds the sub-parsers first, because the anonymous handlers below capture them. The
         * handler table is assigned last, as the final step of construction.
         */
        public Parser( @Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mAnalyticsParser = new Analytics.Parser(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mAutoPlayConfigParser = new AutoPlayConfig.Parser(objectMapper);
            mCollectionTypeParser = EnumParser.newParser(CollectionType.class);
            mItemsParser = new Items.Parser(objectMapper);
            mActionConsequencesParser = ListParser.newParser(new ActionConsequence.Parser(objectMapper));
            mActionListParser = ListParser.newParser(new Action.Parser(objectMapper));
            // Combines the string key parser with a new list-of-Action parser, so each map value
            // is parsed as a JSON array of actions.
            mItemTypeToActionMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, ListParser.newParser(new Action.Parser(objectMapper)));
            // ImmutableMap.Builder rejects duplicate keys at build(), so registering the same
            // field name twice would make this constructor throw.
            final ImmutableMap.Builder<String, FieldParser> builder = ImmutableMap.builder();
            // Each handler has two forms. The tree form reads the field's value from the parent
            // node; the streaming form is entered with the parser on the FIELD_NAME token and must
            // consume exactly that field's value.
            builder.put("version", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final ContinuousPlaybackQueue.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    // The name comes from iterating this same node's field names, so the lookup
                    // finds a value; a JSON null shows up as a NullNode and is not a Java null.
                    final JsonNode valueNode = node.get(fieldName);
                    // Unlike the other fields, version is primitive and cannot hold null, so an
                    // explicit null is a contract error and not an unset value.
                    if (valueNode.isNull()) {
                        throw new JsonContractException("primitive field version can't be null");
                    }
                    // Stored on the inherited builder field; parsePrimitiveInt decides what counts
                    // as a valid integer.
                    builder.version = SimpleParsers.parsePrimitiveInt(valueNode);
                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final ContinuousPlaybackQueue.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    // Moves from the FIELD_NAME token onto the value token, so the null check and
                    // the sub-parser both see the value itself.
                    parser.nextToken();
                    // The thrown exception is caught by the parse loop and only logged, so
                    // {"version":null} leaves version unset, and the parse then fails at the
                    // required-field check.
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        throw new JsonContractException("primitive field version can't be null");
                    }
                    builder.version = SimpleParsers.parsePrimitiveInt(parser);
                }
            });

            // Optional field: an explicit JSON null stores null, and anything else goes to the
            // Analytics sub-parser.
            builder.put("analytics", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final ContinuousPlaybackQueue.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode valueNode = node.get(fieldName);
                    final Analytics value;
                    // The null check comes before the sub-parser so that the sub-parser is never
                    // called with a null value.
                    if (valueNode.isNull()) {
                        value = null;
                    }
                    else {
                        value = mAnalyticsParser.parse(valueNode);
                    }
                    // Assignment overwrites, so in the streaming path a repeated key keeps its
                    // last value; for example, {"analytics":{...},"analytics":null} ends with
                    // null.
                    builder.analytics= value;
                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final ContinuousPlaybackQueue.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    // The parser must be on the value token before mAnalyticsParser.parse(parser),
                    // which starts reading from the current token.
                    parser.nextToken();
                    final Analytics value;
                    // An explicit null is consumed by the nextToken call above, and the outer
                    // loop's next nextToken then moves past it.
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        value = null;
                    }
                    else {
                        value = mAnalyticsParser.parse(parser);
                    }
                    builder.analytics= value;
                }
            });

            // Plain string field inherited from Collection.Builder; the shared string parser
            // decides what a non-string value does.
            builder.put("subtext", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final ContinuousPlaybackQueue.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode valueNode = node.get(fieldName);
                    final String value;
                    if (valueNode.isNull()) {
                        value = null;
                    }
                    else {
                        value = mStringParser.parse(valueNode);
                    }
                    builder.subtext= value;
                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final ContinuousPlaybackQueue.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    final String value;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        value = null;
                    }
                    else {
                        value = mStringParser.parse(parser);
                    }
                    builder.subtext= value;
                }
            });

            // List of Action; an explicit null clears the field, whereas an empty JSON array goes
            // to the list parser.
            builder.put("collectionActionList", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final ContinuousPlaybackQueue.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode valueNode = node.get(fieldName);
                    final ImmutableList<Action> value;
                    if (valueNode.isNull()) {
                        value = null;
                    }
                    else {
                        value = mActionListParser.parse(valueNode);
                    }
                    builder.collectionActionList= value;
                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final ContinuousPlaybackQueue.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    final ImmutableList<Action> value;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        value = null;
                    }
                    else {
                        value = mActionListParser.parse(parser);
                    }
                    builder.collectionActionList= value;
                }
            });

            // String field that is handled exactly like text and subtext.
            builder.put("debugAttributes", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final ContinuousPlaybackQueue.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode valueNode = node.get(fieldName);
                    final String value;
                    if (valueNode.isNull()) {
                        value = null;
                    }
                    else {
                        value = mStringParser.parse(valueNode);
                    }
                    builder.debugAttributes= value;
                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final ContinuousPlaybackQueue.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    final String value;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        value = null;
                    }
                    else {
                        value = mStringParser.parse(parser);
                    }
                    builder.debugAttributes= value;
                }
            });

            // Main item list of the collection, parsed by the same Items parser that
            // predecessorItems uses.
            builder.put("items", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final ContinuousPlaybackQueue.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode valueNode = node.get(fieldName);
                    final Items value;
                    if (valueNode.isNull()) {
                        value = null;
                    }
                    else {
                        value = mItemsParser.parse(valueNode);
                    }
                    builder.items= value;
                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final ContinuousPlaybackQueue.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    final Items value;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        value = null;
                    }
                    else {
                        value = mItemsParser.parse(parser);
                    }
                    builder.items= value;
                }
            });

            // Each key's value must be an array of actions; a null map value is not special-cased
            // here and is left to the map parser.
            builder.put("itemTypeToActionMap", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final ContinuousPlaybackQueue.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode valueNode = node.get(fieldName);
                    final ImmutableMap<String, ImmutableList<Action>> value;
                    if (valueNode.isNull()) {
                        value = null;
                    }
                    else {
                        value = mItemTypeToActionMapParser.parse(valueNode);
                    }
                    builder.itemTypeToActionMap= value;
                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final ContinuousPlaybackQueue.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    final ImmutableMap<String, ImmutableList<Action>> value;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        value = null;
                    }
                    else {
                        value = mItemTypeToActionMapParser.parse(parser);
                    }
                    builder.itemTypeToActionMap= value;
                }
            });

            // Required field: an explicit null sets null, which the later throwIfAbsent check
            // rejects, and an unrecognised value is left to the enum parser.
            builder.put("type", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final ContinuousPlaybackQueue.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode valueNode = node.get(fieldName);
                    final CollectionType value;
                    if (valueNode.isNull()) {
                        value = null;
                    }
                    else {
                        value = mCollectionTypeParser.parse(valueNode);
                    }
                    builder.type= value;
                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final ContinuousPlaybackQueue.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    final CollectionType value;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        value = null;
                    }
                    else {
                        value = mCollectionTypeParser.parse(parser);
                    }
                    builder.type= value;
                }
            });

            // List of ActionConsequence, handled the same way as the other optional list fields.
            builder.put("actionConsequences", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final ContinuousPlaybackQueue.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode valueNode = node.get(fieldName);
                    final ImmutableList<ActionConsequence> value;
                    if (valueNode.isNull()) {
                        value = null;
                    }
                    else {
                        value = mActionConsequencesParser.parse(valueNode);
                    }
                    builder.actionConsequences= value;
                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final ContinuousPlaybackQueue.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    final ImmutableList<ActionConsequence> value;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        value = null;
                    }
                    else {
                        value = mActionConsequencesParser.parse(parser);
                    }
                    builder.actionConsequences= value;
                }
            });

            // String field; null and non-null values follow the same pattern as subtext.
            builder.put("text", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final ContinuousPlaybackQueue.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode valueNode = node.get(fieldName);
                    final String value;
                    if (valueNode.isNull()) {
                        value = null;
                    }
                    else {
                        value = mStringParser.parse(valueNode);
                    }
                    builder.text= value;
                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final ContinuousPlaybackQueue.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    final String value;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        value = null;
                    }
                    else {
                        value = mStringParser.parse(parser);
                    }
                    builder.text= value;
                }
            });

            // One of the two fields declared on this class rather than inherited; it feeds the
            // Optional that the constructor builds.
            builder.put("predecessorItems", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final ContinuousPlaybackQueue.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode valueNode = node.get(fieldName);
                    final Items value;
                    if (valueNode.isNull()) {
                        value = null;
                    }
                    else {
                        value = mItemsParser.parse(valueNode);
                    }
                    // Null here becomes Optional.absent() once the queue is built.
                    builder.predecessorItems= value;
                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final ContinuousPlaybackQueue.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    final Items value;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        value = null;
                    }
                    else {
                        value = mItemsParser.parse(parser);
                    }
                    builder.predecessorItems= value;
                }
            });

            // Required field. An explicit null is allowed at this step, but it then fails the
            // throwIfAbsent check, which prevents the NullPointerException the constructor would
            // otherwise throw.
            builder.put("autoplayConfig", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final ContinuousPlaybackQueue.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode valueNode = node.get(fieldName);
                    final AutoPlayConfig value;
                    if (valueNode.isNull()) {
                        value = null;
                    }
                    else {
                        value = mAutoPlayConfigParser.parse(valueNode);
                    }
                    // This is the only place the parser fills Builder.autoplayConfig.
                    builder.autoplayConfig= value;
                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final ContinuousPlaybackQueue.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    final AutoPlayConfig value;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        value = null;
                    }
                    else {
                        value = mAutoPlayConfigParser.parse(parser);
                    }
                    builder.autoplayConfig= value;
                }
            });

            // The table must be assigned here, because the final field is read by both parse
            // methods and must be set before the constructor returns.
            mFieldParsers = builder.build();
        }

        /**
         * Tree-based parse: walks the object's field names, dispatches known ones to their
         * handlers, and ignores the rest.
         */
        @Override
        @Nonnull
        public ContinuousPlaybackQueue parse (@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Rejects a non-object node (such as an array or a scalar) before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "ContinuousPlaybackQueue");
            // A new builder for each call, so no state carries over between parses on the same
            // Parser.
            final Builder builder = new ContinuousPlaybackQueue.Builder();
            // Only top-level names are visited, so nested unknown content needs no skipping here,
            // unlike in the streaming path.
            Iterator<String> iterator = node.getFieldNames();
            while (iterator.hasNext()) {
                final String fieldName = iterator.next();
                final FieldParser fieldParser = mFieldParsers.get(fieldName);
                // Unknown names have no handler and are silently ignored.
                if (fieldParser != null) {
                    try {
                        fieldParser.parse(fieldName, node, builder);
                    }
                    catch (final JsonContractException e) {
                        // Logs and goes on, so one bad optional field does not fail the whole
                        // queue; a bad required field still fails through the checks below.
                        DLog.exception(e, fieldName + " failed to parse when parsing ContinuousPlaybackQueue so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // The checks run after the loop, so a required field is judged on its final state,
            // whatever order the JSON fields came in.
            JsonParsingUtils.throwIfAbsent(builder.version, this, "version");
            JsonParsingUtils.throwIfAbsent(builder.type, this, "type");
            // Ensures build() never reaches the constructor's null check with a missing
            // autoplayConfig.
            JsonParsingUtils.throwIfAbsent(builder.autoplayConfig, this, "autoplayConfig");
            // Reaching here means every present, known field was applied or logged, and the
            // required ones are set.
            return builder.build();
        }

        /**
         * Streaming parse: reads the tokens of one object, which must be the current token, and
         * dispatches each field name to its handler.
         */
        @Override
        @Nonnull
        public ContinuousPlaybackQueue parse (@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // The trace is closed in the finally block, so it ends even when validation or a
            // sub-parser throws.
            final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "ContinuousPlaybackQueue:Parse");
            try {
                // Precondition: the caller must have positioned the parser on START_OBJECT; this
                // method does not advance to it.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
                final Builder builder = new ContinuousPlaybackQueue.Builder();
                // Advances to the first token inside the object, which is either a FIELD_NAME or
                // the object's end.
                JsonToken token = parser.nextToken();
                // Each turn starts on a token that the previous handler or skip left the parser
                // on; the loop stops when isInsideObject reports the end of this object.
                for ( ; JsonValidator.isInsideObject(token) ; token = parser.nextToken()) {
                    // Only field names are acted on; the handlers and the skip logic consume the
                    // values, so other tokens are passed over.
                    if (token == JsonToken.FIELD_NAME) {
                        final String fieldName = parser.getCurrentName();
                        final FieldParser fieldParser = mFieldParsers.get(fieldName);
                        // Unknown field: its value must still be consumed so the loop lands on the
                        // next field name.
                        if (fieldParser == null) {
                            // Moves onto the unknown field's value. For example, with "foo":[1,2]
                            // the parser is now on START_ARRAY.
                            parser.nextToken();
                            // Skips to the matching END_ARRAY or END_OBJECT for a container value,
                            // and does nothing for a scalar; the loop's nextToken then reaches the
                            // next field or the end.
                            parser.skipChildren();
                        }
                        else {
                            // Each handler first calls nextToken itself, so the parser is still on
                            // FIELD_NAME when it is passed in.
                            try {
                                fieldParser.parse(fieldName, parser, builder);
                            }
                            catch (final JsonContractException e) {
                                // Same recovery as the tree path: the error is logged, and the
                                // loop continues from wherever the handler left the parser.
                                DLog.exception(e, fieldName + " failed to parse when parsing ContinuousPlaybackQueue so we may drop this from the response (if field was required). Will try to continue parsing.");
                            }
                        }
                    }
                }
                // The current location is passed along so that a missing-field error can point to
                // where the object ended in the input.
                JsonParsingUtils.throwIfAbsent(builder.version, this, "version", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.type, this, "type", parser.getCurrentLocation());
                // Last required check; after this, build() cannot fail on autoplayConfig.
                JsonParsingUtils.throwIfAbsent(builder.autoplayConfig, this, "autoplayConfig", parser.getCurrentLocation());
                return builder.build();
            }
            finally {
                // Runs on every exit path, including exceptions, so no trace started here is left
                // open.
                Profiler.endTrace(traceKey);
            }
        }

        /**
         * Two entry points per field, one for each input style, so a field's null and required
         * handling sits in one handler.
         */
        private interface FieldParser {
            /**
             * Tree form: reads the named field from the parent node and writes it to the builder.
             */
            void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final ContinuousPlaybackQueue.Builder builder) throws IOException, JsonParseException, JsonContractException;

            /**
             * Streaming form: called with the parser on the field's FIELD_NAME token; it must
             * advance to the value and consume all of it.
             */
            void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final ContinuousPlaybackQueue.Builder builder) throws IOException, JsonParseException, JsonContractException;
        }

        /**
         * Filled once at the end of the constructor and read-only afterwards, so concurrent parse
         * calls share it without changing it.
         */
        @Nonnull
        private final ImmutableMap<String, FieldParser> mFieldParsers;
    }
}
