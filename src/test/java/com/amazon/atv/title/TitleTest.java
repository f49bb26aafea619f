/*
 * Checks that Title.Parser builds a TitleV1, with every fragment parsed into its V1 class, and
 * that the version field picks that parser. The first test gives a title with all five fragments,
 * each carrying its own version "1", and reads back every field through casts and get(). The
 * second test shows that a missing, null, numeric or string version of 1 all select TitleV1. It
 * also shows that an unknown version or an object-valued version is rejected with a contract
 * error.
 */
package com.amazon.atv.title;

import static com.amazon.atv.ParseBoth.MAPPER;
import static com.amazon.atv.ParseBoth.assertContractError;
import static com.amazon.atv.ParseBoth.parse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazon.atv.title.v1.TitleV1;
import com.amazon.atv.title.v1.fragment.accessibility.v1.AccessibilityFragmentV1;
import com.amazon.atv.title.v1.fragment.catalog.v1.CatalogFragmentV1;
import com.amazon.atv.title.v1.fragment.catalog.v1.TitleType;
import com.amazon.atv.title.v1.fragment.images.v1.ImagesFragmentV1;
import com.amazon.atv.title.v1.fragment.imdb.v1.ImdbFragmentV1;
import com.amazon.atv.title.v1.fragment.reviews.v1.ReviewsFragmentV1;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import org.junit.Test;

public class TitleTest {
    @Test
    public void titleWithAllFragments() throws Exception {
        // The parser returns the base Title, so the cast fails with a ClassCastException if
        // another class was chosen. The same holds for each fragment cast below.
        final TitleV1 title = (TitleV1) parse(new Title.Parser(MAPPER), """
                {"version": "1",
                 "catalog": {"version": "1", "validUntil": "2030-01-01", "type": "EPISODE", "id": "t1", "title": "Pilot",
                             "synopsis": "It begins.", "seasonNumber": 1, "episodeNumber": 2, "regulatoryRating": "PG"},
                 "accessibility": {"version": "1", "title": "Pilot, described"},
                 "images": {"version": "1", "imageUrls": {"cover": "c.png"}},
                 "imdb": {"version": "1", "rating": {"value": 7.5, "count": 1200}},
                 "reviews": {"version": "1", "rating": {"value": 4.5, "count": 10}}}""");
        // The title's version is wrapped, so it is compared as Optional.of("1") rather than as
        // "1".
        assertEquals(Optional.of("1"), title.version);

        final CatalogFragmentV1 catalog = (CatalogFragmentV1) title.catalog.get();
        // validUntil stays the raw string "2030-01-01". It must equal a String, so a parsed date
        // value would fail here.
        assertEquals(ImmutableList.of("1", "2030-01-01"), ImmutableList.of(catalog.version, catalog.validUntil.get()));
        // The catalog type text "EPISODE" is read as the TitleType.EPISODE constant.
        assertEquals(TitleType.EPISODE, catalog.type);
        assertEquals(ImmutableList.of("t1", "Pilot", "It begins.", "PG"),
                ImmutableList.of(catalog.id, catalog.title, catalog.synopsis.get(), catalog.regulatoryRating.get()));
        // ImmutableList.of(1, 2) boxes to Integer, and Integer.equals is false for a Long. The
        // season and episode numbers must therefore come back as Integer values.
        assertEquals(ImmutableList.of(1, 2), ImmutableList.of(catalog.seasonNumber.get(), catalog.episodeNumber.get()));

        assertEquals("Pilot, described", ((AccessibilityFragmentV1) title.accessibility.get()).title.get());
        assertEquals(ImmutableMap.of("cover", "c.png"), ((ImagesFragmentV1) title.images.get()).imageUrls.get());
        final ImdbFragmentV1 imdb = (ImdbFragmentV1) title.imdb.get();
        // A delta of 0 demands exact equality. 7.5 and 4.5 are exact in binary floating point, so
        // no tolerance is needed.
        assertEquals(7.5, imdb.rating.get().value, 0);
        assertEquals(1200, imdb.rating.get().count);
        final ReviewsFragmentV1 reviews = (ReviewsFragmentV1) title.reviews.get();
        assertEquals(4.5, reviews.rating.get().value, 0);
        assertEquals(10, reviews.rating.get().count);
    }

    @Test
    public void versionChoosesTheTitleParser() throws Exception {
        final Title.Parser parser = new Title.Parser(MAPPER);
        // The cases are: no version key, JSON null, the number 1 and the string "1". Each ends in
        // a comma so that the spliced object stays valid JSON, e.g. {"version": 1,
        // "accessibility": {...}}.
        for (final String version : new String[] {"", "\"version\": null,", "\"version\": 1,", "\"version\": \"1\","}) {
            // The variant text is the assertion message, so a failure names its case. The
            // missing-key case shows an empty message.
            assertTrue(version, parse(parser, "{" + version + " \"accessibility\": {\"version\": \"1\"}}") instanceof TitleV1);
        }
        // A version string other than "1" is a failing case, passed with the error text this test
        // expects for it.
        assertContractError(parser, "{\"version\": \"2\"}", "unexpected version: 2");
        // A version given as an object is a separate failing case from an unknown version value.
        assertContractError(parser, "{\"version\": {\"major\": 1}}", "nested object/array");
    }
}
