/*
 * Starts calls and handles the number action menu. Direct calls go from startCall to placeCall;
 * call-outs go from callNumber to callWithListener to startCallSession. Both paths then run
 * through checkPermissionThenCall, createCallSession and openCallScreen, and each stops early with
 * a toast or dialog on connection, registration or block-list problems. AVSession.sessionsLock
 * guards the active-session check together with session creation, and a preference flag written by
 * setCallsBlocked decides in placeCall whether extension numbers may be called. showContactMenu
 * maps menu entries to dispatchCall, which routes to these paths or sends broadcasts.
 */
package com.zalrebex.zangj.calls;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.view.Window;

import com.zalrebex.zangj.AbstractZangiActivity;
import com.zalrebex.zangj.MainZangiActivity;
import com.zalrebex.zangj.R;
import com.zalrebex.zangj.ZangiApplication;
import com.zalrebex.zangj.ZangiEngine;
import com.zalrebex.zangj.ZangiEngine2;
import com.zalrebex.zangj.ZangiMainApplication;
import com.zalrebex.zangj.core.contacts.ContactUtils;
import com.zalrebex.zangj.core.contacts.FeatureFlags;
import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.core.contacts.PermissionManager;
import com.zalrebex.zangj.core.contacts.Strings;
import com.zalrebex.zangj.core.media.MediaType;
import com.zalrebex.zangj.core.signal.AVSession;
import com.zalrebex.zangj.screens.BaseScreenFragment;
import com.zalrebex.zangj.screens.CallingFragmentActivity;
import com.zalrebex.zangj.screens.ScreenHolder.ChatNavigator;
import com.zalrebex.zangj.screens.sms.ToggleListener;
import com.zalrebex.zangj.smiley.ConnectionHelper;
import com.zalrebex.zangj.smiley.DialogHelper;
import com.zalrebex.zangj.smiley.DimensionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CallUtils {
    /**
     * Used as the log tag in createCallSession.
     */
    private static String className = CallUtils.class.getCanonicalName();

    /**
     * Shows a not-connected toast when the group service is disconnected, and the connection
     * dialog when it is neither registered nor registering. Otherwise it delegates to placeCall.
     * Returns false for a null activity or for either early exit.
     */
    public static boolean startCall(final Activity activity, String number) {
        boolean result = false;
        if (activity != null) {
            if (!ZangiEngine2.getInstance().getGroupService().isConnected()) {
                BaseScreenFragment.showToastResource(activity, R.string.not_connected_system_error);
            } else if (!ZangiEngine2.getInstance().getGroupService().isRegistered() && !ZangiEngine2.getInstance().getGroupService().isRegistering()) {
                ConnectionHelper.showConnectionDialog(true);
            } else {
                result = placeCall(activity, number);
            }
        }
        return result;
    }

    /**
     * Returns true only when a session was created. Checks run in order: empty number, block list
     * (offers unblock), connection, normalisation (null is invalid, the own number is refused),
     * the video flag for extensions, and an already active call.
     */
    public static boolean placeCall(Activity activity, String number) {
        boolean result = false;
        if (Strings.isEmpty(number))
            return false;

        // Normalised with the current country code; this result, not the raw input, drives the
        // block, own-number and extension checks and is the number dialed.
        String phone = ContactUtils.normalizeNumber(number, ContactUtils.getCountryCode(), true);
        if (ZangiEngine.getInstance2().getBlockService().findBlocked(phone) != null) {
            showUnblockDialog(activity, phone, null);
            return result;
        }

        if (!(ZangiEngine2.getInstance().getGroupService().isConnected())) {
            BaseScreenFragment.showToastResource(activity, R.string.not_connected_system_error);
            return result;
        }


        if (phone != null) {
            if (phone.equals(ContactUtils.getOwnNumber())) {
                BaseScreenFragment.showToastResource(activity, R.string.same_number_as_registred);
                return result;
            }
        } else {
            BaseScreenFragment.showToastResource(activity, R.string.invalid_number);
            return result;
        }

        boolean isExtension = ContactUtils.isExtensionNumber(phone);
        if (isExtension) {
            // Reads the flag written by setCallsBlocked; when it is true, only extension numbers
            // are refused.
            SharedPreferences sharedPreferences = activity.getSharedPreferences(FeatureFlags.CALL_VIDEO_ACTION, 0);
            boolean blockVideo = sharedPreferences.getBoolean(FeatureFlags.CALL_VIDEO, false);
            if (blockVideo) {
                BaseScreenFragment.showToastResource(activity, R.string.invalid_number);
                return result;
            }
        }

        // This first count gives an early toast; createCallSession counts again under sessionsLock
        // right before creating the session.
        int callCount = AVSession.getActiveSessionCount();
        if (callCount > 0) {
            BaseScreenFragment.showToastResource(activity, R.string.is_on_anoter_call);
            return result;
        } else {
            // isExtension is passed as the callOutAction flag. An extension therefore goes through
            // createCallOutSession with a leading '#', and any other number gets an AudioVideo
            // session.
            AVSession session = checkPermissionThenCall(activity, number, phone, isExtension);
            if (session == null) {
                // A null session covers both a permission not granted and an active call found
                // under the lock.
                BaseScreenFragment.showToastResource(activity, R.string.calling);
                return result;
            }
        }
        result = true;
        return result;
    }

    /**
     * Called from callWithListener with a normalised contactNumber, while the raw number is kept
     * for the session's remote and original number. Returns null for a null activity, a blocked
     * number, or a disconnected or unregistered group service.
     */
    public static AVSession startCallSession(final Activity activity, final String number, final String contactNumber, final boolean callOutAction) {
        AVSession session = null;
        if (activity != null) {
            if (ZangiEngine.getInstance2().getBlockService().findBlocked(contactNumber) == null) {
                if (!ZangiEngine2.getInstance().getGroupService().isConnected()) {
                    // The toast and connection dialog in this method are posted through
                    // runOnUiThread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            BaseScreenFragment.showToastResource(activity, R.string.not_connected_system_error);
                        }
                    });
                } else if (ZangiEngine2.getInstance().getGroupService().isRegistered()
                        || ZangiEngine2.getInstance().getGroupService().isRegistering()) {
                    // Registering counts as ready here, the same as in startCall.
                    session = checkPermissionThenCall(activity, number, contactNumber, callOutAction);
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ConnectionHelper.showConnectionDialog(true);
                        }
                    });
                }
            } else {
                showUnblockDialog(activity, contactNumber, null);
            }
        }
        return session;
    }

    private static AVSession createCallSession(Activity activity, String number, String contactNumber, boolean callOutAction) {
        AVSession session = null;
        // Stored before any check, so it is written even when no session gets created.
        ZangiEngine2.getInstance().getConnectionService().putBoolean("CALL_OUT_ACTION", callOutAction);
        Logger.d(className, "!!!!!Calling to " + contactNumber);
        boolean isExtension = ContactUtils.isExtensionNumber(contactNumber);
        // The count and the creation sit in one block on sessionsLock, so no other code holding
        // that lock runs between them.
        synchronized (AVSession.sessionsLock) {
            int callCount = AVSession.getActiveSessionCount();
            if (callCount > 0) {
                BaseScreenFragment.showToastResource(activity, R.string.is_on_anoter_call);
                return session;
            }
            long groupId = ZangiEngine2.getInstance().getGroupService().getGroupId();
            if (callOutAction) {
                // Extension numbers are dialed with a leading "#"
                if (isExtension) {
                    session = AVSession.createCallOutSession("#" + contactNumber, groupId);
                } else {
                    session = AVSession.createCallOutSession(DimensionUtils.toCallOutNumber(contactNumber), groupId);
                }

            } else {
                session = AVSession.createSession(MediaType.AudioVideo, contactNumber, groupId);
            }
        }

        if (session != null) {
            // Extensions keep their number as the display name, and other numbers get a leading
            // '+', e.g. contactNumber 12345 shows as +12345; remote and original number take the
            // caller's raw number.
            String contName = !isExtension ? ("+" + contactNumber) : contactNumber;
            session.setRemoteDisplayName(contName);
            session.setRemoteNumber(number);
            session.setOriginalNumber(number);
            openCallScreen(session);
        }
        return session;
    }

    /**
     * Uses request code 1001; when requestPermissionWithFlag returns false, this method creates no
     * session and returns null.
     */
    private static AVSession checkPermissionThenCall(Activity activity, String number, String contactNumber, boolean callOutAction) {
        boolean hasPermission = PermissionManager.requestPermissionWithFlag(activity, 1001, true, null);
        if (hasPermission) {
            return createCallSession(activity, number, contactNumber, callOutAction);
        } else {
            return null;
        }
    }

    /**
     * Puts the session id in MainZangiActivity's shared arguments and in a bundle handed to the
     * screen navigator's showCallScreen; always returns true.
     */
    private static boolean openCallScreen(AVSession session) {
        MainZangiActivity.getArguments().putString("com.zalrebex.zangj.AV_SESSION_ID", session.getId());

        synchronized (AVSession.sessionsLock) {
            // CALL_SCREEN_ACTION is set to 1 under sessionsLock together with the navigation call.
            MainZangiActivity.getArguments().putInt(FeatureFlags.CALL_SCREEN_ACTION, 1);
            Intent intent = new Intent(ZangiApplication.getContext(), CallingFragmentActivity.class);
            Bundle b = new Bundle();
            b.putString("com.zalrebex.zangj.AV_SESSION_ID", session.getId());
            intent.putExtras(b);
            getInstance().getScreenNavigator().showCallScreen(b);
        }

        return true;
    }

    public static void callNumber(final Activity activity, final String number) {
        callWithListener(activity, number, null);
    }

    /**
     * Unlike startCall, this needs the group service fully registered; registering alone gets the
     * not-connected toast. A number that normalises to null gets invalid_number.
     */
    public static void callWithListener(final Activity activity, final String number, final ToggleListener listener) {
        if (activity != null) {
            String cameToCallNumber = ContactUtils.normalizeNumber(number, ContactUtils.getCountryCode(), true);
            if (cameToCallNumber != null) {
                if (ZangiEngine2.getInstance().getGroupService().isRegistered()) {
                    // Checks the settings service's block list here; startCallSession then checks
                    // the block service's list with the same normalised number.
                    if (ZangiEngine2.getInstance().getSettingsService().findBlocked(cameToCallNumber) == null) {
                        // Always a call-out, since callOutAction is passed as true.
                        AVSession session = startCallSession(activity, number, cameToCallNumber, true);
                        if (session != null) {
                            // The raw, not the normalised, number is stored, and only after a
                            // session was created.
                            ZangiEngine2.getInstance().getConnectionService().putString("IDENTITI_CALL_NUMBER.com.beint.zangj.core.c.b", number, true);
                        }
                    } else {
                        showUnblockDialog(activity, cameToCallNumber, listener);
                    }
                } else {
                    BaseScreenFragment.showToastResource(activity, R.string.not_connected_system_error);
                }
            } else {
                BaseScreenFragment.showToastResource(activity, R.string.invalid_number);
            }
        }
    }


    /**
     * Writes FeatureFlags.CALL_VIDEO, which placeCall reads for extension numbers. Setting true
     * first asks for permission with request code 1009 from the current activity and returns false
     * without writing if it is not granted; setting false never asks. commit() writes
     * synchronously.
     */
    public static boolean setCallsBlocked(boolean isBlocked) {
        if (isBlocked) {
            boolean hasPermission = PermissionManager.requestPermissionWithFlag(ZangiEngine.getInstance2().getCurrentActivity(), 1009, true, null);
            if (!hasPermission) {
                return false;
            }
        }
        SharedPreferences.Editor sharedPreferences = ZangiMainApplication.getContext().getSharedPreferences(FeatureFlags.CALL_VIDEO_ACTION, 0).edit();
        sharedPreferences.putBoolean(FeatureFlags.CALL_VIDEO, isBlocked);
        sharedPreferences.commit();
        return true;
    }

    /**
     * Casts the result of getInstance2() to ZangiEngine to reach getScreenNavigator().
     */
    private static ZangiEngine getInstance() {
        return (ZangiEngine) ZangiEngine.getInstance2();
    }

    /**
     * The unblock button unblocks just this one number using the current country code, then
     * reports true to the listener when one was given; the cancel button does nothing.
     */
    public static void showUnblockDialog(final Activity activity, final String number, final ToggleListener listener) {
        DialogHelper.showTwoButtonDialog(activity, R.string.titel_zangi, R.string.block_contact_call_or_send_message_text, R.string.unbloc_button, R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        List<String> callDestinations = new ArrayList<String>();
                        callDestinations.add(number);
                        ZangiEngine.getInstance2().getBlockService().unblock(callDestinations, ContactUtils.getCountryCode());
                        if (listener != null) {
                            listener.onStateChanged(true);
                        }
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }, false);
    }

    /**
     * Each added action takes the next index, so map keys run 0..n-1 in display order and a click
     * index maps straight back to its string resource. With every flag on, a target that is not
     * the own number and no saved contact, the order is call out 0, call back 1, call 2, video 3,
     * message 4, add contact 5, copy 6; for the own number only message 0 and copy 1 remain.
     */
    public static void showContactMenu(final String target, final Activity activity) {
        AlertDialog.Builder builderSingle = DialogHelper.createBuilder(activity);
        final String mynumber = ZangiEngine.getInstance2().getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangj.core.c.b", null);
        // The own number is detected by a substring match of the configured username within
        // target, so any target containing it counts as own.
        boolean isMine = mynumber != null && target.contains(mynumber);
        builderSingle.setTitle(target);
        int i = 0;
        Context c = ZangiMainApplication.getContext();
        // Menu position -> string resource of the action shown there
        final Map<Integer, Integer> strings = new HashMap<Integer, Integer>();
        if (FeatureFlags.CALL_OUT_ENABLED && !isMine)
            strings.put(i++, R.string.call_out);

        if (FeatureFlags.CALL_BACK_ENABLED && !isMine)
            strings.put(i++, R.string.call_back_from_message);

        if (!isMine)
            strings.put(i++, R.string.call_from_message);

        if (FeatureFlags.VIDEO_CALL_ENABLED && !isMine)
            strings.put(i++, R.string.video_call);

        strings.put(i++, R.string.message_from_message);

        // The add-contact entry is shown only when findContactByNumber returns null for the
        // target.
        if (!isMine && ZangiEngine.getInstance2().getContactService().findContactByNumber(target) == null) {
            strings.put(i++, R.string.add_contact_from_message);
        }

        strings.put(i++, R.string.copy_title);

        // Labels are read back by the same 0..n-1 keys, so the keys must stay contiguous.
        CharSequence[] items = new CharSequence[strings.size()];
        for (int j = 0; j < strings.size(); j++) {
            items[j] = c.getString(strings.get(j));
        }

        builderSingle.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int res = strings.get(which);
                switch (res) {
                    case R.string.call_from_message:
                        // Voice and video both pass the VIDEO_CALL type; isVideo only decides what
                        // setCallsBlocked writes before startCall runs.
                        dispatchCall(activity, target, "com.zalrebex.zangj.MAKE_CALL_RECIVER", "com.zalrebex.zangj.VIDEO_CALL", false);
                        break;
                    case R.string.video_call:
                        dispatchCall(activity, target, "com.zalrebex.zangj.MAKE_CALL_RECIVER", "com.zalrebex.zangj.VIDEO_CALL", true);
                        break;
                    case R.string.message_from_message:
                        openMessage(activity, target);
                        break;
                    case R.string.copy_title:
                        copyToClipboard(activity, "label", target);
                        break;
                    case R.string.add_contact_from_message:
                        addContact(activity, target);
                        break;
                    case R.string.call_back_from_message:
                        callBack(activity, target);
                        break;
                    case R.string.call_out:
                        callOut(activity, target);
                        break;
                }
            }
        });
        AlertDialog dialog = builderSingle.create();
        Window window = dialog.getWindow();
        dialog.setCanceledOnTouchOutside(true);
        DialogHelper.replaceCurrentDialog(dialog);
        dialog.show();
        // Width is fixed at 330 dp converted to pixels and height wraps content, set on the window
        // after show().
        window.setLayout(DimensionUtils.dpToPx(330), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public static void copyToClipboard(Activity activity, String clipboardLabel, String stringToCopy) {
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity
                .getSystemService(Context.CLIPBOARD_SERVICE);
        android.content.ClipData clip = android.content.ClipData.newPlainText(clipboardLabel, stringToCopy);
        clipboard.setPrimaryClip(clip);
    }

    public static void openMessage(Activity activity, String target) {
        ChatNavigator.openChat(target);
    }

    /**
     * While CallingFragmentActivity.chatScreenButtonsState is true, only a toast is shown. The
     * VIDEO_CALL type writes the video flag through setCallsBlocked and calls startCall if that
     * succeeds. CALL_BACK_CALL_OUT_EVENT with isVideo false calls callNumber; with isVideo true it
     * sends a broadcast to action carrying the target and a true extra named by type. Any other
     * type does nothing.
     */
    public static void dispatchCall(Activity activity, String target, String action, String type, boolean isVideo) {
        if (CallingFragmentActivity.chatScreenButtonsState) {
            BaseScreenFragment.showToastResource(activity, R.string.in_another_cll);
        } else if ("com.zalrebex.zangj.VIDEO_CALL".equals(type)) {
            boolean set = setCallsBlocked(isVideo);
            if (set) {
                startCall(activity, target);
            }
        } else if (FeatureFlags.CALL_BACK_CALL_OUT_EVENT.equals(type)) {
            if (!isVideo) {
                callNumber(activity, target);
            } else {
                if (action.equals(FeatureFlags.CALL_BACK_CALL_OUT_RECEIVER)) {
                    // The callback target is registered only when the action is the
                    // call-back/call-out receiver.
                    ChatNavigator.registerCallBack(target);
                }
                Intent send = new Intent(action);
                send.putExtra("com.zalrebex.zangj.CALL_PHONE_NUMBER", target);
                send.putExtra(type, true);
                activity.sendBroadcast(send);
            }
        }
    }

    /**
     * isVideo false routes the call-out through callNumber rather than a broadcast.
     */
    public static void callOut(Activity activity, String target) {
        dispatchCall(activity, target, FeatureFlags.CALL_BACK_CALL_OUT_RECEIVER, FeatureFlags.CALL_BACK_CALL_OUT_EVENT, false);
    }

    private static void addContact(Activity activity, String target) {
        AbstractZangiActivity.startAddContactActivity(activity, target, "");
    }

    /**
     * isVideo true sends the call-back broadcast, registering the target first.
     */
    public static void callBack(Activity activity, String target) {
        dispatchCall(activity, target, FeatureFlags.CALL_BACK_CALL_OUT_RECEIVER, FeatureFlags.CALL_BACK_CALL_OUT_EVENT, true);
    }
}
