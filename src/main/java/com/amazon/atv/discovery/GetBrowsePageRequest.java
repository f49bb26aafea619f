/*
 * Models a browse-page request as an immutable value of eight strings, four required (pageType,
 * version, pageId, decorationScheme) and four optional (filter, startIndex, pageSize, sort), and
 * reads it from JSON. Parser builds a map from JSON field name to a FieldParser, and both of its
 * entry points, one over a JsonNode tree and one over a streaming JsonParser, feed a fresh mutable
 * Builder through that map. Unknown fields are ignored, and a field whose parse throws
 * JsonContractException is logged and left unset. Only after every field is read are the required
 * ones checked, and then build() turns nulls into absent Optionals for the optional fields.
 */
package com.amazon.atv.discovery;

import static com.amazon.avod.util.json.JsonValidator.checkEqual;
import static com.amazon.avod.util.json.JsonValidator.isInsideObject;
import static com.google.common.base.Optional.fromNullable;
import static com.google.common.base.Preconditions.checkNotNull;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.Profiler.TraceLevel;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.SimpleParsers.StringParser;
import com.amazon.org.codehaus.jackson.JsonNode;
import com.amazon.org.codehaus.jackson.JsonParseException;
import com.amazon.org.codehaus.jackson.JsonParser;
import com.amazon.org.codehaus.jackson.JsonToken;
import com.amazon.org.codehaus.jackson.map.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

@SuppressWarnings({ "unused", "checkstyle:alllinelengthcheck", "checkstyle:avoidnestedblocks", "checkstyle:emptyblock" })
public class GetBrowsePageRequest {

	// Absent when the JSON had no filter key, an explicit null, or a value whose parse failed and
	// was logged; the other Optional fields follow the same rule.
	@Nonnull public final Optional<String> filter;

	// Required: the constructor's checkNotNull throws NullPointerException if the builder still
	// holds null here, and the same holds for version, pageId and decorationScheme.
	@Nonnull public final String pageType;

	@Nonnull public final String version;

	@Nonnull public final Optional<String> startIndex;

	@Nonnull public final Optional<String> pageSize;

	@Nonnull public final String pageId;

	@Nonnull public final String decorationScheme;

	@Nonnull public final Optional<String> sort;

	/**
     * Do not use constructor.  Exposed for use by {@link Builder} class only.
     */
	private GetBrowsePageRequest(@Nonnull final Builder builder) {
		// fromNullable maps a null builder field to Optional.absent(), so callers test isPresent()
		// rather than comparing to null.
		this.filter = fromNullable(builder.filter);
		// The message names the missing field, which is what a caller of Builder.build() sees if
		// it skipped a required value.
		this.pageType = checkNotNull(builder.pageType, "Unexpected null field: pageType");
		this.version = checkNotNull(builder.version, "Unexpected null field: version");
		this.startIndex = fromNullable(builder.startIndex);
		this.pageSize = fromNullable(builder.pageSize);
		this.pageId = checkNotNull(builder.pageId, "Unexpected null field: pageId");
		this.decorationScheme = checkNotNull(builder.decorationScheme, "Unexpected null field: decorationScheme");
		this.sort = fromNullable(builder.sort);
	}

	// Compares all eight fields; Optional fields are equal when both are absent or both hold equal
	// strings.
	@Override
	public boolean equals(@Nullable final Object other) {
		if (other == this) {
            return true;
        } else if (!(other instanceof GetBrowsePageRequest)) {
            return false;
        }

		final GetBrowsePageRequest subject = (GetBrowsePageRequest) other;
		return
            Objects.equal(this.filter, subject.filter) &&
            Objects.equal(this.pageType, subject.pageType) &&
            Objects.equal(this.version, subject.version) &&
            Objects.equal(this.startIndex, subject.startIndex) &&
            Objects.equal(this.pageSize, subject.pageSize) &&
            Objects.equal(this.pageId, subject.pageId) &&
            Objects.equal(this.decorationScheme, subject.decorationScheme) &&
            Objects.equal(this.sort, subject.sort);
	}
	// Hashes the same eight fields as equals, in the same order, so equal requests give equal hash
	// codes.
	@Override
	public int hashCode() {
		return Objects.hashCode(
            this.filter,
            this.pageType,
            this.version,
            this.startIndex,
            this.pageSize,
            this.pageId,
            this.decorationScheme,
            this.sort);
	}
	// Optional fields print in their Optional form, for example an absent sort and a present
	// filter are shown as wrapped values rather than bare strings.
	@Override
	public String toString() {
		return Objects.toStringHelper(this)
            .add("filter", this.filter)
            .add("pageType", this.pageType)
            .add("version", this.version)
            .add("startIndex", this.startIndex)
            .add("pageSize", this.pageSize)
            .add("pageId", this.pageId)
            .add("decorationScheme", this.decorationScheme)
            .add("sort", this.sort)
            .toString();
	}

