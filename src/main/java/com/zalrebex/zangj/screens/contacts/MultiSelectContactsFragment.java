/*
 * Shows a checkable list of phone numbers and applies one action to the checked ones: block them,
 * update favorites, send them as contacts to the current conversation, or invite them by SMS. The
 * ContactListType read from the activity intent decides which numbers are loaded, the button label
 * and the action. loadContacts fills contactItems, favoriteNumbers and selectedCount on a
 * background executor, and each search keystroke calls it again. Row clicks flip the selection
 * flags in contactItems, and the button's task reads those flags off the main thread, then
 * navigates back when it returns true.
 */
package com.zalrebex.zangj.screens.contacts;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.ZangiApplication;
import com.zalrebex.zangj.ZangiEngine;
import com.zalrebex.zangj.adapter.MultiSelectListAdapter;
import com.zalrebex.zangj.enums.ContactListType;
import com.zalrebex.zangj.core.contacts.ContactUtils;
import com.zalrebex.zangj.core.contacts.FeatureFlags;
import com.zalrebex.zangj.core.enums.ContactFilter;
import com.zalrebex.zangj.core.model.contact.ZangiNumber;
import com.zalrebex.zangj.model.NumberSelection;
import com.zalrebex.zangj.screens.BaseScreenFragment;
import com.zalrebex.zangj.screens.ScreenHolder;
import com.zalrebex.zangj.screens.SendSmsActivity;
import com.zalrebex.zangj.smiley.DialogHelper;
import com.zalrebex.zangj.smiley.SmsSender;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The SMS send callback is implemented as an empty method, so send events change nothing here.
 */
public class MultiSelectContactsFragment extends BaseScreenFragment implements SmsSender.SmsSendListener {

    private final static String TAG = MultiSelectContactsFragment.class.getCanonicalName();
    private ListView contactsListView;
    /**
     * Holds the most recent button task so a new click can cancel the previous one.
     */
    AsyncTask pendingActionTask;
    private MultiSelectListAdapter contactsAdapter;
    /**
     * Rows currently shown. Each load replaces the whole list, and row positions index straight
     * into it because the adapter is built from the same list.
     */
    private List<NumberSelection> contactItems;
    /**
     * Stays -1 when the intent has no such extra, so the gift threshold check (count >= -1) passes
     * even with nothing selected.
     */
    private int minInviteCount = -1;
    /**
     * Favorites as they were when the list was loaded; updateFavorites compares current selections
     * against this snapshot.
     */
    private List<ZangiNumber> favoriteNumbers = new ArrayList<ZangiNumber>();
    private AsyncTask loadTask;
    /**
     * Set in onDestroy so that a load finishing late does not touch the views.
     */
    private boolean destroyed = false;
    /**
     * Count of checked rows. It is recomputed after every load and adjusted by one on each row
     * click.
     */
    private int selectedCount;
    private String giftCount;
    private String giftMessageId;
    /**
     * Only a default; onCreateView overwrites it from the intent before any load starts.
     */
    private ContactListType listType = ContactListType.BLOCK_CONTACTS;
    /**
     * Read once at construction and used to format numbers for blocking and for sending contacts.
     */
    private String regionCode;
    private FrameLayout progressLayout;

    public MultiSelectContactsFragment() {
        setNumber(TAG);
        setCurrentScreen(ScreenId.MULTISELECT_LIST);
        regionCode = ContactUtils.getRegionCode();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.multyselect_list_menu, menu);

        final SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchMenuItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        // Looks up the appcompat SearchView's internal text field and edit frame by their library
        // ids so their layout and colors can be changed.
        SearchView.SearchAutoComplete mView = (SearchView.SearchAutoComplete) searchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        LinearLayout linearLayout = (LinearLayout) searchView.findViewById(android.support.v7.appcompat.R.id.search_edit_frame);

