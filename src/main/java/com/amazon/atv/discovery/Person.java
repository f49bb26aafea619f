/*
 * Turns a JSON object describing a person into an immutable Person, either from an already-read
 * tree (JsonNode) or from a streaming JsonParser. Parser builds one table that maps each known
 * JSON field name to a FieldParser. Each FieldParser has a tree variant and a streaming variant,
 * and both write the decoded value into a shared mutable Person.Builder. Once every field has been
 * visited, the required fields (type, id, name, version) are checked and Builder.build() hands the
 * builder to the private constructor. That constructor copies the values and wraps the optional
 * fields in Optional.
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
 * Value object that adds person fields to the shared Item fields. Its fields are final and are set
 * only through Builder, so a Person cannot be changed after construction.
 */
public class Person extends Item {
    public final String id;
    /**
     * The optional fields image, roles and biography are Optional.absent() when the builder held
     * null, which happens when the JSON field was missing or was JSON null; they are never null
     * themselves.
     */
    @Nonnull
    public final Optional<String> image;
    public final String name;
    @Nonnull
    public final Optional<ImmutableList<Role>> roles;
    @Nonnull
    public final Optional<Biography> biography;

    /**
     * Reads the builder's fields at construction time. A null id or name throws
     * NullPointerException with the given message, so the parsers must confirm both are present
     * before calling build().
     */
    private Person(final Person.Builder builder) {
        super(builder);
        this.id = Preconditions.checkNotNull(builder.id, "Unexpected null field: id");
        this.image = Optional.fromNullable(builder.image);
        this.name = Preconditions.checkNotNull(builder.name, "Unexpected null field: name");
        this.roles = Optional.fromNullable(builder.roles);
        this.biography = Optional.fromNullable(builder.biography);
    }

