package com.amazon.atv.discovery;

import static com.amazon.avod.util.json.JsonValidator.checkEqual;
import static com.amazon.avod.util.json.JsonValidator.isInsideObject;
import static com.google.common.base.Preconditions.checkNotNull;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.Profiler.TraceLevel;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.org.codehaus.jackson.JsonNode;
import com.amazon.org.codehaus.jackson.JsonParseException;
import com.amazon.org.codehaus.jackson.JsonParser;
import com.amazon.org.codehaus.jackson.JsonToken;
import com.amazon.org.codehaus.jackson.map.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Response wrapper holding a single required BrowsePage. It is built only through Builder or
 * Parser.
 */
@SuppressWarnings({ "unused", "checkstyle:alllinelengthcheck", "checkstyle:avoidnestedblocks", "checkstyle:emptyblock" })
public class GetBrowsePageResponse {

	@Nonnull public final BrowsePage browsePage;

	/**
     * Do not use constructor.  Exposed for use by {@link Builder} class only.
     */
	private GetBrowsePageResponse(@Nonnull final Builder builder) {
		// browsePage is required. A builder left with null fails here with NullPointerException.
		this.browsePage = checkNotNull(builder.browsePage, "Unexpected null field: browsePage");
	}

	// Equality and hashing both rest only on browsePage, so they follow BrowsePage's own equals
	// and hashCode.
	@Override
	public boolean equals(@Nullable final Object other) {
		if (other == this) {
            return true;
        } else if (!(other instanceof GetBrowsePageResponse)) {
            return false;
        }

		final GetBrowsePageResponse subject = (GetBrowsePageResponse) other;
		return
            Objects.equal(this.browsePage, subject.browsePage);
	}
	@Override
	public int hashCode() {
		return Objects.hashCode(
            this.browsePage);
	}
	@Override
	public String toString() {
		return Objects.toStringHelper(this)
            .add("browsePage", this.browsePage)
            .toString();
	}

	// A public mutable field with no checks until build(). Not for concurrent use without outside
	// locking.
	@NotThreadSafe
	@VisibleForTesting
	public static class Builder {
		public BrowsePage browsePage;

		/**
         * Construct a new instance using the current state.
         */
		@Nonnull
		public GetBrowsePageResponse build() {
			return new GetBrowsePageResponse(this);
		}
	}

	public static class Parser extends JacksonJsonParserBase<GetBrowsePageResponse> {

		/*
		 * Private member data for performing the parsing.
		 */
		@Nonnull private final BrowsePage.Parser mBrowsePageParser;

		/*
		 * The set of FieldParsers we will use to parse each field, either from a parent node or from a streaming parser.
		 */
		@Nonnull private final ImmutableMap<String, FieldParser> mFieldParsers;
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
			// The nested parser shares this parser's ObjectMapper. It is created once per Parser
			// and reused for every response.
			mBrowsePageParser = new BrowsePage.Parser(objectMapper);

			final ImmutableMap.Builder<String, FieldParser> fieldParserBuilder = ImmutableMap.builder();

			fieldParserBuilder.put("browsePage", new FieldParser() {
				@Override
				public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder)
					throws IOException, JsonParseException, JsonContractException {
					checkNotNull(fieldName, "fieldName");
					checkNotNull(node, "node");
					checkNotNull(builder, "builder");
					final JsonNode fieldValue = node.get(fieldName);
					// A JSON null leaves browsePage null without calling the nested parser. The
					// required-field check below then rejects it.
					builder.browsePage = fieldValue.isNull() ? null : mBrowsePageParser.parse(fieldValue);
				}
				@Override
				public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder)
				throws IOException, JsonParseException, JsonContractException {
					checkNotNull(fieldName, "fieldName");
					checkNotNull(parser, "parser");
					checkNotNull(builder, "builder");
					// Moves from FIELD_NAME onto the value token, normally START_OBJECT, which the
					// nested streaming parser expects as its current token.
					parser.nextToken();
					builder.browsePage = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : mBrowsePageParser.parse(parser);
				}
			});

			mFieldParsers = fieldParserBuilder.build();
		}

		/**
         * Parse the passed in JSON document.
         * @param node The document to be parsed.
         * @return The parsed GetBrowsePageResponse
         * @throws IOException Any sort of I/O exception while parsing.
         * @throws JsonContractException Thrown when the parsed JSON structure does not conform to the format specifications.
         */
		@Override
		@Nonnull
		public GetBrowsePageResponse parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
			JsonParsingUtils.throwIfNotObject(node, "GetBrowsePageResponse");
			final Builder builder = new Builder();
			for (final Iterator<String> fieldIterator = node.getFieldNames(); fieldIterator.hasNext(); ) {
				final String fieldName = fieldIterator.next();
				final FieldParser fieldParser = mFieldParsers.get(fieldName);
				if (fieldParser != null) {
					try {
						fieldParser.parse(fieldName, node, builder);
					} catch (final JsonContractException e) {
						// A contract failure inside BrowsePage is logged and leaves browsePage
						// unset. Since the field is required, the check after the loop still stops
						// the parse.
						DLog.exception(e, fieldName + " failed to parse when parsing GetBrowsePageResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
					}
				}
			}
			// Runs after all fields have been tried. It catches a browsePage that is missing, null
			// or failed to parse before build() could throw NullPointerException.
			JsonParsingUtils.throwIfAbsent(builder.browsePage, this, "browsePage");
			return builder.build();
		}

		/**
         * Parse the passed in JSON document.
         * @param parser The parser object holding the data to be parsed.
         * @return The parsed GetBrowsePageResponse
         * @throws IOException Any sort of I/O exception calling the same method on the underlying parser instance.
         * @throws JsonContractException Thrown when the parsed JSON structure does not conform to the format specifications.
         */
		@Override
		@Nonnull
		public GetBrowsePageResponse parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
			final TraceKey traceKey = Profiler.beginTrace(TraceLevel.DEBUG, "GetBrowsePageResponse:Parse");
			try {
				// The parser must already be on this object's START_OBJECT token when called.
				checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
				final Builder builder = new Builder();
				for (JsonToken token = parser.nextToken(); isInsideObject(token); token = parser.nextToken()) {
					if (token == JsonToken.FIELD_NAME) {
						final String fieldName = parser.getCurrentName();
						final FieldParser fieldParser = mFieldParsers.get(fieldName);
						if (fieldParser == null) {
							// Ignore unknown values, but we need to advance the
							// parser past the value to avoid confusion with the
							// enclosing loop.
							parser.nextToken();
							// Skips a whole nested object or array for an unknown field. A scalar
							// needs no skipping.
							parser.skipChildren();
						} else {
							try {
								fieldParser.parse(fieldName, parser, builder);
							} catch (final JsonContractException e) {
								DLog.exception(e, fieldName + " failed to parse when parsing GetBrowsePageResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
							}
						}
					}
				}
				// The location passed here is where the enclosing object ended, which helps place
				// a missing browsePage in the input.
				JsonParsingUtils.throwIfAbsent(builder.browsePage, this, "browsePage", parser.getCurrentLocation());
				return builder.build();
			} finally {
                // Runs on success and on every exception, so each beginTrace has a matching
                // endTrace.
                Profiler.endTrace(traceKey);
			}
		}
    }
}
