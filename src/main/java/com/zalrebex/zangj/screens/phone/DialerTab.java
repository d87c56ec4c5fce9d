/*
 * A phone dialer screen. Keypad buttons edit a number field, and each edit resizes the text to fit
 * and starts a background search for a contact name. The dial button either starts a call-out
 * right away or checks the number and opens a bottom sheet of call types. The chosen sheet item
 * requests permissions, consults the check result and starts an audio call, video call, chat,
 * call-out or callback. The handlers share lastNumber, checkResult, pendingCall and
 * isZangiContact, so callNumber must reset the check state before any sheet action reads it.
 */
package com.zalrebex.zangj.screens.phone;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.zangj.AbstractZangiActivity;
import com.zalrebex.zangj.R;
import com.zalrebex.zangj.calls.CallUtils;
import com.zalrebex.zangj.adapter.BottomSheetAdapter;
import com.zalrebex.zangj.core.contacts.ContactUtils;
import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.core.contacts.PermissionManager;
import com.zalrebex.zangj.core.contacts.Strings;
import com.zalrebex.zangj.core.manager.impl.ProfileNameUtils;
import com.zalrebex.zangj.core.manager.impl.ZangiHttpClient;
import com.zalrebex.zangj.core.model.contact.Profile;
import com.zalrebex.zangj.core.model.contact.ZangiContact;
import com.zalrebex.zangj.core.model.http.ServiceResult;
import com.zalrebex.zangj.core.transfer.MediaManager;
import com.zalrebex.zangj.screens.BaseScreenFragment;
import com.zalrebex.zangj.screens.contacts.CallTypeDialog;
import com.zalrebex.zangj.smiley.DimensionUtils;
import com.zalrebex.zangj.smiley.KeypadUtils;
import com.zalrebex.zangj.ZangiEngine;
import com.zalrebex.zangj.ZangiEngine2;

import java.util.ArrayList;
import java.util.List;

public class DialerTab extends BaseScreenFragment {

    /**
     * Built once in onCreateView with five items. Its click listener sends the clicked position to
     * onSheetItemSelected.
     */
    private CallTypeDialog bottomSheet;
    private TextView contactNameView;
    /**
     * Holds the newest name-search thread. Each posted result compares itself with this field, so
     * a search that a later one replaced never writes its name.
     */
    private Thread searchThread;
    /**
     * Reset to false when every search starts, and set only by the newest search that found a
     * contact whose isZangi is true. While it is true, checkNumber answers ZANGI at once without a
     * remote check.
     */
    private boolean isZangiContact = false;
    private FragmentActivity hostActivity;
    /**
     * Field text captured by callNumber. The sheet actions and handleCheckResult use this copy
     * rather than whatever the field holds later.
     */
    private String lastNumber;

    enum InputMode {Numbers, Text}

    /**
     * Starts as Numbers in the constructor. Only in Numbers mode does onTextChanged toggle the
     * field's focusability.
     */
    private InputMode inputMode;
    private EditText numberEditText;
    /**
     * Snapshot of the field text, taken by keypad clicks and by startZangiCall.
     */
    private String enteredNumber;
    private View checkNumberProgress;
    private View callButton;
    private FrameLayout addContactButton;
    private FrameLayout deleteButton;
    private final String logTag = DialerTab.class.getCanonicalName();

    /**
     * Passes the canonical class name to setNumber and registers DIALER_T as the current screen
     * before any view exists.
     */
    public DialerTab() {
        setNumber(logTag);
        setCurrentScreen(ScreenId.DIALER_T);
        inputMode = InputMode.Numbers;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.screen_tab_dialer, container, false);
        numberEditText = (EditText) rootView.findViewById(R.id.screen_tab_dialer_editText_number);
        contactNameView = (TextView) rootView.findViewById(R.id.find_contact_name);
        // The light sans-serif typeface is applied only on API levels above 15.
        if (Build.VERSION.SDK_INT > 15) {
            numberEditText.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        }

