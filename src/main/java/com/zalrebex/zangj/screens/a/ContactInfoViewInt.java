/*
 * Lets a presenter tell its view to open the contact-info fragment.
 */
package com.zalrebex.zangj.screens.a;

public abstract interface ContactInfoViewInt
{

	public abstract void openContactInfoFragment();

}
