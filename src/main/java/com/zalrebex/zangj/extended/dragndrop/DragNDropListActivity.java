/*
 * Lists the name of every sub-folder found under the sticker service's local path, one plain row
 * each, in the order listFiles returns them; plain files are skipped.
 */
package com.zalrebex.zangj.extended.dragndrop;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalrebex.zangj.screens.sms.AppModeNotifierActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The sticker packages on the device: the folders, named by package id, that their downloads
 * fill in the stickers folder.
 */
public class DragNDropListActivity extends AppModeNotifierActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> packages = new ArrayList<>();
        File[] folders = new File(getZangiStickerService().getLocalPath("")).listFiles();
        // listFiles returns null when the path is not a directory or cannot be read, and the list
        // then shows no rows.
        if (folders != null) {
            for (File folder : folders) {
                if (folder.isDirectory()) {
                    packages.add(folder.getName());
                }
            }
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, packages));
        setContentView(list);
    }
}
