/*
 * Lets the user pick a recipient for one or more existing messages and sends a fresh copy of each
 * one there. onCreateView reads either a list of message ids or a single serialized message from
 * the activity intent, and hosts a conversation list and a contacts list as child fragments behind
 * two tabs. Choosing a conversation goes through forwardSmsItem and choosing a contact goes
 * through forwardToContact; both call forwardMessages, then open the target chat and close this
 * activity. The forwardInProgress flag admits one forward at a time, and the instance lock makes
 * forwarding wait until background message loading has finished.
 */
package com.zalrebex.zangj.screens.sms;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.ZangiEngine;
import com.zalrebex.zangj.ZangiMainApplication;
import com.zalrebex.zangj.calls.CallUtils;
import com.zalrebex.zangj.adapter.AledtDialogAdapter;
import com.zalrebex.zangj.interfaces.ItemClickListener;
import com.zalrebex.zangj.core.contacts.ContactUtils;
import com.zalrebex.zangj.core.contacts.FeatureFlags;
import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.core.manager.impl.MessagingService;
import com.zalrebex.zangj.core.manager.impl.StoragePaths;
import com.zalrebex.zangj.core.model.contact.ZangiContact;
import com.zalrebex.zangj.core.model.contact.ZangiNumber;
import com.zalrebex.zangj.core.model.sms.Conversation;
import com.zalrebex.zangj.core.model.sms.ZangiMessage;
import com.zalrebex.zangj.screens.BaseFragmentActivitySingle;
import com.zalrebex.zangj.screens.BaseScreenFragment;
import com.zalrebex.zangj.screens.CallingFragmentActivity;
import com.zalrebex.zangj.screens.ScreenHolder;
import com.zalrebex.zangj.screens.contacts.ContactsScreen;
import com.zalrebex.zangj.screens.phone.CallScreen;
import com.zalrebex.zangj.mediabrowser.ApplicationGalleryBrowser;
import com.zalrebex.zangj.smiley.DialogHelper;
import com.zalrebex.zangj.smiley.DimensionUtils;

import java.util.ArrayList;
import java.util.List;

public class ForwardMessageFragment extends BaseScreenFragment  {
    private static String canonicalName = ForwardMessageFragment.class.getCanonicalName();

    private RelativeLayout messageHistoryHolder;
    private RelativeLayout contactsListHolder;

    private ContactsScreen contactsFragment;
    private ConversationScreen messageListFragment;

    private TextView contactsTab;
    private TextView recentTab;
    /**
     * Ids read from the intent; null when a single message was passed instead.
     */
    private List<String> forwardedMessageIds;
    /**
     * Messages to forward, in the order of forwardedMessageIds. In the id case it is filled on a
     * background thread under the fragment's lock, so readers hold the same lock (forwardMessages
     * is synchronized for this).
     */
    private List<ZangiMessage> messages;

    /**
     * Set when a forward starts and cleared only when the forward is abandoned (blocked number,
     * invitation, invalid number, dismissed number picker). A successful forward finishes the
     * activity instead, so later taps are ignored while it runs.
     */
    private boolean forwardInProgress;
    private View progressBar;

    /**
     * Contacts list callback; only Long selections are treated as contact ids, and a selection
     * made while a forward is running is dropped.
     */
    private com.zalrebex.zangj.listeners.SelectionListener contactSelectedListener = new com.zalrebex.zangj.listeners.SelectionListener() {
        @Override
        public void onSelected(Object selectedObject) {
            if (!(selectedObject instanceof Long)) {
                return;
            }
            if (!forwardInProgress) {
                forwardInProgress = true;
                Long contactId = (Long) selectedObject;
                forwardToContact(contactId);
            }
        }
    };

    // Shows the unblock dialog and returns false when the number is blocked.
    private boolean isNotZangiUser(String number){
        boolean isNotZangi = true;
        // Any non-null lookup result counts as blocked; the result itself is not inspected.
        Object res = ZangiEngine.getInstance2().getSettingsService().findBlockedNumber(number);
        if(res != null) {
            CallUtils.showUnblockDialog( getActivity(), number , null);
            isNotZangi = false;
        }
        return isNotZangi;
    }


    public ForwardMessageFragment() {
        this.setCurrentScreen(ScreenId.ABOUT_T);
        this.setNumber(canonicalName);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.message_forward_fragment, container, false);
        Intent activityIntent = getActivity().getIntent();
        // A list extra selects the multi-message path; when it is absent, a single ZangiMessage is
        // read as a serializable extra below.
        forwardedMessageIds = activityIntent.getStringArrayListExtra(FeatureFlags.FORWARD_MESSAGE_OBJECT_IDS_LIST);
        progressBar = view.findViewById(R.id.progress_bar_rel);