	// Mutable holder with public fields that the field parsers write directly; any field left null
	// is turned into absent or rejected by the constructor at build() time.
	@NotThreadSafe
	@VisibleForTesting
	public static class Builder {
		public String filter;
		public String pageType;
		public String version;
		public String startIndex;
		public String pageSize;
		public String pageId;
		public String decorationScheme;
		public String sort;

		/**
         * Construct a new instance using the current state.
         */
		@Nonnull
		public GetBrowsePageRequest build() {
			// Does not copy the builder's fields first, so they are read at this moment; setting
			// them later does not change the returned request.
			return new GetBrowsePageRequest(this);
		}
	}

	// Parses a request object either from an already-read JsonNode tree or from a streaming
	// JsonParser positioned on the object's opening brace.
	public static class Parser extends JacksonJsonParserBase<GetBrowsePageRequest> {

		/*
		 * Private member data for performing the parsing.
		 */
		@Nonnull private final StringParser mStringParser = StringParser.INSTANCE;

		/*
		 * The set of FieldParsers we will use to parse each field, either from a parent node or from a streaming parser.
		 */
		@Nonnull private final ImmutableMap<String, FieldParser> mFieldParsers;
		/**
		 * One implementation per known JSON key; each overload reads that key's value and stores
		 * it, or null for a JSON null, into the matching Builder field.
		 */
		private interface FieldParser {
			void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder)
				throws IOException, JsonParseException, JsonContractException;
			void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder)
				throws IOException, JsonParseException, JsonContractException;
		}

		/**
         * Constructor for creating a Parser backed by the given ObjectMapper.
         */
		public Parser(@Nonnull final ObjectMapper objectMapper) {
			super(objectMapper);

			// The map is filled once per Parser and then shared, read-only, by every call to
			// either parse method.
			final ImmutableMap.Builder<String, FieldParser> fieldParserBuilder = ImmutableMap.builder();

			// The eight entries below differ only in which Builder field they assign; each
			// delegates the string conversion to the shared mStringParser.
			fieldParserBuilder.put("filter", new FieldParser() {
				@Override
				public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder)
					throws IOException, JsonParseException, JsonContractException {
					checkNotNull(fieldName, "fieldName");
					checkNotNull(node, "node");
					checkNotNull(builder, "builder");
					// fieldName always comes from the node's own field names in parse(JsonNode),
					// so the lookup finds a value node.
					final JsonNode fieldValue = node.get(fieldName);
					// A JSON null stores null, which later becomes Optional.absent() or fails the
					// required-field check.
					builder.filter = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
				}
				@Override
				public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder)
				throws IOException, JsonParseException, JsonContractException {
					checkNotNull(fieldName, "fieldName");
					checkNotNull(parser, "parser");
					checkNotNull(builder, "builder");
					// On entry the parser sits on the FIELD_NAME token; this step moves it onto
					// the value so the null test and the string parse see the value token.
					parser.nextToken();
					builder.filter = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
				}
			});

			fieldParserBuilder.put("pageType", new FieldParser() {
				@Override
				public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder)
					throws IOException, JsonParseException, JsonContractException {
					checkNotNull(fieldName, "fieldName");
					checkNotNull(node, "node");
					checkNotNull(builder, "builder");
					final JsonNode fieldValue = node.get(fieldName);
					builder.pageType = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
				}
				@Override
				public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder)
				throws IOException, JsonParseException, JsonContractException {
					checkNotNull(fieldName, "fieldName");
					checkNotNull(parser, "parser");
					checkNotNull(builder, "builder");
					parser.nextToken();
					builder.pageType = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
				}
			});

			fieldParserBuilder.put("version", new FieldParser() {
				@Override
				public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder)
					throws IOException, JsonParseException, JsonContractException {
					checkNotNull(fieldName, "fieldName");
					checkNotNull(node, "node");
					checkNotNull(builder, "builder");
					final JsonNode fieldValue = node.get(fieldName);
					builder.version = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
				}
				@Override
				public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder)
				throws IOException, JsonParseException, JsonContractException {
					checkNotNull(fieldName, "fieldName");
					checkNotNull(parser, "parser");
					checkNotNull(builder, "builder");
					parser.nextToken();
					builder.version = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
				}
			});

			fieldParserBuilder.put("startIndex", new FieldParser() {
				@Override
				public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder)
					throws IOException, JsonParseException, JsonContractException {
					checkNotNull(fieldName, "fieldName");
					checkNotNull(node, "node");
					checkNotNull(builder, "builder");
					final JsonNode fieldValue = node.get(fieldName);
					builder.startIndex = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
				}
				@Override
				public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder)
				throws IOException, JsonParseException, JsonContractException {
					checkNotNull(fieldName, "fieldName");
					checkNotNull(parser, "parser");
					checkNotNull(builder, "builder");
					parser.nextToken();
					builder.startIndex = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
				}
			});

			fieldParserBuilder.put("pageSize", new FieldParser() {
				@Override
				public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder)
					throws IOException, JsonParseException, JsonContractException {
					checkNotNull(fieldName, "fieldName");
					checkNotNull(node, "node");
					checkNotNull(builder, "builder");
					final JsonNode fieldValue = node.get(fieldName);
					builder.pageSize = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
				}
				@Override
				public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder)
				throws IOException, JsonParseException, JsonContractException {
					checkNotNull(fieldName, "fieldName");
					checkNotNull(parser, "parser");
					checkNotNull(builder, "builder");
					parser.nextToken();
					builder.pageSize = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
				}
			});

			fieldParserBuilder.put("decorationScheme", new FieldParser() {
				@Override
				public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder)
					throws IOException, JsonParseException, JsonContractException {
					checkNotNull(fieldName, "fieldName");
					checkNotNull(node, "node");
					checkNotNull(builder, "builder");
					final JsonNode fieldValue = node.get(fieldName);
					builder.decorationScheme = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
				}
				@Override
				public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder)
				throws IOException, JsonParseException, JsonContractException {
					checkNotNull(fieldName, "fieldName");
					checkNotNull(parser, "parser");
					checkNotNull(builder, "builder");
					parser.nextToken();
					builder.decorationScheme = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
				}
			});

			fieldParserBuilder.put("pageId", new FieldParser() {
				@Override
				public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder)
					throws IOException, JsonParseException, JsonContractException {
					checkNotNull(fieldName, "fieldName");
					checkNotNull(node, "node");
					checkNotNull(builder, "builder");
					final JsonNode fieldValue = node.get(fieldName);
					builder.pageId = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
				}
				@Override
				public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder)
				throws IOException, JsonParseException, JsonContractException {
					checkNotNull(fieldName, "fieldName");
					checkNotNull(parser, "parser");
					checkNotNull(builder, "builder");
					parser.nextToken();
					builder.pageId = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
				}
			});

			fieldParserBuilder.put("sort", new FieldParser() {
				@Override
				public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder)
					throws IOException, JsonParseException, JsonContractException {
					checkNotNull(fieldName, "fieldName");
					checkNotNull(node, "node");
					checkNotNull(builder, "builder");
					final JsonNode fieldValue = node.get(fieldName);
					builder.sort = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
				}
				@Override
				public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder)
				throws IOException, JsonParseException, JsonContractException {
					checkNotNull(fieldName, "fieldName");
					checkNotNull(parser, "parser");
					checkNotNull(builder, "builder");
					parser.nextToken();
					builder.sort = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
				}
			});

			// ImmutableMap.Builder.build() throws IllegalArgumentException if the same key was put
			// twice, so each JSON name may appear only once above.
			mFieldParsers = fieldParserBuilder.build();
		}

		/**
         * Parse the passed in JSON document.
         * @param node The document to be parsed.
         * @return The parsed GetBrowsePageRequest
         * @throws IOException Any sort of I/O exception while parsing.
         * @throws JsonContractException Thrown when the parsed JSON structure does not conform to the format specifications.
         */
		@Override
		@Nonnull
		public GetBrowsePageRequest parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
			// The document must be a JSON object before any fields are read.
			JsonParsingUtils.throwIfNotObject(node, "GetBrowsePageRequest");
			final Builder builder = new Builder();
			// Walks the node's keys; a key with no entry in mFieldParsers is skipped without
			// reading its value.
			for (final Iterator<String> fieldIterator = node.getFieldNames(); fieldIterator.hasNext(); ) {
				final String fieldName = fieldIterator.next();
				final FieldParser fieldParser = mFieldParsers.get(fieldName);
				if (fieldParser != null) {
					try {
						// A JsonContractException from one field is logged and parsing goes on,
						// leaving that Builder field null unless it was set earlier.
						fieldParser.parse(fieldName, node, builder);
					} catch (final JsonContractException e) {
						DLog.exception(e, fieldName + " failed to parse when parsing GetBrowsePageRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
					}
				}
			}
			// Required fields are checked here, after the loop, so a missing key, a JSON null and
			// a logged parse failure all reach this point as null; if throwIfAbsent lets a null
			// through, build() fails with NullPointerException instead.
			JsonParsingUtils.throwIfAbsent(builder.pageType, this, "pageType");
			JsonParsingUtils.throwIfAbsent(builder.version, this, "version");
			JsonParsingUtils.throwIfAbsent(builder.decorationScheme, this, "decorationScheme");
			JsonParsingUtils.throwIfAbsent(builder.pageId, this, "pageId");
			return builder.build();
		}

		/**
         * Parse the passed in JSON document.
         * @param parser The parser object holding the data to be parsed.
         * @return The parsed GetBrowsePageRequest
         * @throws IOException Any sort of I/O exception calling the same method on the underlying parser instance.
         * @throws JsonContractException Thrown when the parsed JSON structure does not conform to the format specifications.
         */
		@Override
		@Nonnull
		public GetBrowsePageRequest parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
			// The trace is closed in the finally block, so it ends whether parsing returns or
			// throws.
			final TraceKey traceKey = Profiler.beginTrace(TraceLevel.DEBUG, "GetBrowsePageRequest:Parse");
			try {
				// The caller must already have advanced the parser to START_OBJECT; this method
				// does not read that first token itself.
				checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
				final Builder builder = new Builder();
				// Each pass reads one token; the loop continues while isInsideObject accepts it,
				// so only this object's own tokens are visited.
				for (JsonToken token = parser.nextToken(); isInsideObject(token); token = parser.nextToken()) {
					// Value tokens are consumed inside the branches below, so only FIELD_NAME
					// tokens at this object's level reach the lookup.
					if (token == JsonToken.FIELD_NAME) {
						final String fieldName = parser.getCurrentName();
						final FieldParser fieldParser = mFieldParsers.get(fieldName);
						if (fieldParser == null) {
							// Ignore unknown values, but we need to advance the
							// parser past the value to avoid confusion with the
							// enclosing loop.
							parser.nextToken();
							// For an unknown key with an object or array value, skipChildren moves
							// to its matching end token; for a scalar it leaves the parser on the
							// scalar. Example: for "extra":{"a":1}, nextToken lands on
							// START_OBJECT and skipChildren on its END_OBJECT, so the loop's next
							// token is the following field name.
							parser.skipChildren();
						} else {
							try {
								// If the same key appears twice in the stream, the later value
								// overwrites the earlier one in the builder.
								fieldParser.parse(fieldName, parser, builder);
							} catch (final JsonContractException e) {
								DLog.exception(e, fieldName + " failed to parse when parsing GetBrowsePageRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
							}
						}
					}
				}
				// The parser's current location is passed along so that any reported absence can
				// point at the place in the input where the object ended.
				JsonParsingUtils.throwIfAbsent(builder.pageType, this, "pageType", parser.getCurrentLocation());
				JsonParsingUtils.throwIfAbsent(builder.version, this, "version", parser.getCurrentLocation());
				JsonParsingUtils.throwIfAbsent(builder.decorationScheme, this, "decorationScheme", parser.getCurrentLocation());
				JsonParsingUtils.throwIfAbsent(builder.pageId, this, "pageId", parser.getCurrentLocation());
				// The parser is left on the token that ended the loop, so a caller parsing an
				// enclosing structure continues from there.
				return builder.build();
			} finally {
                // Runs on every exit, including the exceptions thrown by the checks and field
                // parsers above.
                Profiler.endTrace(traceKey);
			}
		}
    }
}
