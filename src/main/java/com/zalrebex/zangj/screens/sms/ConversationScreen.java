/*
 * Shows the chat list as a fragment: a RecyclerView backed by a SearchResultsAdapter, filled by
 * background searches over chats and messages and kept current by broadcast receivers.
 * onCreateView builds the list, runs an initial search with the current query, then creates and
 * registers six receivers, which onDestroyView unregisters; createReceivers has to run before
 * registerIntentFilters because registration passes the fields it fills. Each receiver turns a
 * broadcast into a reload of one conversation by jid or id, or of all conversations, on the
 * application's main executor, and merges the result into the adapter on the UI thread. Typing in
 * the search view, and confirming delete-all, re-run searchMessages, which also decides whether
 * the empty-state layout is shown and whether the delete menu item is enabled.
 */
package com.zalrebex.zangj.screens.sms;

import android.app.Activity;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.TimingLogger;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.ZangiApplication;
import com.zalrebex.zangj.adapter.SearchResultsAdapter;
import com.zalrebex.zangj.interfaces.ItemClickListener;
import com.zalrebex.zangj.interfaces.MainMenuHost;
import com.zalrebex.zangj.interfaces.StickersPagerAdapter;
import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.core.contacts.TypedObject;
import com.zalrebex.zangj.core.model.settings.ChatSettings;
import com.zalrebex.zangj.core.model.contact.ZangiContact;
import com.zalrebex.zangj.core.model.sms.Conversation;
import com.zalrebex.zangj.core.model.sms.LiveDuration;
import com.zalrebex.zangj.core.model.sms.ZangiMessage;
import com.zalrebex.zangj.screens.BaseScreenFragment;
import com.zalrebex.zangj.screens.HomeActivity;
import com.zalrebex.zangj.screens.ScreenHolder.ChatNavigator;
import com.zalrebex.zangj.screens.images.ImageLoader;
import com.zalrebex.zangj.screens.settings.more.settings.SettingsFragment;
import com.zalrebex.zangj.screens.search.HeaderItem;
import com.zalrebex.zangj.smiley.DialogHelper;
import com.zalrebex.zangj.smiley.DimensionUtils;
import com.zalrebex.zangj.smiley.MessageTextUtils;
import com.zalrebex.zangj.smiley.SmileyParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Its view state lives in the adapter and the empty-state widgets; the fields below carry the
 * query, the mode, the menu items and the receivers between the lifecycle callbacks that set and
 * read them.
 */
