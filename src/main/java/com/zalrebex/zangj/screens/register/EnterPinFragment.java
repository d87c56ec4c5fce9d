/*
 * Runs the PIN verification step of registration: it requests a code from the registration
 * service, counts down, and checks a code that is typed or picked up automatically. On creation,
 * an existing user triggers a fresh SMS request, while a new user only starts the SMS countdown.
 * When a countdown ends, the screen switches to the audio-info state with an email-support button.
 * A four-character entry, a broadcast, or a number read from the call log reaches checkPin, after
 * which sendPin registers and picks the host's next screen. When FEATURE_FLAG_32 is set,
 * openPhotoCapture starts the call and SMS receivers and a call-log timer, and unregisterReceivers
 * stops them before each check.
 */
package com.zalrebex.zangj.screens.register;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.CallLog;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.ZangiApplication;
import com.zalrebex.zangj.ZangiCountDownTimer;
import com.zalrebex.zangj.core.callbacks.RegistrationCallback;
import com.zalrebex.zangj.core.contacts.FeatureFlags;
import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.core.model.http.ServiceResult;
import com.zalrebex.zangj.screens.BaseScreenFragment;
import com.zalrebex.zangj.smiley.DialogHelper;
import com.zalrebex.zangj.smiley.DimensionUtils;
import com.zalrebex.zangj.smiley.ProgressHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class EnterPinFragment extends BaseScreenFragment {

    private static final String TAG = EnterPinFragment.class.getCanonicalName();

    private EditText pinEditText;
    private TextView infoText;
    private TextView timerText;
    private TextView changeNumberText;
    private LinearLayout timerBackground;
    private CountDownTimer pinCountDownTimer;
    /**
     * Last state passed to showPinState, null until the first call. onConfigurationChanged reads
     * it to decide whether to rebuild the SMS text.
     */
    private PinState currentPinState = null;

    private Button sendEmailButton;

    /**
     * pinSmsText and pinAudioInfoText are built in onCreateView by formatting resource strings
     * with the user ID. showPinState searches them for '+' to find where the ID begins.
     */
    private String pinSmsText;
    private String pinAudioCallText;
    private String pinAudioInfoText;

    private TextView toManyAttemptsText;
	
	/**
	 * The receivers and the call-log timer stay null while inactive. The register and start
	 * methods check for null so repeated openPhotoCapture calls create no second instance, and the
	 * unregister and stop methods reset them to null.
	 */
	private BroadcastReceiver callReceiver = null;
    private BroadcastReceiver smsReceiver = null;
    private CountDownTimer readNumberTimer = null;

	/**
	 * The SMS and audio states choose which text and controls showPinState shows.
	 * PIN_LIMIT_REACHED hides them all after the service reports its daily limit.
	 */
	public enum PinState {
        PIN_SMS,
        PIN_AUDIO_INFO,
        PIN_LIMIT_REACHED,
        PIN_AUDIO_TIME,
        PIN_AUDIO_CALL,
    }

	public EnterPinFragment() {
    }

    public RegistrationHost getRegistrationHost() {
        return (RegistrationActivity) getActivity();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.enter_pin, container, false);

        getRegistrationHost().setTitle(R.string.title_enter_pin);
        getRegistrationHost().setToolbarVisibility(true);
        getRegistrationHost().setBackIconVisibility(true);

        // showPinState enlarges the range starting at the first '+' in these texts and spanning
        // the user ID that follows it.
        pinSmsText = String.format(getResources().getString(R.string.send_pin_code_reg), getRegistrationHost().getUserID());
        pinAudioInfoText = String.format(getResources().getString(R.string.check_phone_number), getRegistrationHost().getUserID());

        pinEditText = (EditText) view.findViewById(R.id.pin_code);
        pinEditText.addTextChangedListener(pinTextWatcher);

        // setLetterSpacing exists only from API 21, so older devices keep default spacing.
        if(Build.VERSION.SDK_INT >= 21) {
            pinEditText.setLetterSpacing(0.5f);
        }
        pinEditText.setHint("----");
        infoText = (TextView) view.findViewById(R.id.info_text);
        timerText = (TextView) view.findViewById(R.id.timer_text);
        changeNumberText = (TextView) view.findViewById(R.id.change_number_textview);
        timerBackground = (LinearLayout) view.findViewById(R.id.timer_text_bg);

        sendEmailButton = (Button) view.findViewById(R.id.send_email_btn);
        toManyAttemptsText = (TextView) view.findViewById(R.id.to_manyAttemps_textView);
        sendEmailButton.setOnClickListener(sendEmailListener);
        changeNumberText.setOnClickListener(changeNumberListener);

        // Existing users request a new code here. New users skip the request and only start the
        // SMS countdown, with no progress dialog.
        if (!getRegistrationHost().isNewUser()) {
            requestVerifyCode(PinState.PIN_SMS, false);
        } else {
            startCountdown(PinState.PIN_SMS);
        }

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getRegistrationHost().setTitle(R.string.title_enter_pin);
        // Rebuilt from the application's resources so the SMS text picks up the new configuration.
        pinSmsText = String.format(ZangiApplication.getInstance().getResources().getString(R.string.send_pin_code_reg), getRegistrationHost().getUserID());
        // Only the SMS state is redrawn. showPinState with 0 would write "0" into the timer, so
        // the current value is saved first and restored afterwards.
        if (currentPinState == PinState.PIN_SMS) {
            CharSequence timerValue = timerText.getText();
            showPinState(PinState.PIN_SMS, 0);
            timerText.setText(timerValue);
        }
    }

    private View.OnClickListener changeNumberListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Returns to the user-ID screen so the number can be changed.
            getRegistrationHost().goBackTo(RegistrationActivity.RegistrationScreen.ENTER_USER_ID);
        }
    };

    private View.OnClickListener sendEmailListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openEmailDraft();
        }
    };

    /**
     * timerMillis is shown in whole seconds: 90000 ms becomes "90" and 999 ms becomes "0". The
     * highlight runs from the first '+' for the ID length plus one, so with ID "12345" and '+' at
     * index 10, characters 10 to 16 (exclusive) are enlarged, covering the plus sign and the ID.
     * PIN_AUDIO_CALL also fires a new audio code request, and PIN_AUDIO_TIME changes only the
     * timer. PIN_LIMIT_REACHED hides the change-number link, which no state here shows again.
     */
    private void showPinState(PinState pinState, long timerMillis) {
        long totalSeconds = timerMillis / 1000;
        int startIndex, stopIndex;
        currentPinState = pinState;
        switch (pinState) {
            case PIN_SMS:
                startIndex = pinSmsText.indexOf('+');
                stopIndex = startIndex + getRegistrationHost().getUserID().length() + 1;
                infoText.setText(buildSizedText(pinSmsText, startIndex, stopIndex));
                timerText.setText(String.valueOf(totalSeconds));
                infoText.setVisibility(View.VISIBLE);
                timerBackground.setVisibility(View.VISIBLE);
                sendEmailButton.setVisibility(View.GONE);
                break;
            case PIN_AUDIO_CALL:
                startIndex = pinAudioCallText.indexOf('+');
                stopIndex = startIndex + getRegistrationHost().getUserID().length() + 1;
                infoText.setText(buildSizedText(pinAudioCallText, startIndex, stopIndex));
                timerText.setText(String.valueOf(totalSeconds));
                timerBackground.setVisibility(View.VISIBLE);
                sendEmailButton.setVisibility(View.GONE);
                requestVerifyCode(PinState.PIN_AUDIO_TIME, true);
                break;
            case PIN_AUDIO_INFO:
                startIndex = pinAudioInfoText.indexOf('+');
                stopIndex = startIndex + getRegistrationHost().getUserID().length() + 1;
                infoText.setText(buildSizedText(pinAudioInfoText, startIndex, stopIndex));
                timerText.setText("");
                infoText.setVisibility(View.VISIBLE);
                timerBackground.setVisibility(View.GONE);
                sendEmailButton.setVisibility(View.VISIBLE);
                break;
            case PIN_AUDIO_TIME:
                timerText.setText(String.valueOf(totalSeconds));
                timerBackground.setVisibility(View.VISIBLE);
                sendEmailButton.setVisibility(View.GONE);
                break;
            case PIN_LIMIT_REACHED:
                infoText.setVisibility(View.GONE);
                timerBackground.setVisibility(View.GONE);
                sendEmailButton.setVisibility(View.GONE);
                changeNumberText.setVisibility(View.GONE);
                break;
        }
        Logger.d(TAG, "TIMER_TEXT = " + timerText.getText().toString());
    }

    private TextWatcher pinTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            int length = editable.length();

            // Checks automatically at exactly four characters, with dialogs on; typing a fifth
            // character does not trigger another check. The field is disabled while the check
            // runs.
            if (length == 4) {
                checkPin(editable.toString(), true, false, false);
            }
        }
    };

    /**
     * startIndex must be 0 or more and endIndex no more than the length of str, because setSpan
     * rejects other ranges. The size is converted from 24dp to pixels for the current display.
     */
    private SpannableString buildSizedText(String str, int startIndex, int endIndex) {
        SpannableString spanString = new SpannableString(str);
        AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan((int) DimensionUtils.dpToPx(getResources(), 24.0f));
        spanString.setSpan(absoluteSizeSpan, startIndex, endIndex, 0);
        return spanString;
    }

    /**
     * Any state other than PIN_SMS asks for an audio code, and the device locale's language code
     * is sent. On success startCountdown runs for the requested state. A failure whose message is
     * "daily limit reached" (case-insensitive) switches to PIN_LIMIT_REACHED, and other failures
     * change nothing. A null result offers a retry dialog that repeats the same request with
     * dialogs on.
     */
    private void requestVerifyCode(final PinState pinState, final boolean showDialogs) {
        final boolean requestedAudio = pinState != PinState.PIN_SMS;
        getRegistrationService().getVerify(getRegistrationHost().getUserID(), Locale.getDefault().getLanguage(), requestedAudio, new RegistrationCallback() {
            @Override
            public Object onPreExecute() {
                String progressText = "";
                // getResources throws IllegalStateException when the fragment is detached, so the
                // progress text falls back to empty instead of breaking the callback.
                try {
                    progressText = getResources().getString(R.string.progress_text_get_verify);
                } catch (IllegalStateException | Resources.NotFoundException ex) {
                    Logger.e(TAG, ex.getMessage());
                }

                if (showDialogs) {
                    ProgressHelper.showProgress(getActivity(), "", progressText, true);
                }
                // processKeyDown2 stops any running countdown while the request is in flight.
                processKeyDown2();

                Logger.d(TAG, "REGISTRATION getVerify() onPreExecute");

                return null;
            }

            @Override
            public Object onPostExecute(ServiceResult<?> result) {
                Logger.d(TAG, "REGISTRATION getVerify() onPostExecute");

                if (showDialogs) ProgressHelper.dismissProgress();

                if (result != null) {
                    if (result.isOk()) {
                        startCountdown(pinState);
                    } else {
                        if ("daily limit reached".equalsIgnoreCase(result.getMessage())) {
                            showPinState(PinState.PIN_LIMIT_REACHED, 0);
                            toManyAttemptsText.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    DialogInterface.OnClickListener positiveButtonClick = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestVerifyCode(pinState, true);
                        }
                    };
                    DialogHelper.showConfirm(getActivity(), R.string.titel_zangi, R.string.not_connected, R.string.button_try_again, positiveButtonClick, true);
                }

                return null;
            }
        });
    }

    /**
     * Codes the server answered as rejected. The call-log timer skips numbers already listed so a
     * rejected caller number is not resent every tick; only that path reads the list.
     */
    private List<String> triedPins = new ArrayList<>();
    private void checkPin(final String pin, final boolean showDialogs, final boolean isAutoPin, final boolean isAutoAudio) {
    	// Stops the receivers and the call-log timer first so no second automatic check starts
    	// while this one runs. openPhotoCapture restarts them after a failure.
    	unregisterReceivers();
		
        Logger.d(TAG, "Checking pin isAutoPin " + isAutoPin + " isAutoAudio " + isAutoAudio);
        // showDialogs is true only for typed codes. Codes from the receivers and the call log fail
        // without dialogs.
        getRegistrationService().checkVerifyCode(getRegistrationHost().getUserID(), pin, isAutoAudio, new RegistrationCallback() {
            @Override
            public Object onPreExecute() {
                pinEditText.setEnabled(false);
                String progressText = "";
                try {
                    progressText = getResources().getString(R.string.progress_text_set_verify);
                } catch (IllegalStateException | Resources.NotFoundException ex) {
                    Logger.e(TAG, ex.getMessage());
                }
                ProgressHelper.showProgress(getActivity(), "", progressText, true);
                return null;
            }

            @Override
            public Object onPostExecute(ServiceResult<?> result) {
                pinEditText.setEnabled(true);
                ProgressHelper.dismissProgress();

                if (result != null) {
                    if (result.isOk()) {
                        // A result can be ok and still carry this exact error message. It is
                        // treated as a rejected code and registration is not attempted.
                        if (result.getMessage() != null) {
                            if (result.getMessage().equals("ERROR: invalide verifycode")) {
                                if (showDialogs) {
                                    DialogHelper.showConfirm(getActivity(), R.string.verification_failed_title, R.string.verification_failed_message, R.string.button_try_again, null, true);
                                }
                                triedPins.add(pin);
                                openPhotoCapture();
                                return null;
                            }
                        }

                        // Any other ok result, including one with a null message, goes on to
                        // registration with the same pin and flags.
                        sendPin(pin, isAutoPin, isAutoAudio);
                    } else {
                        if ("Pin code is not valid".equals(result.getMessage())) {
                            if (showDialogs) {
                                DialogHelper.showConfirm(getActivity(), R.string.verification_failed_title, R.string.verification_failed_message, R.string.button_try_again, null, true);
                            }
                        }
                    }
                } else {
                    showErrorMessage(R.string.not_connected_server_error);
                }

                // After a failure or no answer, automatic detection restarts. A null result is not
                // added to triedPins, so the same number can be tried again once the server
                // answers.
                if (result == null || (result != null && !result.isOk())) {
                    if (result != null) {
                        triedPins.add(pin);
                    }
                    openPhotoCapture();
                }
                return null;
            }
        });
    }

    /**
     * Registers with the user ID, the password held by the host and the verified pin. Success with
     * no message, or with any message other than the error text, records whether the code came
     * automatically. It shows AUTO_PIN_SUCCESS_SCREEN for an automatic code outside
     * manual-password mode and HTTP_REGISTRATION_OK otherwise.
     */
    private void sendPin(final String pin, final boolean isAutoPin, final boolean isAutoAudio) {
        getRegistrationService().registerWithVerifyCode(getRegistrationHost().getUserID(), getRegistrationHost().getPassword(), pin, isAutoAudio, new RegistrationCallback() {
            @Override
            public Object onPreExecute() {
                String progressText = "";
                try {
                    progressText = getResources().getString(R.string.progress_text_set_verify);
                } catch (IllegalStateException | Resources.NotFoundException ex) {
                    Logger.e(TAG, ex.getMessage());
                }
                ProgressHelper.showProgress(getActivity(), "", progressText, true);
                return null;
            }

            @Override
            public Object onPostExecute(ServiceResult<?> result) {
                ProgressHelper.dismissProgress();

                if (result != null) {
                    if (result.isOk()) {
                        if (result.getMessage() != null) {
                            // An ok result with this message is a rejection. The dialog appears,
                            // but detection is not restarted, because the restart below only
                            // follows failed or missing results.
                            if (result.getMessage().equals("ERROR: invalide verifycode")) {
                                DialogHelper.showConfirm(getActivity(), R.string.verification_failed_title, R.string.verification_failed_message, R.string.button_try_again, null, true);
                            } else {
                                getRegistrationHost().setIsAutoPinSuccessful(isAutoPin);
                                if (isAutoPin && !getRegistrationHost().isPasswordManuallyMode()) {
                                    getRegistrationHost().show(RegistrationActivity.RegistrationScreen.AUTO_PIN_SUCCESS_SCREEN);
                                } else {
                                    getRegistrationHost().show(RegistrationActivity.RegistrationScreen.HTTP_REGISTRATION_OK);
                                }
                            }
                        } else {
                            getRegistrationHost().setIsAutoPinSuccessful(isAutoPin);
                            if (isAutoPin && !getRegistrationHost().isPasswordManuallyMode()) {
                                getRegistrationHost().show(RegistrationActivity.RegistrationScreen.AUTO_PIN_SUCCESS_SCREEN);
                            } else {
                                getRegistrationHost().show(RegistrationActivity.RegistrationScreen.HTTP_REGISTRATION_OK);
                            }
                        }
                    } else {
                        if (result.getMessage() != null) {
                            if (result.getMessage().equals("Pin code is not valid")) {
                                DialogHelper.showConfirm(getActivity(), R.string.verification_failed_title, R.string.verification_failed_message, R.string.button_try_again, null, true);
                            }
                        }
                    }
                } else {
                    showMessageRes(R.string.not_connected_server_error);
                }

                // Restarts detection after a failed or missing registration result so another
                // automatic code can still arrive.
                if (result == null || (result != null && !result.isOk())) {
                    openPhotoCapture();
                }

                return null;
            }
        });
    }

    /**
     * verifyTimeout is both the SMS countdown length and the call-log window. remainingTime starts
     * at 90000 ms and is lowered on each tick, so a restarted polling timer only runs for what is
     * left, and tickInterval polls every 5 s.
     */
    private final long verifyTimeout = 90 * 1000;
    private long remainingTime = verifyTimeout;
    private int tickInterval = 5 * 1000;

    private void startCountdown(final PinState pinState) {
        processKeyDown2();
        // Audio states get 20 s; only PIN_SMS gets the 90 s verifyTimeout.
        long timeout = 20 * 1000;
        switch (pinState) {
            case PIN_SMS:
                timeout = verifyTimeout;
                break;
        }
        // The state and its starting seconds are shown before the timer starts, for example "90"
        // for PIN_SMS or "20" for an audio state.
        showPinState(pinState, timeout);
        // The pin state is passed as the finish object and comes back in onCountdownFinished, with
        // a 1000 ms step.
        pinCountDownTimer = new ZangiCountDownTimer(pinState, timeout, 1000, timerText, "") {
            @Override
            public void onCountdownFinished(Object finishObject) {
                cancel();

                if (finishObject instanceof PinState) {
                    // Returns when the host activity is gone so no view updates happen after
                    // detaching.
                    if (getRegistrationHost() == null) return;

                    PinState currentPinState = (PinState) finishObject;
                    // Each state handled here moves to PIN_AUDIO_INFO, which hides the timer and
                    // shows the email button.
                    switch (currentPinState) {
                        case PIN_SMS:
                            showPinState(PinState.PIN_AUDIO_INFO, 0);
                            break;
                        case PIN_AUDIO_CALL:
                        case PIN_AUDIO_TIME:
                        case PIN_AUDIO_INFO:
                            showPinState(PinState.PIN_AUDIO_INFO, 0);
                            break;
                    }
                }

                Logger.d(TAG, "REGISTRATION verifyCountDownTimer finalDialog()");
            }
        };
        pinCountDownTimer.start();
        showKeyboard(pinEditText);
    }

    /**
     * Cancels the pin countdown if one exists. It is called before a new countdown is created and
     * before each code request, so an older countdown does not finish into a state change later.
     */
    private void processKeyDown2() {
        if (pinCountDownTimer != null) {
            pinCountDownTimer.cancel();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Automatic detection starts at creation, before the view exists, so the call-log window
        // opens as soon as the screen is created.
        openPhotoCapture();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the receivers and the call-log timer when the fragment is destroyed so none
        // outlive it.
        unregisterReceivers();
    }

    /**
     * Does nothing unless FEATURE_FLAG_32 is set. Each helper does nothing when its receiver or
     * timer is already active.
     */
    private void openPhotoCapture() {
        if (FeatureFlags.FEATURE_FLAG_32) {
            registerCallReceiver();
            registerSmsReceiver();
            startNumberReading();
        }
    }

    private void unregisterReceivers() {
        if (FeatureFlags.FEATURE_FLAG_32) {
            unregisterCallReceiver();
            unregisterSmsReceiver();
            stopNumberReading();
        }
    }

    /**
     * Synchronized and null-checked so the receiver is registered once; a second call while it is
     * active does nothing.
     */
    private synchronized void registerCallReceiver() {
        if (callReceiver == null) {
            callReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String number = intent.getStringExtra("com.zalrebex.zangj.PHONE_NUMBER_FOR_LOGIN");
                    Logger.d("CALL_RECEIVER", "INCOMING_CALL_NUMBER_FROM_RECEIVER ==== " + number);
                    // Numbers longer than four characters are sent as an automatic audio code
                    // without dialogs; shorter ones are ignored.
                    if (number != null && number.length() > 4) {
                        checkPin(number, false, true, true);
                    }
                }
            };
            getActivity().registerReceiver(callReceiver, new IntentFilter("com.zalrebex.zangj.CALLING_PHONE_NUMBER_FOR_LOGIN"));
            Logger.d(TAG, "CALL Receiver registered");
        }
    }

    private synchronized void registerSmsReceiver() {
        if (smsReceiver == null) {
            smsReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String text = intent.getStringExtra("com.zalrebex.zangj.generic_sms_text");
                    // The PIN is the text after the first colon
                    if (text != null && text.toLowerCase().contains(":") && !text.endsWith(":")) {
                        // For example, "Code: 1234" becomes " 1234" and then "1234". Text ending
                        // in ':' is skipped earlier because nothing would follow the colon.
                        text = text.substring(text.indexOf(":") + 1);
                        text = text.trim();

                        checkPin(text, false, true, false);
                    }

                }
            };
            getActivity().registerReceiver(smsReceiver, new IntentFilter("com.zalrebex.zangj.generic_sms_receiver"));
            Logger.d(TAG, "SMS Receiver registered");
        }
    }

    private synchronized void unregisterCallReceiver() {
        if (callReceiver != null) {
            // Uses getActivity(), so this must run while attached. The field is reset to null so a
            // later register call creates a fresh receiver.
            getActivity().unregisterReceiver(callReceiver);
            callReceiver = null;
        }
    }

    private synchronized void unregisterSmsReceiver() {
        if (smsReceiver != null) {
            getActivity().unregisterReceiver(smsReceiver);
            smsReceiver = null;
        }
    }

    /**
     * Polls every tickInterval for what remains of remainingTime, passing the time elapsed since
     * the first start as the age limit. With remainingTime at 90000 and a tick at 80000 left,
     * calls up to 10000 ms old are accepted. Stopping and restarting resumes from the saved
     * remainingTime, not from the full 90 s.
     */
    private synchronized void startNumberReading() {
        if (readNumberTimer == null) {
            readNumberTimer = new CountDownTimer(remainingTime, tickInterval) {
                @Override
                public void onTick(long millisUntilFinished) {
                    Logger.d(TAG, "Read phone number timer tick " + millisUntilFinished / 1000);
                    remainingTime = millisUntilFinished;
                    CountDownTimer self = this;
                    if (self != null) {
                        String number = readLastCallNumber(getContext(), verifyTimeout - millisUntilFinished);
                        // Numbers the server already rejected are skipped so the same caller does
                        // not trigger a check on every tick.
                        if (number != null && !triedPins.contains(number)) {
                            checkPin(number, false, true, true);
                        }
                    }
                }

                @Override
                public void onFinish() {
                    Logger.d(TAG, "Read phone number timer Finish");
                }
            };
            readNumberTimer.start();
        }
    }

    private synchronized void stopNumberReading() {
        if (readNumberTimer != null) {
            readNumberTimer.cancel();
            readNumberTimer = null;
        }
    }

    // Number of the latest non-outgoing call that is at most timerDue ms old, or null
    private static String readLastCallNumber(Context context, long timerDue) {
        String number = null;
        try {
            String[] strFields = {
                    CallLog.Calls.NUMBER,
                    CallLog.Calls.CACHED_NORMALIZED_NUMBER,
                    CallLog.Calls.TYPE,
                    CallLog.Calls.DATE
            };
            // Sorted by date descending and limited to one row, so only the newest call is
            // considered. If that call is outgoing or older than timerDue, the result is null even
            // when an older incoming call would qualify.
            Cursor managedCursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, strFields, null, null, android.provider.CallLog.Calls.DATE + " DESC LIMIT 1");
            int number_index = managedCursor.getColumnIndex(CallLog.Calls.NUMBER);
            int type_index = managedCursor.getColumnIndex(CallLog.Calls.TYPE);
            int date_index = managedCursor.getColumnIndex(CallLog.Calls.DATE);
            if (managedCursor.moveToNext()) {
                number = managedCursor.getString(number_index);
                String callType = managedCursor.getString(type_index);
                String callDate = managedCursor.getString(date_index);
                // TYPE is read as a string and parsed. An incoming call made 3000 ms ago with
                // timerDue 10000 keeps its number, while one made 12000 ms ago yields null.
                if (Integer.parseInt(callType) != CallLog.Calls.OUTGOING_TYPE) {
                    Long callTime = Long.valueOf(callDate);
                    Long nowTime = System.currentTimeMillis();
                    Long delta = nowTime - callTime;

                    Logger.d(TAG, "Read phone number last number delta " + delta + " timerDue " + timerDue);

                    if (delta > timerDue) {
                        number = null;
                    }
                }else {
                    number = null;
                }
            }
            managedCursor.close();
        } catch (SecurityException ex) {
            Logger.e(TAG, ex.getMessage());
            number = null;
        } catch (Exception ex) {
            Logger.e(TAG, ex.getMessage());
            number = null;
        }

        return number;
    }

    private void openEmailDraft() {
        // The user ID is formatted with user_id_with_plus and then inserted into the draft body
        // text.
        String emailBodyText = String.format(getResources().getString(R.string.zangi_draft_email_text), String.format(getResources().getString(R.string.user_id_with_plus), getRegistrationHost().getUserID()));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri data = Uri.parse("mailto:" + "support@mail.example" + "?subject=" + getResources().getString(R.string.zangi_draft_email_subject) + "&body=" + emailBodyText);
        intent.setData(data);
        // Hands the mailto URI to any app that handles it. startActivity throws
        // ActivityNotFoundException if none does.
        startActivity(intent);
    }

    /**
     * Span that returns to the user-ID screen and is drawn without an underline.
     */
    ClickableSpan loginSpan = new ClickableSpan() {
        @Override
        public void onClick(View textView) {
            Logger.d(TAG, "REGISTRATION spanCallback onClick()");
            getRegistrationHost().goBackTo(RegistrationActivity.RegistrationScreen.ENTER_USER_ID);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    };
}
