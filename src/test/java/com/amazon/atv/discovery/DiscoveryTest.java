/*
 * Checks each discovery API end to end. A request is parsed and its fields compared, then a
 * response built from the shared CACHE, SECTION and ITEMS fixtures is parsed through both paths
 * and walked down to its leaves. Polymorphic lists come back as subtypes chosen from the JSON
 * type, so the tests cast by position and also compare the type enum. Request values stay strings,
 * while known strings in responses map to enum constants. assertCache holds the checks that every
 * fixture-derived cache must pass.
 */
package com.amazon.atv.discovery;

import static com.amazon.atv.ParseBoth.CACHE;
import static com.amazon.atv.ParseBoth.ITEMS;
import static com.amazon.atv.ParseBoth.MAPPER;
import static com.amazon.atv.ParseBoth.SECTION;
import static com.amazon.atv.ParseBoth.parse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.amazon.atv.featureconfig.fedrecs.AutoPlayConfig;
import com.amazon.atv.title.v1.TitleV1;
import com.amazon.atv.title.v1.fragment.catalog.v1.CatalogFragmentV1;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import org.junit.Test;

import java.util.List;

/**
 * One test a discovery API: its request and response parsed as a caller does.
 */
public class DiscoveryTest {
    /**
     * A minimal navigational action, formatted into links, seed actions and action lists wherever
     * a test needs one.
     */
    private static final String NAVIGATE = """
            {"type": "navigational", "version": 1, "linkType": "player"}""";

    @Test
    public void landingPage() throws Exception {
        // Request fields are compared as strings, including "version", which arrives as a JSON
        // string here; putting them in one list checks all four in a single assertion.
        final GetLandingPageRequest request = parse(new GetLandingPageRequest.Parser(MAPPER), """
                {"pageType": "home", "pageId": "p1", "version": "2", "decorationScheme": "full"}""");
        assertEquals(ImmutableList.of("home", "p1", "2", "full"),
                ImmutableList.of(request.pageType, request.pageId, request.version, request.decorationScheme));

        // formatted() puts CACHE into the page's cache and SECTION under the "center" key, and the
        // response's landingPage field is read at once.
        final Page page = parse(new GetLandingPageResponse.Parser(MAPPER), """
                {"landingPage": {"id": "home", "text": "Home", "subtext": "Welcome", "analytics": {"analyticsMap": {"a": "b"}},
                 "cache": %s, "sections": {"center": %s}}}""".formatted(CACHE, SECTION)).landingPage;
        assertEquals("home", page.id.get());
        assertEquals("Home", page.text.get());
        assertEquals("Welcome", page.subtext.get());
        // Page analytics hold their map under analyticsMap, while section analytics use cascade
        // and item analytics use local.
        assertEquals(ImmutableMap.of("a", "b"), page.analytics.analyticsMap.get());
        assertCache(page.cache);

        // The "center" key is looked up as SectionType.CENTER, so section keys are parsed into
        // enum values.
        final Section section = page.sections.get(SectionType.CENTER);
        // These numbers come straight from SECTION: one collection and a page size of 10.
        assertEquals(1, section.totalCollections);
        assertEquals(10, section.initialPageSize);
        assertEquals("Top", section.text.get());
        assertEquals("picks", section.subtext.get());
        assertEquals(ImmutableMap.of("c", "d"), section.analytics.cascade.get());
        assertCache(section.cache);

        // SECTION's single collection has type "carousel", so the parser yields a Carousel and the
        // cast holds.
        final Carousel carousel = (Carousel) section.collections.collectionList.get(0);
        assertEquals(CollectionType.CAROUSEL, carousel.type);
        assertEquals("Carousel", carousel.text.get());
        final Items items = carousel.items.get();

        // The item positions follow ITEMS: title card, person, text link, image link and place
        // holder.
        final TitleCard titleCard = (TitleCard) items.itemList.get(0);
        assertEquals(ItemType.TITLE_CARD, titleCard.type);
        assertEquals(1, titleCard.version);
        assertEquals("t1", titleCard.titleId);
        // The string "episode" in the JSON maps to ImageType.EPISODE.
        assertEquals(ImageType.EPISODE, titleCard.preferredImage.get());
        assertEquals(ImmutableMap.of("k", "v"), titleCard.analytics.get().local.get());
        // decoratedTitle is optional and holds a title that is cast to TitleV1. Its optional
        // catalog fragment, marked version "1" in ITEMS, is cast to CatalogFragmentV1 to reach its
        // title.
        assertEquals("Film", ((CatalogFragmentV1) ((TitleV1) titleCard.decoratedTitle.get()).catalog.get()).title);

        final Person person = (Person) items.itemList.get(1);
        assertEquals(ImmutableList.of("p1", "Ann", "ann.png"), ImmutableList.of(person.id, person.name, person.image.get()));
        // The role strings "actor" and "director" map to enum constants in list order.
        assertEquals(ImmutableList.of(Role.ACTOR, Role.DIRECTOR), person.roles.get());
        assertEquals("bio", person.biography.get().shortDescription.get());
        // seeMore holds a general action, so its navigational subtype is reached by a cast.
        assertEquals(LinkType.DETAIL, ((NavigationalAction) person.biography.get().seeMore.get()).linkType);

        final TextLink textLink = (TextLink) items.itemList.get(2);
        assertEquals("More", textLink.text);
        // linkType is read straight off link, so that field's declared type carries it without a
        // cast.
        assertEquals(ActionType.NAVIGATIONAL, textLink.link.type);
        assertEquals(LinkType.BROWSE, textLink.link.linkType);
        assertEquals("go", textLink.link.text.get());
        assertEquals(ImmutableMap.of("q", "x"), textLink.link.parameters.get());

        final ImageLink imageLink = (ImageLink) items.itemList.get(3);
        assertEquals(ImmutableList.of("i.png", "alt"), ImmutableList.of(imageLink.image, imageLink.accessibilityText.get()));
        assertEquals(LinkType.HOME, imageLink.link.linkType);

        final PlaceHolder placeHolder = (PlaceHolder) items.itemList.get(4);
        assertEquals(ItemType.PLACE_HOLDER, placeHolder.type);
        assertEquals("promo", placeHolder.placeHolderType);

        // Item actions are optional, hence get(), and the "remove" type yields a ChangeAction.
        final ChangeAction remove = (ChangeAction) items.itemActionList.get().get(0);
        assertEquals(ActionType.REMOVE, remove.type);
        assertEquals("/remove", remove.api);
        assertEquals("Remove", remove.text.get());
        assertEquals(ImmutableMap.of("id", "t1"), remove.parameters.get());
        // Substitution parameters keep paramValueType as a plain string.
        final SubstitutionParameter substitution = remove.substitutionParameters.get().get(0);
        assertEquals(ImmutableList.of("id", "titleId"), ImmutableList.of(substitution.paramKey, substitution.paramValueType));
    }

