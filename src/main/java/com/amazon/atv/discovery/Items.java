/*
 * Turns one JSON object into an immutable Items value, taking input either as an already-read
 * JsonNode tree or as a streaming JsonParser. Both parse paths create a fresh Builder and look up
 * each field name in a map of per-field handlers that the Parser constructor builds once. Each
 * handler converts its value and writes it straight into the Builder's public fields. A handler's
 * JsonContractException is logged and swallowed so the remaining fields are still read; the
 * required-field checks run only after the whole object has been consumed. The Builder then passes
 * its state to the private Items constructor, which wraps the action list in an Optional and
 * unboxes the counts.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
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
 * Immutable result of one Items JSON object. itemList is required, itemActionList may be absent,
 * numItems and maxItems are required, and startIndex defaults to 0 when not set.
 */
public class Items {

    /**
     * One Parser can handle many objects, because each parse call makes its own Builder; the list
     * parsers and the handler map are fixed once the constructor returns.
     */
    public static class Parser extends JacksonJsonParserBase<Items> {

        /**
         * Parses each element of the itemList array with an Item.Parser that shares this parser's
         * ObjectMapper.
         */
        private final ListParser<Item> mItemListParser;

        /**
         * Parses each element of the itemActionList array the same way, with an Action.Parser.
         */
        private final ListParser<Action> mActionListParser;

        /**
         * Keyed by the exact, case-sensitive JSON field name. A name that is not in this map is
         * ignored by the tree path and skipped over by the streaming path.
         */
        private final ImmutableMap<String, FieldParser> mFieldParsers;

        /**
         * Each handler has a tree form, which reads node.get(fieldName) from the parent object,
         * and a streaming form, which is entered on the FIELD_NAME token and advances onto the
         * value itself.
         */
        private interface FieldParser {
            void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException;
            void parse(@Nonnull String fieldName, @Nonnull JsonParser parser, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException;
        }

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mItemListParser = ListParser.newParser(new Item.Parser(objectMapper));
            mActionListParser = ListParser.newParser(new Action.Parser(objectMapper));
            final ImmutableMap.Builder<String, FieldParser> fieldParserBuilder = ImmutableMap.builder();

            // JSON null stores null here, so itemActionList ends up as Optional.absent(), exactly
            // as when the key is missing.
            fieldParserBuilder.put("itemActionList", new FieldParser() {

                @Override
                public final void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    // fieldName comes from this object's own keys, so get returns a node; a JSON
                    // null arrives as a node whose isNull is true, not as a Java null.
                    JsonNode valueNode = node.get(fieldName);
                    ImmutableList<Action> value;
                    if (valueNode.isNull()) {
                        value = null;
                    } else {
                        value = mActionListParser.parse(valueNode);
                    }
                    builder.itemActionList = value;
                }

                @Override
                public final void parse(@Nonnull String fieldName, @Nonnull JsonParser parser, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    // Moves from the FIELD_NAME token onto the value, so the value is the current
                    // token when it is tested and handed to the list parser.
                    parser.nextToken();
                    ImmutableList<Action> value;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        value = null;
                    } else {
                        value = mActionListParser.parse(parser);
                    }
                    builder.itemActionList = value;
                }
            });

