/*
 * Prints every message to standard output; an exception prints its message, then its stack frames.
 */
package com.sylefen.tatest

class LogInterfaceImpl: LogInterface {
    override fun log(string: String) = println(string)

    override fun logError(string: String) = println(string)

    override fun logError(e: Exception) {
        println(e.message)
        // One line a stack frame.
        e.stackTrace.forEach { println(it) }
    }
}
