package com.zalrebex.zangj.screens;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.zalrebex.zangj.ZangiEngine;
import com.zalrebex.zangj.core.model.sms.Conversation;
import com.zalrebex.zangj.screens.sms.ConversationFragment;
import com.zalrebex.zangj.voice.VoiceMessageRecorder;

/**
 * The open chat, for the screens, receivers and the voice recorder that act on it from outside:
 * ChatNavigator steers it, ActivityHolder holds its activity, fragment and message list.
 */
public final class ScreenHolder {

    private ScreenHolder() {
    }

    /**
     * The message list of the open chat: told when a file's transfer id changes and when the
     * voice message playing changes state.
     */
    public interface MessageListAdapter {
        void transferIdCreated(String oldId, String newId, int status);

        void updatePlayItems();
    }

    /**
     * The open chat's activity, its chat fragment and its message list; the fragment sets the last
     * two when it shows, and all three are cleared when the chat closes.
     */
    public static final class ActivityHolder {
        public static Activity activity;
        public static ConversationFragment conversation;
        public static MessageListAdapter adapter;

        private ActivityHolder() {
        }

        public static Activity getActivity() {
            return activity;
        }

        public static ConversationActivity getConversationActivity() {
            return activity instanceof ConversationActivity ? (ConversationActivity) activity : null;
        }
    }

    /**
     * Steers the open chat: which conversation is current, the message to scroll to, the actions
     * of the message selection bar, and the redraws that settings and the voice player ask for.
     */
    public static final class ChatNavigator {
        private static ConversationActivity conversationActivity;
        private static ConversationToolBar conversationToolBar;
        private static Conversation current;
        private static int target = -1;
        private static boolean toolBarClicked;
        private static String callBackNumber;
        private static final Handler uiHandler = new Handler(Looper.getMainLooper());

        private ChatNavigator() {
        }

        public static void setConversationActivity(ConversationActivity activity) {
            conversationActivity = activity;
            ActivityHolder.activity = activity;
        }

        public static ConversationActivity getConversationScreen() {
            return conversationActivity;
        }

        public static ConversationActivity getChatScreen() {
            return conversationActivity;
        }

        public static Activity getActivity() {
            return conversationActivity;
        }

        /**
         * The chat fragment of the open chat, or null when no chat is open.
         */
        public static ConversationFragment getInstance() {
            return conversationActivity != null ? conversationActivity.getChatFragment() : null;
        }

        /**
         * Builds the chat's toolbar ahead of the chat, so the first chat opens without building it.
         */
        public static void initialize(Context context, Activity activity) {
            conversationToolBar = new ConversationToolBar(activity);
        }

        /**
         * The toolbar built ahead by initialize, else the open chat's own.
         */
        public static ConversationToolBar getConversationToolBar() {
            if (conversationToolBar == null && conversationActivity != null) {
                return conversationActivity.getConversationToolBar();
            }
            return conversationToolBar;
        }

        public static void setToolBarClicked(boolean clicked) {
            toolBarClicked = clicked;
        }

        /**
         * The conversation shown in the open chat, else the one set before a chat opens.
         */
        public static Conversation getCurrentConversation() {
            ConversationFragment fragment = getInstance();
            if (fragment != null && fragment.getConversation() != null) {
                return fragment.getConversation();
            }
            return current;
        }

        public static Conversation getCurrent() {
            return getCurrentConversation();
        }

        public static void setCurrent(Conversation conversation) {
            current = conversation;
        }

        /**
         * The position of the message the next chat scrolls to; -1 for the newest.
         */
        public static void setTarget(int position) {
            target = position;
        }

        public static void selectPosition(int position) {
            target = position;
        }

        public static int getTarget() {
            return target;
        }

        /**
         * Called before the open chat takes a new conversation: the old selection is dropped.
         */
        public static void prepareForChat() {
            closeMessageSelection();
        }

        /**
         * Shows the stored conversation of this jid in the open chat. False when no chat is open
         * or no conversation is stored under the jid.
         */
        public static boolean switchToConversation(String jid) {
            ConversationFragment fragment = getInstance();
            Conversation conversation = ZangiEngine.getInstance().getAccountService().getConversation(jid);
            if (fragment == null || conversation == null) {
                return false;
            }
            current = conversation;
            ZangiEngine.getInstance().getRegistrationService().setCurrentConversation(conversation);
            fragment.reloadConversation();
            return true;
        }

        /**
         * Opens the chat with this number or jid.
         */
        public static void openChat(String jid) {
            target = -1;
            Bundle args = new Bundle();
            args.putString("com.zalrebex.zangj.c_jid", jid);
            ((ZangiEngine) ZangiEngine.getInstance()).getScreenNavigator().startScreenWithExtras(ConversationFragment.class, args);
        }

        public static void registerCallBack(String number) {
            callBackNumber = number;
        }

        public static void onLoginSuccess() {
            refresh();
        }

        /**
         * Redraws the open chat (its background, or the side of its bubbles), on the UI thread.
         */
        public static void refresh() {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    ConversationFragment fragment = getInstance();
                    if (fragment != null) {
                        fragment.reloadConversation();
                    }
                }
            });
        }

        public static void refreshLayout() {
            refresh();
        }

        public static void showMessageInfo() {
            ConversationFragment fragment = getInstance();
            if (fragment != null) {
                fragment.showMessageInfo();
            }
        }

        public static void clearSelectedMessages() {
            ConversationFragment fragment = getInstance();
            if (fragment != null) {
                fragment.clearSelectedMessages();
            }
        }

        public static void forwardSelectedMessages() {
            ConversationFragment fragment = getInstance();
            if (fragment != null) {
                fragment.forwardSelectedMessages();
            }
        }

        public static void copySelectedMessages() {
            ConversationFragment fragment = getInstance();
            if (fragment != null) {
                fragment.copySelectedMessages();
            }
        }

        public static void closeMessageSelection() {
            ConversationFragment fragment = getInstance();
            if (fragment != null) {
                fragment.closeMessageSelection();
            }
        }

        /**
         * The chat of this session closed: nothing is open any more, unless another chat has
         * opened since.
         */
        public static void removeSession(Object sessionId) {
            ConversationFragment fragment = getInstance();
            if (fragment == null || sessionId == null || sessionId.equals(fragment.getSessionId())) {
                conversationActivity = null;
                conversationToolBar = null;
                current = null;
                ActivityHolder.activity = null;
                ActivityHolder.conversation = null;
                ActivityHolder.adapter = null;
            }
        }

        public static void notifyPlayStateChanged() {
            uiHandler.post(UpdatePlayItemsRunnable.INSTANCE);
        }

        public static void onPlaybackStateChanged(VoiceMessageRecorder.PlaybackState state) {
            uiHandler.post(new SmsDispatchRunnable(state));
        }
    }
}