            // A JSON null here leaves itemList null, and parse later rejects that as absent, the
            // same as a missing key.
            fieldParserBuilder.put("itemList", new FieldParser() {

                @Override
                public final void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    JsonNode valueNode = node.get(fieldName);
                    ImmutableList<Item> value;
                    if (valueNode.isNull()) {
                        value = null;
                    } else {
                        value = mItemListParser.parse(valueNode);
                    }
                    builder.itemList = value;
                }

                @Override
                public final void parse(@Nonnull String fieldName, @Nonnull JsonParser parser, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    ImmutableList<Item> value;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        value = null;
                    } else {
                        value = mItemListParser.parse(parser);
                    }
                    builder.itemList = value;
                }
            });

            fieldParserBuilder.put("numItems", new FieldParser() {

                @Override
                public final void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    JsonNode valueNode = node.get(fieldName);
                    int value;
                    if (valueNode.isNull()) {
                        // An int cannot hold null. This throw is caught by the field loop, which
                        // logs it and leaves numItems unset.
                        throw new JsonContractException("primitive field numItems can't be null");
                    } else {
                        value = SimpleParsers.parsePrimitiveInt(valueNode);
                    }
                    builder.numItems = value;
                }

                @Override
                public final void parse(@Nonnull String fieldName, @Nonnull JsonParser parser, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    // The null check comes after nextToken, so a throw leaves the parser on the
                    // VALUE_NULL token, and the loop's next nextToken moves past it to the
                    // following field.
                    parser.nextToken();
                    int value;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        throw new JsonContractException("primitive field numItems can't be null");
                    } else {
                        value = SimpleParsers.parsePrimitiveInt(parser);
                    }
                    builder.numItems = value;
                }
            });

            // Same shape as numItems; a null or failed value leaves maxItems unset, and parse then
            // rejects the object.
            fieldParserBuilder.put("maxItems", new FieldParser() {

                @Override
                public final void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    JsonNode valueNode = node.get(fieldName);
                    int value;
                    if (valueNode.isNull()) {
                        throw new JsonContractException("primitive field maxItems can't be null");
                    } else {
                        value = SimpleParsers.parsePrimitiveInt(valueNode);
                    }
                    builder.maxItems = value;
                }

                @Override
                public final void parse(@Nonnull String fieldName, @Nonnull JsonParser parser, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    int value;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        throw new JsonContractException("primitive field maxItems can't be null");
                    } else {
                        value = SimpleParsers.parsePrimitiveInt(parser);
                    }
                    builder.maxItems = value;
                }
            });

            // A JSON null throws here, but startIndex is a primitive int that parse never checks,
            // so it stays 0. For example, {"startIndex": null} and an object without the key both
            // give startIndex 0.
            fieldParserBuilder.put("startIndex", new FieldParser() {

                @Override
                public final void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    JsonNode valueNode = node.get(fieldName);
                    int value;
                    if (valueNode.isNull()) {
                        throw new JsonContractException("primitive field startIndex can't be null");
                    } else {
                        value = SimpleParsers.parsePrimitiveInt(valueNode);
                    }
                    builder.startIndex = value;
                }

                @Override
                public final void parse(@Nonnull String fieldName, @Nonnull JsonParser parser, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    int value;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        throw new JsonContractException("primitive field startIndex can't be null");
                    } else {
                        value = SimpleParsers.parsePrimitiveInt(parser);
                    }
                    builder.startIndex = value;
                }
            });
            // ImmutableMap.Builder.build throws IllegalArgumentException on a duplicate key, so
            // each field name may be registered only once.
            mFieldParsers = fieldParserBuilder.build();
        }

        @Override
        @Nonnull
        public Items parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Runs before the loop, so the field walk only ever sees an object node.
            JsonParsingUtils.throwIfNotObject(node, "Items");
            final Builder builder = new Builder();
            // Keys without a handler are passed over. For a key repeated in the source JSON, only
            // the value the tree kept is seen.
            for (final Iterator<String> fieldNames = node.getFieldNames(); fieldNames.hasNext();) {
                final String fieldName = fieldNames.next();
                final FieldParser fieldParser = mFieldParsers.get(fieldName);
                if (fieldParser != null) {
                    try {
                        fieldParser.parse(fieldName, node, builder);
                    } catch (final JsonContractException e) {
                        DLog.exception(e, fieldName
                                + " failed to parse when parsing Items so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // A missing or failed itemList, numItems or maxItems reaches here as null. startIndex
            // is optional and is not checked.
            JsonParsingUtils.throwIfAbsent(builder.itemList, this, "itemList");
            JsonParsingUtils.throwIfAbsent(builder.numItems, this, "numItems");
            JsonParsingUtils.throwIfAbsent(builder.maxItems, this, "maxItems");
            return builder.build();
        }

        @Override
        @Nonnull
        public Items parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // The trace is ended in the finally block, so it closes even when a field or a
            // required-field check throws.
            final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "Items:Parse");
            try {
                // The caller must leave the parser on START_OBJECT; this method checks that token
                // but does not advance onto it.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
                final Builder builder = new Builder();
                JsonToken token = parser.nextToken();
                // One field per pass: the handler or the skip is expected to leave the parser on
                // the last token of that field's value, and the nextToken at the bottom then moves
                // on to the next field name or the end of the object.
                while (JsonValidator.isInsideObject(token)) {
                    if (token == JsonToken.FIELD_NAME) {
                        final String fieldName = parser.getCurrentName();
                        final FieldParser fieldParser = mFieldParsers.get(fieldName);
                        if (fieldParser != null) {
                            try {
                                fieldParser.parse(fieldName, parser, builder);
                            } catch (final JsonContractException e) {
                                DLog.exception(e, fieldName
                                        + " failed to parse when parsing Items so we may drop this from the response (if field was required). Will try to continue parsing.");
                            }
                        } else {
                            // Unknown field: step onto its value and, for an object or array, jump
                            // to the matching end token, so nested keys are never mistaken for
                            // Items fields.
                            parser.nextToken();
                            parser.skipChildren();
                        }
                    }
                    token = parser.nextToken();
                }
                // The current location, where reading stopped, is passed so that a missing-field
                // error can point into the input.
                JsonParsingUtils.throwIfAbsent(builder.itemList, this, "itemList", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.numItems, this, "numItems", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.maxItems, this, "maxItems", parser.getCurrentLocation());
                return builder.build();
            } finally {
                Profiler.endTrace(traceKey);
            }
        }
    }

    /**
     * Public mutable fields are filled in directly by the field handlers; a Builder is made inside
     * a single parse call and never shared by the parser.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {

        /**
         * Null means absent; the Items constructor turns it into Optional.absent().
         */
        public ImmutableList<Action> itemActionList;

        public ImmutableList<Item> itemList;

        /**
         * Boxed so that null can mark a count that was never set, which an int could not tell
         * apart from 0.
         */
        public Integer numItems;

        public Integer maxItems;

        /**
         * Primitive, so it starts at 0 and needs no presence check.
         */
        public int startIndex;

        public Builder() {
        }

        /**
         * Throws NullPointerException if itemList, numItems or maxItems was never set.
         */
        public Items build() {
            return new Items(this);
        }
    }

    /**
     * Absent both when the key is missing and when its value was JSON null.
     */
    public final Optional<ImmutableList<Action>> itemActionList;

    /**
     * Never null once constructed; the constructor checks it below.
     */
    public final ImmutableList<Item> itemList;

    public final int numItems;

    public final int maxItems;

    public final int startIndex;

    private Items(final Builder builder) {
        itemActionList = Optional.fromNullable(builder.itemActionList);
        itemList = Preconditions.checkNotNull(builder.itemList, "Unexpected null field: itemList");
        // Auto-unboxing a null Integer throws at this point. Because itemList is checked first, a
        // Builder missing itemList, numItems and maxItems reports only itemList.
        numItems = builder.numItems;
        maxItems = builder.maxItems;
        startIndex = builder.startIndex;
    }

    @Override
    public boolean equals(final Object value) {
        if (value == this) {
            return true;
        }
        if (!(value instanceof Items)) {
            return false;
        }
        final Items other = (Items) value;
        // Compares all five fields, including startIndex and the Optional wrapper, so two Items
        // with equal lists and counts but startIndex 0 and 10 are not equal.
        return Objects.equal(itemActionList, other.itemActionList)
               && Objects.equal(itemList, other.itemList)
               && Objects.equal(numItems, other.numItems)
               && Objects.equal(maxItems, other.maxItems)
               && Objects.equal(startIndex, other.startIndex);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal Items always have equal hash
        // codes.
        return Objects.hashCode(itemActionList,
                                itemList,
                                numItems,
                                maxItems,
                                startIndex);
    }

    @Override
    public String toString() {
        // Lists every field in declaration order; the action list prints through Optional's own
        // toString.
        return Objects.toStringHelper(this)
            .add("itemActionList", itemActionList)
            .add("itemList", itemList)
            .add("numItems", numItems)
            .add("maxItems", maxItems)
            .add("startIndex", startIndex)
            .toString();
    }
}
