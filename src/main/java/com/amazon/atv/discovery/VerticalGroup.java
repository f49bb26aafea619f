/*
 * Turns a JSON object into an immutable VerticalGroup, which adds a required collections value to
 * the fields it inherits from VerticalList. The nested Parser offers two routes to the same
 * result: one walks an already-built JsonNode tree, the other reads tokens from a streaming
 * JsonParser. Both routes look up each JSON field name in one shared immutable map of FieldParser
 * handlers. Each handler parses its value into a fresh mutable Builder. After every field is read,
 * the route checks that version, collections and type are set, then calls build(). Unknown fields
 * are ignored, and a contract failure in one field is logged rather than ending the parse.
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
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Immutable view of a parsed group, built only through Builder. The fields other than collections
 * live in the VerticalList superclass and are filled through the inherited builder fields.
 */
public class VerticalGroup extends VerticalList {

  /**
   * Always non-null once constructed, because the constructor rejects a builder whose collections
   * is unset.
   */
  public final Collections collections;

  /**
   * Copies the builder's collections reference and hands the other fields to the superclass. It
   * fails fast with a NullPointerException when collections is null, even if the caller skipped
   * the parser's required-field checks.
   */
  private VerticalGroup(final Builder builder) {
    super(builder);

    this.collections = Preconditions.checkNotNull(builder.collections, "Unexpected null field: collections");
  }

  /**
   * Two groups are equal only when the superclass fields match and their collections are equal.
   * Any subclass instance passes the instanceof test, so equality follows whatever the superclass
   * comparison decides for the shared part.
   */
  @Override
  public boolean equals(final Object obj) {
    if (obj == this) return true;

    if (!(obj instanceof VerticalGroup)) return false;

    final VerticalGroup that = (VerticalGroup) obj;
    // Passes obj itself rather than that, so the superclass applies its own type and field checks
    // before collections is compared.
    return super.equals(obj)
        && Objects.equal(this.collections, that.collections);
  }

  /**
   * Mixes the superclass hash with collections, so objects that equals treats as equal also hash
   * alike.
   */
  @Override
  public int hashCode() {
    return Objects.hashCode(super.hashCode(), this.collections);
  }

  /**
   * Reports collections alone; inherited fields do not appear in the string.
   */
  @Override
  public String toString() {
    return Objects.toStringHelper(this)
      .add("collections", collections)
      .toString();
  }

  /**
   * Mutable, unsynchronized holder that the parser fills field by field. Fields are public so the
   * FieldParser handlers can assign them directly. The inherited fields such as version, type and
   * items come from VerticalList.Builder.
   */
  @VisibleForTesting
  @NotThreadSafe
  public static class Builder extends VerticalList.Builder {
    public Collections collections;

    /**
     * Each call makes a new VerticalGroup that shares the builder's current collections reference.
     * It throws if collections has not been set.
     */
    @Override
    public VerticalGroup build() {
      return new VerticalGroup(this);
    }
  }

  /**
   * Stateless after construction: the sub-parsers and the handler map are created once and reused.
   * Each parse call works on its own new Builder, so no builder state carries from one call to the
   * next.
   */
  public static class Parser extends JacksonJsonParserBase<VerticalGroup> {
    private final Analytics.Parser mAnalyticsParser;
    private final Collections.Parser mCollectionsParser;
    private final SimpleParsers.StringParser mStringParser;
    private final EnumParser<CollectionType> mCollectionTypeParser;
    private final Items.Parser mItemsParser;
    private final ListParser<ActionConsequence> mActionConsequencesParser;
    private final ListParser<Action> mActionListParser;
    private final MapParser<String, ImmutableList<Action>> mItemTypeToActionMapParser;
    /**
     * Keyed by the exact JSON field name. A name missing from this map marks a field that both
     * parse routes skip.
     */
    private final ImmutableMap<String, FieldParser> mFieldParsers;

    /**
     * Builds one sub-parser per field type, then registers one handler per supported field name.
     * Every handler reads its value through one of these sub-parsers.
     */
    public Parser(@Nonnull final ObjectMapper objectMapper) {
      super(objectMapper);
      mAnalyticsParser = new Analytics.Parser(objectMapper);
      mCollectionsParser = new Collections.Parser(objectMapper);
      mStringParser = SimpleParsers.StringParser.INSTANCE;
      mCollectionTypeParser = EnumParser.newParser(CollectionType.class);
      mItemsParser = new Items.Parser(objectMapper);
      mActionConsequencesParser = ListParser.newParser(new ActionConsequence.Parser(objectMapper));
      mActionListParser = ListParser.newParser(new Action.Parser(objectMapper));
      // String keys map to lists of Action, so a value like {"a":[...],"b":[...]} becomes a
      // two-entry map whose values are the parsed Action lists.
      mItemTypeToActionMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, ListParser.newParser(new Action.Parser(objectMapper)));