    @Test
    public void browsePage() throws Exception {
        // Paging values such as startIndex "20" and pageSize "10" are kept as optional strings,
        // not numbers.
        final GetBrowsePageRequest request = parse(new GetBrowsePageRequest.Parser(MAPPER), """
                {"pageType": "browse", "pageId": "movies", "version": "1", "decorationScheme": "lite",
                 "startIndex": "20", "pageSize": "10", "sort": "newest", "filter": "genre:drama"}""");
        assertEquals(ImmutableList.of("browse", "movies", "1", "lite", "20", "10", "newest", "genre:drama"),
                ImmutableList.of(request.pageType, request.pageId, request.version, request.decorationScheme,
                        request.startIndex.get(), request.pageSize.get(), request.sort.get(), request.filter.get()));

        // This page uses the "top" section key and an empty analytics object, and puts a NAVIGATE
        // link inside the refinements.
        final BrowsePage page = parse(new GetBrowsePageResponse.Parser(MAPPER), """
                {"browsePage": {"id": "movies", "text": "Movies", "analytics": {}, "cache": %s, "sections": {"top": %s},
                 "sorts": [{"order": "descending", "text": "Newest", "parameters": {"by": "date"}}],
                 "filters": [{"text": "Genre", "parameters": {"f": "genre"}, "analytics": {"local": {"l": "1"}},
                              "filters": [{"text": "Drama", "parameters": {"genre": "drama"}}]}],
                 "refinements": [{"text": "All", "subtext": "everything", "link": %s,
                                  "children": [{"text": "Comedy", "children": [{"text": "Satire"}]}]}]}}"""
                .formatted(CACHE, SECTION, NAVIGATE)).browsePage;
        assertEquals("Movies", page.text.get());
        assertCache(page.cache);
        assertEquals("Top", page.sections.get(SectionType.TOP).text.get());

        final Sort sort = page.sorts.get().get(0);
        // The sort order is optional, and "descending" maps to SortOrder.DESCENDING.
        assertEquals(SortOrder.DESCENDING, sort.order.get());
        assertEquals("Newest", sort.text.get());
        assertEquals(ImmutableMap.of("by", "date"), sort.parameters.get());

        // The first filter, which carries its own nested filters list, comes back as a
        // MultiFilter.
        final MultiFilter filter = (MultiFilter) page.filters.get().get(0);
        assertEquals("Genre", filter.text.get());
        assertEquals(ImmutableMap.of("f", "genre"), filter.parameters.get());
        assertEquals(ImmutableMap.of("l", "1"), filter.analytics.get().local.get());
        assertEquals(ImmutableMap.of("genre", "drama"), filter.filters.get().get(0).parameters.get());

        // Refinements nest BrowseNodes through children, three levels here: All holds Comedy,
        // which holds Satire.
        final BrowseNode all = page.refinements.get().get(0);
        assertEquals(ImmutableList.of("All", "everything"), ImmutableList.of(all.text, all.subtext.get()));
        assertEquals(LinkType.PLAYER, all.link.get().linkType);
        final BrowseNode comedy = all.children.get().get(0);
        assertEquals("Comedy", comedy.text);
        assertEquals("Satire", comedy.children.get().get(0).text);
    }

