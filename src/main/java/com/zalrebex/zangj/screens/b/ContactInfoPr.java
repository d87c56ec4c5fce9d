/*
 * Presenter that tells its view to open the contact-info fragment as soon as it is constructed; it
 * keeps only a reference to that view.
 */
package com.zalrebex.zangj.screens.b;

import com.zalrebex.zangj.screens.a.ContactInfoViewInt;

public final class ContactInfoPr
{

	private final ContactInfoViewInt contactInfoViewInt;

	public ContactInfoPr(ContactInfoViewInt contactInfoViewInt)
	{
		super();
		this.contactInfoViewInt = contactInfoViewInt;
		this.contactInfoViewInt.openContactInfoFragment();
	}

}
