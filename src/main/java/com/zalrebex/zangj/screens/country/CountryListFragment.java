/*
 * Lists the countries from CountryCodes as "name +code" rows. A tapped row becomes a Country built
 * from the same entry, which is returned as the activity's result before the activity finishes.
 */
package com.zalrebex.zangj.screens.country;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalrebex.zangj.core.model.country.Country;
import com.zalrebex.zangj.smiley.CountryCodes;

import java.util.ArrayList;
import java.util.List;

/**
 * The country picker: countries by name with their calling code; the picked one goes back to the
 * caller as "com.zalrebex.zangj.active_country_new".
 */
public class CountryListFragment extends ListFragment {

    private List<CountryCodes.CountryEntry> countries;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The entries are kept because onListItemClick maps a position back through this list.
        // Rows are built in the same order, so positions match. For example, an entry with code 44
        // shows its name followed by " +44".
        countries = CountryCodes.getInstance().getCountries();
        List<String> rows = new ArrayList<String>();
        for (CountryCodes.CountryEntry entry : countries) {
            rows.add(entry.countryName + " +" + entry.code);
        }
        setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, rows));
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        CountryCodes.CountryEntry entry = countries.get(position);
        Country country = new Country();
        country.setCountryName(entry.countryName);
        country.setCallingCode(entry.code);
        // RESULT_OK with the country as the extra reaches the caller once the activity finishes.
        getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("com.zalrebex.zangj.active_country_new", country));
        getActivity().finish();
    }
}
