/*
 * Provides an abstract base for the app's screen fragments. Static accessors fetch each service
 * from the engine singleton on every call, and instance helpers build the dialogs, toasts,
 * avatars, permission-gated launches and call and chat navigation that subclasses share. Chat
 * starts set the current conversation on the messaging service before the screen navigator opens
 * the conversation screen, so the order of those two calls matters. Static fields such as the
 * current screen id and the last toast are shared by all instances, while the destroyed flag and
 * the handler belong to each fragment. Many helpers call getActivity() without a null check, so
 * they must run while the fragment is attached. The language and font-scale changes end by killing
 * the process.
 */
package com.zalrebex.zangj.screens;

import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TimingLogger;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrebex.zangj.BuyCreditActivity;
import com.zalrebex.zangj.MainZangiActivity;
import com.zalrebex.zangj.R;
import com.zalrebex.zangj.ZangiApplication;
import com.zalrebex.zangj.ZangiEngine;
import com.zalrebex.zangj.adapter.AledtDialogAdapter;
import com.zalrebex.zangj.adapter.FontScaleSizeAdapter;
import com.zalrebex.zangj.adapter.MuteListAdapter;
import com.zalrebex.zangj.calls.CallUtils;
import com.zalrebex.zangj.core.contacts.ContactUtils;
import com.zalrebex.zangj.core.contacts.FeatureFlags;
import com.zalrebex.zangj.core.contacts.FileUtils;
import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.core.contacts.PermissionManager;
import com.zalrebex.zangj.core.contacts.PhoneContacts;
import com.zalrebex.zangj.core.model.contact.Profile;
import com.zalrebex.zangj.core.model.contact.ZangiContact;
import com.zalrebex.zangj.core.model.contact.ZangiNumber;
import com.zalrebex.zangj.core.model.http.ServiceResult;
import com.zalrebex.zangj.core.model.recent.RecentConversation;
import com.zalrebex.zangj.core.model.settings.ChatSettings.MuteState;
import com.zalrebex.zangj.core.model.sms.Conversation;
import com.zalrebex.zangj.core.signal.AVSession;
import com.zalrebex.zangj.core.transfer.AccountManager;
import com.zalrebex.zangj.core.transfer.ConfigurationService;
import com.zalrebex.zangj.core.transfer.ContactService;
import com.zalrebex.zangj.core.transfer.MediaManager;
import com.zalrebex.zangj.core.transfer.MessagingService;
import com.zalrebex.zangj.core.transfer.MuteManager;
import com.zalrebex.zangj.core.transfer.ProfileManager;
import com.zalrebex.zangj.core.transfer.RecentService;
import com.zalrebex.zangj.core.transfer.RegistrationService;
import com.zalrebex.zangj.core.transfer.SoundService;
import com.zalrebex.zangj.core.transfer.TransferManager;
import com.zalrebex.zangj.core.manager.impl.ProfileNameUtils;
import com.zalrebex.zangj.core.manager.impl.ExifUtils;
import com.zalrebex.zangj.core.manager.impl.StoragePaths;
import com.zalrebex.zangj.core.manager.impl.ZangiHttpClient;
import com.zalrebex.zangj.enums.ContactListType;
import com.zalrebex.zangj.model.AvatarResult;
import com.zalrebex.zangj.model.ContactDetails;
import com.zalrebex.zangj.model.MessageItem;
import com.zalrebex.zangj.model.VolumeSettings;
import com.zalrebex.zangj.screens.avatar.AvatarGenerator;
import com.zalrebex.zangj.screens.contacts.ContactsScreen;
import com.zalrebex.zangj.screens.contacts.MultiSelectContactsFragment;
import com.zalrebex.zangj.screens.phone.PhoneScreenState;
import com.zalrebex.zangj.screens.sms.ConversationFragment;
import com.zalrebex.zangj.screens.sms.MapLocationPicker;
import com.zalrebex.zangj.screens.sms.TakePhotoActivity;
import com.zalrebex.zangj.smiley.DialogHelper;
import com.zalrebex.zangj.smiley.DimensionUtils;
import com.zalrebex.zangj.ui.AudioRecorder;
import com.zalrebex.zangj.ui.ScreenNavigator;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Subclasses get every helper below. None of the shown methods are abstract, so a subclass only
 * adds its own screen behaviour.
 */
public abstract class BaseScreenFragment extends Fragment {

    /**
     * Log tag taken from the canonical name of this base class. Log lines written from subclasses
     * through these helpers carry this name, not the subclass name.
     */
    private static String tag = BaseScreenFragment.class.getCanonicalName();
    /**
     * Static, so one screen id is shared by every fragment instance. setCurrentScreen on any
     * instance overwrites it and getCurrentScreen reads it without an instance, so the last writer
     * wins.
     */
    protected static ScreenId currentScreen;

    /**
     * Last toast shown by showToast or showToastResource. It is kept so the next such call can
     * cancel it, which leaves at most one of these toasts on screen.
     */
    public static Toast toast;
    public static final Object lock = new Object();
    protected static Boolean enabled = false;

    private static CountDownTimer countDownTimer = null;

    /**
     * Filled through setNumber for subclasses to read. The methods of this class take their
     * numbers as parameters instead and do not read this field.
     */
    protected String number;
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    protected static long dayMillis = 24 * 60 * 60 * 1000;

    /**
     * Set in onDestroy and never reset, so once true the instance stays marked. navigateBack
     * checks it before touching the activity.
     */
    private boolean destroyed = false;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the fragment. showCallBackProgress posts view updates through it from a worker
     * thread, which works only when that looper is the main thread's.
     */
    final Handler handler = new Handler();

    public boolean isDestroyed() {
        return destroyed;
    }

