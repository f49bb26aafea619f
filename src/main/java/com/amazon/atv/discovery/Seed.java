/*
 * Seed is an immutable value holding an optional list of Action, a required list of Item and a
 * required text, read from JSON by the nested Parser. Parser can read either a streaming
 * JsonParser or an already built JsonNode tree. Both paths look up each JSON field name in one
 * shared map of FieldParser entries. Each entry writes its parsed value straight into the public
 * fields of a mutable Builder. Unknown fields are skipped, and a JsonContractException in one
 * field is logged so the rest of the object is still read. The two required fields are then passed
 * to throwIfAbsent before Builder.build() runs the Seed constructor, which checks them again.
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
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

import static com.google.common.base.Preconditions.checkNotNull;

public class Seed {
    /**
     * Absent when the JSON value was null or the field never appeared. The parser does not check
     * this field after the loop.
     */
    public final Optional<ImmutableList<Action>> seedActions;
    public final ImmutableList<Item> seedItems;
    public final String seedText;
    /**
     * Optional.fromNullable turns a null action list into an absent Optional. The checkNotNull
     * calls throw NullPointerException with the given message, so calling build() on a Builder
     * missing items or text fails here.
     */
    private Seed(@Nonnull Builder builder) {
        seedActions = Optional.fromNullable(builder.seedActions);
        seedItems = checkNotNull(builder.seedItems, "Unexpected null field: seedItems");
        seedText = checkNotNull(builder.seedText, "Unexpected null field: seedText");
    }
    @Override
    public boolean equals(Object other) {
        // Compares all three fields. Two absent seedActions count as equal, and the ImmutableList
        // fields compare element by element in order.
        return other == this || (other instanceof Seed &&
                Objects.equal(this.seedActions, ((Seed)other).seedActions) &&
                Objects.equal(this.seedItems, ((Seed)other).seedItems) &&
                Objects.equal(this.seedText, ((Seed)other).seedText));
    }
    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal Seeds get equal hash codes.
        return Objects.hashCode(seedActions, seedItems, seedText);
    }
    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("seedActions", seedActions)
                .add("seedItems", seedItems)
                .add("seedText", seedText)
                .toString();
    }

    /**
     * Parses an instance of Seed.
     */
    public static class Parser extends JacksonJsonParserBase<Seed> {
        /**
         * {@link Action} list parser.
         */
        @Nonnull
        private final ListParser<Action> mActionListParser;

        /**
         * {@link Item} list parser.
         */
        @Nonnull
        private final ListParser<Item> mItemListParser;

        /**
         * {@link String} parser for member: {@code seedText}.
         */
        @Nonnull
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

        /**
         * JSON field parsers.
         */
        @Nonnull
        private final ImmutableMap<String, FieldParser> mFieldParsers;

        /**
         * Both list parsers wrap element parsers built with the same ObjectMapper. The map built
         * below is shared by both parse overloads, so a new JSON field needs an entry here plus a
         * matching Builder field.
         */
        public Parser(@Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
            mItemListParser = ListParser.newParser(new Item.Parser(objectMapper));
            mActionListParser = ListParser.newParser(new Action.Parser(objectMapper));
            ImmutableMap.Builder<String, FieldParser> fieldParserBuilder = ImmutableMap.builder();

            fieldParserBuilder.put("seedActions", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node,
                        @Nonnull final Builder builder)
                            throws IOException, JsonParseException, JsonContractException {
                    checkNotNull(fieldName, "fieldName");
                    checkNotNull(node, "node");
                    checkNotNull(builder, "builder");

                    // Tree path callers pass only names taken from this node's own field iterator,
                    // so value is a real node. A JSON null becomes a null list, leaving
                    // seedActions absent.
                    JsonNode value = node.get(fieldName);
                    ImmutableList<Action> parsedValue;
                    if (value.isNull()) {
                        parsedValue = null;
                    } else {
                        parsedValue = mActionListParser.parse(value);
                    }

                    builder.seedActions = parsedValue;
                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser,
                        @Nonnull final Builder builder) throws IOException, JsonParseException,
                            JsonContractException {
                    checkNotNull(fieldName, "fieldName");
                    checkNotNull(parser, "parser");
                    checkNotNull(builder, "builder");

                    // On entry the parser sits on the FIELD_NAME token, so this step moves it onto
                    // the value. For "seedActions": null the current token becomes VALUE_NULL and
                    // the builder gets null. Otherwise the list parser starts at the array's first
                    // token.
                    parser.nextToken();
                    ImmutableList<Action> parsedValue;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        parsedValue = null;
                    } else {
                        parsedValue = mActionListParser.parse(parser);
                    }

                    // Assigning last means a JsonContractException thrown by the list parser
                    // leaves the builder's earlier value untouched.
                    builder.seedActions = parsedValue;
                }
            });

            fieldParserBuilder.put("seedItems", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node,
                        @Nonnull final Builder builder)
                            throws IOException, JsonParseException, JsonContractException {
                    checkNotNull(fieldName, "fieldName");
                    checkNotNull(node, "node");
                    checkNotNull(builder, "builder");

                    // A null here is stored as null and later rejected by the required check on
                    // seedItems, not by this parser.
                    JsonNode value = node.get(fieldName);
                    ImmutableList<Item> parsedValue;
                    if (value.isNull()) {
                        parsedValue = null;
                    } else {
                        parsedValue = mItemListParser.parse(value);
                    }

                    builder.seedItems = parsedValue;                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser,
                        @Nonnull final Builder builder)
                            throws IOException, JsonParseException, JsonContractException {
                    checkNotNull(fieldName, "fieldName");
                    checkNotNull(parser, "parser");
                    checkNotNull(builder, "builder");

                    // Same token step as for seedActions: move from the field name onto the value
                    // before reading.
                    parser.nextToken();
                    ImmutableList<Item> parsedValue;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        parsedValue = null;
                    } else {
                        parsedValue = mItemListParser.parse(parser);
                    }

                    builder.seedItems = parsedValue;                }
            });

            fieldParserBuilder.put("seedText", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node,
                        @Nonnull final Builder builder)
                            throws IOException, JsonParseException, JsonContractException {
                    checkNotNull(fieldName, "fieldName");
                    checkNotNull(node, "node");
                    checkNotNull(builder, "builder");

                    // Takes the field's value node; a JSON null maps to a null seedText, which the
                    // required check after the field loop then reports.
                    JsonNode value = node.get(fieldName);
                    String parsedValue;
                    if (value.isNull()) {
                        parsedValue = null;
                    } else {
                        parsedValue = mStringParser.parse(value);
                    }

                    builder.seedText = parsedValue;                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser,
                        @Nonnull final Builder builder)
                            throws IOException, JsonParseException, JsonContractException {
                    checkNotNull(fieldName, "fieldName");
                    checkNotNull(parser, "parser");
                    checkNotNull(builder, "builder");

                    // Moves from the field name onto the string value before the string parser
                    // reads it.
                    parser.nextToken();
                    String parsedValue;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        parsedValue = null;
                    } else {
                        parsedValue = mStringParser.parse(parser);
                    }

                    builder.seedText = parsedValue;                }
            });

            mFieldParsers = fieldParserBuilder.build();
        }

        @Override
        @Nonnull
        public Seed parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException,
                    JsonContractException {
            // The trace starts before any token is read and ends in the finally block, so it
            // closes even when parsing throws.
            final TraceKey trace = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "Seed:Parse");
            try {
                // Precondition: the caller must already have advanced the parser to START_OBJECT.
                // This method does not move onto it.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

                Builder builder = new Builder();

                JsonToken token = parser.nextToken();
                // Keeps reading tokens while JsonValidator.isInsideObject reports the token still
                // belongs to this object. Only FIELD_NAME tokens trigger work.
                while (JsonValidator.isInsideObject(token)) {
                    if (token == JsonToken.FIELD_NAME) {
                        String fieldName = parser.getCurrentName();

                        FieldParser fieldParser = mFieldParsers.get(fieldName);
                        // For an unknown name, the parser first steps onto the value. skipChildren
                        // then skips a whole nested object or array, and does nothing for a
                        // scalar.
                        if (fieldParser == null) {
                            // skip current token: field name
                            parser.nextToken();
                            // skip field value. parser will automatically deal with this
                            parser.skipChildren();
                        } else {
                            try {
                                // Each field parser consumes its whole value, so the nextToken
                                // below lands on the next field name or on the object's end. If a
                                // key appears twice, the later value overwrites the earlier one.
                                fieldParser.parse(fieldName, parser, builder);
                            } catch (JsonContractException jce) {
                                // The failed field keeps whatever the builder held before, usually
                                // null. A failure in a required field then surfaces at the
                                // throwIfAbsent checks after the loop.
                                DLog.exception(jce, fieldName + " failed to parse when parsing Seed"
                                        + " so we may drop this from the response (if field was required). Will try "
                                        + "to continue parsing.");
                            }
                        }
                    }

                    token = parser.nextToken();
                }

                // Only seedItems and seedText are checked here; seedActions is optional. The
                // current location is passed along with the field name.
                JsonParsingUtils.throwIfAbsent(builder.seedItems, this, "seedItems", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.seedText, this, "seedText", parser.getCurrentLocation());

                // The constructor checks both required fields again with checkNotNull.
                return builder.build();
            } finally {
                Profiler.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public Seed parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // The tree is already fully read, so an unknown name needs no skipping and just
            // continues. Known names dispatch through the same map as the streaming path.
            JsonParsingUtils.throwIfNotObject(node, "Seed");

            Builder builder = new Builder();
            for (Iterator< String > i = node.getFieldNames(); i.hasNext();) {
                final String fieldName = i.next();
                final FieldParser fieldParser = mFieldParsers.get(fieldName);
                if (fieldParser == null) {
                    continue;
                }

                try {
                    fieldParser.parse(fieldName, node, builder);
                } catch (JsonContractException jce) {
                    // Same rule as the streaming path: log the failure, leave the builder field as
                    // it was, and go on with the next name.
                    DLog.exception(jce, fieldName + " failed to parse when parsing Seed"
                            + " so we may drop this from the response (if field was required). Will try to continue "
                            + "parsing.");
                }
            }

            // Same required checks as the streaming path, without a location argument.
            JsonParsingUtils.throwIfAbsent(builder.seedItems, this, "seedItems");
            JsonParsingUtils.throwIfAbsent(builder.seedText, this, "seedText");

            return builder.build();
        }

        /**
         * Generic JSON field parser.
         */
        private interface FieldParser {
            /**
             * Every field needs both overloads, one per input mode. Each implementation assigns
             * its Builder field as its last step, after the value has parsed.
             */
            void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull Builder builder)
                    throws IOException, JsonParseException, JsonContractException;
            void parse(@Nonnull String fieldName, @Nonnull JsonParser parser, @Nonnull Builder builder)
                    throws IOException, JsonParseException, JsonContractException;
        }
    }

    /**
     * Builder.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        /**
         * Public so the field parsers can write them directly. Each stays null until its field is
         * parsed, and only seedItems and seedText must be non-null by build().
         */
        public ImmutableList<Action> seedActions;
        public ImmutableList<Item> seedItems;
        public String seedText;
        public Builder() {
        }
        @Nonnull
        public Seed build() {
            // Does not reset the builder, so a second call yields another Seed holding the same
            // list instances.
            return new Seed(this);
        }
    }
}