        // Clears the edit frame's side margins and copies its params onto the text field; the
        // padding below is cleared on the text field either way.
        if (linearLayout != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) linearLayout.getLayoutParams();
            params.setMargins(0, params.topMargin, 0, params.bottomMargin);
            mView.setLayoutParams(params);
        }

        mView.setPadding(0, mView.getPaddingTop(), 0, mView.getPaddingBottom());
        mView.setTextColor(getResources().getColor(R.color.color_white));
        mView.setHintTextColor(getResources().getColor(R.color.color_white_trans_9));
        mView.setHint(R.string.search);
        // Every text change reloads the list with the query. Returning false from both callbacks
        // leaves the SearchView's default handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Uses the same filter per type as the first load: favorites-from-Zangi uses
                // ZANGI, both invite types use NON_ZANGI, and the rest use ALL.
                switch (listType) {
                    case BLOCK_CONTACTS:
                        loadContacts(listType, ContactFilter.ALL, newText);
                        break;

                    case ADD_TO_FAVORITES_All:
                        loadContacts(listType, ContactFilter.ALL, newText);
                        break;

                    case ADD_TO_FAVORITES_ZANGI:
                        loadContacts(listType, ContactFilter.ZANGI, newText);
                        break;

                    case CONVERSTAION_CONTACTS:
                        loadContacts(listType, ContactFilter.ALL, newText);
                        break;

                    case INVITE_FRIENDS://for friends invite
                    case INVITE_FRIENDS_FOR_GET_GIFT:
                        loadContacts(listType, ContactFilter.NON_ZANGI, newText);
                        break;
                }
                return false;
            }
        });

        // Ties the SearchView to the hosting activity's searchable configuration.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
    }
    @Override
    public void onSmsSendEvent(boolean resent) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Enables onCreateOptionsMenu, which builds the search field.
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.multi_select_list_fragment, container, false);
        contactsListView = (ListView) rootView.findViewById(R.id.listview);
        final TextView functionalButton = (TextView) rootView.findViewById(R.id.multi_select_functional_button);
        progressLayout = (FrameLayout) rootView.findViewById(R.id.progress_layout);
        // All four settings come from the hosting activity's intent, not from fragment arguments.
        minInviteCount = getActivity().getIntent().getIntExtra(FeatureFlags.MIN_INVITATION_COUNT, -1);
        giftCount = getActivity().getIntent().getStringExtra(FeatureFlags.INVITATION_GIFT_CODE);
        giftMessageId = getActivity().getIntent().getStringExtra(FeatureFlags.INVITATION_GIFT_MESSAGE_ID);
        listType = (ContactListType) (getActivity().getIntent().getSerializableExtra(FeatureFlags.LOAD_ONLY_NOT_ZANGI_CONTACTS));

        // Starts the first load and labels the button. ADD_TO_FAVORITES_ZANGI passes the
        // ADD_TO_FAVORITES_All type, but loadItems treats both types alike, so only the ZANGI
        // filter differs.
        switch (listType) {
            case BLOCK_CONTACTS:
                loadContacts(listType, ContactFilter.ALL, null);
                functionalButton.setText(R.string.bloc_button);
                break;

            case ADD_TO_FAVORITES_All:
                loadContacts(ContactListType.ADD_TO_FAVORITES_All, ContactFilter.ALL, null);
                functionalButton.setText(R.string.add_to_favorites);
                break;

            case CONVERSTAION_CONTACTS:
                loadContacts(listType, ContactFilter.ALL, null);
                functionalButton.setText(R.string.conversation_send_contact_btn_text);
                break;

            case ADD_TO_FAVORITES_ZANGI:
                loadContacts(ContactListType.ADD_TO_FAVORITES_All, ContactFilter.ZANGI, null);
                functionalButton.setText(R.string.add_to_favorites);

                break;
            case INVITE_FRIENDS:
                loadContacts(listType, ContactFilter.NON_ZANGI, null);
                functionalButton.setText(getActivity().getString(R.string.send_invite_btn));
                break;
            case INVITE_FRIENDS_FOR_GET_GIFT:
                loadContacts(listType, ContactFilter.NON_ZANGI, null);
                // The gift label shows the minimum count. The row click listener later switches it
                // to the send label once enough rows are checked.
                functionalButton.setText(getActivity().getString(R.string.min_value_for_invit) + " " + minInviteCount);
                break;
        }

        functionalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Cancelling with false does not interrupt a running background step; it only
                // stops AsyncTask from delivering that task's onPostExecute.
                if (pendingActionTask != null && !pendingActionTask.isCancelled()) {
                    pendingActionTask.cancel(false);
                }

                pendingActionTask = new AsyncTask<Void, Integer, Boolean>() {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        progressLayout.setVisibility(View.VISIBLE);
                        // The button stays disabled until onPostExecute, which blocks a second
                        // click while the action runs.
                        functionalButton.setEnabled(false);
                    }

                    @Override
                    protected Boolean doInBackground(Void[] params) {
                        // Runs on the executor thread and reads the selection flags that row
                        // clicks set on the main thread.
                        switch (listType) {
                            case BLOCK_CONTACTS:
                                List<String> contactIds = new ArrayList<String>();
                                for (int i = 0; i < contactItems.size(); i++) {
                                    if (contactItems.get(i).isSelected()) {
                                        ZangiNumber number = contactItems.get(i).getNumber();
                                        // Selected numbers are normalized with the stored region;
                                        // any number for which formatNumber returns null is
                                        // skipped.
                                        String completeNumber = ContactUtils.formatNumber(number.getNumber(), regionCode, false);
                                        if (completeNumber != null) {
                                            contactIds.add(completeNumber);
                                        }
                                    }
                                }
                                getApp().getBlockManager().blockContacts(contactIds, regionCode);
                                break;

                            case ADD_TO_FAVORITES_All:
                            case ADD_TO_FAVORITES_ZANGI:
                                updateFavorites(contactItems);
                                break;


                            case CONVERSTAION_CONTACTS:
                                // Each selected number goes out as its own sendContact call, with
                                // the conversation id and type taken from ChatNavigator at that
                                // moment.
                                for (int i = 0; i < contactItems.size(); i++) {
                                    if (contactItems.get(i).isSelected()) {
                                        ZangiNumber number = contactItems.get(i).getNumber();
                                        String completeNumber = ContactUtils.formatNumber(number.getNumber(), regionCode, false);
                                        String contactName = contactItems.get(i).getNumber().getName();
                                        if (completeNumber != null) {
                                            getApp().getProfileManager().sendContact(ScreenHolder.ChatNavigator.getInstance().getConversationId(), null, completeNumber, contactName, ScreenHolder.ChatNavigator.getInstance().getConversationType());
                                        }
                                    }
                                }
                                break;
                            case INVITE_FRIENDS:
                                // Each selected number is appended after a comma, so two numbers a
                                // and b produce ",a,b" before it is passed to inviteBySms.
                                String numberList = "";
                                for (int i = 0; i < contactItems.size(); i++) {
                                    if (contactItems.get(i).isSelected()) {
                                        numberList += "," + (contactItems.get(i).getNumber().getNumber());
                                    }
                                }
                                inviteBySms(numberList);
                                break;
                            case INVITE_FRIENDS_FOR_GET_GIFT:
                                final List<String> selectedNumbers = new ArrayList<String>();
                                final List<ZangiNumber> selectedContacts = new ArrayList<ZangiNumber>();
                                for (NumberSelection NumberSelection : contactItems) {
                                    if (NumberSelection.isSelected()) {
                                        final ZangiNumber number = NumberSelection.getNumber();
                                        // This branch reads the region code again from
                                        // ContactUtils instead of using the stored regionCode
                                        // field.
                                        String formatNumber = ContactUtils.formatNumber(number.getNumber(), ContactUtils.getRegionCode(), false);
                                        if (formatNumber != null) {
                                            selectedNumbers.add(formatNumber);
                                            selectedContacts.add(number);
                                        }
                                    }
                                }
                                // With a minimum of 5, four formatted numbers fail the check: a
                                // dialog is shown and the screen stays. Five or more open
                                // SendSmsActivity. Unformattable numbers do not count.
                                if (selectedNumbers.size() >= minInviteCount) {
                                    // Starting an activity and showing a dialog are UI work, so
                                    // both are posted to the button's view from the background
                                    // thread.
                                    view.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent intent = new Intent(getActivity(), SendSmsActivity.class);
                                            // List.toString gives "[a, b]", and removing the
                                            // brackets and spaces turns it into "a,b".
                                            String numbers = selectedNumbers.toString().replace("[", "").replace("]", "").replace(" ", "");
                                            intent.putExtra("com.zalrebex.zangj.NUMBERS_LIST_INVITE", numbers);
                                            // These casts hold because both lists were created
                                            // above as ArrayList; the ZangiNumber list is passed
                                            // as Parcelables.
                                            intent.putParcelableArrayListExtra("com.zalrebex.zangj.NUMBERS_ARRAY_LIST_INVITE", (ArrayList<? extends Parcelable>) selectedContacts);
                                            intent.putStringArrayListExtra("com.zalrebex.zangj.PHONE_NUMBERS_ARRAY_LIST_INVITE", (ArrayList<String>) selectedNumbers);
                                            intent.putExtra("com.zalrebex.zangj.GIFT_COUNT_INVITE", giftCount);
                                            intent.putExtra("com.zalrebex.zangj.GIFT_MESSAGE_ID", giftMessageId);
                                            getActivity().startActivity(intent);
                                        }
                                    });
                                } else {
                                    view.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            String message = String.format(Locale.getDefault(), getString(R.string.min_invitation_count), minInviteCount);
                                            DialogHelper.showMessageText(getContext(), message, true);
                                        }
                                    });
                                    // Returning false keeps the screen open so the user can check
                                    // more numbers.
                                    return false;
                                }
                                break;


                        }

                        // Every type except a failed gift invite reaches this line, and
                        // onPostExecute then navigates back.
                        return true;
                    }

                    @Override
                    protected void onPostExecute(Boolean success) {
                        super.onPostExecute(success);
                        progressLayout.setVisibility(View.GONE);
                        functionalButton.setEnabled(true);
                        if (success) {
                            navigateBack();
                        }
                    }
                }.executeOnExecutor(ZangiApplication.getMainExecutorService());
            }
        });
        // A click flips the row's model flag and its checkbox together, keeping selectedCount
        // equal to the number of checked rows.
        contactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
                NumberSelection NumberSelection = contactItems.get(position);
                if (NumberSelection.isSelected()) {
                    NumberSelection.setSelected(false);
                    checkBox.setChecked(false);
                    selectedCount--;
                } else {
                    NumberSelection.setSelected(true);
                    checkBox.setChecked(true);
                    selectedCount++;
                }
                // The button text keeps its color whether or not rows are selected; the color with
                // no selection is parsed with an extra alpha component, so it is drawn partly
                // transparent.
                if (selectedCount > 0) {
                    functionalButton.setTextColor(Color.parseColor("#263238"));
                } else {
                    functionalButton.setTextColor(Color.parseColor("#55263238"));
                }

                // Only the gift invite label depends on the count. With a minimum of 3, two checks
                // show the minimum label with 3, and three checks show the send label with 3.
                switch (listType) {
                    case INVITE_FRIENDS_FOR_GET_GIFT:
                        if (selectedCount < minInviteCount) {
                            functionalButton.setText(getActivity().getString(R.string.min_value_for_invit) + " " + minInviteCount);
                        } else {
                            functionalButton.setText(getActivity().getString(R.string.send_invite_btn) + " " + selectedCount);
                        }
                        break;
                }
            }
        });

        return rootView;
    }

    /**
     * Writes only changes. A favorite that is now unchecked is cleared, a non-favorite that is now
     * checked is set, and rows whose state matches the snapshot are left alone.
     */
    private void updateFavorites(List<NumberSelection> contactItems) {
        for (NumberSelection number : contactItems) {
            ZangiNumber zangiNumber = number.getNumber();
            boolean isSelected = number.isSelected();
            if (favoriteNumbers.contains(zangiNumber)) {
                if (!isSelected) {
                    setNumberFavorite(zangiNumber, false);
                }
            } else {
                if (isSelected) {
                    setNumberFavorite(zangiNumber, true);
                }
            }
        }

        // Sent once after all updates, so listeners for this action reload once rather than per
        // number.
        Intent intent = new Intent("com.zalrebex.zangj.favoriteAdd");
        ZangiApplication.getContext().sendBroadcast(intent);
    }

    /**
     * Marks the passed object first, then looks the number up in the store. A number the store
     * lacks is saved as a new contact; otherwise the stored copy gets the flag and is updated.
     */
    static void setNumberFavorite(ZangiNumber number, boolean favorite) {
        number.setFavorite(favorite);

        ZangiNumber zangiNumber = ZangiEngine.getInstance().getContactStore().findNumber(number.getNumber());
        if (zangiNumber == null) {
            ZangiEngine.getInstance().getContactStore().saveContact(number);
        } else {
            zangiNumber.setFavorite(favorite);
            ZangiEngine.getInstance().getContactStore().updateContact(zangiNumber);
        }
    }

    /**
     * Each call replaces any load in progress, so after quick typing only the result for the
     * latest query is shown.
     */
    private void loadContacts(final ContactListType type, final ContactFilter contactFilter, final String filterQuery) {

        cancelLoadTask();
        loadTask = new AsyncTask<Void, Void, List<NumberSelection>>() {
            // Kept per task and published only in onItemsLoaded, so a cancelled load never
            // replaces favoriteNumbers.
            private List<ZangiNumber> loadedFavorites = new ArrayList<ZangiNumber>();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The spinner appears on every load, including each search keystroke, and is
                // hidden in onItemsLoaded.
                progressLayout.setVisibility(View.VISIBLE);
            }

            @Override
            protected List<NumberSelection> doInBackground(Void[] params) {
                return loadItems(params);
            }

            @Override
            protected void onPostExecute(List<NumberSelection> list) {
                onItemsLoaded(list);
            }

            // Builds fresh NumberSelection rows on each load, so checks made before a new search
            // are lost; only favorite flags are restored, and only for the favorites types.
            protected List<NumberSelection> loadItems(Void... params) {
                loadedFavorites = new ArrayList<>();
                List<ZangiNumber> allNumbers = ZangiEngine.getInstance().getNumberManager().findNumbers(contactFilter, filterQuery);
                // If findNumbers returns null, the previous list is returned unchanged and the
                // screen keeps its rows.
                List<NumberSelection> items = contactItems;
                if (allNumbers != null) {
                    items = new ArrayList<NumberSelection>();
                    for (ZangiNumber number : allNumbers) {
                        NumberSelection NumberSelection = new NumberSelection();
                        NumberSelection.setNumber(number);
                        // Only the favorites types pre-check rows, from each number's stored
                        // favorite flag; the other types start with nothing selected.
                        switch (type) {

                            case ADD_TO_FAVORITES_All:
                            case ADD_TO_FAVORITES_ZANGI:
                                NumberSelection.setSelected(number.isFavorite());
                                if (number.isFavorite()) {
                                    loadedFavorites.add(number);
                                }
                                break;

                        }
                        items.add(NumberSelection);
                    }
                }
                return items;
            }

            // Runs on the main thread. It publishes the loaded list and the favorites snapshot,
            // then recounts checked rows so selectedCount starts from the pre-checked favorites.
            protected void onItemsLoaded(List<NumberSelection> list) {
                super.onPostExecute(list);
                contactItems = list;
                favoriteNumbers = loadedFavorites;
                selectedCount = 0;
                if (list != null) {
                    for (NumberSelection item : list) {
                        if (item.isSelected()) {
                            selectedCount++;
                        }
                    }
                }
                // The fields above are always updated, but views are touched only while the
                // fragment is alive and attached to an activity.
                if (!destroyed) {
                    progressLayout.setVisibility(View.GONE);

                    if (getActivity() != null) {
                        // A new adapter is built on every load rather than changing the old one,
                        // so row positions always match the new contactItems.
                        contactsAdapter = new MultiSelectListAdapter(getActivity(), list);
                        contactsListView.setAdapter(contactsAdapter);
                        contactsAdapter.notifyDataSetChanged();
                    }
                }
            }
        }.executeOnExecutor(ZangiApplication.getMainExecutorService());
    }


    // Cancels the running contact load task, if any
    private void cancelLoadTask() {
        if ((loadTask != null && !loadTask.isCancelled())) {
            loadTask.cancel(false);
        }
    }

    @Override
    public void onDestroy() {
        // The flag is set before cancelling so that a load result already on its way still skips
        // the views.
        destroyed = true;
        cancelLoadTask();
        super.onDestroy();
    }
}
