/*
 * Holds the autoplay settings from the feature config and reads them from JSON, either as a parsed
 * tree or as a token stream. Both Parser.parse overloads create a fresh Builder, look up each
 * incoming field name in the mFieldParsers map, and let the matching FieldParser write its value
 * into that Builder. A field whose value breaks the contract is logged and skipped, and parsing
 * carries on. After the loop, the two boxed fields autoplayEnabled and numTitlesToAutoplay are
 * passed to throwIfAbsent before Builder.build() copies everything into the immutable
 * AutoPlayConfig.
 */
package com.amazon.atv.featureconfig.fedrecs;

import com.amazon.atv.discovery.ImageType;
import com.amazon.atv.featureconfig.Config;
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

/** The feature config data that describes the Autoplay settings. */
public class AutoPlayConfig extends Config {
    /** The autoplay card string that is shown, if any. */
    @Nonnull public final Optional<String> autoplayCardText;

    /**
     * Whether autoplay is enabled.
     */
    public final boolean autoplayEnabled;

    /**
     * Indicates whether or not to show a card on the current playback title that is being watched.
     */
    public final boolean showAutoplayCard;

    /**
     * The number of titles to autoplay.
     */
    public final int numTitlesToAutoplay;

    /**
     * The autoplay preferred image type, if any.
     */
    @Nonnull public final Optional<ImageType> autoplayCardPreferredImage;

    /**
     * Private constructor.
     *
     * @param builder builder to base new entity on
     */
    private AutoPlayConfig(@Nonnull final Builder builder) {
        // The Config base reads its own part of the same builder first; this constructor then
        // copies only the fields this subclass declares.
        super(builder);

        // An unset or JSON-null card text is stored as Optional.absent() rather than null, so
        // readers of this field never need a null check.
        this.autoplayCardText = Optional.fromNullable(builder.autoplayCardText);
        // builder.autoplayEnabled is a Boolean and this field is a boolean, so Java unboxes it
        // here; a null value would throw NullPointerException. The parsers pass this value to
        // throwIfAbsent before they call build().
        this.autoplayEnabled = builder.autoplayEnabled;
        this.showAutoplayCard = builder.showAutoplayCard;
        // Like autoplayEnabled, this Integer is unboxed into an int, so a builder with
        // numTitlesToAutoplay left null cannot be built.
        this.numTitlesToAutoplay = builder.numTitlesToAutoplay;
        // Optional.fromNullable maps a null image type to absent; for example, a JSON value of
        // null for autoplayCardPreferredImage ends up here as Optional.absent().
        this.autoplayCardPreferredImage =  Optional.fromNullable(builder.autoplayCardPreferredImage);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object obj) {
        // The identity check returns early, so an object is always equal to itself without
        // comparing any fields.
        if (obj == this) {
            return true;
        } else if (obj instanceof AutoPlayConfig) {
            final AutoPlayConfig other = (AutoPlayConfig) obj;
            // The base class fields are compared before this class's five fields. Objects.equal
            // boxes the primitive fields and compares them with equals, so true equals true and 3
            // equals 3.
            return super.equals(obj) &&
                    Objects.equal(this.autoplayCardText, other.autoplayCardText) &&
                    Objects.equal(this.autoplayEnabled, other.autoplayEnabled) &&
                    Objects.equal(this.showAutoplayCard, other.showAutoplayCard) &&
                    Objects.equal(this.numTitlesToAutoplay, other.numTitlesToAutoplay) &&
                    Objects.equal(this.autoplayCardPreferredImage, other.autoplayCardPreferredImage);
        } else {
            return false;
        }
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Combines the base class hash with the same five fields used by equals, so two configs
        // that are equal also get the same hash.
        return Objects.hashCode(super.hashCode(),
                this.autoplayCardText,
                this.autoplayEnabled,
                this.showAutoplayCard,
                this.numTitlesToAutoplay,
                this.autoplayCardPreferredImage);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // The text lists the five fields declared in this class; Optional fields show in their
        // Optional form rather than as the bare value.
        return Objects.toStringHelper(this)
                .add("autoplayCardText", this.autoplayCardText)
                .add("autoplayEnabled", this.autoplayEnabled)
                .add("showAutoplayCard", this.showAutoplayCard)
                .add("numTitlesToAutoplay", this.numTitlesToAutoplay)
                .add("autoplayCardPreferredImage", this.autoplayCardPreferredImage)
                .toString();
    }

    /**
     * Builder used in the construction of this entity.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder extends Config.Builder {

        /** See {@link AutoPlayConfig#autoplayCardText} for parameter details. */
        public String autoplayCardText;

        /** See {@link AutoPlayConfig#autoplayEnabled} for parameter details. */
        public Boolean autoplayEnabled;

