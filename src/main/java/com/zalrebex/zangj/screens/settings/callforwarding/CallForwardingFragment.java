/*
 * Shows the account's roaming numbers from the server in a single-choice list sorted by country
 * name, with a button above it that opens the add screen for a result. Every server change goes
 * through refresh, which runs the change and then the list request on the shared executor, and
 * rebuilds both the numbers list and the adapter's rows on the UI thread. Both lists are kept in
 * the same order, so one list position indexes both, and the check marks are set from each
 * number's active flag.
 */
package com.zalrebex.zangj.screens.settings.callforwarding;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.ZangiApplication;
import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.core.manager.impl.ZangiHttpClient;
import com.zalrebex.zangj.core.model.http.ServiceResult;
import com.zalrebex.zangj.core.model.http.ZangiRoamingNumber;
import com.zalrebex.zangj.screens.BaseFragmentActivity;
import com.zalrebex.zangj.screens.BaseScreenFragment;
import com.zalrebex.zangj.screens.settings.roaming.AddRoamingNumberFragment;
import com.zalrebex.zangj.smiley.DialogHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * The account's roaming numbers (title my_free_Roamings) by country, the active one checked, as
 * the server keeps them. The add button opens AddRoamingNumberFragment; a tap on a number offers to
 * make it the active one or to delete it.
 */
public class CallForwardingFragment extends BaseScreenFragment {
    private static final String TAG = CallForwardingFragment.class.getSimpleName();
    /**
     * Request code of the add screen; onActivityResult reloads only for this code together with
     * RESULT_OK, which the add screen sets once the server stores the number.
     */
    private static final int ADD_NUMBER_REQUEST_CODE = 1;

    /**
     * Numbers as last read from the server, sorted by country name in the same order as the
     * adapter's rows.
     */
    private final List<ZangiRoamingNumber> numbers = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private ListView list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        Button add = new Button(getActivity());
        add.setId(android.R.id.button1);
        add.setText(R.string.add_new_number_roaming);
        add.setOnClickListener(v -> startFragmentForResult(AddRoamingNumberFragment.class, BaseFragmentActivity.class, new Intent(), ADD_NUMBER_REQUEST_CODE));
        list = new ListView(getActivity());
        list.setId(android.R.id.list);
        // Single choice lets setItemChecked mark one active number as a radio-style row.
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            // The country code is read before the dialog opens, so the chosen action targets this
            // entry's country even if the list is rebuilt while the dialog is up.
            final String country = numbers.get(position).getCountry();
            // The single-choice list has already checked the tapped row; this puts the marks back
            // on the numbers the server reports as active.
            showActive();
            DialogHelper.createBuilder(getActivity())
                    .setItems(new String[]{getString(R.string.roaming_set_active), getString(R.string.delete)}, (dialog, which) -> {
                        // Item 0 makes the number active and item 1 deletes it; in both cases
                        // refresh reads the list again only if the server accepts the change.
                        if (which == 0) {
                            refresh(() -> ZangiHttpClient.getInstance().setRoamingActive(country, false));
                        } else {
                            refresh(() -> ZangiHttpClient.getInstance().deleteRoamingNumber(country, false));
                        }
                    })
                    .show();
        });
        layout.addView(add);
        layout.addView(list);
        // First load with no change, which only reads the list from the server.
        refresh(null);
        return layout;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ADD_NUMBER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            refresh(null);
        }
    }

    /** Makes the change on the server, when one is given, then lists the numbers as it has them. */
    private void refresh(final Callable<ServiceResult<String>> change) {
        // Taken on the UI thread before the task starts, so the result is posted back to this
        // activity.
        final Activity activity = getActivity();
        ZangiApplication.getMainExecutorService().execute(() -> {
            ServiceResult<Set<ZangiRoamingNumber>> result = null;
            try {
                // Any exception from the change or from the list request ends up in the catch
                // below and leaves result null.
                ServiceResult<String> changed = change == null ? null : change.call();
                // && binds tighter than ||, so the list is read when there was no change, or when
                // the change came back ok; a rejected change skips the read, result stays null and
                // the error shows.
                if (change == null || changed != null && changed.isOk()) {
                    result = ZangiHttpClient.getInstance().getRoamingList(false);
                }
            } catch (Exception e) {
                Logger.warning(TAG, "roaming numbers", e);
            }
            final ServiceResult<Set<ZangiRoamingNumber>> answer = result;
            activity.runOnUiThread(() -> {
                // On any failure the error message shows and the previous numbers and rows are
                // left as they were.
                if (answer == null || !answer.isOk() || answer.getBody() == null) {
                    showErrorMessage(R.string.not_connected_server_error);
                    return;
                }
                numbers.clear();
                numbers.addAll(answer.getBody());
                // Sorted by the display name in the device's default locale, the same text the
                // rows show, so rows read alphabetically to the user.
                Collections.sort(numbers, (a, b) -> countryName(a).compareTo(countryName(b)));
                adapter.clear();
                for (ZangiRoamingNumber number : numbers) {
                    // Row text is the country name, three spaces, then the number, at the same
                    // index as its entry in numbers.
                    adapter.add(countryName(number) + "   " + number.getNumber());
                }
                showActive();
            });
        });
    }

    private static String countryName(ZangiRoamingNumber number) {
        // Only the country part of the Locale is set; for example a code of FR gives France when
        // the default locale is English.
        return new Locale("", number.getCountry()).getDisplayCountry();
    }

    /** Checks the active number (a tap checks the tapped row until the server says otherwise). */
    private void showActive() {
        // Clearing first drops the check the list set on tap; in single-choice mode checking a row
        // unchecks the others, so if several numbers were active only the last in sort order stays
        // checked.
        list.clearChoices();
        for (int i = 0; i < numbers.size(); i++) {
            list.setItemChecked(i, numbers.get(i).isActive());
        }
    }
}
