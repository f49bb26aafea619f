/*
 * Shared ParserMapFunction instances that pick the concrete parser for polymorphic items, actions,
 * collections and filters. The first three are built from addMatch rules keyed on a node's "type"
 * and "version" fields. For example, an item with type "titleCard" and version "1" goes to
 * TitleCard.Parser. The filter function returns one lazily created MultiFilter parser whatever the
 * node contains.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.FactoryUtils;
import com.amazon.avod.util.json.JacksonJsonParser;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.ParserMapFunction;
import com.amazon.org.codehaus.jackson.JsonNode;
import com.amazon.org.codehaus.jackson.map.ObjectMapper;

import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

public class ParserConstants {
    /**
     * Every rule here pairs a type string with version "1". An item node with version "2"
     * therefore matches none of these entries.
     */
    public static final ParserMapFunction<Item> ITEM_TYPE_PARSER_MAP_FUNCTION = ParserMapFunction.Builder.newBuilder().addMatch(TitleCard.Parser.class, "type", "titleCard", "version", "1").addMatch(Person.Parser.class, "type", "person", "version", "1").addMatch(TextLink.Parser.class, "type", "textLink", "version", "1").addMatch(ImageLink.Parser.class, "type", "imageLink", "version", "1").addMatch(PlaceHolder.Parser.class, "type", "placeHolder", "version", "1").build();
    /**
     * The "remove" type is handled by ChangeAction.Parser, not by a parser named after remove.
     */
    public static final ParserMapFunction<Action> ACTION_TYPE_PARSER_MAP_FUNCTION = ParserMapFunction.Builder.newBuilder().addMatch(NavigationalAction.Parser.class, "type", "navigational", "version", "1").addMatch(ChangeAction.Parser.class, "type", "remove", "version", "1").build();
    /**
     * Eleven collection layouts, each selected by its own type string together with version "1".
     */
    public static final ParserMapFunction<Collection> COLLECTION_TYPE_PARSER_MAP_FUNCTION = ParserMapFunction.Builder.newBuilder().addMatch(Grid.Parser.class, "type", "grid", "version", "1").addMatch(GridPreview.Parser.class, "type", "gridPreview", "version", "1").addMatch(VerticalList.Parser.class, "type", "verticalList", "version", "1").addMatch(Carousel.Parser.class, "type", "carousel", "version", "1").addMatch(HeroCarousel.Parser.class, "type", "heroCarousel", "version", "1").addMatch(SeededCarousel.Parser.class, "type", "seededCarousel", "version", "1").addMatch(SeededGridPreview.Parser.class, "type", "seededGridPreview", "version", "1").addMatch(VerticalGroup.Parser.class, "type", "verticalGroup", "version", "1").addMatch(SelectableTextLinks.Parser.class, "type", "selectableTextLinks", "version", "1").addMatch(Tile.Parser.class, "type", "tile", "version", "1").addMatch(ContinuousPlaybackQueue.Parser.class, "type", "continuousPlaybackQueue", "version", "1").build();
    /**
     * The node is never inspected. The parser is built on the first call with that call's mapper
     * and then reused, so mappers passed on later calls are ignored.
     */
    public static final ParserMapFunction<Filter> FILTER_TYPE_PARSER_MAP_FUNCTION = new ParserMapFunction<Filter>() {
        private final AtomicReference<JacksonJsonParser<? extends Filter>> mMultiFilterParser = FactoryUtils.newAtomicReference();

        @Nonnull
        public JacksonJsonParser<? extends Filter> apply(@Nonnull ObjectMapper mapper, @Nonnull JsonNode node) throws JsonContractException {
            // Check-then-compareAndSet. If two threads both see null, each creates a parser but
            // only one is stored, and get() returns that stored instance to both.
            if (this.mMultiFilterParser.get() == null) {
                this.mMultiFilterParser.compareAndSet(null, new MultiFilter.Parser(mapper));
            }
            return this.mMultiFilterParser.get();
        }
    };
}
