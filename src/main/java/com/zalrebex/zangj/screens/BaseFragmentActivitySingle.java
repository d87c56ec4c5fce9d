/*
 * Tracks this subclass's own static sInstance: it is set once the parent's onCreate has hosted the
 * fragment, and cleared after the parent's onDestroy. The parent's separate sInstance is also set.
 */
package com.zalrebex.zangj.screens;

import android.os.Bundle;

import com.zalrebex.zangj.core.contacts.Logger;

public class BaseFragmentActivitySingle extends BaseFragmentActivity{

	private final String TAG = BaseFragmentActivitySingle.class.getCanonicalName();
	
	public static BaseFragmentActivitySingle sInstance;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    Logger.info(TAG, "onCreate");
	    sInstance = this;
	    
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    sInstance= null;
	    Logger.info(TAG, "onDestroy");
	}
}
