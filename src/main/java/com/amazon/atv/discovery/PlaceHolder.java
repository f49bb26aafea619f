/*
 * Turns a JSON object into an immutable PlaceHolder, either from an already-built Jackson tree or
 * from a streaming JsonParser. Both parse paths share one table that maps JSON keys to handlers,
 * and each handler writes its value into a fresh Builder. Unknown keys are ignored. A handler that
 * hits a contract error is logged rather than rethrown, so parsing moves on to the other fields.
 * Once every field has been visited, the required fields "type", "placeHolderType" and "version"
 * are checked, and only then is build() called, so the order of keys in the JSON does not matter.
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
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.org.codehaus.jackson.JsonNode;
import com.amazon.org.codehaus.jackson.JsonParseException;
import com.amazon.org.codehaus.jackson.JsonParser;
import com.amazon.org.codehaus.jackson.JsonToken;
import com.amazon.org.codehaus.jackson.map.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * An item that stands in for content of a given place holder type.
 */
public class PlaceHolder extends Item {

    /**
     * A label for this type of place holder.
     */
    public final String placeHolderType;

    /**
     * Item's own fields are filled by super(builder) before placeHolderType is checked. A builder
     * whose placeHolderType was never set, or was set to JSON null, fails here with a
     * NullPointerException naming the field.
     */
    private PlaceHolder(final Builder builder) {
        super(builder);

        this.placeHolderType = Preconditions.checkNotNull(builder.placeHolderType, "Unexpected null field: placeHolderType");
    }


    /**
     * The identity test returns early, and only another PlaceHolder can be equal. Inherited fields
     * are compared by Item.equals, and placeHolderType is compared with the null-safe
     * Objects.equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof PlaceHolder)) {
            return false;
        }
        final PlaceHolder other = (PlaceHolder) o;
        return super.equals(o)
           && Objects.equal(this.placeHolderType, other.placeHolderType);
    }


    /**
     * Folds the inherited hash together with placeHolderType, the same fields equals compares, so
     * equal instances hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), this.placeHolderType);
    }

    /**
     * Only placeHolderType is printed; inherited Item fields are left out of this string.
     */
    @Override
    public String toString() {
        return Objects.toStringHelper(this)
           .add("placeHolderType", this.placeHolderType).toString();
    }

    /**
     * Builder for PlaceHolder instances.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder extends Item.Builder {
        /**
         * Public and mutable; it stays null until a parser handler or a caller sets it, and
         * build() rejects null.
         */
        public String placeHolderType;


