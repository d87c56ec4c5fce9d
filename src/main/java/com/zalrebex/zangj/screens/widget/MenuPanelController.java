package com.zalrebex.zangj.screens.widget;

import android.view.View;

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
    private final List<String> selectedIds = new ArrayList<>();
    private StickersPagerAdapter client;

    public MenuPanelController(View menuPanel, HomeActivity host) {
        this.host = host;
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
        if (selectedIds.isEmpty()) {
            return;
        }
        selectedIds.clear();
        if (client != null) {
            client.onDataChanged();
        }
    }
}
