/*
 * Shared Runnable that refreshes the adapter's play items, then the conversation's record icon,
 * skipping whichever is null.
 */
package com.zalrebex.zangj.screens

object UpdatePlayItemsRunnable : Runnable {
    override fun run() {
        ScreenHolder.ActivityHolder.adapter?.updatePlayItems()
        ScreenHolder.ActivityHolder.conversation?.updateRecordIcon()
    }
}
