/*
 * Shows one chat and sends into it, taking the conversation the messaging service marks as
 * current. onCreateView builds the list and the input controls, registers a receiver for message
 * and group broadcasts, and loads the conversation; reloadConversation and loadMessages run again
 * whenever the chat changes or something arrives. Every send path goes to the conversation manager
 * and then rebuilds the list from the contact store, so the list always mirrors what was stored.
 * Long-press selection lives in a SelectionManager that is rebuilt with each conversation, and the
 * host activity's selection bar calls back into the copy, delete, forward and info actions.
 */
package com.zalrebex.zangj.screens.sms;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalrebex.zangj.R;
import com.zalrebex.zangj.ZangiEngine;
import com.zalrebex.zangj.ZangiMainApplication;
import com.zalrebex.zangj.adapter.MessageStatusAdapter;
import com.zalrebex.zangj.adapter.StickersAdapter;
import com.zalrebex.zangj.core.contacts.ContactUtils;
import com.zalrebex.zangj.core.contacts.FeatureFlags;
import com.zalrebex.zangj.core.contacts.FileUtils;
import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.core.manager.impl.MessagingService;
import com.zalrebex.zangj.core.manager.impl.StoragePaths;
import com.zalrebex.zangj.core.model.sms.Conversation;
import com.zalrebex.zangj.core.model.sms.GroupMember;
import com.zalrebex.zangj.core.model.sms.ZangiFileInfo;
import com.zalrebex.zangj.core.model.sms.ZangiMessage;
import com.zalrebex.zangj.core.transfer2.MessageTransferProvider;
import com.zalrebex.zangj.model.StatusInfo;
import com.zalrebex.zangj.screens.BaseScreenFragment;
import com.zalrebex.zangj.screens.ConversationActivity;
import com.zalrebex.zangj.screens.ScreenHolder;
import com.zalrebex.zangj.screens.SelectionManager;
import com.zalrebex.zangj.screens.stikers.StickerItem;
import com.zalrebex.zangj.smiley.MessageTextUtils;
import com.zalrebex.zangj.smiley.SmileList;
import com.zalrebex.zangj.ui.AudioRecorder;
import com.zalrebex.zangj.voice.VoiceMessageRecorder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The chat screen: the messages of the messaging service's current conversation, a text field
 * that sends through the engine's messaging service, photo and video capture, a picture from the
 * gallery, a file, a location and contact cards, voice messages recorded and played by the
 * engine's recorder, stickers of the downloaded packs and quick smileys, and long-press selection
 * for the host's selection bar; drawn as the chat settings say (background, bubble sides).
 */
public class ConversationFragment extends BaseScreenFragment implements SelectionManager.SelectionListener {

    /** The toolbar subtitle states; ConversationToolBar relies on the order (below TYPING). */
    public enum OnlineStatusType {
        TAB_FOR_INFO, LAST_VISIT, ONLINE, GROUP, SYSTEM_MESSAGE, TYPING, PREV, PERSONAL
    }

    public enum RecordState {
        NONE, RECORDING
    }

    public enum RecordTrigger {
        SENSOR, BUTTON
    }

    private ConversationActivity.ChatScreenListener chatScreenListener;
    private Conversation conversation;
    /**
     * Built from this instance's identity hash, so it is fixed for the fragment's whole life and
     * differs between fragments that are alive at the same time.
     */
    private final String sessionId = "chat" + System.identityHashCode(this);
    private final List<ZangiMessage> messages = new ArrayList<>();
    private MessagesAdapter adapter;
    private SelectionManager selectionManager;
    /**
     * Becomes RECORDING only in startVoiceRecord, and finishVoiceRecord acts only from that state,
     * so a release without a matching press sends nothing.
     */
    private RecordState recordState = RecordState.NONE;
    private boolean recordingFlag;
    private EditText inputField;
    private BroadcastReceiver messagesReceiver;
    private RecyclerView messageList;
    /**
     * Read by each row bind to choose its side, and refreshed only in applyChatSettings.
     */
    private boolean switchToLeft;

