package com.zalrebex.zangj.smiley;

import android.view.View;
import android.widget.TextView;

/**
 * Sets up the dialer's keys: each key carries its code as its tag, which the click listener reads.
 */
public class KeypadUtils {

    public static void setupKeypadButton(View root, int id, String digit, String letters, int tag, View.OnClickListener listener) {
        View button = setupButton(root, id, tag, listener);
        if (button instanceof TextView) {
            ((TextView) button).setText(letters.isEmpty() ? digit : digit + "\n" + letters);
        }
    }

    public static View setupButton(View root, int id, int tag, View.OnClickListener listener) {
        View button = root.findViewById(id);
        button.setTag(tag);
        button.setOnClickListener(listener);
        return button;
    }
}
