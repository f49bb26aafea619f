/*
 * Represents one entry in a navigable tree: required display text, optional subtext, analytics
 * data, a navigational link, and an optional list of child entries of the same type. Parser sends
 * each JSON field name through a table of FieldParser handlers into a Builder. It does this either
 * by walking an already-read JsonNode or by streaming tokens from a JsonParser positioned on the
 * object's opening brace. The children handler uses a list parser built around this same Parser,
 * so nested nodes are parsed recursively with the same table. A contract error on a single field
 * is logged and skipped, but both paths throw if "text" ends up missing.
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
 * A node in a tree of items to navigate through
 * All instances of this class should be created via {@link BrowseNode.Builder} or {@link BrowseNode.Parser}
 *
 * Responsibility:
 *  - Hold all of the data and provide read-only access to the data.
 */
public class BrowseNode {
    
    /**
     * Absent when "analytics" is omitted, given as null, or fails to parse with a contract error.
     */
    public final Optional<Analytics> analytics;
    
    public final Optional<String> subtext;
    
    /**
     * The only required field. It is never null on a built instance, because the constructor
     * rejects a null builder value.
     */
    public final String text;
    
    /**
     * Holds fully parsed BrowseNode children, so equality and hashing through this field recurse
     * into the whole subtree.
     */
    public final Optional<ImmutableList<BrowseNode>> children;
    
    public final Optional<NavigationalAction> link;

    private BrowseNode(final Builder builder) {
        this.analytics = Optional.fromNullable(builder.analytics);
        this.subtext = Optional.fromNullable(builder.subtext);
        // Backstop for builders filled by hand. The parse methods report a missing text with their
        // own check before reaching here, but a direct build() with text unset throws
        // NullPointerException.
        this.text = Preconditions.checkNotNull(builder.text, "Unexpected null field: text");
        this.children = Optional.fromNullable(builder.children);
        this.link = Optional.fromNullable(builder.link);
    }

