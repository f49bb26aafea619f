/*
 * Pins down rules common to the model parsers. A missing, null or mistyped required field fails
 * with a contract error that names it, and a bad optional field is dropped on its own. Streaming
 * skips unknown fields and keeps the last repeated key, an unmatched item type or version is
 * rejected, and forValue matches strings exactly.
 */
package com.amazon.atv.discovery;

import static com.amazon.atv.ParseBoth.MAPPER;
import static com.amazon.atv.ParseBoth.assertContractError;
import static com.amazon.atv.ParseBoth.parse;
import static com.amazon.atv.ParseBoth.parseStream;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.google.common.collect.ImmutableMap;

import org.junit.Test;

/**
 * The rules that every model parser rests on, shown on discovery models.
 */
public class ParsingRulesTest {
    /**
     * A valid navigational link, so the only fault in each rejected text link is its text field.
     */
    private static final String LINK = """
            {"type": "navigational", "version": 1, "linkType": "home"}""";

    @Test
    public void missingOrNullRequiredFieldNamesTheField() throws Exception {
        final Item.Parser parser = new Item.Parser(MAPPER);
        assertContractError(parser, """
                {"type": "textLink", "version": 1, "link": %s}""".formatted(LINK), "text");
        assertContractError(parser, """
                {"type": "textLink", "version": 1, "text": null, "link": %s}""".formatted(LINK), "text");
        final CacheControlPolicy.Parser cacheParser = new CacheControlPolicy.Parser(MAPPER);
        assertContractError(cacheParser, "{\"maxAgeSeconds\": 30}", "version");
        // A string where the int version belongs is rejected just like a missing version.
        assertContractError(cacheParser, "{\"version\": \"one\", \"maxAgeSeconds\": 30}", "version");
        assertContractError(new Items.Parser(MAPPER), "{\"itemList\": [], \"numItems\": 0}", "maxItems");
    }

    @Test
    public void streamingSkipsUnknownFieldsAndKeepsTheLastOfRepeatedOnes() throws Exception {
        // Decoy "text" and "children" keys sit inside unknown fields and arrays, so a skip that
        // stopped too soon would overwrite the real values.
        final BrowseNode node = parseStream(new BrowseNode.Parser(MAPPER), """
                {"unknown": {"text": "no", "children": [{"text": "no"}]}, "text": "a",
                 "analytics": {"local": {"q": "1", "q": "2"}}, "other": ["text", {"text": "no"}],
                 "children": [{"extra": [["text"]], "text": "b", "tail": {"children": []}}],
                 "subtext": "s1", "subtext": "s2", "last": {"a": [[]]}}""");
        assertEquals("a", node.text);
        // The repeated "q" key inside local keeps its last value, 2, just as subtext keeps s2.
        assertEquals(ImmutableMap.of("q", "2"), node.analytics.get().local.get());
        assertEquals("b", node.children.get().get(0).text);
        assertEquals("s2", node.subtext.get());
    }

    @Test
    public void badFieldValueDropsOnlyThatField() throws Exception {
        // Each optional field holds a wrong shape or value: an array for analytics, an object for
        // subtext, a number among the children, and the unknown linkType "elsewhere". The required
        // text is valid, so the parse still succeeds.
        final BrowseNode node = parse(new BrowseNode.Parser(MAPPER), """
                {"analytics": ["local", {"text": "no"}], "subtext": {"s": ["no"]},
                 "children": [{"text": "ok"}, 5, {"text": "no"}],
                 "link": {"type": "navigational", "version": 1, "linkType": "elsewhere", "text": "no"}, "text": "Node"}""");
        assertEquals("Node", node.text);
        assertFalse(node.analytics.isPresent());
        assertFalse(node.subtext.isPresent());
        // One bad element makes the whole children list absent, rather than leaving a list of the
        // good entries.
        assertFalse(node.children.isPresent());
        assertFalse(node.link.isPresent());
    }

    @Test
    public void itemWithUnknownTypeOrVersionIsRejected() throws Exception {
        final Item.Parser parser = new Item.Parser(MAPPER);
        assertContractError(parser, "{\"type\": \"banner\", \"version\": 1}", "could not find parser match");
        // A known type with version 2 fails just like an unknown type, since a match needs both
        // values.
        assertContractError(parser, "{\"type\": \"titleCard\", \"version\": 2, \"titleId\": \"t1\"}", "could not find parser match");
    }

    @Test
    public void forValueMatchesExactlyAndRejectsNull() {
        assertEquals(ItemType.PLACE_HOLDER, ItemType.forValue("placeHolder"));
        assertNull(ItemType.forValue("PlaceHolder"));
        assertThrows(NullPointerException.class, () -> ItemType.forValue(null));
    }
}
