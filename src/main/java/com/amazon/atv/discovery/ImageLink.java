/*
 * Models a discovery item that pairs an image string with a navigational link, plus optional
 * accessibility text, on top of the type, analytics and version kept by Item. The nested Parser
 * reads one JSON object into a mutable Builder through a table of per-field parsers. It works on
 * either a tree (JsonNode) or a stream (JsonParser), then checks that type, image, link and
 * version were set before calling build(). build() hands the Builder to the private constructor,
 * which copies the fields and rejects a null image or link, so a built ImageLink always has both.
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
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * An image item with a navigational link.
 */
public class ImageLink extends Item {
    
    /**
     * Absent when the builder's accessibilityText was null, whether the JSON held an explicit null
     * or left the field out.
     */
    public final Optional<String> accessibilityText;
    public final String image;
    public final NavigationalAction link;
    
    /**
     * Only reached through Builder.build(); super(builder) runs first, so a null type throws
     * NullPointerException before image or link are checked.
     */
    private ImageLink(@Nonnull final ImageLink.Builder builder) {
        super(builder);
        this.accessibilityText = Optional.fromNullable(builder.accessibilityText);
        this.image = Preconditions.checkNotNull(builder.image, "Unexpected null field: image");
        this.link = Preconditions.checkNotNull(builder.link, "Unexpected null field: link");
    }
    
    /**
     * Two ImageLinks are equal only when Item.equals also holds for type, analytics and version
     * and the three fields here match; two absent Optionals compare as equal.
     */
    @Override
    public boolean equals(@Nullable final Object obj) {
        boolean isEqual;

        if (obj == this) { 
            isEqual = true;
        } else if (!(obj instanceof ImageLink)) {
            isEqual = false;
        } else {
            ImageLink other = (ImageLink) obj;
            isEqual = super.equals(obj)
                    && Objects.equal(this.accessibilityText, other.accessibilityText)
                    && Objects.equal(this.image, other.image)
                    && Objects.equal(this.link, other.link);
        }

        return isEqual;
    }

