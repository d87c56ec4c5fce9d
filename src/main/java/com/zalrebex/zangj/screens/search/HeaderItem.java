/*
 * Row item for the header of the chat list. It holds the two click listeners that its buttons will
 * use, and reports the HEADER type so the list can tell this row apart from other TypedObject
 * rows.
 */
package com.zalrebex.zangj.screens.search;

import android.view.View;

import com.zalrebex.zangj.core.contacts.TypedObject;
import com.zalrebex.zangj.core.enums.ObjectType;

/**
 * The header row of the chat list: its two buttons' click listeners.
 */
public class HeaderItem implements TypedObject {
    private final View.OnClickListener firstClickListener;
    private final View.OnClickListener secondClickListener;

    public HeaderItem(View.OnClickListener firstClickListener, View.OnClickListener secondClickListener) {
        this.firstClickListener = firstClickListener;
        this.secondClickListener = secondClickListener;
    }

    @Override
    public ObjectType getType() {
        // The type is fixed, so the list can pick the header layout from this alone.
        return ObjectType.HEADER;
    }

    public View.OnClickListener getFirstClickListener() {
        return firstClickListener;
    }

    public View.OnClickListener getSecondClickListener() {
        return secondClickListener;
    }
}
