/*
 * Every model test sends its JSON through here, so the tree path and the streaming path are
 * checked against each other on the same input. CACHE and ITEMS are self-contained objects.
 * SECTION embeds both, and tests embed SECTION in turn, so a change to one fixture reaches every
 * test that formats it in.
 */
package com.amazon.atv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.amazon.avod.util.json.JacksonJsonParser;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.org.codehaus.jackson.JsonParser;
import com.amazon.org.codehaus.jackson.map.ObjectMapper;

/**
 * Parses test JSON as a caller does, through both paths of a model's parser, and the JSON pieces
 * that several tests share.
 */
public final class ParseBoth {
    /**
     * One mapper serves every test: it backs readTree, it creates the streaming parsers, and tests
     * also pass it to parser constructors.
     */
    public static final ObjectMapper MAPPER = new ObjectMapper();

    public static final String CACHE = """
            {"version": 1, "maxAgeSeconds": 300,
             "refreshEvents": [{"type": "watchlist", "qualifiers": ["q1", "q2"]}, {"type": "playback"}]}""";

    /**
     * Five items, one of each Item type that the discovery tests cast to, in this order; tests
     * rely on the count of 5 and on each position.
     */
    public static final String ITEMS = """
            {"itemList": [
              {"type": "titleCard", "version": 1, "titleId": "t1", "preferredImage": "episode",
               "analytics": {"local": {"k": "v"}},
               "decoratedTitle": {"catalog": {"version": "1", "type": "MOVIE", "id": "t1", "title": "Film"}}},
              {"type": "person", "version": 1, "id": "p1", "name": "Ann", "image": "ann.png", "roles": ["actor", "director"],
               "biography": {"shortDescription": "bio", "seeMore": {"type": "navigational", "version": 1, "linkType": "detail"}}},
              {"type": "textLink", "version": 1, "text": "More",
               "link": {"type": "navigational", "version": 1, "linkType": "browse", "text": "go", "parameters": {"q": "x"}}},
              {"type": "imageLink", "version": 1, "image": "i.png", "accessibilityText": "alt",
               "link": {"type": "navigational", "version": 1, "linkType": "home"}},
              {"type": "placeHolder", "version": 1, "placeHolderType": "promo"}],
             "itemActionList": [{"type": "remove", "version": 1, "api": "/remove", "text": "Remove", "parameters": {"id": "t1"},
               "substitutionParameters": [{"paramKey": "id", "paramValueType": "titleId"}]}],
             "numItems": 5, "maxItems": 50, "startIndex": 2}""";

    /**
     * Built when the class loads, with formatted() dropping CACHE into the first %s and ITEMS into
     * the second.
     */
    public static final String SECTION = """
            {"totalCollections": 1, "initialPageSize": 10, "text": "Top", "subtext": "picks",
             "analytics": {"cascade": {"c": "d"}}, "cache": %s,
             "collections": {"collectionList": [{"type": "carousel", "version": 1, "text": "Carousel", "items": %s}]}}"""
            .formatted(CACHE, ITEMS);

    private ParseBoth() {
    }

    /**
     * Parses the JSON through parse(JsonNode) and through parse(JsonParser), checks that both
     * give the same object, and returns it.
     */
    public static <T> T parse(final JacksonJsonParser<T> parser, final String json) throws Exception {
        final T fromTree = parser.parse(MAPPER.readTree(json));
        final T fromStream = parseStream(parser, json);
        // Both equals and toString are compared, so a model whose equals ignores a field still
        // fails if that field prints differently.
        assertEquals(fromTree, fromStream);
        assertEquals(fromTree.toString(), fromStream.toString());
        return fromTree;
    }

    /**
     * Checks that both paths reject the JSON with a JsonContractException whose message holds the
     * given text.
     */
    public static void assertContractError(final JacksonJsonParser<?> parser, final String json, final String message)
            throws Exception {
        final String fromTree = assertThrows(JsonContractException.class, () -> parser.parse(MAPPER.readTree(json))).getMessage();
        // The message is passed as the assertion text, so a failure shows what was actually
        // thrown.
        assertTrue(fromTree, fromTree.contains(message));
        final String fromStream = assertThrows(JsonContractException.class, () -> parseStream(parser, json)).getMessage();
        assertTrue(fromStream, fromStream.contains(message));
    }

    /**
     * Parses the JSON through parse(JsonParser) alone and checks that the whole document was read.
     */
    public static <T> T parseStream(final JacksonJsonParser<T> parser, final String json) throws Exception {
        final JsonParser jsonParser = MAPPER.getJsonFactory().createJsonParser(json);
        // Moving onto the first token puts the stream where parse(JsonParser) begins reading.
        jsonParser.nextToken();
        final T result = parser.parse(jsonParser);
        // Null from nextToken means no tokens remain. A parser that stops early inside the object,
        // or input with trailing tokens, fails here.
        assertNull(jsonParser.nextToken());
        return result;
    }
}
