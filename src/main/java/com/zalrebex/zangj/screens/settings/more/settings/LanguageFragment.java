/*
 * Builds one list row per language from buildLanguageList, with each entry's name as the label and
 * its enabled flag as the check mark. Rows and entries share positions, so a tap indexes the same
 * list: it records in the preferences that the language was changed and then calls changeLanguage
 * with that entry's email value.
 */
package com.zalrebex.zangj.screens.settings.more.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalrebex.zangj.adapter.AlertStringListAdapter;
import com.zalrebex.zangj.core.contacts.FeatureFlags;
import com.zalrebex.zangj.model.ContactDetails;
import com.zalrebex.zangj.model.LabeledFlag;
import com.zalrebex.zangj.screens.BaseScreenFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's languages by their own names, the chosen one checked; a tap switches to it.
 */
public class LanguageFragment extends BaseScreenFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final List<ContactDetails> languages = buildLanguageList();
        List<LabeledFlag> labels = new ArrayList<>();
        for (ContactDetails language : languages) {
            labels.add(new LabeledFlag(language.getName(), language.isEnabled()));
        }
        ListView list = new ListView(getContext());
        list.setAdapter(new AlertStringListAdapter(labels, getContext()));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Set before changeLanguage, so the flag is already stored when the switch runs.
                getPreferences().setBoolean(FeatureFlags.IS_LANGUAGE_CHANGE, true, true);
                changeLanguage(languages.get(position).getEmail());
            }
        });
        return list;
    }
}
