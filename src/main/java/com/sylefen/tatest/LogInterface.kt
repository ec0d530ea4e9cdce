/*
 * Logging contract for plain messages, error text and exceptions.
 */
package com.sylefen.tatest

interface LogInterface {
    fun log(string: String)

    fun logError(e: Exception)

    fun logError(string: String)
}