    @Test
    public void sections() throws Exception {
        final GetSectionsRequest request = parse(new GetSectionsRequest.Parser(MAPPER), """
                {"pageType": "home", "pageId": "p1", "version": "1", "pageSize": "5", "startIndex": "0",
                 "decorationScheme": "full", "sectionParams": {"region": "eu"}, "sectionTypes": ["top", "bottom"]}""");
        // sectionTypes is a plain list rather than an optional, and "top" and "bottom" map to enum
        // constants in their JSON order.
        assertEquals(ImmutableList.of(SectionType.TOP, SectionType.BOTTOM), request.sectionTypes);
        assertEquals(ImmutableMap.of("region", "eu"), request.sectionParams.get());
        // In this request pageId, pageSize, startIndex and decorationScheme are optional, unlike
        // in the landing page request.
        assertEquals(ImmutableList.of("home", "p1", "1", "5", "0", "full"), ImmutableList.of(request.pageType,
                request.pageId.get(), request.version, request.pageSize.get(), request.startIndex.get(), request.decorationScheme.get()));

        final GetSectionsResponse response = parse(new GetSectionsResponse.Parser(MAPPER), """
                {"sections": {"left": %s, "right": %s}}""".formatted(SECTION, SECTION));
        // The key order of the sections map follows the JSON: left, then right.
        assertEquals(ImmutableList.of(SectionType.LEFT, SectionType.RIGHT), response.sections.keySet().asList());
        // Both sections come from the same SECTION fixture, so either one gives initialPageSize
        // 10.
        assertEquals(10, response.sections.get(SectionType.RIGHT).initialPageSize);
    }

