/*
 * Drives a search-results list that mixes section titles, conversations, contacts, found messages
 * and a two-button header row in one RecyclerView. All rows sit in a single list of Objects. Each
 * one is cast to TypedObject, and its type value picks the view type and the holder. setItems,
 * updateConversation and removeConversation change that list, and sortItems reorders only its
 * conversations before a full refresh. Binding fills names from contact and profile caches,
 * falling back to a background ContactLoadTask. Once a MenuListener is set, clicks and long clicks
 * toggle conversation selection. The current search query is highlighted in names and message
 * text.
 */
package com.zalrebex.zangj.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.ZangiApplication;
import com.zalrebex.zangj.ZangiEngine;
import com.zalrebex.zangj.ZangiMainApplication;
import com.zalrebex.zangj.interfaces.ItemClickListener;
import com.zalrebex.zangj.interfaces.MenuListener;
import com.zalrebex.zangj.core.contacts.ContactUtils;
import com.zalrebex.zangj.core.contacts.FileUtils;
import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.core.contacts.TypedObject;
import com.zalrebex.zangj.core.enums.FileExtensionType;
import com.zalrebex.zangj.core.manager.impl.ProfileNameUtils;
import com.zalrebex.zangj.core.manager.impl.StoragePaths;
import com.zalrebex.zangj.core.model.contact.Profile;
import com.zalrebex.zangj.core.model.contact.ZangiContact;
import com.zalrebex.zangj.core.model.sms.Conversation;
import com.zalrebex.zangj.core.model.sms.ZangiFileInfo;
import com.zalrebex.zangj.core.model.sms.ZangiMessage;
import com.zalrebex.zangj.model.HtmlImageGetter;
import com.zalrebex.zangj.screens.avatar.AvatarInitialLoader;
import com.zalrebex.zangj.screens.contacts.ContactViewHolder;
import com.zalrebex.zangj.screens.avatar.GroupAvatarLoader;
import com.zalrebex.zangj.screens.search.ConversationViewHolder;
import com.zalrebex.zangj.screens.search.HeaderItem;
import com.zalrebex.zangj.screens.search.HeaderViewHolder;
import com.zalrebex.zangj.screens.search.MessageViewHolder;
import com.zalrebex.zangj.screens.search.SectionViewHolder;
import com.zalrebex.zangj.smiley.DimensionUtils;
import com.zalrebex.zangj.smiley.MessageTextUtils;
import com.zalrebex.zangj.smiley.SmileyParser;
import com.zalrebex.zangj.smiley.TimeFormatter;
import com.zalrebex.zangj.smiley.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SearchResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Each constant must equal the value that TypedObject.getType().getValue() returns for that
     * kind of row, because getItemViewType passes that value straight through and
     * onCreateViewHolder and onBindViewHolder switch on it.
     */
    private final int TYPE_SECTION_CHATS = 0;
    private final int TYPE_CONVERSATION = 1;

    private final int TYPE_SECTION_CONTACTS = 2;
    private final int TYPE_RESERVED_3 = 3;
    private final int TYPE_CONTACT = 4;

    private final int TYPE_SECTION_MESSAGES = 5;
    private final int TYPE_MESSAGE = 6;
    private final int TYPE_HEADER = 7;
    private final int TYPE_RESERVED_8 = 8;

    private final int searchPadding;

    /**
     * Set only by setItems. It is the text that setHighlightedText marks in names and message
     * bodies. It is separate from the draft text that bindConversation hands to setMessageBody
     * under the parameter name query.
     */
    private String searchQuery;

    /**
     * Holds the caller's list itself, as setItems assigns the reference, so sorting and removals
     * here also change the caller's list. Every element must be a TypedObject, or getItemViewType
     * fails on its cast.
     */
    private List<Object> items = new ArrayList<>();
    private Context context;
    private ItemClickListener itemClickListener;

    private int selectedColor;
    private int normalColor;

    private static final String TAG = SearchResultsAdapter.class.getCanonicalName();

    /**
     * Read once in the constructor and used by ContactLoadTask as the reference identifier when it
     * formats a number before loading a profile.
     */
    private String currentUserId;

    private AvatarInitialLoader contactAvatarLoader = null;
    private GroupAvatarLoader groupAvatarLoader = null;

    /**
     * Only the fragment's Context is kept. The avatar loaders, colours and padding are all built
     * from it here, so the fragment must already be attached when the adapter is created.
     */
    public SearchResultsAdapter(Fragment context, ItemClickListener itemClickListener) {

        this.context = context.getContext();

        setItemClickListener(itemClickListener);

        contactAvatarLoader = new AvatarInitialLoader(this.context, R.drawable.default_contact_avatar_big);
        groupAvatarLoader = new GroupAvatarLoader(this.context, R.drawable.group_chat_default_avatar);
        currentUserId = ContactUtils.getUserIdentifier();

        loadColors(this.context);

        float padding = this.context.getResources().getDimension(R.dimen.searched_conv_item_start_end_padding);
        searchPadding = DimensionUtils.convertDimension(padding, this.context.getResources());
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Replaces the rows and the highlight query together. The conversations are then re-sorted and
     * every row is rebound, so a query change alone still needs this call to re-highlight.
     */
    public void setItems(List<Object> items, String query) {
        this.items = items;
        searchQuery = query;
        sortItems();
        notifyDataSetChanged();
    }

    public void sortItems() {
        // Conversations sort pinned first, then by higher pin order, then by newer last update
        // time. For example, pinned orders 3 and 1 put the 3 first, and unpinned times 200 and 100
        // put the 200 first. Only conversations are reordered, within the slots they already hold.
        List<Conversation> conversations = new ArrayList<>();
        // slots records where conversations sit. For example, [section, convA, contact, convB]
        // gives slots 1 and 3, and the two sorted conversations are written back into exactly
        // those indexes, leaving the section and the contact in place.
        List<Integer> slots = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof Conversation) {
                slots.add(i);
                conversations.add((Conversation) items.get(i));
            }
        }
        // Collections.sort is stable, so conversations the comparator rates equal keep their
        // earlier order. For example, two unpinned rows with the same last update time stay as
        // they were.
        Collections.sort(conversations, new Comparator<Object>() {

            @Override
            public int compare(Object lhs, Object rhs) {
                if (lhs instanceof Conversation && rhs instanceof Conversation) {
                    Conversation clhs = (Conversation) lhs;
                    Conversation crhs = (Conversation) rhs;

                    if (clhs.isPinned() && crhs.isPinned()) {
                        if (clhs.getPinOrder() > crhs.getPinOrder()) {
                            return -1;
                        } else if (clhs.getPinOrder() < crhs.getPinOrder()) {
                            return 1;
                        } else {
                            if (clhs.getLastUpdateTime() > crhs.getLastUpdateTime()) {
                                return -1;
                            } else if (clhs.getLastUpdateTime() < crhs.getLastUpdateTime()) {
                                return 1;
                            }
                        }
                    } else if (clhs.isPinned() || crhs.isPinned()) {
                        if (clhs.isPinned() && !crhs.isPinned()) {
                            return -1;
                        } else if (!clhs.isPinned() && crhs.isPinned()) {
                            return 1;
                        }
                    } else {
                        if (clhs.getLastUpdateTime() > crhs.getLastUpdateTime()) {
                            return -1;
                        } else if (clhs.getLastUpdateTime() < crhs.getLastUpdateTime()) {
                            return 1;
                        }
                    }
                }
                // Reached for equal pin order and equal time, and for any mixed pair. Returning 0
                // leaves such pairs in their incoming order.
                return 0;
            }
        });
        for (int i = 0; i < slots.size(); i++) {
            items.set(slots.get(i), conversations.get(i));
        }
    }

    /**
     * id must not be null, because equals is called on it. An id with no match still triggers the
     * full refresh.
     */
    public void removeConversation(String id) {
        // Only the first conversation with a matching jid (what ConversationScreen hands in) is
        // removed, followed by a full refresh.
        for (int i = 0; i < items.size(); i++) {
            Object o = items.get(i);
            if (o instanceof Conversation) {
                Conversation conversation = (Conversation) o;
                if (id.equals(conversation.getConversationJid())) {
                    items.remove(i);
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }

    public void updateConversation(Conversation c, boolean sorted) {
        // Matching compares the conversation ids as strings. A row whose id matches is replaced in
        // place by the new object, not merged with it.
        String id = String.valueOf(c.getConversationId());
        int index = -1;
        for (int i = 0; i < items.size(); i++) {
            Object o = items.get(i);
            if (o instanceof Conversation) {
                Conversation conversation = (Conversation) o;
                if (String.valueOf(conversation.getConversationId()).equals(id)) {
                    index = i;
                    items.set(i, c);
                    break;
                }
            }
        }
        // A conversation not in the list is added after the last chat row, and the re-sort moves
        // it to its place.
        if (index == -1) {
            // insertAt starts at 0, so with no chat section and no conversation the new row goes
            // to the top of the list.
            int insertAt = 0;
            for (int i = 0; i < items.size(); i++) {
                Object o = items.get(i);
                // The row is placed after the last conversation or chats-section row. For example,
                // [chatsSection, conv, conv, contactsSection] gives insertAt 3, just before the
                // contacts section. Every non-conversation row is cast to TypedObject here.
                if (o instanceof Conversation || ((TypedObject) o).getType().getValue() == TYPE_SECTION_CHATS) {
                    insertAt = i + 1;
                }
            }
            items.add(insertAt, c);
        }
        // The sorted parameter is not read. The list is always re-sorted and fully refreshed.
        sortItems();
        notifyDataSetChanged();
    }

    /**
     * Needs setSelectionManager to have been called first. For each selected id, every
     * conversation row with that id is rebound, so each selected id costs one full pass over the
     * list.
     */
    public void refreshSelectedItems() {
        List<String> allObject = selectionManager.getSelectedIds();
        for (String id : allObject) {
            for (int i = 0; i < items.size(); i++) {
                Object o = items.get(i);
                if (!(o instanceof Conversation)) {
                    continue;
                }
                Conversation item = (Conversation) o;
                if (item != null && String.valueOf(item.getConversationId()).equals(id)) {
                    notifyItemChanged(i);
                }
            }
        }
    }

    public void notifyDataChanged() {
        notifyDataSetChanged();
    }

    public int getItemSize() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * Returns the live list, so a caller's change to it shows only after notifyDataChanged or
     * another refresh.
     */
    public List<Object> getItems() {
        return items;
    }

    /**
     * The view type is whatever value the row's TypedObject type carries, which keeps the switch
     * cases below in step with the model's type values.
     */
    @Override
    public int getItemViewType(int position) {
        TypedObject typedObject = (TypedObject) items.get(position);
        return typedObject.getType().getValue();
    }

    /**
     * Chat, contact and message section rows share one section layout and holder. Only the title
     * set in onBindViewHolder tells them apart. A view type not matched below leaves ret as null.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder ret = null;
        switch (viewType) {

            case TYPE_SECTION_CHATS:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.section_list_tiem, parent, false);
                ret = new SectionViewHolder(view);
                break;
            case TYPE_CONVERSATION:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.searched_conversation_history_item, parent, false);
                ret = new ConversationViewHolder(view);
                break;

            case TYPE_SECTION_CONTACTS:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.section_list_tiem, parent, false);
                ret = new SectionViewHolder(view);
                break;
            case TYPE_CONTACT:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.searched_contact_list_item, parent, false);
                ret = new ContactViewHolder(view);
                break;

            case TYPE_SECTION_MESSAGES:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.section_list_tiem, parent, false);
                ret = new SectionViewHolder(view);
                break;
            case TYPE_MESSAGE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.searched_message_item, parent, false);
                ret = new MessageViewHolder(view);
                break;

            case TYPE_HEADER:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_tab_list_header, parent, false);
                ret = new HeaderViewHolder(view);
                break;

        }
        return ret;
    }

    /**
     * Every bind sets a new click listener, and conversation rows also get long-click and touch
     * listeners when a selection manager exists. This keeps recycled views from acting on the row
     * they last showed.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The row object is read through the holder's adapter position, while the click callback
        // and the bind helpers are given the position argument.
        final int position1 = holder.getAdapterPosition();

        final Object object = items.get(position1);
        final int viewType = holder.getItemViewType();

        // In selection mode a tap toggles a conversation's selection and goes no further. Outside
        // it, the tap goes to itemClickListener with the position this row was bound at.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                long t = System.currentTimeMillis();
                Logger.debug(TAG, "pf -> onBindViewHolder 1 " + t);

                if (selectionManager != null) {
                    if (selectionManager.isSelectionMode()) {
                        // A fresh ConversationViewHolder is built on the clicked view just to
                        // reach its selected icon. Taps on any other row type in selection mode
                        // are swallowed by the return below.
                        if (viewType == TYPE_CONVERSATION) {
                            final ConversationViewHolder chatItemViewHolder = new ConversationViewHolder(view);
                            String key = String.valueOf(((Conversation) object).getConversationId());
                            boolean selected = selectionManager.toggleSelection(key);
                            view.setBackgroundColor(selected ? selectedColor : normalColor);
                            if (selected) {
                                chatItemViewHolder.selectedIcon.setVisibility(View.VISIBLE);
                            } else {
                                chatItemViewHolder.selectedIcon.setVisibility(View.GONE);
                            }
                        }
                        return;
                    }
                }

                itemClickListener.onItemClick(view, position);
                Logger.info("Tomo", "click");
            }
        });
        switch (viewType) {

            case TYPE_SECTION_CHATS:
                ((SectionViewHolder) holder).titleText.setText(context.getString(R.string.chat_contacts));
                break;

            case TYPE_CONVERSATION:
                // chatItemViewHolder wraps the same itemView as holder and is used only for the
                // selected icon, both now and inside the listeners below.
                final ConversationViewHolder chatItemViewHolder = new ConversationViewHolder(holder.itemView);
                final Conversation conversation = ((Conversation) object);
                // Without a selection manager, conversation rows get no selection colouring, long
                // click or touch handling.
                if (selectionManager != null) {
                    if (selectionManager.isSelected(String.valueOf(conversation.getConversationId()))) {
                        holder.itemView.setBackgroundColor(selectedColor);
                        chatItemViewHolder.selectedIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.itemView.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover);
                        chatItemViewHolder.selectedIcon.setVisibility(View.GONE);
                    }
                    // A long click starts or ends selection of this conversation even outside
                    // selection mode. It returns true, so the tap listener does not also fire for
                    // the same press.
                    holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            String key = String.valueOf(((Conversation) object).getConversationId());
                            // selectionActive keeps the state from the most recent long-click
                            // toggle, not from whether any row is still selected.
                            selectionActive = selectionManager.toggleSelection(key);
                            view.setBackgroundColor(selectionActive ? selectedColor : normalColor);
                            if (selectionActive) {
                                chatItemViewHolder.selectedIcon.setVisibility(View.VISIBLE);
                            } else {
                                chatItemViewHolder.selectedIcon.setVisibility(View.GONE);
                            }

                            return true;
                        }
                    });
                    // On the first touch of a conversation that has its own background, the chat
                    // background is loaded ahead of the tap. Conversations with no path, an empty
                    // path or the default path skip this.
                    holder.itemView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                if (!(conversation.getBackgroundPath() == null || conversation.getBackgroundPath().length() <= 0)) {
                                    if (!conversation.getBackgroundPath().equals(ZangiMainApplication.getDefaultBackgroundPath())) {
                                        ZangiMainApplication.loadChatBackground(conversation, null);
                                    }
                                }
                            }
                            // Returning false leaves the touch unconsumed, so the click and
                            // long-click listeners still receive it.
                            return false;
                        }
                    });
                }

                bindConversation((ConversationViewHolder) holder, position, conversation);

                break;

            case TYPE_SECTION_CONTACTS:
                ((SectionViewHolder) holder).titleText.setText(context.getString(R.string.other_contacts));
                break;

            case TYPE_CONTACT:
                bindContact((ZangiContact) object, (ContactViewHolder) holder, position);
                break;

            case TYPE_SECTION_MESSAGES:
                ((SectionViewHolder) holder).titleText.setText(context.getString(R.string.messages));
                break;

            case TYPE_MESSAGE:
                ZangiMessage message = (ZangiMessage) object;
                bindMessage((MessageViewHolder) holder, position, message);
                break;

            // The header row's two listeners come from the HeaderItem. Each wrapper first swaps
            // the button highlight and then runs that listener, so the buttons already show the
            // new choice when the callback runs.
            case TYPE_HEADER:
                final HeaderItem headerItem = (HeaderItem) object;
                final View.OnClickListener firstListener = headerItem.getFirstClickListener();
                final View.OnClickListener secondListener = headerItem.getSecondClickListener();
                final HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
                headerHolder.getFirstButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateHeaderButtons(headerHolder, true);
                        firstListener.onClick(v);
                    }
                });

                headerHolder.getSecondButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateHeaderButtons(headerHolder, false);
                        secondListener.onClick(v);
                    }
                });
                break;
        }
    }

    /**
     * Found messages show their time and a text preview. An empty draft is passed, so
     * setMessageBody uses only the message itself. The sender name is then resolved from the chat
     * id.
     */
    private void bindMessage(MessageViewHolder holder, int position, ZangiMessage message) {
        holder.dateText.setText(TimeFormatter.formatTime(message.getTime(), context));
        setMessageBody(holder, message, message.getMsgTypeOrdinal(), "");
        // A chat number equal to the fixed system name, compared without case, is shown as is. A
        // number starting with gid is looked up as a group. Anything else is treated as a person.
        String key = ContactUtils.getNumberFromJid(message.getChat());
        if (key.equalsIgnoreCase("zangi")) {
            holder.nameText.setText(key);
        } else {
            // For a group with no cached conversation or no group object, nameText is not set
            // here.
            if (key.startsWith("gid")) {
                Conversation iConversation = ZangiEngine.getInstance2().getMessagingService().getGroupConversation(key);
                if (iConversation != null && iConversation.getGroup() != null) {
                    holder.nameText.setText(iConversation.getGroup().getName());
                }
            } else {
                ZangiContact iContact = ZangiEngine.getInstance2().getContactService().getCachedContact(key);
                if (iContact != null) {
                    holder.nameText.setText(iContact.getName());

                } else {
                    // With no cached contact, a name from the cached profile, or one made from the
                    // number, is shown at once. ContactLoadTask then looks the number up in the
                    // background and replaces the name if this holder still sits at the same
                    // position.
                    Profile profile = ZangiEngine.getInstance2().getProfileService().getCachedProfile(key);
                    String name = ProfileNameUtils.getDisplayName(profile, key);
                    holder.nameText.setText(name);
                    new ContactLoadTask(key, holder, position).executeOnExecutor(ZangiApplication.getTaskExecutor(), new Integer[]{position});
                }
            }
        }

    }

    /**
     * Fills a conversation row: preview and status from the last message or the draft, then name
     * and avatar by chat kind, followed by unread count, mute, pin and group markers.
     */
    private void bindConversation(ConversationViewHolder holder, int position, Conversation conversation) {

        ZangiMessage message = conversation.getLastMessage();
        // A last message without an id stands in for no message. The messaging service is asked
        // for the chat's latest message, which is used only if one exists. Otherwise the
        // placeholder stays, and setMessageBody handles it.
        if (message.getMsgId() == null) {
            if (ZangiEngine.getInstance2().getMessagingService().getLastMessage(conversation.getConversationJid()) != null) {
                message = ZangiEngine.getInstance2().getMessagingService().getLastMessage(conversation.getConversationJid());
            }
        }
        int msgType = message.getMsgTypeOrdinal();

        // A draft shows only when the last message has been read. Forcing type 0, the text case,
        // makes setMessageBody print the draft in place of an image, file or other label. For
        // example, a read image message plus draft "hi" previews "hi".
        if (!TextUtils.isEmpty(conversation.getDraft()) && !message.isUnread()) {
            msgType = 0;
        }

        setMessageBody(holder, message, msgType, conversation.getDraft());
        setStatusIndicator(holder, message, conversation.getDraft());

        String name;

        // Name and avatar come from the first match. A system chat uses its jid and the app icon,
        // then a cached contact is tried, then a group, then the self chat, and last a profile
        // plus background lookup.
        if (!conversation.isSystemChat()) {
            String number = conversation.getConversationJid();
            ZangiContact contact = ZangiEngine.getInstance2().getContactService().getCachedContact(number);

            if (contact != null) {
                name = contact.getName();
                contactAvatarLoader.loadContactAvatar(contact, holder.avatarImage, R.drawable.default_contact_avatar_big);
                // The cached contact is stored on the conversation, so later users of this
                // Conversation object see the resolved contact.
                conversation.setContact(contact);
            } else {
                if (conversation.isGroup()) {
                    name = conversation.getName();
                    groupAvatarLoader.loadGroupAvatar(conversation.getGroup().getGroupUid(), holder.avatarImage, R.drawable.group_chat_default_avatar);
                } else if (conversation.isSelfChat()) {
                    // The self-chat row shows no send-status icon, so any left by a recycled row
                    // is removed first.
                    holder.statusText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    Profile profile = ZangiEngine.getInstance2().getProfileService().getMyProfile();
                    // When no own profile is loaded, the method returns here and none of the steps
                    // below run, including name, unread, mute, pin and group markers.
                    if (profile == null) {
                        return;
                    }

                    // The avatar file path is built from the profile storage root and the own
                    // number, and is used only if hasAvatar confirms the file exists.
                    String path = StoragePaths.PROFILES_PATH + profile.getNumber() + "/avatar.png";

                    String myName = ProfileNameUtils.getDisplayName(profile, profile.getNumber());
                    // If the conversation's name equals the normalized own display name, the row
                    // reads just the localized "you". Otherwise the display name gets the
                    // bracketed "you" string appended, for example a name followed by a space and
                    // that bracket text.
                    if (conversation.getName().equals(ContactUtils.normalize(myName))) {
                        myName = context.getString(R.string.you);
                    } else {
                        myName = myName.concat(" " + context.getString(R.string.bracket_you));
                    }
                    name = myName;
                    // A profile with no image value gets the default avatar. With an image value,
                    // a stored file is shown. Otherwise a download is started only for profile
                    // states 1, 2 or 5, and no avatar is set on this bind.
                    if (profile.getImg() != null && !profile.getImg().isEmpty()) {
                        if (ZangiEngine.getInstance2().getProfileService().hasAvatar(profile.getNumber(), true)) {
                            Uri avatarUri = Uri.parse(path);
                            contactAvatarLoader.loadAvatarFromUri(avatarUri, holder.avatarImage, R.drawable.default_contact_avatar_big);
                        } else if (profile.getState() == 1
                                || profile.getState() == 5
                                || profile.getState() == 2) {
                            ZangiEngine.getInstance2().getProfileService().downloadAvatar(profile, profile.getNumber(), "avatar");
                        }
                    } else {
                        holder.avatarImage.setImageResource(R.drawable.default_contact_avatar_big);
                    }


                } else {
                    // An unknown one-to-one chat first shows the cached profile's name, or one
                    // made from the number. The background task may later replace it, while the
                    // avatar is loaded by number.
                    Profile profile = ZangiEngine.getInstance2().getProfileService().getCachedProfile(number);
                    name = ProfileNameUtils.getDisplayName(profile, number);
                    new ContactLoadTask(number, holder, position).executeOnExecutor(ZangiApplication.getTaskExecutor(), new Integer[]{position});
                    contactAvatarLoader.loadAvatarByNumber(number, holder.avatarImage, R.drawable.default_contact_avatar_big);
                }
            }
        } else {
            // System chats clear the avatar background and decode the app icon from resources on
            // every bind.
            name = conversation.getConversationJid();
            holder.avatarImage.setBackgroundResource(0);
            Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.zangi_icon);
            holder.avatarImage.setImageBitmap(icon);
        }

        // The resolved name is highlighted against searchQuery, so matched letters show in names
        // reached through any of the branches above.
        DimensionUtils.setHighlightedText(holder.nameText, name, searchQuery, TextView.BufferType.SPANNABLE);

        // A positive unread count hides the send-status icon and shows the count. Zero or less
        // hides the count.
        if (conversation.getUnreadCount() > 0) {
            String unreadCount = Integer.toString(conversation.getUnreadCount());
            holder.statusText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            holder.statusText.setCompoundDrawablePadding(0);
            holder.unreadCountText.setText(unreadCount);
            holder.unreadCountText.setVisibility(View.VISIBLE);
        } else {
            holder.unreadCountText.setVisibility(View.GONE);
        }

        // Mute state comes from the network service's chat settings for this conversation and is
        // looked up on every bind.
        if (ZangiEngine.getInstance2().getNetworkService().getChatSettings(conversation).isMuted()) {
            holder.muteIcon.setVisibility(View.VISIBLE);
        } else {
            holder.muteIcon.setVisibility(View.GONE);
        }

        // Pinned rows get the selected-item background and a white divider, which sets them apart
        // from the default ripple and divider colour.
        if (conversation.isPinned()) {
            holder.containerLayout.setBackgroundResource(R.color.selected_item_bg_in_chat_screen);
            holder.dividerView.setBackgroundResource(R.color.color_white);
        } else {
            holder.containerLayout.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover);
            holder.dividerView.setBackgroundResource(R.color.divider_color);
        }

        if (conversation.isGroup()) {
            holder.groupIcon.setVisibility(View.VISIBLE);
        } else {
            holder.groupIcon.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * query is draft text from bindConversation and empty from bindMessage, while searchQuery
     * still drives highlighting. msgType may differ from the message's own ordinal when a draft
     * forces the text case.
     */
    private void setMessageBody(final MessageViewHolder holder, ZangiMessage message, int msgType, String query) {
        // A message without an id has no time to show. Its preview is the draft if one exists,
        // then an info text for the listed info types, and otherwise empty.
        if (message.getMsgId() == null) {
            holder.dateText.setText("");
            // Draft text goes through smiley replacement into HTML. It is parsed with the image
            // getter for smiley images, has links added, and is then highlighted.
            if (!TextUtils.isEmpty(query)) {
                StringBuilder buf = new StringBuilder();
                String msg = query;
                SmileyParser.replaceSmileysInto(msg, buf);
                Spanned spanned = Html.fromHtml(buf.toString(), new HtmlImageGetter(context.getResources(), false), null);
                ViewUtils.addLinks(buf, spanned);
                DimensionUtils.setHighlightedText(holder.messageText, spanned, searchQuery, TextView.BufferType.SPANNABLE);
            } else {
                // Types 8, 9, 11, 12, 13 and 24 are passed to MessageTextUtils to build their
                // text. Every other type blanks the preview.
                switch (msgType) {
                    case 8:
                    case 9:
                    case 11:
                    case 12:
                    case 13:
                    case 24:
                        MessageTextUtils.setInfoMessageText(context, holder.messageText, message);
                        break;
                    default:
                        holder.messageText.setText("");
                }
            }
        } else {
            // Real messages always show their formatted time. The preview text is then chosen by
            // type, with fixed labels for media and rendered text for type 0.
            holder.dateText.setText(TimeFormatter.formatTime(message.getTime(), context));
            switch (msgType) {

                case 1:
                case 19:
                    holder.messageText.setText(R.string.image_message);
                    break;

                case 5:
                    holder.messageText.setText(R.string.sticker_message);
                    break;

                // Type 0 is the only case where the draft can replace the message text.
                case 0:
                    String text = "";

                    // An incoming message that is not yet seen always shows its own text, even
                    // when a draft exists. Once seen, or for outgoing messages, a non-empty draft
                    // wins.
                    if (message.isIncoming()) {
                        if (message.isSeen() || message.isSeenDelivered()) {
                            text = !TextUtils.isEmpty(query) ? query : message.getMsg();
                        } else {
                            text = message.getMsg();
                        }
                    } else {
                        text = !TextUtils.isEmpty(query) ? query : message.getMsg();
                    }

                    // A null text, such as a message with no body and no draft, leaves messageText
                    // as it was.
                    if (text != null) {

                        String clear = SmileyParser.replaceSmileys(text);
                        StringBuilder buf = new StringBuilder();
                        SmileyParser.replaceSmileysInto(clear, buf);
                        Spanned spanned = Html.fromHtml(buf.toString(), new HtmlImageGetter(context.getResources(), false), null);
                        ViewUtils.addLinks(buf, spanned);
                        DimensionUtils.setHighlightedText(holder.messageText, spanned, searchQuery, TextView.BufferType.SPANNABLE);
                    }
                    break;

                case 8:
                case 9:
                case 11:
                case 12:
                case 13:
                case 24:
                    MessageTextUtils.setInfoMessageText(context, holder.messageText, message);
                    break;

                case 3:
                    holder.messageText.setText(R.string.location_message);
                    break;

                case 4:
                    holder.messageText.setText(R.string.voice_message);
                    break;

                case 2:
                case 20:
                    holder.messageText.setText(R.string.video_message);
                    break;

                // Type 6 reads the file's type. Audio files get the audio label and any other
                // extension type gets the generic file label. Without file info the text is not
                // changed.
                case 6:
                    ZangiFileInfo fileInfo = message.getZangiFileInfo();
                    if (fileInfo != null) {
                        FileExtensionType fileType = FileUtils.getExtensionType(fileInfo.getFileType());
                        switch (fileType) {
                            case AUDIO:
                                holder.messageText.setText(R.string.audio_message);
                                break;
                            default:
                                holder.messageText.setText(R.string.file_message);
                                break;
                        }
                    }
                    break;

                // Unlisted types show the raw message text without smiley, HTML or highlight
                // processing, or an empty string when the text is null.
                default:
                    if (message != null) {
                        String msg = message.getMsg();
                        if (msg != null) {
                            holder.messageText.setText(msg);
                            break;
                        }
                    }

                    holder.messageText.setText("");
            }
        }
    }

    /**
     * query is the draft. A null message leaves the status and draft views untouched.
     */
    private void setStatusIndicator(ConversationViewHolder holder, ZangiMessage message, String query) {
        int seenDrawableId = 0;
        if (message != null) {
            // Incoming messages never show a send-status icon. The draft icon shows only when a
            // draft exists and the message has been seen, which matches when setMessageBody shows
            // that draft.
            if (message.isIncoming()) {
                holder.statusText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                holder.statusText.setCompoundDrawablePadding(0);
                if (TextUtils.isEmpty(query)) {
                    holder.draftIcon.setVisibility(View.GONE);
                } else {
                    if (message.isSeen() || message.isSeenDelivered()) {
                        holder.draftIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.draftIcon.setVisibility(View.GONE);
                    }
                }
            } else {
                // Outgoing messages show their status icon unless a draft exists. In that case the
                // draft icon replaces it and the icon id is set back to 0.
                seenDrawableId = getStatusIconRes(message);
                if (TextUtils.isEmpty(query)) {
                    holder.draftIcon.setVisibility(View.GONE);
                } else {
                    holder.draftIcon.setVisibility(View.VISIBLE);
                    seenDrawableId = 0;
                }
                holder.statusText.setCompoundDrawablesWithIntrinsicBounds(seenDrawableId, 0, 0, 0);
                holder.statusText.setCompoundDrawablePadding(10);
            }
        }
    }

    /**
     * Maps the send status to an icon. A status below 1 shows trying, 1 or 2 shows sent, 3 shows
     * delivered, and any value above 3 has no icon. A seen flag overrides all of these, so status
     * 3 with seen set returns the seen icon.
     */
    private int getStatusIconRes(ZangiMessage message) {
        int seenDrawableId = 0;
        if (message.getMsgStatus() < 1) {
            seenDrawableId = R.drawable.status_trying_big;
        } else if (message.getMsgStatus() == 2 || message.getMsgStatus() == 1) {
            seenDrawableId = R.drawable.status_sent_big;
        } else if (message.getMsgStatus() == 3) {
            seenDrawableId = R.drawable.status_delivered_big;
        }
        if (message.isSeen()) {
            seenDrawableId = R.drawable.status_seen_big;
        }
        return seenDrawableId;
    }

    /**
     * Loads a contact, or failing that a profile, off the main thread for one number, and writes
     * the name back only if the holder still shows the same position. It stores its result in its
     * own fields, not in the returned value.
     */
    private class ContactLoadTask extends AsyncTask<Object, Void, Object> {
        private final String contactId;
        private final MessageViewHolder holder;
        private final int position;

        private ZangiContact contact = null;
        private Profile profile = null;

        public ContactLoadTask(String contactId, MessageViewHolder holder, int position) {
            this.contactId = contactId;
            this.holder = holder;
            this.position = position;
        }

        @Override
        protected Object doInBackground(Object... params) {
            return loadContact((Integer[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverResult((Integer) result);
        }

        /**
         * params[0] must be the row position. The executeOnExecutor calls pass it as a one-element
         * Integer array.
         */
        protected Integer loadContact(Integer... params) {
            try {
                // The contact is searched under the normalized number but cached under the raw
                // number. The raw form is the key that later getCachedContact calls in this
                // adapter use.
                String nContactId = ContactUtils.normalize(contactId);
                ZangiContact zangiContact = ZangiEngine.getInstance2().getContactService().findContact(nContactId);
                if (zangiContact != null) {
                    contact = zangiContact;
                    ZangiEngine.getInstance2().getContactService().cacheContact(contactId, zangiContact);
                } else {
                    // With no contact, the number is formatted against the current user's
                    // identifier before the profile load, and the result is cached under the raw
                    // number, even when it is null.
                    String userId = ContactUtils.formatNumber(contactId, currentUserId, true);
                    profile = ZangiEngine.getInstance2().getProfileService().loadProfile(userId);
                    ZangiEngine.getInstance2().getProfileService().cacheProfile(contactId, profile);
                }
            } catch (Exception ex) {
                // Any lookup failure is only logged. The position is still returned, so
                // deliverResult runs with null contact and profile and shows a name made from the
                // number alone.
                Logger.debug(TAG, ex.getMessage());
            }

            return params[0];
        }

        protected void deliverResult(Integer position) {
            updateContactName(position, contact, profile, holder, contactId);
        }
    }

    /**
     * Called from ContactLoadTask after its background work. The holder may have been recycled for
     * another row by then, so its current layout position is compared with the position recorded
     * when the task started.
     */
    public void updateContactName(int position, ZangiContact contact, Profile profile, final MessageViewHolder holder, String contactId) {
        try {
            // For example, a task started for row 4 whose holder now shows row 9 does nothing,
            // which keeps a late result from renaming the wrong row.
            if (holder.itemView != null && holder.getLayoutPosition() == position) {
                // A found contact's name wins. Otherwise the profile's display name is used, with
                // contactId as the fallback.
                String name = contact != null ? contact.getName() : ProfileNameUtils.getDisplayName(profile, contactId);
                DimensionUtils.setHighlightedText(holder.nameText, name, searchQuery, TextView.BufferType.SPANNABLE);
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
        }
    }

    /**
     * A contact without an ext id gets no avatar load on this bind. The name is passed through
     * formatName before highlighting.
     */
    private void bindContact(ZangiContact contact, ContactViewHolder holder, int position) {
        if (contact.getExtId() != null) {
            contactAvatarLoader.loadContactAvatar(contact, holder.avatarImage, R.drawable.default_contact_avatar_big);
        }

        if (contact.isZangi()) {
            holder.zangiIcon.setVisibility(View.VISIBLE);
        } else {
            holder.zangiIcon.setVisibility(View.GONE);
        }

        String text = contact.getName();
        text = DimensionUtils.formatName(text);

        DimensionUtils.setHighlightedText(holder.nameText, text, searchQuery, TextView.BufferType.SPANNABLE);
    }

    /**
     * true gives the first button the enabled background and white text and dims the second. false
     * does the opposite, so exactly one of the two buttons looks active after each click.
     */
    public void updateHeaderButtons(HeaderViewHolder holder, boolean isOnClick) {
        if (isOnClick) {
            holder.getFirstButton().setTextColor(context.getResources().getColor(R.color.color_white));
            holder.getSecondButton().setTextColor(context.getResources().getColor(R.color.app_gray_2));
            holder.getSecondButton().setBackgroundResource(R.drawable.rounded_corners_disabled);
            holder.getFirstButton().setBackgroundResource(R.drawable.rounded_corners_enabled);
        } else {
            holder.getFirstButton().setTextColor(context.getResources().getColor(R.color.app_gray_2));
            holder.getSecondButton().setTextColor(context.getResources().getColor(R.color.color_white));
            holder.getSecondButton().setBackgroundResource(R.drawable.rounded_corners_enabled);
            holder.getFirstButton().setBackgroundResource(R.drawable.rounded_corners_disabled);
        }
    }

    //****************************************************Selection Manager********************************************************************************************************//
    private MenuListener selectionManager;
    /**
     * Set from the most recent long-click toggle in onBindViewHolder.
     */
    boolean selectionActive = false;

    /**
     * A null argument is ignored, so once a manager is set this method cannot clear it.
     */
    public void setSelectionManager(MenuListener selectionManager) {
        if (selectionManager != null) {
            this.selectionManager = selectionManager;
        }
    }

    private void loadColors(final Context mContext) {
        // From API 23 colours are resolved through the context's theme. Older versions use the
        // single-argument getColor, which takes no theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            selectedColor = mContext.getResources().getColor(R.color.selected_item_bg_in_chat_screen, mContext.getTheme());
            normalColor = mContext.getResources().getColor(R.color.color_white, mContext.getTheme());
        } else {
            selectedColor = mContext.getResources().getColor(R.color.selected_item_bg_in_chat_screen);
            normalColor = mContext.getResources().getColor(R.color.color_white);
        }
    }

}