    /**
     * Two Persons are equal only if the inherited Item state is equal (super.equals) and all five
     * person fields match; Optional compares by content, so absent equals absent.
     */
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof Person)) {
            return false;
        } else {
            final Person rhs = (Person) obj;
            return (super.equals(obj) &&
                    Objects.equal(this.id, rhs.id) &&
                    Objects.equal(this.image, rhs.image) &&
                    Objects.equal(this.name, rhs.name) &&
                    Objects.equal(this.roles, rhs.roles) &&
                    Objects.equal(this.biography, rhs.biography));
        }
    }

    /**
     * Combines the Item hash with the same five fields used in equals, so equal objects get equal
     * hashes.
     */
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), this.id, this.image, this.name, this.roles, this.biography);
    }

    public String toString() {
        return Objects.toStringHelper(this)
                .add("id", this.id)
                .add("image", this.image)
                .add("name", this.name)
                .add("roles", this.roles)
                .add("biography", this.biography)
                .toString();
    }

    /**
     * Decodes Person from JSON. The sub-parsers and the field table are created once in the
     * constructor and then only read, so one Parser can be reused for many objects.
     */
    public static class Parser extends JacksonJsonParserBase<Person> {
        private final Analytics.Parser mAnalyticsParser;
        private final EnumParser<ItemType> mItemTypeParser;
        private final SimpleParsers.StringParser mStringParser;
        private final Biography.Parser mBiographyParser;
        private final ListParser<Role> mRoleListParser;
        /**
         * Maps a JSON field name to its decoder; names not in this map are ignored by both parse
         * methods.
         */
        private final ImmutableMap<String, FieldParser> mFieldParsers;

        /**
         * Wires up the sub-parsers and registers one FieldParser per known field. The anonymous
         * classes read the m* fields above, so those fields are assigned before any entry is
         * registered.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);

            mAnalyticsParser = new Analytics.Parser(mapper);
            mItemTypeParser = EnumParser.newParser(ItemType.class);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mBiographyParser = new Biography.Parser(mapper);
            // Roles are decoded as a list, with each element passed through an enum parser for
            // Role.
            mRoleListParser = ListParser.newParser(EnumParser.newParser(Role.class));
            // Guava's ImmutableMap.Builder.build() throws on duplicate keys, so each field name
            // may be registered only once.
            final ImmutableMap.Builder<String, Person.Parser.FieldParser> fieldParserBuilder = ImmutableMap.builder();
            /**
             * Field: type
             */
            fieldParserBuilder.put("type", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node,
                        @Nonnull final Person.Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    // fieldNode is non-null here because the tree parse passes only names that it
                    // got from this same node's field names.
                    final JsonNode fieldNode = node.get(fieldName);
                    // An explicit JSON null leaves the builder field null instead of failing. A
                    // required field left null this way is caught later by the throwIfAbsent
                    // checks.
                    final ItemType value = fieldNode.isNull() ?
                            null :
                            mItemTypeParser.parse(fieldNode);
                    builder.type = value;
                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser,
                        @Nonnull final Person.Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    // On entry the stream is positioned on the FIELD_NAME token; this step moves
                    // it onto the value, and every streaming FieldParser does the same before
                    // reading.
                    parser.nextToken();
                    final ItemType value = parser.getCurrentToken() == JsonToken.VALUE_NULL ?
                            null :
                            mItemTypeParser.parse(parser);
                    builder.type = value;
                }
            });
            /**
             * Field: id
             */
            fieldParserBuilder.put("id", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node,
                        @Nonnull final Person.Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    // The id is read as a string. Any non-null value that the string parser
                    // rejects makes it throw, and the caller logs that instead of aborting.
                    final JsonNode fieldNode = node.get(fieldName);
                    final String value = fieldNode.isNull() ?
                            null :
                            mStringParser.parse(fieldNode);
                    builder.id = value;
                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser,
                        @Nonnull final Person.Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    parser.nextToken();
                    final String value = parser.getCurrentToken() == JsonToken.VALUE_NULL ?
                            null :
                            mStringParser.parse(parser);
                    builder.id = value;
                }
            });
            /**
             * Field: analytics
             */
            fieldParserBuilder.put("analytics", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node,
                        @Nonnull final Person.Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    // Analytics is a nested object decoded by its own parser, which shares this
                    // parser's ObjectMapper.
                    final JsonNode fieldNode = node.get(fieldName);
                    final Analytics value = fieldNode.isNull() ?
                            null :
                            mAnalyticsParser.parse(fieldNode);
                    builder.analytics = value;
                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser,
                        @Nonnull final Person.Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    parser.nextToken();
                    final Analytics value = parser.getCurrentToken() == JsonToken.VALUE_NULL ?
                            null :
                            mAnalyticsParser.parse(parser);
                    builder.analytics = value;
                }
            });
            /**
             * Field: image
             */
            fieldParserBuilder.put("image", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node,
                        @Nonnull final Person.Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode fieldNode = node.get(fieldName);
                    final String value = fieldNode.isNull() ?
                            null :
                            mStringParser.parse(fieldNode);
                    builder.image = value;
                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser,
                        @Nonnull final Person.Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    parser.nextToken();
                    final String value = parser.getCurrentToken() == JsonToken.VALUE_NULL ?
                            null :
                            mStringParser.parse(parser);
                    builder.image = value;
                }
            });
            /**
             * Field: name
             */
            fieldParserBuilder.put("name", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node,
                        @Nonnull final Person.Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode fieldNode = node.get(fieldName);
                    final String value = fieldNode.isNull() ?
                            null :
                            mStringParser.parse(fieldNode);
                    builder.name = value;
                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser,
                        @Nonnull final Person.Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    parser.nextToken();
                    final String value = parser.getCurrentToken() == JsonToken.VALUE_NULL ?
                            null :
                            mStringParser.parse(parser);
                    builder.name = value;
                }
            });
            /**
             * Field: version
             */
            fieldParserBuilder.put("version", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node,
                        @Nonnull final Person.Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    // Unlike the other fields, version has no null representation. A JSON null
                    // raises JsonContractException here instead of leaving the field unset.
                    final JsonNode childNode = node.get(fieldName);
                    if (childNode.isNull()) {
                        throw new JsonContractException("primitive field version can't be null");
                    }
                    // The value must be a JSON integer readable by parsePrimitiveInt. For example
                    // {"version": 3} stores 3 in the builder.
                    builder.version = SimpleParsers.parsePrimitiveInt(childNode);
                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser,
                        @Nonnull final Person.Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    parser.nextToken();
                    // Same rule as the tree variant: the value token is checked for null before it
                    // is read as an int.
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        throw new JsonContractException("primitive field version can't be null");
                    }
                    builder.version = SimpleParsers.parsePrimitiveInt(parser);
                }
            });
            /**
             * Field: roles
             */
            fieldParserBuilder.put("roles", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node,
                        @Nonnull final Person.Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    // A JSON null for roles leaves the list unset, and Person then exposes
                    // Optional.absent(); an empty array yields an empty list.
                    final JsonNode fieldNode = node.get(fieldName);
                    final ImmutableList<Role> value = fieldNode.isNull() ?
                            null :
                            mRoleListParser.parse(fieldNode);
                    builder.roles = value;
                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser,
                        @Nonnull final Person.Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    parser.nextToken();
                    final ImmutableList<Role> value = parser.getCurrentToken() == JsonToken.VALUE_NULL ?
                            null :
                            mRoleListParser.parse(parser);
                    builder.roles = value;
                }
            });
            /**
             * Field: biography
             */
            fieldParserBuilder.put("biography", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node,
                        @Nonnull final Person.Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode fieldNode = node.get(fieldName);
                    final Biography value = fieldNode.isNull() ?
                            null :
                            mBiographyParser.parse(fieldNode);
                    builder.biography = value;
                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser,
                        @Nonnull final Person.Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    parser.nextToken();
                    final Biography value = parser.getCurrentToken() == JsonToken.VALUE_NULL ?
                            null :
                            mBiographyParser.parse(parser);
                    builder.biography = value;
                }
            });
            // Freezing the table here makes mFieldParsers read-only for every later parse call.
            mFieldParsers = fieldParserBuilder.build();
        }

        /**
         * Tree parse. A non-object node is rejected at once. Each field found in the table is
         * decoded in the node's own iteration order; other fields are skipped without being looked
         * at.
         */
        @Nonnull
        public Person parse(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "Person");
            final Person.Builder builder = new Person.Builder();
            // The loop goes over the names present in the JSON, not the table, so fields absent
            // from the JSON are left null in the builder.
            for (final Iterator<String> fieldNames = node.getFieldNames(); fieldNames.hasNext(); ) {
                final String fieldName = fieldNames.next();
                final FieldParser parser = mFieldParsers.get(fieldName);
                if (null != parser) {
                    try {
                        parser.parse(fieldName, node, builder);
                    } catch(final JsonContractException e) {
                        DLog.exception(e, fieldName + " failed to parse when parsing Person so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // Required-field checks run only after all fields are visited, so field order in the
            // JSON does not matter. The last value wins if a name repeats.
            JsonParsingUtils.throwIfAbsent(builder.type, this, "type");
            JsonParsingUtils.throwIfAbsent(builder.id, this, "id");
            JsonParsingUtils.throwIfAbsent(builder.name, this, "name");
            JsonParsingUtils.throwIfAbsent(builder.version, this, "version");
            return builder.build();
        }

        /**
         * Streaming parse. The caller must have the parser positioned on the object's START_OBJECT
         * token. On normal return the parser is left at the token that ended the loop, which is
         * expected to be the matching END_OBJECT.
         */
        @Nonnull
        public Person parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            // The whole parse runs under a debug-level profiler trace. The finally block ends it
            // on both success and exception.
            final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "Person:Parse");
            try {
                // Rejects input that is not at an object start before anything is read.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
                final Person.Builder builder = new Person.Builder();
                // Advances token by token until the stream leaves this object. Each FieldParser
                // consumes its own value, so the next nextToken lands on the following field name
                // or on the closing brace.
                for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                    // Tokens other than field names are passed over here; the field names are
                    // where dispatch happens.
                    if (token != JsonToken.FIELD_NAME) {
                        continue;
                    }
                    final String fieldName = parser.getCurrentName();
                    final FieldParser fieldParser = mFieldParsers.get(fieldName);
                    // An unknown field's value must still be consumed. nextToken moves onto the
                    // value, and skipChildren jumps past a whole nested object or array (a scalar
                    // needs no skipping), so the loop stays aligned on field names.
                    if (null == fieldParser) {
                        parser.nextToken();
                        parser.skipChildren();
                        continue;
                    }
                    try {
                        fieldParser.parse(fieldName, parser, builder);
                    } catch(final JsonContractException e) {
                        DLog.exception(e, fieldName + " failed to parse when parsing Person so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                // These checks use the parser's current location so the resulting error can point
                // to where the object ended.
                JsonParsingUtils.throwIfAbsent(builder.type, this, "type", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.id, this, "id", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.name, this, "name", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.version, this, "version", parser.getCurrentLocation());
                return builder.build();
            } finally {
                Profiler.endTrace(traceKey);
            }
        }

        /**
         * Two entry points per field, one for each parse mode, so both modes share the same table
         * and give the same null and required-field handling.
         */
        private interface FieldParser {
            void parse(String fieldName, JsonNode node, Person.Builder builder)
                    throws IOException, JsonParseException, JsonContractException;

            void parse(String fieldName, JsonParser parser, Person.Builder builder)
                    throws IOException, JsonParseException, JsonContractException;
        }
    }

    /**
     * Mutable holder filled field by field by the parsers. It is not thread-safe and is meant to
     * be used by one parse at a time. Fields inherited from Item.Builder (type, analytics,
     * version) are filled the same way.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends Item.Builder {
        public String id;
        public String image;
        public String name;
        public ImmutableList<Role> roles;
        public Biography biography;

        /**
         * Builds a Person from the current field values; it throws if id or name is still null.
         */
        public Person build() {
            return new Person(this);
        }
    }
}