        /** See {@link AutoPlayConfig#showAutoplayCard} for parameter details. */
        public boolean showAutoplayCard;

        /** See {@link AutoPlayConfig#numTitlesToAutoplay} for parameter details. */
        public Integer numTitlesToAutoplay;

        /** See {@link AutoPlayConfig#autoplayCardPreferredImage} for parameter details. */
        public ImageType autoplayCardPreferredImage;

        /**
         * Returns a new instance each time from the builder's current values; an unset
         * showAutoplayCard gives false, and autoplayEnabled and numTitlesToAutoplay must be set.
         */
        @Override public AutoPlayConfig build() {
            // The builder is not changed by build(), so calling it again gives a separate but
            // equal instance.
            return new AutoPlayConfig(this);
        }
    }

    /** Parser entity. */
    public static class Parser extends JacksonJsonParserBase<AutoPlayConfig> {

        /** Parses a single field and assigns it to the Builder. */
        private interface FieldParser {

            /**
             * Extract a field value from a JSON node and assign it to the appropriate field in
             * the Builder.
             *
             * @param fieldName field name to parse from node
             * @param node tree to parse
             * @param builder builder to assign parsed value to
             * @throws IOException if there is a problem with parsing
             * @throws JsonParseException if there is a problem with parsing
             * @throws JsonContractException if there is a problem with parsing
             */
            void parse(
                    @Nonnull final String fieldName,
                    @Nonnull final JsonNode node,
                    @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException;

            /**
             * Parse a token stream and assign a field value to the appropriate field in the Builder.
             *
             * @param fieldName field name to parse from node
             * @param parser token stream to parse
             * @param builder builder to assign parsed value to
             * @throws IOException if there is a problem with parsing
             * @throws JsonParseException if there is a problem with parsing
             * @throws JsonContractException if there is a problem with parsing
             */
            void parse(
                    @Nonnull final String fieldName,
                    @Nonnull final JsonParser parser,
                    @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException;
        }

        /** Custom parser for {@link ImageType}. */
        private final EnumParser<ImageType> mImageTypeParser = EnumParser.newParser(ImageType.class);

        /**
         * Shared string parser instance.
         */
        private final SimpleParsers.StringParser mStringFieldParser = SimpleParsers.StringParser.INSTANCE;

        /**
         * Maps field names to their parsers. Initialized in constructor.
         */
        private final ImmutableMap<String, FieldParser> mFieldParsers;

        /**
         * Construct a new instance.
         * @param objectMapper instance to use, must not be null
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            // The ObjectMapper goes to the base class; this class uses only its own field parsers
            // and never calls the mapper itself.
            super(objectMapper);

            // Guava's ImmutableMap.Builder throws on build() if the same key is put twice, so each
            // JSON field name below can have only one parser.
            ImmutableMap.Builder<String, FieldParser> fieldParserBuilder = ImmutableMap.builder();

            // Each parser below comes in two forms, one that reads from a JsonNode tree and one
            // that reads from a JsonParser stream; both must write the same builder field for a
            // given field name.
            fieldParserBuilder.put("autoplayEnabled", new FieldParser() {
                @Override
                public final void parse(
                        @Nonnull final String fieldName,
                        @Nonnull final JsonNode node,
                        @Nonnull final Builder builder)
                                throws IOException, JsonParseException, JsonContractException {

                     Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    // fieldNode is not null because the caller only passes field names it got from
                    // this node's own field list.
                    final JsonNode fieldNode = node.get(fieldName);
                    // JSON null is a contract failure for this primitive model field; the caller
                    // logs it and the builder keeps its previous value, null by default.
                    if (fieldNode.isNull()) {
                         throw new JsonContractException("primitive field autoplayEnabled can't be null");
                    }

                    // Only a non-null token gets here. For example, {"autoplayEnabled": true} sets
                    // builder.autoplayEnabled to Boolean.TRUE.
                    builder.autoplayEnabled = SimpleParsers.parsePrimitiveBoolean(fieldNode);
                }

                @Override
                public final void parse(
                        @Nonnull final String fieldName,
                        @Nonnull final JsonParser parser,
                        @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                     // On entry the stream is on the FIELD_NAME token; this step moves it onto the
                     // value token, so the null check and parsePrimitiveBoolean both read the
                     // value and not the name.
                     parser.nextToken();
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        throw new JsonContractException("primitive field autoplayEnabled can't be null");
                    }

                    builder.autoplayEnabled = SimpleParsers.parsePrimitiveBoolean(parser);
                }});

            // Unlike the primitive fields, card text accepts JSON null: the builder field is set
            // to null, which the constructor turns into an absent Optional.
            fieldParserBuilder.put("autoplayCardText", new FieldParser() {
                @Override
                public final void parse(
                        @Nonnull final String fieldName,
                        @Nonnull final JsonNode node,
                        @Nonnull final Builder builder)
                                throws IOException, JsonParseException, JsonContractException {

                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode fieldNode = node.get(fieldName);
                    final String fieldValue;
                    // JSON null is allowed here and is not a contract error, so a later field in
                    // the same object is not affected and nothing is logged.
                    if (fieldNode.isNull()) {
                        fieldValue = null;
                    } else {
                        fieldValue =  mStringFieldParser.parse(fieldNode);
                    }
                    builder.autoplayCardText = fieldValue;
                }

                @Override
                public final void parse(
                        @Nonnull final String fieldName,
                        @Nonnull final JsonParser parser,
                        @Nonnull final Builder builder)
                                throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    // This moves from the field name to its value, as in every stream parser. The
                    // outer loop then calls nextToken to get to the next field.
                    parser.nextToken();
                    final String fieldValue;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        fieldValue = null;
                    } else {
                        fieldValue = mStringFieldParser.parse(parser);
                    }
                    builder.autoplayCardText = fieldValue;
                }});

            // showAutoplayCard is a primitive boolean in the builder, so when this parser throws,
            // the field keeps Java's default of false, and parse does not check whether it was
            // set.
            fieldParserBuilder.put("showAutoplayCard", new FieldParser() {
                @Override
                public final void parse(
                        @Nonnull final String fieldName,
                        @Nonnull final JsonNode node,
                        @Nonnull final Builder builder)
                                throws IOException, JsonParseException, JsonContractException {

                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode fieldNode = node.get(fieldName);
                    // For example, {"showAutoplayCard": null} throws here; parse logs it and the
                    // built config has showAutoplayCard false.
                    if (fieldNode.isNull()) {
                        throw new JsonContractException("primitive field showAutoplayCard can't be null");
                    }

                    builder.showAutoplayCard = SimpleParsers.parsePrimitiveBoolean(fieldNode);
                }

                @Override
                public final void parse(
                        @Nonnull final String fieldName,
                        @Nonnull final JsonParser parser,
                        @Nonnull final Builder builder)
                                throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    parser.nextToken();
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        throw new JsonContractException("primitive field showAutoplayCard can't be null");
                    }

                    builder.showAutoplayCard = SimpleParsers.parsePrimitiveBoolean(parser);
                }});

            // The builder holds this value as an Integer, so "not present" (null) and "present"
            // can be told apart when parse calls throwIfAbsent later.
            fieldParserBuilder.put("numTitlesToAutoplay", new FieldParser() {
                @Override
                public final void parse(
                        @Nonnull final String fieldName,
                        @Nonnull final JsonNode node,
                        @Nonnull final Builder builder)
                                throws IOException, JsonParseException, JsonContractException {

                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode fieldNode = node.get(fieldName);
                    if (fieldNode.isNull()) {
                        // An int field cannot hold null; on this failure numTitlesToAutoplay keeps
                        // its previous value, null by default.
                        throw new JsonContractException("primitive field numTitlesToAutoplay can't be null");
                    }

                    // For example, {"numTitlesToAutoplay": 3} stores Integer 3, which the
                    // constructor unboxes to 3.
                    builder.numTitlesToAutoplay = SimpleParsers.parsePrimitiveInt(fieldNode);
                }

                @Override
                public final void parse(
                        @Nonnull final String fieldName,
                        @Nonnull final JsonParser parser,
                        @Nonnull final Builder builder)
                                throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    parser.nextToken();
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        throw new JsonContractException("primitive field numTitlesToAutoplay can't be null");
                    }

                    builder.numTitlesToAutoplay = SimpleParsers.parsePrimitiveInt(parser);
                }});

            // Unlike numTitlesToAutoplay, the preferred image is optional: JSON null gives a null
            // builder value, which becomes an absent Optional.
            fieldParserBuilder.put("autoplayCardPreferredImage", new FieldParser() {
                @Override
                public final void parse(
                        @Nonnull final String fieldName,
                        @Nonnull final JsonNode node,
                        @Nonnull final Builder builder)
                                throws IOException, JsonParseException, JsonContractException {

                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode fieldNode = node.get(fieldName);
                    final ImageType fieldValue;
                    // The null check comes before mImageTypeParser, so the enum parser is only
                    // given non-null nodes.
                    if (fieldNode.isNull()) {
                        fieldValue = null;
                    } else {
                        // mImageTypeParser turns the node into an ImageType; whatever it throws
                        // goes up to parse, which catches only JsonContractException.
                        fieldValue =  mImageTypeParser.parse(fieldNode);
                    }
                    builder.autoplayCardPreferredImage = fieldValue;
                }

                @Override
                public final void parse(
                        @Nonnull final String fieldName,
                        @Nonnull final JsonParser parser,
                        @Nonnull final Builder builder)
                                throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    parser.nextToken();
                    final ImageType fieldValue;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        fieldValue = null;
                    } else {
                        fieldValue = mImageTypeParser.parse(parser);
                    }
                    builder.autoplayCardPreferredImage = fieldValue;
                }});

            // The map is built once per Parser, and each parse call makes its own Builder, so one
            // Parser instance can be used for many documents in turn.
            mFieldParsers = fieldParserBuilder.build();
        }

        /* (non-Javadoc)
         * @see com.amazon.avod.util.json.JacksonJsonParserBase#parse(com.amazon.org.codehaus.jackson.JsonNode)
         */
        @Override
        @Nonnull
        public AutoPlayConfig parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // This rejects a non-object node before any Builder is made, so an array or scalar
            // never reaches the field loop.
            JsonParsingUtils.throwIfNotObject(node, "AutoPlayConfig");

            final Builder builder = new Builder();

            // Field names are visited in the order the node gives them. A name with no entry in
            // mFieldParsers is skipped without being logged.
            final Iterator<String> fieldNamesIter = node.getFieldNames();
            while (fieldNamesIter.hasNext()) {
                final String fieldName = fieldNamesIter.next();
                // A null result means the field is not known to this class.
                final FieldParser fieldParser = mFieldParsers.get(fieldName);

                if (null != fieldParser) {
                    // Only JsonContractException is caught and logged, so one bad field leaves its
                    // builder value as it was while the rest are still read. IOException and
                    // JsonParseException go up to the caller.
                    try {
                        fieldParser.parse(fieldName, node, builder);
                    } catch (final JsonContractException jce) {
                        DLog.exception(jce, fieldName + " failed to parse when parsing AutoPlayConfig so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // Called after the loop so that missing and failed values are both seen. For example,
            // {"autoplayEnabled": null, "numTitlesToAutoplay": 2} leaves autoplayEnabled null when
            // it reaches this check.
            JsonParsingUtils.throwIfAbsent(builder.autoplayEnabled, this, "autoplayEnabled");

            // numTitlesToAutoplay is checked the same way before build(), where the constructor
            // would unbox it.
            JsonParsingUtils.throwIfAbsent(builder.numTitlesToAutoplay, this, "numTitlesToAutoplay");

            return builder.build();
        }

        /* (non-Javadoc)
         * @see com.amazon.avod.util.json.JacksonJsonParserBase#parse(com.amazon.org.codehaus.jackson.JsonParser)
         */
        @Override
        @Nonnull
        public AutoPlayConfig parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // The trace ends in the finally block below, so it is closed when parse returns and
            // also when it throws.
            final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "AutoPlayConfig:Parse");
            try {
                // The caller must already have moved the stream onto the object's START_OBJECT
                // token; this method does not move it there.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
                final Builder builder = new Builder();

                // Each pass reads one token. Only FIELD_NAME tokens are acted on, and the loop
                // stops once isInsideObject no longer holds for the current token.
                for (JsonToken currentToken = parser.nextToken(); JsonValidator.isInsideObject(currentToken); currentToken = parser.nextToken()) {
                    if (currentToken == JsonToken.FIELD_NAME) {
                        final String fieldName = parser.getCurrentName();

                        final FieldParser fieldParser = mFieldParsers.get(fieldName);
                        // For an unknown name, nextToken moves onto its value and skipChildren
                        // skips past a nested object or array, so the loop's next token is the
                        // following field. A scalar value needs no skipping.
                        if (null == fieldParser) {
                            // unrecognised field name, fast forward to the next one
                            parser.nextToken();
                            parser.skipChildren();
                        } else {
                            // If the same field appears twice in the stream, both copies are
                            // parsed, and the later value replaces the earlier one in the builder.
                            try {
                                fieldParser.parse(fieldName, parser, builder);
                            } catch (final JsonContractException jce) {
                                DLog.exception(jce, fieldName + " failed to parse when parsing AutoPlayConfig so we may drop this from the response (if field was required). Will try to continue parsing.");
                            }
                        }
                    }
                }

                // The stream location is passed with the check, unlike in the tree form, which has
                // no stream to give a location from.
                JsonParsingUtils.throwIfAbsent(builder.autoplayEnabled, this, "autoplayEnabled", parser.getCurrentLocation());

                JsonParsingUtils.throwIfAbsent(builder.numTitlesToAutoplay, this, "numTitlesToAutoplay", parser.getCurrentLocation());

                return builder.build();
            } finally {
                // This runs on every exit path, including when one of the absence checks above
                // throws.
                Profiler.endTrace(traceKey);
            }
        }
    }
}