        if(forwardedMessageIds != null) {
            messages = new ArrayList<ZangiMessage>(forwardedMessageIds.size());
            progressBar.setVisibility(View.VISIBLE);

            // Messages are looked up by id off the UI thread. The lock on the fragment instance is
            // the one forwardMessages takes, so a forward started early waits until the whole list
            // is loaded, in id order.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (ForwardMessageFragment.this) {
                        for (String id : forwardedMessageIds) {
                            ZangiMessage message = getContactStore().getMessageById(id);
                            messages.add(message);
                        }
                    }
                    // Posting through the view returns to the UI thread, where the visibility
                    // change is allowed.
                    progressBar.post(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }
            }).start();
        } else {
            // Single-message mode needs no loading, so the progress bar is hidden at once.
            progressBar.setVisibility(View.GONE);
            ZangiMessage message = (ZangiMessage) activityIntent.getSerializableExtra(FeatureFlags.FORWARD_MESSAGE_OBJECT);
            messages = new ArrayList<ZangiMessage>(1);
            messages.add(message);
        }
        // Reset on each view creation so a recreated view accepts a new selection.
        forwardInProgress = false;

        contactsTab = (TextView) view.findViewById(R.id.contacts_list);
        recentTab = (TextView) view.findViewById(R.id.all_recent);
        messageHistoryHolder = (RelativeLayout) view.findViewById(R.id.msg_history_list_holder);
        contactsListHolder = (RelativeLayout) view.findViewById(R.id.contacts_list_holder);

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // The conversation list runs in its forward mode; its item taps are handled by the
        // listener set below.
        messageListFragment = new ConversationScreen().setTabMode(ConversationScreen.SmsScreenType.FORWARD_SCREEN,null);
        contactsFragment = new ContactsScreen();
        contactsFragment.setSelectionListener(contactSelectedListener);
        contactsFragment.setMode(ContactsScreen.Mode.FORWARD_SCREEN, null);
        messageListFragment.setItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if(!forwardInProgress) {
                    forwardInProgress = true;
                    Object serviceItem = messageListFragment.getAdapter().getItem(position);
                    // Adapter items that are not Conversation objects are not forwarded.
                    if (serviceItem instanceof Conversation) {
                        Conversation conversation = (Conversation) serviceItem;
                        forwardSmsItem(conversation);
                    }
                }
            }
        });

        // This argument tells the conversation list not to contribute an options menu.
        Bundle args = new Bundle();
        args.putBoolean("com.zalrebex.zangj.HAS_OPTIONS_MENU", false);
        messageListFragment.setArguments(args);

        // Each child fragment fills its own holder; the tab listeners switch which holder is
        // visible.
        ft.add(R.id.msg_history_list_holder, messageListFragment);
        ft.add(R.id.contacts_list_holder, contactsFragment);
        ft.commit();

        contactsTab.setOnClickListener(contactsTabClickListener);
        recentTab.setOnClickListener(recentTabClickListener);
        // The contacts menu stays hidden until the contacts tab is selected.
        contactsFragment.setMenuVisibility(false);
        return view;
    }

    /**
     * Resolves a contact number to a chat jid, forwards every message there and then opens that
     * chat. A contact with more than one number first gets a picker dialog, and the forward runs
     * from the tapped row.
     */
    private void forwardToContact(Long contactId) {
        ZangiContact contact = getContactStore().getContactById(contactId);
        // The array is sized by all numbers but holds only the non-null ones, packed from the
        // front, so numbers [A, null, B] give [A, B, null].
        final String[] numbers = new String[contact.getNumbers().size()];
        int i = 0;
        for (ZangiNumber zangiNumber : contact.getNumbers()) {
            if (zangiNumber.getNumber() != null) {
                numbers[i] = zangiNumber.getNumber();
                i++;
            }
        }
        if (contact.getNumbers().size() > 1) {
            AlertDialog.Builder builder = DialogHelper.createBuilder(getActivity());
            builder.setTitle(R.string.indicator_messages);
            AledtDialogAdapter aledtDialogAdapter = new AledtDialogAdapter(getActivity(), contact,
                    AledtDialogAdapter.NumberFilter.ALL);
            builder.setAdapter(aledtDialogAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The tapped row index picks the number. The jid is built with the current
                    // country code, and the number cache is cleared after the lookup.
                    String zangiJig = ContactUtils.getZangiJid(numbers[which], ContactUtils.getCountryCode(), false);
                    ContactUtils.clearNumberCache();
                    // A blocked jid only shows the unblock dialog; the picker's dismiss listener
                    // then clears the flag.
                    if (isNotZangiUser(zangiJig)) {
                        if (zangiJig != null) {
                            forwardMessages(zangiJig, messages, false);
                            // Opening the result: an already open chat screen is reloaded with the
                            // new jid; otherwise, during a video call, a broadcast shows the chat
                            // inside the call; otherwise a new chat starts with the raw number.
                            if (ScreenHolder.ChatNavigator.getChatScreen() != null) {
                                Intent intent = new Intent();
                                intent.putExtra("com.zalrebex.zangj.c_jid", zangiJig);
                                ScreenHolder.ChatNavigator.getChatScreen().initChatDataFromIntent(intent);
                            } else if (CallingFragmentActivity.getInstance() != null && CallScreen.isVideoCall) {
                                ZangiMainApplication.getContext().sendBroadcast(new Intent(FeatureFlags.SHOW_CHAT_IN_VIDEO_CALL_ACTION).putExtra("com.zalrebex.zangj.c_jid", zangiJig).putExtra("show", true));
                                Logger.d("SHOW_CHAT_IN_VIDEO_CALL  ", "FORVARDtrue");
                            } else {
                                startChatWithNumber(numbers[which], contact.getName(), contact, false);
                            }
                            // After the forward, the gallery browser, if open, and this activity
                            // are both closed.
                            finishGalleryBrowser();
                            getActivity().finish();
                        } else {
                            showErrorMessage(R.string.invalid_number);
                        }
                    }
                }
            });

            AlertDialog dialog = builder.create();
            // Dismissing the picker, whether by tapping a row or by cancelling, makes the screen
            // accept a new selection.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    forwardInProgress = false;
                }
            });
            dialog.show();
            // The width is fixed at 330 dp; -2 is WRAP_CONTENT for the height.
            dialog.getWindow().setLayout(DimensionUtils.dpToPx(330), -2);
        } else {
            // With a single number the jid is resolved directly, and a null jid shows the invalid
            // number error.
            String zangiJig = ContactUtils.getZangiJid(numbers[0], ContactUtils.getCountryCode(), false);
            if (zangiJig != null) {
                if (isNotZangiUser(zangiJig)) {
                    forwardMessages(zangiJig, messages, false);
                    if (ScreenHolder.ChatNavigator.getChatScreen() != null) {
                        Intent intent = new Intent();
                        intent.putExtra("com.zalrebex.zangj.c_jid", zangiJig);
                        ScreenHolder.ChatNavigator.getChatScreen().initChatDataFromIntent(intent);
                    } else if (CallingFragmentActivity.getInstance() != null && CallScreen.isVideoCall) {
                        ZangiMainApplication.getContext().sendBroadcast(new Intent(FeatureFlags.SHOW_CHAT_IN_VIDEO_CALL_ACTION).putExtra("com.zalrebex.zangj.c_jid", zangiJig).putExtra("show", true));
                        Logger.d("SHOW_CHAT_IN_VIDEO_CALL  ", "FORVARD_instrue");
                    } else {
                        startChatWithNumber(numbers[0], contact.getName(), contact, false);
                    }
                    finishGalleryBrowser();
                    getActivity().finish();
                } else {
                    // The number is blocked and the unblock dialog is showing, so the flag is
                    // cleared and another recipient can be chosen.
                    forwardInProgress = false;
                }
            } else {
                showErrorMessage(R.string.invalid_number);
                forwardInProgress = false;
            }
        }
    }

    /**
     * Forwards to an existing conversation using its jid and group flag. The block check uses the
     * conversation's display number, not the jid.
     */
    private void forwardSmsItem(Conversation conversation) {
        if (conversation != null) {
            // Invitation entries cannot receive a forward; the flag is cleared so the user can
            // pick again.
            if (conversation.isInvitation()) {
                forwardInProgress = false;
                return;
            }
            if(isNotZangiUser(conversation.getDisplayNumber())){
                forwardMessages(conversation.getConversationJid(), messages, conversation.isGroup());
                if (ScreenHolder.ChatNavigator.getChatScreen() != null) {
                    Intent intent = new Intent();
                    intent.putExtra("com.zalrebex.zangj.c_jid", conversation.getConversationJid());
                    // When the chat screen is already open, the single-activity screen, if
                    // present, is finished before the chat reloads with the target jid.
                    if (BaseFragmentActivitySingle.sInstance != null) {
                        BaseFragmentActivitySingle.sInstance.finish();
                    }
                    ScreenHolder.ChatNavigator.getChatScreen().initChatDataFromIntent(intent);
                } else if (CallingFragmentActivity.getInstance() != null && CallScreen.isVideoCall) {
                    ZangiMainApplication.getContext().sendBroadcast(new Intent(FeatureFlags.SHOW_CHAT_IN_VIDEO_CALL_ACTION).putExtra("com.zalrebex.zangj.c_jid", conversation.getConversationJid()).putExtra("show", true));
                    Logger.d("SHOW_CHAT_IN_VIDEO_CALL  ", "FORVARD_rtom videotrue");
                } else {
                    // The conversation is marked as forwarded before it is handed to
                    // startConversation.
                    conversation.setForwarded(true);
                    startConversation(conversation);
                }
                finishGalleryBrowser();
                getActivity().finish();
            } else {
                forwardInProgress = false;
            }
        }
    }

    /**
     * Does nothing when no gallery browser instance exists.
     */
    private void finishGalleryBrowser() {
        if(ApplicationGalleryBrowser.sInstance != null){
            ApplicationGalleryBrowser.sInstance.finish();
        }
    }

    /**
     * Exactly one of the two holders is visible after each call.
     */
    private void showContacts(boolean show) {
        if (show) {
            contactsListHolder.setVisibility(View.VISIBLE);
            messageHistoryHolder.setVisibility(View.GONE);
        } else {
            messageHistoryHolder.setVisibility(View.VISIBLE);
            contactsListHolder.setVisibility(View.GONE);
        }
    }

    /**
     * The selected tab gets the enabled background and white text; the other gets the disabled
     * background and gray text.
     */
    private void setTabSelected(boolean isContactsTab) {
        int enableColor = getResources().getColor(R.color.color_white);
        int disableColor = getResources().getColor(R.color.app_gray_2);
        if (isContactsTab) {
            contactsTab.setBackgroundResource(R.drawable.rounded_corners_enabled);
            contactsTab.setTextColor(enableColor);
            recentTab.setBackgroundResource(R.drawable.rounded_corners_disabled);
            recentTab.setTextColor(disableColor);
        } else {
            recentTab.setBackgroundResource(R.drawable.rounded_corners_enabled);
            recentTab.setTextColor(enableColor);
            contactsTab.setBackgroundResource(R.drawable.rounded_corners_disabled);
            contactsTab.setTextColor(disableColor);
        }
    }

    /**
     * Sends one new message to chat, built from forwardedMessage and chosen by its type ordinal: 0
     * text, 1 and 2 media, 3 location, 4 contact card, 5 info, 6 file, and 25 a resend of the
     * original. Any other ordinal sends nothing.
     */
    private void forwardMessage(String chat, ZangiMessage forwardedMessage, boolean isGroup) {
        // The conversation for chat is prepared before the type-specific send.
        getConversationManager().prepareConversation(chat);

        switch (forwardedMessage.getMsgTypeOrdinal()) {
            case 0:
                getConversationManager().sendTextMessage(chat, forwardedMessage.getMsg(), isGroup, null, null);
                break;
            case 1:
            case 2: {
                ZangiMessage fileMessage = new ZangiMessage();
                // One time value serves as both the timestamp and the id suffix; for example, time
                // 42 gives the id "msgId42".
                long time = MessagingService.nextMessageTime();
                fileMessage.setTime(time);
                fileMessage.setMsgId("msgId" + String.valueOf(time));
                fileMessage.setTo(chat);
                fileMessage.setChat(chat);
                // Group targets also get the group chat base type; the isGroup value itself is
                // stored in either case.
                if (isGroup) {
                    fileMessage.setBaseType(ZangiMessage.MessageBaseType.GROUP_CHAT);
                }
                fileMessage.setGroup(isGroup);
                // The caption comes from the original message text, and the file is referenced
                // through the original's path.
                fileMessage.setFileDescription(forwardedMessage.getMsg());
                fileMessage.setFrom(getUsername());
                fileMessage.setFilePath(forwardedMessage.getFilePath());
                // The original ordinal is kept, so type 1 stays 1 and type 2 stays 2.
                fileMessage.setMsgTypeByInt(forwardedMessage.getMsgTypeOrdinal());
                fileMessage.setIncoming(false);
                getConversationManager().sendMediaMessage(fileMessage);
                break;
            }
            case 3: {
                // Location data comes from the original's msgInfo; the last argument is an empty
                // string.
                getConversationManager().sendLocationMessage(chat, forwardedMessage.getMsgInfo(), isGroup, "");
                break;
            }
            case 4: {
                // The contact card copy carries the original's text, info, file path and message
                // info.
                ZangiMessage vCardMessage = new ZangiMessage();
                long time = MessagingService.nextMessageTime();
                vCardMessage.setTime(time);
                vCardMessage.setMsgId("msgId" + String.valueOf(time));
                vCardMessage.setTo(chat);
                vCardMessage.setChat(chat);
                vCardMessage.setMsg(forwardedMessage.getMsg());
                vCardMessage.setMsgInfo(forwardedMessage.getMsgInfo());
                vCardMessage.setFileDescription(forwardedMessage.getMsg());
                vCardMessage.setFrom(getUsername());
                vCardMessage.setFilePath(forwardedMessage.getFilePath());
                vCardMessage.setMsgTypeByInt(forwardedMessage.getMsgTypeOrdinal());
                vCardMessage.setIncoming(false);
                vCardMessage.setZangiMessageInfo(forwardedMessage.getZangiMessageInfo());
                if (isGroup) {
                    vCardMessage.setBaseType(ZangiMessage.MessageBaseType.GROUP_CHAT);
                }
                vCardMessage.setGroup(isGroup);
                getConversationManager().sendContactMessage(vCardMessage);
                break;
            }
            case 5: {
                // Info messages are sent from the original's msgInfo alone.
                getConversationManager().sendInfoMessage(chat, forwardedMessage.getMsgInfo(), isGroup);
                break;
            }
            case 6: {
                ZangiMessage vFileMessage = new ZangiMessage();
                vFileMessage.setTo(chat);
                vFileMessage.setChat(chat);
                vFileMessage.setIncoming(false);
                if (isGroup) {
                    vFileMessage.setBaseType(ZangiMessage.MessageBaseType.GROUP_CHAT);
                }
                vFileMessage.setGroup(isGroup);
                // An incoming file is read from the app files directory by name and type; for
                // example, name report and type pdf give FILES_DIR + "report.pdf". An outgoing
                // file keeps its own path.
                vFileMessage.setFilePath(forwardedMessage.isIncoming() ? StoragePaths.FILES_DIR
                        + forwardedMessage.getZangiFileInfo().getFileName()
                        + "." + forwardedMessage.getZangiFileInfo().getFileType()
                        : forwardedMessage.getFilePath());
                long time = MessagingService.nextMessageTime();
                vFileMessage.setTime(time);
                // The message text is the full file name taken from the file info.
                vFileMessage.setMsg(forwardedMessage.getZangiFileInfo().getFullFileName());
                vFileMessage.setMsgInfo(forwardedMessage.getMsgInfo());
                vFileMessage.setMsgId("msgId" + String.valueOf(time));
                vFileMessage.setMsgTypeByInt(6);
                getConversationManager().sendFileMessage(vFileMessage);
                break;
            }
            case 25: {
                // Type 25 is re-sent to the new chat as the original message object.
                getConversationManager().resendMessage(chat, forwardedMessage, null, null, isGroup);
                break;
            }
        }
    }

    /**
     * Synchronized on the fragment, the same lock the loader thread holds, so it cannot iterate
     * messages while they are still being added. The third parameter becomes the group flag of
     * each message sent.
     */
    private synchronized void forwardMessages(String chat, List<ZangiMessage> messages, boolean isChat) {
        progressBar.setVisibility(View.VISIBLE);
        for (ZangiMessage message : messages) {
            forwardMessage(chat, message, isChat);
        }
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Recent tab: shows the conversation list and hides the contacts menu.
     */
    private View.OnClickListener recentTabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setTabSelected(false);
            showContacts(false);
            contactsFragment.setMenuVisibility(false);
        }
    };

    /**
     * Contacts tab: shows the contacts list and lets the contacts fragment show its menu.
     */
    private View.OnClickListener contactsTabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setTabSelected(true);
            showContacts(true);
            contactsFragment.setMenuVisibility(true);
        }
    };

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Clears the forwarded messages held by this fragment; messages is null only when no view was
     * ever created.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(messages != null) {
            messages.clear();
        }
    }
}
