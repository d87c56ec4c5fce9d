/*
 * Lets a presenter ask the contact-info screen to redraw, optionally with the avatar.
 */
package com.zalrebex.zangj.screens.a;

public abstract interface ContactInfoFragmentInt
{

	public abstract void updateView(boolean isUpdateAvatar);

}