    @Override
    public boolean equals(final Object obj) {
        // The same reference returns true, and null or another type returns false. Otherwise all
        // five fields are compared, with children compared element by element through each child's
        // equals.
        boolean result = true;
        if (obj != this) {
            if (!(obj instanceof BrowseNode)) {
                result = false;
            } else {
                BrowseNode other = (BrowseNode) obj;
                return Objects.equal(this.analytics, other.analytics)
                    && Objects.equal(this.subtext, other.subtext)
                    && Objects.equal(this.text, other.text)
                    && Objects.equal(this.children, other.children)
                    && Objects.equal(this.link, other.link);
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals. For a deep tree this visits every descendant.
        return Objects.hashCode(analytics, subtext, text, children, link);
    }

    @Override
    public String toString() {
        // Includes children, so a parent's string contains the strings of its whole subtree.
        return Objects.toStringHelper(this)
            .add("analytics", this.analytics)
            .add("subtext", this.subtext)
            .add("text", this.text)
            .add("children", this.children)
            .add("link", this.link)
            .toString();
    }

    /**
     * Parser for {@link BrowseNode}
     */
    public static class Parser extends JacksonJsonParserBase<BrowseNode> {
        
        private final Analytics.Parser mAnalyticsParser;
        private final SimpleParsers.StringParser mStringParser;
        private final NavigationalAction.Parser mNavigationalActionParser;
        /**
         * Wraps this Parser itself, which is what makes "children" recursive: each element of the
         * array is handed back to these parse methods and this field table.
         */
        private final ListParser<BrowseNode> mBrowseNodeListParser;
        private final ImmutableMap<String, FieldParser> mFieldParsers;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mAnalyticsParser = new Analytics.Parser(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mNavigationalActionParser = new NavigationalAction.Parser(objectMapper);
            // Receives this before mFieldParsers is assigned. The list parser is only invoked from
            // the children handlers at parse time, after the constructor has finished.
            mBrowseNodeListParser = ListParser.newParser(this);
            ImmutableMap.Builder<String, FieldParser> fieldParserBuilder = new ImmutableMap.Builder<String, FieldParser>();
            fieldParserBuilder.put("analytics", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    // The key comes from the node's own field names, so innerNode exists. A JSON
                    // null becomes a null builder field without calling the nested parser.
                    final JsonNode innerNode = node.get(fieldName);
                    final Analytics fieldValue;
                    if (innerNode.isNull()) {
                        fieldValue = null;
                    } else {
                        fieldValue = mAnalyticsParser.parse(innerNode);
                    }
                    builder.analytics = fieldValue;
                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    // Steps from FIELD_NAME onto the value token, where the null check and the
                    // nested parser begin.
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
            fieldParserBuilder.put("subtext", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode innerNode = node.get(fieldName);
                    final String fieldValue;
                    if (innerNode.isNull()) {
                        fieldValue = null;
                    } else {
                        fieldValue = mStringParser.parse(innerNode);
                    }
                    builder.subtext = fieldValue;
                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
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
                    builder.subtext = value;
                }
            });
            fieldParserBuilder.put("text", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode innerNode = node.get(fieldName);
                    final String fieldValue;
                    // A JSON null for "text" leaves builder.text null, which the required-field
                    // check after the field loop turns into an error.
                    if (innerNode.isNull()) {
                        fieldValue = null;
                    } else {
                        fieldValue = mStringParser.parse(innerNode);
                    }
                    builder.text = fieldValue;
                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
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
                    builder.text = value;
                }
            });
            fieldParserBuilder.put("link", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode innerNode = node.get(fieldName);
                    final NavigationalAction fieldValue;
                    if (innerNode.isNull()) {
                        fieldValue = null;
                    } else {
                        fieldValue = mNavigationalActionParser.parse(innerNode);
                    }
                    builder.link = fieldValue;
                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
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
            fieldParserBuilder.put("children", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    final JsonNode innerNode = node.get(fieldName);
                    final ImmutableList<BrowseNode> fieldValue;
                    if (innerNode.isNull()) {
                        fieldValue = null;
                    } else {
                        // If this list parse throws a JsonContractException, nothing is assigned,
                        // so children keeps its earlier value (normally null) after the field loop
                        // logs the error.
                        fieldValue = mBrowseNodeListParser.parse(innerNode);
                    }
                    builder.children = fieldValue;
                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    final ImmutableList<BrowseNode> value;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        value = null;
                    } else {
                        value = mBrowseNodeListParser.parse(parser);
                    }
                    builder.children = value;
                }
            });
            // Built once per Parser. Every nested node parsed through the list parser uses this
            // same immutable table.
            mFieldParsers = fieldParserBuilder.build();
        }

        @Override
        @Nonnull
        public BrowseNode parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Rejects input that is not an object before a builder is created.
            JsonParsingUtils.throwIfNotObject(node, "BrowseNode");
            Builder builder = new Builder();
            for (Iterator<String> iterator = node.getFieldNames(); iterator.hasNext();) {
                final String fieldName = iterator.next();
                FieldParser fieldParser = mFieldParsers.get(fieldName);
                if (fieldParser != null) {
                    try {
                        fieldParser.parse(fieldName, node, builder);
                    } catch (JsonContractException e) {
                        DLog.exception(e, fieldName + " failed to parse when parsing BrowseNode so we" 
                                + " may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // Example: {"subtext":"x"} fills only subtext, so this throws because text is null.
            // {"text":"Home"} passes and yields a node whose other four fields are absent.
            JsonParsingUtils.throwIfAbsent(builder.text, this, "text");
            return builder.build();
        }

        @Override
        @Nonnull
        public BrowseNode parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // The trace opened here is closed in finally, including when the required-text check
            // throws.
            final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "BrowseNode:Parse");
            try {
                // Precondition: the caller must position the parser on this object's START_OBJECT
                // token.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
                Builder builder = new Builder();

                JsonToken token = parser.nextToken();
                while (JsonValidator.isInsideObject(token)) {
                     if (token == JsonToken.FIELD_NAME) {
                         final String fieldName = parser.getCurrentName();
                         FieldParser fieldParser = mFieldParsers.get(fieldName);
                         // Unknown field: move onto its value and skip a nested object or array
                         // whole. For a scalar value skipChildren does nothing and the loop's
                         // nextToken moves past it.
                         if (fieldParser == null) {
                             parser.nextToken();
                             parser.skipChildren();
                         } else {
                             try {
                                 // A field repeated in the stream is parsed each time, and the
                                 // last value that parses without a contract error wins.
                                 fieldParser.parse(fieldName, parser, builder);
                             } catch (JsonContractException e) {
                                 DLog.exception(e, fieldName + " failed to parse when parsing BrowseNode so we" 
                                         + " may drop this from the response (if field was required). Will try to continue parsing.");
                             }
                         }
                     }
                     // Advances past the consumed value. The loop ends when isInsideObject reports
                     // the token is outside this object.
                     token = parser.nextToken();
                }
                // The same required check as the tree path, but it also passes the parser's
                // location at the point the loop stopped.
                JsonParsingUtils.throwIfAbsent(builder.text, this, "text", parser.getCurrentLocation());
                return builder.build();
            } finally {
                Profiler.endTrace(traceKey);
            }
        }

        /**
         * Both input styles live on one handler, so the tree and streaming paths use a single
         * field table. Adding a field means writing both methods.
         */
        private interface FieldParser {
            void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder)
                throws IOException, JsonParseException, JsonContractException;

            void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder)
                throws IOException, JsonParseException, JsonContractException;
        }
    }
    
    /**
     * Builder for {@link BrowseNode}.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        /**
         * Public mutable fields written directly by the handlers. Null means absent after build(),
         * except for text, which build() requires.
         */
        public Analytics analytics;
        public String subtext;
        public String text;
        public ImmutableList<BrowseNode> children;
        public NavigationalAction link;
        
        /**
         * Builds {@link BrowseNode} using the current fields.
         * @return the new immutable {@link BrowseNode}.
         * @throws NullPointerException if text is not set.
         */
        public BrowseNode build() {
            // Each call returns a new node from the current fields. It throws NullPointerException
            // from the constructor when text is null.
            return new BrowseNode(this);
        }
    }
}
