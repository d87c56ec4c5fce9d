package com.zalrebex.zangj.screens

/**
 * Holds the handler that the first, second and third action coroutines run.
 */
class ActionController(var handler: Handler? = null) {

    interface Handler {
        fun runFirst()

        fun runSecond()

        fun runThird()
    }
}
