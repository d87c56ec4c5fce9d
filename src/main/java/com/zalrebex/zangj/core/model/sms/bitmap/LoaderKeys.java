/*
 * Interface whose only member is a constant holding its own canonical class name.
 */
package com.zalrebex.zangj.core.model.sms.bitmap;

public interface LoaderKeys
{
	final static String canonicalName = LoaderKeys.class.getCanonicalName();
	
}