public class ConversationScreen extends BaseScreenFragment implements StickersPagerAdapter {
    /**
     * Canonical class name, used as the log tag and passed to setNumber in the constructor.
     */
    private static final String LOG_TAG = ConversationScreen.class.getCanonicalName();
    /** What MessagingService broadcasts when the user or a member changes a group: the chat list and the chat follow them. */
    public static final String[] GROUP_EVENTS = {"com.zalrebex.zangj.GROUP_CHAT_CHANGE_ROOM", "com.zalrebex.zangj.GROUP_CHAT_JOIN_ROOM",
            "com.zalrebex.zangj.GROUP_CHAT_KICK_USER", "com.zalrebex.zangj.GROUP_CHAT_LEAVE_ROOM", "com.zalrebex.zangj.GROUP_CHAT_LEAVE_ROOM_DELETE_HIST"};
    List<Object> items;
    private SearchResultsAdapter adapter;
    /**
     * Holds the most recently started load from loadChatByJid, loadChatById or loadAllChats; each
     * call replaces the reference with its new task.
     */
    private AsyncTask loadTask;
    /**
     * At most one search from this screen is tracked: searchMessages cancels the previous task
     * before storing a new one here, and onDestroyView cancels it too. cancel(false) lets a
     * running doInBackground finish, but AsyncTask then calls onCancelled instead of
     * onPostExecute, so that result never reaches the adapter.
     */
    private AsyncTask searchTask;
    private TextView noMessageText;
    private MenuItem searchMenuItem;
    private TextView noMessagesTitle;
    private LinearLayout noMessagesLayout;
    private MenuItem deleteMenuItem;
    /**
     * Current search text; empty means no filter. It is updated on every text change and reused
     * when the view is recreated and after delete-all.
     */
    private String query = "";
    /**
     * Keeps the delete item's enabled state so a menu inflated after a search or load has finished
     * starts in the state that search or load decided.
     */
    private boolean deleteEnabled = false;
    /**
     * Can be supplied through setItemClickListener before onCreateView; onCreateView installs its
     * default click handling only while this is still null.
     */
    ItemClickListener clickListener;
    /**
     * Read only when a search runs: it is compared with FORWARD_SCREEN and the result is passed to
     * MessageTextUtils.findMessages.
     */
    private SmsScreenType mode = SmsScreenType.SMS_TAB;
    private BroadcastReceiver seenReceiver;
    private BroadcastReceiver messagesUpdateReceiver;
    BroadcastReceiver contactChangeReceiver;
    private BroadcastReceiver muteReceiver;
    private Object modeArgument = null;
    private BroadcastReceiver p2pListReceiver;
    BroadcastReceiver messageReceiver;
    /**
     * elapsedRealtime of the last accepted item click, used by the one-second debounce; starting
     * at 0 lets the first click through.
     */
    private long lastClickTime = 0;
    private float textSize;
    private float headerTextSize;
    /**
     * Switches to group behaviour: delete-all removes only group conversations, searches pass it
     * to findMessages, and the empty state shows the group title.
     */
    private boolean groupMode = false;

    public ConversationScreen() {
        this.setNumber(LOG_TAG);
        this.setCurrentScreen(ScreenId.TAB_SMS_T);
    }

    /**
     * Returns this so it can be chained after the constructor; it must run before the view is
     * created for the first search to use the mode.
     */
    public ConversationScreen setTabMode(SmsScreenType mode, Object modeArgument) {
        this.mode = mode;
        this.modeArgument = modeArgument;
        return this;
    }