    @Test
    public void collections() throws Exception {
        // Every paging field of this request is a plain string rather than an optional.
        final GetCollectionsRequest request = parse(new GetCollectionsRequest.Parser(MAPPER), """
                {"version": "1", "decorationScheme": "full", "sectionType": "center", "startIndex": "0",
                 "pageSize": "20", "pageId": "p1", "pageType": "home"}""");
        assertEquals(SectionType.CENTER, request.sectionType);
        assertEquals(ImmutableList.of("1", "full", "0", "20", "p1", "home"), ImmutableList.of(request.version,
                request.decorationScheme, request.startIndex, request.pageSize, request.pageId, request.pageType));

        // One seed object is formatted into both seeded collections, so the two parsed seeds must
        // be equal.
        final String seed = """
                {"seedText": "Because you watched", "seedItems": [{"type": "titleCard", "version": 1, "titleId": "s1"}],
                 "seedActions": [%s]}""".formatted(NAVIGATE);
        // Eleven collections, one per type tested here, in a fixed order that the later casts by
        // index depend on.
        final List<Collection> collections = parse(new GetCollectionsResponse.Parser(MAPPER), """
                {"collections": {"collectionList": [
                  {"type": "grid", "version": 1, "text": "Grid", "subtext": "all", "debugAttributes": "dbg", "items": %s,
                   "collectionActionList": [%s], "itemTypeToActionMap": {"titleCard": [%s]}},
                  {"type": "gridPreview", "version": 1, "text": "Preview"},
                  {"type": "verticalList", "version": 1, "text": "List", "analytics": {"local": {"v": "l"}},
                   "actionConsequences": [{"updateOnEvent": "watchlist"}]},
                  {"type": "verticalGroup", "version": 1, "text": "Group",
                   "collections": {"collectionList": [{"type": "tile", "version": 1, "text": "Nested"}]}},
                  {"type": "carousel", "version": 1, "text": "Carousel"},
                  {"type": "heroCarousel", "version": 1, "text": "Hero"},
                  {"type": "seededCarousel", "version": 1, "text": "Seeded", "seed": %s},
                  {"type": "seededGridPreview", "version": 1, "text": "Seeded grid", "seed": %s},
                  {"type": "selectableTextLinks", "version": 1, "text": "Links", "selected": 2},
                  {"type": "tile", "version": 1, "text": "Tile"},
                  {"type": "continuousPlaybackQueue", "version": 1, "text": "Up next",
                   "autoplayConfig": {"autoplayEnabled": true, "showAutoplayCard": true, "numTitlesToAutoplay": 3,
                                      "autoplayCardText": "Next up", "autoplayCardPreferredImage": "series"},
                   "predecessorItems": {"itemList": [{"type": "titleCard", "version": 1, "titleId": "t0"}], "numItems": 1, "maxItems": 1}}
                ]}}""".formatted(ITEMS, NAVIGATE, NAVIGATE, seed, seed)).collections.collectionList;
        final List<String> texts = new java.util.ArrayList<>();
        // Every collection type shares version and an optional text, so this loop checks all
        // eleven before the type-specific checks.
        for (final Collection collection : collections) {
            assertEquals(1, collection.version);
            texts.add(collection.text.get());
        }
        assertEquals(ImmutableList.of("Grid", "Preview", "List", "Group", "Carousel", "Hero", "Seeded", "Seeded grid",
                "Links", "Tile", "Up next"), texts);

        final Grid grid = (Grid) collections.get(0);
        assertEquals(CollectionType.GRID, grid.type);
        assertEquals(ImmutableList.of("all", "dbg"), ImmutableList.of(grid.subtext.get(), grid.debugAttributes.get()));
        // The grid's items are the full ITEMS fixture, hence five entries.
        assertEquals(5, grid.items.get().itemList.size());
        assertEquals(LinkType.PLAYER, ((NavigationalAction) grid.collectionActionList.get().get(0)).linkType);
        // itemTypeToActionMap keys stay raw strings such as "titleCard", unlike section keys.
        assertEquals(ActionType.NAVIGATIONAL, grid.itemTypeToActionMap.get().get("titleCard").get(0).type);
        assertEquals(CollectionType.GRID_PREVIEW, ((GridPreview) collections.get(1)).type);
        final VerticalList verticalList = (VerticalList) collections.get(2);
        assertEquals(ImmutableMap.of("v", "l"), verticalList.analytics.get().local.get());
        assertEquals(EventType.WATCHLIST, verticalList.actionConsequences.get().get(0).updateOnEvent);
        // A vertical group nests a whole collections object, so the nested tile is reached through
        // collectionList.
        assertEquals("Nested", ((VerticalGroup) collections.get(3)).collections.collectionList.get(0).text.get());
        assertEquals(CollectionType.HERO_CAROUSEL, ((HeroCarousel) collections.get(5)).type);
        final Seed seeded = ((SeededCarousel) collections.get(6)).seed;
        assertEquals("Because you watched", seeded.seedText);
        assertEquals("s1", ((TitleCard) seeded.seedItems.get(0)).titleId);
        assertEquals(LinkType.PLAYER, ((NavigationalAction) seeded.seedActions.get().get(0)).linkType);
        // The seeded grid preview got the same seed text, so its Seed equals the carousel's.
        assertEquals(seeded, ((SeededGridPreview) collections.get(7)).seed);
        assertEquals(2, ((SelectableTextLinks) collections.get(8)).selected);
        assertEquals(CollectionType.TILE, ((Tile) collections.get(9)).type);

        final ContinuousPlaybackQueue queue = (ContinuousPlaybackQueue) collections.get(10);
        // The queue's autoplay settings are an AutoPlayConfig from the feature configs, embedded
        // in this discovery response.
        final AutoPlayConfig autoPlay = queue.autoplayConfig;
        // Mixing booleans, an int, a string and an enum in one list checks all five autoplay
        // fields in a single comparison; "series" maps to ImageType.SERIES.
        assertEquals(ImmutableList.of(true, true, 3, "Next up", ImageType.SERIES), ImmutableList.of(autoPlay.autoplayEnabled,
                autoPlay.showAutoplayCard, autoPlay.numTitlesToAutoplay, autoPlay.autoplayCardText.get(),
                autoPlay.autoplayCardPreferredImage.get()));
        // predecessorItems is a full Items object with its own counts, here holding one title
        // card.
        assertEquals("t0", ((TitleCard) queue.predecessorItems.get().itemList.get(0)).titleId);
    }

