package com.amazon.atv.discovery;

import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.amazon.org.codehaus.jackson.map.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Represents the different kinds of collections that can be included in {@link com.amazon.atv.discovery.Page}s
 */
public class Collection {
    
    /**
     * The version of this collection
     */
    public final int version;
    /**
     * Information used by logging - this is different from the item analytics in that this provides
     * analytics for the entire collection
     */
    @Nonnull
    public final Optional<Analytics> analytics;
    /**
     * Additional fine print explaining or supplementing the metadata in the collection
     */
    @Nonnull
    public final Optional<String> subtext;
    /**
     * The default actions of the collection
     */
    @Nonnull
    public final Optional<ImmutableList<Action>> collectionActionList;
    /**
     * The debug attributes to be passed to the client
     */
    @Nonnull
    public final Optional<String> debugAttributes;
    /**
     * The items of the collection
     */
    @Nonnull
    public final Optional<Items> items;
    /**
     * Maps from item type to the action list
     */
    @Nonnull
    public final Optional<ImmutableMap<String, ImmutableList<Action>>> itemTypeToActionMap;
    /**
     * Defines a list of {@link com.amazon.atv.discovery.ActionConsequence}s that are possible results of executing
     * the items in this list
     */
    @Nonnull
    public final Optional<ImmutableList<ActionConsequence>> actionConsequences;
    /**
     * Enum describing the type of collection
     */
    @Nonnull
    public final CollectionType type;
    /**
     * The text of the collection
     */
    @Nonnull
    public final Optional<String> text;
    
    /**
     * Protected so subclasses can build on it. type is required and throws NullPointerException
     * when null. Other null builder fields become absent Optionals, and version is copied as is, 0
     * if never set.
     */
    protected Collection(@Nonnull final Builder builder) {
        version = builder.version;
        analytics = Optional.fromNullable(builder.analytics);
        subtext = Optional.fromNullable(builder.subtext);
        collectionActionList = Optional.fromNullable(builder.collectionActionList);
        debugAttributes = Optional.fromNullable(builder.debugAttributes);
        items = Optional.fromNullable(builder.items);
        itemTypeToActionMap = Optional.fromNullable(builder.itemTypeToActionMap);
        actionConsequences = Optional.fromNullable(builder.actionConsequences);
        type = Preconditions.checkNotNull(builder.type, "Unexpected null field: type");
        text = Optional.fromNullable(builder.text);
    }
    
    @Override
    public boolean equals(final Object object) {
        // Compares every field, including the primitive version, which is boxed for Objects.equal.
        // Optionals compare by contents.
        return (object == this) || ((object instanceof Collection) 
            && Objects.equal(version, 
            ((Collection) object).version) 
            && Objects.equal(analytics, 
            ((Collection) object).analytics) 
            && Objects.equal(subtext, 
            ((Collection) object).subtext) 
            && Objects.equal(collectionActionList, 
            ((Collection) object).collectionActionList) 
            && Objects.equal(debugAttributes, 
            ((Collection) object).debugAttributes) 
            && Objects.equal(items, 
            ((Collection) object).items) 
            && Objects.equal(itemTypeToActionMap, 
            ((Collection) object).itemTypeToActionMap) 
            && Objects.equal(actionConsequences, 
            ((Collection) object).actionConsequences) 
            && Objects.equal(type, 
            ((Collection) object).type) 
            && Objects.equal(text, 
            ((Collection) object).text));
    }
    
    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal collections hash alike.
        return Objects.hashCode(version, analytics, subtext, collectionActionList, debugAttributes, items, 
            itemTypeToActionMap, actionConsequences, type, text);
    }
    
    @Override
    public String toString() {
        return Objects.toStringHelper(this)
            .add("version", version)
            .add("analytics", analytics)
            .add("subtext", subtext)
            .add("collectionActionList", collectionActionList)
            .add("debugAttributes", debugAttributes)
            .add("items", items)
            .add("itemTypeToActionMap", itemTypeToActionMap)
            .add("actionConsequences", actionConsequences)
            .add("type", type)
            .add("text", text)
            .toString();
    }
    
    /**
     * Builder that builds {@link Collection} objects
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        /**
         * Stays null when the JSON never sets it, and the parsers then reject the collection.
         */
        public Integer version;
        public Analytics analytics;
        public String subtext;
        public ImmutableList<Action> collectionActionList;
        public String debugAttributes;
        public Items items;
        public ImmutableMap<String, ImmutableList<Action>> itemTypeToActionMap;
        public ImmutableList<ActionConsequence> actionConsequences;
        /**
         * Required: build() throws NullPointerException while this is null.
         */
        public CollectionType type;
        public String text;
        
        public Collection build() {
            return new Collection(this);
        }
    }
    
    /**
     * Parser that parses JSON into {@link Collection} objects
     */
    @ThreadSafe
    public static class Parser extends PolymorphicJsonParser<Collection> {
        /**
         * Main Constructor
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            // The map function supplied here picks which concrete parser handles each JSON object.
            // This class adds no parsing of its own.
            super(objectMapper, ParserConstants.COLLECTION_TYPE_PARSER_MAP_FUNCTION);
        }
    }
}
