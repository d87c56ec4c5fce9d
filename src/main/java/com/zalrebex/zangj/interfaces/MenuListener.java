package com.zalrebex.zangj.interfaces;

import java.util.List;

/**
 * The selection of conversations by id, shared by the list that shows them and the menu panel
 * that acts on them.
 */
public interface MenuListener {
    void register(StickersPagerAdapter client);

    List<String> getSelectedIds();

    boolean isSelectionMode();

    /**
     * Selects the id, or unselects it when it was selected. Returns whether it is selected now.
     */
    boolean toggleSelection(String id);

    boolean isSelected(String id);
}
