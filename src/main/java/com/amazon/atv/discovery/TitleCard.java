/*
 * Turns a JSON title card into an immutable TitleCard, from either a parsed tree (JsonNode) or a
 * streaming JsonParser. Both parse overloads create a mutable Builder and send each known field
 * name through one shared name-to-FieldParser map; each FieldParser reads its value and writes it
 * into the Builder. A JsonContractException from one field is logged and skipped rather than
 * ending the parse. After all fields are read, the parser checks that type, titleId and version
 * are present, then builds. The constructor wraps preferredImage and decoratedTitle in Optional
 * and rejects a null titleId.
 */
package com.amazon.atv.discovery;

import com.amazon.atv.title.Title;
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
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * An item representing a card for a single title.
 */
public class TitleCard extends Item {

    /**
     * The type of image that should be shown on this card.
     */
    public final Optional<ImageType> preferredImage;

    /**
     * Id for a title that should be shown on this card.
     */
    public final String titleId;

    /**
     * The hydrated title that corresponds to titleId, if present.
     */
    public final Optional<Title> decoratedTitle;

    /**
     * Runs after super(builder) has taken the inherited fields. A null preferredImage or
     * decoratedTitle becomes Optional.absent(), while a null titleId throws NullPointerException,
     * so a TitleCard can never carry a missing id.
     */
    private TitleCard(@Nonnull final Builder builder) {
        super(builder);
        this.preferredImage = Optional.fromNullable(builder.preferredImage);
        this.titleId = Preconditions.checkNotNull(builder.titleId, "Unexpected null field: titleId");
        this.decoratedTitle = Optional.fromNullable(builder.decoratedTitle);
    }

