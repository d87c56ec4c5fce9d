/*
 * Binds one row of a list of per-conversation sizes, showing a spinner until a ConversationSize is
 * supplied and then the formatted total, a display name and an avatar. bind switches between the
 * loading and loaded states and hands naming to fillCacheItem, which picks a path for contact,
 * group, personal, profile-based or system conversations. Names that need a profile fetch are
 * resolved on the main executor by ConversationNameLoader. It writes back on the UI thread only
 * while the TextView's tag still holds the same number, so a recycled row keeps its newer name.
 */
package com.zalrebex.zangj.adapter

import android.content.Context
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.zalrebex.zangj.ZangiEngine2 as Engine
import com.zalrebex.zangj.R
import com.zalrebex.zangj.ZangiApplication
import com.zalrebex.zangj.ZangiEngine
import com.zalrebex.zangj.core.contacts.ContactUtils
import com.zalrebex.zangj.core.manager.impl.ProfileNameUtils
import com.zalrebex.zangj.core.manager.impl.StoragePaths
import com.zalrebex.zangj.core.model.contact.Profile
import com.zalrebex.zangj.core.model.contact.ZangiContact
import com.zalrebex.zangj.core.model.sms.Conversation
import com.zalrebex.zangj.core.model.sms.info.ConversationSize
import com.zalrebex.zangj.screens.avatar.AvatarInitialLoader
import com.zalrebex.zangj.screens.avatar.GroupAvatarLoader
import org.jetbrains.anko.runOnUiThread

class CacheViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * The non-null assertions make construction throw if the inflated layout lacks any of these
     * ids.
     */
    val avatar = itemView.findViewById<ImageView>(R.id.cache_avatar)!!
    val name = itemView.findViewById<TextView>(R.id.cache_name)!!
    val size = itemView.findViewById<TextView>(R.id.cache_size)!!
    val progress = itemView.findViewById<ProgressBar>(R.id.cache_progress_adapter)!!

    /**
     * A null size only swaps the size text for the spinner; avatar and name are left as they were,
     * so a recycled row keeps its previous content until a size arrives.
     */
    fun bind(_context : Context, _conversationSize: ConversationSize?, _avatarInitialLoader: AvatarInitialLoader, _groupAvatarInitialLoader: GroupAvatarLoader){
        if (_conversationSize == null) {
            size.visibility = View.GONE
            progress.visibility = View.VISIBLE
        } else {
            size.visibility = View.VISIBLE
            progress.visibility = View.GONE
            val conversation = ZangiEngine.getInstance().accountService.getConversation(_conversationSize.jid)
            // This number-based avatar is a first pass; fillCacheItem may replace it with a
            // contact, group, profile or system image.
            _avatarInitialLoader.loadNumberAvatar(conversation.getNumber(), avatar, R.drawable.chat_default_avatar)
            size.text = ContactUtils.formatSize(_conversationSize.total)
            fillCacheItem(_context, conversation, avatar, name, _avatarInitialLoader, _groupAvatarInitialLoader)
        }
    }

    /**
     * Exactly one branch picks fullName, which the last statement writes into the name view.
     */
    fun fillCacheItem(_context: Context, _zangiConversation: com.zalrebex.zangj.core.model.sms.Conversation, _avatar: ImageView, _name: TextView,  _avatarInitialLoader: AvatarInitialLoader, _groupAvatarInitialLoader: GroupAvatarLoader) {
        var fullName: String?
        val number: String
        var zangiContact: ZangiContact?
        _name.tag = _zangiConversation.getNumber()
        // System conversations skip every lookup and use the app icon as the avatar background.
        if (!_zangiConversation.isSystemConversation()) {
            // A saved contact wins over every other source, including the group and personal
            // checks below.
            zangiContact = Engine.getInstance().messageService.findContact(_zangiConversation.getNumber())
            if (zangiContact != null) {
                fullName = zangiContact.name
                _avatarInitialLoader.loadContactAvatar(zangiContact, _avatar, R.drawable.chat_default_avatar)
                _zangiConversation.setContact(zangiContact)
            } else if (_zangiConversation.isGroup()) {
                fullName = _zangiConversation.getDisplayName()
                _groupAvatarInitialLoader.loadGroupAvatar(_zangiConversation.getGroup().getUid(), _avatar, R.drawable.group_chat_default_avatar)
            } else if (_zangiConversation.isPersonal()) {
                // Builds a self-label from the user's own profile.
                fullName = fillPersonalType(_context, _avatar, _zangiConversation, _avatarInitialLoader)
            } else {
                // Without a cached profile a background load is queued. With one, the view briefly
                // shows first and last name, for example "Ann" and "Lee" give "Ann Lee", and only
                // "Ann" gives "Ann " with a trailing space.
                val userData = Engine.getInstance().profileService.getCachedProfile(_zangiConversation.getNumber())
                number = ProfileNameUtils.getProfileName(userData, _zangiConversation.getNumber())
                if (userData == null) {
                    // The null profile is passed through; the loader looks up a contact or fetches
                    // the profile itself.
                    ZangiApplication.getMainExecutorService().submit(ConversationNameLoader(_zangiConversation, userData, _context, _name))
                } else {
                    fullName = _zangiConversation.getNumber()
                    if (userData.firstName != null) {
                        fullName = userData.firstName + " "
                    }
                    if (userData.lastName != null) {
                        fullName += userData.lastName
                    }
                    _name.text = fullName
                }
                // In this branch the text finally shown is the name ProfileNameUtils derived from
                // the cached profile and the number.
                fullName = number
                _avatarInitialLoader.loadNumberAvatar(_zangiConversation.getNumber(), _avatar, R.drawable.chat_default_avatar)
            }
        } else {
            fullName = _zangiConversation.getNumber()
            _avatar.setBackgroundResource(R.drawable.zangi_icon)
        }
        _name.text = fullName
    }

    fun fillPersonalType(_context: Context, _avatar: ImageView, _zangiConversation: Conversation, _avatarInitialLoader: AvatarInitialLoader): String {
        val profile = Engine.getInstance().profileService.getMyProfile()
        var fullName: String
        if (profile == null) {
            fullName = _context.resources.getString(R.string.you)
            return fullName
        }
        // The path is PROFILE_DIR, then the profile number, then "/avatar.png", and is read only
        // when hasAvatar reports a local file.
        val filePath = StoragePaths.PROFILE_DIR + profile.number + "/avatar.png"
        val number: String = ProfileNameUtils.getProfileName(profile, profile.number)
        // If the conversation's display name equals the normalized profile name, the row shows the
        // plain "you" string. Otherwise it shows the name followed by the bracketed "you" string.
        if (_zangiConversation.getDisplayName() == ContactUtils.normalize(number)) {
            fullName = _context.getString(R.string.you)
        } else {
            fullName = number + " " + _context.getString(R.string.bracket_you)
        }
        // A profile with no image gets the default avatar and never triggers a download.
        if (profile.img == null || profile.img!!.isEmpty()) {
            _avatar.setImageResource(R.drawable.default_contact_avatar)
            return fullName
        }

        if (Engine.getInstance().profileService.hasAvatar(profile.number, true)) {
            _avatarInitialLoader.loadUriAvatar(Uri.parse(filePath), _avatar, R.drawable.default_contact_avatar);
        } else if (profile.state == 1 || profile.state == 5 || profile.state == 2) {
            Engine.getInstance().profileService.downloadAvatar(profile, profile.number, "avatar")
        }
        return fullName
    }

    /**
     * Runs off the UI thread because it may load a profile, then posts the result back to the UI
     * thread.
     */
    class ConversationNameLoader : Runnable {

        private val conversation: Conversation
        private val profile: Profile?
        private val context: Context
        private val view: TextView

        constructor(conversation: Conversation, profile: Profile?, context: Context, view: TextView) {
            this.conversation = conversation
            this.profile = profile
            this.context = context
            this.view = view
        }

        override fun run() {
            // The raw number is the fallback when neither a contact nor a profile yields a name.
            var name = conversation.getNumber()
            kotlin.run {
                val number = ContactUtils.normalize(conversation.getNumber())
                val zangiContact = Engine.getInstance().messageService.findContactByNumber(number)
                if (zangiContact == null) {
                    // The E.164 form, built with the device's country code, is the key for both
                    // loading and caching the profile.
                    val countryCode = ContactUtils.toE164(conversation.getNumber(), ContactUtils.getCountryCode(), true)
                    val userData = Engine.getInstance().profileService.loadProfile(countryCode)
                    if (userData != null) {
                        Engine.getInstance().profileService.cacheProfile(countryCode, userData)
                        if (userData.firstName != null && !userData.firstName!!.isEmpty()) {
                            name = userData.firstName + " "
                        }
                        if (userData.lastName != null && !userData.lastName!!.isEmpty()) {
                            name += userData.lastName
                        }
                    }
                } else {
                    name = zangiContact.name
                }
                // The tag was set to the number during binding, so a mismatch means the view now
                // shows another conversation and the result is dropped.
                context.runOnUiThread { if (view.tag == conversation.getNumber()) view.text = name }
            }
        }
    }
}
