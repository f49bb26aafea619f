/*
 * Turns JSON into an immutable SelectableTextLinks, a Collection that also carries an integer
 * selected value. JSON can come in two forms: as a parsed JsonNode tree or as a stream of
 * JsonParser tokens. Both Parser entry points look up each incoming field name in one immutable
 * table of FieldParser objects, and each of those writes one field of a mutable Builder. The
 * Builder is turned into the result only after every field has been consumed. A field that breaks
 * its contract is logged and skipped rather than failing the object, but version and type are
 * checked with throwIfAbsent before build() runs.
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
 * Immutable value built only through Builder, since the constructor is private; the inherited
 * Collection fields come from the same Builder instance.
 */
public class SelectableTextLinks
  extends Collection
{
  /**
   * Copied from Builder.selected. Because it is a primitive, a JSON object with no selected field,
   * or one whose selected value was rejected, leaves it at the int default of 0.
   */
  public final int selected;
  
  /**
   * super(builder) fills the inherited Collection fields first, then this class copies its own
   * single extra field from the same builder.
   */
  private SelectableTextLinks(Builder builder)
  {
    super(builder);
    this.selected = builder.selected;
  }
  
  /**
   * Equality needs two things: the inherited fields must match under Collection.equals, and
   * selected must be the same int value.
   */
  public boolean equals(Object other)
  {
    if (other == this) {
      return true;
    }
    if (!(other instanceof SelectableTextLinks)) {
      return false;
    }
    SelectableTextLinks that = (SelectableTextLinks)other;
    // The instanceof check above guarantees the cast succeeds; super.equals still receives the
    // original object.
    return super.equals(other) && Objects.equal(this.selected, that.selected);
  }
  
  /**
   * Combines the parent hash with selected, so two objects equal under equals() also get the same
   * hash.
   */
  public int hashCode()
  {
    return Objects.hashCode(super.hashCode(), this.selected);
  }
  
  /**
   * Only selected is printed; inherited fields such as text or items do not appear in this string.
   */
  public String toString()
  {
    return Objects.toStringHelper(this).add("selected", this.selected).toString();
  }
  
  /**
   * Holds one instance of each sub-parser and the field-name dispatch table, all assigned once in
   * the constructor and never changed afterwards.
   */
  public static class Parser
    extends JacksonJsonParserBase<SelectableTextLinks>
  {
    /**
     * Used by the analytics entry, in both the tree form and the streaming form.
     */
    private final Analytics.Parser mAnalyticsParser;
    /**
     * Wraps ActionConsequence.Parser so that a JSON array becomes an ImmutableList, assigned to
     * builder.actionConsequences.
     */
    private final ListParser<ActionConsequence> mActionConsequencesParser;
    private final ListParser<Action> mActionListParser;
    /**
     * Maps a JSON value onto a CollectionType constant for the type field, whose presence parse
     * later enforces.
     */
    private final EnumParser<CollectionType> mCollectionTypeParser;
    /**
     * Shared by the three string fields: subtext, debugAttributes and text.
     */
    private final SimpleParsers.StringParser mStringParser;
    /**
     * Parses an object whose keys are strings and whose values are arrays of actions, producing an
     * ImmutableMap of ImmutableLists.
     */
    private final MapParser<String, ImmutableList<Action>> mItemTypeToActionMapParser;
    private final Items.Parser mItemsParser;
    /**
     * Key is the exact JSON field name; a name with no entry is ignored by the tree parse and
     * skipped by the streaming parse.
     */
    private final ImmutableMap<String, FieldParser> mFieldParsers;
    
    /**
     * The ObjectMapper is passed to the base class and to every nested parser that needs one; the
     * string parser is a shared singleton instead.
     */
    public Parser(@Nonnull ObjectMapper objectMapper)
    {
      super(objectMapper);
      this.mAnalyticsParser = new Analytics.Parser(objectMapper);
      this.mStringParser = SimpleParsers.StringParser.INSTANCE;
      this.mCollectionTypeParser = EnumParser.newParser(CollectionType.class);
      this.mItemsParser = new Items.Parser(objectMapper);
      this.mActionConsequencesParser = ListParser.newParser(new ActionConsequence.Parser(objectMapper));
      this.mActionListParser = ListParser.newParser(new Action.Parser(objectMapper));
      // Built with its own Action.Parser instance, separate from the one inside mActionListParser,
      // with strings as keys.
      this.mItemTypeToActionMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, ListParser.newParser(new Action.Parser(objectMapper)));
      // Every entry below follows one pattern: the tree variant reads node.get(fieldName), and the
      // streaming variant first advances to the value token. A JSON null either sets the builder
      // field to null or, for a primitive field, throws.
      ImmutableMap.Builder<String, FieldParser> fieldParserBuilder = ImmutableMap.builder();
      // Primitive int field. JSON null is rejected because an int cannot hold null.
      fieldParserBuilder.put("version", new FieldParser()
      {
        public final void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull SelectableTextLinks.Builder builder)
          throws IOException, JsonParseException, JsonContractException
        {
          Preconditions.checkNotNull(fieldName, "fieldName");
          Preconditions.checkNotNull(node, "node");
          Preconditions.checkNotNull(builder, "builder");
          // fieldName comes from iterating this same node, so the lookup finds the child that was
          // named.
          JsonNode valueNode = node.get(fieldName);
          // The JsonContractException thrown here is caught by parse(JsonNode), which logs it, so
          // builder.version keeps whatever it held before.
          if (valueNode.isNull()) {
            throw new JsonContractException("primitive field version can't be null");
          }
          builder.version = SimpleParsers.parsePrimitiveInt(valueNode);
        }
        
        public final void parse(@Nonnull String fieldName, @Nonnull JsonParser parser, @Nonnull SelectableTextLinks.Builder builder)
          throws IOException, JsonParseException, JsonContractException
        {
          Preconditions.checkNotNull(fieldName, "fieldName");
          Preconditions.checkNotNull(parser, "parser");
          Preconditions.checkNotNull(builder, "builder");
          // On entry the parser sits on the FIELD_NAME token; this moves it onto the value so the
          // null check and parsePrimitiveInt read the value itself.
          parser.nextToken();
          if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
            throw new JsonContractException("primitive field version can't be null");
          }
          builder.version = SimpleParsers.parsePrimitiveInt(parser);
        }
      });
      // Object-valued field: JSON null becomes a null Analytics, and any other value goes to
      // mAnalyticsParser.
      fieldParserBuilder.put("analytics", new FieldParser()
      {
        public final void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull SelectableTextLinks.Builder builder)
          throws IOException, JsonParseException, JsonContractException
        {
          Preconditions.checkNotNull(fieldName, "fieldName");
          Preconditions.checkNotNull(node, "node");
          Preconditions.checkNotNull(builder, "builder");
          JsonNode valueNode = node.get(fieldName);
          Analytics value;
          // Null is accepted here, unlike for version and selected, because the builder field is a
          // reference.
          if (valueNode.isNull()) {
            value = null;
          } else {
            value = SelectableTextLinks.Parser.this.mAnalyticsParser.parse(valueNode);
          }
          builder.analytics = value;
        }
        
        public final void parse(@Nonnull String fieldName, @Nonnull JsonParser parser, @Nonnull SelectableTextLinks.Builder builder)
          throws IOException, JsonParseException, JsonContractException
        {
          Preconditions.checkNotNull(fieldName, "fieldName");
          Preconditions.checkNotNull(parser, "parser");
          Preconditions.checkNotNull(builder, "builder");
          parser.nextToken();
          Analytics value;
          if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
            value = null;
          } else {
            // The nested parser starts on the value's first token; for a non-null object that is
            // START_OBJECT.
            value = SelectableTextLinks.Parser.this.mAnalyticsParser.parse(parser);
          }
          builder.analytics = value;
        }
      });
      // String field; JSON null stores null rather than an empty string.
      fieldParserBuilder.put("subtext", new FieldParser()
      {
        public final void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull SelectableTextLinks.Builder builder)
          throws IOException, JsonParseException, JsonContractException
        {
          Preconditions.checkNotNull(fieldName, "fieldName");
          Preconditions.checkNotNull(node, "node");
          Preconditions.checkNotNull(builder, "builder");
          JsonNode valueNode = node.get(fieldName);
          String value;
          if (valueNode.isNull()) {
            value = null;
          } else {
            value = SelectableTextLinks.Parser.this.mStringParser.parse(valueNode);
          }
          builder.subtext = value;
        }
        
        public final void parse(@Nonnull String fieldName, @Nonnull JsonParser parser, @Nonnull SelectableTextLinks.Builder builder)
          throws IOException, JsonParseException, JsonContractException
        {
          Preconditions.checkNotNull(fieldName, "fieldName");
          Preconditions.checkNotNull(parser, "parser");
          Preconditions.checkNotNull(builder, "builder");
          parser.nextToken();
          String value;
          if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
            value = null;
          } else {
            value = SelectableTextLinks.Parser.this.mStringParser.parse(parser);
          }
          builder.subtext = value;
        }
      });
      // List of actions; JSON null stores null, which differs from an empty array, which yields an
      // empty list.
      fieldParserBuilder.put("collectionActionList", new FieldParser()
      {
        public final void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull SelectableTextLinks.Builder builder)
          throws IOException, JsonParseException, JsonContractException
        {
          Preconditions.checkNotNull(fieldName, "fieldName");
          Preconditions.checkNotNull(node, "node");
          Preconditions.checkNotNull(builder, "builder");
          JsonNode valueNode = node.get(fieldName);
          ImmutableList<Action> value;
          if (valueNode.isNull()) {
            value = null;
          } else {
            value = SelectableTextLinks.Parser.this.mActionListParser.parse(valueNode);
          }
          builder.collectionActionList = value;
        }
        
        public final void parse(@Nonnull String fieldName, @Nonnull JsonParser parser, @Nonnull SelectableTextLinks.Builder builder)
          throws IOException, JsonParseException, JsonContractException
        {
          Preconditions.checkNotNull(fieldName, "fieldName");
          Preconditions.checkNotNull(parser, "parser");
          Preconditions.checkNotNull(builder, "builder");
          parser.nextToken();
          ImmutableList<Action> value;
          if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
            value = null;
          } else {
            value = SelectableTextLinks.Parser.this.mActionListParser.parse(parser);
          }
          builder.collectionActionList = value;
        }
      });
      // Fills the field this class adds to Collection. Example: {"selected": 2} sets
      // builder.selected to 2, while {"selected": null} throws here.
      fieldParserBuilder.put("selected", new FieldParser()
      {
        public final void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull SelectableTextLinks.Builder builder)
          throws IOException, JsonParseException, JsonContractException
        {
          Preconditions.checkNotNull(fieldName, "fieldName");
          Preconditions.checkNotNull(node, "node");
          Preconditions.checkNotNull(builder, "builder");
          JsonNode valueNode = node.get(fieldName);
          // For {"selected": null} the exception is caught and logged by the caller,
          // builder.selected stays 0, and parsing continues with the next field.
          if (valueNode.isNull()) {
            throw new JsonContractException("primitive field selected can't be null");
          }
          builder.selected = SimpleParsers.parsePrimitiveInt(valueNode);
        }
        
        public final void parse(@Nonnull String fieldName, @Nonnull JsonParser parser, @Nonnull SelectableTextLinks.Builder builder)
          throws IOException, JsonParseException, JsonContractException
        {
          Preconditions.checkNotNull(fieldName, "fieldName");
          Preconditions.checkNotNull(parser, "parser");
          Preconditions.checkNotNull(builder, "builder");
          // Same positioning step as for version: it moves from FIELD_NAME onto the number token
          // before the null test.
          parser.nextToken();
          if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
            throw new JsonContractException("primitive field selected can't be null");
          }
          builder.selected = SimpleParsers.parsePrimitiveInt(parser);
        }
      });
      // String field handled exactly like subtext, including null for a JSON null.
      fieldParserBuilder.put("debugAttributes", new FieldParser()
      {
        public final void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull SelectableTextLinks.Builder builder)
          throws IOException, JsonParseException, JsonContractException
        {
          Preconditions.checkNotNull(fieldName, "fieldName");
          Preconditions.checkNotNull(node, "node");
          Preconditions.checkNotNull(builder, "builder");
          JsonNode valueNode = node.get(fieldName);
          String value;
          if (valueNode.isNull()) {
            value = null;
          } else {
            value = SelectableTextLinks.Parser.this.mStringParser.parse(valueNode);
          }
          builder.debugAttributes = value;
        }
        
        public final void parse(@Nonnull String fieldName, @Nonnull JsonParser parser, @Nonnull SelectableTextLinks.Builder builder)
          throws IOException, JsonParseException, JsonContractException
        {
          Preconditions.checkNotNull(fieldName, "fieldName");
          Preconditions.checkNotNull(parser, "parser");
          Preconditions.checkNotNull(builder, "builder");
          parser.nextToken();
          String value;
          if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
            value = null;
          } else {
            value = SelectableTextLinks.Parser.this.mStringParser.parse(parser);
          }
          builder.debugAttributes = value;
        }
      });
      // Delegates the whole nested value to Items.Parser; JSON null gives null items.
      fieldParserBuilder.put("items", new FieldParser()
      {
        public final void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull SelectableTextLinks.Builder builder)
          throws IOException, JsonParseException, JsonContractException
        {
          Preconditions.checkNotNull(fieldName, "fieldName");
          Preconditions.checkNotNull(node, "node");
          Preconditions.checkNotNull(builder, "builder");
          JsonNode valueNode = node.get(fieldName);
          Items value;
          if (valueNode.isNull()) {
            value = null;
          } else {
            value = SelectableTextLinks.Parser.this.mItemsParser.parse(valueNode);
          }
          builder.items = value;
        }
        
        public final void parse(@Nonnull String fieldName, @Nonnull JsonParser parser, @Nonnull SelectableTextLinks.Builder builder)
          throws IOException, JsonParseException, JsonContractException
        {
          Preconditions.checkNotNull(fieldName, "fieldName");
          Preconditions.checkNotNull(parser, "parser");
          Preconditions.checkNotNull(builder, "builder");
          parser.nextToken();
          Items value;
          if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
            value = null;
          } else {
            value = SelectableTextLinks.Parser.this.mItemsParser.parse(parser);
          }
          builder.items = value;
        }
      });
      // JSON null leaves the map null; otherwise each key's array becomes an ImmutableList of
      // Action.
      fieldParserBuilder.put("itemTypeToActionMap", new FieldParser()
      {
        public final void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull SelectableTextLinks.Builder builder)
          throws IOException, JsonParseException, JsonContractException
        {
          Preconditions.checkNotNull(fieldName, "fieldName");
          Preconditions.checkNotNull(node, "node");
          Preconditions.checkNotNull(builder, "builder");
          JsonNode valueNode = node.get(fieldName);
          ImmutableMap<String, ImmutableList<Action>> value;
          if (valueNode.isNull()) {
            value = null;
          } else {
            value = SelectableTextLinks.Parser.this.mItemTypeToActionMapParser.parse(valueNode);
          }
          builder.itemTypeToActionMap = value;
        }
        
        public final void parse(@Nonnull String fieldName, @Nonnull JsonParser parser, @Nonnull SelectableTextLinks.Builder builder)
          throws IOException, JsonParseException, JsonContractException
        {
          Preconditions.checkNotNull(fieldName, "fieldName");
          Preconditions.checkNotNull(parser, "parser");
          Preconditions.checkNotNull(builder, "builder");
          parser.nextToken();
          ImmutableMap<String, ImmutableList<Action>> value;
          if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
            value = null;
          } else {
            value = SelectableTextLinks.Parser.this.mItemTypeToActionMapParser.parse(parser);
          }
          builder.itemTypeToActionMap = value;
        }
      });
      // Enum field. A null here, or its absence, later makes throwIfAbsent(builder.type, ...) fire
      // at the end of parse.
      fieldParserBuilder.put("type", new FieldParser()
      {
        public final void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull SelectableTextLinks.Builder builder)
          throws IOException, JsonParseException, JsonContractException
        {
          Preconditions.checkNotNull(fieldName, "fieldName");
          Preconditions.checkNotNull(node, "node");
          Preconditions.checkNotNull(builder, "builder");
          JsonNode valueNode = node.get(fieldName);
          CollectionType value;
          if (valueNode.isNull()) {
            value = null;
          } else {
            value = SelectableTextLinks.Parser.this.mCollectionTypeParser.parse(valueNode);
          }
          builder.type = value;
        }
        
        public final void parse(@Nonnull String fieldName, @Nonnull JsonParser parser, @Nonnull SelectableTextLinks.Builder builder)
          throws IOException, JsonParseException, JsonContractException
        {
          Preconditions.checkNotNull(fieldName, "fieldName");
          Preconditions.checkNotNull(parser, "parser");
          Preconditions.checkNotNull(builder, "builder");
          parser.nextToken();
          CollectionType value;
          if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
            value = null;
          } else {
            value = SelectableTextLinks.Parser.this.mCollectionTypeParser.parse(parser);
          }
          builder.type = value;
        }
      });
      // List of consequences; JSON null stores null.
      fieldParserBuilder.put("actionConsequences", new FieldParser()
      {
        public final void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull SelectableTextLinks.Builder builder)
          throws IOException, JsonParseException, JsonContractException
        {
          Preconditions.checkNotNull(fieldName, "fieldName");
          Preconditions.checkNotNull(node, "node");
          Preconditions.checkNotNull(builder, "builder");
          JsonNode valueNode = node.get(fieldName);
          ImmutableList<ActionConsequence> value;
          if (valueNode.isNull()) {
            value = null;
          } else {
            value = SelectableTextLinks.Parser.this.mActionConsequencesParser.parse(valueNode);
          }
          builder.actionConsequences = value;
        }
        
        public final void parse(@Nonnull String fieldName, @Nonnull JsonParser parser, @Nonnull SelectableTextLinks.Builder builder)
          throws IOException, JsonParseException, JsonContractException
        {
          Preconditions.checkNotNull(fieldName, "fieldName");
          Preconditions.checkNotNull(parser, "parser");
          Preconditions.checkNotNull(builder, "builder");
          parser.nextToken();
          ImmutableList<ActionConsequence> value;
          if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
            value = null;
          } else {
            value = SelectableTextLinks.Parser.this.mActionConsequencesParser.parse(parser);
          }
          builder.actionConsequences = value;
        }
      });
      // String field handled like subtext and debugAttributes.
      fieldParserBuilder.put("text", new FieldParser()
      {
        public final void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull SelectableTextLinks.Builder builder)
          throws IOException, JsonParseException, JsonContractException
        {
          Preconditions.checkNotNull(fieldName, "fieldName");
          Preconditions.checkNotNull(node, "node");
          Preconditions.checkNotNull(builder, "builder");
          JsonNode valueNode = node.get(fieldName);
          String value;
          if (valueNode.isNull()) {
            value = null;
          } else {
            value = SelectableTextLinks.Parser.this.mStringParser.parse(valueNode);
          }
          builder.text = value;
        }
        
        public final void parse(@Nonnull String fieldName, @Nonnull JsonParser parser, @Nonnull SelectableTextLinks.Builder builder)
          throws IOException, JsonParseException, JsonContractException
        {
          Preconditions.checkNotNull(fieldName, "fieldName");
          Preconditions.checkNotNull(parser, "parser");
          Preconditions.checkNotNull(builder, "builder");
          parser.nextToken();
          String value;
          if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
            value = null;
          } else {
            value = SelectableTextLinks.Parser.this.mStringParser.parse(parser);
          }
          builder.text = value;
        }
      });
      // Freezes the table; ImmutableMap.Builder.build() throws if the same key had been put twice.
      this.mFieldParsers = fieldParserBuilder.build();
    }
    
    /**
     * Tree entry point: the whole object is already in memory, so fields are visited in the node's
     * own order with no token positioning.
     */
    @Nonnull
    public SelectableTextLinks parse(@Nonnull JsonNode node)
      throws IOException, JsonContractException
    {
      // Rejects any node that is not a JSON object, such as an array or a scalar, before a Builder
      // is created.
      JsonParsingUtils.throwIfNotObject(node, "SelectableTextLinks");
      Builder builder = new Builder();
      Iterator<String> fieldNames = node.getFieldNames();
      while (fieldNames.hasNext())
      {
        String fieldName = fieldNames.next();
        // Names without an entry in mFieldParsers are silently ignored here; the streaming variant
        // has to skip their tokens explicitly instead.
        FieldParser fieldParser = this.mFieldParsers.get(fieldName);
        if (fieldParser != null) {
          try
          {
            fieldParser.parse(fieldName, node, builder);
          }
          catch (JsonContractException e)
          {
            // Catching per field means that one malformed value, for example {"selected": null},
            // does not discard the other fields of the object.
            DLog.exception(e, fieldName + " failed to parse when parsing SelectableTextLinks so we may drop this from the response (if field was required). Will try to continue parsing.");
          }
        }
      }
      // Runs after the loop, so version and type are checked whatever order they appeared in;
      // other fields have no presence check.
      JsonParsingUtils.throwIfAbsent(builder.version, this, "version");
      JsonParsingUtils.throwIfAbsent(builder.type, this, "type");
      return builder.build();
    }
    
    /**
     * Streaming entry point: the caller must leave the parser on this object's START_OBJECT, and
     * each field parser consumes exactly its own value.
     */
    @Nonnull
    public SelectableTextLinks parse(@Nonnull JsonParser parser)
      throws IOException, JsonParseException, JsonContractException
    {
      // The trace is ended in the finally block, so it is closed even when parsing throws.
      TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "SelectableTextLinks:Parse");
      try
      {
        // Fails fast when the current token is not START_OBJECT, for example when the caller has
        // already advanced past it.
        JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
        Builder builder = new Builder();
        // Advances one token per step until the token is no longer inside the object. Field
        // parsers leave the parser on the last token of their value, so the next nextToken lands
        // on the following field name or the end.
        for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
          // Only FIELD_NAME tokens are acted on; value tokens have already been consumed by a
          // field parser or by the skip.
          if (token == JsonToken.FIELD_NAME)
          {
            String fieldName = parser.getCurrentName();
            FieldParser fieldParser = this.mFieldParsers.get(fieldName);
            if (fieldParser == null)
            {
              // unknown field: skip its value
              parser.nextToken();
              // skipChildren moves to the matching end token when the value is an array or object,
              // and does nothing for a scalar. Example: {"foo":{"a":[1,2]},"selected":2} skips to
              // foo's closing brace, then the loop reaches selected.
              parser.skipChildren();
            }
            else
            {
              try
              {
                // The field parser itself calls nextToken to reach the value, which is why this
                // branch, unlike the unknown-field branch, does not advance first.
                fieldParser.parse(fieldName, parser, builder);
              }
              catch (JsonContractException e)
              {
                // After a caught exception, the loop simply continues with parser.nextToken().
                DLog.exception(e, fieldName + " failed to parse when parsing SelectableTextLinks so we may drop this from the response (if field was required). Will try to continue parsing.");
              }
            }
          }
        }
        // Passing the current location lets the absence error report where in the stream the
        // object ended.
        JsonParsingUtils.throwIfAbsent(builder.version, this, "version", parser.getCurrentLocation());
        JsonParsingUtils.throwIfAbsent(builder.type, this, "type", parser.getCurrentLocation());
        return builder.build();
      }
      finally
      {
        // Closes the trace opened at the start of this method on every exit path.
        Profiler.endTrace(traceKey);
      }
    }
    
    /**
     * One implementation per JSON field name, each with both a tree form and a streaming form, so
     * the two public parse methods share one dispatch table.
     */
    private static interface FieldParser
    {
      /**
       * Reads the value under fieldName from node and stores it into builder.
       */
      void parse(String fieldName, JsonNode node, SelectableTextLinks.Builder builder)
        throws IOException, JsonParseException, JsonContractException;
      
      /**
       * Expects the parser on the field's FIELD_NAME token and must consume the value fully,
       * including any nested children.
       */
      void parse(String fieldName, JsonParser parser, SelectableTextLinks.Builder builder)
        throws IOException, JsonParseException, JsonContractException;
    }
  }
  
  /**
   * Mutable and filled directly by the field parsers through public fields; a new Builder is
   * created for each parse call.
   */
  @VisibleForTesting
  @NotThreadSafe
  public static class Builder
    extends Collection.Builder
  {
    /**
     * Public so that the field parsers can assign it directly; it is 0 unless a selected value was
     * parsed.
     */
    public int selected;
    
    /**
     * Each call creates a new SelectableTextLinks from the builder's current values; it does not
     * check required fields itself, since Parser does that before calling build.
     */
    public SelectableTextLinks build()
    {
      return new SelectableTextLinks(this);
    }
  }
}
