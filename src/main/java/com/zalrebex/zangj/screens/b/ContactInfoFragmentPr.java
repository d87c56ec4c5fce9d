/*
 * Loads contact data for the contact-info screen off the main thread, then asks the view to
 * redraw. Creating the presenter, and each later setUpdateAvatar call, starts a new
 * GetContactAsync. That task reads the current contact and recent conversation from
 * ContactsManager, re-reads the contact by ext id when needed, or else looks up a profile by the
 * conversation's display number. It stores the contact back and calls updateView on the main
 * thread. If no profile is found for the number, a ProfileTask is started with the presenter's
 * callback, which redraws the view with the avatar refreshed.
 */
package com.zalrebex.zangj.screens.b;

import android.os.AsyncTask;

import com.zalrebex.zangj.ContactsManager;
import com.zalrebex.zangj.ZangiEngine2;
import com.zalrebex.zangj.core.model.contact.Profile;
import com.zalrebex.zangj.core.model.contact.ZangiContact;
import com.zalrebex.zangj.core.model.recent.RecentConversation;
import com.zalrebex.zangj.core.services.ProfileUpdatedListener;
import com.zalrebex.zangj.core.manager.impl.ProfileNameUtils;
import com.zalrebex.zangj.screens.a.ContactInfoFragmentInt;

public final class ContactInfoFragmentPr
{

	private ContactInfoFragmentInt contactInfoFragmentInt;
	/**
	 * Passed to every GetContactAsync this presenter starts, so a profile fetched later can still
	 * redraw this presenter's view.
	 */
	private final ProfileUpdatedListener callback;
	/**
	 * Starts false, so the load started by the constructor does not force the extra re-read by ext
	 * id; setUpdateAvatar sets it before starting another load.
	 */
	private boolean isUpdateAvatar;
	public static final com.zalrebex.zangj.screens.b.ContactInfoFragmentPr.Companion Companion = new com.zalrebex.zangj.screens.b.ContactInfoFragmentPr.Companion();

	public final void setUpdateAvatar(boolean isUpdateAvatar)
	{
		// Each call starts a fresh task, and tasks already running keep going, so several
		// updateView calls can arrive in any order.
		this.isUpdateAvatar = isUpdateAvatar;
		(new com.zalrebex.zangj.screens.b.ContactInfoFragmentPr.Companion.GetContactAsync(contactInfoFragmentInt, callback, isUpdateAvatar)).execute(new Void[0]);
	}

	public ContactInfoFragmentPr(ContactInfoFragmentInt contactInfoFragmentInt)
	{
		super();
		this.contactInfoFragmentInt = contactInfoFragmentInt;
		this.callback = (ProfileUpdatedListener)(new ProfileUpdatedListener()
		{
			@Override
			public void onProfileUpdated()
			{
				// Passes true so the avatar is redrawn with the newly fetched profile.
				getContactInfoFragmentInt(ContactInfoFragmentPr.this).updateView(true);
			}
		});
		(new com.zalrebex.zangj.screens.b.ContactInfoFragmentPr.Companion.GetContactAsync(this.contactInfoFragmentInt, callback, isUpdateAvatar)).execute(new Void[0]);
	}

	public static final ContactInfoFragmentInt getContactInfoFragmentInt(ContactInfoFragmentPr presenter)
	{
		return presenter.contactInfoFragmentInt;
	}

	public static final class Companion
	{

		private Companion()
		{
		}

		/**
		 * Keeps its own references to the view, listener and flag instead of to the presenter; all
		 * results go back through updateView.
		 */
		public static final class GetContactAsync extends AsyncTask<Void, Void, Void>
		{

			/**
			 * Set in doInBackground and read in showResult, which runs on the main thread after
			 * it.
			 */
			private Profile profile;
			private String displaynum;
			private ContactInfoFragmentInt contactInfoFragmentInt;

			private ProfileUpdatedListener listener;

			private boolean isUpdateAvatar;

			public GetContactAsync(ContactInfoFragmentInt contactInfoFragmentInt, ProfileUpdatedListener listener, boolean isUpdateAvatar)
			{
				super();
				this.contactInfoFragmentInt = contactInfoFragmentInt;
				this.listener = listener;
				this.isUpdateAvatar = isUpdateAvatar;
			}

			// Reloads the current contact; without one, looks up the profile by the conversation's display number.
			@Override
			protected Void doInBackground(Void ... params)
			{
				ZangiContact contact = ContactsManager.Instance.getContact();
				RecentConversation recent = ContactsManager.Instance.getRecentConversation();
				// Re-reads only when the manager reports the contact as stale and an ext id is
				// known to look it up by.
				if (contact != null && ContactsManager.Instance.shouldReloadContact() && (contact.getExtId() != null))
				{
					ZangiEngine2 zangiEngine = ZangiEngine2.getInstance();
					contact = zangiEngine.getMessageService().getContactByExtId(contact.getExtId());
				}
				// An avatar update re-reads by ext id even if the block above just did, so the
				// contact can be fetched twice in one run.
				if (isUpdateAvatar && (contact != null) && (contact.getExtId() != null))
				{
					ZangiEngine2 zangiEngine = ZangiEngine2.getInstance();
					contact = zangiEngine.getMessageService().getContactByExtId(contact.getExtId());
				}
				if (contact == null && (recent != null) && (recent.getDisplayNumber() != null))
				{
					displaynum = recent.getDisplayNumber();
					ZangiEngine2 zangiEngine = ZangiEngine2.getInstance();
					profile = zangiEngine.getSyncService().getProfile(displaynum);
				}
				// Stored back even when it is null.
				ContactsManager.Instance.setContact(contact);
				return null;
			}

			@Override
			protected void onPostExecute(Void result)
			{
				showResult(result);
			}

			protected void showResult(Void result)
			{
				// The view redraws first; a remote profile request, if any, triggers a later
				// redraw.
				contactInfoFragmentInt.updateView(isUpdateAvatar);
				// No local profile for this number: request it and notify the listener when it arrives.
				if (profile == null && (displaynum != null))
				{
					String number = displaynum;
					// An empty number starts no request: "" has length 0.
					if ((((CharSequence)number).length() > 0 ? 1 : 0) != 0)
					{
						ProfileNameUtils.getInstance().new ProfileTask(displaynum, listener).execute();
					}
				}
			}

		}

	}

}