    /**
     * Writes the static field, so the value is seen by every instance and by the static
     * getCurrentScreen.
     */
    public void setCurrentScreen(ScreenId currentScreen) {
        BaseScreenFragment.currentScreen = currentScreen;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    protected BaseScreenFragment() {
        destroyed = false;
    }

    /**
     * This accessor and the service accessors below ask the engine singleton on each call and keep
     * no reference. They return whatever the engine holds at that moment.
     */
    public static ScreenNavigator getNavigator() {
        ZangiEngine engine = (ZangiEngine) ZangiEngine.getInstance2();
        return engine.getScreenNavigator();
    }

    protected static AudioRecorder getVoiceRecorder() {
        ZangiEngine engine = (ZangiEngine) ZangiEngine.getInstance2();
        return engine.getVoiceRecorder();
    }

    protected static TransferManager getCoreManager() {
        ZangiEngine engine = (ZangiEngine) ZangiEngine.getInstance2();
        return engine.getTransferManager();
    }

    public static ScreenId getCurrentScreen() {
        return currentScreen;
    }

    /**
     * Returns quietly after onDestroy. Otherwise it hands off to the activity's back handling,
     * which still needs the fragment to be attached.
     */
    public void navigateBack() {
    	if (destroyed) 
    		return;
    	
        getActivity().onBackPressed();
    }

    /**
     * Blocking HTTP GET that reads the whole response body into one string. Lines are joined
     * without separators, so a body of the lines "ab" and "cd" comes back as "abcd". Any failure
     * is logged and the text read so far is returned, which is "" if nothing arrived. On the main
     * thread Android raises NetworkOnMainThreadException, which the catch turns into an empty
     * result, so callers should run it on a worker thread.
     */
    public static String fetchPinLanguage() {
        String pinLanguage = "";
        HttpURLConnection con = null;
        BufferedReader rd = null;
        try {
            URL url = new URL("https://api.example/appServices/v2/pinlanguage");
            con = (HttpURLConnection) url.openConnection();
            con.setDoInput(true);
            con.setDoOutput(false);
            con.setUseCaches(false);
            con.setDefaultUseCaches(false);
            con.setRequestProperty("Content-type", "text/html");
            // Asks the server to close the connection after this response, so the socket is not
            // kept alive for reuse.
            con.setRequestProperty("Connection", "close");
            con.connect();
            InputStream is = con.getInputStream();
            rd = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = rd.readLine()) != null) {
                pinLanguage += line;
            }
        } catch (Exception e) {
            Logger.error("", e.getMessage(), e);
        } finally {
            if (rd != null) {
                try {
                    rd.close();
                } catch (IOException e) {
                    Logger.error("", e.getMessage(), e);
                }
            }
            if (con != null) {
                con.disconnect();
            }
        }
        return pinLanguage;
    }

    protected static AccountManager getStorageService() {
        return ZangiEngine.getInstance2().getAccountService();
    }

    protected static ConfigurationService getPreferences() {
        return ZangiEngine.getInstance2().getConfigurationService();
    }

    public static AccountManager getContactStore() {
        return ZangiEngine.getInstance2().getAccountManager();
    }

    public static MediaManager getRegistrationManager() {
        return ZangiEngine.getInstance2().getMediaManager();
    }

    protected static ContactService getContactImporter() {
        return ZangiEngine.getInstance2().getContactService();
    }

    protected ProfileManager getProfileManager() {
        return ZangiEngine.getInstance2().getProfileManager();
    }

    protected static RecentService getMessageManager() {
        return ZangiEngine.getInstance2().getRecentService();
    }

    protected static MessagingService getConversationManager() {
        return ZangiEngine.getInstance2().getMessagingService();
    }

    protected static SoundService getDeviceManager() {
        return ZangiEngine.getInstance2().getSoundService();
    }

    protected static RegistrationService getRegistrationService() {
        return ZangiEngine.getInstance2().getNotificationService();
    }

    protected static MuteManager getMuteManager() {
        return ZangiEngine.getInstance2().getMuteManager();
    }

    protected ZangiEngine getApp() {
        ZangiEngine app = (ZangiEngine) ZangiEngine.getInstance2();
        return app;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Null messages are dropped rather than shown as an empty toast.
     */
    protected void showToastIfNotNull(String msg) {
        if (msg != null)
            showToastText(msg);
    }

    /**
     * Shows the error as a long toast through showToastRes, not as a dialog.
     */
    public void showErrorMessage(int msgId) {
        showToastRes(msgId);
    }

    protected void showMessageRes(final int messageId) {
        DialogHelper.showMessage(BaseScreenFragment.this.getActivity(), messageId, false);
    }

    /**
     * Delegates to the static helper, which does nothing when the fragment is detached and
     * getActivity() returns null.
     */
    public void showToastRes(final int messageId) {
        showToastResource(getActivity(), messageId);
    }

    /**
     * Inflates the custom toast layout and puts the message into its text view. A previous toast
     * held in the shared static field is cancelled first, so rapid calls replace one another
     * rather than queue. A null context makes the call a no-op.
     */
    public static void showToast(final Context context, final String message) {
        if (context != null) {
            LayoutInflater inflater = LayoutInflater.from(context);

            View toastView = inflater.inflate(R.layout.toast_layout, null);
            TextView sttv = (TextView) toastView.findViewById(R.id.toast_layout_text);
            sttv.setText(message);
            if (toast != null) {
                toast.cancel();
            }
            toast = new Toast(context);
            toast.setView(toastView);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Same flow as showToast, but the text comes from a string resource id, so that id must exist
     * or setText throws.
     */
    public static void showToastResource(final Context context, final int messageId) {
        if (context != null) {
            LayoutInflater inflater = LayoutInflater.from(context);

            View toastView = inflater.inflate(R.layout.toast_layout, null);
            TextView sttv = (TextView) toastView.findViewById(R.id.toast_layout_text);
            sttv.setText(messageId);
            if (toast != null) {
                toast.cancel();
            }
            toast = new Toast(context);
            toast.setView(toastView);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Unlike the static helpers, this builds a local Toast and leaves the shared field untouched.
     * These toasts are not cancelled by later calls and can queue behind one another. Nothing
     * happens when the fragment is detached.
     */
    public void showToastText(final String text) {
        FragmentActivity activity = getActivity();
        if(activity != null) {
            LayoutInflater inflater = LayoutInflater.from(activity);

            View toastView = inflater.inflate(R.layout.toast_layout, null);
            TextView sttv = toastView.findViewById(R.id.toast_layout_text);
            sttv.setText(text);

            Toast t = new Toast(activity);
            t.setView(toastView);
            t.setDuration(Toast.LENGTH_LONG);
            t.show();
        }
    }

    /**
     * Confirmation before blocking the given numbers. On confirm, the block manager blocks them
     * with the current region code, and the passed label switches to the unblock text so the same
     * control can undo it. Back or an outside tap dismisses the dialog without any change.
     */
    public void showBlockDialog(final List<String> numbers, final TextView textView) {
        if (getActivity() != null) {
            AlertDialog.Builder builder = DialogHelper.createBuilder(getActivity());
            builder.setTitle(R.string.bloc_button);
            builder.setMessage(R.string.block_contact_info_text);
            builder.setCancelable(true);

            builder.setPositiveButton(getActivity().getString(R.string.bloc_button).toUpperCase(),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getApp().getBlockManager().blockContacts(numbers, ContactUtils.getRegionCode());
                            // getActivity() is read again at click time, so the fragment must
                            // still be attached when the user confirms.
                            textView.setText(getActivity().getString(R.string.unblock_contact));
                        }
                    }
            );

            builder.setNegativeButton(getActivity().getString(R.string.cancel).toUpperCase(),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }
            );
            // The window size is applied after show() so it is not replaced by the dialog's own
            // sizing at show time. The width is 330 dp converted to pixels and the height wraps
            // the content. replaceCurrentDialog then hands the dialog to DialogHelper; the other
            // dialog helpers repeat this sequence.
            AlertDialog alert = builder.create();
            alert.show();
            alert.getWindow().setLayout(DimensionUtils.dp(330), WindowManager.LayoutParams.WRAP_CONTENT);
            DialogHelper.replaceCurrentDialog(alert);
        }
    }

    /**
     * Mirror of showBlockDialog: it unblocks the numbers and flips the label back to the block
     * text. It is not cancelable, so back and outside taps are ignored and the user must pick a
     * button.
     */
    public void showUnblockDialog(final List<String> numbers, final TextView textView) {
        if (getActivity() != null) {
            AlertDialog.Builder builder = DialogHelper.createBuilder(getActivity());
            builder.setTitle(R.string.unbloc_button);
            builder.setMessage(R.string.unblock_contact_text);
            builder.setCancelable(false);

            builder.setPositiveButton(getActivity().getString(R.string.unbloc_button).toUpperCase(),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getApp().getBlockManager().unblockContacts(numbers, ContactUtils.getRegionCode());
                            textView.setText(getActivity().getString(R.string.block_contact));
                        }
                    }
            );

            builder.setNegativeButton(getActivity().getString(R.string.cancel).toUpperCase(),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }
            );

            AlertDialog alert = builder.create();
            alert.show();
            alert.getWindow().setLayout(DimensionUtils.dp(330), WindowManager.LayoutParams.WRAP_CONTENT);
            DialogHelper.replaceCurrentDialog(alert);
        }
    }

    /**
     * Built on the AlertDialog itself rather than through the builder's button setters. The
     * negative slot carries the SMS invite, the neutral slot opens credit purchase and the
     * positive slot cancels; the slots decide where each label sits in the button row. message and
     * title are string resource ids.
     */
    protected void showInviteDialog(final String number, final int message, int title) {
        if (getActivity() != null) {
            AlertDialog.Builder builder = DialogHelper.createBuilder(getActivity());
            final AlertDialog dialog = builder.create();
            dialog.setTitle(title);
            dialog.setCancelable(false);
            dialog.setMessage((CharSequence) getString(message));
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.invite_btn).toUpperCase(),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            inviteBySms(number);
                        }
                    }
            );
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.learn_how).toUpperCase(),
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openBuyCredit();
                }
            });
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.cancel).toUpperCase(),
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog1, int which) {
                    dialog.cancel();
                }
            });
            dialog.show();
            dialog.getWindow().setLayout(DimensionUtils.dp(330), WindowManager.LayoutParams.WRAP_CONTENT);
            DialogHelper.replaceCurrentDialog(dialog);
        }
    }

    /**
     * One-button notice. It is not cancelable, so only OK closes it, and OK does nothing beyond
     * dismissing.
     */
    protected void showInfoDialog(int title, int message) {
        if (getActivity() != null) {
            AlertDialog.Builder builder = DialogHelper.createBuilder(getActivity());
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setCancelable(false);

            builder.setPositiveButton(getActivity().getString(R.string.ok).toUpperCase(),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }
            );
            AlertDialog alert = builder.create();
            alert.show();
            alert.getWindow().setLayout(DimensionUtils.dp(330), WindowManager.LayoutParams.WRAP_CONTENT);
            DialogHelper.replaceCurrentDialog(alert);
        }
    }

    /**
     * Sets the shared current conversation before navigating, because the extras passed to
     * ConversationFragment are empty and carry no conversation. TimingLogger records the splits
     * but writes them only when logging for its tag is enabled at VERBOSE.
     */
    protected void startConversation(Conversation conversation) {
        TimingLogger timings = new TimingLogger("asd", "pf -> startConversation");
        timings.addSplit("A");
        getConversationManager().setCurrentConversation(conversation);
        timings.addSplit("B");
        Bundle args = new Bundle();
        getNavigator().startScreenWithExtras(ConversationFragment.class, args);
        timings.addSplit("C");
        timings.dumpToLog();
    }

    /**
     * Same handoff as startConversation, plus unreadTime under the SCROLL_TO_MESSAGE key as the
     * scroll target.
     */
    protected void startConversationAt(Conversation conversation, long unreadTime) {
        getConversationManager().setCurrentConversation(conversation);
        Bundle args = new Bundle();
        args.putLong("com.zalrebex.zangj.SCROLL_TO_MESSAGE", unreadTime);
        getNavigator().startScreenWithExtras(ConversationFragment.class, args);
    }



    protected void startContactChat(final ZangiContact contact) {
        // If the contact has no stored numbers, they are loaded from the phone contacts. The list
        // is then read from the contact and checked.
        if (contact.getNumbers() == null || contact.getNumbers().isEmpty()) {// no stored numbers: load them from the phone contacts
            PhoneContacts.loadNumbersForContact(getActivity(), contact);
        }
        final List<ZangiNumber> numbers = contact.getNumbers();
        if (numbers != null) {
            // With several numbers, the user picks one from a list dialog built over all of the
            // contact's numbers. The tapped position is used directly as an index into numbers,
            // and the dialog is dismissed after the chat starts.
            if (numbers.size() > 1) {
                AledtDialogAdapter adapter = new AledtDialogAdapter(getActivity(), contact, AledtDialogAdapter.NumberFilter.ALL);
                AlertDialog.Builder b = DialogHelper.createBuilder(getActivity());
                b.setTitle(R.string.send_message);
                b.setAdapter(adapter,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                startChatWithNumber(numbers.get(which).getNumber(), contact.getName(), contact, false);
                                dialog.dismiss();
                            }
                        }
                );
                AlertDialog alertDialog = b.create();
                alertDialog.show();
                alertDialog.getWindow().setLayout(DimensionUtils.dp(330), WindowManager.LayoutParams.WRAP_CONTENT);
            } else if (numbers.size() == 1) {
                String number = numbers.get(0).getNumber();
                startChatWithNumber(number, contact.getName(), contact, false);
            }
        }
    }

    /**
     * Normalizes the number for the current region. A null result means the number could not be
     * parsed, and the user sees an invalid-number toast. A contact without an ext id is replaced
     * by a lookup in the contact store by the normalized number, so a bare contact object still
     * links to a stored contact when one exists. The conversation is made current before
     * ConversationFragment opens with the number under c_jid.
     */
    protected void startChatWithNumber(String number, String name, ZangiContact contact, boolean trial) {
        number = ContactUtils.normalizeNumber(number, ContactUtils.getRegionCode(), false);
        Logger.debug(tag, "!!!!!Start conversation with " + number);

        if (number == null) {
            showErrorMessage(R.string.invalid_number);
            return;
        }

        ContactUtils.getUserIdentifier();
        if (contact == null || contact.getExtId() == null) {
            contact = getContactStore().getContactByNumber(number);
        }
        Conversation conversation = new Conversation();
        conversation.setSelected(false);
        // With a contact, both the contact and the number are set; otherwise the conversation
        // holds only the number.
        if (contact != null) {
            conversation.setContactAndNumber(contact, number);
            conversation.setContact(contact);
        } else {
            conversation.setNumber(number);
        }

        // ChatNavigator's target is reset to -1 before a chat opens; startChatWithExtId does the
        // same.
        ScreenHolder.ChatNavigator.setTarget(-1);
        getConversationManager().setCurrentConversation(conversation);

        Bundle args = new Bundle();
        args.putString("com.zalrebex.zangj.c_jid", number);
        getNavigator().startScreenWithExtras(ConversationFragment.class, args);
    }

    /**
     * Opens ContactsScreen in single-chat mode with the selection passed as extras, instead of
     * opening a chat directly. The checks run in order: an unparsable number first, then the
     * user's own number, each ending in an error toast. The raw number, not its normalized form,
     * goes under KEY_SELECTED_NUMBER, and extId is added only when it is non-null.
     */
    protected void startChatWithExtId(String number, final Long extId) {
        String normalized = ContactUtils.normalizeNumber(number, ContactUtils.getRegionCode(), false);

        if (normalized == null) {
            showErrorMessage(R.string.invalid_number);
        } else if (normalized.equals(ContactUtils.getUserIdentifier())) {
            showErrorMessage(R.string.send_message_same_number);
        } else {
            Bundle args = new Bundle();
            if (extId != null) {
                args.putLong("com.zalrebex.zangj.selectedcontactextid", extId);
            }
            if (number != null) {
                args.putString("KEY_SELECTED_NUMBER", number);
            }
            args.putSerializable("FOR_WHICH_SCREEN", ContactsScreen.ChatMode.SINGLE_CHAT);
            ScreenHolder.ChatNavigator.setTarget(-1);
            getNavigator().startScreenWithExtras(ContactsScreen.class, args);
        }
    }

    /**
     * LOCATION_PROVIDERS_ALLOWED holds a comma-separated list of enabled providers. When the value
     * is readable and lacks gps, a dialog offers the location settings screen instead of the
     * picker; a null value falls through to the picker. The picker is started from the activity,
     * so its result reaches the activity's onActivityResult under REQUEST_CODE_LOCATION_PICKER,
     * not this fragment's.
     */
    private void showLocationPicker() {
        String GPS_Message = getString(R.string.GPS_text);
        String provider = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        if (provider != null && !provider.contains("gps")) {
            AlertDialog.Builder builder = DialogHelper.createBuilder(getActivity());
            builder.setTitle(R.string.GPS_title);
            builder.setMessage(GPS_Message);

            builder.setPositiveButton(getActivity().getString(R.string.turn_on).toUpperCase(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent onGPS = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    // NO_HISTORY keeps the settings screen off the back stack once the user leaves
                    // it.
                    onGPS.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(onGPS);
                }
            });
            builder.setNegativeButton(getActivity().getString(R.string.cancel).toUpperCase(), null);

            AlertDialog alert = builder.create();
            alert.show();
            alert.getWindow().setLayout(DimensionUtils.dp(330), WindowManager.LayoutParams.WRAP_CONTENT);
            DialogHelper.replaceCurrentDialog(alert);
        }else{
            Intent intent = new Intent(getActivity(), MapLocationPicker.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
            getActivity().startActivityForResult(intent, FeatureFlags.REQUEST_CODE_LOCATION_PICKER);
        }
    }

    /**
     * requestPermissionWithFlag returns true when access is already granted, and the picker then
     * opens at once. Otherwise it returns false, and the callback opens the picker only when the
     * final result is a grant. The contacts, video and photo launches below use the same two
     * paths.
     */
    protected void requestLocation() {
        boolean granded = PermissionManager.requestPermissionWithFlag(getActivity(), 1005, true, new PermissionManager.PermissionCallback() {
            @Override
            public void onResult(ArrayList<Pair<String, Boolean>> permissionAndFlag, boolean finalResult) {
                if (finalResult) {
                    showLocationPicker();
                }
            }
        });
        if (!granded)
            return;
        showLocationPicker();
    }

    /**
     * Same two-path pattern as requestLocation, ending in the multi-select contacts screen.
     */
    protected void requestContacts() {
        boolean granded = PermissionManager.requestPermissionWithFlag(getActivity(), 1006, true, new PermissionManager.PermissionCallback() {
            @Override
            public void onResult(ArrayList<Pair<String, Boolean>> permissionAndFlag, boolean finalResult) {
                if (finalResult) {
                    openContacts();
                }
            }
        });
        if (!granded)
            return;
        openContacts();
    }

    /**
     * Opens the multi-select contacts screen through the navigator, with the conversation-contacts
     * list type as its filter extra.
     */
    private void openContacts() {

        Intent im = new Intent();
        im.putExtra(FeatureFlags.LOAD_ONLY_NOT_ZANGI_CONTACTS, ContactListType.CONVERSTAION_CONTACTS);
        getNavigator().startScreenWithFlag(MultiSelectContactsFragment.class, im, null, false);
    }

    /**
     * Starts the capture activity in video mode, and EXTRA_VIDEO_QUALITY 0 asks for low quality.
     * Photo and video both use REQUEST_CODE_TAKE_PHOTO, so the request code alone does not tell
     * the two results apart.
     */
    private void openVideoCapture() {
        Intent i = new Intent(getActivity(), TakePhotoActivity.class);
        i.putExtra("capture_from_camera", "video");
        i.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        i.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
        getActivity().startActivityForResult(i, FeatureFlags.REQUEST_CODE_TAKE_PHOTO);
    }

    /**
     * Passes 1011 as its request code, the same value requestPhotoCapture passes.
     */
    protected void requestVideoCapture() {
        boolean granded = PermissionManager.requestPermissionWithFlag(getActivity(), 1011, true, new PermissionManager.PermissionCallback() {
            @Override
            public void onResult(ArrayList<Pair<String, Boolean>> permissionAndFlag, boolean finalResult) {
                if (finalResult) {
                    openVideoCapture();
                }
            }
        });
        if (!granded)
            return;
        openVideoCapture();
    }

    /**
     * Same launch as openVideoCapture in photo mode, without the quality extra.
     */
    private void openPhotoCapture() {
        Intent i = new Intent(getActivity(), TakePhotoActivity.class);
        i.putExtra("capture_from_camera", "photo");
        i.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        getActivity().startActivityForResult(i, FeatureFlags.REQUEST_CODE_TAKE_PHOTO);
    }

    protected void requestPhotoCapture() {
        boolean granded = PermissionManager.requestPermissionWithFlag(getActivity(), 1011, true, new PermissionManager.PermissionCallback() {
            @Override
            public void onResult(ArrayList<Pair<String, Boolean>> permissionAndFlag, boolean finalResult) {
                if (finalResult) {
                    openPhotoCapture();
                }
            }
        });
        if (!granded)
            return;
        openPhotoCapture();
    }

    /**
     * Uses the invitation text resource as the SMS body.
     */
    protected void inviteBySms(final String number) {
        sendSmsInvite(number, getText(R.string.invitation_email_text));
    }

    /**
     * From API 19, an SMSTO intent is aimed at the default SMS app when one is set. The number is
     * URI-encoded so characters such as + survive in the smsto: URI. Older versions fall back to a
     * VIEW intent of the mms-sms type with the number under address. sms_body is set in both
     * cases, and a failure to start, such as no app handling the intent, is logged rather than
     * thrown.
     */
    protected void sendSmsInvite(String number, CharSequence txt) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= 19) {
            String defaultApplication = Telephony.Sms.getDefaultSmsPackage(getActivity());
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(number)));
            if (defaultApplication != null) {
                intent.setPackage(defaultApplication);
            }
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setType("vnd.android-dir/mms-sms");
            intent.putExtra("address", number);
        }
        intent.putExtra("sms_body", txt);
        try {
            startActivity(intent);
        } catch (Exception e) {
            Logger.warning(tag, e.getMessage(), e);
        }
    }

    /**
     * Static so it can run from any context. Item 0 opens the multi-select contacts screen in
     * invite-friends mode through the navigator, and item 1 starts a mail share chooser, so the
     * order of the items array fixes these indexes.
     */
    public static void showInviteChooser(final Context context) {
        AlertDialog.Builder builder = DialogHelper.createBuilder(context);
        builder.setTitle(R.string.send_invitation_more);
        builder.setCancelable(true);
        CharSequence[] items = new CharSequence[]{
                context.getString(R.string.invite_by_SMS),
                context.getString(R.string.invite_by_mail)};

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:

                        Intent im = new Intent();
                        im.putExtra(FeatureFlags.LOAD_ONLY_NOT_ZANGI_CONTACTS, ContactListType.INVITE_FRIENDS);
                        getNavigator().startScreenWithFlag(MultiSelectContactsFragment.class, im, null, false);
                        break;
                    case 1:
                        sendInviteMail(context, context.getString(R.string.send_mail));
                        break;
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        dialog.getWindow().setLayout(DimensionUtils.dp(330), WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Plain-text share with a subject and body. The empty recipient array leaves the addresses for
     * the user to enter, and title labels the chooser.
     */
    public static void sendInviteMail(Context context, String title) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[0]);
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.send_invitation_more));
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.invitation_email_text));
        intent.setType("text/plain");
        context.startActivity(Intent.createChooser(intent, title));
    }

    /**
     * Grows the view vertically from zero to full height over 300 ms. Visibility changes at once,
     * so the view takes its layout space from the first frame. A view that is already visible is
     * left alone.
     */
    public void showView(final View view) {
        if (view.getVisibility() != View.VISIBLE) {
            ScaleAnimation fade_in = new ScaleAnimation(1f, 1f, 0f, 1f);
            fade_in.setDuration(300);
            view.startAnimation(fade_in);
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shrinks the view vertically to zero over 300 ms and sets GONE only when the animation ends,
     * so the view keeps its space until then. A view that is not visible is skipped, so repeated
     * calls do not restart the animation.
     */
    public void hideView(final View view) {
        if (view.getVisibility() == View.VISIBLE) {
            ScaleAnimation fade_out = new ScaleAnimation(1f, 1f, 1f, 0f);
            fade_out.setDuration(300);
            fade_out.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    view.setVisibility(View.GONE);
                }
            });
            view.startAnimation(fade_out);
        }
    }

    /**
     * Finds the first number of the contact whose normalized form equals uniq, stores the status
     * code and last activity time on it, and reports whether a match was made. uniq must already
     * be normalized the same way, and later duplicates of the same number are not updated. The
     * contact's number list must be non-null whenever both contact and uniq are given, since
     * isEmpty is called on it.
     */
    protected boolean updateNumberStatus(final ZangiContact contact, String uniq, int statusCode, long lastActiveTime) {

        boolean found = false;
        if (uniq != null && contact != null && !contact.getNumbers().isEmpty()) {
            for (ZangiNumber number : contact.getNumbers()) {
                if (number != null) {
                    String normalized = ContactUtils.normalizeNumber(number.getNumber(), ContactUtils.getRegionCode(), false);
                    if (normalized != null && normalized.equals(uniq)) {
                        number.setStatus(statusCode);
                        number.setLastActivity(lastActiveTime);
                        found = true;
                        break;
                    }
                }
            }
        }
        return found;
    }

    /**
     * Null or empty input returns at once. The import runs on a new plain thread so the caller is
     * not blocked; failures are only logged, and nothing reports back on success.
     */
    protected void importUnknownNumber(String number) {
        if (null == number || number.isEmpty())
            return;
        final List<String> numbers = new ArrayList<String>();
        numbers.add(number);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.debug(tag, "importing unknown number");
                    BaseScreenFragment.getContactImporter().importNumbers(numbers);
                } catch (Exception e) {
                    Logger.warning(tag, "couldnt import unknown number" + e.toString());
                }
            }
        }).start();
    }

    /**
     * Validates the number, rejects the user's own number, saves the raw number in preferences and
     * requires media registration before asking for a callback. It returns true once the
     * background request is queued, not when the request succeeds. Each rejection shows a toast
     * and returns false.
     */
    protected boolean makeCallBack(final String srcNumber, final RelativeLayout relativeLayout, final View view ) {
        boolean result = false;
        final String myNumber = ContactUtils.getUserIdentifier();
        final String number = ContactUtils.normalizeNumber(srcNumber, ContactUtils.getRegionCode(), false);
        if (number != null) {
            if (number.equals(myNumber)) {
                showErrorMessage(R.string.same_number_as_registred);
            } else {
                // Stored before the registration check, so the number is saved even when the
                // request is then refused as not connected.
                getPreferences().setString("IDENTITI_CALL_NUMBER.com.beint.zangj.core.c.b", srcNumber, true);
                if (!getRegistrationManager().isRegistered()) {
                    Logger.warning(tag, "Not registered yet");
                    showErrorMessage(R.string.not_connected_system_error);
                } else {
                    // Runs on the application's main executor. The two HTTP calls run in sequence.
                    // An IOException in the first leaves both results null, and one in the second
                    // leaves only registeredResult null. The fields carry registeredResult into
                    // onPostExecute, since only the callback result is returned.
                    new AsyncTask<Void, Void, ServiceResult<String>>() {
                        ServiceResult<String> callbackResult;
                        ServiceResult<Boolean> registeredResult;
                        @Override
                        protected ServiceResult<String> doInBackground(Void... params) {
                            Thread.currentThread().setName("makeCallBack");
                            try {
                                callbackResult = ZangiHttpClient.getInstance().requestCallback(number, false);
                                registeredResult = ZangiHttpClient.getInstance().isUserRegistered(number, false);
                            } catch (IOException e) {
                                Logger.error(tag, e.getMessage(), e);
                            }
                            return callbackResult;
                        }
                        @Override
                        protected void onPostExecute(ServiceResult<String> result) {
                            super.onPostExecute(result);
                            // A null result means the callback request failed outright, and a
                            // toast says so. An ok result shows nothing. A failed result with a
                            // known registration status shows the balance alert for registered
                            // numbers or the invite dialog for others, each only when
                            // SHOW_CALLBACK_ALERTS is set. In both of those cases the progress
                            // overlay is closed when one was passed.
                            if (result != null) {
                                if (!result.isOk() && registeredResult != null) {
                                    if(registeredResult.getBody()) {
                                        if (FeatureFlags.SHOW_CALLBACK_ALERTS)  {
                                            showAlertDialog(R.string.not_balance_callback, R.string.call_back);
                                        }
                                        if(relativeLayout != null) {
                                            showCallBackResult(relativeLayout, view);
                                        }
                                    } else {
                                        if(FeatureFlags.SHOW_CALLBACK_ALERTS) {
                                            showInviteDialog(number, R.string.not_balance_callback_not_zangi, R.string.call_back);
                                        }
                                        if(relativeLayout != null) {
                                            showCallBackResult(relativeLayout, view);
                                        }
                                    }
                                }
                            } else {
                                showErrorMessage(R.string.unable_to_make_callback);
                            }
                        }
                    }.executeOnExecutor(ZangiApplication.getMainExecutorService());
                    result = true;
                }
            }
        } else {
            showErrorMessage(R.string.invalid_number);
        }
        return result;
    }

    /**
     * Undoes showCallBackProgress: it hides the overlay, re-enables the home tab layout held in a
     * static field and re-enables the whole view tree.
     */
    protected void showCallBackResult(RelativeLayout relativeLayout, View view) {
        relativeLayout.setVisibility(View.GONE);
        HomeActivity.tabLayout.setEnabled(true);
        setViewEnabledTree(view, true);
    }

    /**
     * Closes the calling screen first, then clears the active AV session.
     */
    public void onCallClosed() {
        Logger.debug(tag, "PING-PONG OnRtmpEvent closeCall()");
        Logger.debug(tag, "!!!!!Finish time = " + System.currentTimeMillis());
        closeCallingScreen();
        AVSession.setActive((AVSession) null);
    }

    /**
     * Unblocks calls and clears the CALL_OUT_ACTION flag even when the fragment is detached. The
     * activity is cast to CallingFragmentActivity, so this must only run in fragments hosted
     * there, or the cast throws ClassCastException. A call screen started from the background
     * moves its task to the back before finishing.
     */
    protected void closeCallingScreen() {
        Logger.debug(tag, "PING-PONG OnRtmpEvent closeCall() closeCallingActivity()");
        CallUtils.setCallsBlocked(false);
        getPreferences().setBoolean("CALL_OUT_ACTION", false);
        if (getActivity() != null) {
            CallingFragmentActivity.chatScreenButtonsState = false;
            PhoneScreenState.callScreenActive = false;
            if(((CallingFragmentActivity)getActivity()).isStartedFromBackground()){
                getActivity().moveTaskToBack(true);
            }
            getActivity().finish();
            Logger.debug(tag, "!!!!!Activity finish");
        }
    }

    /**
     * An incoming session is rejected and any other is hung up; endCallIfIdle then decides whether
     * the screen closes. Without a session the screen closes at once and the method returns true.
     */
    protected boolean hangUpCall() {
        Logger.debug(tag, "!!!!!hangup call");
        boolean result = true;

        final AVSession session = getActiveSession();
        if (session != null) {
            long hangupTime = System.currentTimeMillis();
            Logger.debug(tag, "hangUpCall Session Id = " + session.getSessionId() + "getActivityArgs()=" + getActivityArguments().toString());
            Logger.debug(tag, "!!!!!HangUp time" + (System.currentTimeMillis() - hangupTime));
            if (session.isIncoming()) {
                session.reject();
            } else {
                session.hangUp();
            }
            result = endCallIfIdle();
        } else {
            closeCallingScreen();
        }

        return result;
    }

    /**
     * Checks the active session count under AVSession.lock, so code that changes sessions under
     * the same lock cannot interleave with the check. It returns true and closes the calling
     * screen only when no session is active. While another call is active the screen stays open.
     */
    protected boolean endCallIfIdle() {
        boolean result = false;

        synchronized (AVSession.lock) {
            if (AVSession.getActiveCount() > 0) {
                result = false;
            } else {
                result = true;
                closeCallingScreen();
            }
        }

        return result;
    }

    /**
     * Reads the session id from the activity-wide arguments bundle, not the fragment's own
     * arguments. It returns what AVSession.findById gives for that id, or null when the bundle has
     * no id.
     */
    protected AVSession getActiveSession() {
        AVSession session = null;
        Bundle bundle = getActivityArguments();
        String sessionId = bundle.getString("com.zalrebex.zangj.AV_SESSION_ID");
        if (sessionId != null)
            session = AVSession.findById(sessionId);
        return session;
    }

    /**
     * Shows the overlay, disables the tabs and the view tree, then fills the bar from 0 to 100 on
     * a worker thread at one step per 100 ms, so a full run takes about 10 seconds. After a
     * further 200 ms it posts showCallBackResult to restore the screen. Progress lives in a
     * one-element array because anonymous classes can only capture effectively final locals.
     * Interruptions are logged and the loop carries on.
     */
    public void showCallBackProgress(final RelativeLayout relativeLayout, final View view, final ProgressBar progressBar) {
        relativeLayout.setVisibility(View.VISIBLE);
        HomeActivity.tabLayout.setEnabled(false);
        setViewEnabledTree(view, false);
        final int[] progressValue = {0};
        new Thread(new Runnable() {
            public void run() {
                while (progressValue[0] < 100) {
                    progressValue[0]++;
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        Logger.error(tag, e.getMessage(), e);
                    }
                    handler.post(new Runnable() {
                        public void run() {
                            progressBar.setProgress(progressValue[0]);
                        }
                    });
                }
                if (progressValue[0] >= 100) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        Logger.error(tag, e.getMessage(), e);
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showCallBackResult(relativeLayout, view);
                            progressValue[0] = 0;
                        }
                    });
                }
            }
        }, "showCallBackThread").start();

    }

    /**
     * Delegates to the application-wide connectivity check.
     */
    public boolean isNetworkConnected() {
        return ZangiApplication.isNetworkConnected();
    }

    /**
     * Fills the avatar image, an optional blurred background and the name label, and returns true
     * when the label shows a number instead of a name. A contact with an ext id uses its
     * address-book photo, then the stored avatar file under its pp suffix, then generated initials
     * when useAvatarView is set. Otherwise the profile for uri supplies the name and stored
     * avatar, and a profile without an image is refreshed. With no profile, the formatted uri
     * becomes the label.
     */
    protected boolean loadContactAvatar(final ZangiContact contact, ImageView imageView, final ImageView backGroundImageView,
            final View progressBarCircularIndeterminate, TextView contactNameTextView, final String uri, final int noImageId, final boolean useAvatarView) {
        Bitmap bitmap = null;
        boolean isNameNumber = false;
        boolean useCache = false;
        if (contact != null && contact.getExtId() != null) {
            bitmap = loadContactPhoto(contact.getExtId(), imageView.getLayoutParams().height);
            String ppSuffix = contact.getPpUriSuffix();
            if (bitmap == null && ppSuffix != null) {
                bitmap = BitmapFactory.decodeFile(StoragePaths.contactsDir + contact.getPpUriSuffix() + "/avatar.png", new BitmapFactory.Options());
            }
            // useCache marks that no real photo was found. Any initials drawn next still fill the
            // image, but the background is left unchanged because setRoundedBitmap then receives
            // null.
            if (bitmap == null) {
                useCache = true;
            }
            if (bitmap == null && useAvatarView) {
                bitmap = loadInitialsAvatar(contact.getFirstName(), contact.getLastName(), contact.getExtId());
                imageView.setVisibility(View.VISIBLE);
            } else if (bitmap == null) {
                imageView.setVisibility(View.GONE);
            }
            contactNameTextView.setText(contact.getName());
        } else {
            Profile profile = ZangiEngine.getInstance2().getProfileManager().getProfile(uri);

            if (profile != null) {
                String firstName = profile.getFirstName();
                String lastName = profile.getLastName();
                String name = "";
                if (firstName != null && !firstName.isEmpty())
                    name = firstName;
                if (lastName != null && !lastName.isEmpty())
                    name = name + " " + lastName;
                // A name of spaces only counts as missing, and the formatted number with a leading
                // + is shown instead. Example: a null first name and the last name "Lee" give "
                // Lee", with a leading space, which still counts as a name.
                if (!name.replaceAll(" ", "").isEmpty()) {
                    isNameNumber = false;
                    contactNameTextView.setText(name);
                } else {
                    isNameNumber = true;
                    contactNameTextView.setText("+" + DimensionUtils.formatNumber(uri));
                }

                if (profile.getImg() != null && !profile.getImg().isEmpty()) {
                    bitmap = BitmapFactory.decodeFile(StoragePaths.contactsDir + profile.getNumber() + "/avatar.png", new BitmapFactory.Options());
                } else {
                    ZangiEngine.getInstance2().getProfileManager().refreshProfile(profile.getNumber(), true);
                }
            } else {
                String number = DimensionUtils.formatNumber(uri);
                if (number != null) {
                    // A plus sign is added when the formatted number lacks one and isValidNumber
                    // rejects it. A null format result leaves the label empty.
                    if (!number.startsWith("+") && !ContactUtils.isValidNumber(number)) {
                        number = "+" + number;
                    }
                } else {
                    number = "";
                }
                contactNameTextView.setText(number);
                isNameNumber = true;
            }
        }
        // With a bitmap and a background view, the progress view is made visible; without a
        // background view it is hidden. In this branch the foreground gets the bitmap through
        // roundCorners with radius 0.
        if (bitmap != null) {
            if (backGroundImageView != null) {
                setRoundedBitmap(backGroundImageView, useCache ? null : bitmap);
                if (progressBarCircularIndeterminate != null) {
                    progressBarCircularIndeterminate.setVisibility(View.VISIBLE);
                }

            } else if (progressBarCircularIndeterminate != null) {
                progressBarCircularIndeterminate.setVisibility(View.GONE);
            }
            imageView.setImageBitmap(FileUtils.roundCorners(bitmap, 0));
        } else {
            // Without any bitmap, a non-zero noImageId becomes a visible placeholder. With 0, the
            // image view is hidden and the progress view shown.
            if (noImageId != 0) {
                imageView.setImageResource(noImageId);
                imageView.setVisibility(View.VISIBLE);
                if (progressBarCircularIndeterminate != null) {
                    progressBarCircularIndeterminate.setVisibility(View.GONE);
                }
            } else {
                imageView.setVisibility(View.GONE);
                if (progressBarCircularIndeterminate != null)
                    progressBarCircularIndeterminate.setVisibility(View.VISIBLE);
            }
        }
        return isNameNumber;
    }

    /**
     * Looks for a real picture first and falls back to drawn initials. For a recent conversation
     * it tries the avatar file under the jid, then the profile's stored avatar. For a contact
     * object it tries the address-book photo, then the file under its pp suffix, then the
     * profile's avatar. A profile without an image triggers a refresh. The result carries the
     * bitmap, true only for a real picture, and the resolved display name.
     */
    protected AvatarResult<Bitmap, Boolean, String> resolveAvatar(Object object, String number, int avatarWidth, int initialsTextSize) {
        Bitmap result = null;
        String contactName = "";

        if (object != null) {
            if (object instanceof RecentConversation) {
                if (((RecentConversation) object).getJid() != null) {
                    result = BitmapFactory.decodeFile(StoragePaths.contactsDir + (((RecentConversation) object).getJid()) + "/avatar.png", new BitmapFactory.Options());
                }
                Profile profile = ZangiEngine.getInstance2().getProfileManager().getProfile(((RecentConversation) object).getJid());
                if (profile != null) {
                    String firstName = profile.getFirstName();
                    String lastName = profile.getLastName();
                    String name = "";
                    if (firstName != null && !firstName.isEmpty())
                        name = firstName;
                    if (lastName != null && !lastName.isEmpty())
                        name = name + " " + lastName;
                    // A name of spaces only is replaced by the jid, so the jid serves as the
                    // display name.
                    if (name != null && name.replaceAll(" ", "").isEmpty()) {
                        name = ((RecentConversation) object).getJid();
                    }
                    contactName = name;
                    if (result == null) {
                        if (profile.getImg() != null && !profile.getImg().isEmpty()) {
                            result = BitmapFactory.decodeFile(StoragePaths.contactsDir + profile.getNumber() + "/avatar.png", new BitmapFactory.Options());
                        } else {
                            ZangiEngine.getInstance2().getProfileManager().refreshProfile(profile.getNumber(), true);
                        }
                    }
                }
            }

            if (object instanceof ZangiContact) {
                try {
                    Uri ppUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, ((ZangiContact) object).getExtId());
                    InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(getActivity().getContentResolver(), ppUri, true);
                    if (null != is) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inTargetDensity = 160;
                        options.outWidth = avatarWidth;
                        options.outHeight = avatarWidth;
                        result = BitmapFactory.decodeStream(is, null, options);
                        is.close();
                    }
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
                String ppSuffix = ((ZangiContact) object).getPpUriSuffix();
                if (null == result && ppSuffix != null) {
                    result = BitmapFactory.decodeFile(StoragePaths.contactsDir + ((ZangiContact) object).getPpUriSuffix() + "/avatar.png", new BitmapFactory.Options());
                }
                // The profile is looked up by the pp suffix. An empty first name takes
                // contactName, which is still "" here because the recent-conversation branch did
                // not run. A name of spaces only becomes the pp suffix.
                Profile profile = ZangiEngine.getInstance2().getProfileManager().getProfile(((ZangiContact) object).getPpUriSuffix());
                if (profile != null) {
                    String firstName = profile.getFirstName();
                    String lastName = profile.getLastName();
                    if (firstName == null || firstName.isEmpty())
                        firstName = contactName;
                    if (lastName != null && !lastName.isEmpty())
                        firstName = firstName + " " + lastName;
                    if (firstName.replaceAll(" ", "").isEmpty()) {
                        firstName = ((ZangiContact) object).getPpUriSuffix();
                    }
                    contactName = firstName;
                    if (result == null) {
                        if (profile.getImg() != null && !profile.getImg().isEmpty()) {
                            result = BitmapFactory.decodeFile(StoragePaths.contactsDir + profile.getNumber() + "/avatar.png", new BitmapFactory.Options());
                        } else {
                            ZangiEngine.getInstance2().getProfileManager().refreshProfile(profile.getNumber(), true);
                        }
                    }
                }
            }
        }
        if (null == result) {
            // If nothing has been found yet, the file under number is tried, or under the
            // conversation's jid when number is empty. Reassigning the parameter affects only this
            // call.
            if ((number == null || number.isEmpty()) && object != null && object instanceof RecentConversation) {
                number = ((RecentConversation) object).getJid();
            }
            if (number != null) {
                result = BitmapFactory.decodeFile(StoragePaths.contactsDir + number + "/avatar.png", new BitmapFactory.Options());
            }
        }

        // Initials come from the first character of a display name: the stored contact's name when
        // one exists, else the profile display name, with a leading + removed. Example:
        // "+15550100" gives the initial 1. A non-empty contactName takes precedence over this
        // name. A contact object uses its first name and ext id instead.
        if (result == null) {
            AvatarGenerator avatarGenerator = new AvatarGenerator(getContext(), true);
            String name = "";
            if(object instanceof RecentConversation) {
                ZangiContact contact = ZangiEngine.getInstance2().getContactService().getContactByNumber(((RecentConversation) object).getJid());
                if (contact != null){
                    name = contact.getName();
                } else {
                    name = ProfileNameUtils.getDisplayName(ZangiEngine.getInstance2().getProfileManager().findProfile(((RecentConversation) object).getJid()), ((RecentConversation) object).getJid());
                }
                name = DimensionUtils.formatNumber(name);
                if (name.startsWith("+")) {
                    name = name.substring(1, name.length());
                }
                if(TextUtils.isEmpty(contactName)) {
                    result = avatarGenerator.drawInitials(name.substring(0, 1), ((RecentConversation) object).getContactId(), initialsTextSize);
                } else {
                    result = avatarGenerator.drawInitials(contactName.substring(0, 1), ((RecentConversation) object).getContactId(), initialsTextSize);
                }
            } else if(object instanceof ZangiContact) {
                result = avatarGenerator.drawInitials(((ZangiContact) object).getFirstName(), ((ZangiContact) object).getExtId(), initialsTextSize);
            }
            // makeCircle runs only on the generated bitmap; real pictures are returned without
            // clipping.
            result = DimensionUtils.makeCircle(result);
            AvatarResult<Bitmap, Boolean, String> avatarResult = new AvatarResult<>(result, false, contactName);
            return avatarResult;
        } else {
            AvatarResult<Bitmap, Boolean, String> avatarResult = new AvatarResult<>(result, true, contactName);
            return avatarResult;
        }
    }

    /**
     * Starts at expectedSize. While the text's measured width exceeds the view's measured width
     * and the size is above the minimum, it recurses with the size lowered by half the min-max
     * range. Example: min 20 px and max 40 px give a step of 10, so 40 tries 30 and then 20, where
     * it stops. The view must already be measured, since a width of 0 makes any non-empty text too
     * wide. The view is made visible once a size is chosen.
     */
    protected void fitTextSize(final TextView textView, float expectedSize) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, expectedSize);
        float minFontSize = getResources().getDimensionPixelSize(R.dimen.call_screens_name_min_size_dp);
        float maxFontSize = getResources().getDimensionPixelSize(R.dimen.call_screens_name_max_size_dp);
        float stepFontSize = (maxFontSize - minFontSize) / 2;
        int textWidth = textView.getMeasuredWidth();
        String textString = textView.getText().toString();
        Paint paint = new Paint();
        Rect textVerticesBound = new Rect();
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(textView.getTextSize());
        int textLenghth = textString.length();
        paint.getTextBounds(textString, 0, textLenghth, textVerticesBound);
        // The sum of the bounds' left and right edges is taken as the rendered text width.
        float maxValue = Math.abs(textVerticesBound.left + textVerticesBound.right);
        if (maxValue > textWidth && expectedSize > minFontSize) {
            fitTextSize(textView, expectedSize - stepFontSize);
        } else {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, expectedSize);
            textView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads a large photo into imageView and returns true in every path; the view is left
     * unchanged when no bitmap is found. With fromFile, the photos directory is used: image.png,
     * or avatar.png when image.png is missing, decoded scaled to maxPhotoSize. Otherwise a contact
     * with an ext id tries its address-book photo, then image.png and avatar.png under its pp
     * suffix, and a profile tries the same two files under its number. Falling back to avatar.png
     * also invalidates the avatar for jid.
     */
    protected boolean loadFullPhoto(final ZangiContact contact, ImageView imageView, final String jid, boolean fromFile) {
        Bitmap bitmap = null;
        if (fromFile) {
            String path = StoragePaths.photosDir + jid + "/image.png";
            File file = new File(path);
            if (!file.exists()) {
                path = StoragePaths.photosDir + jid + "/avatar.png";
            }
            try {
                bitmap = FileUtils.decodeScaled(path, FileUtils.maxPhotoSize.intValue());
            } catch (IOException e) {
                Logger.warning(tag, "setUserFullPhoto() e = " + e.toString());
            }
        } else {
            Profile profile = ZangiEngine.getInstance2().getProfileManager().getProfile(jid);
            if (contact != null && contact.getExtId() != null) {
                bitmap = loadContactPhoto(contact.getExtId(), imageView.getLayoutParams().height);
                String ppSuffix = contact.getPpUriSuffix();
                if (bitmap == null && ppSuffix != null) {
                    bitmap = BitmapFactory.decodeFile(StoragePaths.contactsDir + contact.getPpUriSuffix() + "/image.png", new BitmapFactory.Options());
                    if (bitmap == null) {
                        bitmap = BitmapFactory.decodeFile(StoragePaths.contactsDir + contact.getPpUriSuffix() + "/avatar.png", new BitmapFactory.Options());
                        getProfileManager().invalidateAvatar(jid);
                    }
                }
            } else if (profile != null) {
                if (profile.getImg() != null && !profile.getImg().isEmpty()) {
                    bitmap = BitmapFactory.decodeFile(StoragePaths.contactsDir + profile.getNumber() + "/image.png", new BitmapFactory.Options());
                    if (bitmap == null) {
                        bitmap = BitmapFactory.decodeFile(StoragePaths.contactsDir + profile.getNumber() + "/avatar.png", new BitmapFactory.Options());
                        getProfileManager().invalidateAvatar(jid);
                    }
                } else {
                    ZangiEngine.getInstance2().getProfileManager().refreshProfile(profile.getNumber(), true);
                }
                // Rotation from the EXIF orientation of the profile's image.png is applied to the
                // decoded bitmap so it displays upright.
                int rotation = ExifUtils.readOrientation(StoragePaths.contactsDir + profile.getNumber() + "/image.png");
                bitmap = ExifUtils.applyOrientation(bitmap, rotation);
            }
        }

        if (bitmap != null)
            imageView.setImageBitmap(bitmap);

        return true;
    }

    /**
     * Checks if the contact has an image. If yes, returns true.
     *
     * @param contact the Contact whose image has to be checked
     * @param jid     the jid of the contact
     * @return true if contact has an image, false otherwise
     */
    protected boolean hasContactPhoto(final ZangiContact contact, final String jid) {
        // The address-book photo stream is opened only to test that it exists and is closed at
        // once. Without one, a contact with a pp suffix defers to requestAvatar and returns its
        // result. A null contact, or one without an ext id, is judged by whether the profile for
        // jid has a non-empty image field.
        if (contact != null && contact.getExtId() != null) {
            Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.getExtId());
            InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(getActivity().getContentResolver(),
                    contactUri, true);
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Logger.warning(tag, e.getMessage(), e);
                }
                return true;
            }

            if (contact.getPpUriSuffix() != null) {
                return getProfileManager().requestAvatar(contact.getPpUriSuffix(), true);
            }
            return false;
        }

        Profile profile = ZangiEngine.getInstance2().getProfileManager().getProfile(jid);
        return profile != null && profile.getImg() != null && !profile.getImg().isEmpty();
    }

    /**
     * The background gets a copy blurred with radius 20. A null bitmap leaves the view's current
     * image unchanged.
     */
    private void setRoundedBitmap(final ImageView bitmapImageView, Bitmap bitmap) {
        if (bitmap != null)
            bitmapImageView.setImageBitmap(DimensionUtils.blurBitmap(bitmap, 20));
    }

    /**
     * Opens the contact's address-book photo, asking for the high-resolution one since the third
     * argument is true. It returns null when the contact has no photo or when any step throws;
     * errors are printed, not rethrown. It needs the fragment attached because it uses
     * getActivity().
     */
    public Bitmap loadContactPhoto(long extId, int avatarSize) {
        Bitmap bitmap = null;
        try {
            Uri ppUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, extId);
            InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(getActivity().getContentResolver(), ppUri, true);
            if (null != is) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inTargetDensity = 160;
                options.outWidth = avatarSize;
                options.outHeight = avatarSize;
                bitmap = BitmapFactory.decodeStream(is, null, options);
                is.close();
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return bitmap;
    }

    /**
     * Falls back to the application context when detached and returns null only when neither
     * context is available. The drawn avatar is clipped to a circle.
     */
    public Bitmap loadInitialsAvatar(String firstName, String lastName, long extId) {
        Context currenContext = getActivity() != null ? getActivity() : ZangiApplication.getContext();
        if (currenContext == null) {
            return null;
        }
        AvatarGenerator avatarGenerator = new AvatarGenerator(currenContext, true);
        Bitmap bmp = avatarGenerator.drawAvatar(firstName, lastName, extId);
        bmp = DimensionUtils.makeCircle(bmp);
        return bmp;
    }

    /**
     * Like restartInput2 below, this does nothing when the fragment is detached or v is null.
     */
    public void hideKeyboard(View v) {
        if (getActivity() != null && v != null)
            ((InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    protected void restartInput2(View v) {
        if (getActivity() != null && v != null)
            ((InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE)).restartInput(v);
    }

    /**
     * Asks for the keyboard twice. The first request comes at once with no flags. After 200 ms,
     * once the view can take focus, it requests focus, moves an EditText's cursor to the end of
     * its text and asks again with SHOW_IMPLICIT. The delayed step checks attachment again, since
     * the fragment may have been detached in the meantime.
     */
    protected void showKeyboard(final View v) {
        if (getActivity() != null && v != null) {
            final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    getActivity().INPUT_METHOD_SERVICE);
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        v.requestFocus();
                        if(v instanceof EditText) {
                            EditText et = (EditText)v;
                            et.setSelection(et.getText().length());
                        }
                        ((InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE)).showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            }, 200);
            imm.showSoftInput(v, 0);
        }
    }

    /**
     * Same shape as showInviteDialog without the invite button: negative cancels and positive
     * opens credit purchase. Its parameters are message then title, the reverse of
     * showInfoDialog's order.
     */
    protected void showAlertDialog(int message, int title) {
        if (getActivity() != null) {
            AlertDialog.Builder builder = DialogHelper.createBuilder(getActivity());
            final AlertDialog dialog = builder.create();
            dialog.setTitle(title);
            dialog.setCancelable(false);
            dialog.setMessage((CharSequence) getString(message));

            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel).toUpperCase(),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog1, int which) {
                            dialog.cancel();
                        }
                    });
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.learn_how).toUpperCase(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog1, int which) {
                    openBuyCredit();
                }
            });
            dialog.show();
            dialog.getWindow().setLayout(DimensionUtils.dp(330), WindowManager.LayoutParams.WRAP_CONTENT);
            DialogHelper.replaceCurrentDialog(dialog);
        }
    }

    /**
     * Either value of USE_BUY_CREDIT_ACTIVITY starts BuyCreditActivity from the activity, so
     * getActivity() must be non-null.
     */
    public void openBuyCredit() {
        Intent i;
        if (FeatureFlags.USE_BUY_CREDIT_ACTIVITY) {
            i = new Intent(getContext(), BuyCreditActivity.class);
            getActivity().startActivity(i);
        } else {
            i = new Intent(getContext(), BuyCreditActivity.class);
            getActivity().startActivity(i);
        }
    }


    /**
     * Depth-first: it sets the view, then recurses into every child, so nested groups at any depth
     * are covered.
     */
    protected void setViewEnabledTree(final View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int idx = 0; idx < viewGroup.getChildCount(); idx++) {
                setViewEnabledTree(viewGroup.getChildAt(idx), enabled);
            }
        }
    }

    /**
     * Returns the static arguments bundle of the main activity class, shared by all fragments, not
     * Fragment.getArguments().
     */
    public Bundle getActivityArguments() {
        Bundle bundle = MainZangiActivity.getArguments();
        return bundle;
    }

    /**
     * Builds one entry per language from three parallel resource arrays read at the same index, so
     * language_cod and language_nat_arrays must be at least as long as language_arrays. The
     * display name goes to description, the code to the email field and the native name to name.
     * The entry whose code equals the stored LANGUAGE_CODE, defaulting to "default", is marked
     * enabled, and every other entry is disabled.
     */
    protected List<ContactDetails> buildLanguageList() {
        List<ContactDetails> contactDetailsList = new ArrayList<ContactDetails>();

        String[] items = getResources().getStringArray(R.array.language_arrays);
        String[] cod = getResources().getStringArray(R.array.language_cod);
        String[] nat = getResources().getStringArray(R.array.language_nat_arrays);
        String selectedLanguageCode = getPreferences().getString(FeatureFlags.LANGUAGE_CODE, "default");
        for (int i = 0; i < items.length; i++) {
            ContactDetails details = new ContactDetails();
            details.setDescription(items[i]);
            details.setEmail(cod[i]);
            details.setName(nat[i]);

            if (selectedLanguageCode.equals(cod[i])) {
                details.setEnabled(true);
            } else {
                details.setEnabled(false);
            }
            contactDetailsList.add(details);
        }
        return contactDetailsList;
    }

    /**
     * Shown for an already muted conversation: confirm unmutes it, while cancel, back or an
     * outside tap leaves it muted.
     */
    protected void showMuteDialog(final Conversation conversation) {
        AlertDialog.Builder builder = DialogHelper.createBuilder(getActivity());
        final AlertDialog dialog = builder.create();
        dialog.setTitle(R.string.mute_button);
        dialog.setCancelable(true);
        dialog.setMessage((CharSequence) getResources().getString(R.string.mute_unmute_text));

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel).toUpperCase(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog1, int which) {
                        dialog.cancel();
                    }
                });
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.confirm).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog1, int which) {
                getMuteManager().unmute(conversation);
            }
        });
        dialog.show();
        dialog.getWindow().setLayout(DimensionUtils.dp(330), WindowManager.LayoutParams.WRAP_CONTENT);
        DialogHelper.replaceCurrentDialog(dialog);
    }

    /**
     * A muted conversation gets the unmute confirmation instead of the list. Otherwise the list
     * starts at index 1 of mute_array, and each item's state comes from MuteState.fromIndex with
     * the same index, so the array order must match the enum's indexes. Example: with offset 1,
     * list position 0 holds array entry 1 and its state. The click handler reads the state from
     * items, so it stays correct despite the shift. A null conversation does nothing.
     */
    protected void showMuteOptions(final Conversation conversation) {
        if (conversation != null) {
            final List<MessageItem> items = new ArrayList<MessageItem>();
            String[] isMutedArray = getResources().getStringArray(R.array.mute_array);

            MuteState type = getMuteManager().getMuteState(conversation);
            boolean isMuted = false;
            int offset = 0;

            if (type != null && !type.equals(MuteState.NOT_MUTED)) {
                isMuted = true;
                offset = 0;
            } else {
                offset = 1;
            }

            MuteListAdapter adapter;
            if (isMuted) {
                showMuteDialog(conversation);
            } else {
                for (int i = offset; i < isMutedArray.length; i++) {
                    MessageItem item = new MessageItem();
                    item.setText(isMutedArray[i]);
                    item.setType(MuteState.fromIndex(i));

                    if (isMuted) {
                        if (type.equals(MuteState.fromIndex(i))) {
                            item.setRead(true);
                        } else {
                            item.setRead(false);
                        }
                    }
                    items.add(item);
                }

                adapter = new MuteListAdapter(items, getActivity());
                AlertDialog.Builder builder = DialogHelper.createBuilder(getActivity());
                builder.setTitle(R.string.mute_button);
                builder.setCancelable(true);

                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Timed and forever states mute with the chosen state, and NOT_MUTED
                        // unmutes.
                        MuteState muteState = items.get(which).getType();
                        switch (muteState) {
                            case MUTED_15_MIN:
                            case MUTED_60_MIN:
                            case MUTED_8_HRS:
                            case MUTED_24_HRS:
                            case MUTED_FOREVER:
                                getMuteManager().mute(conversation, muteState);
                                break;
                            case NOT_MUTED:
                                getMuteManager().unmute(conversation);
                                break;
                        }
                    }
                });

                AlertDialog alert = builder.create();
                alert.setCanceledOnTouchOutside(true);
                alert.show();
                alert.getWindow().setLayout(DimensionUtils.dp(330), WindowManager.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    /**
     * Applies one mute choice to several conversations. A null entry ends the method with no
     * dialog. The loop records each conversation's state, and the first muted one hands over to
     * confirmMuteAll. Otherwise the item list and adapter are rebuilt for each conversation, and
     * the last build is the one shown. On a pick, the state is applied to the conversations at the
     * indexes counted by muteStateList, whose length equals the list's once the loop completes.
     */
    protected void showMuteOptionsList(final List<Conversation> conversationList) {
        List<MessageItem> items = new ArrayList<MessageItem>();
        final List<MuteState> muteStateList = new ArrayList<>();

        String[] isMutedArray;
        MuteListAdapter adapter = null;
        for (int j = 0; j < conversationList.size(); j++) {
            if(conversationList.get(j) == null)
                return;
            items = new ArrayList<MessageItem>();
            isMutedArray = getResources().getStringArray(R.array.mute_array);

            MuteState muteState = getMuteManager().getMuteState(conversationList.get(j));
            muteStateList.add(muteState);
            boolean isMuted = false;
            int offset = 0;

            if (muteState != null && !muteState.equals(MuteState.NOT_MUTED)) {
                isMuted = true;
                offset = 0;
            } else {
                offset = 1;
            }

            // one muted conversation turns the choice into unmuting them all
            if (isMuted) {
                confirmMuteAll(conversationList);
                return;
            }
            for (int i = offset; i < isMutedArray.length; i++) {
                MessageItem item = new MessageItem();
                item.setText(isMutedArray[i]);
                item.setType(MuteState.fromIndex(i));

                if (isMuted) {
                    if (muteState.equals(MuteState.fromIndex(i))) {
                        item.setRead(true);
                    } else {
                        item.setRead(false);
                    }
                }

                items.add(item);
            }
            adapter = new MuteListAdapter(items, getActivity());
        }
        // Copied into a final local so the click listener can capture the last built list.
        final List<MessageItem> finalItems = items;
        AlertDialog.Builder builder = DialogHelper.createBuilder(getActivity());
        builder.setTitle(R.string.mute_button);
        builder.setCancelable(true);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(muteStateList.size()!=0) {
                    for (int i = 0; i < muteStateList.size(); i++) {
                        MuteState muteState1 = finalItems.get(which).getType();
                        switch (muteState1) {
                            case MUTED_15_MIN:
                            case MUTED_60_MIN:
                            case MUTED_8_HRS:
                            case MUTED_24_HRS:
                            case MUTED_FOREVER:
                                getMuteManager().mute(conversationList.get(i), muteState1);
                                break;
                            case NOT_MUTED:
                                getMuteManager().unmute(conversationList.get(i));
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
        alert.getWindow().setLayout(DimensionUtils.dp(330), WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Confirm unmutes every conversation in the list in order; cancel leaves all of them
     * unchanged.
     */
    protected void confirmMuteAll(final List<Conversation> conversations) {

        AlertDialog.Builder builder = DialogHelper.createBuilder(getActivity());
        final AlertDialog dialog = builder.create();
        dialog.setTitle(R.string.mute_button);
        dialog.setCancelable(true);
        dialog.setMessage((CharSequence) getResources().getString(R.string.mute_unmute_text));

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel).toUpperCase(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog1, int which) {
                        dialog.cancel();
                    }
                });
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.confirm).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog1, int which) {
                for (int i = 0; i < conversations.size(); i++)
                    getMuteManager().unmute(conversations.get(i));
            }
        });
        dialog.show();
        dialog.getWindow().setLayout(DimensionUtils.dp(330), WindowManager.LayoutParams.WRAP_CONTENT);
        DialogHelper.replaceCurrentDialog(dialog);

    }

    /**
     * muteTime is the end of the mute in milliseconds and is unboxed, so it must be non-null.
     * Timed states show the short formatted time, prefixed with the tomorrow text when it falls on
     * the next weekday. Forever shows off when muted is true and on otherwise, and not muted shows
     * on. A null text view does nothing.
     */
    public void showMuteStatus(MuteState type, Long muteTime, TextView muteTextView, boolean muted) {
        if (muteTextView != null) {

            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(muteTime);
            int day = c.get(Calendar.DAY_OF_WEEK);
            int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
            String mute_time = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(c.getTime());
            // DAY_OF_WEEK runs from 1 to 7, and currentDay % 7 + 1 wraps at the end of the week:
            // today 7 gives 1 and today 3 gives 4.
            if (day == currentDay % 7 + 1) {
                mute_time = getResources().getString(R.string.mute_till_tomorrow_text) + " " + mute_time;
            }

            switch (type) {
                case NOT_MUTED:
                    muteTextView.setText(getResources().getString(R.string.on));
                    break;
                case MUTED_15_MIN:
                case MUTED_60_MIN:
                case MUTED_8_HRS:
                case MUTED_24_HRS:
                    muteTextView.setText(String.format(getResources().getString(R.string.mute_till_text), mute_time));
                    break;
                case MUTED_FOREVER:
                    muteTextView.setText(muted ? getResources().getString(R.string.off) : getResources().getString(R.string.on));
                    break;
            }
        }
    }

    /**
     * Parses each font_scale_arrays entry as a float, so every entry must be numeric. The stored
     * FONT_SCALE_SIZE, defaulting to the system font scale, is snapped to the nearest listed
     * value, and that entry is marked through its muted flag. Picking an entry sets
     * IS_LANGUAGE_CHANGE before changeFontScale, which ends the process.
     */
    protected void showFontScaleDialog() {
        float currentFontScale = ZangiApplication.getContext().getApplicationContext().getResources().getConfiguration().fontScale;
        final List<VolumeSettings> items = new ArrayList<>();
        String[] isFontScalSize = getResources().getStringArray(R.array.font_scale_arrays);
        float[] fontScaleArr = new float[isFontScalSize.length];

        for (int i = 0; i < isFontScalSize.length; i++) {
            fontScaleArr[i] = Float.parseFloat(isFontScalSize[i]);
        }

        float findScale = getPreferences().getFloat("FONT_SCALE_SIZE", currentFontScale);
        findScale = findClosestScale(fontScaleArr, findScale);

        FontScaleSizeAdapter adapter;
        for (float scale : fontScaleArr) {
            VolumeSettings scaleSize = new VolumeSettings();
            scaleSize.setVolume(scale);
            // Exact float comparison works here because findScale is one of the array's own values
            // after snapping.
            if (findScale == scaleSize.getVolume()) {
                scaleSize.setMuted(true);
            } else {
                scaleSize.setMuted(false);
            }
            items.add(scaleSize);
        }

        adapter = new FontScaleSizeAdapter(items, getActivity());
        AlertDialog.Builder builder = DialogHelper.createBuilder(getActivity());
        builder.setTitle(R.string.font_scale_size_alert_title);
        builder.setCancelable(true);

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getPreferences().setBoolean(FeatureFlags.IS_LANGUAGE_CHANGE, true, true);
                changeFontScale(items.get(which).getVolume());
            }
        });

        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
        alert.getWindow().setLayout(DimensionUtils.dp(330), WindowManager.LayoutParams.WRAP_CONTENT);
    }
    /**
     * Linear scan for the entry nearest findScale. On a tie the earlier entry wins, because only a
     * strictly smaller difference replaces it. Example: entries 0.85, 1.0 and 1.15 with a stored
     * 1.1 give differences of 0.25, 0.1 and about 0.05, so 1.15 is returned. The array must not be
     * empty.
     */
    private float findClosestScale(float[] fontScaleArr, float findScale) {
        int index = 0;
        float minDiff = Math.abs(fontScaleArr[0] - findScale);
        for (int i = 1; i < fontScaleArr.length; i++) {
            float diff = Math.abs(fontScaleArr[i] - findScale);
            if (diff < minDiff) {
                minDiff = diff;
                index = i;
            }
        }

        return fontScaleArr[index];
    }

    /**
     * "default" is resolved to the device language before the Locale is built, and the Locale is
     * set on the current configuration object. The activity in BaseFragmentActivity.sInstance is
     * then finished and the process killed, so the language shows on the next launch. Nothing
     * after killProcess runs.
     */
    public void changeLanguage(String language) {
        String languageCode = language;
        if (language.equals("default")) {
            language = Locale.getDefault().getLanguage();
        }
        Locale locale = new Locale(language);
        Resources resources = getResources();
        resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        // The code is saved before the process is killed, so the next launch reads the new
        // language. The chosen code, including "default", is what gets stored.
        getPreferences().setString(FeatureFlags.LANGUAGE_CODE, languageCode);
        if (BaseFragmentActivity.sInstance != null) {
            BaseFragmentActivity.sInstance.finish();
        }
        Process.killProcess(Process.myPid());
    }

    /**
     * FONT_SCALE_SIZE is written before the process ends, so showFontScaleDialog and the next
     * launch read the new value. updateConfiguration applies the scale to these resources until
     * the kill.
     */
    public void changeFontScale(float fontScale) {
        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        configuration.fontScale = fontScale;
        getPreferences().setFloat("FONT_SCALE_SIZE", fontScale, true);
        resources.updateConfiguration(configuration, displayMetrics);
        if (BaseFragmentActivity.sInstance != null) {
            BaseFragmentActivity.sInstance.finish();
        }
        Process.killProcess(Process.myPid());
    }

    /**
     * Returns null when no user name has been stored.
     */
    public String getUsername() {
        String result = getPreferences().getString("IDENTITY_USERNAME.com.beint.zangj.core.c.b", null);
        return result;
    }

    /**
     * Starts activityClass with the fragment class under the FragmentName extra. Extras, flags and
     * the action extra are copied from intent only when it has extras, and a missing action reads
     * as 0; intent itself must be non-null. SINGLE_TOP and NO_ANIMATION are always added, and the
     * result returns to this fragment's onActivityResult with requestCode.
     */
    protected void startFragmentForResult(Class<?> classFragment, Class<?> activityClass, Intent intent, int requestCode) {
        Intent i = new Intent(getActivity(), activityClass);
        if (intent.getExtras() != null) {
            i.putExtras(intent.getExtras());
            i.addFlags(intent.getFlags());
            i.putExtra(FeatureFlags.ZANGI_ACTION, intent.getExtras().getInt(FeatureFlags.ZANGI_ACTION));
        }
        i.putExtra("com.zalrebex.zangj.FragmentName", classFragment);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(i, requestCode);
    }

    /**
     * Marks the instance destroyed before the superclass runs, so navigateBack stops reaching the
     * activity from then on.
     */
    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    /**
     * Screen identifiers. The static currentScreen field holds at most one of them at a time.
     */
    public enum ScreenId {
        ABOUT_T,
        AV_QUEUE_T,

        CHAT_T,
        CHAT_WITH_T,
        CHAT_QUEUE_T,
        CODECS_T,
        CODERETRIVE_T,
        CONTACTS_T,
        CONVERSATION_T,
        COUNTRY_T,
        DIALER_T,
        DIFFERENT_T,
        EDITCONTACT_T,
        FILETRANSFER_QUEUE_T,
        FILETRANSFER_VIEW_T,
        GET_CODE_T,
        HOME_T,
        GET_CODE_ERROR,
        HOME_T1,
        HAWK_T,
        IDENTITY_T,
        INTERCEPT_CALL_T,
        GENERAL_T,
        MESSAGING_T,
        MORE_T,
        ROAMING,
        EDITROAMING,
        ADD_ROAMING,
        NATT_T,
        NETWORK_T,
        PRESENCE_T,
        QOS_T,
        SETTINGS_T,
        SETTINGS1_T,
        SETUPSPLASH_T,
        SIGN_T,
        CHAT_SETTING_T,
        CHAT_SETTINGS_T,
        SECURITY_T,
        SPLASH_T,
        PROFILE_T,
        XMPP_CHAT_T,
        TAB_RECENT_T,
        TAB_CONTACTS,
        TAB_HISTORY_T,
        TAB_INFO_T,
        TAB_ONLINE,
        TAB_MESSAGES_T,
        TAB_SMS_T,
        ADD_CONTACT_NEW,
        AV_UTILS,


        CALL_TRYING,
        VIDEO_CALL,
        INCOMING_CALL,
        OUTGOING_CALL,
        IN_CALL,

        SIGN_IN,
        PROXITI_BASE,
        ZNAGI_MESSAGE_DIALOG,
        USER_PROMOTIONS,
        RATE_GET_FRAGMENT,
        GETTING_STARTED_FRAGMENT,
        BALANCE_FRAGMENT,
        AV_T,
        STICKER_GRID_VIEW,
        MY_FREE_MINUTES,
        FREE_MINUTES_LIST,
        SHARE_FACEBOOK,
        BASE_AV_CALL_SCREEN,
        VERIFY_FIRST_LOGIN,
        JOIN_ZANGI,
        FORGOT_PASS,
        GROUP_CHAT,

        RESET_PASS,
        USER_NUMBER,
        SCREEN_VERIFY_NUMBER,
        USER_NUMBER_FORGOT_PASS,
        SMILE_GRID,
        FILE_TANS_FRAGMENT,
        FREE_MINUTES_INFO_FRAGMENT,
        ENTER_PIN_FRAGMENT,

        STICKERS_LIST, STICKERS_PREVIEW,
        SCREEN_BUSY,

        SCREEN_UNAVAILABLE,
        THUMBNAIL_GALLERRY_FRAGMENT,
        VIDEO_THUMBNAIL_GALLERRY_FRAGMENT, IMAGE_SEND_FRAGMENT, MULTISELECT_LIST,
        R_SH_IN_RATE, R_SH_IN_SHARE, R_SH_IN_INVITE, STICKER_SHARE, RATES_FRAGMENT,
        SHARED_MEDIA_FRAGMENT,

        ABOUT_CREDIT,


    }
}