    /** The requests of the gallery and of the file picker that the chat starts. */
    public static final int GALLERY_REQUEST = 4006, FILE_REQUEST = 4007;

    public ConversationFragment() {
        // The canonical class name is the number this screen is known by.
        this.setNumber(ConversationFragment.class.getCanonicalName());
    }

    /**
     * The returned listener is the one the activity asks before it finishes on back: it consumes
     * the key while messages are selected.
     */
    public ConversationActivity.ActivityKeyEventListener setChatScreenListener(ConversationActivity.ChatScreenListener listener) {
        this.chatScreenListener = listener;
        // The activity calls this on back; true means the press was used to end a selection and
        // the chat stays open.
        return new ConversationActivity.ActivityKeyEventListener() {
            @Override
            public boolean processKeyDown2() {
                return handleBackPress(false);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.conversation_fragment, container, false);
        RecyclerView recyclerView = messageList = (RecyclerView) view.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // Rows fill from the bottom, so a short chat sits just above the input field instead of at
        // the top of the screen.
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter exists from here on, and reloadConversation and onSendAction check for it,
        // so calls made before the view is built do not touch the list.
        adapter = new MessagesAdapter();
        recyclerView.setAdapter(adapter);
        inputField = (EditText) view.findViewById(R.id.message_input);
        view.findViewById(R.id.send_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank or whitespace-only text is not sent and the field keeps it; only a sent
                // text clears the field.
                String text = inputField.getText().toString().trim();
                if (!text.isEmpty()) {
                    // Type 0 is text: the duration, ext, path and coordinates are not read on this
                    // path.
                    onSendAction(0, null, text, 0, "", "", 0.0, 0.0);
                    inputField.setText("");
                }
            }
        });
        view.findViewById(R.id.camera_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPhotoCapture();
            }
        });
        view.findViewById(R.id.location_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestLocation();
            }
        });
        view.findViewById(R.id.contact_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestContacts();
            }
        });
        final View stickerPanel = view.findViewById(R.id.sticker_panel);
        final ViewGroup smilePanel = (ViewGroup) view.findViewById(R.id.smile_panel);
        // togglePanel returns true only when the sticker panel has just been shown, so the packs
        // are scanned again on every opening and not on closing.
        view.findViewById(R.id.sticker_button).setOnClickListener(v -> {
            if (togglePanel(stickerPanel, smilePanel)) {
                showStickerPackages(view);
            }
        });
        view.findViewById(R.id.smile_button).setOnClickListener(v -> togglePanel(smilePanel, stickerPanel));
        // Each smiley becomes a tapped icon that types its text into the input field.
        for (final StatusInfo smile : new SmileList().getItems()) {
            ImageView icon = new ImageView(getActivity());
            icon.setImageResource(smile.getCode());
            // getSelectionStart is -1 when the field has no cursor; Math.max turns that into 0, so
            // the text then goes at the start.
            icon.setOnClickListener(v -> inputField.getText().insert(Math.max(inputField.getSelectionStart(), 0), smile.getMessage()));
            smilePanel.addView(icon);
        }
        view.findViewById(R.id.gallery_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getNavigator().openGallery(getActivity(), GALLERY_REQUEST, null);
            }
        });
        view.findViewById(R.id.video_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestVideoCapture();
            }
        });
        view.findViewById(R.id.file_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started on the activity, so the result arrives there, and the activity passes it
                // to onPicked with FILE_REQUEST.
                getActivity().startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
                        .addCategory(Intent.CATEGORY_OPENABLE), FILE_REQUEST);
            }
        });
        view.findViewById(R.id.voice_button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // This does not start the recorder itself; startVoiceRecord only takes note of
                    // a recording the recorder already reports.
                    startVoiceRecord();
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    finishVoiceRecord();
                }
                // Consuming the touch keeps the ACTION_UP or ACTION_CANCEL coming to this button,
                // which is what ends the recording.
                return true;
            }
        });
        messagesReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String jid = intent.getStringExtra("com.zalrebex.zangj.c_jid");
                // A broadcast without a jid applies to every chat; one with a jid is ignored
                // unless it names this chat.
                if (conversation != null && (jid == null || jid.equals(conversation.getJid()))) {
                    // Group changes can rename the chat or remove it, so they go through
                    // followGroup; every other event only reloads the messages.
                    if (intent.getAction().startsWith("com.zalrebex.zangj.GROUP_CHAT_")) {
                        followGroup();
                    } else {
                        loadMessages();
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter("com.zalrebex.zangj.XMPP_MESSAGES_RECEIVED");
        filter.addAction("com.zalrebex.zangj.XMPP_MESSAGES_UPDATE");
        filter.addAction("com.zalrebex.zangj.XMPP_MESSAGES_SEND");
        filter.addAction("com.zalrebex.zangj.INST_SEEN");
        for (String event : ConversationScreen.GROUP_EVENTS) {
            filter.addAction(event);
        }
        // Paired with the unregister in onDestroyView; each created view registers once.
        getActivity().registerReceiver(messagesReceiver, filter);
        // The adapter is already set at this point, so this also applies the chat settings and
        // loads the messages.
        reloadConversation();
        ScreenHolder.ActivityHolder.conversation = this;
        return view;
    }

    /**
     * The group's name or members changed, or the user left it: the chat shows the stored group,
     * and closes when the group is gone with its history.
     */
    private void followGroup() {
        // The stored copy carries the group's new name and members; if it is null, the chat was
        // deleted together with its history.
        Conversation stored = getContactStore().getConversation(conversation.getJid());
        if (stored == null) {
            getActivity().finish();
            return;
        }
        getConversationManager().setCurrentConversation(stored);
        reloadConversation();
    }

    /** Shows the panel, or hides it when shown, with the other panel hidden. True when shown. */
    private static boolean togglePanel(View panel, View other) {
        // The other panel is always hidden first, so the two panels are never open together.
        other.setVisibility(View.GONE);
        panel.setVisibility(panel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        return panel.getVisibility() == View.VISIBLE;
    }

    /**
     * The sticker panel: a tab per downloaded pack (a folder of the stickers folder, named by the
     * pack's id), drawn with its first sticker; the first pack's stickers show, or the tapped one's.
     */
    private void showStickerPackages(View view) {
        LinearLayout tabs = (LinearLayout) view.findViewById(R.id.sticker_packages);
        final ListView stickers = (ListView) view.findViewById(R.id.sticker_list);
        tabs.removeAllViews();
        stickers.setAdapter(null);
        // The empty id gives the root stickers folder; listFiles returns null when that folder is
        // missing or cannot be read, and this is treated as no packs.
        File[] folders = new File(ZangiEngine.getInstance2().getStickerService().getLocalPath("")).listFiles();
        folders = folders != null ? folders : new File[0];
        // Sorting is by path text, so a pack named 10 comes before one named 2.
        Arrays.sort(folders);
        for (final File folder : folders) {
            final File[] files = folder.listFiles(File::isFile);
            // Folders with non-numeric names, and folders with no files, are skipped because the
            // name must parse as the pack id.
            if (!folder.getName().matches("\\d+") || files == null || files.length == 0) {
                continue;
            }
            // Sorting fixes which file is the tab icon and the order in the grid, whatever order
            // the file system lists them in.
            Arrays.sort(files);
            ImageView tab = new ImageView(getActivity());
            tab.setImageBitmap(BitmapFactory.decodeFile(files[0].getPath()));
            tab.setOnClickListener(v -> showStickers(stickers, Long.parseLong(folder.getName()), files));
            tabs.addView(tab);
            // The adapter was cleared above, so only the first usable pack fills the list; later
            // packs show only when their tab is tapped.
            if (stickers.getAdapter() == null) {
                showStickers(stickers, Long.parseLong(folder.getName()), files);
            }
        }
    }

    /** A pack's stickers, eight to a row: four columns of two stickers two cells high. */
    private void showStickers(ListView list, long packageId, File[] files) {
        ArrayList<ArrayList<StickerItem>> rows = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            if (i % 8 == 0) {
                rows.add(new ArrayList<StickerItem>());
            }
            // For example, file 5 goes to row 0 with column 5 % 4 = 1 and offset 5 % 8 / 4 * 2 =
            // 2, the lower half; file 9 starts row 1 at column 1, offset 0.
            rows.get(i / 8).add(new StickerItem(files[i].getPath(), i % 4, i % 8 / 4 * 2, 1, 2));
        }
        list.setAdapter(new StickersAdapter(getActivity(), rows, getActivity(), packageId));
    }

    /**
     * The chat settings: the chat's own background, else the one chosen for every chat, and the
     * bubbles' sides (SWITCH_TO_LEFT puts one's own messages on the left).
     */
    private void applyChatSettings() {
        // The flag is read again on every reload, so a change takes effect the next time the chat
        // is reloaded.
        switchToLeft = getContactStore().getBoolean(FeatureFlags.SWITCH_TO_LEFT, false);
        Bitmap background = ZangiMainApplication.getDefaultBackground();
        if (conversation != null && conversation.getBackgroundPath() != null && !conversation.getBackgroundPath().isEmpty()) {
            Bitmap own = ZangiMainApplication.getChatBackgroundByBackgroundPath(conversation.getBackgroundPath());
            if (own != null) {
                background = own;
            } else {
                // once loaded, the chat is refreshed
                ZangiMainApplication.loadChatBackground(conversation, null);
            }
        }
        // With no chat background and no default background, the list is left without a
        // background.
        messageList.setBackground(background != null ? new BitmapDrawable(messageList.getResources(), background) : null);
    }

    /**
     * The voice recorder started or stopped: the record icon follows.
     */
    public void startConversation(VoiceMessageRecorder.PlaybackState state) {
        // The playback state is not read; every row is redrawn so the icons reflect the recorder.
        updateRecordIcon();
    }

    public void updateRecordIcon() {
        if (adapter != null) {
            // This redraws every row, not only the one that is playing or recording.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(messagesReceiver);
    }

    /**
     * Takes the messaging service's current conversation (set by whoever opened the chat) and
     * shows its messages.
     */
    public void reloadConversation() {
        conversation = com.zalrebex.zangj.core.manager.impl.MessagingService.getInstance().getConversation();
        // A new manager replaces the old one, so switching conversations drops any selection; with
        // no conversation, both flags are false.
        selectionManager = new SelectionManager(conversation != null && conversation.isGroup(), conversation != null && conversation.isPersonal());
        selectionManager.setDelegate(this);
        // Before the view exists, only the conversation and the selection manager are updated;
        // onCreateView calls back here once the views are ready.
        if (adapter != null) {
            applyChatSettings();
            loadMessages();
        }
        refreshContactHeader(true);
    }

    /**
     * A chat known only by its jid: the service prepares the conversation, which becomes current.
     */
    public void openConversation(String jid, String displayNumber, String name) {
        // A null result is still made current, and the reload then shows an empty chat with no
        // header.
        Conversation prepared = getConversationManager().prepareConversation(jid);
        if (prepared != null) {
            if (displayNumber != null) {
                prepared.setDisplayNumber(displayNumber);
            }
            if (name != null) {
                prepared.setName(name);
            }
        }
        getConversationManager().setCurrentConversation(prepared);
        reloadConversation();
    }

    private void loadMessages() {
        // The list is rebuilt from the store on every call, so sent, received and deleted messages
        // all appear after a single reload.
        messages.clear();
        if (conversation != null && conversation.getJid() != null) {
            messages.addAll(getContactStore().getMessages(conversation.getJid(), Integer.MAX_VALUE, 0));
            // Opening or refreshing the chat counts as reading it, so the read state updates with
            // each reload.
            getConversationManager().markConversationAsRead(conversation.getJid(), true, false);
        }
        adapter.notifyDataSetChanged();
        if (!messages.isEmpty()) {
            messageList.scrollToPosition(messages.size() - 1); // the newest message, just sent or received, shows
        }
    }

    /**
     * One path for everything the chat sends: 0 text (replying to replyTo when given), 3 a sticker
     * (its path), 4 a location (lat, lng). The list shows the stored message at once.
     */
    public void onSendAction(int type, ZangiMessage replyTo, String text, int duration, String ext, String path, double lat, double lng) {
        if (conversation == null || conversation.getJid() == null) {
            return;
        }
        String jid = conversation.getJid();
        // Only types 0, 3 and 4 are sent; any other type returns here without sending or
        // reloading.
        switch (type) {
            case 0:
                getConversationManager().sendTextMessage(jid, text, conversation.isGroup(), null, replyTo);
                break;
            case 3:
                getConversationManager().sendInfoMessage(jid, path, conversation.isGroup());
                break;
            case 4:
                // The coordinates travel as one text, for example 40.1 and 44.5 become
                // "40.1,44.5", with the text argument as the caption.
                getConversationManager().sendLocationMessage(jid, lat + "," + lng, conversation.isGroup(), text);
                break;
            default:
                return;
        }
        // Sends can arrive before the view exists, when there is no list to reload.
        if (adapter != null) {
            loadMessages();
        }
    }

    /**
     * The answer of a picker that the chat started (ConversationActivity hands it on): a picture
     * from the gallery (the path of its copy) is sent as a photo; a file (its uri) is copied into
     * the app's files folder and sent under its own name.
     */
    public void onPicked(int requestCode, Intent data) {
        if (conversation == null || data == null) {
            return;
        }
        String picture = data.getStringExtra("com.zalrebex.zangj.PHOTO_URI");
        if (requestCode == GALLERY_REQUEST && picture != null) {
            getConversationManager().sendMediaMessage(MessagingService.createImageMessage(conversation.getJid(), picture,
                    conversation.getName(), conversation.isGroup()));
        } else if (requestCode == FILE_REQUEST && data.getData() != null) {
            Uri uri = data.getData();
            // The last segment of the uri path is the name used when the provider gives no display
            // name.
            String name = new File(uri.getPath()).getName();
            // A null cursor is allowed by try-with-resources and simply leaves the fallback name
            // in place.
            try (Cursor cursor = getActivity().getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
            }
            // The copy gets a name made unique from the original, so two files with the same name
            // do not overwrite each other.
            File file = new File(StoragePaths.FILES_DIR, MessageTransferProvider.makeUniqueFileName(name));
            try (InputStream in = getActivity().getContentResolver().openInputStream(uri)) {
                FileUtils.copy(in, file);
                ZangiFileInfo info = new ZangiFileInfo();
                // For example, "report.pdf" gives name "report" and type "pdf"; ".profile" has its
                // dot at 0, so the whole text is the name and the type is empty.
                int dot = name.lastIndexOf('.');
                info.setFileName(dot > 0 ? name.substring(0, dot) : name);
                info.setFileType(dot > 0 ? name.substring(dot + 1) : "");
                // The file info goes along as its Jackson JSON text.
                getConversationManager().sendFileMessage(MessagingService.createMessageWithFile(file.getPath(), name,
                        conversation.getJid(), conversation.isGroup(), new ObjectMapper().writeValueAsString(info)));
            } catch (IOException e) {
                // A failed copy or send is only logged; the list is still reloaded below.
                Logger.error(getClass().getSimpleName(), "can't send " + uri, e);
            }
        }
        // Runs for any request code that reached this point, even when nothing was sent.
        loadMessages();
    }

    public void sendSticker(int type, ZangiMessage replyTo, String text, int duration, String ext, String path, double lat, double lng) {
        // Passes every argument through unchanged, so a sticker uses type 3 with its path.
        onSendAction(type, replyTo, text, duration, ext, path, lat, lng);
    }

    private void startVoiceRecord() {
        // The state changes only when the recorder already says it is recording; otherwise the
        // press leaves it NONE, and the matching release returns early.
        if (recordState == RecordState.NONE && getVoiceRecorder().isRecording()) {
            recordState = RecordState.RECORDING;
        }
    }

    /**
     * Stops the recorder (its startRecording ends a recording) and sends the file as a voice
     * message when it lasts at least a second; a shorter one is deleted.
     */
    private void finishVoiceRecord() {
        if (recordState != RecordState.RECORDING) {
            return;
        }
        // Cleared before the recorder is touched, so a second release cannot send the same file
        // twice.
        recordState = RecordState.NONE;
        AudioRecorder recorder = getVoiceRecorder();
        recorder.startRecording();
        String path = recorder.getOutputPath();
        // A duration below 1000, or a conversation that has gone away, discards the file rather
        // than sending it.
        if (recorder.getFileDuration(path) < 1000 || conversation == null) {
            recorder.hasFile(path);
            return;
        }
        ZangiMessage voice = com.zalrebex.zangj.core.manager.impl.MessagingService.createMessageWithFile(path,
                conversation.getName(), conversation.getJid(), conversation.isGroup(), "m4a");
        // createMessageWithFile does not set the kind, so it is set to VOICE here; this is what
        // makes the row label it as voice and play it on tap.
        voice.setMsgTypeByInt(ZangiMessage.MessageType.VOICE.ordinal());
        getConversationManager().sendMediaMessage(voice);
        loadMessages();
    }

    public RecordState getRecordState() {
        return recordState;
    }

    /** Set while a picker started from the chat is open (and cleared when it returns). */
    public void setRecordingFlag(boolean recordingFlag) {
        this.recordingFlag = recordingFlag;
    }

    public boolean isBusy() {
        // Reports only the flag set through setRecordingFlag; recordState plays no part here.
        return recordingFlag;
    }

    /**
     * Shows the conversation's name (its number's contact's, as the chat list does) and the
     * subtitle its kind calls for in the host's toolbar.
     */
    public void refreshContactHeader(boolean hasFocus) {
        // Any of these cases leaves the toolbar unchanged; callers without focus pass false.
        if (chatScreenListener == null || conversation == null || !hasFocus) {
            return;
        }
        if (!conversation.isSystemConversation()) {
            // The contact is looked up again on every refresh, so a name edited in the contacts
            // shows up on the next reload.
            conversation.setContact(getContactImporter().findContactByNumber(conversation.getNumber()));
        }
        chatScreenListener.setTitle(conversation.getDisplayName() != null ? conversation.getDisplayName() : "");
        if (conversation.isSystemConversation()) {
            chatScreenListener.setOnlineStatus(OnlineStatusType.SYSTEM_MESSAGE, "");
        } else if (conversation.isGroup()) {
            // a group's subtitle is its members' names
            StringBuilder members = new StringBuilder();
            // A group whose member data is missing gets an empty subtitle.
            for (GroupMember member : conversation.getGroupChat() != null ? conversation.getGroupChat().getMembers() : new ArrayList<GroupMember>()) {
                // Each member after the first is preceded by ", "; the user's own jid shows as the
                // R.string.you text and every other jid as its display name.
                members.append(members.length() > 0 ? ", " : "").append(member.getMemberJid().equals(ContactUtils.getUserIdentifier())
                        ? getString(R.string.you) : MessageStatusAdapter.displayName(member.getMemberJid()));
            }
            chatScreenListener.setOnlineStatus(OnlineStatusType.GROUP, members.toString());
        } else if (conversation.isPersonal()) {
            chatScreenListener.setOnlineStatus(OnlineStatusType.PERSONAL, "");
        } else {
            chatScreenListener.setOnlineStatus(OnlineStatusType.TAB_FOR_INFO, "");
        }
    }

    /**
     * Back first ends a message selection; only then may the host close the chat.
     */
    public boolean handleBackPress(boolean fromActivity) {
        // fromActivity is not read; the result depends only on whether something is selected.
        if (selectionManager != null && !selectionManager.isEmpty()) {
            closeMessageSelection();
            return true;
        }
        return false;
    }

    public Conversation getConversation() {
        return conversation;
    }

    /**
     * The stored chat's id, which a card sent into the chat is filed under: a chat that nothing
     * was stored for yet is stored now.
     */
    public Long getConversationId() {
        // Returns at once when there is no conversation, when it already has an id, or when it has
        // no jid; in the last case the result is the id, possibly null.
        if (conversation == null || conversation.getConversationId() != null || conversation.getJid() == null) {
            return conversation != null ? conversation.getConversationId() : null;
        }
        Conversation stored = getContactStore().getConversation(conversation.getJid());
        // Saving happens only when the store has no row yet, and the id is then read from this
        // same object after the save.
        if (stored == null && getContactStore().saveConversation(conversation)) {
            stored = conversation;
        }
        return stored != null ? stored.getConversationId() : null;
    }

    public String getConversationJid() {
        return conversation != null ? conversation.getConversationJid() : null;
    }

    /** 1 for a group chat, 0 for a one-to-one chat. */
    public int getConversationType() {
        return conversation != null && conversation.isGroup() ? 1 : 0;
    }

    public String getSessionId() {
        return sessionId;
    }

    public List<ZangiMessage> getSelectedMessages() {
        // Depends on reloadConversation having run, which sets the selection manager.
        return selectionManager.getSelectedMessages();
    }

    private void toggleSelection(ZangiMessage message) {
        // Tapping a selected message deselects it and tapping an unselected one selects it; every
        // row is redrawn so the highlight follows.
        if (selectionManager.getSelectedMessages().contains(message)) {
            selectionManager.removeItem(message);
        } else {
            selectionManager.addItem(message);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void selectionSizeChanged(int count) {
        if (getActivity() instanceof ConversationActivity) {
            ConversationActivity host = (ConversationActivity) getActivity();
            host.setCount(count);
            // The info button shows only when exactly one message is selected, the chat is a
            // group, and that message is not incoming.
            host.isShowInfoButton(count == 1 && selectionManager.isGroup()
                    && !selectionManager.hasIncomingMessage(selectionManager.getSelectedMessages()));
        }
    }

    @Override
    public void messagesTypesChanged(boolean hasMedia) {
        if (getActivity() instanceof ConversationActivity) {
            ((ConversationActivity) getActivity()).isShowCopyButton(!hasMedia);
        }
    }

    public void closeMessageSelection() {
        selectionManager.clearSelectedMessages();
        adapter.notifyDataSetChanged();
    }

    public void copySelectedMessages() {
        // The texts are joined by newlines; for example, two messages "a" and "b" copy as "a\nb",
        // and a message with no text contributes its null text.
        StringBuilder text = new StringBuilder();
        for (ZangiMessage message : selectionManager.getSelectedMessages()) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(message.getMsg());
        }
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("", text.toString()));
        closeMessageSelection();
    }

    /** Deletes the selected messages from this device. */
    public void clearSelectedMessages() {
        // The messages are deleted from the store by id; the reload then rebuilds the list without
        // them.
        for (ZangiMessage message : selectionManager.getSelectedMessages()) {
            getContactStore().deleteMessage(message.getMsgId());
        }
        selectionManager.clearSelectedMessages();
        loadMessages();
    }

    /** Opens ForwardMessageFragment with the selected messages' ids. */
    public void forwardSelectedMessages() {
        // The ids are collected before the selection is closed, because closing clears the list
        // they are read from.
        ArrayList<String> ids = new ArrayList<>();
        for (ZangiMessage message : selectionManager.getSelectedMessages()) {
            ids.add(message.getMsgId());
        }
        Intent intent = new Intent();
        intent.putStringArrayListExtra(FeatureFlags.FORWARD_MESSAGE_OBJECT_IDS_LIST, ids);
        closeMessageSelection();
        getNavigator().startScreenWithFlag(ForwardMessageFragment.class, intent, null, false);
    }

    /** Opens the read/delivered info of the one selected (own, group) message. */
    public void showMessageInfo() {
        if (selectionManager.getSelectedMessages().size() != 1) {
            return;
        }
        Intent intent = new Intent();
        // The id is read before closeMessageSelection for the same reason: clearing empties the
        // selection.
        intent.putExtra("com.zalrebex.zangj.msg_id", selectionManager.getSelectedMessages().get(0).getMsgId());
        closeMessageSelection();
        getNavigator().startScreenWithFlag(StatusInfoFragment.class, intent, null, false);
    }

    private void playVoice(ZangiMessage message, View view) {
        try {
            // Any failure to start playback shows the voice message text as a toast and nothing
            // else.
            getVoiceRecorder().prepareRecording(message.getFilePath(), message.getMsgId(), view);
        } catch (Exception e) {
            showToastRes(R.string.voice_message);
        }
    }

    /**
     * What a row tells of its message: the text, or the kind's label, with a file's name or a
     * location's coordinates (a picture shows its thumbnail too, a sticker its picture).
     */
    private String rowText(ZangiMessage message) {
        // Kinds not listed here, including the group notices, fall back to the message text.
        ZangiMessage.MessageType type = message.getMsgType();
        if (type == ZangiMessage.MessageType.VOICE) {
            return getString(R.string.voice_message);
        } else if (type == ZangiMessage.MessageType.IMAGE) {
            return getString(R.string.image_message);
        } else if (type == ZangiMessage.MessageType.STICKER) {
            return getString(R.string.sticker_message);
        } else if (type == ZangiMessage.MessageType.VIDEO) {
            return label(R.string.video_message, message.getFileName());
        } else if (type == ZangiMessage.MessageType.FILE) {
            ZangiFileInfo info = message.getZangiFileInfo();
            return label(R.string.file_message, info != null ? info.getFullFileName() : message.getFileName());
        } else if (type == ZangiMessage.MessageType.LOCATION) {
            return label(R.string.location_message, message.getMsgInfo());
        }
        return message.getMsg();
    }

    private String label(int kind, String detail) {
        // With no detail, only the kind's label shows; otherwise the label is followed by ": " and
        // the detail.
        return detail != null ? getString(kind) + ": " + detail : getString(kind);
    }

    /** One row per message: own messages on the right, incoming on the left. */
    private class MessagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row is one plain TextView; all content comes from the bind.
            TextView row = new TextView(parent.getContext());
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            int padding = parent.getResources().getDimensionPixelSize(R.dimen.padding);
            row.setPadding(padding, padding, padding, padding);
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final ZangiMessage message = messages.get(position);
            TextView row = (TextView) holder.itemView;
            row.setText(rowText(message));
            // This depends on the group notice kinds lying between GROUP_JOIN and GROUP_KICK in
            // enum order; for these rows the info text replaces the rowText set above.
            if (message.getMsgTypeOrdinal() >= ZangiMessage.MessageType.GROUP_JOIN.ordinal()
                    && message.getMsgTypeOrdinal() <= ZangiMessage.MessageType.GROUP_KICK.ordinal()) {
                MessageTextUtils.setInfoMessageText(getActivity(), row, message);
            }
            // decodeFile gives null for a missing file, and such a row simply shows no picture.
            Bitmap thumbnail = message.getMsgType() == ZangiMessage.MessageType.IMAGE ? BitmapFactory.decodeFile(message.getThumbPath())
                    : message.getMsgType() == ZangiMessage.MessageType.STICKER ? BitmapFactory.decodeFile(ZangiEngine.getInstance2().getStickerService().getLocalPath(message.getMsgInfo())) : null;
            row.setCompoundDrawablesWithIntrinsicBounds(null, thumbnail != null ? new BitmapDrawable(getResources(), thumbnail) : null, null, null);
            // The side flips when incoming differs from switchToLeft: incoming messages go left
            // normally, and own messages go left when the setting is on.
            row.setGravity(message.isIncoming() != switchToLeft ? Gravity.START : Gravity.END);
            row.setBackgroundColor(getResources().getColor(selectionManager.getSelectedMessages().contains(message)
                    ? R.color.selected_item_bg_in_chat_screen : android.R.color.transparent));
            // The listeners are set again on every bind because rows are recycled between
            // messages.
            row.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    toggleSelection(message);
                    return true;
                }
            });
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // While anything is selected, a tap changes the selection instead of playing;
                    // a tap on a voice row plays only when nothing is selected.
                    if (!selectionManager.isEmpty()) {
                        toggleSelection(message);
                    } else if (message.getMsgType() == ZangiMessage.MessageType.VOICE) {
                        playVoice(message, v);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }
    }
}
