/*
 * Defines Carousel, a Collection subtype with no fields of its own, along with its Builder and a
 * JSON parser that fills that builder from either a Jackson tree (JsonNode) or a streaming
 * JsonParser. Both parse paths look up each incoming field name in one immutable map of per-field
 * handlers and skip names that are not in the map. Each handler writes its decoded value straight
 * onto the shared Carousel.Builder. A handler that fails with JsonContractException is logged and
 * parsing continues. After all fields are read, version and type are checked before build()
 * creates the Carousel. The streaming path needs the parser to sit on the object's START_OBJECT
 * when called, and it runs inside a Profiler trace.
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
 * Adds no state to Collection, so equality, hashing and the text form all come from Collection,
 * except that equals also requires the other object to be a Carousel.
 */
public class Carousel extends Collection
{
    /**
     * Private, so instances come only from Builder.build(), which the Parser reaches through a new
     * Builder that it fills field by field.
     */
    private Carousel( @Nonnull final Builder builder )
    {
        super ( builder );
    }

    @Override
    public boolean equals( final Object o )
    {
        // Identity is checked first. Otherwise the other object must be a Carousel, not just any
        // Collection, before Collection's comparison runs, so a plain Collection with the same
        // values is never equal to a Carousel.
        return o == this
                || o instanceof Carousel
                  && super.equals( o );
    }

    @Override
    public int hashCode()
    {
        // Objects.hashCode wraps the one value in a varargs array and returns Arrays.hashCode of
        // it, which is 31 plus the parent hash. A parent hash of 10 gives 41. Carousels that are
        // equal still hash alike, because equals also rests on super.equals.
        return Objects.hashCode( super.hashCode() );
    }

    @Override
    public String toString()
    {
        // No fields are added to the helper, so this prints only the simple class name with empty
        // braces, Carousel{}. Inherited values do not appear.
        return Objects.toStringHelper( this ).toString();
    }

    /**
     * Holds no extra fields. The Parser's handlers assign the inherited builder fields directly,
     * so one builder must not be shared across threads while it is being filled.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder extends Collection.Builder
    {
        @Override
        public Carousel build()
        {
            // Passes itself to the private constructor, which hands it on to Collection's
            // constructor. build() itself does not clear the builder.
            return new Carousel( this );
        }
    }

    /**
     * Reads one Carousel object. The constructor builds the field-handler map once and both parse
     * overloads share it, so one Parser instance can be reused for many objects.
     */
    public static class Parser extends JacksonJsonParserBase<Carousel>
    {
        /**
         * These value parsers are used by the field handlers below. Each is created once per
         * Parser from the same ObjectMapper.
         */
        private final Analytics.Parser mAnalyticsParser;
        private final SimpleParsers.StringParser mStringParser;
        private final EnumParser<CollectionType> mCollectionTypeParser;
        private final Items.Parser mItemsParser;
        private final ListParser<ActionConsequence> mActionConsequencesParser;
        private final ListParser<Action> mActionListParser;
        /**
         * Decodes a JSON object whose keys are strings and whose values are arrays of Action,
         * giving one map entry per key, each holding an ImmutableList.
         */
        private final MapParser<String, ImmutableList<Action>> mItemTypeToActionMapParser;

        public Parser( @Nonnull final ObjectMapper objectMapper )
        {
            super ( objectMapper );
            mAnalyticsParser = new Analytics.Parser(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mCollectionTypeParser = EnumParser.newParser(CollectionType.class);
            mItemsParser = new Items.Parser(objectMapper);
            mActionConsequencesParser = ListParser.newParser(new ActionConsequence.Parser(objectMapper));
            mActionListParser = ListParser.newParser(new Action.Parser(objectMapper));
            // Builds its own Action.Parser for the map values instead of using the one held inside
            // mActionListParser.
            mItemTypeToActionMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, ListParser.newParser(new Action.Parser(objectMapper)));

            // Keys must match JSON field names exactly. ImmutableMap.Builder.build() throws if a
            // key is put twice, so each field name can have only one handler.
            final ImmutableMap.Builder<String, FieldParser> fieldParserBuilder = ImmutableMap.builder();
            // version is a primitive int, so unlike every other field a JSON null cannot be
            // stored. It becomes a JsonContractException instead, which the enclosing parse
            // catches and logs, leaving version for the check after the loop.
            fieldParserBuilder.put("version", new FieldParser()
            {
                @Override
                public final void parse( @Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Carousel.Builder builder )
                    throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    // fieldName comes from this node's own field names, so get finds the member. A
                    // JSON null arrives as a node whose isNull() is true, not as a Java null.
                    final JsonNode fieldNode = node.get(fieldName);
                    if (fieldNode.isNull()) throw new JsonContractException("primitive field version can't be null");
                    builder.version = SimpleParsers.parsePrimitiveInt(fieldNode);
                }

                @Override
                public final void parse( @Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Carousel.Builder builder )
                    throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    // On entry the parser sits on the FIELD_NAME token. This call moves it to the
                    // value, so the null test and parsePrimitiveInt both see the value itself.
                    parser.nextToken();
                    if ( parser.getCurrentToken() == JsonToken.VALUE_NULL ) throw new JsonContractException("primitive field version can't be null");
                    builder.version = SimpleParsers.parsePrimitiveInt(parser);
                }
            });