    /**
     * Uses instanceof rather than a class comparison, and leaves inherited state to super.equals.
     * The Optional fields compare by their contents, so two cards with absent images are equal on
     * that field.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof TitleCard)) {
            return false;
        }
        TitleCard that = (TitleCard)obj;
        return super.equals(obj) &&
               Objects.equal(this.preferredImage, that.preferredImage) &&
               Objects.equal(this.titleId, that.titleId) &&
               Objects.equal(this.decoratedTitle, that.decoratedTitle);
    }

    /**
     * Combines super.hashCode() with the same three fields that equals compares, so equal cards
     * always produce equal hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(),
                                this.preferredImage,
                                this.titleId,
                                this.decoratedTitle);
    }

    /**
     * Only the three fields declared in this class are printed; inherited state such as type or
     * version does not appear.
     */
    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("preferredImage", this.preferredImage)
                .add("titleId", this.titleId)
                .add("decoratedTitle", this.decoratedTitle)
                .toString();
    }

    /**
     * Mutable holder with public fields that the FieldParsers assign directly. Nothing is
     * validated until build(), and the annotation marks it as not safe to share between threads.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends Item.Builder {

        public ImageType preferredImage;

        public String titleId;

        public Title decoratedTitle;

        /**
         * Delegates to the private constructor, which only enforces titleId. The presence checks
         * for type and version live in Parser, so a Builder filled by hand can skip them.
         */
        @Override
        public TitleCard build() {
            return new TitleCard(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<TitleCard> {

        /**
         * Creates one sub-parser per kind of value and then registers a FieldParser under each of
         * the six exact JSON field names. The resulting map is built once here and is only read
         * afterwards.
         */
        public Parser(@Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
            this.mAnalyticsParser = new Analytics.Parser(objectMapper);
            this.mItemTypeParser = EnumParser.newParser(ItemType.class);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
            this.mImageTypeParser = EnumParser.newParser(ImageType.class);
            this.mTitleParser = new Title.Parser(objectMapper);
            ImmutableMap.Builder<String, FieldParser> builder = ImmutableMap.builder();
            // Each FieldParser has a tree overload and a streaming overload, which must stay
            // consistent with each other. A JSON null stores null in the Builder instead of
            // calling the sub-parser.
            builder.put("type", new FieldParser() {
                @Override public final void parse(@Nonnull String fieldName, @Nonnull JsonNode contextNode, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(contextNode, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    // The tree overload is only called with names taken from node.getFieldNames(),
                    // so the lookup finds a node here; a JSON null arrives as a NullNode, not as
                    // Java null.
                    JsonNode node = contextNode.get(fieldName);
                    builder.type = node.isNull() ? null : mItemTypeParser.parse(node);
                }

                @Override public final void parse(@Nonnull String fieldName, @Nonnull JsonParser parser, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    // The streaming parser is positioned on the FIELD_NAME token, so this step
                    // advances to the value before testing it for null and handing it to the
                    // sub-parser.
                    parser.nextToken();
                    builder.type = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : mItemTypeParser.parse(parser);
                }
            });
            builder.put("titleId", new FieldParser() {
                @Override public final void parse(@Nonnull String fieldName, @Nonnull JsonNode contextNode, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(contextNode, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    JsonNode node = contextNode.get(fieldName);
                    // A JSON null for titleId leaves builder.titleId null, and the later
                    // throwIfAbsent check on titleId then rejects the whole card.
                    builder.titleId = node.isNull() ? null : mStringParser.parse(node);
                }

                @Override public final void parse(@Nonnull String fieldName, @Nonnull JsonParser parser, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    builder.titleId = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                }
            });
            builder.put("preferredImage", new FieldParser() {
                @Override public final void parse(@Nonnull String fieldName, @Nonnull JsonNode contextNode, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(contextNode, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    JsonNode node = contextNode.get(fieldName);
                    builder.preferredImage = node.isNull() ? null : mImageTypeParser.parse(node);
                }

                @Override public final void parse(@Nonnull String fieldName, @Nonnull JsonParser parser, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    builder.preferredImage = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : mImageTypeParser.parse(parser);
                }
            });
            builder.put("analytics", new FieldParser() {
                @Override public final void parse(@Nonnull String fieldName, @Nonnull JsonNode contextNode, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(contextNode, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    JsonNode node = contextNode.get(fieldName);
                    builder.analytics = node.isNull() ? null : mAnalyticsParser.parse(node);
                }

                @Override public final void parse(@Nonnull String fieldName, @Nonnull JsonParser parser, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    builder.analytics = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : mAnalyticsParser.parse(parser);
                }
            });
            // The nested title is parsed by Title.Parser into a full Title; any exception that
            // parser throws comes back to the loop in parse like one from any other field.
            builder.put("decoratedTitle", new FieldParser() {
                @Override public final void parse(@Nonnull String fieldName, @Nonnull JsonNode contextNode, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(contextNode, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    JsonNode node = contextNode.get(fieldName);
                    builder.decoratedTitle = node.isNull() ? null : mTitleParser.parse(node);
                }

                @Override public final void parse(@Nonnull String fieldName, @Nonnull JsonParser parser, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    builder.decoratedTitle = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : mTitleParser.parse(parser);
                }
            });
            // Unlike the other fields, a JSON null for version throws JsonContractException
            // instead of storing null, because it is parsed into a primitive int.
            builder.put("version", new FieldParser() {
                @Override public final void parse(@Nonnull String fieldName, @Nonnull JsonNode contextNode, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(contextNode, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    JsonNode node = contextNode.get(fieldName);
                    // This exception is caught by the loop in parse and logged, and parsing
                    // continues; the later presence check on version then decides whether the card
                    // fails.
                    if (node.isNull()) {
                        throw new JsonContractException("primitive field version can't be null");
                    }
                    builder.version = SimpleParsers.parsePrimitiveInt(node);
                }

                @Override public final void parse(@Nonnull String fieldName, @Nonnull JsonParser parser, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        throw new JsonContractException("primitive field version can't be null");
                    }
                    builder.version = SimpleParsers.parsePrimitiveInt(parser);
                }
            });
            // Both parse overloads share this map, so a field added here is recognised by the tree
            // path and the streaming path alike.
            mFieldParsers = builder.build();
        }

        @Override
        @Nonnull
        public TitleCard parse(@Nonnull JsonNode node) throws IOException, JsonContractException {
            // A node that is not a JSON object fails here, before a Builder is created or any
            // field is read.
            JsonParsingUtils.throwIfNotObject(node, "TitleCard");
            Builder builder = new Builder();

            // Walks only the fields actually present in the node; names with no entry in
            // mFieldParsers are ignored, so new server fields do not break parsing.
            for (Iterator<String> iterator = node.getFieldNames(); iterator.hasNext(); ) {
                String fieldName = iterator.next();
                FieldParser fieldParser = mFieldParsers.get(fieldName);
                if (fieldParser == null) {
                    continue;
                }
                // Only JsonContractException is absorbed, which means a malformed optional field
                // is dropped while the other fields still load. IOException and other failures
                // still propagate to the caller.
                try {
                    fieldParser.parse(fieldName, node, builder);
                } catch (JsonContractException e) {
                    DLog.exception(e, fieldName + " failed to parse when parsing TitleCard so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Required fields are checked only after the loop. For example,
            // {"titleId":"t1","version":1} reads both fields without error but fails here because
            // type is absent.
            JsonParsingUtils.throwIfAbsent(builder.type, this, "type");
            JsonParsingUtils.throwIfAbsent(builder.titleId, this, "titleId");
            JsonParsingUtils.throwIfAbsent(builder.version, this, "version");

            return builder.build();
        }

        @Override
        @Nonnull
        public TitleCard parse(@Nonnull JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // The trace is ended in the finally block, so it closes on exceptions as well as on
            // normal returns.
            final TraceKey trace = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "TitleCard:Parse");
            try {
                // Precondition: the caller must leave the parser on the object's START_OBJECT
                // token; any other token fails this check before anything is read.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
                Builder builder = new Builder();

                // Each FieldParser consumes its whole value, so the next nextToken() lands on the
                // next FIELD_NAME or at the end of the object.
                for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                    // Non-field tokens seen at this level are passed over without being read.
                    if (token != JsonToken.FIELD_NAME) {
                        continue;  // ignore everything but field names
                    }

                    String fieldName = parser.getCurrentName();
                    FieldParser fieldParser = mFieldParsers.get(fieldName);
                    if (fieldParser == null) {
                        // Unknown field. Read to its end before trying to continue to next field.
                        parser.nextToken();
                        // For an object or array value this jumps past the matching close token;
                        // for a scalar value it does nothing, because nextToken() has already
                        // consumed the value.
                        parser.skipChildren();
                        continue;
                    }
                    // Same per-field recovery as the tree path: a contract failure is logged, and
                    // the loop moves on to the next token.
                    try {
                        fieldParser.parse(fieldName, parser, builder);
                    } catch (JsonContractException e) {
                        DLog.exception(e, fieldName + " failed to parse when parsing TitleCard so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }

                // The current stream location is passed along so that a missing-field error can
                // report where in the input the object ended.
                JsonParsingUtils.throwIfAbsent(builder.type, this, "type", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.titleId, this, "titleId", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.version, this, "version", parser.getCurrentLocation());

                return builder.build();
            } finally {
                Profiler.endTrace(trace);
            }
        }

        /**
         * Keyed by exact JSON field name; a missing key is what marks a field as unknown in both
         * parse loops.
         */
        private final ImmutableMap<String, FieldParser> mFieldParsers;

        private final Analytics.Parser mAnalyticsParser;

        private final EnumParser<ItemType> mItemTypeParser;

        private final SimpleParsers.StringParser mStringParser;

        private final EnumParser<ImageType> mImageTypeParser;

        private final Title.Parser mTitleParser;

        /**
         * Gives every field one entry point for each input style, and each implementation writes
         * its result straight into the shared Builder passed in by the caller.
         */
        private interface FieldParser {
            void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException;

            void parse(@Nonnull String fieldName, @Nonnull JsonParser parser, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException;
        }
    }
}
