/*
 * Lets the user pick a place as two typed coordinates, starting from the device's last known GPS
 * fix when there is one. Send parses both fields and finishes with RESULT_OK, returning them as
 * the latitude and longitude extras; if either field does not parse, the screen stays open with
 * focus on the latitude field. Closing the screen without sending leaves the result unset.
 */
package com.zalrebex.zangj.screens.sms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.core.contacts.FeatureFlags;

/**
 * Stand-in for the map location picker (no map provider here): the device's last known location,
 * editable as latitude and longitude, is returned as the picked place.
 */
public class MapLocationPicker extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Location last = null;
        try {
            LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Only the GPS provider is read; with no recent fix, the result is null and the fields
            // start empty.
            last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException e) {
            // No location permission: the fields start empty.
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The conditional yields a boxed Double, so a missing location reaches coordinateField as
        // null.
        final EditText latitude = coordinateField(layout, last != null ? last.getLatitude() : null);
        final EditText longitude = coordinateField(layout, last != null ? last.getLongitude() : null);
        Button send = new Button(this);
        send.setId(R.id.send_button);
        send.setText(R.string.send_message);
        send.setOnClickListener(v -> {
            try {
                Intent result = new Intent();
                result.putExtra(FeatureFlags.LOCATION_LATITUDE, Double.parseDouble(latitude.getText().toString()));
                result.putExtra(FeatureFlags.LOCATION_LONGITUDE, Double.parseDouble(longitude.getText().toString()));
                setResult(RESULT_OK, result);
                finish();
            } catch (NumberFormatException e) {
                // An empty or malformed field only moves the focus; no result is set, so the
                // caller receives nothing until both fields parse.
                latitude.requestFocus();
            }
        });
        layout.addView(send);
        setContentView(layout);
    }

    private EditText coordinateField(LinearLayout layout, Double value) {
        EditText field = new EditText(this);
        // Signed and decimal flags allow negative values such as -33.9 for southern or western
        // places.
        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        if (value != null) {
            field.setText(String.valueOf(value));
        }
        layout.addView(field);
        return field;
    }
}