    @Test
    public void collectionsPreview() throws Exception {
        // campaignContentList is a plain list of strings, kept in order.
        final GetCollectionsPreviewRequest request = parse(new GetCollectionsPreviewRequest.Parser(MAPPER), """
                {"sectionType": "top", "version": "1", "decorationScheme": "full", "pageType": "home", "pageId": "p1",
                 "campaignContentList": ["c1", "c2"]}""");
        assertEquals(SectionType.TOP, request.sectionType);
        assertEquals(ImmutableList.of("c1", "c2"), request.campaignContentList);
        assertEquals(ImmutableList.of("1", "full", "home", "p1"),
                ImmutableList.of(request.version, request.decorationScheme, request.pageType, request.pageId));

        // The only collection is a gridPreview that carries the full ITEMS fixture.
        final GetCollectionsPreviewResponse response = parse(new GetCollectionsPreviewResponse.Parser(MAPPER), """
                {"collections": {"collectionList": [{"type": "gridPreview", "version": 1, "text": "Preview", "items": %s}]}}"""
                .formatted(ITEMS));
        final GridPreview preview = (GridPreview) response.collections.collectionList.get(0);
        assertEquals("Preview", preview.text.get());
        assertEquals(5, preview.items.get().itemList.size());
    }

    @Test
    public void items() throws Exception {
        final GetItemsRequest request = parse(new GetItemsRequest.Parser(MAPPER), """
                {"pageId": "p1", "pageType": "home", "decorationScheme": "full", "version": "1", "sectionType": "center",
                 "pageSize": "10", "startIndex": "30", "sort": "az", "filter": "kids"}""");
        assertEquals(SectionType.CENTER, request.sectionType);
        assertEquals(ImmutableList.of("p1", "home", "full", "1", "10", "30", "az", "kids"), ImmutableList.of(request.pageId,
                request.pageType, request.decorationScheme, request.version, request.pageSize.get(),
                request.startIndex.get(), request.sort.get(), request.filter.get()));

        // The ITEMS fixture is wrapped in an "items" field by plain concatenation rather than
        // formatted().
        final Items items = parse(new GetItemsResponse.Parser(MAPPER), "{\"items\": " + ITEMS + "}").items;
        // The values 5, 50 and 2 are the numItems, maxItems and startIndex values in ITEMS.
        assertEquals(ImmutableList.of(5, 50, 2), ImmutableList.of(items.numItems, items.maxItems, items.startIndex));
        final List<Class<?>> types = new java.util.ArrayList<>();
        for (final Item item : items.itemList) {
            types.add(item.getClass());
        }
        // Exact runtime classes are compared, so a parser that returned any other subtype for an
        // item fails.
        assertEquals(ImmutableList.of(TitleCard.class, Person.class, TextLink.class, ImageLink.class, PlaceHolder.class), types);
        // ITEMS holds one remove action, so the list is present and not empty.
        assertFalse(items.itemActionList.get().isEmpty());
    }

    /**
     * Every CACHE copy must give version 1, a 300 second max age and two refresh events. The first
     * is a watchlist event with qualifiers q1 and q2, and the second is a playback event.
     */
    private static void assertCache(final CacheControlPolicy cache) {
        assertEquals(1, cache.version);
        assertEquals(300, cache.maxAgeSeconds);
        final CacheRefreshEvent first = cache.refreshEvents.get().get(0);
        assertEquals(EventType.WATCHLIST, first.type.get());
        assertEquals(ImmutableList.of("q1", "q2"), first.qualifiers.get());
        assertEquals(EventType.PLAYBACK, cache.refreshEvents.get().get(1).type.get());
    }
}