    /**
     * Asks for confirmation, then deletes every conversation, or only group conversations in
     * groupMode. Confirming also broadcasts the badge action, re-runs the current search to refill
     * the list and asks HomeActivity to update its toolbar; the cancel button only closes the
     * dialog.
     */
    public void openPhotoCapture() {
        final AlertDialog.Builder builder = DialogHelper.createBuilder(getActivity());
        builder.setTitle(R.string.delete_all);
        builder.setMessage(R.string.delete_all_conversations);
        builder.setPositiveButton(getActivity().getString(R.string.delete).toUpperCase(), new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (groupMode) {
                    getContactStore().deleteGroupConversations();
                } else {
                    getContactStore().deleteAllConversations();
                }
                // messageReceiver also listens for this action; the intent carries no c_jid extra,
                // so getStringExtra returns null and loadChatByJid does nothing for it.
                getActivity().sendBroadcast(new Intent("com.zalrebex.zangj.ScreenTabSms.badge"));
                searchMessages(query);
                HomeActivity.getInstance().setVisibilityToolbar();
            }
        });
        builder.setNegativeButton(getActivity().getString(R.string.cancel).toUpperCase(), null);
        final AlertDialog dialog = builder.create();
        dialog.show();
        // The size is set after show() so it applies to the window that is now displayed; the
        // width of 330 is converted by DimensionUtils.toPixels and the height wraps the content.
        dialog.getWindow().setLayout(DimensionUtils.toPixels(330), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void openSettings() {
        getNavigator().open(SettingsFragment.class);
    }

    /**
     * Records the state even when the item does not exist yet, so onCreateOptionsMenu can apply it
     * once the menu is inflated.
     */
    private void setMenuItemEnabled(MenuItem menuItem, boolean enabled) {
        this.deleteEnabled = enabled;
        if (menuItem != null) {
            menuItem.setEnabled(enabled);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items already in the menu so inflating again does not duplicate them; an
        // exception thrown while clearing is ignored.
        try {
            menu.clear();
        } catch (Exception e) {
        }
        inflater.inflate(R.menu.tab_sms_menu, menu);
        // Applies the stored deleteEnabled, since a search or load may have finished before the
        // menu existed.
        deleteMenuItem = menu.findItem(R.id.delete_history_list).setEnabled(deleteEnabled);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchMenuItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Collapses the search view when its text field loses focus while the view is
                // expanded.
                if (!hasFocus && isSearchExpanded()) {
                    collapseSearch();
                }
            }
        });
        SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        // The edit frame is optional: when it exists, its left and right margins are set to zero
        // and the same params are given to the text field; the padding change below runs either
        // way.
        LinearLayout searchFrame = (LinearLayout) searchView.findViewById(R.id.search_edit_frame);
        if (searchFrame != null) {
            LinearLayout.LayoutParams marginParams = (LinearLayout.LayoutParams) searchFrame.getLayoutParams();
            int left = 0;
            int right = 0;
            marginParams.setMargins(left, marginParams.topMargin, right, marginParams.bottomMargin);
            searchAutoComplete.setLayoutParams(marginParams);
        }
        searchAutoComplete.setPadding(0, searchAutoComplete.getPaddingTop(), 0, searchAutoComplete.getPaddingBottom());
        searchAutoComplete.setTextColor(getResources().getColor(R.color.color_white));
        searchAutoComplete.setHintTextColor(getResources().getColor(R.color.color_white_trans_9));
        searchAutoComplete.setHint(R.string.search);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Every keystroke stores the text and starts a new search, which first cancels the
                // one still pending; both callbacks return false so SearchView keeps its default
                // handling.
                query = s;
                searchMessages(query);
                return false;
            }
        });
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.delete_history_list:
                openPhotoCapture();
                break;
            case R.id.settings_button:
                openSettings();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getDimension returns pixels, so dividing by density gives a dp-scaled size; for example
        // 36 px at density 2.0 gives 18.
        this.textSize = getResources().getDimension(R.dimen.text_size_18sp) / getResources().getDisplayMetrics().density;
        this.headerTextSize = getResources().getDimension(R.dimen.header_text_size_sp) / getResources().getDisplayMetrics().density;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug(LOG_TAG, "OnCreateView");
        Bundle extra = getArguments();
        // The menu is shown unless the arguments set HAS_OPTIONS_MENU to false: no arguments, no
        // key, or a true value all enable it.
        setHasOptionsMenu(extra == null || !extra.containsKey("com.zalrebex.zangj.HAS_OPTIONS_MENU") || (extra.containsKey("com.zalrebex.zangj.HAS_OPTIONS_MENU") && extra.getBoolean("com.zalrebex.zangj.HAS_OPTIONS_MENU", true)));
        View result = inflater.inflate(R.layout.screen_sms, container, false);
        RecyclerView recyclerView = (RecyclerView) result.findViewById(R.id.tab_sms_recycler_view);
        noMessagesLayout = (LinearLayout) result.findViewById(R.id.no_messages_layout);
        noMessagesTitle = (TextView) result.findViewById(R.id.no_messages_title_text);
        noMessageText = (TextView) result.findViewById(R.id.no_message_text);
        // Tells RecyclerView that changes to the content do not change the size of the
        // RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        items = new ArrayList<>();
        if (clickListener == null) {
            clickListener = new ItemClickListener() {

                @Override
                public void onItemClick(View view, int position) {
                    // Ignore clicks that come within a second of the previous one
                    if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                        return;
                    }
                    lastClickTime = SystemClock.elapsedRealtime();
                    // TimingLogger writes only when its tag is loggable at VERBOSE, so these
                    // splits are normally silent.
                    TimingLogger timingLogger = new TimingLogger("asd","pf -> OnClickListener");
                    timingLogger.addSplit("A");
                    if (searchMenuItem != null) {
                        // Hides the keyboard before the item opens, using the search action view
                        // as the anchor.
                        hideKeyboard(searchMenuItem.getActionView());
                    }
                    timingLogger.addSplit("B");
                    onItemClicked(position);
                    timingLogger.addSplit("C");
                    if (isSearchExpanded()) {
                        collapseSearch();
                    }
                    timingLogger.dumpToLog();

                }

            };
        }
        adapter = new SearchResultsAdapter(this, clickListener);
        // When the host activity provides a main menu, this screen registers with that menu's
        // listener and the adapter takes the same listener as its selection manager.
        if (getActivity() instanceof MainMenuHost) {
            MainMenuHost mainMenuHost = (MainMenuHost) getActivity();
            mainMenuHost.getMenuListener().register(this);
            adapter.setSelectionManager(mainMenuHost.getMenuListener());
        }

        recyclerView.setAdapter(adapter);
        // The first search fills the list using the stored query, so a recreated view shows the
        // same filter as before.
        searchMessages(this.query);
        createReceivers();
        registerIntentFilters();
        return result;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        cancelSearch();
        unregisterReceivers();
    }

    /**
     * Each receiver turns one broadcast into a targeted refresh: a reload by the c_jid extra, a
     * reload by conversation id, a reload of all chats, or a plain redraw.
     */
    private void createReceivers() {
        // Seen events reload that chat with isMessage false, the flag the adapter receives as the
        // update's second argument.
        this.seenReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                loadChatByJid(intent.getStringExtra("com.zalrebex.zangj.c_jid"),false);
            }
        };

        this.messagesUpdateReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                loadChatByJid(intent.getStringExtra("com.zalrebex.zangj.c_jid"),false);
            }
        };
        // Profile picture and image cache changes only redraw the rows already shown; nothing is
        // reloaded from the store.
        this.contactChangeReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.debug(LOG_TAG, "contct change recent update");
                if (adapter != null) {
                    adapter.notifyDataChanged();
                }
            }
        };

        this.muteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ChatSettings.MuteChangedType type = (ChatSettings.MuteChangedType)intent.getSerializableExtra("com.zalrebex.zangj.MUTE_CHANGED_TYPE");
                // A missing id extra yields 0, which loadChatById treats as nothing to load.
                long id = intent.getLongExtra("com.zalrebex.zangj.MUTE_CHANGED_CONVID", 0);
                loadChatById(id, false);
            }
        };
        this.p2pListReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reloads every conversation with isMessage true and hides the empty state
                // immediately, before the load finishes.
                loadAllChats(true);
                noMessagesLayout.setVisibility(View.GONE);
            }
        };
        this.messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent arg1) {

                // On a room avatar change the cached avatar is cleared first; that action is not
                // among the cases below, so the default branch then reloads the chat by jid.
                if (arg1.getAction().equals("com.zalrebex.zangj.GROUP_CHAT_CHANGE_ROOM_AVA")) {
                    ImageLoader.getInstance().clearRoomAvatar(String.valueOf(arg1.getStringExtra("com.zalrebex.zangj.GROUP_CHAT_ROOMID")));
                }

                // Received, sent and pinned messages pass isMessage true; every other action,
                // including unread, badge, group update and the GROUP_EVENTS actions, passes
                // false. An intent without a c_jid extra loads nothing, because loadChatByJid
                // skips a null jid.
                switch (arg1.getAction()) {
                    case "com.zalrebex.zangj.XMPP_MESSAGES_RECEIVED":
                    case "com.zalrebex.zangj.XMPP_MESSAGES_SEND":
                        loadChatByJid(arg1.getStringExtra("com.zalrebex.zangj.c_jid"),true);
                        break;
                    case "CHAT_IS_PINNED":
                        loadChatByJid(arg1.getStringExtra("com.zalrebex.zangj.c_jid"),true);
                        break;
                    default:
                        loadChatByJid(arg1.getStringExtra("com.zalrebex.zangj.c_jid"),false);
                }
                Logger.debug(LOG_TAG, "!!!!!Receive " + arg1.getAction());
            }

        };
    }

    /**
     * Six registrations that unregisterReceivers mirrors one for one; unregistering a receiver
     * that is not registered throws IllegalArgumentException, so the two lists must change
     * together.
     */
    private void registerIntentFilters() {
        IntentFilter newFilter = new IntentFilter();
        newFilter.addAction("com.zalrebex.zangj.XMPP_NOTIFICATION_UNREAD_MSG");
        newFilter.addAction("com.zalrebex.zangj.XMPP_MESSAGES_RECEIVED");
        newFilter.addAction("com.zalrebex.zangj.XMPP_MESSAGES_SEND");
        newFilter.addAction("com.zalrebex.zangj.ScreenTabSms.badge");
        newFilter.addAction("com.zalrebex.zangj.GROUP_CHAT_UPDATED");
        newFilter.addAction("com.zalrebex.zangj.GROUP_CHAT_CHANGE_ROOM_AVA");
        newFilter.addAction("CHAT_IS_PINNED");
        for (String event : GROUP_EVENTS) {
            newFilter.addAction(event);
        }
        getActivity().registerReceiver(messageReceiver, newFilter);
        getActivity().registerReceiver(p2pListReceiver, new IntentFilter("P2P SERVICE LIST UPDATE"));
        getActivity().registerReceiver(muteReceiver, new IntentFilter("com.zalrebex.zangj.MUTE_CHANGED"));
        IntentFilter filter1 = new IntentFilter();
        filter1.addAction("com.zalrebex.zangj.PROFILE_PICTURE_INTENT");
        filter1.addAction("com.zalrebex.zangj.PROFILE_PICTURE_USER_NUMBER");
        filter1.addAction("com.zalrebex.zangj.PROFILE_PICTURE_TYPE");
        filter1.addAction("com.zalrebex.zangj.PROFILE_PICTURE_IS_DELETEED");
        filter1.addAction("com.zalrebex.zangj.updateImageCache");
        getActivity().registerReceiver(contactChangeReceiver,filter1);
        getActivity().registerReceiver(seenReceiver, new IntentFilter("com.zalrebex.zangj.INST_SEEN"));
        getActivity().registerReceiver(messagesUpdateReceiver, new IntentFilter("com.zalrebex.zangj.XMPP_MESSAGES_UPDATE"));
    }

    private void unregisterReceivers() {
        getActivity().unregisterReceiver(messageReceiver);
        getActivity().unregisterReceiver(contactChangeReceiver);
        getActivity().unregisterReceiver(seenReceiver);
        getActivity().unregisterReceiver(messagesUpdateReceiver);
        getActivity().unregisterReceiver(muteReceiver);
        getActivity().unregisterReceiver(p2pListReceiver);
    }

    @Override
    public void onResume() {
        // The mute manager runs only while the screen is resumed, because onPause stops it; each
        // resume also schedules one live-duration check.
        super.onResume();
        getMuteManager().start();
        scheduleLiveDurationCheck();
    }

    /**
     * Runs once, after one second, on a new Timer thread. If no ChatNavigator exists yet and the
     * fragment is still attached, the navigator is initialized on the UI thread; runOnUiThread
     * only posts that work, so the live-duration check on the timer thread may start before
     * initialization is done.
     */
    private void scheduleLiveDurationCheck() {
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Read once into a local so the null check and the posted runnable use the same
                // activity, since the fragment can detach during the delay.
                final Activity activity = getActivity();
                if (ChatNavigator.getCurrent() == null && activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ChatNavigator.initialize(activity, activity);
                        }
                    });
                }
                LiveDuration.checkLiveDurationTimes();
            }
        };
        Timer timer = new Timer();
        timer.schedule(timerTask, 1000);

    }

    @Override
    public void onPause() {
        Logger.debug(LOG_TAG, "!!! onPause");
        super.onPause();
        getMuteManager().stop();
    }

    @Override
    public void onDataChanged() {
        // Redraws every row from the adapter's current items.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void refreshSelection() {
        adapter.refreshSelectedItems();
    }

    @Override public List<Object> getCurrentItems() {
        return adapter.getItems();
    }

    @Override
    public void onMuteList(List<Conversation> conversations) {
        showMuteOptionsList(conversations);
    }

    @Override
    public void onMoreMenuItem(MenuItem item) {
        if (item.getItemId() == R.id.settings_button_more) {
            openSettings();
        }
        if (item.getItemId() == R.id.delete_history_list_more) {
            openPhotoCapture();
        }
    }

    @Override
    public void updateConversations(List<Conversation> conversations, boolean isMessage) {
        for (int i = 0; i < conversations.size(); i++) {
            getContactStore().updateConversation(conversations.get(i), isMessage);
        }
        adapter.sortItems();
        onDataChanged();
    }

    /**
     * Dispatches on the clicked item's type: a message result opens its conversation at that
     * message, a chat row opens the chat, and a contact opens a chat with that contact; any other
     * type is only logged.
     */
    private void onItemClicked(int position) {
        TypedObject conv = (TypedObject) adapter.getItem(position);
        TimingLogger timingLogger = new TimingLogger("asd","pf -> onItemClickFunctional");

        switch (conv.getType()) {
            case ZANGI_MESSAGE: {
                timingLogger.addSplit("E");
                Logger.info(LOG_TAG, "MESSAGES");
                ZangiMessage message = (ZangiMessage) conv;
                // A message result is mapped back to its conversation through its chat; when the
                // store no longer has that conversation, the click does nothing.
                Conversation normalConv = getContactStore().findConversation(message.getChat());
                if (normalConv != null) {
                    // The conversation is marked read before it opens so the list shows it as
                    // read; the unread count is written only when it is above zero.
                    if (normalConv.getUnreadCount() > 0) {
                        normalConv.setUnreadCount(0);
                    }
                    normalConv.setRead(true);
                    startConversationAt(normalConv, message.getId());
                }
                break;
            }
            case CHAT_CONTACTS: {
                Conversation c = (Conversation) conv;
                // The clicked chat is made ChatNavigator's current chat before it is opened.
                ChatNavigator.setCurrent(c);
                if (c.getUnreadCount() > 0 ) {
                    c.setUnreadCount(0);
                }
                timingLogger.addSplit("A");
                c.setRead(true);
                timingLogger.addSplit("B");
                startConversation(c);
                timingLogger.addSplit("C");
                Logger.info(LOG_TAG, "CHAT_CONTACTS");
                break;
            }
            case ZANGI_CONTACT: {
                timingLogger.addSplit("D");
                Logger.info(LOG_TAG, "OTHER_CONTACTS");
                ZangiContact zangiContact = (ZangiContact) conv;
                startContactChat(zangiContact);
                break;
            }
            default:
                Logger.info(LOG_TAG, "default");
        }
        timingLogger.dumpToLog();
    }

    /**
     * Used for a non-empty query with no hits: the explanatory text is hidden, the layout is shown
     * and the title changes to the no-results text in a translucent color.
     */
    private void showNoSearchResults() {
        this.noMessageText.setVisibility(View.INVISIBLE);
        this.noMessagesLayout.setVisibility(View.VISIBLE);
        this.noMessagesTitle.setText(R.string.no_found_results);
        this.noMessagesTitle.setTextColor(getResources().getColor(R.color.bef_text_color_trans_6));
    }

    /**
     * Restores the no-messages title and color and hides the layout; for an empty query the caller
     * then sets the layout's visibility again from the results.
     */
    private void showNoMessages() {
        this.noMessagesTitle.setText(R.string.no_messages_title);
        this.noMessageText.setVisibility(View.VISIBLE);
        this.noMessagesLayout.setVisibility(View.INVISIBLE);
        this.noMessagesTitle.setTextColor(getResources().getColor(R.color.color_black));
    }

    /**
     * Example: query "ab" with no hits gives size 0, so showNoSearchResults runs, the adapter is
     * emptied and the delete item keeps its state. Query "" returning only one HeaderItem leaves
     * delete enabled, because the size is 1, but still shows the empty layout with the no-messages
     * or group title.
     */
    public void searchMessages(final String searchText) {
        cancelSearch();
        searchTask = new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] arg0) {
                return searchChats((Void[]) arg0);
            }

            @Override
            protected void onPostExecute(Object results) {
                showSearchResults((List<Object>) results);
            }

            protected List<Object> searchChats(Void... params) {
                // Runs on the application's main executor, off the UI thread; groupMode and
                // whether this is the forward screen shape what findMessages returns.
                return MessageTextUtils.findMessages(searchText,groupMode, mode==SmsScreenType.FORWARD_SCREEN);
            }

            protected void showSearchResults(List<Object> results) {
                super.onPostExecute(results);
                if (adapter != null) {
                    if (results.size() == 0 && searchText.length() > 0) {
                        showNoSearchResults();
                    } else {
                        showNoMessages();
                    }
                    adapter.setItems(results, searchText);
                    if (searchText == null || searchText.isEmpty()) {
                        // Only unfiltered results decide the delete item, so a query that matches
                        // nothing does not disable deleting.
                        setMenuItemEnabled(deleteMenuItem, results != null && results.size() == 0 ? false : true);
                        if (results.size() == 0 || (results.size() == 1 && results.get(0) instanceof HeaderItem)) {
                            if (groupMode) {
                                noMessagesTitle.setText(R.string.no_group_messages_title);
                            } else {
                                noMessagesTitle.setText(R.string.no_messages_title);
                            }
                            noMessagesLayout.setVisibility(View.VISIBLE);
                        } else {
                            noMessagesLayout.setVisibility(View.GONE);
                        }
                    }
                }
            }
        };
        searchTask.executeOnExecutor(ZangiApplication.getMainExecutorService(), new Void[0]);
    }

    /**
     * Refreshes one chat in place: the store lookup and smiley replacement run in the background,
     * then the adapter updates that row, or removes the row for jid when the store no longer has
     * the chat. A null jid starts no task.
     */
    public void loadChatByJid(final String jid, final boolean isMessage) {
        if (jid != null) {
            loadTask = new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] arg0) {
                    return findConversation((String[]) arg0);
                }

                @Override
                protected void onPostExecute(Object results) {
                    showConversation((List<Conversation>) results);
                }

                protected List<Conversation> findConversation(String... arg0) {
                    List<Conversation> arr = new ArrayList<>();
                    Conversation conv = getContactStore().findConversation(arg0[0]);
                    conv =  SmileyParser.replaceSmileysInMessage(conv);
                    if (conv != null) {
                        arr.add(conv);
                    }
                    return arr;
                }

                protected void showConversation(List<Conversation> conversations) {
                    super.onPostExecute(conversations);
                    if (adapter != null) {
                        if (conversations.size() > 0) {
                            for (Conversation conversation : conversations) {
                                adapter.updateConversation(conversation, isMessage);
                            }
                        } else {
                            adapter.removeConversation(jid);
                        }
                        // Delete stays enabled while any row remains; the empty state appears only
                        // when the lookup found nothing and the adapter is now empty.
                        setMenuItemEnabled(deleteMenuItem, adapter.getItemSize() != 0);
                        if (conversations.size() == 0 && adapter.getItemSize() == 0) {
                            if (groupMode) {
                                noMessagesTitle.setText(R.string.no_group_messages_title);
                            } else {
                                noMessagesTitle.setText(R.string.no_messages_title);
                            }
                            noMessagesLayout.setVisibility(View.VISIBLE);
                        } else {
                            noMessagesLayout.setVisibility(View.GONE);
                        }
                    }
                }
            };
            loadTask.executeOnExecutor(ZangiApplication.getMainExecutorService(), new String[]{jid});
        }
    }

    /**
     * Loads every conversation and merges each one into the adapter; when the store returns none,
     * the rows and the empty state stay as they were. Smiley replacement here runs on the UI
     * thread, after each conversation has been passed to the adapter.
     */
    public void loadAllChats(final boolean isMessage) {
        loadTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] arg0) {
                return loadAllConversations((String[]) arg0);
            }

            @Override
            protected void onPostExecute(Object results) {
                showAllConversations((List<Conversation>) results);
            }

            protected List<Conversation> loadAllConversations(String... arg0) {
                List<Conversation> arr = getContactStore().getAllConversations();
                return arr;
            }

            protected void showAllConversations(List<Conversation> conversations) {
                super.onPostExecute(conversations);
                if (adapter != null && conversations.size() > 0) {
                    for (Conversation conversation : conversations) {
                        adapter.updateConversation(conversation, isMessage);
                        SmileyParser.replaceSmileysInMessage(conversation);
                    }
                }
            }
        };
        loadTask.executeOnExecutor(ZangiApplication.getMainExecutorService(), new String[0]);
    }

    /**
     * Follows the same steps as loadChatByJid but looks the chat up by conversation id, and when
     * nothing is found no row is removed; an id of 0 starts no task.
     */
    public void loadChatById(long id, final boolean isMessage) {
        if (id != 0) {
            loadTask = new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] arg0) {
                    return findConversation((Long[]) arg0);
                }

                @Override
                protected void onPostExecute(Object results) {
                    showConversation((List<Conversation>) results);
                }

                protected List<Conversation> findConversation(Long... arg0) {
                    List<Conversation> arr = new ArrayList<>();
                    Conversation conv = getContactStore().findConversationById(arg0[0]);
                    conv =  SmileyParser.replaceSmileysInMessage(conv);
                    if (conv != null) {
                        arr.add(conv);
                    }
                    return arr;
                }

                protected void showConversation(List<Conversation> conversations) {
                    super.onPostExecute(conversations);
                    if (adapter != null) {
                        if (conversations.size() > 0) {
                            for (Conversation conversation : conversations) {
                                adapter.updateConversation(conversation, isMessage);
                            }
                        }
                        setMenuItemEnabled(deleteMenuItem, adapter.getItemSize() != 0);
                        if (conversations.size() == 0 && adapter.getItemSize() == 0) {
                            if (groupMode) {
                                noMessagesTitle.setText(R.string.no_group_messages_title);
                            } else {
                                noMessagesTitle.setText(R.string.no_messages_title);
                            }
                            noMessagesLayout.setVisibility(View.VISIBLE);
                        } else {
                            noMessagesLayout.setVisibility(View.GONE);
                        }
                    }
                }
            };
            loadTask.executeOnExecutor(ZangiApplication.getMainExecutorService(), new Long[]{id});
        }
    }

    private void cancelSearch() {
        // Cancelling only a task that is not already cancelled; a finished task is simply left
        // unchanged by cancel.
        if (searchTask != null && !searchTask.isCancelled()) {
            searchTask.cancel(false);
        }
    }

    public SearchResultsAdapter getAdapter() {
        return adapter;
    }

    public void setItemClickListener(ItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public boolean isSearchExpanded() {
        // Returns false until onCreateOptionsMenu has created the search item.
        if (searchMenuItem != null) {
            return MenuItemCompat.isActionViewExpanded(searchMenuItem);
        }
        return false;
    }

    /**
     * Returns whether a search item existed to collapse; it also sets the show-as-action flags
     * back to IF_ROOM with COLLAPSE_ACTION_VIEW.
     */
    public boolean collapseSearch() {

        if (searchMenuItem != null) {
            MenuItemCompat.collapseActionView(searchMenuItem);
            MenuItemCompat.setShowAsAction(searchMenuItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            return true;
        }
        return false;
    }


    /**
     * SMS_TAB is the default mode; within this class only FORWARD_SCREEN is tested, when a search
     * runs.
     */
    public enum SmsScreenType {
        SMS_TAB, FORWARD_SCREEN, SCREEN_CHAT
    }
}