    @Override
    public int hashCode() {
        // Folds the Item hash in with this class's fields, so objects equal under equals get equal
        // hashes.
        return Objects.hashCode(super.hashCode(), this.accessibilityText, this.image, this.link);
    }
    
    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("accessibilityText", this.accessibilityText)
                .add("image", this.image)
                .add("link", this.link)
                .toString();
    }
    
    /**
     * The field parsers are built once per Parser and only read afterwards. Each one writes a
     * single Builder field and maps a JSON null to a null builder value, except version.
     */
    public static class Parser extends JacksonJsonParserBase<ImageLink> {
        private final Analytics.Parser mAnalyticsParser;
        private final EnumParser<ItemType> mItemTypeParser;
        private final SimpleParsers.StringParser mStringParser;
        private final NavigationalAction.Parser mNavigationalActionParser;
        /**
         * Keyed by exact JSON field name; a lookup for any other name returns null, and both parse
         * methods then ignore that field. ImmutableMap.Builder.build() throws
         * IllegalArgumentException if the same key is put twice.
         */
        private final ImmutableMap<String, FieldParser> mFieldParsers;
        
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            this.mAnalyticsParser = new Analytics.Parser(objectMapper);
            this.mItemTypeParser = EnumParser.newParser(ItemType.class);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
            this.mNavigationalActionParser = new NavigationalAction.Parser(objectMapper);
            
            ImmutableMap.Builder<String, FieldParser> fieldParserBuilder = 
                ImmutableMap.builder();
            
            // Any ItemType value is accepted here; nothing in this class checks that it is
            // IMAGE_LINK, only that some type was read.
            fieldParserBuilder.put("type", new FieldParser() {
                @Override
                public final void parse(
                    @Nonnull final String fieldName,
                    @Nonnull final JsonNode node,
                    @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    // Tree form: the caller only passes names taken from this node's own field
                    // list, so get() finds a node, and a JSON null shows up as a null node rather
                    // than a Java null.
                    final JsonNode valueNode = node.get(fieldName);
                    final ItemType value;
                    if (valueNode.isNull()) {
                        value = null;
                    } else {
                        value = mItemTypeParser.parse(valueNode);
                    }
                    builder.type = value;
                }
                
                @Override
                public final void parse(
                    @Nonnull final String fieldName,
                    @Nonnull final JsonParser parser,
                    @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    // Streaming form: on entry the parser sits on the FIELD_NAME token, so this
                    // step moves it onto the value before checking for null or delegating.
                    parser.nextToken();
                    final ItemType value;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        value = null;
                    } else {
                        value = mItemTypeParser.parse(parser);
                    }
                    builder.type = value;
                }
            });
            // Optional field; leaving it null makes ImageLink.accessibilityText absent.
            fieldParserBuilder.put("accessibilityText", new FieldParser() {
                @Override
                public final void parse(
                    @Nonnull final String fieldName,
                    @Nonnull final JsonNode node,
                    @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode valueNode = node.get(fieldName);
                    final String value;
                    if (valueNode.isNull()) {
                        value = null;
                    } else {
                        value = mStringParser.parse(valueNode);
                    }
                    builder.accessibilityText = value;
                }
                
                @Override
                public final void parse(
                    @Nonnull final String fieldName,
                    @Nonnull final JsonParser parser,
                    @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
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
                    builder.accessibilityText = value;
                }
            });
            // Required. A null image passes through here but fails the throwIfAbsent check after
            // the loop, as does a missing one.
            fieldParserBuilder.put("image", new FieldParser() {
                @Override
                public final void parse(
                    @Nonnull final String fieldName,
                    @Nonnull final JsonNode node,
                    @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode valueNode = node.get(fieldName);
                    final String value;
                    if (valueNode.isNull()) {
                        value = null;
                    } else {
                        value = mStringParser.parse(valueNode);
                    }
                    builder.image = value;
                }
                
                @Override
                public final void parse(
                    @Nonnull final String fieldName,
                    @Nonnull final JsonParser parser,
                    @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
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
                    builder.image = value;
                }
            });
            // Optional; the value ends up in Item.analytics, wrapped by Optional.fromNullable.
            fieldParserBuilder.put("analytics", new FieldParser() {
                @Override
                public final void parse(
                    @Nonnull final String fieldName,
                    @Nonnull final JsonNode node,
                    @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode valueNode = node.get(fieldName);
                    final Analytics value;
                    if (valueNode.isNull()) {
                        value = null;
                    } else {
                        value = mAnalyticsParser.parse(valueNode);
                    }
                    builder.analytics = value;
                }
                
                @Override
                public final void parse(
                    @Nonnull final String fieldName,
                    @Nonnull final JsonParser parser,
                    @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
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
            // Required like image; null is stored here and rejected after the loop.
            fieldParserBuilder.put("link", new FieldParser() {
                @Override
                public final void parse(
                    @Nonnull final String fieldName,
                    @Nonnull final JsonNode node,
                    @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode valueNode = node.get(fieldName);
                    final NavigationalAction value;
                    if (valueNode.isNull()) {
                        value = null;
                    } else {
                        value = mNavigationalActionParser.parse(valueNode);
                    }
                    builder.link = value;
                }
                
                @Override
                public final void parse(
                    @Nonnull final String fieldName,
                    @Nonnull final JsonParser parser,
                    @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    final NavigationalAction value;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        value = null;
                    } else {
                        value = mNavigationalActionParser.parse(parser);
                    }
                    builder.link = value;
                }
            });
            // version is a primitive int and cannot hold null, so a JSON null throws instead. The
            // caller logs the exception and continues, which leaves builder.version unset.
            fieldParserBuilder.put("version", new FieldParser() {
                @Override
                public final void parse(
                    @Nonnull final String fieldName,
                    @Nonnull final JsonNode node,
                    @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode valueNode = node.get(fieldName);
                    if (valueNode.isNull()) {
                        throw new JsonContractException("primitive field version can't be null");
                    }
                    builder.version = SimpleParsers.parsePrimitiveInt(valueNode);
                }
                
                @Override
                public final void parse(
                    @Nonnull final String fieldName,
                    @Nonnull final JsonParser parser,
                    @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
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
            
            this.mFieldParsers = fieldParserBuilder.build();
        }
        
        /**
         * Tree form. Walks the object's own field names rather than the table, so for
         * {"type":"imageLink","image":"x","link":{...},"version":1,"extra":2} the first four hit
         * field parsers and "extra" is dropped. A field whose parser throws JsonContractException
         * is logged and left unset. If that field was required, throwIfAbsent then throws;
         * otherwise the item is still built without it.
         */
        @Override
        @Nonnull
        public ImageLink parse(
            @Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Rejects a non-object node before anything is written to a builder.
            JsonParsingUtils.throwIfNotObject(node, "ImageLink");
            final Builder builder = new Builder();
            final Iterator<String> fieldNames = node.getFieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final FieldParser fieldParser = mFieldParsers.get(fieldName);
                if (fieldParser != null) {
                    try {
                        fieldParser.parse(fieldName, node, builder);
    
                    } catch (JsonContractException ex) {
                        // Log and keep parsing; required fields are checked below.
                        DLog.exception(ex, fieldName + " failed to parse when parsing ImageLink so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // The order of these checks decides which missing field is reported when several are
            // absent. version is an Integer in the builder, so its check also keeps build() from
            // unboxing null.
            JsonParsingUtils.throwIfAbsent(builder.type, this, "type");
            JsonParsingUtils.throwIfAbsent(builder.image, this, "image");
            JsonParsingUtils.throwIfAbsent(builder.link, this, "link");
            JsonParsingUtils.throwIfAbsent(builder.version, this, "version");

            // Reached only after the four required fields passed, so the constructors' null checks
            // here matter mainly when a Builder is used directly.
            return builder.build();
        }
        
        /**
         * Streaming form. Must be called with the parser on START_OBJECT, and reads tokens until
         * JsonValidator.isInsideObject reports the object is over.
         */
        @Override
        @Nonnull
        public ImageLink parse(
            @Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // The trace is closed in the finally block, so it ends whether parse returns or
            // throws.
            final TraceKey parseTrace = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "ImageLink:Parse");

            try {
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
                final Builder builder = new ImageLink.Builder();

                // Moves off START_OBJECT to the first field name, or for {} straight to the end,
                // in which case every required check below throws.
                JsonToken token = parser.nextToken();

                while (JsonValidator.isInsideObject(token)) {
    
                    // Tokens other than FIELD_NAME are passed over. The loop relies on each field
                    // parser leaving the parser on its value's last token, so the nextToken at the
                    // bottom lands on the next field name or the object's end.
                    if (token == JsonToken.FIELD_NAME) {
    
                        final String fieldName = parser.getCurrentName();
                        final FieldParser fieldParser = mFieldParsers.get(fieldName);
                        // Unknown field: step onto its value, then skipChildren jumps to the
                        // matching end token when the value is an object or array and does nothing
                        // for a scalar. For example, "extra":{"a":[1,2]} is passed over in one go.
                        if (fieldParser == null) {
                            parser.nextToken();
                            parser.skipChildren();
                        } else {
                            try {
                                fieldParser.parse(fieldName, parser, builder);
            
                            } catch (JsonContractException ex) {
                                // Log and keep parsing; required fields are checked below.
                                DLog.exception(ex, fieldName + " failed to parse when parsing ImageLink so we may drop this from the response (if field was required). Will try to continue parsing.");
                            }
                        }
                    }
                    token = parser.nextToken();
                }

                // Same required-field checks as the tree form, with the parser's current location
                // added to the error.
                JsonParsingUtils.throwIfAbsent(builder.type, this, "type", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.image, this, "image", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.link, this, "link", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.version, this, "version", parser.getCurrentLocation());

                return builder.build();
            } finally {
                Profiler.endTrace(parseTrace);
            }
        }
        
        /**
         * Each field has both forms so the tree and streaming paths share one table and the same
         * null handling.
         */
        private interface FieldParser {
            public void parse(
                String fieldName, 
                JsonNode node, 
                Builder builder) throws IOException, JsonParseException, JsonContractException;
            
            public void parse(
                String fieldName,
                JsonParser parser,
                Builder builder) throws IOException, JsonParseException, JsonContractException;
        }
    }
    
    /**
     * Mutable holder filled field by field by the parsers. Its public fields may be left null, and
     * build() leaves the null checks to the constructors. It is not meant to be shared across
     * threads.
     */
    @VisibleForTesting @NotThreadSafe
    public static class Builder extends Item.Builder {
        public String accessibilityText;
        public String image;
        public NavigationalAction link;
        @Override
        public ImageLink build() {
            return new ImageLink(this);
        }
    }
}