            // For an object-valued field, a JSON null clears the builder field to null and
            // anything else goes to the Analytics parser. Errors from that parser propagate to the
            // enclosing parse.
            fieldParserBuilder.put("analytics", new FieldParser()
            {
                @Override
                public final void parse( @Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Carousel.Builder builder )
                    throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode fieldNode = node.get(fieldName);
                    builder.analytics = fieldNode.isNull() ? null : mAnalyticsParser.parse(fieldNode);
                }

                @Override
                public final void parse( @Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Carousel.Builder builder )
                    throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    parser.nextToken();
                    // The sub-parser starts on the value's first token and must leave the parser
                    // on the value's last token, because the enclosing loop calls nextToken right
                    // after this returns.
                    builder.analytics = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : mAnalyticsParser.parse(parser);
                }
            });

            // Uses the same null-to-null pattern as analytics, but with the string parser.
            // debugAttributes and text below follow the same pattern.
            fieldParserBuilder.put("subtext", new FieldParser()
            {
                @Override
                public final void parse( @Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Carousel.Builder builder )
                    throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode fieldNode = node.get(fieldName);
                    builder.subtext = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                }

                @Override
                public final void parse( @Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Carousel.Builder builder )
                    throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    parser.nextToken();
                    builder.subtext = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                }
            });

            // A JSON array of Action objects. A JSON null stores null rather than an empty list.
            fieldParserBuilder.put("collectionActionList", new FieldParser()
            {
                @Override
                public final void parse( @Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Carousel.Builder builder )
                    throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode fieldNode = node.get(fieldName);
                    builder.collectionActionList = fieldNode.isNull() ? null : mActionListParser.parse(fieldNode);
                }

                @Override
                public final void parse( @Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Carousel.Builder builder )
                    throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    parser.nextToken();
                    builder.collectionActionList = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : mActionListParser.parse(parser);
                }
            });

            fieldParserBuilder.put("debugAttributes", new FieldParser()
            {
                @Override
                public final void parse( @Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Carousel.Builder builder )
                    throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode fieldNode = node.get(fieldName);
                    builder.debugAttributes = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                }

                @Override
                public final void parse( @Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Carousel.Builder builder )
                    throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    parser.nextToken();
                    builder.debugAttributes = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                }
            });

            // The whole value is handed to Items.Parser as one unit, and that parser decides how
            // the contents are read.
            fieldParserBuilder.put("items", new FieldParser()
            {
                @Override
                public final void parse( @Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Carousel.Builder builder )
                    throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode fieldNode = node.get(fieldName);
                    builder.items = fieldNode.isNull() ? null : mItemsParser.parse(fieldNode);
                }

                @Override
                public final void parse( @Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Carousel.Builder builder )
                    throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    parser.nextToken();
                    builder.items = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : mItemsParser.parse(parser);
                }
            });

            fieldParserBuilder.put("itemTypeToActionMap", new FieldParser()
            {
                @Override
                public final void parse( @Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Carousel.Builder builder )
                    throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode fieldNode = node.get(fieldName);
                    builder.itemTypeToActionMap = fieldNode.isNull() ? null : mItemTypeToActionMapParser.parse(fieldNode);
                }

                @Override
                public final void parse( @Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Carousel.Builder builder )
                    throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    parser.nextToken();
                    builder.itemTypeToActionMap = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : mItemTypeToActionMapParser.parse(parser);
                }
            });

            // type is one of the two fields checked after the loop. A JSON null stores null here,
            // so that check finds no decoded value, just as if the field had been left out.
            fieldParserBuilder.put("type", new FieldParser()
            {
                @Override
                public final void parse( @Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Carousel.Builder builder )
                    throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode fieldNode = node.get(fieldName);
                    builder.type = fieldNode.isNull() ? null : mCollectionTypeParser.parse(fieldNode);
                }

                @Override
                public final void parse( @Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Carousel.Builder builder )
                    throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    parser.nextToken();
                    builder.type = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : mCollectionTypeParser.parse(parser);
                }
            });

            // A JSON array of ActionConsequence objects, read the same way as
            // collectionActionList.
            fieldParserBuilder.put("actionConsequences", new FieldParser()
            {
                @Override
                public final void parse( @Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Carousel.Builder builder )
                    throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode fieldNode = node.get(fieldName);
                    builder.actionConsequences = fieldNode.isNull() ? null : mActionConsequencesParser.parse(fieldNode);
                }

                @Override
                public final void parse( @Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Carousel.Builder builder )
                    throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    parser.nextToken();
                    builder.actionConsequences = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : mActionConsequencesParser.parse(parser);
                }
            });

            // This is the last handler. Any field name not registered above is ignored by both
            // parse overloads.
            fieldParserBuilder.put("text", new FieldParser()
            {
                @Override
                public final void parse( @Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Carousel.Builder builder )
                    throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode fieldNode = node.get(fieldName);
                    builder.text = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                }

                @Override
                public final void parse( @Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Carousel.Builder builder )
                    throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    parser.nextToken();
                    builder.text = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                }
            });

            // Assigned last. The handlers read the sub-parser fields only when parse runs, which
            // is after the constructor has finished.
            mFieldParsers = fieldParserBuilder.build();
        }

        @Override
        @Nonnull
        public Carousel parse( @Nonnull final JsonNode node ) throws IOException, JsonContractException
        {
            // Rejects anything other than a JSON object before a builder is made.
            JsonParsingUtils.throwIfNotObject(node, "Carousel");
            final Carousel.Builder builder = new Carousel.Builder();

            final Iterator<String> fieldNames = node.getFieldNames();
            while ( fieldNames.hasNext() )
            {
                final String fieldName = fieldNames.next();
                final FieldParser fieldParser = mFieldParsers.get(fieldName);
                // Unknown names are ignored, so extra JSON fields do not break parsing.
                if ( fieldParser == null ) continue;

                try
                {
                    // Only JsonContractException is caught per field. An IOException or
                    // JsonParseException from a handler ends the whole parse.
                    fieldParser.parse(fieldName, node, builder);
                }
                catch (final JsonContractException e)
                {
                    // Logging and moving on keeps the rest of the object. A field whose handler
                    // failed keeps whatever the builder already held.
                    DLog.exception(e, fieldName + " failed to parse when parsing Carousel so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // These checks run after every field has been handled, so a failure on version or type
            // inside the loop was only logged there and is judged here.
            JsonParsingUtils.throwIfAbsent(builder.version, this, "version");
            JsonParsingUtils.throwIfAbsent(builder.type, this, "type");
            return builder.build();
        }

        @Override
        @Nonnull
        public Carousel parse( @Nonnull final JsonParser parser )
            throws IOException, JsonParseException, JsonContractException
        {
            // The trace starts before the token check, so even a failed check reaches the finally
            // block and closes the trace.
            final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "Carousel:Parse");
            try
            {
                // The caller must already have advanced to START_OBJECT, because this method does
                // not call nextToken before the check.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
                final Carousel.Builder builder = new Carousel.Builder();
                // Moves to the first token inside the object, which is a FIELD_NAME, or END_OBJECT
                // for an empty object {}.
                JsonToken token = parser.nextToken();
                // JsonValidator.isInsideObject decides when the object is finished. Each pass
                // expects to start on a FIELD_NAME, because handlers and the skip branch leave the
                // parser on the last token of the value they consumed.
                while ( JsonValidator.isInsideObject(token) )
                {
                    if ( token == JsonToken.FIELD_NAME )
                    {
                        final String fieldName = parser.getCurrentName();
                        final Carousel.Parser.FieldParser fieldParser = mFieldParsers.get(fieldName);
                        if ( fieldParser == null )
                        {
                            // An unknown field's value must still be consumed. nextToken reaches
                            // the value, and skipChildren jumps to the matching end of an object
                            // or array and does nothing for a scalar, so the loop resumes at the
                            // next field.
                            parser.nextToken();
                            parser.skipChildren();
                        }
                        else
                        {
                            try
                            {
                                fieldParser.parse(fieldName, parser, builder);
                            }
                            catch (final JsonContractException e)
                            {
                                // Follows the same policy as the tree path: log the failure and
                                // keep reading the remaining fields.
                                DLog.exception(e, fieldName + " failed to parse when parsing Carousel so we may drop this from the response (if field was required). Will try to continue parsing.");
                            }
                        }
                    }
                    token = parser.nextToken();
                }

            // Passes the parser's current location, which is at the end of the object, together
            // with the field name being checked.
            JsonParsingUtils.throwIfAbsent(builder.version, this, "version", parser.getCurrentLocation());
            JsonParsingUtils.throwIfAbsent(builder.type, this, "type", parser.getCurrentLocation());
            return builder.build();
            }
            finally
            {
                // Runs on success and on every exception, so each beginTrace is matched by exactly
                // one endTrace.
                Profiler.endTrace(traceKey);
            }
        }

        /**
         * One handler per JSON field name. The tree overload takes the containing node and the
         * streaming overload takes the parser positioned on the field name; both write into the
         * given builder.
         */
        private interface FieldParser
        {
            public void parse( @Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Carousel.Builder builder )
                throws IOException, JsonParseException, JsonContractException;
            public void parse( @Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Carousel.Builder builder )
                throws IOException, JsonParseException, JsonContractException;
        }

        /**
         * Filled once at the end of the constructor and only read afterwards, keyed by exact JSON
         * field name.
         */
        private final ImmutableMap<String, FieldParser> mFieldParsers;
    }
}