        /**
         * Each call creates a new instance from the builder's current field values, so the builder
         * itself is not cleared.
         */
        @Override
        public PlaceHolder build() {
            return new PlaceHolder(this);
        }
    }

    /**
     * The parser for PlaceHolder.
     */
    public static class Parser extends JacksonJsonParserBase<PlaceHolder> {
        /**
         * Built with the same ObjectMapper as this parser, so nested analytics objects are parsed
         * with the same settings.
         */
        private final Analytics.Parser mAnalyticsParser;
        private final EnumParser<ItemType> mItemTypeParser;
        private final SimpleParsers.StringParser mStringParser;
        /**
         * Maps each recognized JSON key to the handler that reads it into a Builder; any key not
         * present here is skipped by both parse methods.
         */
        private final ImmutableMap<String, FieldParser> mFieldParsers;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            this.mAnalyticsParser = new Analytics.Parser(mapper);
            this.mItemTypeParser = EnumParser.newParser(ItemType.class);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;

            // ImmutableMap.Builder rejects duplicate keys when build() is called, so each JSON key
            // can be registered only once.
            final ImmutableMap.Builder<String, FieldParser> fieldParserBuilder = ImmutableMap.builder();



            // Writes the inherited builder.type through the ItemType enum parser. An explicit JSON
            // null stores null, which the required-field check for "type" then sees.
            fieldParserBuilder.put("type", new FieldParser() {
                @Override
                public void parse(@Nonnull final String name, @Nonnull final JsonNode node,
                        @Nonnull final PlaceHolder.Builder builder) throws IOException, JsonParseException,
                        JsonContractException {
                    Preconditions.checkNotNull(name, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    // In the tree path this name comes from the node's own field names, so
                    // fieldNode is present. isNull() tests for a JSON null literal, not a missing
                    // field.
                    final JsonNode fieldNode = node.get(name);
                    final ItemType field;
                    if (fieldNode.isNull()) {

                        field = null;
                    } else {
                        field = mItemTypeParser.parse(fieldNode);
                    }
                    builder.type = field;
                }

                @Override
                public void parse(@Nonnull final String name, @Nonnull final JsonParser parser,
                        @Nonnull final PlaceHolder.Builder builder) throws IOException, JsonParseException,
                        JsonContractException {
                    Preconditions.checkNotNull(name, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    // Move from the field name token to the array/object or primitive value:
                    parser.nextToken();

                    final ItemType field;
                    // After the advance, the current token is the value itself; VALUE_NULL becomes
                    // null, and any other token is handed to the enum parser, which starts reading
                    // at that token.
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {

                        field = null;
                    } else {
                        field = mItemTypeParser.parse(parser);
                    }
                    builder.type = field;
                }
            });
            // Accepts a JSON null here and stores null, but a null placeHolderType cannot survive
            // build() because the constructor's null check throws.
            fieldParserBuilder.put("placeHolderType", new FieldParser() {
                @Override
                public void parse(@Nonnull final String name, @Nonnull final JsonNode node,
                        @Nonnull final PlaceHolder.Builder builder) throws IOException, JsonParseException,
                        JsonContractException {
                    Preconditions.checkNotNull(name, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode fieldNode = node.get(name);
                    final String field;
                    if (fieldNode.isNull()) {

                        field = null;
                    } else {
                        // Delegates to the shared string parser singleton, so the same instance
                        // serves every parse call.
                        field = mStringParser.parse(fieldNode);
                    }
                    builder.placeHolderType = field;
                }

                @Override
                public void parse(@Nonnull final String name, @Nonnull final JsonParser parser,
                        @Nonnull final PlaceHolder.Builder builder) throws IOException, JsonParseException,
                        JsonContractException {
                    Preconditions.checkNotNull(name, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    // Move from the field name token to the array/object or primitive value:
                    parser.nextToken();

                    final String field;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {

                        field = null;
                    } else {
                        field = mStringParser.parse(parser);
                    }
                    builder.placeHolderType = field;
                }
            });
            // The only optional field: nothing checks analytics after the loop, so JSON null or an
            // absent key leaves builder.analytics null.
            fieldParserBuilder.put("analytics", new FieldParser() {
                @Override
                public void parse(@Nonnull final String name, @Nonnull final JsonNode node,
                        @Nonnull final PlaceHolder.Builder builder) throws IOException, JsonParseException,
                        JsonContractException {
                    Preconditions.checkNotNull(name, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode fieldNode = node.get(name);
                    final Analytics field;
                    if (fieldNode.isNull()) {

                        field = null;
                    } else {
                        field = mAnalyticsParser.parse(fieldNode);
                    }
                    builder.analytics = field;
                }

                @Override
                public void parse(@Nonnull final String name, @Nonnull final JsonParser parser,
                        @Nonnull final PlaceHolder.Builder builder) throws IOException, JsonParseException,
                        JsonContractException {
                    Preconditions.checkNotNull(name, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    // Move from the field name token to the array/object or primitive value:
                    parser.nextToken();

                    final Analytics field;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {

                        field = null;
                    } else {
                        field = mAnalyticsParser.parse(parser);
                    }
                    builder.analytics = field;
                }
            });
            // version is a primitive int, so null cannot be stored; JSON null raises a
            // JsonContractException instead. The parse loop catches and logs that exception,
            // leaving builder.version at whatever value the builder already held.
            fieldParserBuilder.put("version", new FieldParser() {
                @Override
                public void parse(@Nonnull final String name, @Nonnull final JsonNode node,
                        @Nonnull final PlaceHolder.Builder builder) throws IOException, JsonParseException,
                        JsonContractException {
                    Preconditions.checkNotNull(name, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode fieldNode = node.get(name);
                    final int field;
                    if (fieldNode.isNull()) {
                        throw new JsonContractException("primitive field version can't be null");
                    } else {
                        field = SimpleParsers.parsePrimitiveInt(fieldNode);
                    }
                    builder.version = field;
                }

                @Override
                public void parse(@Nonnull final String name, @Nonnull final JsonParser parser,
                        @Nonnull final PlaceHolder.Builder builder) throws IOException, JsonParseException,
                        JsonContractException {
                    Preconditions.checkNotNull(name, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    // Move from the field name token to the array/object or primitive value:
                    parser.nextToken();

                    final int field;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        throw new JsonContractException("primitive field version can't be null");
                    } else {
                        field = SimpleParsers.parsePrimitiveInt(parser);
                    }
                    builder.version = field;
                }
            });

            // After construction, the table is never changed; all per-call state lives in the
            // Builder each parse call creates.
            this.mFieldParsers = fieldParserBuilder.build();
        }

        /**
         * Tree-based parse. For example, {"type": t, "placeHolderType": null, "version": 3,
         * "extra": 1} skips "extra" and stores a null placeHolderType. That null is passed to
         * throwIfAbsent, and if it got past that check, build() would still fail in the
         * constructor.
         */
        @Override
        @Nonnull
        public PlaceHolder parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Rejects arrays and scalars before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "PlaceHolder");

            final PlaceHolder.Builder builder = new PlaceHolder.Builder();

            final Iterator<String> fieldNames = node.getFieldNames();
            while (fieldNames.hasNext()) {
                final String name = fieldNames.next();
                final FieldParser parser = this.mFieldParsers.get(name);
                if (parser != null) {
                    // Only JsonContractException is absorbed here, so an IOException or
                    // JsonParseException from a handler still aborts the whole parse.
                    try {
                        parser.parse(name, node, builder);
                    } catch (final JsonContractException e) {
                        DLog.exception(e, name + " failed to parse when parsing PlaceHolder so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // These checks run after the loop, so a required field that failed to parse and was
            // only logged is caught here rather than inside the loop.
            JsonParsingUtils.throwIfAbsent(builder.type, this, "type");
            JsonParsingUtils.throwIfAbsent(builder.placeHolderType, this, "placeHolderType");
            JsonParsingUtils.throwIfAbsent(builder.version, this, "version");

            return builder.build();
        }

        /**
         * Streaming parse. The caller must leave the parser on the object's START_OBJECT token;
         * the loop then reads up to the object's closing token.
         */
        @Override
        @Nonnull
        public PlaceHolder parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException,
                JsonContractException {
            // The trace is ended in the finally block, so it is closed whether parsing returns or
            // throws.
            final TraceKey key = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "PlaceHolder:Parse");
            try {
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

                final PlaceHolder.Builder builder = new PlaceHolder.Builder();

                // Each handler advances to its value and consumes all of it, so the next
                // nextToken() lands on the following field name or on the token that ends the
                // loop.
                for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                    // Only FIELD_NAME tokens start a field; any other token reached at this level
                    // is passed over.
                    if (token != JsonToken.FIELD_NAME) {
                        continue;
                    }

                    final String name = parser.getCurrentName();
                    final FieldParser fp = this.mFieldParsers.get(name);
                    // For an unknown key, the parser moves onto the value. skipChildren() then
                    // jumps past a nested object or array in one step, and a scalar value is
                    // already consumed by the move itself.
                    if (fp == null) {
                        // fail-soft if unknown fields are encountered:
                        parser.nextToken();
                        parser.skipChildren();
                        continue;
                    }

                    try {
                        fp.parse(name, parser, builder);
                    } catch (final JsonContractException e) {
                        DLog.exception(e, name + " failed to parse when parsing PlaceHolder so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }

                // The current parser location is passed along with each required-field check, so a
                // failure can point to where in the input the object ended.
                JsonParsingUtils.throwIfAbsent(builder.type, this, "type", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.placeHolderType, this, "placeHolderType", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.version, this, "version", parser.getCurrentLocation());

                return builder.build();
            } finally {
                Profiler.endTrace(key);
            }
        }

        /**
         * Each field has two entry points, one per parse path. The streaming variant expects the
         * parser on the FIELD_NAME token and must leave it on the value's last token, as the
         * handlers above do.
         */
        private interface FieldParser {
            /*
             * Parse this field out of node and insert it into builder.
             */
            void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull PlaceHolder.Builder builder) throws IOException, JsonParseException, JsonContractException;

            /**
             * Parse this field out of parser and insert it into builder.
             */
            void parse(@Nonnull String fieldName, @Nonnull JsonParser parser, @Nonnull PlaceHolder.Builder builder) throws IOException, JsonParseException, JsonContractException;
        }
    }
}
