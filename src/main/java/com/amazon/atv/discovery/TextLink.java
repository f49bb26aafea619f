/*
 * Represents a displayed piece of text paired with a required navigation target, and builds such
 * values from JSON objects, either from a parsed tree or from a streaming token reader. Both parse
 * paths create a mutable Builder and look up each incoming field name in one shared table of
 * per-field handlers. Each handler decodes the value and stores it on the builder. After every
 * field is seen, the parser checks that type, text, link and version were set, then builds. A
 * contract error inside a handler is logged and parsing carries on, so a bad value only surfaces
 * again if that field is one of the four checked.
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
 * Item holding a piece of text together with the navigational action it links to.
 */
public class TextLink extends Item {

    /**
     * Never null once built, because the constructor rejects a builder without it.
     */
    public final String text;
    /**
     * Never null once built, for the same reason as text.
     */
    public final NavigationalAction link;

    /**
     * Only reachable through Builder.build. The superclass takes the inherited builder state
     * first, then text and link are checked, so a builder missing either throws
     * NullPointerException naming that field.
     */
    private TextLink(final TextLink.Builder builder) {
        super(builder);
        this.text = Preconditions.checkNotNull(builder.text, "Unexpected null field: text");
        this.link = Preconditions.checkNotNull(builder.link, "Unexpected null field: link");
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        // The instanceof test also returns false for null, and it lets a subclass instance compare
        // equal when every compared field matches.
        if (!(o instanceof TextLink)) {
            return false;
        }
        TextLink that = (TextLink)o;
        // Inherited state is compared by the superclass first. Text and link use null-safe
        // comparison, though both are non-null after construction.
        return super.equals(o)
               && Objects.equal(this.text, that.text)
               && Objects.equal(this.link, that.link);
    }

    @Override
    public int hashCode() {
        // Mixes the superclass hash with the same two fields that equals compares, so equal
        // objects always hash alike.
        return Objects.hashCode(super.hashCode(), this.text, this.link);
    }

    @Override
    public String toString() {
        // Prints only text and link; inherited state is left out of the string.
        return Objects.toStringHelper(this)
                .add("text", this.text)
                .add("link", this.link)
                .toString();
    }

    /**
     * Mutable holder that the parser fills field by field. Its public fields are unchecked until
     * build, and one instance must not be filled from more than one thread.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder extends Item.Builder {
        public String text;
        public NavigationalAction link;

        @Override
        public TextLink build() {
            // Each call creates a new TextLink from the builder's current values, so the builder
            // can be reused, but the call throws while text or link is still null.
            return new TextLink(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<TextLink> {

        /**
         * Decoders for nested values are created once per Parser and reused by every handler in
         * mFieldParsers across all parse calls.
         */
        private final EnumParser<ItemType> mItemTypeParser;
        private final SimpleParsers.StringParser mStringParser;
        private final Analytics.Parser mAnalyticsParser;
        private final NavigationalAction.Parser mNavigationalActionParser;