        // Each button's numeric tag is what keypadClickListener parses. Button 0 shows "+" as its
        // second label, and a long press inserts it. Note that '#' carries tag 11 and '*' carries
        // tag 10.
        KeypadUtils.setupKeypadButton(rootView, R.id.button0, "0", "+", 0, keypadClickListener);
        KeypadUtils.setupKeypadButton(rootView, R.id.button1, "1", "", 1, keypadClickListener);
        KeypadUtils.setupKeypadButton(rootView, R.id.button2, "2", "ABC", 2, keypadClickListener);
        KeypadUtils.setupKeypadButton(rootView, R.id.button3, "3", "DEF", 3, keypadClickListener);
        KeypadUtils.setupKeypadButton(rootView, R.id.button4, "4", "GHI", 4, keypadClickListener);
        KeypadUtils.setupKeypadButton(rootView, R.id.button5, "5", "JKL", 5, keypadClickListener);
        KeypadUtils.setupKeypadButton(rootView, R.id.button6, "6", "MNO", 6, keypadClickListener);
        KeypadUtils.setupKeypadButton(rootView, R.id.button7, "7", "PQRS", 7, keypadClickListener);
        KeypadUtils.setupKeypadButton(rootView, R.id.button8, "8", "TUV", 8, keypadClickListener);
        KeypadUtils.setupKeypadButton(rootView, R.id.button9, "9", "WXYZ", 9, keypadClickListener);
        KeypadUtils.setupKeypadButton(rootView, R.id.button_shape, "#", "", 11, keypadClickListener);
        KeypadUtils.setupKeypadButton(rootView, R.id.button_star, "*", "", 10, keypadClickListener);
        // The delete area uses tag 15, and the dial button (tag 13) goes to its own listener
        // instead of the keypad one.
        KeypadUtils.setupButton(rootView, R.id.screen_tab_dialer_button_del_layout, 15, keypadClickListener);
        KeypadUtils.setupButton(rootView, R.id.dialler_button, 13, dialClickListener);

