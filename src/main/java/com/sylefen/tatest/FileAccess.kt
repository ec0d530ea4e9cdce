/*
 * Abstracts listing the names in a directory and opening a file for reading by path.
 */
package com.sylefen.tatest

import java.io.InputStream

interface FileAccess {
    fun listDirectoryContent(path: String): ArrayList<String>
    fun open(path: String): InputStream?
}