      // Guava's ImmutableMap builder rejects duplicate keys when built, so each field name may be
      // registered only once here.
      final ImmutableMap.Builder<String, FieldParser> fieldParserBuilder = ImmutableMap.builder();
      // version is the one primitive field. An explicit JSON null is a contract error here instead
      // of being stored as null as the other handlers do.
      fieldParserBuilder.put("version", new FieldParser() {

        @Override
        public final void parse(@Nonnull final String fieldName,
                                @Nonnull final JsonNode node,
                                @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
          Preconditions.checkNotNull(fieldName, "fieldName");
          Preconditions.checkNotNull(node, "node");
          Preconditions.checkNotNull(builder, "builder");

          // In the tree route the name comes from the node's own field list, so subNode is
          // present. An explicit JSON null shows up as a null node, which isNull() detects.
          final JsonNode subNode = node.get(fieldName);
          if (subNode.isNull()) {
            // The tree loop catches this exception and logs it. The version field then stays
            // unset, so the later required-field check decides whether the whole object is
            // rejected.
            throw new JsonContractException("primitive field version can't be null");
          }
          builder.version = SimpleParsers.parsePrimitiveInt(subNode);
        }

        @Override
        public final void parse(@Nonnull final String fieldName,
                                @Nonnull final JsonParser parser,
                                @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
          Preconditions.checkNotNull(fieldName, "fieldName");
          Preconditions.checkNotNull(parser, "parser");
          Preconditions.checkNotNull(builder, "builder");

          // Moves from the FIELD_NAME token onto the value's first token before inspecting it.
          // Every streaming handler relies on this step.
          parser.nextToken();
          if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
            throw new JsonContractException("primitive field version can't be null");
          }
          builder.version = SimpleParsers.parsePrimitiveInt(parser);
        }
      });
      // A JSON null stores null, the same as an absent field, so later code cannot tell
      // {"analytics":null} from an object with no analytics key.
      fieldParserBuilder.put("analytics", new FieldParser() {

        @Override
        public final void parse(@Nonnull final String fieldName,
                                @Nonnull final JsonNode node,
                                @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
          Preconditions.checkNotNull(fieldName, "fieldName");
          Preconditions.checkNotNull(node, "node");
          Preconditions.checkNotNull(builder, "builder");

          final JsonNode subNode = node.get(fieldName);
          final Analytics field;
          if (subNode.isNull()) {
            field = null;
          } else {
            field = mAnalyticsParser.parse(subNode);
          }
          builder.analytics = field;
        }

        @Override
        public final void parse(@Nonnull final String fieldName,
                                @Nonnull final JsonParser parser,
                                @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
          Preconditions.checkNotNull(fieldName, "fieldName");
          Preconditions.checkNotNull(parser, "parser");
          Preconditions.checkNotNull(builder, "builder");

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
      // A JSON null is accepted at this point but leaves collections null. The required-field
      // check after the loop then rejects the whole object.
      fieldParserBuilder.put("collections", new FieldParser() {

        @Override
        public final void parse(@Nonnull final String fieldName,
                                @Nonnull final JsonNode node,
                                @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
          Preconditions.checkNotNull(fieldName, "fieldName");
          Preconditions.checkNotNull(node, "node");
          Preconditions.checkNotNull(builder, "builder");

          final JsonNode subNode = node.get(fieldName);
          final Collections field;
          if (subNode.isNull()) {
            field = null;
          } else {
            field = mCollectionsParser.parse(subNode);
          }
          builder.collections = field;
        }

        @Override
        public final void parse(@Nonnull final String fieldName,
                                @Nonnull final JsonParser parser,
                                @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
          Preconditions.checkNotNull(fieldName, "fieldName");
          Preconditions.checkNotNull(parser, "parser");
          Preconditions.checkNotNull(builder, "builder");

          parser.nextToken();
          final Collections field;
          if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
            field = null;
          } else {
            // Called with the parser on the value's first token. It must leave the parser on that
            // value's last token, because the outer loop advances exactly once after each handler
            // returns.
            field = mCollectionsParser.parse(parser);
          }
          builder.collections = field;
        }
      });
      // Optional string; a JSON null stores null.
      fieldParserBuilder.put("subtext", new FieldParser() {

        @Override
        public final void parse(@Nonnull final String fieldName,
                                @Nonnull final JsonNode node,
                                @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
          Preconditions.checkNotNull(fieldName, "fieldName");
          Preconditions.checkNotNull(node, "node");
          Preconditions.checkNotNull(builder, "builder");

          final JsonNode subNode = node.get(fieldName);
          final String field;
          if (subNode.isNull()) {
            field = null;
          } else {
            field = mStringParser.parse(subNode);
          }
          builder.subtext = field;
        }

        @Override
        public final void parse(@Nonnull final String fieldName,
                                @Nonnull final JsonParser parser,
                                @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
          Preconditions.checkNotNull(fieldName, "fieldName");
          Preconditions.checkNotNull(parser, "parser");
          Preconditions.checkNotNull(builder, "builder");

          parser.nextToken();
          final String field;
          if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
            field = null;
          } else {
            field = mStringParser.parse(parser);
          }
          builder.subtext = field;
        }
      });
      // Parses a JSON array of Action objects into an immutable list; a JSON null stores null.
      fieldParserBuilder.put("collectionActionList", new FieldParser() {

        @Override
        public final void parse(@Nonnull final String fieldName,
                                @Nonnull final JsonNode node,
                                @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
          Preconditions.checkNotNull(fieldName, "fieldName");
          Preconditions.checkNotNull(node, "node");
          Preconditions.checkNotNull(builder, "builder");

          final JsonNode subNode = node.get(fieldName);
          final ImmutableList<Action> field;
          if (subNode.isNull()) {
            field = null;
          } else {
            field = mActionListParser.parse(subNode);
          }
          builder.collectionActionList = field;
        }

        @Override
        public final void parse(@Nonnull final String fieldName,
                                @Nonnull final JsonParser parser,
                                @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
          Preconditions.checkNotNull(fieldName, "fieldName");
          Preconditions.checkNotNull(parser, "parser");
          Preconditions.checkNotNull(builder, "builder");

          parser.nextToken();
          final ImmutableList<Action> field;
          if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
            field = null;
          } else {
            field = mActionListParser.parse(parser);
          }
          builder.collectionActionList = field;
        }
      });
      // Optional string, handled the same way as subtext and text.
      fieldParserBuilder.put("debugAttributes", new FieldParser() {

        @Override
        public final void parse(@Nonnull final String fieldName,
                                @Nonnull final JsonNode node,
                                @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
          Preconditions.checkNotNull(fieldName, "fieldName");
          Preconditions.checkNotNull(node, "node");
          Preconditions.checkNotNull(builder, "builder");

          final JsonNode subNode = node.get(fieldName);
          final String field;
          if (subNode.isNull()) {
            field = null;
          } else {
            field = mStringParser.parse(subNode);
          }
          builder.debugAttributes = field;
        }

        @Override
        public final void parse(@Nonnull final String fieldName,
                                @Nonnull final JsonParser parser,
                                @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
          Preconditions.checkNotNull(fieldName, "fieldName");
          Preconditions.checkNotNull(parser, "parser");
          Preconditions.checkNotNull(builder, "builder");

          parser.nextToken();
          final String field;
          if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
            field = null;
          } else {
            field = mStringParser.parse(parser);
          }
          builder.debugAttributes = field;
        }
      });
      // Delegates the whole items value to Items.Parser; a JSON null stores null.
      fieldParserBuilder.put("items", new FieldParser() {

        @Override
        public final void parse(@Nonnull final String fieldName,
                                @Nonnull final JsonNode node,
                                @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
          Preconditions.checkNotNull(fieldName, "fieldName");
          Preconditions.checkNotNull(node, "node");
          Preconditions.checkNotNull(builder, "builder");

          final JsonNode subNode = node.get(fieldName);
          final Items field;
          if (subNode.isNull()) {
            field = null;
          } else {
            field = mItemsParser.parse(subNode);
          }
          builder.items = field;
        }

        @Override
        public final void parse(@Nonnull final String fieldName,
                                @Nonnull final JsonParser parser,
                                @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
          Preconditions.checkNotNull(fieldName, "fieldName");
          Preconditions.checkNotNull(parser, "parser");
          Preconditions.checkNotNull(builder, "builder");

          parser.nextToken();
          final Items field;
          if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
            field = null;
          } else {
            field = mItemsParser.parse(parser);
          }
          builder.items = field;
        }
      });
      // A JSON null stores null rather than an empty map.
      fieldParserBuilder.put("itemTypeToActionMap", new FieldParser() {

        @Override
        public final void parse(@Nonnull final String fieldName,
                                @Nonnull final JsonNode node,
                                @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
          Preconditions.checkNotNull(fieldName, "fieldName");
          Preconditions.checkNotNull(node, "node");
          Preconditions.checkNotNull(builder, "builder");

          final JsonNode subNode = node.get(fieldName);
          final ImmutableMap<String, ImmutableList<Action>> field;
          if (subNode.isNull()) {
            field = null;
          } else {
            field = mItemTypeToActionMapParser.parse(subNode);
          }
          builder.itemTypeToActionMap = field;
        }

        @Override
        public final void parse(@Nonnull final String fieldName,
                                @Nonnull final JsonParser parser,
                                @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
          Preconditions.checkNotNull(fieldName, "fieldName");
          Preconditions.checkNotNull(parser, "parser");
          Preconditions.checkNotNull(builder, "builder");

          parser.nextToken();
          final ImmutableMap<String, ImmutableList<Action>> field;
          if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
            field = null;
          } else {
            field = mItemTypeToActionMapParser.parse(parser);
          }
          builder.itemTypeToActionMap = field;
        }
      });
      // Parsed through the enum parser for CollectionType. A JSON null leaves type null, and the
      // required-field check for type then fails.
      fieldParserBuilder.put("type", new FieldParser() {

        @Override
        public final void parse(@Nonnull final String fieldName,
                                @Nonnull final JsonNode node,
                                @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
          Preconditions.checkNotNull(fieldName, "fieldName");
          Preconditions.checkNotNull(node, "node");
          Preconditions.checkNotNull(builder, "builder");

          final JsonNode subNode = node.get(fieldName);
          final CollectionType field;
          if (subNode.isNull()) {
            field = null;
          } else {
            field = mCollectionTypeParser.parse(subNode);
          }
          builder.type = field;
        }

        @Override
        public final void parse(@Nonnull final String fieldName,
                                @Nonnull final JsonParser parser,
                                @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
          Preconditions.checkNotNull(fieldName, "fieldName");
          Preconditions.checkNotNull(parser, "parser");
          Preconditions.checkNotNull(builder, "builder");

          parser.nextToken();
          final CollectionType field;
          if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
            field = null;
          } else {
            field = mCollectionTypeParser.parse(parser);
          }
          builder.type = field;
        }
      });
      // Parses an array of ActionConsequence objects; a JSON null stores null.
      fieldParserBuilder.put("actionConsequences", new FieldParser() {

        @Override
        public final void parse(@Nonnull final String fieldName,
                                @Nonnull final JsonNode node,
                                @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
          Preconditions.checkNotNull(fieldName, "fieldName");
          Preconditions.checkNotNull(node, "node");
          Preconditions.checkNotNull(builder, "builder");

          final JsonNode subNode = node.get(fieldName);
          final ImmutableList<ActionConsequence> field;
          if (subNode.isNull()) {
            field = null;
          } else {
            field = mActionConsequencesParser.parse(subNode);
          }
          builder.actionConsequences = field;
        }

        @Override
        public final void parse(@Nonnull final String fieldName,
                                @Nonnull final JsonParser parser,
                                @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
          Preconditions.checkNotNull(fieldName, "fieldName");
          Preconditions.checkNotNull(parser, "parser");
          Preconditions.checkNotNull(builder, "builder");

          parser.nextToken();
          final ImmutableList<ActionConsequence> field;
          if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
            field = null;
          } else {
            field = mActionConsequencesParser.parse(parser);
          }
          builder.actionConsequences = field;
        }
      });
      // Optional string; a JSON null stores null.
      fieldParserBuilder.put("text", new FieldParser() {

        @Override
        public final void parse(@Nonnull final String fieldName,
                                @Nonnull final JsonNode node,
                                @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
          Preconditions.checkNotNull(fieldName, "fieldName");
          Preconditions.checkNotNull(node, "node");
          Preconditions.checkNotNull(builder, "builder");

          final JsonNode subNode = node.get(fieldName);
          final String field;
          if (subNode.isNull()) {
            field = null;
          } else {
            field = mStringParser.parse(subNode);
          }
          builder.text = field;
        }

        @Override
        public final void parse(@Nonnull final String fieldName,
                                @Nonnull final JsonParser parser,
                                @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
          Preconditions.checkNotNull(fieldName, "fieldName");
          Preconditions.checkNotNull(parser, "parser");
          Preconditions.checkNotNull(builder, "builder");

          parser.nextToken();
          final String field;
          if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
            field = null;
          } else {
            field = mStringParser.parse(parser);
          }
          builder.text = field;
        }
      });
      // The map is frozen here, so lookups during parsing need no synchronization.
      mFieldParsers = fieldParserBuilder.build();
    }

    /**
     * Tree route. It visits every field the node holds and runs the matching handler. Handler
     * order follows the node's field order and does not matter, because each handler writes a
     * distinct builder field.
     */
    @Override
    @Nonnull
    public VerticalGroup parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
      // Rejects a non-object root before any field is read, for example a JSON array or a bare
      // string.
      JsonParsingUtils.throwIfNotObject(node, "VerticalGroup");

      final Builder builder = new Builder();
      final Iterator<String> fieldNames = node.getFieldNames();
      while (fieldNames.hasNext()) {
        final String fieldName = fieldNames.next();
        final FieldParser fieldParser = mFieldParsers.get(fieldName);
        // Unknown names are skipped silently. For {"version":1,"extra":5}, only version reaches a
        // handler.
        if (fieldParser == null) {
          continue;
        }

        try {
          fieldParser.parse(fieldName, node, builder);
        } catch (final JsonContractException ex) {
          DLog.exception(ex, fieldName + " failed to parse when parsing VerticalGroup so we may drop this from the response (if field was required). Will try to continue parsing.");
        }
      }

      // Enforces the three required fields after all handlers have run. A field that failed its
      // handler, or was JSON null, therefore causes the whole object to be rejected. For example,
      // {"version":1,"type":...} with no collections fails at the collections check.
      JsonParsingUtils.throwIfAbsent(builder.version, this, "version");
      JsonParsingUtils.throwIfAbsent(builder.collections, this, "collections");
      JsonParsingUtils.throwIfAbsent(builder.type, this, "type");

      return builder.build();
    }

    /**
     * Streaming route with the same field handling and the same required-field checks as the tree
     * route. The caller must have positioned the parser on the object's START_OBJECT token.
     */
    @Override
    @Nonnull
    public VerticalGroup parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
      // Opens a debug-level profiler trace. The finally block ends it on both normal return and
      // exception.
      final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "VerticalGroup:Parse");
      try {
        // Fails unless the current token is START_OBJECT, so the caller must advance the parser
        // onto the object first.
        JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

        final Builder builder = new Builder();

        // Steps past START_OBJECT, normally onto the first FIELD_NAME or, for {}, onto END_OBJECT.
        JsonToken currentToken = parser.nextToken();
        // Runs while JsonValidator.isInsideObject accepts the current token. Each pass consumes
        // one field name together with its whole value.
        while (JsonValidator.isInsideObject(currentToken)) {
          // Steps over any token that is not a field name, so the loop keeps going until the
          // object's end.
          if (currentToken != JsonToken.FIELD_NAME) {
            currentToken = parser.nextToken();
            continue;
          }

          final String fieldName = parser.getCurrentName();
          final FieldParser fieldParser = mFieldParsers.get(fieldName);
          // Handles an unknown field. Moving onto the value and calling skipChildren leaves the
          // parser on the closing token of a nested object or array. A scalar value is left as is,
          // since skipChildren does nothing for scalars.
          if (fieldParser == null) {
            parser.nextToken();
            parser.skipChildren();
          } else {
            try {
              // If the same name occurs twice, the later value overwrites what the earlier one
              // stored in the builder.
              fieldParser.parse(fieldName, parser, builder);
            } catch (final JsonContractException ex) {
              DLog.exception(ex, fieldName + " failed to parse when parsing VerticalGroup so we may drop this from the response (if field was required). Will try to continue parsing.");
            }
          }

          // Advances past the value's last token to the next FIELD_NAME or to the object's closing
          // token. This depends on the handlers and skipChildren leaving the parser on that last
          // token.
          currentToken = parser.nextToken();
        }

        // Same required checks as the tree route. It also passes the parser's current location,
        // near the object's end, for error reporting.
        JsonParsingUtils.throwIfAbsent(builder.version, this, "version", parser.getCurrentLocation());
        JsonParsingUtils.throwIfAbsent(builder.collections, this, "collections", parser.getCurrentLocation());
        JsonParsingUtils.throwIfAbsent(builder.type, this, "type", parser.getCurrentLocation());

        return builder.build();
      } finally {
        Profiler.endTrace(traceKey);
      }
    }

    /**
     * Each handler implements both routes so that one map can serve tree and streaming parsing. In
     * the streaming route, a handler receives the parser on the FIELD_NAME token and must advance
     * it to the value itself.
     */
    private static interface FieldParser {

      abstract void parse(@Nonnull final String fieldName,
                          @Nonnull final JsonNode node,
                          @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException;

      abstract void parse(@Nonnull final String fieldName,
                          @Nonnull final JsonParser parser,
                          @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException;
    }
  }
}