        addContactButton = (FrameLayout) rootView.findViewById(R.id.screen_tab_dialer_button_add);
        deleteButton = (FrameLayout) rootView.findViewById(R.id.screen_tab_dialer_button_del_layout);
        dialerLayout = rootView.findViewById(R.id.main_dialer_layout);
        callButton = rootView.findViewById(R.id.dialler_button);
        checkNumberProgress = rootView.findViewById(R.id.progress_bar_check_number);
        progressLayout = (RelativeLayout) rootView.findViewById(R.id.progress_layout);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar1);
        progressBar.setProgress(0);

        // The field is not focusable, so digits arrive only through the keypad. On Android O and
        // later, tapping the field hides the keyboard.
        numberEditText.setFocusable(false);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            numberEditText.setOnClickListener(v -> {
                hideKeyboard(numberEditText);
            });
        }


        numberEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // count is the number of characters this single edit inserted, not the total
                // length. So a deletion (count 0) hides the add and delete buttons even when text
                // remains.
                if (count > 0) {
                    addContactButton.setVisibility(View.VISIBLE);
                    deleteButton.setVisibility(View.VISIBLE);
                } else {
                    addContactButton.setVisibility(View.INVISIBLE);
                    deleteButton.setVisibility(View.INVISIBLE);
                }

                // Focus is enabled only after an edit that inserted text, which lets the cursor be
                // placed for mid-string inserts and deletes.
                if (inputMode == InputMode.Numbers) {
                    numberEditText.setFocusableInTouchMode(count > 0);
                    numberEditText.setFocusable(count > 0);
                }
                numberEditText.removeTextChangedListener(this);
                // adjustTextSize is told the text grew when count exceeds before. Inserting one
                // digit gives 1 - 0 > 0, which takes the shrink path. Deleting one gives 0 - 1,
                // which takes the grow path.
                adjustTextSize(s.toString(), count - before > 0);
                numberEditText.addTextChangedListener(this);
                // Every edit starts a new name lookup that replaces any search still running.
                searchContactName(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        rootView.findViewById(R.id.button0).setOnLongClickListener(v -> {
                    appendDigit("+");
                    return true;
                }
        );
        // A long press on delete clears the whole field, while a short press removes one
        // character.
        deleteButton.setOnLongClickListener(v -> {
                    setNumberText("");
                    return true;
                }
        );

        // The add-contact screen opens only when the field holds text. It receives the number and
        // an empty name.
        addContactButton.setOnClickListener(v -> {
            if (numberEditText.length() > 0) {
                AbstractZangiActivity.startAddContactActivity(getActivity(), numberEditText.getText().toString(), "");
            }
        });
        // When the flag is set, the number stored under this preference key is restored. onResume
        // clears the flag afterwards.
        if (getPreferences().getBoolean("FROM_CALL_ACTIVITY", false)) {
            setNumberText(getPreferences().getString("IDENTITI_CALL_NUMBER.com.beint.zangj.core.c.b", ""));
        }
        // Until this line defaultTextSize is 0. So the resize triggered by the restore above
        // returns at once, because any positive size exceeds it. From here on, this value caps how
        // far text can grow back.
        defaultTextSize = numberEditText.getTextSize();

        // Kept for its fragment manager, which callNumber uses to show the bottom sheet.
        hostActivity = getActivity();

        // The order of these items fixes the positions 0 to 4 that onSheetItemSelected switches
        // on.
        List<BottomSheetAdapter.SheetItem> items = new ArrayList<>();
        items.add(new BottomSheetAdapter.SheetItem(R.drawable.numpad_audiocall, R.string.call_from_message));
        items.add(new BottomSheetAdapter.SheetItem(R.drawable.numpad_videocall, R.string.video_call));
        items.add(new BottomSheetAdapter.SheetItem(R.drawable.numpad_message, R.string.message_from_message));
        items.add(new BottomSheetAdapter.SheetItem(R.drawable.numpad_zangi_out, R.string.call_out));
        items.add(new BottomSheetAdapter.SheetItem(R.drawable.numpad_callback, R.string.call_back_from_message));
        BottomSheetAdapter adapter = new BottomSheetAdapter(getContext(), items);

        bottomSheet = new CallTypeDialog();
        bottomSheet.setItemClickListener(position -> onSheetItemSelected(position, lastNumber));
        bottomSheet.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        hideKeyboard(numberEditText);
        // The flag is consumed once, so later resumes do not reload the number. The field is
        // cleared only when it holds more than one character.
        if (getPreferences().getBoolean("FROM_CALL_ACTIVITY", false)) {
            getPreferences().putBoolean("FROM_CALL_ACTIVITY", false);
            if(numberEditText.getText().length() > 1) {
                numberEditText.getText().clear();
            }
            // Handler() binds to the looper of the calling thread, the main thread in a lifecycle
            // callback. So the stored number is written on the UI thread about 10 ms later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setNumberText(getPreferences().getString("IDENTITI_CALL_NUMBER.com.beint.zangj.core.c.b", ""));
                }
            }, 10);
        }
    }

    @Override
    public void onPause() {
        Logger.d(logTag, "!!! onPause");
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private float defaultTextSize = 0f;

    /**
     * Works recursively in 2-pixel steps. Each call re-measures the text at the current size,
     * stopping once the size leaves the range 2 to defaultTextSize or the width condition no
     * longer holds. Example: field 800 px wide, available width 700, text measuring 760 at size
     * 60. It shrinks to 58 and re-measures, repeating until the text is 700 or less. After a
     * deletion that leaves the text at 500 px and size 58, one step restores 60. The next call
     * then stops, because 60 is not below the default.
     */
    private void adjustTextSize(String text, boolean isAdded) {

        Paint myPaint = new Paint();
        Rect bounds = new Rect();

        myPaint.setTextAlign(Paint.Align.CENTER);
        myPaint.setTextSize(numberEditText.getTextSize());
        myPaint.getTextBounds(text, 0, text.length(), bounds);
        int left = bounds.left;
        int right = bounds.right;
        // The absolute sum of the bounds' left and right edges serves as the text width compared
        // below.
        int fullWidth = Math.abs(left + right);

        // left is reused to hold one eighth of the measured width. The text may use the remaining
        // seven eighths. Before layout the measured width is 0, so the available width is 0.
        left = numberEditText.getMeasuredWidth() / 8;
        int textViewWidth = numberEditText.getMeasuredWidth() - left;

        if (textViewWidth >= 0) {
            if (numberEditText.getTextSize() < 2 || numberEditText.getTextSize() > defaultTextSize) {
                return;
            }
            if (isAdded) {
                if (fullWidth > textViewWidth && numberEditText.getTextSize() > 2) {
                    numberEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, numberEditText.getTextSize() -2 );
                    adjustTextSize(text, true);
                }
            } else {
                if (numberEditText.getTextSize() < defaultTextSize && fullWidth < textViewWidth) {
                    numberEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, numberEditText.getTextSize() + 2);
                    adjustTextSize(text, false);
                }
            }
        }
    }

    /**
     * The normalized form is only logged; the field receives the raw text. Setting it fires the
     * watcher, which resizes the text and starts a name search.
     */
    private void setNumberText(String text) {
        String temp_number = DimensionUtils.normalizeDigits(text);
        Logger.i(logTag, "LOCALE_ number = " + text  + " temp_number = " + temp_number);
        numberEditText.setText(text);
    }

    /**
     * Inserts at the cursor and moves the cursor one place right, which suits the single
     * characters the keypad and the "+" long press supply.
     */
    private void appendDigit(String str) {
        int position = numberEditText.getSelectionStart();
        StringBuilder sb = new StringBuilder(numberEditText.getText().toString());
        // Insertion happens only while the length is below 23, so the field never grows past 23
        // characters this way.
        if (numberEditText.length() < 23) {
            sb.insert(position, str);
            setNumberText(sb.toString());
            numberEditText.setSelection(position + 1);
        }
    }

    // Button tags: 0-9 digits, 10 '*', 11 '#', 15 delete
    private final View.OnClickListener keypadClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The tag set in onCreateView decides the action. A tag that is not numeric makes
            // parseInt throw.
            int data = Integer.parseInt(v.getTag().toString());
            enteredNumber = numberEditText.getText().toString();

            // Tag 12 clears the field, but only while the connection service reports connected and
            // there is text.
            if (data == 12) {
                if (getConnectionService().isConnected() && !Strings.isEmpty(enteredNumber)) {
                    setNumberText(Strings.empty());
                }
            } else if (data == 15) {
                int position = numberEditText.getSelectionStart();
                // A cursor at 0 is treated as the end. Example: "12345" with the cursor at 0 gives
                // position 5, so '5' is removed and the cursor lands at 4.
                if (position == 0) {
                    position = numberEditText.length();
                }
                // The delete sound and vibration play even when the field is empty.
                getApp().getSoundService().playSound(R.raw.delete);
                getApp().getSoundService().vibrate();
                if (position > 0) {
                    StringBuffer sb = new StringBuffer(enteredNumber);
                    sb.delete(position - 1, position);
                    setNumberText(sb.toString());
                    position--;
                    numberEditText.setSelection(position);
                }
            } else {
                // The DTMF tone uses the raw tag value, including 10 and 11 for '*' and '#'.
                getApp().getSoundService().playDtmf(data);
                String str;
                if (data == 10) {
                    str = "*";
                } else if (data == 11) {
                    str = "#";
                } else {
                    str = Integer.toString(data);
                }
                // The chosen character passes through normalizeDigits before insertion at the
                // cursor.
                appendDigit(DimensionUtils.normalizeDigits(str));
            }
        }

    };
    private View dialerLayout;
    private RelativeLayout progressLayout;
    private ProgressBar progressBar;

    /**
     * Swaps the call button for a spinner while a sheet action waits for the number check.
     * hideCheckNumberProgress reverses this and is called from the check callback.
     */
    private void showCheckNumberProgress() {
        callButton.setVisibility(View.GONE);
        checkNumberProgress.setVisibility(View.VISIBLE);
    }

    private void hideCheckNumberProgress() {
        callButton.setVisibility(View.VISIBLE);
        checkNumberProgress.setVisibility(View.GONE);
    }

    /**
     * checkResult stays null until the lookup started by the latest callNumber reports.
     * pendingCall is true when the chat action is waiting for that report.
     */
    private ContactUtils.LookupResult checkResult;
    private boolean pendingCall;

    private final View.OnClickListener dialClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            String number = numberEditText.getText().toString();
            if (number.length() > 0) {
                // Call-out numbers skip the sheet. The number is converted with the default
                // country code. If the number service has no entry for it, a call session starts
                // with both the raw and converted forms; otherwise a plain call starts.
                if (ContactUtils.isCallOutNumber(number)) {
                    String validNumber2 = ContactUtils.toValidNumber(number, ContactUtils.getDefaultCountryCode(), true);
                    if (ZangiEngine2.getInstance().getZangiNumberService().findZangiNumber(validNumber2) == null) {
                        CallUtils.startCallSession(getActivity(), number, validNumber2, true);
                    } else {
                        CallUtils.startCall(getActivity(), validNumber2);
                    }
                } else {
                    callNumber(number, getActivity());
                }
            } else {
                // With an empty field, dialing reloads the stored last-called number and puts the
                // cursor at the end.
                setNumberText(getPreferences().getString("IDENTITI_CALL_NUMBER.com.beint.zangj.core.c.b", ""));
                numberEditText.setSelection(numberEditText.length());
            }
        }
    };

    /**
     * Returns true when the caller must not proceed. A null result (lookup still pending) or ZANGI
     * returns false.
     */
    private boolean handleCheckResult() {
        boolean doNotCallTheNumber = false;
        if (checkResult != null) {
            switch (checkResult) {
                case ZANGI:
                    break;
                case NOT_ZANGI: {
                    doNotCallTheNumber = true;
                    // lastNumber is copied first, so a later callNumber cannot change the number
                    // this thread checks.
                    final String numberToCheck = lastNumber;
                    // The registration query blocks on HTTP, so it runs on its own thread. The
                    // method returns true before the message is chosen.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String formattedNumber = ContactUtils.formatNumber(numberToCheck, ContactUtils.getDefaultCountryCode(), false);
                            boolean isZangi = isZangiUser(formattedNumber);
                            FragmentActivity activity = getActivity();
                            // A null activity means the fragment is detached, and the message is
                            // dropped.
                            if (activity == null) {
                                return;
                            }
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isZangi) {
                                        showErrorMessage(R.string.contact_offline);
                                    } else {
                                        showErrorMessage(R.string.not_zangi_user);
                                    }
                                }
                            });
                        }
                    }).start();
                    break;
                }
                case NOT_CONNECTED: {
                    showErrorMessage(R.string.not_connected_system_error);
                    doNotCallTheNumber = true;
                    break;
                }
                case INVALID: {
                    showErrorMessage(R.string.invalid_number);
                    doNotCallTheNumber = true;
                    break;
                }
            }
        }
        return doNotCallTheNumber;
    }

    /**
     * The connection state for tag 12 and for the callback path is read from the app's group
     * service.
     */
    private MediaManager getConnectionService() {
        return getApp().getGroupService();
    }

    private boolean isZangiUser(String number) {
        ZangiHttpClient httpClient = ZangiHttpClient.getInstance();
        ServiceResult<Boolean> res = httpClient.isUserRegistered(number, false);
        // Reports false when the result or its body is null. Only a body of true counts as
        // registered.
        return res != null && res.getBody() != null && res.getBody();
    }

    /**
     * The number that is checked and shown in the sheet is read from the field into lastNumber.
     */
    public void callNumber(String number, Context context) {
        // Check state is reset before checkNumber, because checkNumber may call back
        // synchronously. That happens on the isZangiContact path, which sets checkResult before
        // the sheet even opens.
        pendingCall = false;
        checkResult = null;
        lastNumber = numberEditText.getText().toString();

        checkNumber(lastNumber, new ContactUtils.LookupListener() {
            @Override
            public void onResult(ContactUtils.LookupResult result) {
                checkResult = result;
                if (pendingCall) {
                    // A chat that was requested while the check was pending starts here once the
                    // result allows it.
                    if(!handleCheckResult()) {
                        startChatWithNumber(lastNumber, lastNumber, null, false);
                    }
                }
                hideCheckNumberProgress();
            }
        });
        // The sheet is shown only if it is not already attached, which avoids a second instance on
        // repeated taps.
        if(!bottomSheet.isAdded()) {
            bottomSheet.setTitle(DimensionUtils.normalizeDigits(lastNumber));
            bottomSheet.show(hostActivity.getSupportFragmentManager(), "asd");
        }
    }

    /**
     * Answers ZANGI at once when the newest name search found a matching contact. Otherwise it
     * defers to ContactUtils.checkNumber.
     */
    void checkNumber(String no, ContactUtils.LookupListener lookupListener) {
        if (isZangiContact) {
            lookupListener.onResult(ContactUtils.LookupResult.ZANGI);
        }
        else {
            ContactUtils.checkNumber(no, lookupListener,getActivity());
        }
    }

    private void stopSearchThread() {
        // Interrupt only signals the thread. The run body below never reads the flag, so stale
        // results are dropped by the identity check in the posted runnable.
        if (searchThread != null && !searchThread.isInterrupted()) {
            searchThread.interrupt();
        }
    }

    /**
     * Writes to isZangiContact and searchThread happen on the calling thread, and the posted
     * runnable reads them on the UI thread.
     */
    public void searchContactName(final String name) {
        stopSearchThread();
        isZangiContact = false;
        searchThread = new Thread(new Runnable() {
            @Override
            public void run() {
                String contactName;
                boolean foundZangi = false;
                // An empty field clears the shown name.
                if(TextUtils.isEmpty(name)) {
                    contactName = "";
                }
                else if(ContactUtils.isCallOutNumber(name)) {
                    contactName = lookupProfileName(name);
                    if(TextUtils.isEmpty(contactName)) {
                        ZangiContact zangiContact = getContactImporter().getContactByNumber(name);
                        if (zangiContact == null) {
                            zangiContact = ZangiEngine.getInstance2().getContactsManager().findContactByNumber(name);
                        }
                        contactName = zangiContact != null ? zangiContact.getName() : "";
                    }
                } else {
                    // For other numbers the contact stores are searched first, and the Zangi flag
                    // comes from the contact found. Profiles serve only as a fallback.
                    ZangiContact zangiContact = getContactImporter().getContactByNumber(name);
                    if (zangiContact == null) {
                        zangiContact = ZangiEngine.getInstance2().getContactsManager().findContactByNumber(name);
                    }
                    if (zangiContact != null) {
                        contactName = zangiContact.getName();
                        if (zangiContact.isZangi()) {
                            foundZangi = true;
                        }
                    } else {
                        contactName = lookupProfileName(name);
                    }
                }
                final String resolvedName = contactName;
                final boolean resolvedZangi = foundZangi;
                final Thread self = Thread.currentThread();
                // Posting to the view applies the name on the UI thread. Only the latest search
                // applies its result.
                contactNameView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (searchThread != self) {
                            return;
                        }
                        isZangiContact = resolvedZangi;
                        contactNameView.setText(resolvedName);
                    }
                });
            }
        });
        // Priority 5 equals Thread.NORM_PRIORITY.
        searchThread.setPriority(5);
        searchThread.setName("SearchContactThread");
        searchThread.start();
    }

    /**
     * Uses the first matching profile's display name and returns an empty string when none match.
     */
    private String lookupProfileName(String name) {
        List<Profile> pp = getContactStore().getProfilesByNumber(name);
        return (pp != null && !pp.isEmpty()) ? ProfileNameUtils.getDisplayName(pp.get(0), "") : "";
    }

    public void onSheetItemSelected(int position, String id) {
        // Positions follow the item order built in onCreateView. Any other position does nothing.
        switch (position) {
            case 0:
                startAudioCall();
                break;
            case 1:
                startVideoCallWithPermission();
                break;
            case 2:
                startZangiOutCall();
                break;
            case 3:
                startCallOutWithPermission();
                break;
            case 4:
                startCallbackWithPermission();
                break;
        }
    }

    private void startAudioCall() {
        // requestPermissionWithFlag returns whether permission is granted now, and the callback
        // handles a grant that comes later. Both paths run handleCheckResult before dialing, so a
        // pending check (null result) lets the call through.
        boolean isGranted = PermissionManager.requestPermissionWithFlag(getActivity(), 1001,
                true,
                (permissions, isAllGranted) -> {
                       if (isAllGranted && !handleCheckResult()) {
                           dialAudio(lastNumber);
                       }
                 });
            if(isGranted) {
                if(!handleCheckResult()) {
                    dialAudio(lastNumber);
                }
            }
    }

    private void dialAudio(String number) {
        // Calls are unblocked before an audio call. The number is then saved as the last called
        // number, which an empty-field dial reloads.
        CallUtils.setCallsBlocked(false);
        CallUtils.startCall(getActivity(), number);
        getPreferences().putString("IDENTITI_CALL_NUMBER.com.beint.zangj.core.c.b", number, true);
    }

    private void startVideoCallWithPermission() {
        boolean isGranted = PermissionManager.requestPermissionWithFlag(getActivity(), 1009,
                true,
                (permissions, isAllGranted) -> {
                    if (isAllGranted && !handleCheckResult()) {
                        placeVideoCall(lastNumber);
                    }
                });
            if(isGranted) {
                if(!handleCheckResult()) {
                    placeVideoCall(lastNumber);
                }
            }
    }

    private void placeVideoCall(String number) {
        // The video call and the saved number proceed only when setCallsBlocked(true) returns
        // true.
        boolean ch = CallUtils.setCallsBlocked(true);
        if (ch) {
            CallUtils.startCall(getActivity(), number);
            getPreferences().putString("IDENTITI_CALL_NUMBER.com.beint.zangj.core.c.b", number, true);
        }
    }

    private void startZangiOutCall() {
        // Marks a chat as waiting. If the check has not reported yet, the spinner shows and the
        // listener in callNumber finishes the job.
        pendingCall = true;
        if (checkResult == null) {
            showCheckNumberProgress();
        } else {
            if(!handleCheckResult()) {
                startChatWithNumber(lastNumber, lastNumber, null, false);
            }
        }
    }

    /**
     * Unlike the audio and video paths, call-out does not consult handleCheckResult.
     */
    private void startCallOutWithPermission() {
        boolean isGranted = PermissionManager.requestPermissionWithFlag(getActivity(), 1001,
                true,
                (permissions, isAllGranted) -> {
                    if (isAllGranted) {
                        callOut();
                    }
                });
        if(isGranted) {
            callOut();
        }
    }

    private void callOut() {
        // Reads the current field text rather than lastNumber.
        String number = numberEditText.getText().toString();
        if (number.length() > 0) {
            String validNumber = ContactUtils.toValidNumber(number, ContactUtils.getDefaultCountryCode(), true);
            if (validNumber != null) {
                // The raw text is stored as the last called number before the call starts. The
                // same conversion is then repeated to pick between a call session and a plain
                // call, as in dialClickListener.
                getPreferences().putString("IDENTITI_CALL_NUMBER.com.beint.zangj.core.c.b", number, true);
                String validNumber2 = ContactUtils.toValidNumber(number, ContactUtils.getDefaultCountryCode(), true);
                if (ZangiEngine2.getInstance().getZangiNumberService().findZangiNumber(validNumber2) == null) {
                    CallUtils.startCallSession(getActivity(), number, validNumber2, true);
                } else {
                    CallUtils.startCall(getActivity(), validNumber2);
                }
            } else {
                showErrorMessage(R.string.invalid_number);
            }
        } else {
            // An empty field reloads the stored number if one exists; otherwise an error asks for
            // a number.
            if (getPreferences().getString("IDENTITI_CALL_NUMBER.com.beint.zangj.core.c.b", "").length() > 0) {
                setNumberText(getPreferences().getString("IDENTITI_CALL_NUMBER.com.beint.zangj.core.c.b", ""));
            } else {
                showErrorMessage(R.string.please_enter_calling_number);
            }
        }
    }

    private void startCallbackWithPermission() {
        boolean isGranted = PermissionManager.requestPermissionWithFlag(getActivity(),
                1001,
        true,
                (permissions, isAllGranted) -> {
                    if (isAllGranted) {
                        startZangiCall();
                    }
                });
        if(isGranted) {
            startZangiCall();
        }
    }

    private void startZangiCall() {
        enteredNumber = numberEditText.getText().toString();
        if (enteredNumber.length() > 0) {
            // Numbers unknown to the number service go through a callback request with its
            // progress view. When makeCallBack returns false, the result view is shown at once.
            // Known numbers get a plain call.
            if (ZangiEngine.getInstance2().getZangiNumberService().findZangiNumber(enteredNumber) == null) {
                showCallBackProgress(progressLayout, dialerLayout, progressBar);
                boolean isMakeCallback = makeCallBack(enteredNumber, progressLayout, dialerLayout);
                if (!isMakeCallback) {
                    showCallBackResult(progressLayout, dialerLayout);
                }
            } else {
                CallUtils.startCall(getActivity(), enteredNumber);
            }
        } else {
            if (numberEditText.length() > 0) {
                String validNumber = ContactUtils.toValidNumber(numberEditText.getText().toString(), ContactUtils.getDefaultCountryCode(), false);
                if (validNumber != null) {
                    getPreferences().putString("IDENTITI_CALL_NUMBER.com.beint.zangj.core.c.b", numberEditText.getText().toString(), true);
                    boolean connected = getConnectionService().isConnected();
                    if (!connected) {
                        showErrorMessage(R.string.not_connected_system_error);
                    }
                } else {
                    showErrorMessage(R.string.invalid_number);
                }
            } else {
                // With no text, the stored last-called number is reloaded if one exists; otherwise
                // an error asks for a number.
                if (getPreferences().getString("IDENTITI_CALL_NUMBER.com.beint.zangj.core.c.b", "").length() > 0) {
                    setNumberText(getPreferences().getString("IDENTITI_CALL_NUMBER.com.beint.zangj.core.c.b", ""));
                } else {
                    showErrorMessage(R.string.please_enter_calling_number);
                }
            }
        }
    }

}
