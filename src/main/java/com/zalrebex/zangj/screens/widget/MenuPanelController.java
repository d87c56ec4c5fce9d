/*
 * Tracks which conversations are selected on the home screen and switches the host between its
 * toolbar and its menu panel as that set fills and empties. Adding an id shows the menu, and
 * removing the last one shows the toolbar again. The panel's mute and more actions end the
 * selection, then hand the chosen conversations or menu item to the adapter given to register,
 * which must come before either button is pressed.
 */
package com.zalrebex.zangj.screens.widget;

import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.core.model.sms.Conversation;
import com.zalrebex.zangj.interfaces.MenuListener;
import com.zalrebex.zangj.interfaces.StickersPagerAdapter;
import com.zalrebex.zangj.screens.HomeActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen's selection of conversations: while ids are selected the host shows its menu
 * panel in place of the toolbar, and the registered list redraws when the selection is cleared.
 */
public class MenuPanelController implements MenuListener {
    private final HomeActivity host;
    /**
     * Keeps insertion order without duplicates, because toggleSelection removes an id before it
     * adds it; getSelectedIds hands out a copy, so callers can't change this list.
     */
    private final List<String> selectedIds = new ArrayList<>();
    private StickersPagerAdapter client;

    /**
     * Fills the host's panel: mute for the selected conversations, and the list's more items
     * (settings, delete all) in a popup. The panel shows only while a selection lasts.
     */
    public MenuPanelController(View menuPanel, HomeActivity host) {
        this.host = host;
        LayoutInflater.from(host).inflate(R.layout.home_menu_panel, (ViewGroup) menuPanel, true);
        menuPanel.setVisibility(View.GONE);
        menuPanel.findViewById(R.id.mute_button).setOnClickListener(v -> {
            List<Conversation> selected = new ArrayList<>();
            for (Object item : client.getCurrentItems()) {
                // Only conversations in the adapter's current items whose id, as a string, is
                // selected are muted; selected ids missing from that list are dropped.
                if (item instanceof Conversation && isSelected(String.valueOf(((Conversation) item).getConversationId()))) {
                    selected.add((Conversation) item);
                }
            }
            // The selection is cleared, and the adapter redrawn, before the adapter hears of the
            // mute, so that redraw sees no selected rows.
            closeSelection();
            client.onMuteList(selected);
        });
        menuPanel.findViewById(R.id.more_button).setOnClickListener(v -> {
            PopupMenu more = new PopupMenu(host, v);
            more.getMenu().add(0, R.id.settings_button_more, 0, R.string.action_settings);
            more.getMenu().add(0, R.id.delete_history_list_more, 0, R.string.delete_all);
            more.setOnMenuItemClickListener(item -> {
                closeSelection();
                client.onMoreMenuItem(item);
                return true;
            });
            more.show();
        });
    }

    private void closeSelection() {
        clearSelection();
        host.setVisibilityToolbar();
    }

    @Override
    public void register(StickersPagerAdapter client) {
        this.client = client;
    }

    @Override
    public List<String> getSelectedIds() {
        return new ArrayList<>(selectedIds);
    }

    @Override
    public boolean isSelectionMode() {
        return !selectedIds.isEmpty();
    }

    @Override
    public boolean toggleSelection(String id) {
        // remove returns true when the id was present, so selected is true only for a new id:
        // toggling "a" twice adds it, then removes it.
        boolean selected = !selectedIds.remove(id);
        if (selected) {
            selectedIds.add(id);
            host.setVisibilityMenu();
        } else if (selectedIds.isEmpty()) {
            host.setVisibilityToolbar();
        }
        return selected;
    }

    @Override
    public boolean isSelected(String id) {
        return selectedIds.contains(id);
    }

    public boolean hasSelection() {
        return isSelectionMode();
    }

    public void clearSelection() {
        // Returning on an empty set skips a needless redraw of the adapter.
        if (selectedIds.isEmpty()) {
            return;
        }
        selectedIds.clear();
        if (client != null) {
            client.onDataChanged();
        }
    }
}
