/*
 * Hosts a single chat screen. It builds its view tree in code, places a ConversationFragment into
 * it, and keeps the action-bar toolbar and a lazily created selection bar in step with that
 * fragment. A launching or new intent becomes the messaging service's current conversation through
 * initChatDataFromIntent, which behaves differently before and after the fragment exists. The
 * fragment reports title, connection and online status back through a ChatScreenListener, and it
 * hands back an ActivityKeyEventListener that is used on the back key. Toolbar clicks,
 * selection-bar buttons and lifecycle events are forwarded to ScreenHolder.ChatNavigator, the
 * contacts manager or the fragment.
 */
package com.zalrebex.zangj.screens

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.support.design.widget.AppBarLayout
import android.support.v4.app.Fragment
import android.util.TimingLogger
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.zalrebex.zangj.AbstractZangiActivity
import com.zalrebex.zangj.ContactsManager
import com.zalrebex.zangj.R
import com.zalrebex.zangj.ZangiEngine
import com.zalrebex.zangj.ZangiMainApplication
import com.zalrebex.zangj.core.contacts.ContactUtils
import com.zalrebex.zangj.core.contacts.FeatureFlags
import com.zalrebex.zangj.core.contacts.Logger
import com.zalrebex.zangj.core.model.recent.RecentConversation
import com.zalrebex.zangj.core.model.sms.Conversation
import com.zalrebex.zangj.core.model.sms.MsgNotification
import com.zalrebex.zangj.screens.settings.more.settings.MyAccountFragment as ProfileScreen
import com.zalrebex.zangj.screens.sms.AppModeNotifierActivity
import com.zalrebex.zangj.screens.sms.ConversationFragment
import com.zalrebex.zangj.smiley.DialogHelper
import org.jetbrains.anko.backgroundColor
import java.io.Serializable

/**
 * Acts as ExtendedBar's delegate, so the five button callbacks near the end arrive from the
 * selection bar that the extandedBar getter creates.
 */
class ConversationActivity : AppModeNotifierActivity(), ChatFragmentActivity, ExtendedBar.ExtendedBarDelegate {

    /**
     * Outermost view, created in configure and passed to setContentView; reading it before
     * configure runs throws UninitializedPropertyAccessException.
     */
    private lateinit var rootLayout: RelativeLayout
    /**
     * Vertical container that holds the app bar first and the fragment's FrameLayout second, so
     * the toolbar sits above the chat.
     */
    private var mainRLayout: LinearLayout? = null
    /**
     * Holds the toolbar and, once extandedBar is first read, the selection bar as well. The
     * extandedBar getter dereferences it with !!, so configure must have built it first.
     */
    private var toolBarRLayout: RelativeLayout? = null
    /**
     * May be a toolbar reused from ScreenHolder.ChatNavigator rather than a new one.
     * setOnlineStatus also replaces it with the navigator's toolbar when it is null.
     */
    var conversationToolBar: ConversationToolBar? = null
    /**
     * Null until onCreate instantiates it after initChatDataFromIntent, which is why that first
     * call takes the branch without a fragment.
     */
    private var mScreenChat: ConversationFragment? = null
    /**
     * Returned by the fragment from setChatScreenListener; processKeyDown asks it whether the back
     * key was consumed.
     */
    private var mActivityKeyEventListener: ActivityKeyEventListener? = null
    // The shared ContactsManager.Instance object (Kotlin reads ContactsManager.Instance.x() as the nested class).
    private val contactsManager: ContactsManager.Instance = ContactsManager.Instance
    /**
     * Refreshed from the is_rtl boolean resource each time a non-empty title is set.
     */
    private var isRTL: Boolean = false

    /**
     * Backing field for extandedBar; it stays null until the getter is first used.
     */
    private var _extandedBar: ExtendedBar? = null

    /**
     * Number of selected messages shown in the selection bar. Any positive value shows the bar,
     * and zero or less hides it, but the text is updated either way: 3 shows the bar with "3",
     * while 0 hides it and sets "0". Writing this property creates the bar on first use.
     */
    var count = 0
        set(value) {
            field = value
            if (count > 0) {
                this.extandedBar.show()
            } else {
                this.extandedBar.hide()
            }
            this.extandedBar.setCount(count.toString())
        }

