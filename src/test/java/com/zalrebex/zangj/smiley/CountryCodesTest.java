/*
 * Checks country-code lookups in two ways: through the add-contact screen, built from an intent
 * carrying a full number, which must fill its code and country fields; and directly on the
 * CountryCodes singleton, including what it answers for unknown input.
 */
package com.zalrebex.zangj.smiley;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import com.zalrebex.zangj.AddContact;
import com.zalrebex.zangj.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** K5: country codes read off the asset, as the add-contact form uses them. */
@RunWith(RobolectricTestRunner.class)
public class CountryCodesTest {

    @Test
    public void addContactShowsTheNumbersCallingCodeAndCountry() {
        // The number arrives under this extra key, and for "+37491123456" the form is expected to
        // show "374" and "Armenia".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddContact.class).putExtra("ADD_CONTACT_NUMBER_EXTRA", "+37491123456");
        AddContact add = Robolectric.buildActivity(AddContact.class, intent).setup().get();
        assertEquals("374", ((EditText) add.findViewById(R.id.country_code)).getText().toString());
        assertEquals("Armenia", ((EditText) add.findViewById(R.id.country_name)).getText().toString());
    }

    /** Countries sharing a calling code: the first by name; an unknown code gives "". */
    @Test
    public void countryByCallingCode() {
        // Code "1" is shared by several countries, and the lookup returns the alphabetically first
        // one.
        assertEquals("American Samoa", CountryCodes.getInstance().getCountryNameByCode("1"));
        assertEquals("", CountryCodes.getInstance().getCountryNameByCode("999"));
        // Unrecognised input to getCallingCode gives "-1", unlike getCountryNameByCode, which
        // gives "" for an unknown code.
        assertEquals("-1", CountryCodes.getInstance().getCallingCode("abc"));
    }
}
