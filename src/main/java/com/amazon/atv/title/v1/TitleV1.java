/*
 * Turns JSON into an immutable TitleV1 and holds the result. Each of the five fragment fields is
 * wrapped in a Guava Optional, and value equality covers them together with the base Title. The
 * nested Parser accepts either a Jackson tree (JsonNode) or a streaming JsonParser. Both paths
 * look up each JSON field name in one shared map of FieldParser handlers. Each handler writes into
 * a mutable Builder, and build() hands that Builder to the private constructor, so instances are
 * created only through Builder.build().
 */
package com.amazon.atv.title.v1;

import com.amazon.atv.title.Title;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.util.DLog;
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
 * Fields the base Title handles are set by super(builder). This class adds only the five optional
 * fragments.
 */
public class TitleV1 extends Title {
    /**
     * A fragment is absent when its JSON field was missing, was an explicit JSON null, or failed
     * to parse. Callers cannot tell these three cases apart.
     */
    public final Optional<CatalogFragment> catalog;
    public final Optional<AccessibilityFragment> accessibility;
    public final Optional<ImagesFragment> images;
    public final Optional<ImdbFragment> imdb;
    public final Optional<ReviewsFragment> reviews;

    /**
     * Optional.fromNullable turns each null Builder field into Optional.absent(), so none of the
     * public fields is ever null.
     */
    private TitleV1(Builder builder) {
        super(builder);
        catalog = Optional.fromNullable(builder.catalog);
        accessibility = Optional.fromNullable(builder.accessibility);
        images = Optional.fromNullable(builder.images);
        imdb = Optional.fromNullable(builder.imdb);
        reviews = Optional.fromNullable(builder.reviews);
    }