    /**
     * Creates the selection bar on first access, sets this activity as its delegate and adds its
     * view into toolBarRLayout. Later reads return the same instance.
     */
    private val extandedBar: ExtendedBar
        get() {

            if (_extandedBar == null) {

                _extandedBar = ExtendedBar(this)
                _extandedBar!!.delegate = this

                this.toolBarRLayout!!.addView(_extandedBar!!.getExtendedBar())
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    val statusBarHeight = statusBarHeight
                    _extandedBar!!.getExtendedBar().layoutParams = _extandedBar!!.getExtendedBar().layoutParams as RelativeLayout.LayoutParams
                }
            }
            return _extandedBar!!
        }

    /**
     * Callbacks the fragment uses to push its title, its connection state and the contact's online
     * state into this activity's toolbar.
     */
    interface ChatScreenListener {
        fun setTitle(title: String)
        fun onConnectionStatusChanged(connected: Boolean)
        fun setOnlineStatus(anEnum: ConversationFragment.OnlineStatusType, additionalInfo: Any)
    }

    /**
     * processKeyDown2 returns true when the listener has handled the back key, in which case the
     * activity stays open.
     */
    interface ActivityKeyEventListener {
        fun processKeyDown2(): Boolean
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        this.overridePendingTransition(R.anim.to_top_short, R.anim.to_out_short)
        super.onCreate(savedInstanceState)
        // Registers this instance with ScreenHolder.ChatNavigator, which the selection-bar
        // callbacks and onDestroy also go through.
        ScreenHolder.ChatNavigator.setConversationActivity(this)
        val logger = TimingLogger("asd", "pf -> ConversationActivity")
        logger.addSplit("A")
        // Runs while mScreenChat is still null, so it takes the branch that finds or builds a
        // Conversation and makes it current in messagingService before the fragment exists.
        initChatDataFromIntent(intent)

        Logger.d(TAG, "onCreate!!!!!")
        logger.addSplit("B")
        // Must come before setContentView, because rootLayout is lateinit, and before the fragment
        // transaction, which targets the main_layout_general frame that configure creates.
        configure()
        setContentView(rootLayout)
        logger.addSplit("C")
        mScreenChat = Fragment.instantiate(this, ConversationFragment::class.java.name) as ConversationFragment
        logger.addSplit("E")

        // The fragment keeps this listener and returns the key-event listener that processKeyDown
        // later uses.
        mActivityKeyEventListener = mScreenChat?.setChatScreenListener(object : ChatScreenListener {
            override fun onConnectionStatusChanged(connected: Boolean) {

                // The toolbar takes the inverted flag, so connected=true is passed on as false.
                this@ConversationActivity.conversationToolBar?.connectionStatusChanged(!connected)
            }

            override fun setOnlineStatus(anEnum: ConversationFragment.OnlineStatusType, additionalInfo: Any) {
                if (this@ConversationActivity.conversationToolBar == null) {
                    // Falls back to the toolbar held by the navigator when this activity has none
                    // yet.
                    this@ConversationActivity.conversationToolBar = ScreenHolder.ChatNavigator.getConversationToolBar()
                }

                this@ConversationActivity.conversationToolBar?.setOnlineStatus(anEnum, additionalInfo)
            }

            override fun setTitle(title: String) {
                // At any API level, an RTL layout gets this value and any other layout gets
                // 8388611; the two branches below choose the same way.
                val Gravity: Int = 8388613
                // An empty title hides the title view instead of showing a blank one.
                if (!title.isEmpty()) {
                    this@ConversationActivity.conversationToolBar?.conversationTitle = title
                    this@ConversationActivity.conversationToolBar?.titleView?.setVisibility(View.VISIBLE)
                    this@ConversationActivity.isRTL = baseContext.getResources().getBoolean(R.bool.is_rtl)

                    if (Build.VERSION.SDK_INT >= 17) {
                        this@ConversationActivity.conversationToolBar?.titleView?.gravity = if (this@ConversationActivity.isRTL) Gravity else 8388611
                    } else {
                        this@ConversationActivity.conversationToolBar?.titleView?.gravity = if (!this@ConversationActivity.isRTL) 8388611 else Gravity
                    }
                } else {
                    this@ConversationActivity.conversationToolBar?.titleView?.setVisibility(View.GONE)
                }
            }
        })
        // Replaces whatever is in main_layout_general and tags the fragment with TAG. The commit
        // is asynchronous, so the fragment's views do not exist yet when onCreate returns.
        supportFragmentManager.beginTransaction().replace(R.id.main_layout_general, mScreenChat!!, TAG).commit()
    }

    /**
     * Builds rootLayout > mainRLayout > (AppBarLayout > toolBarRLayout > toolbar) followed by a
     * FrameLayout for the fragment. The app bar is added before the frame so it comes first in the
     * vertical layout.
     */
    fun configure() {
        this.rootLayout = RelativeLayout(this)
        this.rootLayout.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        this.rootLayout.setId(R.id.conversation_activity_root_layout)

        mainRLayout = LinearLayout(this)
        rootLayout.addView(mainRLayout)
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        mainRLayout!!.orientation = LinearLayout.VERTICAL
        mainRLayout!!.layoutParams = params
        createAppBarLayout()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val relativeParams = conversationToolBar?.layoutParams as RelativeLayout.LayoutParams
            conversationToolBar?.layoutParams = relativeParams
        }
        // The id main_layout_general marks the container that onCreate's fragment transaction
        // fills.
        val frameLayout = FrameLayout(this)
        frameLayout.setId(R.id.main_layout_general)
        mainRLayout!!.addView(frameLayout)
    }

    fun createAppBarLayout() {
        val appBarLayout = AppBarLayout(this)
        appBarLayout.getContext().setTheme(R.style.AppTheme_AppBarOverlay)
        appBarLayout.backgroundColor = this.resources.getColor(R.color.app_main_color)
        appBarLayout.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        createToolBarLayout(appBarLayout)
        mainRLayout!!.addView(appBarLayout)
    }

    /**
     * Fills the toolbar row before attaching it to the app bar, so toolBarRLayout is non-null by
     * the time extandedBar needs it.
     */
    fun createToolBarLayout(appBarLayout: AppBarLayout) {
        toolBarRLayout = RelativeLayout(this)
        val spinnerparams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        toolBarRLayout!!.layoutParams = spinnerparams
        createConversationToolBar()
        appBarLayout.addView(toolBarRLayout!!)
    }

    /**
     * Reuses the navigator's toolbar when there is one and otherwise creates a new one. It then
     * styles the toolbar, installs it as the support action bar and attaches it to toolBarRLayout.
     */
    fun createConversationToolBar() {
        val logger = TimingLogger("asd", "pf -> createConversationToolBar")
        logger.addSplit("A")
        if (ScreenHolder.ChatNavigator.getConversationToolBar() != null) {
            conversationToolBar = ScreenHolder.ChatNavigator.getConversationToolBar()
        } else {
            conversationToolBar = ConversationToolBar(this)
        }
        logger.addSplit("B")
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        conversationToolBar!!.layoutParams = params
        conversationToolBar!!.popupTheme = R.style.AppTheme_PopupOverlay
        conversationToolBar!!.setContentInsetsRelative(0, 0)
        conversationToolBar!!.setSubtitleTextAppearance(this, R.style.ToolbarSubtitleAppearance)
        conversationToolBar!!.setTitleTextAppearance(this, R.style.ToolbarTitleAppearance)
        // Clicks on the toolbar's layout are routed to onToolBarClick.
        conversationToolBar?.delegate = object : ConversationToolBar.ConversationToolBarDelegate {
            override fun onToolBarLayoutClick() {
                onToolBarClick()
            }
        }
        // supportActionBar is only non-null after this call, so the three display settings below
        // depend on it.
        setSupportActionBar(this.conversationToolBar)
        supportActionBar!!.setShowHideAnimationEnabled(false)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        // A reused toolbar can still be attached to an earlier layout, and Android's addView
        // throws if the child already has a parent, so it is detached first.
        if (conversationToolBar!!.parent != null) {
            (conversationToolBar!!.parent as ViewGroup).removeView(conversationToolBar)
        }
        toolBarRLayout!!.addView(conversationToolBar!!)
        logger.addSplit("C")
        logger.dumpToLog()
        // On API 21 and up, any toolbar_shadow view found in the current hierarchy is hidden.
        if (Build.VERSION.SDK_INT >= 21) {
            val toolbarShadow = this.findViewById<View>(R.id.toolbar_shadow)
            if (toolbarShadow != null) {
                toolbarShadow.visibility = View.GONE
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // FLAG_DISMISS_KEYGUARD is set only while the activity is resumed; onPause clears it, and
        // the paused state reported to messagingService follows the same window.
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)

        this.messagingService.setChatPaused(false)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Request code 1006 sends two UI refresh broadcasts and 1007 recreates the activity; any
        // other code only reaches super.
        when (requestCode) {
            1006 -> {
                sendBroadcast(Intent("com.zalrebex.zangj.updateContactListUI"))
                sendBroadcast(Intent("com.zalrebex.zangj.updateImageCache"))
            }
            1007 -> {
                recreate()
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Logger.d(TAG, "onNewIntent!!!!!")
        // By now mScreenChat normally exists, so this call takes the branch that reloads or
        // reopens the conversation in the running fragment.
        initChatDataFromIntent(intent)
    }

    override fun onBackPressed() {
        // Pops one fragment from the back stack and tells contactsManager; the activity is left
        // only when the stack is empty.
        if (supportFragmentManager.getBackStackEntryCount() > 0) {
            supportFragmentManager.popBackStack()
            contactsManager.onBackStackPopped()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Returns true for the back key in every case, consuming it, and false for any other key. For
     * back, a non-empty back stack goes through onBackPressed. Otherwise the voice recorder is
     * released, then the fragment and then mActivityKeyEventListener get to handle the key, and
     * only if neither does the screen service goes back and the activity finishes.
     */
    override fun processKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        var result = true
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (supportFragmentManager.backStackEntryCount > 0) {
                onBackPressed()
            } else {
                (ZangiEngine.getInstance() as ZangiEngine).voiceRecorder.release()
                // getChatFragment() is dereferenced with !!, so this path needs the fragment
                // created in onCreate.
                if (!getChatFragment()!!.handleBackPress(true)) {
                    if (mActivityKeyEventListener != null) {
                        if (mActivityKeyEventListener!!.processKeyDown2()) {
                            return result
                        }
                    }

                    screenService.goBack()
                    finish()
                }
            }
        } else {
            // In this branch keyCode is never KEYCODE_BACK, so result becomes false.
            result = keyCode == KeyEvent.KEYCODE_BACK
        }
        return result
    }

    /**
     * A result code of 0, which is Android's RESULT_CANCELED, plays the close-panel sound for any
     * request and sets the recording flag only for NOTIFICATION_ID_4005. Any other result is
     * dispatched by request code: a location pick sends a message, 4005 clears the recording flag,
     * and anything else goes to the fragment's onPicked.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == 0) {
            ZangiEngine.getInstance().profileService.loadSound(R.raw.close_panel)
            ZangiEngine.getInstance().profileService.playLoadedSound()
            if (requestCode == FeatureFlags.NOTIFICATION_ID_4005) {
                mScreenChat?.setRecordingFlag(true)
            } else {
                mScreenChat?.setRecordingFlag(false)
            }
        } else if (requestCode == FeatureFlags.NOTIFICATION_ID_4004) {
            // Missing coordinates default to 0.0. lat and lng are null only when data itself is
            // null, so a result with no intent sends nothing.
            val lat = data?.getDoubleExtra(FeatureFlags.LOCATION_LATITUDE, 0.0)
            val lng = data?.getDoubleExtra(FeatureFlags.LOCATION_LONGITUDE, 0.0)
            if (lat != null && lng != null) {
                mScreenChat?.onSendAction(4, null, "", 0, "", "", lat, lng)
            }
        } else if (requestCode == FeatureFlags.NOTIFICATION_ID_4005) {
            mScreenChat?.setRecordingFlag(false)
        } else {
            // the chat's gallery and file picker
            mScreenChat?.onPicked(requestCode, data)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Forwards focus changes so the fragment can refresh its contact header.
        if (getChatFragment() != null) {
            getChatFragment()?.refreshContactHeader(hasFocus)
        }
    }

    override fun onPause() {
        super.onPause()
        window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)

        this.messagingService.setChatPaused(true)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Adds no items; returning true still lets the menu be displayed.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item == null) {
            return super.onOptionsItemSelected(item)
        }
        // Up navigation acts like back while fragments are stacked and finishes the activity
        // otherwise. The event is then still passed to super.
        when (item.itemId) {
            android.R.id.home -> {
                if (supportFragmentManager.backStackEntryCount > 0) {
                    this.onBackPressed()
                } else {
                    finish()
                }
            }

        }
        return super.onOptionsItemSelected(item)
    }

    override fun getChatFragment(): ConversationFragment? {
        return mScreenChat
    }

    /**
     * Resolves the chat jid, preferring the jid of a MsgNotification stored under
     * UNREAD_MSG_ACTION over the c_jid string extra. With a fragment present, a stored
     * conversation is opened and reloaded. A group notification without a stored conversation gets
     * one built from the notification, and any other case clears the current conversation and lets
     * the fragment open the normalized jid. Without a fragment, the conversation is looked up by
     * normalized jid or built, then made current. Intents without extras are only logged.
     */
    fun initChatDataFromIntent(intent: Intent?) {
        if (intent != null && intent.extras != null) {
            val extras = intent.extras
            val c_jid = extras!!.getString("com.zalrebex.zangj.c_jid", null)
            // The safe cast yields null when the parcel is missing or of another type.
            val message = extras.getParcelable<Parcelable>(FeatureFlags.UNREAD_MSG_ACTION) as? MsgNotification
            var conversationJid = c_jid
            if (message != null) {
                conversationJid = message.getJid()
            }
            if (conversationJid != null) {
                var conversation = storageService.getConversation(conversationJid)
                if (mScreenChat != null) {
                    if (conversation != null) {
                        conversation!!.setOpened(true)
                        messagingService.setCurrentConversation(conversation)
                        mScreenChat?.reloadConversation()
                    } else if (message != null && message.isGroup()) {
                        conversation = Conversation()
                        conversation!!.setOpened(true)
                        conversation!!.setGroup(message.isGroup())
                        conversation!!.setJid(message.getJid())
                        conversation!!.setDisplayNumber(message.getNumber())
                        conversation!!.setName(message.getDisplayName())
                        // A stored conversation for the notification's jid still takes precedence
                        // over the one just built.
                        conversation = storageService.getConversation(message.getJid()) ?: conversation
                        messagingService.setCurrentConversation(conversation)
                        mScreenChat?.reloadConversation()
                    } else {
                        messagingService.setCurrentConversation(null as Conversation?)
                        mScreenChat?.openConversation(ContactUtils.normalizeJid(conversationJid), null, null)
                    }
                } else {
                    // Unlike the branch above, this lookup uses the normalized jid.
                    conversation = storageService.getConversation(ContactUtils.normalizeJid(conversationJid))
                    if (conversation == null) {
                        conversation = Conversation()
                        val accountId = ContactUtils.getAccountIdFromJid(conversationJid)
                        // A known contact fills the new conversation. Otherwise it is marked
                        // opened and named from the notification, or from the bare account id when
                        // there is no notification.
                        val contact = ZangiEngine.getInstance().messageService.findContactByNumber(accountId)
                        if (contact != null) {
                            conversation!!.setContact(contact, accountId)
                            conversation!!.setContactExtId(contact!!.getExtId())
                        } else {
                            conversation!!.setOpened(true)
                            conversation!!.setJid(ContactUtils.normalizeJid(conversationJid))
                            if (message != null) {
                                conversation!!.setDisplayNumber(message.getNumber())
                                conversation!!.setName(message.getDisplayName())
                            } else {
                                conversation!!.setDisplayNumber(accountId)
                                conversation!!.setName(accountId)
                            }
                        }
                    }
                    // The display number is lowercased first, so "ZangiSupport" matches. The
                    // conversation is then renamed and flagged as a system conversation, which
                    // onToolBarClick ignores.
                    if (conversation!!.displayNumber.toLowerCase().contains("zangi")) {
                        conversation!!.setName("Eagle")
                        conversation!!.setSystemConversation(true)
                    }

                    // Records the chat screen as current before making the conversation current.
                    screenService.setCurrentScreen(ConversationFragment::class.java.canonicalName)
                    messagingService.setCurrentConversation(conversation)
                }
            }
            // Runs whenever the intent had extras, even when no jid was found.
            DialogHelper.dismissCurrentDialog()
        } else {
            Logger.d(TAG, "!!!!!Chat without intent")
        }
    }

    /**
     * Does nothing for system conversations or when the fragment has no conversation. Group chats
     * open GroupMembersActivity with the jid and the conversation itself. One-to-one chats with a
     * conversationId open the user's own profile when the chat's account id matches the local
     * user's; otherwise they fill contactsManager and open the contact info activity.
     */
    fun onToolBarClick() {
        if (mScreenChat?.conversation != null) {
            if (!mScreenChat!!.conversation!!.isSystemConversation()) {
                ScreenHolder.ChatNavigator.setToolBarClicked(true)
                if (!mScreenChat!!.conversation!!.isGroup()) {
                    val convId = mScreenChat?.conversationId
                    if (convId != null) {

                        val convJid = mScreenChat?.conversationJid
                        // Account id of the chat partner, compared with the local user's and used
                        // for every contact and recent lookup below.
                        val valInitOnCuncurentReq = ContactUtils.getAccountIdFromJid(convJid)
                        if (valInitOnCuncurentReq == ContactUtils.getAccountIdFromJid(ContactUtils.getUserIdentifier())) {
                            screenService.showScreen(ProfileScreen::class.java)
                        } else {
                            val intent = Intent(ZangiMainApplication.getContext(), BaseFragmentActivitySingle::class.java)
                            intent.putExtra("com.zalrebex.zangj.selectedcontactextid", convId)
                            intent.putExtra("com.zalrebex.zangj.CURRENT_CONVERSATION", mScreenChat!!.conversation!!.getConversationJid())
                            val contact = contactService.getContactByNumber(valInitOnCuncurentReq)
                            // Without a saved contact, an empty account id stops here. Otherwise
                            // the first recent entry with the same number is reused, or a new one
                            // stamped with the current time is created.
                            if (contact == null) {
                                if (com.zalrebex.zangj.core.contacts.Strings.isEmpty(valInitOnCuncurentReq)) {
                                    return
                                }
                                var conversation: RecentConversation? = null
                                for (item in recentService.getRecents(false)) {
                                    if (item.getNumber() == valInitOnCuncurentReq) {
                                        conversation = item
                                        break
                                    }
                                }
                                if (conversation == null) {
                                    conversation = RecentConversation()
                                    conversation.setNumber(valInitOnCuncurentReq)
                                    conversation.setDate(System.currentTimeMillis())
                                }
                                contactsManager.setRecent(conversation)
                                // Looks the contact up again by the recent's number, so this
                                // stores null when no contact matches.
                                contactsManager.setContact(contactService.getContactByNumber(conversation.getNumber()))
                            } else {
                                // The ext id is stored only when present, and the recent is
                                // cleared so that only the contact describes the partner.
                                if (contact!!.getExtId() != null) {
                                    contactsManager.setContactExtId(contact!!.getExtId())
                                }
                                contactsManager.setContact(contact)
                                contactsManager.setRecent(null as RecentConversation?)
                            }
                            // Every contactsManager field used here is set before
                            // startContactInfoACtivity is called.
                            contactsManager.setConversation(mScreenChat?.conversation)
                            AbstractZangiActivity.startContactInfoACtivity(this, true)
                        }

                    }
                } else {
                    val groupChatInfo = Intent(ZangiMainApplication.getContext(), GroupMembersActivity::class.java)
                    groupChatInfo.putExtra("com.zalrebex.zangj.CURRENT_CONVERSATION", mScreenChat!!.conversation!!.getConversationJid())
                    groupChatInfo.putExtra("com.zalrebex.zangj.GET_GROUP_CHAT", mScreenChat!!.conversation as Serializable)
                    startActivity(groupChatInfo)
                }
            }
        }
    }

    /**
     * Each of the five ExtendedBar button callbacks forwards to the matching
     * ScreenHolder.ChatNavigator call for the selected messages.
     */
    override fun infoMessageButtonClick() {
        ScreenHolder.ChatNavigator.showMessageInfo()

    }

    override fun clearMessageButtonClick() {

        ScreenHolder.ChatNavigator.clearSelectedMessages()
    }

    override fun forwardMessageButtonClick() {

        ScreenHolder.ChatNavigator.forwardSelectedMessages()
    }

    override fun copyButtonClick() {

        ScreenHolder.ChatNavigator.copySelectedMessages()
    }

    override fun closeButtonClick() {

        ScreenHolder.ChatNavigator.closeMessageSelection()

    }

    /**
     * Reading extandedBar here creates and attaches the bar if it does not exist yet; the same
     * holds for isShowCopyButton.
     */
    fun isShowInfoButton(isShow: Boolean) {

        this.extandedBar.isShowInfoButton(isShow)

    }

    fun isShowCopyButton(isShow: Boolean) {
        this.extandedBar.isShowCopyButton(isShow)

    }

    /**
     * Removes the navigator session keyed by the fragment's sessionId; nothing is removed if the
     * fragment was never created.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (mScreenChat != null) {
            ScreenHolder.ChatNavigator.removeSession(mScreenChat!!.sessionId)
        }
    }
}
