package com.zalrebex.zangj.core.enums;

/**
 * The kind of an item in the search results; getValue() is the item's view type in
 * SearchResultsAdapter (TYPE_CONVERSATION, TYPE_CONTACT, TYPE_MESSAGE, TYPE_HEADER).
 */
public enum ObjectType {
    CHAT_CONTACTS(1),
    ZANGI_CONTACT(4),
    ZANGI_MESSAGE(6),
    HEADER(7);

    private final int value;

    ObjectType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
