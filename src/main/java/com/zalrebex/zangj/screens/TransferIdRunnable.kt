/*
 * Runnable that passes both ids and the status to the held adapter's transferIdCreated, and is
 * skipped when no adapter is held.
 */
package com.zalrebex.zangj.screens

class TransferIdRunnable(private val oldId: String, private val newId: String, private val status: Int) : Runnable {
    override fun run() {
        ScreenHolder.ActivityHolder.adapter?.transferIdCreated(oldId, newId, status)
    }
}
