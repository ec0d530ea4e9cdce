/*
 * Implements FileAccess on the local file system with java.io: a directory that cannot be listed
 * gives an empty list, and open throws FileNotFoundException for a missing file rather than
 * returning null.
 */
package com.sylefen.tatest

import java.io.File
import java.io.FileInputStream
import java.io.InputStream

class JvmFileAccessImpl : FileAccess {

    override fun listDirectoryContent(path: String): ArrayList<String> {
        val dir = File(path)
        return ArrayList<String>().apply { addAll(dir.list() ?: arrayOf()) }
    }

    override fun open(path: String): InputStream? {
        return FileInputStream(File(path))
    }

}