        /**
         * Each handler has a tree form and a streaming form that must decode the field the same
         * way. Both write the result straight onto the builder instead of returning it.
         */
        private interface FieldParser {
            void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final TextLink.Builder builder)
                    throws IOException, JsonParseException, JsonContractException;
            void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final TextLink.Builder builder)
                    throws IOException, JsonParseException, JsonContractException;
        }

        /**
         * Maps a JSON field name to its handler; names not in this map are ignored by both parse
         * methods. Lookup is case sensitive, so a field spelled "Text" would be skipped.
         */
        private final ImmutableMap<String, FieldParser> mFieldParsers;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mAnalyticsParser = new Analytics.Parser(mapper);
            mItemTypeParser = EnumParser.newParser(ItemType.class);
            mStringParser = SimpleParsers.StringParser.INSTANCE;

            mNavigationalActionParser = new NavigationalAction.Parser(mapper);
            // The table is filled before the constructor returns, so the anonymous handlers can
            // rely on the decoder fields assigned above.
            ImmutableMap.Builder<String, FieldParser> builder = ImmutableMap.builder();
            builder.put("type", new TextLink.Parser.FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final TextLink.Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    // The name comes from iterating this same node's field names, so the lookup
                    // finds the value. An explicit JSON null stores null, which leaves type unset
                    // for the presence check.
                    final JsonNode field = node.get(fieldName);
                    builder.type = field.isNull() ? null :  mItemTypeParser.parse(field);
                }
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final TextLink.Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    // On entry the field name is the current token; advancing once makes the value
                    // current, and the delegate decoder then consumes it.
                    parser.nextToken();
                    final ItemType value = parser.getCurrentToken() == JsonToken.VALUE_NULL ?
                            null :  mItemTypeParser.parse(parser);
                    builder.type = value;
                }
            });
            builder.put("text", new TextLink.Parser.FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final TextLink.Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode field = node.get(fieldName);
                    // A JSON null stores null here, and the constructor would reject it if the
                    // presence check let it through.
                    builder.text = field.isNull() ? null :  mStringParser.parse(field);
                }
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final TextLink.Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    parser.nextToken();
                    final String value = parser.getCurrentToken() == JsonToken.VALUE_NULL ?
                            null :  mStringParser.parse(parser);
                    builder.text = value;
                }
            });
            builder.put("analytics", new TextLink.Parser.FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final TextLink.Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode field = node.get(fieldName);
                    // Analytics is not among the presence checks in either parse method, so a null
                    // or failed value here does not stop the object from being parsed.
                    builder.analytics = field.isNull() ? null :  mAnalyticsParser.parse(field);
                }
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final TextLink.Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    parser.nextToken();
                    final Analytics value = parser.getCurrentToken() == JsonToken.VALUE_NULL ?
                            null :  mAnalyticsParser.parse(parser);
                    builder.analytics = value;
                }
            });
            builder.put("link", new TextLink.Parser.FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final TextLink.Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode field = node.get(fieldName);
                    // The nested action is decoded by its own parser, which shares this parser's
                    // mapper.
                    builder.link = field.isNull() ? null :  mNavigationalActionParser.parse(field);
                }
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final TextLink.Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    parser.nextToken();
                    final NavigationalAction value = parser.getCurrentToken() == JsonToken.VALUE_NULL ?
                            null :  mNavigationalActionParser.parse(parser);
                    builder.link = value;
                }
            });
            builder.put("version", new TextLink.Parser.FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final TextLink.Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode field = node.get(fieldName);
                    // Unlike the other fields, null is rejected instead of stored. The calling
                    // parse method catches and logs the exception, leaving version unset for the
                    // presence check. For example, {"version": null} logs one error and the parse
                    // then reaches the version check without a value.
                    if (field.isNull()) {
                        throw new JsonContractException("primitive field version can't be null");
                    }
                    builder.version = SimpleParsers.parsePrimitiveInt(field);
                }
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final TextLink.Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    parser.nextToken();
                    // Same rule in streaming form. The null token has already been read, so the
                    // outer loop's next advance still lands on the following field.
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        throw new JsonContractException("primitive field version can't be null");
                    }
                    builder.version = SimpleParsers.parsePrimitiveInt(parser);
                }
            });
            mFieldParsers = builder.build();
        }

        @Nonnull
        @Override
        public TextLink parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Rejects arrays and scalars before any builder is made.
            JsonParsingUtils.throwIfNotObject(node, "TextLink");
            final TextLink.Builder builder = new TextLink.Builder();

            // Fields are visited in the node's own order, and names missing from mFieldParsers
            // pass with no error.
            final Iterator<String> fieldNames = node.getFieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final TextLink.Parser.FieldParser fieldParser = mFieldParsers.get(fieldName);
                if (fieldParser != null) {
                    try {
                        fieldParser.parse(fieldName, node, builder);
                    } catch (JsonContractException e) {
                        DLog.exception(e, fieldName + " failed to parse when parsing TextLink so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // Presence is checked only after every field has been seen, so the order of fields in
            // the input doesn't matter. Analytics is optional because it is not listed.
            JsonParsingUtils.throwIfAbsent(builder.type, this, "type");
            JsonParsingUtils.throwIfAbsent(builder.text, this, "text");
            JsonParsingUtils.throwIfAbsent(builder.link, this, "link");
            JsonParsingUtils.throwIfAbsent(builder.version, this, "version");

            return builder.build();
        }

        @Nonnull
        @Override
        public TextLink parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // The trace is closed in finally, so it ends even when validation or a field handler
            // throws.
            final TraceKey trace = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "TextLink:Parse");
            try {
                // Precondition: the caller has already advanced the reader onto the object's
                // opening token. This method checks that token but does not read it.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
                final TextLink.Builder builder = new TextLink.Builder();

                // Each pass starts on a token inside the object. Handlers and the skip branch must
                // leave the whole value consumed, so that the advance at the bottom reaches the
                // next field name or the object's end.
                JsonToken token = parser.nextToken();
                while (JsonValidator.isInsideObject(token)) {
                    if (token == JsonToken.FIELD_NAME) {
                        final String fieldName = parser.getCurrentName();
                        final TextLink.Parser.FieldParser fieldParser = mFieldParsers.get(fieldName);
                        // For an unknown name, the reader moves onto the value and skips any
                        // nested object or array, so inner field names are not mistaken for this
                        // object's own. A scalar value is already fully read at that point.
                        if (fieldParser == null) {
                            // unknown field
                            parser.nextToken();
                            parser.skipChildren();
                        }
                        else {
                            try {
                                // The handler advances past the field name itself, so nothing is
                                // advanced here before the call.
                                fieldParser.parse(fieldName, parser, builder);
                            } catch (JsonContractException e) {
                                DLog.exception(e, fieldName + " failed to parse when parsing TextLink so we may drop this from the response (if field was required). Will try to continue parsing.");
                            }
                        }
                    }
                    token = parser.nextToken();
                }
                // Each check receives the reader's current location, where the loop stopped, so a
                // missing-field error points into the source.
                JsonParsingUtils.throwIfAbsent(builder.type, this, "type", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.text, this, "text", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.link, this, "link", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.version, this, "version", parser.getCurrentLocation());

                // Reached only when all four checked fields are set, so build's null checks on
                // text and link pass here.
                return builder.build();
            }
            finally {
                Profiler.endTrace(trace);
            }
        }
    }
}