    /**
     * Two titles are equal only if the base Title fields match and all five Optionals match, so an
     * absent fragment equals only another absent fragment.
     */
    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        } else if (!(other instanceof TitleV1)) {
            return false;
        } else {
            TitleV1 otherTitleV1 = (TitleV1) other;
            return super.equals(other) &&
                    Objects.equal(catalog, otherTitleV1.catalog) &&
                    Objects.equal(accessibility, otherTitleV1.accessibility) &&
                    Objects.equal(images, otherTitleV1.images) &&
                    Objects.equal(imdb, otherTitleV1.imdb) &&
                    Objects.equal(reviews, otherTitleV1.reviews);
        }
    }

    /**
     * Mixes super.hashCode() with the same five fields that equals compares, which keeps hashCode
     * consistent with equals.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(
                super.hashCode(),
                catalog,
                accessibility,
                images,
                imdb,
                reviews);
    }

    /**
     * Only the five fragment Optionals are printed; nothing from the base Title appears in this
     * output.
     */
    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("catalog", catalog)
                .add("accessibility", accessibility)
                .add("images", images)
                .add("imdb", imdb)
                .add("reviews", reviews)
                .toString();
    }

    /**
     * Holds no per-call state other than the Builder that each parse call creates, so one instance
     * can be reused for many documents.
     */
    public static class Parser extends JacksonJsonParserBase<TitleV1> {
        private final CatalogFragment.Parser mCatalogFragmentParser;
        private final AccessibilityFragment.Parser mAccessibilityFragmentParser;
        private final SimpleParsers.StringParser mTitleVersionParser;
        private final ImagesFragment.Parser mImagesFragmentParser;
        private final ReviewsFragment.Parser mReviewsFragmentParser;
        private final ImdbFragment.Parser mImdbFragmentParser;
        /**
         * Maps a JSON field name to its handler. Any name missing from this map is ignored by the
         * tree path and skipped by the streaming path. The map is built once in the constructor
         * and never changed.
         */
        private final ImmutableMap<String, TitleV1.Parser.FieldParser> mFieldParsers;

        /**
         * Every fragment parser is built from the same ObjectMapper that is passed to the base
         * class.
         */
        public Parser(@Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
            mCatalogFragmentParser = new CatalogFragment.Parser(objectMapper);
            mAccessibilityFragmentParser = new AccessibilityFragment.Parser(objectMapper);
            // The version field uses the shared StringParser singleton, while each fragment gets
            // its own parser instance.
            mTitleVersionParser = SimpleParsers.StringParser.INSTANCE;
            mImagesFragmentParser = new ImagesFragment.Parser(objectMapper);
            mReviewsFragmentParser = new ReviewsFragment.Parser(objectMapper);
            mImdbFragmentParser = new ImdbFragment.Parser(objectMapper);

            // Each entry below pairs a JSON key with an anonymous FieldParser that has one method
            // per input style. Both methods treat a JSON null as "unset" and send any other value
            // to the matching fragment parser.
            ImmutableMap.Builder<String, TitleV1.Parser.FieldParser> fieldParserBuilder = ImmutableMap.builder();

            fieldParserBuilder.put("catalog", new TitleV1.Parser.FieldParser() {
                public final void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull TitleV1.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    // fieldName comes from the node's own field names in parse(JsonNode), so this
                    // lookup finds an existing child.
                    JsonNode fieldNode = node.get(fieldName);

                    // An explicit JSON null stores null, which becomes Optional.absent() once
                    // build() runs.
                    if (fieldNode.isNull()) {
                        builder.catalog = null;
                    } else {
                        builder.catalog = mCatalogFragmentParser.parse(fieldNode);
                    }

                }

                public final void parse(@Nonnull String fieldName, @Nonnull JsonParser parser, @Nonnull TitleV1.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    // When called, the parser sits on the FIELD_NAME token. This step moves it
                    // onto the value, which is where the null check and the fragment parser expect
                    // to start.
                    parser.nextToken();
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        builder.catalog = null;
                    } else {
                        // For a non-null value, the fragment parser receives the stream positioned
                        // on the value's first token.
                        builder.catalog = mCatalogFragmentParser.parse(parser);
                    }

                }
            });
            // Same pattern as catalog, writing builder.accessibility.
            fieldParserBuilder.put("accessibility", new TitleV1.Parser.FieldParser() {
                public final void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull TitleV1.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    JsonNode fieldNode = node.get(fieldName);

                    if (fieldNode.isNull()) {
                        builder.accessibility = null;
                    } else {
                        builder.accessibility = mAccessibilityFragmentParser.parse(fieldNode);
                    }

                }

                public final void parse(@Nonnull String fieldName, @Nonnull JsonParser parser, @Nonnull TitleV1.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        builder.accessibility = null;
                    } else {
                       builder.accessibility = mAccessibilityFragmentParser.parse(parser);
                    }

                }
            });
            // Same pattern as catalog, writing builder.images.
            fieldParserBuilder.put("images", new TitleV1.Parser.FieldParser() {
                public final void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull TitleV1.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    JsonNode fieldNode = node.get(fieldName);

                    if (fieldNode.isNull()) {
                        builder.images = null;
                    } else {
                        builder.images = mImagesFragmentParser.parse(fieldNode);
                    }

                }

                public final void parse(@Nonnull String fieldName, @Nonnull JsonParser parser, @Nonnull TitleV1.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        builder.images = null;
                    } else {
                        builder.images = mImagesFragmentParser.parse(parser);
                    }

                }
            });
            // Same pattern as catalog, writing builder.imdb.
            fieldParserBuilder.put("imdb", new TitleV1.Parser.FieldParser() {
                public final void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull TitleV1.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    JsonNode fieldNode = node.get(fieldName);

                    if (fieldNode.isNull()) {
                        builder.imdb = null;
                    } else {
                        builder.imdb = mImdbFragmentParser.parse(fieldNode);
                    }

                }

                public final void parse(@Nonnull String fieldName, @Nonnull JsonParser parser, @Nonnull TitleV1.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        builder.imdb = null;
                    } else {
                        builder.imdb = mImdbFragmentParser.parse(parser);
                    }

                }
            });
            // Same pattern as catalog, writing builder.reviews.
            fieldParserBuilder.put("reviews", new TitleV1.Parser.FieldParser() {
                public final void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull TitleV1.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    JsonNode fieldNode = node.get(fieldName);

                    if (fieldNode.isNull()) {
                        builder.reviews = null;
                    } else {
                        builder.reviews = mReviewsFragmentParser.parse(fieldNode);
                    }

                }

                public final void parse(@Nonnull String fieldName, @Nonnull JsonParser parser, @Nonnull TitleV1.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        builder.reviews = null;
                    } else {
                        builder.reviews = mReviewsFragmentParser.parse(parser);
                    }

                }
            });
            // Unlike the other entries, this one writes version, a field Builder inherits from
            // Title.Builder, and parses it as a plain string.
            fieldParserBuilder.put("version", new TitleV1.Parser.FieldParser() {
                public final void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull TitleV1.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    JsonNode fieldNode = node.get(fieldName);

                    if (fieldNode.isNull()) {
                        builder.version = null;
                    } else {
                        builder.version = mTitleVersionParser.parse(fieldNode);
                    }

                }

                public final void parse(@Nonnull String fieldName, @Nonnull JsonParser parser, @Nonnull TitleV1.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        builder.version = null;
                    } else {
                        builder.version = mTitleVersionParser.parse(parser);
                    }

                }
            });

            // An ImmutableMap builder rejects duplicate keys when build() runs, so each JSON name
            // can have only one handler.
            mFieldParsers = fieldParserBuilder.build();
        }


        /**
         * Tree path. Fields are applied in the order the node yields their names. A field that
         * fails stays at the Builder's default, and parsing carries on.
         */
        @Nonnull
        public TitleV1 parse(@Nonnull JsonNode node) throws IOException, JsonContractException {
            // Fails fast when the node is not a JSON object. Nothing is built in that case.
            JsonParsingUtils.throwIfNotObject(node, "TitleV1");
            TitleV1.Builder builder = new TitleV1.Builder();
            Iterator<String> fieldNames = node.getFieldNames();

            while(fieldNames.hasNext()) {
                String name = fieldNames.next();
                TitleV1.Parser.FieldParser parseMethod = mFieldParsers.get(name);
                // Names with no handler fall through without any effect.
                if (parseMethod != null) {
                    // Only JsonContractException is caught and logged here, so one bad fragment
                    // does not lose the whole title. IOException and JsonParseException still
                    // propagate.
                    try {
                        parseMethod.parse(name, node, builder);
                    } catch (JsonContractException e) {
                        DLog.exception(e, name + " failed to parse when parsing TitleV1 so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // Always returns a TitleV1, even when every field failed or was unknown. In that case
            // the five fragments are all absent.
            return builder.build();
        }

        /**
         * Streaming path. The caller must have already advanced the parser onto the object's
         * START_OBJECT token. Example: for {"catalog":null,"foo":[1,2],"imdb":{...}}, catalog
         * moves to VALUE_NULL and stays absent, foo has no handler so its array is skipped, and
         * imdb is parsed by mImdbFragmentParser.
         */
        @Nonnull
        public TitleV1 parse(@Nonnull JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // The trace is closed in the finally block below, so it ends even when parsing throws.
            TraceKey trace = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "TitleV1:Parse");

            TitleV1 result;
            try {
                // Fails when the current token is not START_OBJECT, so a parser positioned on a
                // FIELD_NAME or a value is rejected.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
                TitleV1.Builder builder = new TitleV1.Builder();

                // The loop ends once JsonValidator.isInsideObject rejects a token. Only FIELD_NAME
                // tokens are acted on, because each handler or skip below consumes the whole value
                // that follows.
                for(JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                    if (token == JsonToken.FIELD_NAME) {
                        String name = parser.getCurrentName();
                        TitleV1.Parser.FieldParser parseMethod = mFieldParsers.get(name);
                        // A field this class does not know is consumed instead of dropped, so the
                        // loop's next nextToken lands on the following field and not inside the
                        // skipped value.
                        if (parseMethod == null) {
                            // Moves onto the value. skipChildren then jumps to the matching end
                            // token of an object or array, and does nothing for a scalar such as a
                            // string or number.
                            parser.nextToken();
                            parser.skipChildren();
                        } else {
                            // If a key repeats in the stream, the later occurrence overwrites the
                            // earlier one in the Builder. A caught JsonContractException leaves
                            // the field as it was before that call.
                            try {
                                parseMethod.parse(name, parser, builder);
                            } catch (JsonContractException e) {
                                DLog.exception(e, name + " failed to parse when parsing TitleV1 so we may drop this from the response (if field was required). Will try to continue parsing.");
                            }
                        }
                    }
                }

                // result is assigned only on success. Any exception propagates past the return
                // once the finally block has run.
                result = builder.build();
            } finally {
                Profiler.endTrace(trace);
            }

            return result;
        }
        /**
         * Each handler offers one method per input style, so both parse paths can share a single
         * map. Every implementation checks its three arguments for null before using them.
         */
        private interface FieldParser {
            void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull TitleV1.Builder builder) throws IOException, JsonParseException, JsonContractException;

            void parse(@Nonnull String fieldName, @Nonnull JsonParser parser, @Nonnull TitleV1.Builder builder) throws IOException, JsonParseException, JsonContractException;
        }

        }

    /**
     * Mutable and not synchronized. Fields are public so the FieldParser handlers and tests can
     * assign them directly, and any field left unset stays null.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends Title.Builder {
            public CatalogFragment catalog;
            public AccessibilityFragment accessibility;
            public ImagesFragment images;
            public ImdbFragment imdb;
            public ReviewsFragment reviews;

        
        /**
         * Each call creates a new TitleV1 that captures the current field values. Later changes to
         * this Builder do not affect titles already built.
         */
        public TitleV1 build() {
            return new TitleV1(this);
        }
    }
}
