/*
 * Builds a form of a country spinner, a phone-number field and a done button, and stores the
 * entered roaming number on the server. The spinner's names follow the order of CountryCodes'
 * list, so the selected position indexes that list directly to get the ISO code. save sends the
 * request on the shared executor and, on the UI thread, either finishes the hosting activity with
 * RESULT_OK, which makes the roaming list reload, or shows a server error and keeps the form open.
 */
package com.zalrebex.zangj.screens.settings.roaming;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.ZangiApplication;
import com.zalrebex.zangj.core.contacts.ContactUtils;
import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.core.manager.impl.ZangiHttpClient;
import com.zalrebex.zangj.core.model.http.ServiceResult;
import com.zalrebex.zangj.core.model.http.ZangiRoamingNumber;
import com.zalrebex.zangj.screens.BaseScreenFragment;
import com.zalrebex.zangj.smiley.CountryCodes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Adds a roaming number: the country that it is for (the user's own at first) and the number. The
 * screen closes with RESULT_OK once the server has stored it.
 */
public class AddRoamingNumberFragment extends BaseScreenFragment {
    private static final String TAG = AddRoamingNumberFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final List<CountryCodes.CountryEntry> countries = CountryCodes.getInstance().getCountries();
        List<String> names = new ArrayList<>();
        // Index of the user's region in names; it stays 0, the first country, when no entry
        // matches.
        int own = 0;
        for (CountryCodes.CountryEntry entry : countries) {
            if (entry.iso.equalsIgnoreCase(ContactUtils.getRegionCode())) {
                // names.size() before the add below is this entry's index, 5 for the sixth entry;
                // a later match would overwrite an earlier one.
                own = names.size();
            }
            // Label is the name, a space, a plus and the dialing code, as in France +33.
            names.add(entry.countryName + " +" + entry.code);
        }
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        final Spinner country = new Spinner(getActivity());
        country.setId(R.id.country_name);
        country.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, names));
        country.setSelection(own);
        final EditText number = new EditText(getActivity());
        number.setId(R.id.number);
        // The phone input type brings up the dial-pad keyboard.
        number.setInputType(InputType.TYPE_CLASS_PHONE);
        Button done = new Button(getActivity());
        done.setId(android.R.id.button1);
        done.setText(R.string.done_btn);
        done.setOnClickListener(v -> {
            ZangiRoamingNumber roamingNumber = new ZangiRoamingNumber();
            // Stored as the ISO code, the form CallForwardingFragment later turns back into a
            // country name.
            roamingNumber.setCountry(countries.get(country.getSelectedItemPosition()).iso);
            roamingNumber.setNumber(number.getText().toString());
            save(roamingNumber);
        });
        layout.addView(country);
        layout.addView(number);
        layout.addView(done);
        return layout;
    }

    private void save(final ZangiRoamingNumber roamingNumber) {
        // Taken before the task starts, so the UI callback works on this activity.
        final Activity activity = getActivity();
        ZangiApplication.getMainExecutorService().execute(() -> {
            ServiceResult<String> result = null;
            try {
                // Only IOException is caught; on failure the result stays null and the error
                // shows.
                result = ZangiHttpClient.getInstance().editRoamingNumber(roamingNumber, false);
            } catch (IOException e) {
                Logger.warning(TAG, "roaming number not stored", e);
            }
            // A null result and a result that isn't ok both count as failure.
            final boolean ok = result != null && result.isOk();
            activity.runOnUiThread(() -> {
                if (ok) {
                    activity.setResult(Activity.RESULT_OK);
                    // RESULT_OK is set before finish, so the starting screen receives it and
                    // reloads.
                    activity.finish();
                } else {
                    showErrorMessage(R.string.not_connected_server_error);
                }
            });
        });
    }
}
