/*
 * Receives chat events from the native wrapper, records them in the local message store, and
 * reports them to one listener and through app-wide broadcasts. It also builds, saves and sends
 * outgoing text, sticker, share, file and group-control messages. Incoming events pass from
 * MessageEventForwarder into handleEvent, which parses the JSON with the shared ObjectMapper,
 * updates the stored status and calls broadcastReceived or broadcastUpdate. Outgoing messages go
 * through saveMessage and then sendMessagePacket, which sends on a fresh thread and starts a
 * low-priority resender that keeps resending undelivered messages; seen receipts get a similar
 * resender. File transfers run on a queued transfer service, with DownloadCallback or
 * UploadCallback moving the message status along, and GroupCheckThread replays group requests that
 * are still pending. start2 must set running before the resender loops can do any work.
 */
package com.zalrebex.zangj.core.manager.impl;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Pair;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.zalrebex.R;
import com.zalrebex.zangj.ZangiApplication;
import com.zalrebex.zangj.ZangiEngine2;
import com.zalrebex.zangj.core.InstMessageType;
import com.zalrebex.zangj.core.EventType;
import com.zalrebex.zangj.core.MessageEvent;
import com.zalrebex.zangj.core.contacts.ContactUtils;
import com.zalrebex.zangj.core.contacts.FeatureFlags;
import com.zalrebex.zangj.core.contacts.FileUtils;
import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.core.contacts.PermissionManager;
import com.zalrebex.zangj.core.contacts.ReachabilityChecker;
import com.zalrebex.zangj.core.contacts.Strings;
import com.zalrebex.zangj.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangj.core.transfer.AccountManager;
import com.zalrebex.zangj.core.manager.IMessagingService;
import com.zalrebex.zangj.core.transfer2.GroupAvatarTransfer;
import com.zalrebex.zangj.core.transfer2.MessageTransferProvider;
import com.zalrebex.zangj.core.transfer.api.TransferListener;
import com.zalrebex.zangj.core.transfer.api.TransferService;
import com.zalrebex.zangj.core.model.settings.ChatSettings;
import com.zalrebex.zangj.core.model.contact.Profile;
import com.zalrebex.zangj.core.model.contact.ZangiContact;
import com.zalrebex.zangj.core.model.sms.Conversation;
import com.zalrebex.zangj.core.model.sms.GroupChat;
import com.zalrebex.zangj.core.model.sms.GroupChat.GroupChatEvent;
import com.zalrebex.zangj.core.model.sms.GroupMember;
import com.zalrebex.zangj.core.model.sms.GroupMember.GroupMemberRole;
import com.zalrebex.zangj.core.model.sms.InstMessageRequestStatus;
import com.zalrebex.zangj.core.model.sms.InstantMessage;
import com.zalrebex.zangj.core.model.sms.LiveDuration;
import com.zalrebex.zangj.core.model.sms.MessageSeen;
import com.zalrebex.zangj.core.model.sms.MsgNotification;
import com.zalrebex.zangj.core.model.sms.OnlineStatus;
import com.zalrebex.zangj.core.model.sms.ZangiGroupChatJson;
import com.zalrebex.zangj.core.model.sms.ZangiMessage;
import com.zalrebex.zangj.core.model.sms.info.ConversationSize;
import com.zalrebex.zangj.core.model.sms.info.MessageStatusInfo;
import com.zalrebex.zangj.core.model.sms.info.ZangiMessageInfo;
import com.zalrebex.zangj.core.signal.AVSession;
import com.zalrebex.zangj.core.wrapper.MessageCallback;
import com.zalrebex.zangj.core.wrapper.ZangiWrapper;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class MessagingService extends ManagerBase implements IMessagingService {
    private static final String TAG = MessagingService.class.getCanonicalName();
    /**
     * Queues message file transfers. It is built in the constructor with this service passed in
     * and started in start2. uploadFile, uploadThumbnail and addTransferListener feed it, and
     * isFileUploading queries it.
     */
    private TransferService<ZangiMessage, String> fileTransferManager;

    /**
     * Queues group avatar transfers, keyed by conversation, for onGroupAvatarChanged and
     * uploadGroupAvatar.
     */
    private TransferService<Conversation, Long> avatarUploader;

    /**
     * Wait steps for both resender loops, in milliseconds: 1000, 3000, 5000 and 10000. Each loop
     * moves up one step after every wait and then stays on the last step.
     */
    private static final int resendMs1 = 1000;
    private static final int resendMs2 = resendMs1 * 3;
    private static final int resendMs3 = resendMs1 * 5;
    private static final int resendMs4 = resendMs1 * 10;
	/**
	 * One minute. It is the starting value of backgroundWaitMs, which a resender waits once it has
	 * reached its last step while the app is in background.
	 */
	private static final int resendMsMax = 1 * 60 * 1000;
	private int backgroundWaitMs = resendMsMax;

    /**
     * start2 sets this and stop clears it. Each resender loop checks it at the top of every pass,
     * so clearing it ends the loops after their current wait.
     */
    private AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Handles to the resender threads. notifyResenders calls notify on them to cut a wait short.
     * Only the message resender sets its own handle back to null when it ends.
     */
    private Thread messageResenderThread = null;
    private Thread pendingResendThread = null;
    private Thread seenResenderThread = null;

    /**
     * Guard flags that keep at most one seen resender and one message resender active. Each flag
     * is set before its thread is created and is cleared to end that thread's loop.
     */
    private AtomicBoolean seenResending = new AtomicBoolean(false);
    private AtomicBoolean pendingFlag = new AtomicBoolean(false);
    private AtomicBoolean messageResending = new AtomicBoolean(false);

    /**
     * Set through setInForeground. handleEvent reads it when deciding whether an incoming message
     * notifies, and markConversationSeen reads it for its foreground-only check.
     */
    private boolean inForeground = false;

    /**
     * Shared JSON mapper, configured once in the constructor and used for every event parse and
     * every outgoing instant-message body.
     */
    private ObjectMapper objectMapper = null;
    /**
     * The conversation the user has open. createTextMessage, sendTextToConversation,
     * requestCurrentUserStatus and markMessagesDeleted need it to be non-null.
     */
    private Conversation currentConversation;

    /**
     * GroupCheckThread holds this lock while it walks the conversations. Two checks started close
     * together by startGroupCheck therefore replay pending group events one after the other
     * instead of interleaving.
     */
    private final Object syncLock = new Object();
    /**
     * Serialises image thumbnail creation in DownloadCallback.onComplete when several downloads
     * complete at the same time.
     */
    private final Object imageLock = new Object();

    /**
     * The single listener slot. Every notify path checks it for null, so events raised before a
     * listener is set reach only the broadcasts.
     */
    MessagingListener listener;
    /**
     * The last typing state sent. It lets sendTypingStatus skip a "stopped" update when no
     * "typing" update went out before it.
     */
    private boolean typingSent = false;

    /**
     * Jid of the chat on screen. It is matched against incoming typing events and decides whether
     * a new message in that chat raises a notification.
     */
    private String currentJid;
 	/**
 	 * Holds the jid that was current just before the last setCurrentConversation call.
 	 */
 	private String currentRoom;
    /**
     * Application context, used for every broadcast, for string resources and for the media
     * scanner.
     */
    private Context context3 = ZangiApplication.getContext();
    /**
     * Account store taken from the engine when this object is built. Some methods use this field
     * and others call getAccount().
     */
    private AccountManager storage = ZangiEngine2.getInstance().getAccountService();

    /**
     * Lazy singleton through the holder class. The instance is created on the first call, and the
     * class-initialisation rules make that creation happen once per process.
     */
    public static MessagingService getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Relaxes the mapper so that server JSON with backslash escapes of any character, raw control
     * characters or unknown fields still parses instead of throwing. The forwarder is registered
     * with the wrapper here, so the singleton starts receiving events as soon as it exists, even
     * before start2.
     */
    public MessagingService() {
        objectMapper = new ObjectMapper();
        objectMapper.configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true);
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objectMapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);
        ZangiWrapper.setMsgCallBack(new MessageEventForwarder(this));
        fileTransferManager = new MessageTransferProvider(this);
        avatarUploader = new GroupAvatarTransfer();
    }

    /**
     * Adapter that hands each wrapper callback to handleEvent on the thread the wrapper calls
     * from. It keeps no state besides the service.
     */
    static class MessageEventForwarder implements MessageCallback {
        private final MessagingService service;

        private MessageEventForwarder(MessagingService service) {
            this.service = service;
        }

        @Override
        public void onMessageEvent(MessageEvent event) {
            service.handleEvent(event);
        }
    }

    /**
     * Replaces any earlier listener; the slot holds only one.
     */
    @Override
    public void setListener(MessagingListener listener) {
        this.listener = listener;
    }
    
    @Override
    public MessagingListener getListener() {
        return this.listener;
    }

    /**
     * Only a loss of connection does anything here. It wakes the resender threads so they run
     * their next pass now instead of finishing the current wait. A connect event returns at once.
     */
    @Override
    public void onConnectionState(boolean isConnected) {
        if (isConnected) {
            return;
        }

        notifyResenders();
    }

    /**
     * Wakes the resenders, or starts a message resender if none exists, and then replays pending
     * group events. The group check does nothing unless start2 has run.
     */
    @Override
    public void resumeMessaging() {
        notifyResenders();
        startGroupCheck();
    }

	/**
	 * First retries an online-status send that sendOnlineStatus stored as pending while
	 * disconnected. Each live resender is woken by notify under its own monitor, which matches the
	 * wait it does inside synchronized(this). When there is no message resender, the guard is
	 * reset and a new one is started; startMessageResender returns early when nothing is
	 * undelivered.
	 */
	private void notifyResenders() {
		if (getAccount().getBoolean("DELIVERED_ONLINE_STATUS", false)) {
			sendOnlineStatus();
		}

		if (seenResenderThread != null) {
			synchronized (seenResenderThread) {
				seenResenderThread.notify();
			}

			Logger.debug(TAG, "resend threads notified");
		}
		if (pendingResendThread != null) {
			synchronized (pendingResendThread) {
				pendingResendThread.notify();
			}

			Logger.debug(TAG, "resend threads notified");
		}

		if (messageResenderThread != null) {
			synchronized (messageResenderThread) {
				messageResenderThread.notify();
			}

			Logger.debug(TAG, "resend threads notified");
		} else {
			messageResending.set(false);
			startMessageResender();
		}
	}

    /**
     * Entry point for every wrapper event. Null events and roster, presence and end events are
     * dropped. Instant-message events cover group replies, seen receipts, online status and
     * typing. Instant-result events cover seen confirmations and group acknowledgements. Every
     * other type is parsed as a ZangiMessage and dispatched by event type into new-message,
     * receipt and status-check handling. Exceptions are logged and swallowed so that one bad event
     * does not stop later ones.
     */
    public void handleEvent(MessageEvent event) {
        // Carries the notification decision for a file message. It stays false when an earlier
        // thumbnail message is being replaced, and that suppresses the notification.
        boolean fileNotification = false;
        if (event == null || event.getEventType() == null ||
                event.getEventType().equals(EventType.RTMP_CHAT_EVENT_TYPE_ROSTER) ||
                event.getEventType().equals(EventType.RTMP_CHAT_EVENT_TYPE_PRESENCE) ||
                event.getEventType().equals(EventType.RTMP_CHAT_EVENT_END)) {
            return;
        }
        EventType eventType = event.getEventType();
        Logger.debug(TAG, "!!!!!Message type = " + eventType);
        Logger.debug(TAG, "!!!!!MessageEvent from server " + event.getMessage());
        if (eventType.equals(EventType.RTMP_CHAT_EVENT_TYPE_INST_MESSAGE)) {
            try {
                // Runs first for every instant message, before the generic parse. If it throws,
                // the catch below skips the rest of this branch.
                handleGroupInstEvent(event);

                // Parsed once here and shared by the seen, online-status and typing paths below.
                InstantMessage instantMessage = objectMapper.readValue(event.getMessage(), new TypeReference<InstantMessage>() {});
                if (event.getInstMessageType().equals(InstMessageType.ZLMessage_SEEN)) {
                    handleSeen(instantMessage);
                } else if (event.getInstMessageType().equals(InstMessageType.ZLUser_ONLINESTATUS)) {
                    // The online status goes to the listener and also to a broadcast that carries
                    // the parsed object as a serializable extra.
                    if (listener != null)
                        listener.onInstantMessage(instantMessage);
                    Intent intent = new Intent("com.zalrebex.zangj.INST_MESSAGES_RECEIVED");
                    intent.putExtra("com.zalrebex.zangj.INST_MESSAGE_OBJECT", instantMessage);
                    context3.sendBroadcast(intent);
                } else {
                    // Typing is shown only for the open chat, tested by prefix: a current jid of
                    // "100/room7" matches a sender "100" or a matching alias. A broadcast is still
                    // sent when the subtype is neither composing nor paused, just without the
                    // typing extra.
                    if (!Strings.isEmpty(getCurrentJid()) && instantMessage != null && !Strings.isEmpty(instantMessage.getFrom())) {
                        if (getCurrentJid().startsWith(instantMessage.getFrom()) ||
                                (!Strings.isEmpty(instantMessage.getAlias()) && getCurrentJid().startsWith(instantMessage.getAlias()))) {
                            Intent intent = new Intent("com.zalrebex.zangj.INST_MESSAGES_RECEIVED");
                            if (event.getInstMessageType().equals(InstMessageType.ZLMessage_COMPOSING)) {
                                if (listener != null) {
                                    listener.onTyping(1);
                                }
                                intent.putExtra("com.zalrebex.zangj.typing", 1);
                            } else if (event.getInstMessageType().equals(InstMessageType.ZLMessage_PAUSED)) {
                                if (listener != null) {
                                    listener.onTyping(0);
                                }
                                intent.putExtra("com.zalrebex.zangj.typing", 0);
                            }
                            context3.sendBroadcast(intent);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage(), e);
            }
        } else if (eventType.equals(EventType.RTMP_CHAT_EVENT_TYPE_INST_RESULT_MESSAGE)) {
            try {
                // The server confirms a seen receipt here. This branch updates the seen state
                // directly, unlike handleSeen, which also raises the delivery status.
                if (event.getInstMessageType().equals(InstMessageType.ZLMessage_SEEN)) {
                    InstantMessage instantMessage = objectMapper.readValue(event.getMessage(), new TypeReference<InstantMessage>() {});
                    markSeenFromServer(instantMessage);
                }

                // Runs for every result message, seen or not. It clears the pending group event
                // that matches the acknowledged request.
                handleGroupStatusEvent(event);
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage(), e);
            }
        } else {
            ZangiMessage msgReceived = null;
            String from;
            try {
                // The sender is kept before any rewrite, so the delivery reply later goes to the
                // full compound address rather than the split sender.
                msgReceived = objectMapper.readValue(event.getMessage(), new TypeReference<ZangiMessage>() {});
                from = msgReceived.getFrom();
                if (eventType.equals(EventType.RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE)) {
                    // Incoming text is addressed to the own account. A group sender arrives as
                    // "sender/chat": "100/room7" becomes from "100" and chat "room7". A single
                    // chat uses the sender as its chat. Any other base type is dropped with no
                    // delivery reply.
                    msgReceived.setTo(getUsername());
                    switch (msgReceived.getBaseType()){
                        case GROUP_CHAT:
                            //extract sender to and chat from full from compound
                            if (msgReceived.getFrom() != null && msgReceived.getFrom().contains("/")) {
                                String sender = msgReceived.getFrom().split("/")[0];
                                String chat = msgReceived.getFrom().split("/")[1];
                                msgReceived.setChat(chat);
                                msgReceived.setFrom(sender);
                            }
                            break;
                        case SINGLE_CHAT:
                            msgReceived.setChat(msgReceived.getFrom());
                            break;
                        default:
                            return;
                    }
                }
            } catch (Exception e) {
                // Fallback for text that does not parse as JSON. The raw text is scanned for an id
                // and a sender, and when both are found a delivery reply is still sent. Otherwise
                // the event is dropped without a reply.
                Logger.error(TAG, "MALFORMED MESSAGE", e);
                Logger.error(TAG, e.getMessage(), e);
                Logger.error(TAG, e.toString(), e);
                // IF message not JSON trying to find msg id item in text or xml
                String msgId = ZangiMessage.tryToFindMsgId(event.getMessage());
                String msgFrom = ZangiMessage.tryToFindFrom(event.getMessage());
                if (msgId != null && msgFrom != null) {
                    ZangiMessage wrongMessageZ = new ZangiMessage();
                    wrongMessageZ.setMsgId(msgId);
                    wrongMessageZ.setFrom(msgFrom);
                    sendDeliveryReply(wrongMessageZ);
                }
                return;
            }

            // The stored copy is looked up before dispatch, and every receipt case below uses it.
            // Null means this id was never stored locally.
            ZangiMessage db = getAccount().getMessage(msgReceived.getMsgId());

            // An attached image is shrunk through resizeBitmap with factor 5 and re-encoded as
            // JPEG at quality 50. Both bitmaps are recycled as soon as their bytes are taken, and
            // only the small JPEG is kept on the message.
            if (event.getByteData() != null) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(event.getByteData(), 0, event.getByteData().length);
                Bitmap scaledBitmap = FileUtils.resizeBitmap(bitmap, 5);
                bitmap.recycle();
                ByteArrayOutputStream tempStream = new ByteArrayOutputStream();
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 50, tempStream);
                msgReceived.setByteData(tempStream.toByteArray());
                scaledBitmap.recycle();
            } else msgReceived.setByteData(null);

            switch (eventType) {
                case RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE:
                    // A minimal reply carrying just the id and the original compound sender. It is
                    // sent before the duplicate check, so a copy that is already stored is
                    // acknowledged again.
                    final ZangiMessage zm = new ZangiMessage();
                    zm.setMsgId(msgReceived.getMsgId());
                    zm.setFrom(from);
                    sendDeliveryReply(zm);
                    // A message without a type is turned into plain text with a fixed notice, so
                    // the type comparisons below never see null.
                    if (msgReceived.getMsgType() == null) {
                        msgReceived.setMsgInfo("");
                        msgReceived.setMsgType(ZangiMessage.MessageType.TXT.toString());
                        msgReceived.setMsg("This message not supported :(");
                    }
                    if (msgReceived.getMsgType().equals(ZangiMessage.MessageType.FAKE)) {
                        zm.setMsgType("FAKE");
                    }
                    // FAKE messages are acknowledged above but are otherwise neither stored nor
                    // broadcast.
                    if (!msgReceived.getMsgType().equals(ZangiMessage.MessageType.FAKE)) {
                        String fromNumber = ContactUtils.toNumber(msgReceived.getFrom());
                        boolean isItInDb = false;
                        // Duplicate guard: only an id that is not yet stored goes through the
                        // processing below. A repeat is acknowledged and nothing more.
                        if ((isItInDb = (getAccount().getMessage(msgReceived.getMsgId()) != null))
                                == false) {
                            msgReceived.setIncoming(true);
                            boolean isNotification = true;
                            // Notification decision. It starts true and turns false only when the
                            // screen is on, the engine is not in background mode, inForeground is
                            // false and no audio/video session is active. It then turns true again
                            // when the message's chat is not the open chat. For example, a message
                            // for the chat on screen does not notify, and one for another chat
                            // does.
                            if (ZangiApplication.isDeviceScreenOn()
                                    && !ZangiEngine2.getInstance().isBackgroundMode()
                                    && !inForeground
                                    && !AVSession.isSessionActive()) {
                                isNotification = false;
                            }
                            if (!isNotification) {
                                if (!msgReceived.getChat().equals(getCurrentJid())) {
                                    isNotification = true;
                                } else {
                                    isNotification = false;
                                }
                            }
                            // Incoming files record "number/msgId" in extra. That matches the
                            // remote path form from/msgId that senders use.
                            if (msgReceived.isFileMessage()) {
                                msgReceived.setExtra(fromNumber + "/" + msgReceived.getMsgId());
                            }

                            Logger.debug(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!isNotification=" + isNotification);
                            // Unread mirrors the notification decision, so a message read live in
                            // the open chat is stored as read.
                            msgReceived.setUnread(isNotification);

                            boolean isGroup = ZangiMessage.MessageBaseType.GROUP_CHAT.equals(msgReceived.getBaseType());
                            boolean sentByMe = false;
                            // A group message counts as the own account's when the sender contains
                            // the own username. An own leave notice (ordinal 9, the type
                            // sendGroupLeaveNotice uses) for a chat with no stored conversation
                            // stops here. Every other own group echo stops at the check below.
                            if (isGroup) {
                                String from2 = msgReceived.getFrom();
                                String chat = msgReceived.getChat();
                                if (msgReceived.getFrom().contains(getUsername()))
                                    sentByMe = true;

                                Conversation conv = storage.findConversation(chat);

                                if (sentByMe && msgReceived.getMsgTypeOrdinal() == 9
                                        && conv == null)
                                    break;
                            }

                            msgReceived.setGroup(isGroup);
                            if (isGroup && sentByMe) {
                                break;
                            }
                            // A quote is resolved from the store and attached. The id field is
                            // then cleared, so only the attached message is carried forward.
                            if (msgReceived.getRepId() != null && !msgReceived.getRepId().isEmpty()) {
                                //getting messageReaply
                                ZangiMessage messageReply = getAccount().getMessage(msgReceived.getRepId());
                                msgReceived.setReplyMessage(messageReply);
                                msgReceived.setRepId("");
                            }
                            // An edit or delete control message names its target in rel. An edit
                            // replaces the text, flags it as edited and resets the layout fields
                            // to -1, the values new messages start with. A delete turns the target
                            // into ordinal 24, the same type markMessagesDeleted uses, unless it
                            // is already deleted. When the target is the chat's last message,
                            // broadcastUpdate refreshes its preview. The control message itself is
                            // never stored or broadcast.
                            if (msgReceived.getRel() != null &&
                                    (msgReceived.getMsgType().equals(ZangiMessage.MessageType.EDITE_MSG) ||
                                            msgReceived.getMsgType().equals(ZangiMessage.MessageType.DELETE_MSG))) {
                                final ZangiMessage zMessage = getAccount().getMessage(msgReceived.getRel());
                                if (zMessage != null) {
                                    Conversation zconv = getAccount().findConversation(zMessage.getChat());
                                    if (zconv != null) {
                                        if (msgReceived.getMsgType().equals(ZangiMessage.MessageType.EDITE_MSG)) {
                                            zMessage.setEdited(true);
                                            zMessage.setMsg(msgReceived.getMsg());
                                            if (zMessage.getZangiMessageInfo() != null) {
                                                zMessage.getZangiMessageInfo().setWidth((float) -1);
                                                zMessage.getZangiMessageInfo().setlWidth((float) -1);
                                                zMessage.getZangiMessageInfo().setHasLink(-1);
                                                zMessage.getZangiMessageInfo().setHasSmile(-1);
                                                getAccount().updateMessageInfo(zMessage.getZangiMessageInfo());
                                            }
                                            getAccount().updateMessageContent(zMessage);
                                            if (listener != null) {
                                                listener.onMessageEdited(zMessage);
                                            }
                                        } else {
                                            if (ZangiMessage.MessageType.DELETED_MSG.equals(zMessage.getMsgType())) {
                                                break;
                                            }
                                            zMessage.setMsgTypeByInt(24);
                                            zMessage.setMsgInfo(msgReceived.getMsgInfo());
                                            zMessage.setMsg("");
                                            getAccount().updateMessageContent(zMessage);
                                            if (listener != null)
                                                listener.onMessageDeleted(zMessage.getMsgId());
                                        }
                                        ZangiMessage curMessage = getAccount().getLastMessage(zconv.getJid());
                                        if (curMessage != null) {
                                            if (curMessage.getMsgId().equals(msgReceived.getRel()))
                                                broadcastUpdate(curMessage);
                                        }
                                    }
                                }
                                break;
                            }

                            // Image and video get a live-duration row. Voice rebuilds its waveform
                            // bytes from msgInfo, and falls back to default data when msgInfo is
                            // under 2 bytes, for example empty.
                            switch (msgReceived.getMsgType()) {
                                case VIDEO:
                                case IMAGE:
                                    LiveDuration liveDuration1 = createLiveDuration(msgReceived.getMsgId());
                                    msgReceived.setLiveDuration(liveDuration1);
                                    break;
                                case VOICE:
                                    if (msgReceived.getMsgInfo().getBytes().length < 2) {
                                        msgReceived.setByteData(ContactUtils.defaultVoiceData());
                                    } else {
                                        msgReceived.setByteData(ContactUtils.voiceDataFromInfo(msgReceived.getMsgInfo()));
                                    }
                                    LiveDuration liveDuration = createLiveDuration(msgReceived.getMsgId());
                                    msgReceived.setLiveDuration(liveDuration);
                                    break;
                                default:
                                    break;
                            }
                            // A message-info row with -1 placeholders is inserted first, so the
                            // stored message always has layout info to update later.
                            ZangiMessageInfo messageInfo = new ZangiMessageInfo();
                            messageInfo.setHasSmile(-1);
                            messageInfo.setHasLink(-1);
                            messageInfo.setMsgId(msgReceived.getMsgId());
                            messageInfo.setlWidth((float) -1);
                            messageInfo.setWidth((float) -1);
                            getAccount().insertMessageInfo(messageInfo);
                            msgReceived.setZangiMessageInfo(messageInfo);
                            // Stores the message and returns its conversation. The result is null
                            // only when the message has no id, and processing carries on after the
                            // warning.
                            Conversation zc = resolveConversation(msgReceived);

                            if (zc == null)
                                Logger.warn(TAG, "ERROR zc=null beacause msgId is null in some message !!!!!!!!!!!!!" +
                                        Thread.currentThread().getStackTrace()[0].getLineNumber());

                            // A muted chat suppresses the notification even for a chat that is not
                            // open. The settings lookup gets zc even when zc is null.
                            ChatSettings chatSettings = ZangiEngine2.getInstance().getNetworkService().getChatSettings(zc);
                            if (chatSettings != null && chatSettings.isMuted()) {
                                isNotification = false;
                            }
                            // Applies group side effects such as membership, title and avatar
                            // changes. The same object comes back, so finalMsg and msgReceived are
                            // one message.
                            final ZangiMessage finalMsg = resolveGroupMessage(msgReceived);

                            MsgNotification notification = new MsgNotification();
                            ZangiContact contact = null;
                            String from1 = null;

                            // A sender equal to that fixed string gets a fixed display name. Every
                            // other sender is formatted by ContactUtils.displayName and then
                            // looked up as a contact by that name.
                            if (finalMsg.getFrom().equalsIgnoreCase("zangi")){
                                from1 = "Eagle";
                            }else {
                                from1 = ContactUtils.displayName(finalMsg.getFrom());
                            }
                            if (getNetwork() != null) {
                                contact = getNetwork().findContactByName(from1);
                            }

                            // A group notification takes its title, jid and subtitle from the
                            // stored conversation, and falls back to empty strings when the
                            // conversation is not found.
                            if (finalMsg.getBaseType() == ZangiMessage.MessageBaseType.GROUP_CHAT) {
                                Conversation zConv = getAccount().findConversation(finalMsg.getChat());
                                notification.setGroup(true);
                                if (zConv != null) {
                                    notification.setTitle(zConv.getDisplayName());
                                    notification.setJid(zConv.getJid());
                                    notification.setSubtitle(zConv.getSubtitle());
                                } else {
                                    notification.setTitle("");
                                    notification.setJid("");
                                    notification.setSubtitle("");
                                }

                            } else {
                                notification.setGroup(false);
                                notification.setJid(finalMsg.getFrom());

                                // A display name that does not parse as a number is used as the
                                // title directly. A numeric one, for example "37455", is replaced
                                // by the contact's name when a contact was found.
                                if (Strings.parseLongOrDefault(from1, -1L) == -1L) {
                                    notification.setTitle(from1);
                                } else {
                                    notification.setTitle(contact == null ? from1 : contact.getName());
                                }
                                notification.setSubtitle(from1);
                            }
                            // Overwrites both subtitle branches above, so the subtitle is always
                            // the sender's display name.
                            notification.setSubtitle(from1);
                            notification.setBody(finalMsg.getMsg());

                            // Media ordinals replace the body with the localized placeholder named
                            // beside them. Any other ordinal keeps the message text as the body.
                            switch (finalMsg.getMsgTypeOrdinal()) {
                                case 1:
                                case 19:
                                    notification.setBody(context3.getString(R.string.send_image_message));
                                    break;

                                case 2:
                                case 20:
                                    notification.setBody(context3.getString(R.string.send_video_message));
                                    break;

                                case 3:
                                    notification.setBody(context3.getString(R.string.send_location_message));
                                    break;

                                case 4:
                                    notification.setBody(context3.getString(R.string.send_audio_message));
                                    break;

                                case 5:
                                    notification.setBody(context3.getString(R.string.send_sticker));
                                    break;

                                case 6:
                                    notification.setBody(context3.getString(R.string.file_message));
                                    break;

                                default:
                                    break;
                            }

                            // Ordinal 3 runs insertMessage and the receive broadcast on the
                            // executor instead of on the event thread.
                            if (finalMsg.getMsgTypeOrdinal() == 3) {
                                Runnable backgroundExecutable = new Runnable() {
                                    @Override
                                    public void run() {
                                        getAccount().insertMessage(finalMsg);
                                        broadcastReceived(finalMsg);
                                    }
                                };
                                ZangiApplication.getMainExecutorService().execute(backgroundExecutable);
                            } else if (finalMsg.isThumbnailMessage()) {
                                //check if full version of file message received
                                ZangiMessage zMessage = getAccount().getMessage(finalMsg.getRel());
                                if (zMessage != null) {
                                    getAccount().deleteMessage(finalMsg.getMsgId());
                                    break;
                                }
                                String b64 = finalMsg.getMsgInfo();
                                if (!Strings.isEmpty(b64)) {
                                    finalMsg.createThumbnailFromBase64(b64);
                                } else {
                                    finalMsg.createThumbnailFromByteData(finalMsg.getByteData());
                                }
                                broadcastReceived(finalMsg);
                            } else if (finalMsg.isFileMessage()) {
                                final ZangiMessage fileMessage = new ZangiMessage();
                                fileMessage.setFrom(finalMsg.getFrom());
                                fileMessage.setTo(finalMsg.getTo());
                                fileMessage.setMsgId(finalMsg.getMsgId());
                                fileMessage.setRel(finalMsg.getRel());
                                fileMessage.setChat(finalMsg.getChat());
                                fileMessage.setIncoming(finalMsg.isIncoming());
                                fileMessage.setTime(finalMsg.getTime());
                                fileMessage.setMsg(finalMsg.getMsg());
                                fileMessage.setMsgTypeByInt(finalMsg.getMsgTypeOrdinal());
                                fileMessage.setMsgInfo(finalMsg.getMsgInfo());
                                fileMessage.setFileSize(finalMsg.getFileSize());
                                fileMessage.setStatus(-3);
                                fileMessage.setUnread(finalMsg.isUnread());
                                fileMessage.setExtra(finalMsg.getExtra());
                                fileMessage.setLiveDuration(finalMsg.getLiveDuration());
                                fileMessage.setZangiMessageInfo(finalMsg.getZangiMessageInfo());

                                //check if fake thumbnail arrived
                                Boolean noFull = false;
                                // If a thumbnail message for this file was stored earlier, it is
                                // deleted and the listener gets onFileReplaced instead of a
                                // receive broadcast. No new preview is built, and the notification
                                // is suppressed because fileNotification stays false.
                                ZangiMessage thumbnail = findThumbnailMessage(fileMessage);
                                if (thumbnail != null) {
                                    noFull = true;
                                    getAccount().deleteMessage(thumbnail.getMsgId());
                                } else {
                                    fileNotification = isNotification;
                                }

                                //or create real thumbnail
                                switch (fileMessage.getMsgType()) {
                                    case VIDEO:
                                    case IMAGE:
                                        if (!noFull) {
                                            String b64 = finalMsg.getMsgInfo();
                                            if (!Strings.isEmpty(b64)) {
                                                fileMessage.createThumbnailFromBase64(b64);
                                            } else {
                                                fileMessage.createThumbnailFromByteData(finalMsg.getByteData());
                                            }
                                        }
                                        break;
                                }
                                getAccount().updateMessage(fileMessage);
                                if (!noFull) {
                                    broadcastReceived(fileMessage);
                                } else {
                                    notifyFileReplaced(thumbnail, fileMessage);
                                }

                                Logger.debug(TAG, "!!!!!Network type" + ZangiEngine2.getInstance().getContactService().getNetworkType());
                                // Voice is always fetched. Other files are fetched unless
                                // low-bandwidth mode is active; in that mode they are marked
                                // skipped with status -6 and wait for a manual download.
                                if (!ReachabilityChecker.isLowBandwidthActive() ||
                                        fileMessage.getMsgType().equals(ZangiMessage.MessageType.VOICE)) {
                                    downloadFile(fileMessage);
                                } else {
                                    markFileDownloadSkipped(fileMessage);
                                    Logger.warn(TAG, "!!!!!Low data usage enabled, NOT DOWNLOADING");
                                }

                                isNotification = fileNotification;
                            } else {
                                broadcastReceived(finalMsg);
                            }

                            // Notification and tab-badge broadcasts are sent only for messages
                            // that were not already stored and that still count as notifying after
                            // the mute and file checks.
                            if (isNotification && isItInDb == false) {
                                Intent pBId = new Intent("com.zalrebex.zangj.XMPP_NOTIFICATION_UNREAD_MSG");
                                pBId.putExtra(FeatureFlags.EXTRA_MSG_NOTIFICATION, notification);
                                pBId.putExtra("com.zalrebex.zangj.QUICK_SMS_VALUE_SERIALIZABLE", finalMsg.getMsgId());
                                context3.sendBroadcast(pBId);
                                Intent intent = new Intent("com.zalrebex.zangj.ScreenTabSms.badge");
                                context3.sendBroadcast(intent);
                            }
                        }
                    }
                    break;
                case RTMP_CHAT_EVENT_TYPE_TXT_MSG_RECIEVED:
                    // Receipt level 1. If the stored item is an edit or delete control message,
                    // this receipt ends its life and it is deleted. Thumbnails are ignored. The
                    // status is raised only from 1 or below, so a later, higher status is never
                    // lowered.
                    if (db != null) {
                        ZangiMessage dmsg = null;
                        if ((dmsg = getAccount().getMessage(db.getMsgId())) != null) {
                            if (dmsg.getMsgType().equals(ZangiMessage.MessageType.EDITE_MSG) ||
                                    dmsg.getMsgType().equals(ZangiMessage.MessageType.DELETE_MSG)) {
                                getAccount().deleteMessage(db.getMsgId());
                                break;
                            }
                        }
                        if (db.isThumbnailMessage())
                            break;
                        if (db.getMsgStatus() <= 1) {
                            db.setStatus(1);
                            getAccount().updateMessage(db);
                            broadcastUpdate(db);
                        }
                    }
                    break;
                // Receipt level 2, which also sets the delivered flag. It follows the same
                // control-message and thumbnail rules as level 1, and a stored status above 2 is
                // left alone.
                case RTMP_CHAT_EVENT_TYPE_TXT_MSG_SERVER_RECIEVED:
                    if (db != null) {
                        ZangiMessage dmsg = null;
                        if ((dmsg = getAccount().getMessage(db.getMsgId())) != null) {
                            if (dmsg.getMsgType().equals(ZangiMessage.MessageType.EDITE_MSG) ||
                                    dmsg.getMsgType().equals(ZangiMessage.MessageType.DELETE_MSG)) {
                                getAccount().deleteMessage(db.getMsgId());
                                break;
                            }
                        }
                        if (db.isThumbnailMessage())
                            break;
                        if (db.getMsgStatus() <= 2) {
                            db.setStatus(2);
                            db.setDelivered(true);
                            getAccount().updateMessage(db);
                            broadcastUpdate(db);
                        }
                    }
                    break;
                // Delivered. In a group, the member comes from the "member/chat" sender and the
                // own echo is skipped. That member's row becomes 3 unless it is already 3 or 4,
                // and a missing row is inserted. A single chat is marked 3 directly.
                // messageProcessEnd runs even when the id is unknown.
                case RTMP_CHAT_EVENT_TYPE_TXT_MSG_DELIVERED:
                    if (db != null) {
                        if (db.isThumbnailMessage())
                            break;
                        String sender = null;
                        if (db.isGroup()) {
                            //get from from compound and check for active jid id if needed set delivered
                            if (msgReceived.getFrom() != null && msgReceived.getFrom().contains("/")) {
                                String fromUser = msgReceived.getFrom().substring(0, msgReceived.getFrom().indexOf("/"));
                                if (!fromUser.equals(getUsername())) {
                                    sender = fromUser;
                                    MessageStatusInfo messageStatusInfo = getAccount()
                                            .getMessageStatusInfo(db.getMsgId(), sender);
                                    if (messageStatusInfo != null) {
                                        boolean result = messageStatusInfo.getMsgStatus() != 3
                                                && messageStatusInfo.getMsgStatus() != 4;
                                        if (result) {
                                            getAccount().updateMessageStatus(new MessageStatusInfo(db.getMsgId(), db.getChat(),
                                                    sender, 3, System.currentTimeMillis()));
                                        }
                                    } else {
                                        getAccount().insertMessageStatus(new MessageStatusInfo(db.getMsgId(), db.getChat(),
                                                sender, 3, System.currentTimeMillis()));
                                    }
                                    db.setStatus(3);
                                    db.setUnread(false);
                                    db.setDelivered(true);
                                    getAccount().updateMessage(db);
                                }
                            }
                        } else {
                            db.setStatus(3);
                            db.setUnread(false);
                            db.setDelivered(true);
                            getAccount().updateMessage(db);
                        }

                        broadcastUpdate(db);
                    }
                    ZangiWrapper.messageProcessEnd(msgReceived.getMsgId());
                    break;
                // A check-delivery answer is ignored for stored incoming messages. Otherwise the
                // wrapper's processing ends. Single-chat messages are marked delivered with status
                // 3, and group messages are only rebroadcast because their state is tracked per
                // member.
                case RTMP_CHAT_EVENT_TYPE_TXT_MSG_CHECK_DELIVERY_RESPONSE:
                    if (db != null && db.isIncoming()) {
                        break;
                    }
                    ZangiWrapper.messageProcessEnd(msgReceived.getMsgId());
                    if (db != null) {
                        if (!db.isGroup()) {
                            db.setUnread(false);
                            db.setDelivered(true);
                            db.setStatus(3);
                            getAccount().updateMessage(db);
                        }

                        broadcastUpdate(db);
                    }
                    break;

                // Server status 1 raises a stored status below 2 to 2. Server status 0 resends,
                // except for a file message whose status is below -1, for example -2 or -3, which
                // is still in transfer. A file message's remote path is rebuilt as from/msgId
                // before it is resent.
                case RTMP_CHAT_EVENT_TYPE_TXT_MSG_CHECK_STATUS:
                    if (db != null) {
                        int messageStatus = msgReceived.getMsgStatus();
                        Logger.debug(TAG, "!!!!!Status from server " + messageStatus);
                        if (messageStatus == 1) {
                            if (db.getMsgStatus() < 2) {
                                db.setStatus(2);
                                db.setDelivered(true);
                                getAccount().updateMessage(db);
                                broadcastUpdate(db);
                            }
                        } else if (messageStatus == 0 &&
                                !(db.isFileMessage() && db.getMsgStatus() < -1)) {
                            if (db.isFileMessage()) {
                                db.setFileRemotePath(db.getFrom() + "/" + db.getMsgId());
                            }
                            if (getMedia().isConnected()) {
                                sendMessageAsync(db);
                            }
                            Logger.debug(TAG, "!!!!!Send again " + db.toJson());
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }
 
	/**
	 * Each call starts its own thread. The stored conversation, found by convId, supplies the base
	 * type and the number-form address. A missing conversation throws inside the thread and is
	 * only logged, so the message is not sent. Thumbnail bytes go along only when
	 * SEND_THUMB_AS_BYTES is on.
	 */
	private void sendMessageAsync(final ZangiMessage msg) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Long convId = msg.getConvId();
                    Conversation conv = storage.findConversationById(convId);
                    if (conv == null)
                        throw new Exception("NO SUCH CONVERSATION id=" + convId);
                    if (conv.isGroup()) {
                        msg.setBaseType(ZangiMessage.MessageBaseType.GROUP_CHAT);
                    } else {
                        msg.setBaseType(ZangiMessage.MessageBaseType.SINGLE_CHAT);
                    }

                    msg.setTo(ContactUtils.toNumber(conv.getJid()));
                    ZangiWrapper.sendMessage(msg.toJson().getBytes(Charset.forName("UTF-8")), FeatureFlags.SEND_THUMB_AS_BYTES ? msg.getByteData() : null);
                    Logger.debug(TAG, "!!!!!Sending sendMessageBytes " + msg.toJson());
                } catch (Exception e) {
                    Logger.warn(TAG, "CANT SENT MESSAGE" + e.getMessage() + "  " + e.toString());
                }
            }
        }, "sendMessageBytes Thread").start();
    }

	/**
	 * A seen receipt also implies delivery, so the status rises to 3 when it is lower. Everything
	 * else here needs SHOW_SEEN (default true). In a group, the reader comes from the
	 * "reader/chat" prefix; the own account is skipped, and a row not already at 4 is set to 4 or
	 * inserted. The seen flag, listener call and INST_SEEN broadcast happen once, the first time
	 * only.
	 */
	private void handleSeen(InstantMessage seenMessage) {
		ZangiMessage db = getAccount().getMessage(seenMessage.getMsgId());
		if (db != null) {
			if (db.getMsgStatus() < 3) {
				db.setStatus(3);
				db.setDelivered(true);
				getAccount().updateMessage(db);
				broadcastUpdate(db);
			}

			boolean show = getAccount().getBoolean("SHOW_SEEN", true);

			if (show) {
				if (db.isGroup() && seenMessage.getFrom() != null) {
					String sender = null;
					sender = seenMessage.getFrom().split("/")[0];
					if (!getUsername().equals(sender)) {
						MessageStatusInfo msi = getAccount().getMessageStatusInfo(db.getMsgId(), sender);
						if (msi != null) {
							boolean forUpdate = msi.getMsgStatus() != 4;
							if (forUpdate) {
								getAccount().updateMessageStatus(new MessageStatusInfo(db.getMsgId(), db.getChat(),
										sender, 4, System.currentTimeMillis()));
							}
						} else {
							getAccount().insertMessageStatus(new MessageStatusInfo(db.getMsgId(), db.getChat(),
									sender, 4, System.currentTimeMillis()));
						}
					}
				}
				if (!(db.isSeen())) {
					getAccount().markSeen(db.getFrom(), db.getMsgId());
					db.setSeen(true);
					if (listener != null)
						listener.onMessageSeen(db);
					Intent intent = new Intent("com.zalrebex.zangj.INST_SEEN");
					intent.putExtra("com.zalrebex.zangj.c_jid", db.getChat());
					intent.putExtra("msgId", db.getMsgId());
					context3.sendBroadcast(intent);
				}
			}
		}
	}

    /**
     * Unlike handleSeen, this writes the seen state and broadcasts again even when the message is
     * already marked seen. It needs a non-null sender and id.
     */
    private void markSeenFromServer(InstantMessage seenMessage) {
        boolean show = getAccount().getBoolean("SHOW_SEEN", true);
        if (show) {
            ZangiMessage db = getAccount().getMessage(seenMessage.getMsgId());
            if (db != null) {
                String from = seenMessage.getFrom();
                String msgId = seenMessage.getMsgId();
                if (from != null && msgId != null) {
                    getAccount().updateSeen(from, msgId);
                    db.setSeen(true);
                    if (listener != null)
                        listener.onMessageSeen(db);
                    Intent intent = new Intent("com.zalrebex.zangj.INST_SEEN");
                    intent.putExtra("com.zalrebex.zangj.c_jid", db.getChat());
                    intent.putExtra("msgId", db.getMsgId());
                    context3.sendBroadcast(intent);
                }
            }
        }
    }

	/**
	 * Status -3 is persisted before the transfer is queued, so the list shows the download state
	 * at once. uploadThumbnail queues the transfer with a DownloadCallback.
	 */
	private void startDownload(ZangiMessage dbMessage) {
		Logger.debug(TAG, "Start downloading " + dbMessage.getMsgId());
		dbMessage.setStatus(-3);
		getAccount().updateMessage(dbMessage);
		uploadThumbnail(dbMessage);
	}

	/**
	 * When requestPermissionWithFlag returns true, the download starts at once. When it returns
	 * false, the message is marked failed now, and the callback, if the permission result arrives
	 * later, starts the download or marks it failed again.
	 */
	@Override
	public void downloadFile(final ZangiMessage dbMessage) {
		if (PermissionManager.requestPermissionWithFlag(ZangiEngine2.getInstance().getWaitingActivity(), 1007, true,
				new PermissionManager.PermissionCallback() {
					@Override
					public void onResult(ArrayList<Pair<String, Boolean>> permissions, boolean result) {
						if (result) {
							startDownload(dbMessage);
						} else {
							markFileLoadFailed(dbMessage);
						}
					}
				})) {
			startDownload(dbMessage);
		} else {
			markFileLoadFailed(dbMessage);
		}
	}

    /**
     * The broadcast carries the whole message plus its chat, the sender in number form and the
     * time. The listener is called after the broadcast.
     */
    private void broadcastReceived(ZangiMessage finalMsg) {
        Intent intent = new Intent("com.zalrebex.zangj.XMPP_MESSAGES_RECEIVED");
        intent.putExtra("message", finalMsg);
        intent.putExtra("com.zalrebex.zangj.c_jid", finalMsg.getChat());
        intent.putExtra("username", ContactUtils.toNumber(finalMsg.getFrom()));
        intent.putExtra("time", finalMsg.getTime());
        context3.sendBroadcast(intent);

        if (listener != null)
            listener.onMessageReceived(finalMsg);
    }

    /**
     * Notifies the listener before broadcasting. The intent carries only the chat and id, so
     * receivers reload the message from the store.
     */
    private void broadcastUpdate(ZangiMessage msg) {
        if (listener != null)
            listener.onMessageUpdated(msg);
        Intent intent = new Intent("com.zalrebex.zangj.XMPP_MESSAGES_UPDATE");
        intent.putExtra("com.zalrebex.zangj.c_jid", msg.getChat());
        intent.putExtra("msgId", msg.getMsgId());
        context3.sendBroadcast(intent);
    }
 
    private void notifyFileReplaced(ZangiMessage oldMessage, ZangiMessage newMessage) {
        if (listener != null) {
            listener.onFileReplaced(oldMessage.getChat(), oldMessage.getMsgId(), newMessage.getMsgId());
        }
    }
 
    /**
     * The listener is called only when chat and msgId are both set. It gets the transfer id that
     * onProgress has just stored.
     */
    private void notifyTransferIdCreated(ZangiMessage correspondingMessage) {
        Logger.info(TAG, "tarnsferIdCreated msgId = " + correspondingMessage.getMsgId() + "relId = " + correspondingMessage.getRel());

        if (listener != null && correspondingMessage != null                    &&
                correspondingMessage.getChat() != null && correspondingMessage.getMsgId() != null) {
            listener.onTransferIdCreated(correspondingMessage.getChat(), correspondingMessage.getMsgId(),
                    correspondingMessage.getRel(), correspondingMessage.getFileTransferId());
        }
    }

    /**
     * Tells receivers to drop any cached bitmap for this id once a new file or thumbnail is on
     * disk.
     */
    private void broadcastRemoveFromCache(String msgId) {
		Logger.info(TAG, "CACHE_onReceive msgId = " + msgId);
		Intent intent = new Intent("com.zalrebex.zangj.REMOVE_FROM_CACHE_RECEIVER");
		intent.putExtra("msgId", msgId);
		context3.sendBroadcast(intent);
	}

    /**
     * A null message is ignored. The send broadcast carries only the chat jid.
     */
    public void notifyMessageCreated(final ZangiMessage msg) {
        if (msg != null && listener != null) {
            listener.onMessageCreated(msg);
        }
        if (msg != null) {
            Intent intent = new Intent("com.zalrebex.zangj.XMPP_MESSAGES_SEND");
            intent.putExtra("com.zalrebex.zangj.c_jid", msg.getChat());
            context3.sendBroadcast(intent);
        }
    }

    /**
     * Status -5, also used by DownloadCallback.onStart and UploadCallback.onStart, is persisted
     * and broadcast. startFileReworkThread turns leftover -5 and -1 files into this state again.
     */
    public void markFileLoadFailed(final ZangiMessage msg) {
        Logger.warn(TAG, "File loading fail " + msg.getMsgId());
        msg.setStatus(-5);
        getAccount().updateMessage(msg);
        broadcastUpdate(msg);
    }

    /**
     * Status -6 marks a download skipped in low-bandwidth mode. handleEvent sets it, and
     * downloadFile can later start the transfer.
     */
    public void markFileDownloadSkipped(final ZangiMessage msg) {
        Logger.warn(TAG, "File loading fail " + msg.getMsgId());
        msg.setStatus(-6);
        getAccount().updateMessage(msg);
        broadcastUpdate(msg);
    }

    /**
     * Returns null when no conversation is open or it has no jid. Otherwise the open chat's jid
     * becomes the from argument of createInfoMessage.
     */
    @Override
    public ZangiMessage createTextMessage(String to, boolean forceGroup, String text) {
        if (currentConversation == null) return null;
        if (currentConversation.getJid() == null) return null;

        return createInfoMessage(currentConversation.getJid(), to, forceGroup, text);
    }

    /**
     * Only nextMessageTime reads and writes this. Builders that call System.currentTimeMillis
     * directly do not go through it.
     */
    private static long lastMessageTime;

    /** A message time, and so a msgId, that no earlier message of this run has. */
    public static synchronized long nextMessageTime() {
        long time = System.currentTimeMillis();
        // Example: two calls in the same millisecond 1000 give 1000 and then 1001. A clock stepped
        // back to 900 still gives 1002 next.
        if (time <= lastMessageTime) {
            time = lastMessageTime + 1;
        }
        lastMessageTime = time;
        return time;
    }

    @Override
    public ZangiMessage createInfoMessage(final String from, final String to, final boolean isGroup, final String text) {
        final ZangiMessage msg = new ZangiMessage();
        msg.setTo(from);
        msg.setChat(from);
		msg.setFrom(getUsername());
		msg.setPersonal(from.equals(getUsername()));
        msg.setIncoming(false);
        msg.setGroup(isGroup);
        msg.setMsg(text);
        msg.setMsgInfo(to);
        msg.setMsgTypeByInt(3);
        final long time = nextMessageTime();
        msg.setTime(time);
        msg.setMsgId("msgId" + String.valueOf(time));
        saveMessage(msg);
        if (!msg.isPersonal()) {
            sendMessagePacket(msg);
        }

        final ZangiMessage finalMsg = msg;
        Runnable backgroundExecutable = new Runnable() {
            @Override
            public void run() {
				if (getMedia().isConnected())
					getAccount().insertMessage(msg);
                notifyMessageCreated(finalMsg);
            }
        };
        ZangiApplication.getMainExecutorService().execute(backgroundExecutable);
        return msg;
    }

    /**
     * Runs on the executor. A "stopped" update goes out only after a "typing" update was sent.
     * Nothing is sent while disconnected, with no open chat or with SHOW_TYPING off. typingSent
     * changes only when the update is about to be sent.
     */
    @Override
    public void sendTypingStatus(final boolean typing) {
        Runnable backgroundExecutable = new Runnable() {
            @Override
            public void run() {
                if (!typing && !typingSent) {
                    return;
                }
                if (!getMedia().isConnected()) {
                    Logger.debug(TAG, "!!!!!send typing Thread engine is NOT CONNECTED skipping");
                    return;
                }
                Logger.debug(TAG, "Send typing to " + getCurrentJid() + typing);
                if (getCurrentJid() == null) {
                    return;
                }
                if (!getAccount().getBoolean("SHOW_TYPING", true)) {
                    return;
                }
                typingSent = typing;
                String jsonMessage = null;
                try {
                    jsonMessage = objectMapper.writeValueAsString(new InstMessageRequestStatus(getCurrentJid()));
                } catch (Exception e) {
                    Logger.error(TAG, e.getMessage(), e);
                }
                ZangiWrapper.sendTyping(jsonMessage, typing);
            }
        };
        ZangiApplication.getMainExecutorService().execute(backgroundExecutable);
    }

    @Override
    public void requestCurrentUserStatus() {
        // These checks run on the caller's thread: there must be an open single chat with a jid,
        // and a connection. The jid is read again on the executor because the open chat can change
        // in between.
        if (getConversation() == null || getCurrentJid() == null || getCurrentJid().length() == 0 || getConversation().isGroup()
                || !getMedia().isConnected()) {
            return;
        }
        Runnable backgroundExecutable = new Runnable() {
            @Override
            public void run() {
                String jid = getCurrentJid();
                if (jid == null || jid.length() == 0) {
                    return;
                }
                String jsonMessage = null;
                try {
                    jsonMessage = objectMapper.writeValueAsString(new InstMessageRequestStatus(jid));
                    ZangiWrapper.requestUserStatus(jsonMessage);
                } catch (Exception e) {
                    Logger.error(TAG, e.getMessage(), e);
                }
            }
        };
        ZangiApplication.getMainExecutorService().execute(backgroundExecutable);
    }

    @Override
    public void requestUserStatus(final String jid) {
        // Returns early only for a non-empty jid while disconnected. An empty or null jid goes on
        // to the executor and is serialized as it is.
        if (!TextUtils.isEmpty(jid) && !getMedia().isConnected()) {
            return;
        }
        Runnable backgroundExecutable = new Runnable() {
            @Override
            public void run() {
                String jsonMessage = null;
                try {
                    jsonMessage = objectMapper.writeValueAsString(new InstMessageRequestStatus(jid));
                    ZangiWrapper.requestUserStatus(jsonMessage);
                } catch (Exception e) {
                    Logger.error(TAG, e.getMessage(), e);
                }
            }
        };
        ZangiApplication.getMainExecutorService().execute(backgroundExecutable);
    }

    @Override
    public void sendOnlineStatus() {
        // While disconnected, the send is recorded as pending and notifyResenders retries it on
        // the next wake. When connected, the pending flag is cleared on the executor once the body
        // has been built.
        if (!getMedia().isConnected()) {
            getAccount().putString("DELIVERED_ONLINE_STATUS", String.valueOf(true));
            return;
        }
        Runnable backgroundExecutable = new Runnable() {
            @Override
            public void run() {
                String jsonMessage = null;
                try {
                    // The account setting wins. The preference value, default true, is used only
                    // when the account holds no value.
                    jsonMessage = objectMapper.writeValueAsString(new OnlineStatus(getAccount().getBoolean("SHOW_ONLINE_STATUS",
                            getPreferences().getBoolean("SHOW_ONLINE_STATUS", true))));
                    getAccount().putString("DELIVERED_ONLINE_STATUS", String.valueOf(false));
                } catch (Exception e) {
                    Logger.error(TAG, e.getMessage(), e);
                }
                ZangiWrapper.sendUserStatus(jsonMessage);
            }
        };
        ZangiApplication.getMainExecutorService().execute(backgroundExecutable);
    }

    /**
     * Runs on the AsyncTask pool. It does nothing when SHOW_SEEN is off, or when onlyForeground is
     * set and inForeground is set or the app is in background. lastOnly sends a receipt only for
     * the last element of the returned list; otherwise every message in the chat gets one.
     */
    @Override
    public void markConversationSeen(final String jid, final boolean onlyForeground, final boolean lastOnly) {
        if (jid == null) return;
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                if (!getAccount().getBoolean("SHOW_SEEN", true) || (onlyForeground && (inForeground || ZangiApplication.isAppInBackground()))) {
                    return;
                }
                List<ZangiMessage> messages = getAccount().getMessagesForChat(jid);
                if (lastOnly) {
                    if (messages.size() > 0) {
                        ZangiMessage msg = messages.get(messages.size() - 1);
						String from = msg.getFrom();
						// Group senders without a chat part get "/chat" appended, so "100" in
						// "room7" becomes "100/room7", the compound form that handleSeen splits.
						if (msg.isGroup() && !from.contains("/")) {
							from += "/" + msg.getChat();
						}
						sendMessageSeen(from, msg.getMsgId());
					}
                } else {
                    for (ZangiMessage msg : messages) {
                        String from = msg.getFrom();
                        if (msg.isGroup() && !from.contains("/")) {
                            from += "/" + msg.getChat();
                        }
                        sendMessageSeen(from, msg.getMsgId());
                    }
                }
            }
        });
    }

    /**
     * Returns false while disconnected or when serialization fails, and in both cases no resender
     * starts. Otherwise it sends, starts the seen resender for this message and returns whether
     * the wrapper result was positive.
     */
    @Override
    public boolean sendMessageSeen(String from, String msgId) {
        if (!getMedia().isConnected()) {
            Logger.debug(TAG, "!!!!!send message seen skipping engine NOT CONNECTED");
            return false;
        }

        MessageSeen seenMessage = new MessageSeen();
        seenMessage.setFrom(from);
        seenMessage.setMsgId(msgId);
        String seenJsonMessage = null;
        try {
            seenJsonMessage = objectMapper.writeValueAsString(seenMessage);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage(), e);
            return false;
        }
        Logger.debug(TAG, "!!!!!send message seen to=" + from);
        int res = ZangiWrapper.sendMessageSeen(seenJsonMessage);
        startSeenResender(from, msgId);
        return res > 0;
    }

    /**
     * Returns at once when the sender's chat has no messages or a seen resender is already active,
     * so only one receipt is tracked at a time. The loop waits 1 s, 3 s, 5 s and then 10 s on
     * every later pass, or one minute at the last step while in background. After each wait it
     * reloads the chat and stops once the message is gone or its receipt is marked delivered;
     * otherwise it sends the receipt again.
     */
    public void startSeenResender(final String from, final String msgId) {
        if (getAccount().getMessagesForChat(from).isEmpty() || seenResending.get()) return;
		seenResending.set(true);
		final List<Integer> waitTimes = new ArrayList<Integer>();
		waitTimes.add(resendMs1);
		waitTimes.add(resendMs2);
		waitTimes.add(resendMs3);
		waitTimes.add(resendMs4);
		seenResenderThread = new Thread("Seen Resender Thread") {
			@Override
			public void run() {
				setPriority(MIN_PRIORITY);
				Logger.debug(TAG, "!!!!!Seen resending " + seenResending);
				int seenCounter = 0;
				while (seenResending.get() && running.get()) {
					try {
			            synchronized (this) {
				            if (ZangiApplication.isAppInBackground() && seenCounter == 3) {
				            	wait(backgroundWaitMs);
				            } else {
			                	wait(waitTimes.get(seenCounter));
				            }
						}

						// The step grows only while resending is active and stops at index 3. That
						// keeps waitTimes.get inside its four entries.
						if (seenResending.get()) {
							if (seenCounter < 3) {
								seenCounter++;
							}
						}

						// While disconnected, the pass is skipped but the loop keeps waiting, so
						// it resumes after a reconnect or a notify.
						if (!getMedia().isConnected()) {
							Logger.debug(TAG, "!!!!!resending SEENS engine NOT CONNECTED skipping");
							continue;
						}

						final List<ZangiMessage> messages = getAccount().getMessagesForChat(from);
						ZangiMessage fakeMsg = null;

						for (ZangiMessage msg : messages) {
							if (msg.getMsgId().equals(msgId)) {
								fakeMsg = msg;
							}
						}
						if (fakeMsg == null) {
							seenResending.set(false);
							continue;
						}

						boolean delivered = fakeMsg.isSeenDelivered();
						if (delivered) {
							seenResending.set(false);
							continue;
						}

						MessageSeen seenMessage = new MessageSeen();
						seenMessage.setFrom(from);
						seenMessage.setMsgId(fakeMsg.getMsgId());

						String seenJsonMessage = null;
						try {
							seenJsonMessage = objectMapper.writeValueAsString(seenMessage);
						} catch (Exception e) {
							Logger.error(TAG, e.getMessage(), e);
							break;
						}
						Logger.debug(TAG, "!!!!!Seen resending time" + String.valueOf(waitTimes.get(seenCounter)));
						ZangiWrapper.sendMessageSeen(seenJsonMessage);
					} catch (Exception e) {
						Logger.error(TAG, e.getMessage(), e);
					}
				}
			}
		};
		// A start failure is printed. seenResending stays set in that case, and later calls return
		// early.
		try {
			seenResenderThread.start();
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	/**
	 * Resends what the own account sent and the store lists as undelivered. It returns when there
	 * is nothing or when a resender is already active. Each pass waits on the same 1/3/5/10 s
	 * ladder, with one minute at the last step in background, then goes through the current
	 * undelivered list. The loop ends after a pass that finds none, and then clears its handle so
	 * notifyResenders can start a new resender.
	 */
	public void startMessageResender() {
		final String from = getUsername();
		final List<ZangiMessage> messages = getAccount().getUndeliveredMessages(from);
		Logger.debug(TAG, "!!!!!Is resending check count " + messages.size());
		if (messages.isEmpty() || messageResending.get()) {
			return;
		}
		messageResending.set(true);
		final List<Integer> waitTimes = new ArrayList<Integer>();
		waitTimes.add(resendMs1);
		waitTimes.add(resendMs2);
		waitTimes.add(resendMs3);
		waitTimes.add(resendMs4);
		messageResenderThread = new Thread("Message Resender Thread") {
			@Override
			public void run() {
				setPriority(MIN_PRIORITY);
				Logger.debug(TAG, "!!!!!Is resending " + String.valueOf(messageResending));
				int i = 0;
				while (messageResending.get() && running.get()) {
					try {
						Logger.debug(TAG, "!!!!!resending time" + String.valueOf(waitTimes.get(i)));
			            synchronized (this) {
				            if (ZangiApplication.isAppInBackground() && i == 3) {
				            	wait(backgroundWaitMs);
				            } else {
			                	wait(waitTimes.get(i));
				            }
						}

						if (messageResending.get()) {
							if (i < 3) {
								i++;
							}
						}

						if (!getMedia().isConnected()) {
							Logger.debug(TAG, "!!!!!resending Thread engine is NOT CONNECTED skipping");
							continue;
						}

						List<ZangiMessage> undeliveredMessages = getAccount().getUndeliveredMessages(from);
						// Pauses 500 ms before each file message and 50 ms before each other
						// message, spreading the resends out within one pass.
						for (ZangiMessage msg : undeliveredMessages) {
							if (msg.isFileMessage()) {
								synchronized (this) {
									wait(500);
								}
							} else {
								synchronized (this) {
									wait(50);
								}
							}

							Logger.debug(TAG, "!!!!!Check status for message " + msg.toJson());
							if (getMedia().isConnected()) {
								// Skips a message whose time lies within 500 ms of now in either
								// direction. The absolute value also covers times pushed ahead by
								// the network delta.
								if (Math.abs(System.currentTimeMillis() - msg.getTime()) > 500) {
									sendMessageAsync(msg);
								}
							}
						}
						// Keeps looping while the list read at the start of this pass was
						// non-empty. Messages that became delivered during the pass are dropped on
						// the next read.
						messageResending.set(!undeliveredMessages.isEmpty());
						if (!messageResending.get()) {
							Logger.debug(TAG, "!!!!!resending no undelivered items");
						}
					} catch (Exception e) {
						Logger.error(TAG, e.getMessage(), e);
					}
				}
				messageResenderThread = null;
			}
		};
		messageResenderThread.start();
	}

    /**
     * Two seconds after start, this sweeps file messages the store lists as undelivered. Status -4
     * (logged as the compress state), -5 and -1 become failed through markFileLoadFailed. -3 and
     * -2 are left as they are, and so is any other status.
     */
    private void startFileReworkThread() {
        Thread fileReworkThread = new Thread("message files Rework Thread") {
            @Override
            public void run() {
                setPriority(MIN_PRIORITY);
                synchronized (this) {
                    try {
                        wait(2000);
                    } catch (InterruptedException e) {
                        Logger.warn(TAG, this.getName() + "InterruptedException " + e.toString());
                    }
                }
                final List<ZangiMessage> undeliveredFiles = getAccount().getUndeliveredFiles();
                Logger.info(TAG, " _TAG_AWS_TAG_  _startReworkMessageFiles_ undeliveredFiles.size() = " + undeliveredFiles.size());
                for (ZangiMessage zm : undeliveredFiles) {
                    if (zm.isFileMessage()) {
                        if (zm.getMsgStatus() == -4) {
                            markFileLoadFailed(zm);
                            Logger.info(TAG, " _TAG_AWS_TAG_  _startReworkMessageFiles_ getMsgStatus =  STATUS_COMPRESS ");
                        } else {
                            if (zm.getMsgStatus() == -3 ||
                                    zm.getMsgStatus() == -2) {
                            } else {
                                if (zm.getMsgStatus() == -5 ||
                                        zm.getMsgStatus() == -1) {
                                    markFileLoadFailed(zm);
                                }
                            }
                        }
                    }
                }
            }
        };
        fileReworkThread.start();
    }

    /**
     * Returns null and stores nothing when there is no id. A positive time is shifted by the
     * engine's network delta, for example 1000 with a delta of 250 becomes 1250; a missing or
     * non-positive time becomes now. The store then saves the message and returns its
     * conversation.
     */
    private Conversation resolveConversation(ZangiMessage m) {
        if (m.getMsgId() == null) {
            return null;
        }
        Conversation zc = null;

        m.setTo(getUsername());

        Long time = m.getTime() == null ? null : m.getTime();
        if (time != null && time > 0) {
            time += ZangiEngine2.getNetworkDelta();
			m.setTime(time);
        } else {
            time = System.currentTimeMillis();
            m.setTime(time);
        }
        zc = getAccount().insertMessageForConversation(m);

        return zc;
    }

    /**
     * Stores nothing without a recipient. A normal message is marked unread, outgoing ones too. A
     * message to the own account is stored as status 4, seen, delivered and read, since it is
     * never sent. A NullPointerException while storing is logged and swallowed.
     */
    @Override
    public void saveMessage(ZangiMessage message) {
		if (message.getTo() == null || message.getTo().length() == 0) {
			return;
		}
        try {
            if (!message.isPersonal()) {
                message.setUnread(true);
            } else {
                message.setStatus(4);
                message.setSeen(true);
                message.setDelivered(true);
                message.setUnread(false);
            }
            this.getAccount().insertMessageForConversation(message);
        } catch (NullPointerException e) {
            Logger.error(TAG, e.getMessage(), e);
        }
    }

    /**
     * Builds a file message with ordinal 6 without storing or sending it. The time comes straight
     * from the clock and not from nextMessageTime, and the sender is left unset until the send
     * methods fill it in.
     */
    public static ZangiMessage createMessageWithFile(String file, String convName, String jiTo, boolean isGroup, String ext) {
        final ZangiMessage msg = new ZangiMessage();
        final long time = System.currentTimeMillis();
        msg.setTo(jiTo);
        msg.setChat(jiTo);
        msg.setIncoming(false);
        msg.setGroup(isGroup);
        msg.setFilePath(file);
        msg.setTime(time);
        msg.setMsg(convName);
        msg.setMsgInfo(ext);
        msg.setMsgId("msgId" + String.valueOf(time));
        msg.setMsgTypeByInt(6);
        return msg;
    }

    /**
     * Builds an image message with ordinal 1, which sendFile copies and thumbnails. The caption
     * goes into the file description, and sendFile moves it into msg.
     */
    public static ZangiMessage createImageMessage(String jiTo, String filePath, String convName, boolean isGroup) {
        final ZangiMessage msg = new ZangiMessage();
        final long time = System.currentTimeMillis();
        msg.setTo(jiTo);
        msg.setChat(jiTo);
        msg.setIncoming(false);
        msg.setGroup(isGroup);
        msg.setFilePath(filePath);
        msg.setTime(time);
        msg.setMsgId("msgId" + String.valueOf(time));
        msg.setMsgTypeByInt(1);
        msg.setFileDescription(convName);
        return msg;
    }

    /**
     * Builds a video message with ordinal 2, which sendFile thumbnails. Like the other builders it
     * is neither stored nor sent here.
     */
    public static ZangiMessage createVideoMessage(String jiTo, String videoPath, String convName, boolean isGroup) {
        final ZangiMessage msg = new ZangiMessage();
        final long time = System.currentTimeMillis();
        msg.setTo(jiTo);
        msg.setChat(jiTo);
        msg.setIncoming(false);
        msg.setGroup(isGroup);
        msg.setFilePath(videoPath);
        msg.setTime(time);
        msg.setMsgId("msgId" + String.valueOf(time));
        msg.setMsgTypeByInt(2);
        msg.setFileDescription(convName);
        return msg;
    }

    /**
     * Needs a recipient, and returns -1 without sending or scheduling when there is none. When
     * connected it sends on a new thread. It always starts the resender afterwards, so a message
     * created offline goes out after a reconnect. The return value is always -1.
     */
    @Override
    public int sendMessagePacket(ZangiMessage message) {
		if (message.getTo() == null || message.getTo().length() == 0) {
			Logger.warn(TAG, "Jid not specified!!!!!" + message.toJson());
			return -1;
		}
		Logger.debug(TAG, "!!!!!Sending sendMessagePacket " + message.toJson());
		Logger.debug(TAG, "!!!!!Sending sendMessagePacket MSG ID" + message.getMsgId());
		if (getMedia().isConnected()) {
			sendMessageAsync(message);
		}
		startMessageResender();
		return -1;
    }

    /**
     * Unlike createInfoMessage, this saves, sends and notifies on the caller's thread. A present
     * smile/link map inserts an info row in which a missing key defaults to 1, while a null map
     * inserts none. A quote stores both the id and the message itself.
     */
    @Override
    public ZangiMessage createTextReply(final String jiTo, final String convNameTo, final boolean isGroup, final Map<String, Integer> smilesLink, ZangiMessage replyTo) {
        final ZangiMessage msg = new ZangiMessage();
        msg.setTo(jiTo);
        msg.setChat(jiTo);
		msg.setFrom(getUsername());
        msg.setPersonal(jiTo.equals(getUsername()));
        msg.setMsg(convNameTo);
        msg.setIncoming(false);
        msg.setGroup(isGroup);
        msg.setMsgTypeByInt(0);

        final long time = nextMessageTime();
        msg.setTime(time);
        msg.setMsgId("msgId" + String.valueOf(time));
        if (smilesLink != null) {
            final ZangiMessageInfo messageInfo = new ZangiMessageInfo();
            messageInfo.setMsgId(msg.getMsgId());
            if (smilesLink.containsKey("hasSmile")) messageInfo.setHasSmile(smilesLink.get("hasSmile"));
            else messageInfo.setHasSmile(1);
            if (smilesLink.containsKey("hasLink")) messageInfo.setHasLink(smilesLink.get("hasLink"));
            else messageInfo.setHasLink(1);
            messageInfo.setWidth((float) -1);
            messageInfo.setlWidth((float) -1);
            getAccount().insertMessageInfo(messageInfo);
            msg.setZangiMessageInfo(messageInfo);
        }
        if (replyTo != null) {
            msg.setRepId(replyTo.getMsgId());
            msg.setReplyMessage(replyTo);
        }
        saveMessage(msg);
        if (!msg.isPersonal()) {
            sendMessagePacket(msg);
        }
        notifyMessageCreated(msg);
        return msg;
    }

    /**
     * Ordinal 5 with the sticker data in msgInfo. It is saved, then sent unless addressed to the
     * own account, then reported as created.
     */
    @Override
    public ZangiMessage createStickerMessage(String jiTo, String msgInfo, boolean isGroup) {
        final ZangiMessage msg = new ZangiMessage();
        msg.setTo(jiTo);
        msg.setChat(jiTo);
		msg.setFrom(getUsername());
        msg.setPersonal(jiTo.equals(getUsername()));
        msg.setMsgInfo(msgInfo);
        msg.setIncoming(false);
        msg.setGroup(isGroup);
        msg.setMsgTypeByInt(5);
        final long time = nextMessageTime();
        msg.setTime(time);
        msg.setMsgId("msgId" + String.valueOf(time));
        saveMessage(msg);
        if (!msg.isPersonal()) {
            sendMessagePacket(msg);
        }
        notifyMessageCreated(msg);
        return msg;
    }

    /**
     * Ordinal 25. With no shared message, the text is taken from message and msgInfo from jiid, or
     * empty when jiid is null. Otherwise the shared message's text and info are copied.
     */
    @Override
    public ZangiMessage createShareMessage(String jiTo, ZangiMessage share, String message, String jiid, boolean isGroup) {
        ZangiMessage msg = new ZangiMessage();
        msg.setTo(jiTo);
		msg.setChat(jiTo);
        msg.setFrom(getUsername());
        msg.setMsgTypeByInt(25);
		msg.setPersonal(jiTo.equals(getUsername()));
        msg.setIncoming(false);
        final long time = nextMessageTime();
        msg.setTime(time);
        msg.setMsgId("msgId" + String.valueOf(time));
        msg.setGroup(isGroup);
        if (share == null) {
            msg.setMsg(message);
            if (jiid != null) {
                msg.setMsgInfo(jiid);
            } else {
                msg.setMsgInfo("");
            }
        } else {
            msg.setMsg(share.getMsg());
            msg.setMsgInfo(share.getMsgInfo());
        }
        saveMessage(msg);
        if (!msg.isPersonal()) {
            sendMessagePacket(msg);
        }
        notifyMessageCreated(msg);
        return msg;
    }

    /**
     * Sends msgInfo to the open chat as a sticker-type message. It does nothing without an open
     * chat jid.
     */
    @Override
    public void sendTextToConversation(String msgInfo, boolean isGroup) {
        if (currentConversation == null) return;
        if (currentConversation.getJid() == null) return;

        createStickerMessage(currentConversation.getJid(), msgInfo, isGroup);
    }

    /**
     * An image is first copied under the name msgId+fileName and thumbnailed, and a video is only
     * thumbnailed. The size comes from the temporary file, and extra keeps the original path. A
     * message to the own account is only stored. Anything else gets status -2, a live-duration row
     * for media, an insert or update, and is then queued for upload. Any exception, including the
     * missing-file case, marks it failed.
     */
    @Override
    public void sendFile(final ZangiMessage msg) {
		msg.setFrom(getUsername());
        try {
            String tmp = msg.getFilePath();
            if (msg.getMsgTypeOrdinal() == 1) {
                String fileName = msg.getMsgId() + msg.getFileName();
                boolean isOk = FileUtils.copyFile(context3, tmp, fileName);
                msg.createThumbnails(context3);
            }
            if (msg.getMsgTypeOrdinal() == 2) {
                msg.createThumbnails(context3);
            }
            msg.setFileSize(new File(msg.getTmpFilePath()).length());
            msg.setExtra(tmp);

            msg.setFileRemotePath(msg.getFrom() + "/" + msg.getMsgId());
            String filePath = FileUtils.getMessageFilePath(msg);

            if (filePath == null) throw new FileNotFoundException("Couldnt find message file to make thumb");

            // With thumbnails sent as bytes, msgInfo stays empty. Otherwise msgInfo holds the path
            // string returned by getMessageFilePath.
            if (FeatureFlags.SEND_THUMB_AS_BYTES) {
				msg.setMsgInfo("");
            } else {
                String b64 = filePath;
				msg.setMsgInfo(b64);
            }
			msg.setMsg(msg.getFileDescription());
			msg.setPersonal(msg.getTo().equals(msg.getFrom()));

			if (msg.isPersonal()) {
				msg.setTime(System.currentTimeMillis());
				saveMessage(msg);
                notifyMessageCreated(msg);
            } else {

				msg.setStatus(-2);
				LiveDuration liveDuration = null;
				switch (msg.getMsgType()) {
				case VIDEO:
				case IMAGE:
					liveDuration = createLiveDuration(msg.getMsgId());
					msg.setLiveDuration(liveDuration);
					break;
				}
				if (getAccount().getMessage(msg.getMsgId()) == null) {
					msg.setTime(System.currentTimeMillis());
					saveMessage(msg);
				} else {
                    getAccount().updateMessage(msg);
                }
                notifyMessageCreated(msg);
                uploadFile(msg);
            }
        } catch (Exception e) {
			markFileLoadFailed(msg);
            Logger.warn(TAG, "!!!!!Fail to send file" + e.getMessage());
        }
    }

    /**
     * The start time is stored in whole seconds: 12,345,678 ms becomes 12,345 s. The row is
     * inserted before it is attached to the message.
     */
    private LiveDuration createLiveDuration(String msgId) {
        LiveDuration liveDuration = new LiveDuration(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()), msgId);
        getAccount().insertLiveDuration(liveDuration);
        return liveDuration;
    }

    /**
     * Follows rel to the message it names, and returns it only when that message is a thumbnail.
     * Otherwise, or for null input, it returns null.
     */
    private ZangiMessage findThumbnailMessage(ZangiMessage m) {
        ZangiMessage zm = null;
        if (m != null) {
            zm = getAccount().getMessage(m.getRel());
            if (zm != null && !zm.isThumbnailMessage())
                zm = null;
        }
        return zm;
    }

	/**
	 * A voice message (ordinal 4) gets a live-duration row and first removes any file named
	 * msgId+fileName. Size and extra come from the given path. It is stored or updated and
	 * reported before the upload is queued, and a message to the own account is never uploaded.
	 */
	@Override
	public void sendAudioFile(final ZangiMessage msg) {
		msg.setFrom(getUsername());
		try {
			String tmp = msg.getFilePath();
			LiveDuration liveDuration = null;
			if (msg.getMsgTypeOrdinal() == 4) {
				liveDuration = createLiveDuration(msg.getMsgId());
				msg.setLiveDuration(liveDuration);
				String fileName = msg.getMsgId() + msg.getFileName();
				FileUtils.deleteFile(fileName, true);
			}
			msg.setFileSize(new File(tmp).length());
			msg.setExtra(tmp);
			msg.setFileRemotePath(msg.getFrom() + "/" + msg.getMsgId());

			msg.setPersonal(msg.getTo().equals(msg.getFrom()));

			if (getAccount().getMessage(msg.getMsgId()) == null) {
				msg.setTime(System.currentTimeMillis());
				saveMessage(msg);
			} else {
				getAccount().updateMessage(msg);
			}
			notifyMessageCreated(msg);
			if (!msg.isPersonal()) {
				uploadFile(msg);
				msg.setStatus(-2);
			}
		} catch (Exception e) {
			markFileLoadFailed(msg);
			Logger.warn(TAG, "!!!!!Fail to send file" + e.getMessage());
		}
	}

	/**
	 * Generic file send: size from the file at the path, remote path from/msgId, then store or
	 * update, report, and upload unless the message is addressed to the own account. Errors mark
	 * it failed.
	 */
	@Override
	public void sendFileMessage(final ZangiMessage message) {
		message.setFrom(getUsername());
		try {
			String tmp = message.getFilePath();
			message.setFileSize(new File(message.getFilePath()).length());
			message.setExtra(tmp);
			message.setFileRemotePath(message.getFrom() + "/" + message.getMsgId());

			message.setPersonal(message.getFrom().equals(message.getTo()));
			if (getAccount().getMessage(message.getMsgId()) == null) {
				message.setTime(System.currentTimeMillis());
				saveMessage(message);
			} else {
				getAccount().updateMessage(message);
			}
			notifyMessageCreated(message);
			if (!message.isPersonal()) {
				message.setStatus(-2);
				uploadFile(message);
			}
		} catch (Exception e) {
			markFileLoadFailed(message);
			Logger.warn(TAG, "!!!!!Fail to send file" + e.getMessage());
		}
	}

    /**
     * Status -2 is persisted before the transfer is queued with priority under the message's
     * transfer id. UploadCallback then drives the status.
     */
    @Override
    public void uploadFile(ZangiMessage msg) {
		Logger.debug(TAG, "Start uploading " + msg.getMsgId());
        msg.setStatus(-2);
        getAccount().updateMessage(msg);
        UploadCallback uploadListener = new UploadCallback(msg);
        fileTransferManager.enqueueWithPriority(msg, uploadListener, msg.getFileTransferId());
	}

	/**
	 * Called when a thumbnail upload completes. The item's msgId is the thumbnail's id and rel is
	 * the full file's id. The stored thumbnail is re-sent as the full message with the ids
	 * swapped, status -1 and an image or video type; a deleted one is left alone. The new row is
	 * saved and sent before the thumbnail row is deleted, so the chat always holds one of them.
	 */
	public void restoreFromThumbnail(ZangiMessage factItem) {
		String tmpFilePath = factItem.getTmpFilePath();
		File deleteTmpFile = new File(tmpFilePath);
		if (deleteTmpFile.exists()) {
			deleteTmpFile.delete();
		}

		String factId = factItem.getRel();
		String thumbId = factItem.getMsgId();

		ZangiMessage thumbMssage = getAccount().getMessage(thumbId);

		if (thumbMssage.getMsgType().equals(ZangiMessage.MessageType.DELETED_MSG)) {
			return;
		}

		if (thumbMssage.isGroup()) {
			thumbMssage.setBaseType(ZangiMessage.MessageBaseType.GROUP_CHAT);
		} else {
			thumbMssage.setBaseType(ZangiMessage.MessageBaseType.SINGLE_CHAT);
		}

		thumbMssage.setRel(thumbMssage.getMsgId());
		thumbMssage.setMsgId(factId);
		thumbMssage.setDelivered(false);
		thumbMssage.setStatus(-1);
		thumbMssage.setMsgTypeByInt(((thumbMssage.getMsgType().equals(ZangiMessage.MessageType.THUMB_IMAGE)) ?
				ZangiMessage.MessageType.IMAGE.ordinal() : ZangiMessage.MessageType.VIDEO.ordinal()));

		saveMessage(thumbMssage);
		sendMessagePacket(thumbMssage);

		if (listener != null) {
			listener.onFileReplaced(thumbMssage.getChat(), thumbId, factId);
		}

		getAccount().deleteMessage(thumbId);
	}

	/**
	 * File-transfer phases passed through onFileStateChanged to the listener. onFileStateUpdate
	 * forwards only the compress phases.
	 */
	public enum FileState {
		COMPRESSING, COMPRESSED, UPLOADING, DOWNLOADING, UPLOADED, DOWNLOADED,
		COMPRESS_FAILED, DOWNLOAD_FAILED, UPLOAD_FAILED,
	}

	@Override
	public void onFileStateChanged(FileState state, int id, String path) {
		if (listener != null) {
			listener.onFileStateChanged(state, id, path);
		}
	}

	@Override
	public void onRegistrationEvent(ZangiRegistrationEventArgs eventArgs) {
		if (listener != null) {
			listener.onRegistrationEvent(eventArgs);
		}
	}

	/**
	 * Sends the confirmation JSON built by toConfirmJson. Failures are logged and are not retried.
	 */
	public void sendDeliveryReply(ZangiMessage m) {
		try {
			Logger.debug(TAG, "!!!!!DeliveredReply" + m.toConfirmJson());
			ZangiWrapper.sendDeliveryMessage(m.toConfirmJson());
		} catch (Exception e) {
			Logger.error(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Tracks one download. Start sets -5 and persists it. Progress stores the transfer id and
	 * broadcasts. Completion writes thumbnails and duration, sets status 3 and then checks the
	 * file.
	 */
	private class DownloadCallback implements TransferListener {
		ZangiMessage message;

		DownloadCallback(ZangiMessage factItem) {
			this.message = factItem;
		}

		@Override
		public void onStart() {
			message.setStatus(-5);
			getAccount().updateMessage(message);
		}

		@Override
		public void onBytesTransferred(int id, long bytes) {
		}

		@Override
		public void onProgress(int id) {
			// The id is saved in the store and on the message, so isFileUploading and
			// addTransferListener can find the running transfer later.
			storage.saveTransferId(message.getMsgId(), id);
			message.setFileTransferId(id);
			broadcastUpdate(message);
			notifyTransferIdCreated(message);
		}

		@Override
		public void onComplete(int id, String path) {
			message.setFilePath(path);
			// stored, as a sent file's path is: the extra column (ZangiMessage reads it back)
			message.setExtra(path);

			if (message.getMsgType() == ZangiMessage.MessageType.IMAGE) {
				try {
					// Image thumbnails are loaded and saved under imageLock. An IOException only
					// leaves the thumbnail unwritten, and the message still completes.
					synchronized (imageLock) {
						Bitmap bt = FileUtils.loadBitmap(message.getFilePath(), FileUtils.THUMB_SIZE);
						FileUtils.saveBitmap(StoragePaths.thumbnailsDir+ message.getFileName(), bt);
					}
				} catch (IOException e) {
					Logger.warn(TAG, "IOException = " + e.toString());
				}

				message.setFileDuration(0);
				broadcastRemoveFromCache(message.getMsgId());
			} else if (message.getMsgType() == ZangiMessage.MessageType.VIDEO) {
				try {
					Bitmap thuumbnail = ThumbnailUtils.createVideoThumbnail(message.getFilePath(), 2);
					Bitmap transformed = FileUtils.scaleBitmap(thuumbnail, FileUtils.THUMB_SIZE, context3);
					FileUtils.saveBitmap(message.getThumbPath(), transformed);
				} catch (Exception e) {
					Logger.warn(TAG, e.toString());
				}

				broadcastRemoveFromCache(message.getMsgId());
				// The duration comes from MediaPlayer, whose getDuration returns milliseconds, and
				// is stored as that value. When the player cannot be created, the duration stays
				// 0.
				MediaPlayer mediaPlayer = MediaPlayer.create(context3, Uri.parse(message.getFilePath()));
				int seconds = 0;
				if (mediaPlayer != null) {
					seconds = mediaPlayer.getDuration();
					mediaPlayer.release();
				}
				message.setFileDuration(seconds);
				broadcastRemoveFromCache(message.getMsgId());
			} else {
				message.setFileDuration(0);
			}

			switch (message.getMsgType()) {
			case VIDEO:
			case IMAGE:
			case FILE:
				// Image, video and file downloads add their size to the conversation's size total.
				ConversationSize.recalculate(message, true);
				break;
			}

			message.setStatus(3);
			getAccount().updateMessage(message);
			broadcastUpdate(message);

			File videoFile = new File(message.getFilePath());
			// The scanner connects as it is built, scans the file once connected and disconnects
			// when the scan completes, so no reference has to be kept.
			MediaScanner mediaScanner = new MediaScanner(context3, videoFile);
			ZangiMessage.MessageType messageType = message.getMsgType();

			// A file that fails isValidFile is marked -5 after all, even though status 3 was just
			// broadcast.
			boolean result = message.isValidFile();
			if (!result) {
				Logger.warn(TAG, "FILE NOT YET DOWNLOADED, CANT DELETE");
				message.setStatus(-5);
				getAccount().updateMessage(message);
				broadcastUpdate(message);
			}
		}

		@Override
		public void onError(int id) {
			markFileLoadFailed(message);
		}

	}

	/**
	 * Tracks one upload. Unlike the download callback, progress records the transfer id without
	 * broadcasting. The chat message is sent only in onComplete, after the file is on the server.
	 */
	private class UploadCallback implements TransferListener {
		ZangiMessage message;

		UploadCallback(ZangiMessage factItem) {
			this.message = factItem;
		}

		@Override
		public void onStart() {
			message.setStatus(-5);
			getAccount().updateMessage(message);
		}

		@Override
		public void onBytesTransferred(int id, long bytes) {
		}

		@Override
		public void onProgress(int id) {
			storage.saveTransferId(message.getMsgId(), id);
			message.setFileTransferId(id);
			notifyTransferIdCreated(message);
		}

		@Override
		public void onComplete(int id, String path) {
			ZangiMessage.MessageType messageType = message.getMsgType();
			long startUpdateMessageTime = System.currentTimeMillis();
			switch (messageType) {
			case VIDEO:
			case IMAGE:
				// Removes the temporary image or video copy once the upload is done, and adds the
				// size to the conversation total.
				String tmpFilePath = message.getTmpFilePath();
				File deleteTmpFile = new File(tmpFilePath);
				if (deleteTmpFile.exists()) {
					deleteTmpFile.delete();
				}
				ConversationSize.recalculate(message, true);
				break;
			case FILE:
				ConversationSize.recalculate(message, true);
				break;
			// Thumbnail uploads do not go through the normal send. restoreFromThumbnail turns them
			// into the full message and sends that.
			case THUMB_IMAGE:
			case THUMB_VIDEO:
				restoreFromThumbnail(message);
				return;
			}
			Logger.debug("UPDATE_MESSAGE_DUR", "START_UPDATE  =========  " + startUpdateMessageTime);
			// The message goes out only now, with remote path from/msgId and status -1. If it is
			// not confirmed, the resender and the status checks in handleEvent pick it up.
			message.setFileRemotePath(message.getFrom() + "/" + message.getMsgId());
			message.setStatus(-1);
			getAccount().updateMessage(message);
			broadcastUpdate(message);
			sendMessagePacket(message);
			long endUpdateMessageTime = System.currentTimeMillis();
			Logger.debug("UPDATE_MESSAGE_DUR", "END_UPDATE  =========  " + (endUpdateMessageTime - startUpdateMessageTime));

		}

		@Override
		public void onError(int id) {
			markFileLoadFailed(message);
		}

	}

	/**
	 * running is set before the threads start, because every resender loop exits as soon as it
	 * reads false.
	 */
	@Override
	public boolean start2() {
		running.set(true);
		context3.sendBroadcast(new Intent("com.zalrebex.zangj.Login"));
		fileTransferManager.start();
		startMessageResender();
		startFileReworkThread();
		Logger.debug(TAG, "Messaging Service started");
		return true;
	}

	/**
	 * Only clears running. The resender loops end after their current wait; the transfer service
	 * is not touched here.
	 */
	@Override
	public synchronized boolean stop() {
		if (running.get()) {
			Logger.debug(TAG, "MessagingService stopping");
			running.set(false);
		}
		return true;
	}

	@Override
	public void setCurrentJid(String jid) {
		Logger.debug(TAG, "!!!!!Set Current JID=" + jid);
		currentJid = jid;
	}

	@Override
 	public String getCurrentJid() {
        return currentJid;
    }

    /**
     * The previous jid is kept as the current room before the open jid is replaced. A null
     * conversation clears the jid.
     */
    @Override
    public void setCurrentConversation(Conversation conversation) {
        currentConversation = conversation;
		setCurrentRoom(getCurrentJid());
		if (conversation == null) {
			setCurrentJid((String) null);
		} else {
			setCurrentJid(conversation.getJid());
		}
    }

    @Override
    public Conversation getConversation() {
        return currentConversation;
    }

    @Override
    public void setInForeground(boolean inForeground) {
        this.inForeground = inForeground;
    }

    public void setCurrentRoom(String jid) {
        this.currentRoom = jid;
    }

	/**
	 * The own account name from preferences, or null when it is absent. Many comparisons and
	 * stored fields depend on it.
	 */
	private String getUsername() {
		return getPreferences().getString("IDENTITY_USERNAME.com.beint.zangj.core.c.b", null);
	}

	/**
	 * False for an unknown id. Otherwise it asks the transfer service whether the stored transfer
	 * id is running.
	 */
	@Override
	public boolean isFileUploading(String msgId) {
		ZangiMessage zm = getAccount().getMessage(msgId);
		return zm != null ? fileTransferManager.isRunning(zm.getFileTransferId()) : false;
	}

	private void uploadThumbnail(ZangiMessage factItem) {
		DownloadCallback downLoadListener = new DownloadCallback(factItem);
		fileTransferManager.enqueue(factItem, downLoadListener);
	}

	/**
	 * Attaches another listener to a transfer that is already queued, found by the message's
	 * transfer id.
	 */
	@Override
	public void addTransferListener(ZangiMessage msg, TransferListener listener) {
		fileTransferManager.enqueueById(msg.getFileTransferId(), listener);
	}

	/**
	 * Only the compress phases reach the listener, with the state argument passed on as the id.
	 * Other phases are dropped here.
	 */
	public void onFileStateUpdate(int state, FileState fileState, String path, int byteLength) {
		switch (fileState) {
		case COMPRESS_FAILED:
		case COMPRESSED:
		case COMPRESSING:
			onFileStateChanged(fileState, state, path);
			break;
		}
	}

	class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
		private MediaScannerConnection connection;
		private File file;

		public MediaScanner(Context context, File file) {
			this.file = file;
			this.connection = new MediaScannerConnection(context, this);
			this.connection.connect();
		}

		@Override
		public void onMediaScannerConnected() {
			connection.scanFile(file.getAbsolutePath(), null);
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			connection.disconnect();
		}
	}

	/**
	 * Starts a fresh thread on each call while running. Overlapping checks are serialised by
	 * syncLock inside the thread.
	 */
	public void startGroupCheck() {
		if (running.get()) {
			new GroupCheckThread().start();
		}
	}

	private void sendGroupInfo(Conversation zc) {
		String jsonGroupInfo = ZangiGroupChatJson.toJsonString(GroupChat.toGroupJson(zc.getGroupChat()));
		if (jsonGroupInfo != null)
			ZangiWrapper.sendChatGroupINFO(jsonGroupInfo);
	}

	/**
	 * Skips the check while disconnected or without network. For each stored group it replays
	 * every pending event with a 200 ms pause before each one. The pending flags are cleared only
	 * by the server's acknowledgements in handleGroupInstEvent and handleGroupStatusEvent, so
	 * unacknowledged events are sent again on every check.
	 */
	private class GroupCheckThread extends Thread {
		@Override
		public void run() {
			if(!getMedia().isConnected() || !ZangiApplication.isNetworkConnected()){
				Logger.debug(TAG, "GroupCheckThread NOT REGISTERED, SKIPPING");
				return;
			}

			Logger.info(TAG, "GroupCheckThread check start");

			synchronized(syncLock) {
				Logger.info(TAG, "GroupCheckThread locked state");
				List<Conversation> cs = storage.getAllConversations();
				if (cs != null)
					for (Conversation conv : cs) {
						if (conv.getGroupChat() == null) continue;
						List<GroupChatEvent> pe = conv.getGroupChat().getPendingEvents();
						for (GroupChatEvent ev : pe) {
							synchronized (this) {
								try {
									wait(200);
								} catch (InterruptedException e) {
									Logger.warn(TAG, e.getMessage());
								}
							}

							switch (ev) {
							case INFO_NEEDED:
								Logger.info(TAG, "GroupCheckThread group INFO needed g_name=" + conv.getGroupChat().getTitle());
								sendGroupInfo(conv);
								break;
							case GROUP_CREATED:
								Logger.info(TAG, "GroupCheckThread group CREATE needed g_name=" + conv.getGroupChat().getTitle());
								sendCreateGroup(conv);
								break;
							case MEMBER_ADDED:
								Logger.info(TAG, "GroupCheckThread group JOIN needed g_name=" + conv.getGroupChat().getTitle());
								sendGroupInvite(conv.getGroupChat());
								break;
							case MEMBER_REMOVED:
								Logger.info(TAG, "GroupCheckThread group LEAVE needed g_name=" + conv.getGroupChat().getTitle());
								sendLeaveGroup(conv);
								break;
							case NAME_CHANGED:
								Logger.info(TAG, "GroupCheckThread group NAME_CHANGED needed g_name=" + conv.getGroupChat().getTitle());
								sendGroupName(conv);
								break;
							case AVATAR_CHANGED:
								Logger.info(TAG, "GroupCheckThread group AVATAR_CHANGED needed g_name=" + conv.getGroupChat().getTitle());
								// An avatar replay goes through onGroupAvatarChanged with
								// notification on, so a completed upload also clears the flag and
								// posts the avatar notice.
								onGroupAvatarChanged(conv, false);
								break;
							default:
								break;
							}
						}

					}
			}
		}
	}

	private void sendCreateGroup(Conversation c) {
		String jsonMessage = ZangiGroupChatJson.toJsonString(GroupChat.toGroupJson(c.getGroupChat()));
		ZangiWrapper.sendCreateGroup(jsonMessage);
	}

	private void sendLeaveGroup(Conversation zc) {
		ZangiGroupChatJson gcj = new ZangiGroupChatJson();
		gcj.setRoomUid(zc.getGroupChat().getRoomUid());
		String gcjs = ZangiGroupChatJson.toJsonString(gcj);
		ZangiWrapper.sendLeaveFromGroup(gcjs);
	}

	private void sendGroupInvite(GroupChat gc) {
		String jsonMessage = ZangiGroupChatJson.toJsonString(GroupChat.toGroupJson(gc));
		ZangiWrapper.sendInviteMembersToJoinGroup(jsonMessage);
	}

	private void sendGroupName(Conversation zc) {
		ZangiGroupChatJson gcj = new ZangiGroupChatJson();
		gcj.setRoomUid(zc.getGroupChat().getRoomUid());
		gcj.setTitle(zc.getGroupChat().getTitle());
		String gcjs = ZangiGroupChatJson.toJsonString(gcj);
		ZangiWrapper.sendChangeGroupName(gcjs);
	}

	/**
	 * GROUP_CREATED is marked pending and stored before the create request is sent. If no
	 * acknowledgement comes, GroupCheckThread sends the request again.
	 */
	@Override
	public void onGroupCreated(Conversation zc) {
		if (zc != null) {
			GroupChat gc = zc.getGroupChat();
			if (gc != null) {
				gc.setEvent(GroupChatEvent.GROUP_CREATED);
				storage.updateGroupChat(gc);
				zc.setGroupChat(gc);
				sendCreateGroup(zc);
				Logger.debug("GOUP_CREATE", "     MESSAGING_SERVICE_CREATE_JID ==== " + zc.getJid());
				storage.saveConversation(zc);

				if (listener != null)
					listener.onGroupEvent(zc, "com.zalrebex.zangj.GROUP_CHAT_CREATED");
				broadcastGroupEventId(gc.getRoomUid(), "com.zalrebex.zangj.GROUP_CHAT_CREATED");
			}
		}
	}

	/**
	 * Removes the own account as a plain member, tells the listener and the broadcast receivers,
	 * and saves and sends a leave notice. With deleteHistory, the conversation is deleted after
	 * the notice has been stored.
	 */
	@Override
	public void onGroupLeave(Conversation zc, boolean deleteHistory) {
		if (zc != null) {
			GroupChat gc = zc.getGroupChat();
			if (gc != null) {
				if (deleteHistory) {
					GroupMember gm = new GroupMember(getUsername(), GroupMemberRole.GROUP_USER);
					gc.removeMember(gm);
					storage.saveGroupChat(gc);
					if (listener != null) {
						listener.onGroupEvent(zc, "com.zalrebex.zangj.GROUP_CHAT_LEAVE_ROOM_DELETE_HIST");
					}
					broadcastGroupEvent(zc, "com.zalrebex.zangj.GROUP_CHAT_LEAVE_ROOM_DELETE_HIST");
					sendGroupLeaveNotice(zc);
					getAccount().deleteConversation(zc);
				} else {
					GroupMember gm = new GroupMember(getUsername(), GroupMemberRole.GROUP_USER);
					gc.removeMember(gm);
					storage.saveGroupChat(gc);
					if (listener != null) {
						listener.onGroupEvent(zc, "com.zalrebex.zangj.GROUP_CHAT_LEAVE_ROOM");
					}
					broadcastGroupEvent(zc, "com.zalrebex.zangj.GROUP_CHAT_LEAVE_ROOM");
					sendGroupLeaveNotice(zc);
				}
			}
		}
	}

	/**
	 * Requires an open conversation, whose last message decides which deletions refresh the
	 * preview. A file still in its sending process with no running upload is skipped. Each other
	 * message gets an ordinal 23 control message with rel set to the target, the own name in
	 * msgInfo and the target's time and convId; the convId lets sendMessageAsync find the
	 * conversation. The target itself becomes ordinal 24 with empty text.
	 */
	@Override
	public void markMessagesDeleted(List<ZangiMessage> messages) {
		ZangiMessage lastMsg = getAccount().getLastMessage(currentConversation.getJid());
		for (ZangiMessage msg : messages) {
			if (msg.isFileMessage()) {
				if (msg.isInSendingProcess() && !isFileUploading(msg.getMsgId()))
					continue;
			}
			ZangiMessage cmsg = new ZangiMessage();

			cmsg.setTo(msg.getChat());
			cmsg.setChat(msg.getChat());
			cmsg.setFrom(msg.getFrom());

			cmsg.setIncoming(false);
			cmsg.setGroup(msg.isGroup());
			cmsg.setMsgTypeByInt(23);
			cmsg.setMsgInfo(getUsername());
			cmsg.setMsg("");
			cmsg.setRel(msg.getMsgId());
			cmsg.setMsgId("msgId" + String.valueOf(nextMessageTime()));
			cmsg.setTime(msg.getTime());
			cmsg.setConvId(msg.getConvId());
			saveMessage(cmsg);
			sendMessagePacket(cmsg);

			msg.setMsgTypeByInt(24);
			msg.setMsgInfo(getUsername());
			msg.setMsg("");
			getInstance().getAccount().updateMessageContent(msg);
			if (listener != null) {
				listener.onMessageDeleted(msg.getMsgId());
			}
			if (lastMsg.getId() == msg.getId()) {
				broadcastUpdate(msg);
			}
		}
	}

	/**
	 * Removes the member, notifies, and then saves and sends a kick notice with ordinal 13.
	 */
	@Override
	public void onGroupMemberKicked(Conversation zc, GroupMember member) {
		if (zc != null) {
			GroupChat gc = zc.getGroupChat();
			if (member != null && gc != null) {
				gc.removeMember(member);
				storage.saveGroupChat(gc);

				if (listener != null)
					listener.onGroupEvent(zc, "com.zalrebex.zangj.GROUP_CHAT_KICK_USER");
				broadcastGroupEvent(zc, "com.zalrebex.zangj.GROUP_CHAT_KICK_USER");
				sendGroupKickNotice(zc, member);
			}
		}
	}

	/**
	 * The group is reloaded from the store by conversation id instead of using the conversation's
	 * copy. Then the member is added, listeners are told and a join notice with ordinal 8 is sent.
	 */
	@Override
	public void onGroupMemberJoined(Conversation zc, GroupMember member) {
		if (zc != null) {
			GroupChat gc = storage.findConversationById(zc.getId()).getGroupChat();
			gc.addMember(member);
			storage.saveGroupChat(gc);

			if (listener != null)
				listener.onGroupEvent(zc, "com.zalrebex.zangj.GROUP_CHAT_JOIN_ROOM");
			broadcastGroupEvent(zc, "com.zalrebex.zangj.GROUP_CHAT_JOIN_ROOM");
			sendGroupJoinNotice(zc, member);
		}
	}

	/**
	 * Stores the new title, notifies, and sends a name-change notice with ordinal 12.
	 */
	@Override
	public void onGroupRoomChanged(Conversation zc, String value) {
		if (zc != null) {
			GroupChat gc = zc.getGroupChat();
			if (gc != null) {
				gc.setTitle(value);
				Logger.debug(TAG, "Group CHANGE_ROOM grid=" + gc.getRoomUid());
				storage.saveGroupChat(gc);
				if (listener != null)
					listener.onGroupEvent(zc, "com.zalrebex.zangj.GROUP_CHAT_CHANGE_ROOM");
				broadcastGroupEvent(zc, "com.zalrebex.zangj.GROUP_CHAT_CHANGE_ROOM");
				sendGroupRoomChangeNotice(zc, gc);
			}
		}
	}

	/**
	 * AVATAR_CHANGED is stored as pending before the upload is queued with priority 0. On a
	 * completed avatar path with dont_notify set, only the avatar version is set to 100 and the
	 * event stays pending. Otherwise the event is cleared, stored, and an avatar notice with
	 * ordinal 11 is sent.
	 */
	@Override
	public void onGroupAvatarChanged(final Conversation conv, final boolean dont_notify) {
		GroupChat gc = conv.getGroupChat();
		gc.setEvent(GroupChatEvent.AVATAR_CHANGED);
		storage.saveGroupChat(gc);
		Logger.debug(TAG, "uploading group avatars");

		avatarUploader.enqueueWithPriority(conv, new TransferListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onProgress(int id) {

			}

			@Override
			public void onBytesTransferred(int id, long bytes) {

			}

			@Override
			public void onComplete(int id, String path) {
				Logger.debug("GROUP_CHAT_AVATAR_UPLOAD_LISTENER", "uploading group avatars file path ===== " + path);
				if (path.endsWith("avatar.png") || path.endsWith("avatar")) {
					if (dont_notify) {
						conv.getGroupChat().setAvatarVersion(100L);
						return;
					}
					Logger.debug(TAG, "uploading group avatars SUCCESSFUL grid=" + conv.getGroupChat().getRoomUid());
					conv.getGroupChat().clearEvent(GroupChatEvent.AVATAR_CHANGED);
					storage.updateGroupChat(conv.getGroupChat());
					sendGroupAvatarNotice(conv, conv.getGroupChat());
				}
			}

			@Override
			public void onError(int id) {
			}
		}, 0);
	}

	/**
	 * Queues a transfer for the group's avatar. When it completes with an avatar path, listeners
	 * and broadcast receivers are told the room avatar changed; errors are ignored.
	 */
	public void uploadGroupAvatar(final Conversation conv) {
		avatarUploader.enqueue(conv, new TransferListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onProgress(int id) {

			}

			@Override
			public void onBytesTransferred(int id, long bytes) {
			}

			@Override
			public void onComplete(int id, String path) {
				if (path.endsWith("avatar.png") || path.endsWith("avatar")) {
					if (listener != null) {
						listener.onGroupEvent(conv, "com.zalrebex.zangj.GROUP_CHAT_CHANGE_ROOM_AVA");
					}
					broadcastGroupEvent(conv, "com.zalrebex.zangj.GROUP_CHAT_CHANGE_ROOM_AVA");
				}
			}

			@Override
			public void onError(int id) {
			}
		});
	}

	/**
	 * A create reply clears GROUP_CREATED on the stored group. An info reply replaces the stored
	 * group with one built from the JSON, clears INFO_NEEDED, keeps the conversation's room name
	 * as the title and, if the save succeeds, broadcasts the update and fetches the avatar.
	 */
	private void handleGroupInstEvent(com.zalrebex.zangj.core.MessageEvent event) throws IOException {
		if (event.getInstMessageType().equals(InstMessageType.ZLChatGroup_CREATE)) {
			ZangiGroupChatJson zgcj = objectMapper.readValue(event.getMessage(), new TypeReference<ZangiGroupChatJson>() {});
			Conversation zc = storage.findConversation(zgcj.getRoomUid());
			Logger.debug("GOUP_CREATE", "     MESSAGING_SERVICE_GROUP_CREATE_INST_JID ==== " + zc.getJid());
			GroupChat group = zc.getGroupChat();
			group.clearEvent(GroupChatEvent.GROUP_CREATED);
			Logger.debug(TAG, "Group CREATE RECEIVED needed gr_name=" + group.getTitle());
			zc.setGroupChat(group);
			if (storage.saveConversation(zc)) {
			}
		} else if (event.getInstMessageType().equals(InstMessageType.ZLChatGroup_INFO)) {
			ZangiGroupChatJson zgcj = objectMapper.readValue(event.getMessage(), new TypeReference<ZangiGroupChatJson>() {});
			Conversation conv = storage.findConversation(zgcj.getRoomUid());
			Logger.debug("GOUP_CREATE", "     MESSAGING_SERVICE_GROUP_INFO_INST_JID ==== " + conv.getJid());
			GroupChat group = new GroupChat(zgcj);
			group.clearEvent(GroupChatEvent.INFO_NEEDED);
			group.setTitle(conv.getRoomName());
			Logger.debug(TAG, "Group INFO RECEIVED needed gr_name=" + group.getTitle());
			if (storage.saveGroupChat(group)) {
				broadcastGroupEventId(group.getRoomUid(), "com.zalrebex.zangj.GROUP_CHAT_UPDATED");
				uploadGroupAvatar(conv);
			}
		}
	}

	/**
	 * Each acknowledgement clears the pending event of the request it answers, and INVITE and JOIN
	 * both clear MEMBER_ADDED. A kick acknowledgement deletes every stored member whose role is
	 * KICKED_USER.
	 */
	private void handleGroupStatusEvent(com.zalrebex.zangj.core.MessageEvent event) throws IOException {
		ZangiGroupChatJson zgcj;
		GroupChat gc;
		Conversation conv;
		switch (event.getInstMessageType()) {
		case ZLChatGroup_CREATE:
			zgcj = objectMapper.readValue(event.getMessage(), new TypeReference<ZangiGroupChatJson>() {});
			conv = storage.findConversation(zgcj.getRoomUid());
			gc = conv.getGroupChat();
			if (gc != null) {
				gc.clearEvent(GroupChatEvent.GROUP_CREATED);
				storage.updateGroupChat(gc);
			}
			break;
		case ZLChatGroup_INVITE:
			zgcj = objectMapper.readValue(event.getMessage(), new TypeReference<ZangiGroupChatJson>() {});
			conv = storage.findConversation(zgcj.getRoomUid());
			gc = conv.getGroupChat();
			if (gc != null) {
				gc.clearEvent(GroupChatEvent.MEMBER_ADDED);
				storage.updateGroupChat(gc);
			}
			break;
		case ZLChatGroup_JOIN:
			zgcj = objectMapper.readValue(event.getMessage(), new TypeReference<ZangiGroupChatJson>() {});
			conv = storage.findConversation(zgcj.getRoomUid());
			gc = conv.getGroupChat();
			if (gc != null) {
				gc.clearEvent(GroupChatEvent.MEMBER_ADDED);
				storage.updateGroupChat(gc);
			}
			break;
		case ZLChatGroup_LEAVE:
			zgcj = objectMapper.readValue(event.getMessage(), new TypeReference<ZangiGroupChatJson>() {});
			conv = storage.findConversation(zgcj.getRoomUid());
			gc = conv.getGroupChat();
			if (gc != null) {
				gc.clearEvent(GroupChatEvent.MEMBER_REMOVED);
				storage.updateGroupChat(gc);
			}
			break;
		case ZLChatGroup_CHANGE_GROUP_AVATAR:
			zgcj = objectMapper.readValue(event.getMessage(), new TypeReference<ZangiGroupChatJson>() {});
			conv = storage.findConversation(zgcj.getRoomUid());
			gc = conv.getGroupChat();
			if (gc != null) {
				gc.clearEvent(GroupChatEvent.AVATAR_CHANGED);
				storage.updateGroupChat(gc);
			}
			break;
		case ZLChatGroup_CHANGENAME:
			zgcj = objectMapper.readValue(event.getMessage(), new TypeReference<ZangiGroupChatJson>() {});
			conv = storage.findConversation(zgcj.getRoomUid());
			gc = conv.getGroupChat();
			if (gc != null) {
				gc.clearEvent(GroupChatEvent.NAME_CHANGED);
				storage.updateGroupChat(gc);
			}
			break;
		case ZLChatGroup_KICK:
			zgcj = objectMapper.readValue(event.getMessage(), new TypeReference<ZangiGroupChatJson>() {});
			conv = storage.findConversation(zgcj.getRoomUid());
			gc = conv.getGroupChat();
			for (GroupMember m : gc.getMembers()) {
				if (m.getRoleOrdinal() == GroupMemberRole.KICKED_USER.ordinal()) {
					storage.deleteGroupMember(m);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The group notices share one shape: addressed to the room uid, sent by the own account, with
	 * the subject in msgInfo. They take the plain clock time and are saved, sent and reported in
	 * that order.
	 */
	private void sendGroupKickNotice(Conversation zc, GroupMember member) {
		ZangiMessage m = new ZangiMessage();
		m.setTo(zc.getGroupChat().getRoomUid());
		m.setChat(zc.getGroupChat().getRoomUid());
		m.setFrom(getUsername());
		m.setMsgInfo(ContactUtils.toNumber(member.getIdentifier()));
		m.setIncoming(false);
		m.setGroup(true);
		m.setMsgTypeByInt(13);
		final long time = System.currentTimeMillis();
		m.setTime(time);
		m.setMsgId("msgId" + String.valueOf(time));
		saveMessage(m);
		sendMessagePacket(m);
		notifyMessageCreated(m);
	}

	private void sendGroupJoinNotice(Conversation zc, GroupMember member) {
		ZangiMessage m = new ZangiMessage();
		m.setTo(zc.getGroupChat().getRoomUid());
		m.setChat(zc.getGroupChat().getRoomUid());
		m.setFrom(getUsername());
		m.setMsgInfo(ContactUtils.toNumber(member.getIdentifier()));
		m.setIncoming(false);
		m.setGroup(true);
		m.setMsgTypeByInt(8);
		final long time = System.currentTimeMillis();
		m.setTime(time);
		m.setMsgId("msgId" + String.valueOf(time));
		saveMessage(m);
		sendMessagePacket(m);
		notifyMessageCreated(m);
	}

	private void sendGroupLeaveNotice(Conversation zc) {
		ZangiMessage m = new ZangiMessage();
		m.setTo(zc.getGroupChat().getRoomUid());
		m.setChat(zc.getGroupChat().getRoomUid());
		m.setFrom(getUsername());
		m.setMsgInfo(ContactUtils.toNumber(getUsername()));
		m.setIncoming(false);
		m.setGroup(true);
		m.setMsgTypeByInt(9);
		final long time = System.currentTimeMillis();
		m.setTime(time);
		m.setMsgId("msgId" + String.valueOf(time));
		saveMessage(m);
		sendMessagePacket(m);
		notifyMessageCreated(m);
	}

	private void sendGroupRoomChangeNotice(Conversation zc, GroupChat gc) {
		ZangiMessage m = new ZangiMessage();
		m.setTo(zc.getGroupChat().getRoomUid());
		m.setChat(zc.getGroupChat().getRoomUid());
		m.setFrom(getUsername());
		m.setMsgInfo(gc.getTitle());
		m.setIncoming(false);
		m.setGroup(true);
		m.setMsgTypeByInt(12);
		final long time = System.currentTimeMillis();
		m.setTime(time);
		m.setMsgId("msgId" + String.valueOf(time));
		saveMessage(m);
		sendMessagePacket(m);
		notifyMessageCreated(m);
	}

	private void sendGroupAvatarNotice(Conversation ac, GroupChat gc) {
		ZangiMessage m = new ZangiMessage();
		m.setTo(ac.getGroupChat().getRoomUid());
		m.setChat(ac.getGroupChat().getRoomUid());
		m.setFrom(getUsername());
		m.setMsgInfo(ContactUtils.toNumber(getUsername()));
		m.setIncoming(false);
		m.setGroup(true);
		m.setMsgTypeByInt(11);
		final long time = System.currentTimeMillis();
		m.setTime(time);
		m.setMsgId("msgId" + String.valueOf(time));
		saveMessage(m);
		sendMessagePacket(m);
		notifyMessageCreated(m);
	}

	/**
	 * Turns an invite result into an incoming text message with the bonus formatted into a
	 * localized string. It is stored through resolveConversation, which shifts its positive time
	 * by the network delta.
	 */
	@Override
	public void onInviteResult(ZangiMessage message) {
		ZangiMessage createdMessage = new ZangiMessage();

		createdMessage.setTo(message.getChat());
		createdMessage.setChat(message.getChat());
		createdMessage.setFrom(message.getFrom());
        createdMessage.setPersonal(false);
		final String msgText = String.format(context3.getResources().getString(R.string.invite_result_text),
				message.getSystemMessageInfo().getBonus());
		createdMessage.setMsg(msgText);

		createdMessage.setIncoming(true);
		createdMessage.setGroup(false);
		createdMessage.setMsgTypeByInt(0);
		final long time = System.currentTimeMillis();
		createdMessage.setTime(time);
		createdMessage.setMsgId("msgId" + String.valueOf(time));
		resolveConversation(createdMessage);
		notifyMessageCreated(createdMessage);
	}

	/**
	 * Stores an incoming ordinal 26 message from the chat itself directly, with no time shift, and
	 * announces it as received.
	 */
	@Override
	public void addSystemMessage(String jid, String text) {
		ZangiMessage message = new ZangiMessage();
		message.setTo(jid);
		message.setChat(jid);
		message.setFrom(jid);
		message.setPersonal(false);
		message.setMsgInfo("");
		message.setMsg(text);
		message.setIncoming(true);
		message.setGroup(false);
		message.setMsgTypeByInt(26);
		final long time = System.currentTimeMillis();
		message.setTime(time);
		message.setMsgId("msgId" + String.valueOf(time));
		getAccount().insertMessageForConversation(message);
		broadcastReceived(message);
	}

	@Override
	public void notifyListener(String value) {
		if (listener != null) {
			listener.onNotify(value);
		}
	}

	@Override
	public void notifyMessageFlag(boolean flag, ZangiMessage message) {
		if (listener != null && message != null) {
			listener.onMessageFlag(flag, message);
		}
	}

	/**
	 * Non-group messages come back unchanged. For a group, an empty title marks INFO_NEEDED and
	 * requests the group info. The own leave notice reloads the conversation and notifies, and
	 * returns early when at most one member remains. The own plain text (ordinal 0) returns early.
	 * Membership, title and avatar changes then follow the ordinal branches below.
	 */
	private ZangiMessage resolveGroupMessage(ZangiMessage m) {
		Conversation zConv;
		if (m.getBaseType().equals(ZangiMessage.MessageBaseType.GROUP_CHAT)) {
			String from1 = m.getFrom();
			String chat = m.getChat();
			boolean isMine = false;

			// A substring test, so a sender of "100" counts as the own account when the username
			// is "100".
			if (m.getFrom().contains(getUsername()))
				isMine = true;

			zConv = storage.findConversation(chat);
			//get and set group name/avatar if needed
			String str = zConv.getGroupChat().getTitle();
			if (str == null || str.equals("")) {
				GroupChat gc = zConv.getGroupChat();
				Logger.debug(TAG, "Group INFO needed gr_name=" + gc.getRoomUid());
				gc.setEvent(GroupChatEvent.INFO_NEEDED);
				storage.saveGroupChat(gc);
				sendGroupInfo(zConv);
			}

			if (isMine && m.getMsgTypeOrdinal() == 9) {
				broadcastGroupEventId(chat, "com.zalrebex.zangj.GROUP_CHAT_LEAVE_ROOM");
				//load conversation again to make updates
				zConv = storage.findConversation(chat);

				if (listener != null)
					listener.onGroupEvent(zConv, "com.zalrebex.zangj.GROUP_CHAT_LEAVE_ROOM");

				if (zConv.getGroupChat().getMembers().size() <= 1) {
					return m;
				}

			} else if (isMine && m.getMsgTypeOrdinal() == 0) {
				return m;
			}

			ZangiContact c1 = ZangiEngine2.getInstance().getMessageService().findContact(m.getFrom());
			String name = null;
			if (c1 != null) {
				name = c1.getName();
			} else {
				Profile selfProfile = ZangiEngine2.getInstance().getSyncService().findProfile(m.getFrom());

				if (selfProfile != null) {
					if (!Strings.isEmpty(selfProfile.getFirstName()) && !Strings.isEmpty(selfProfile.getLastName()))
						name = selfProfile.getFirstName() + " " + selfProfile.getLastName();
					else if (!Strings.isEmpty(selfProfile.getFirstName()))
						name = selfProfile.getFirstName();
					else name = "+" + m.getFrom();
				} else
					name = "+" + m.getFrom();
			}

			String name2 = "";
			if (m.getMsgTypeOrdinal() == 8) {
					ZangiContact c2 = ZangiEngine2.getInstance().getMessageService().findContact(m.getMsgInfo());
					if (c2 != null) {
						name2 = c2.getName();
					} else {
						name2 = "+" + m.getMsgInfo();
					}
			}
			// name2 holds the joined member's contact name or "+" and the number. For example,
			// "+100" contains the username "100", so a join of the own number by someone else
			// triggers an info request below.
			boolean joinedIsMe = name2.contains(getUsername());

			if (m.getMsgTypeOrdinal() == 9) {
				//unsubscribe from group
				if (!isMine) {
					zConv.getGroupChat().removeMember(new GroupMember(m.getMsgInfo(), GroupMemberRole.GROUP_USER));
					storage.saveGroupChat(zConv.getGroupChat());
				}

				Logger.debug(TAG, "Group LEAVE room needed gr_name=" + zConv.getGroupChat().getTitle());
				if (listener != null)
					listener.onGroupEvent(zConv, "com.zalrebex.zangj.GROUP_CHAT_LEAVE_ROOM");
				broadcastGroupEvent(zConv, "com.zalrebex.zangj.GROUP_CHAT_LEAVE_ROOM");

			} else if (m.getMsgTypeOrdinal() == 8) {
				//subscribe from group
				if (!isMine) {
					zConv.getGroupChat().addMember(new GroupMember(m.getMsgInfo(), GroupMemberRole.GROUP_USER));
					storage.saveGroupChat(zConv.getGroupChat());
					if (listener != null)
						listener.onGroupEvent(zConv, "com.zalrebex.zangj.GROUP_CHAT_JOIN_ROOM");
					broadcastGroupEvent(zConv, "com.zalrebex.zangj.GROUP_CHAT_JOIN_ROOM");

				}

				Logger.debug(TAG, "Group JOIN room needed gr_name=" + zConv.getGroupChat().getTitle());
				if (!isMine && joinedIsMe) {
					sendGroupInfo(zConv);
				}
			} else if (m.getMsgTypeOrdinal() == 12) {
				// change room name
				if (!isMine) {
					zConv.getGroupChat().setTitle(m.getMsgInfo());
					storage.saveGroupChat(zConv.getGroupChat());
				}
				Logger.debug(TAG, "Group CHANGE_ROOM grid=" + zConv.getGroupChat().getRoomUid());
				if (listener != null)
					listener.onGroupEvent(zConv, "com.zalrebex.zangj.GROUP_CHAT_CHANGE_ROOM");
				broadcastGroupEvent(zConv, "com.zalrebex.zangj.GROUP_CHAT_CHANGE_ROOM");

			} else if (m.getMsgTypeOrdinal() == 11) {
				// if not mine load the new group avatar
				if (!isMine) {
					uploadGroupAvatar(zConv);
				}
				Logger.debug(TAG, "Group CHANGE_ROOM_AVATAR gr_name=" + zConv.getGroupChat().getTitle());
			} else if (m.getMsgTypeOrdinal() == 13) {
				//kick and group leave looks similar to us
				if (!isMine) {
					zConv.getGroupChat().removeMember(new GroupMember(m.getMsgInfo(), GroupMemberRole.GROUP_USER));
					storage.saveGroupChat(zConv.getGroupChat());
					if (listener != null)
						listener.onGroupEvent(zConv, "com.zalrebex.zangj.GROUP_CHAT_KICK_USER");
					broadcastGroupEvent(zConv, "com.zalrebex.zangj.GROUP_CHAT_KICK_USER");
				}
				Logger.debug(TAG, "Group LEAVE room needed gr_name=" + zConv.getGroupChat().getTitle());
			}
		}
		return m;
	}

	/**
	 * Needs a stored group chat, since it reads the room uid for the extras next to the
	 * conversation jid.
	 */
	private void broadcastGroupEvent(Conversation zConv, String string) {
		Intent intent = new Intent(string);
		intent.putExtra("com.zalrebex.zangj.GROUP_CHAT_ROOMID", zConv.getGroupChat().getRoomUid());
		intent.putExtra("com.zalrebex.zangj.c_jid", zConv.getJid());
		context3.sendBroadcast(intent);
	}

	/**
	 * Used when only the room id is known; it fills both extras with the same id.
	 */
	private void broadcastGroupEventId(String gjid, String string) {
		Intent intent = new Intent(string);
		intent.putExtra("com.zalrebex.zangj.GROUP_CHAT_ROOMID", gjid);
		intent.putExtra("com.zalrebex.zangj.c_jid", gjid);
		context3.sendBroadcast(intent);
	}

	/**
	 * Holder class: the JVM creates the singleton the first time getInstance touches it.
	 */
	private static class InstanceHolder {
		private static final MessagingService INSTANCE = new MessagingService();
	}

}
