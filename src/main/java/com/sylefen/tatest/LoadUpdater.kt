/*
 * Copies a new load from poswebDataPath into the load at fullPathToLoad while keeping each app's
 * one-letter file prefix stable. updateLoad reads the app-to-letter tables from pa.db in both
 * trees, deletes the target files of apps the new data drops, and assigns target letters in
 * finalAppMap. The copy then renames files by that map, holds back privconf files, puts their
 * lines in front of the matching config file, and rewrites the prefix field of the copied pa.db.
 * Source files go through FileAccess, while the target is read and written with java.io.File. All
 * steps share the maps held in fields, so they must run in updateLoad's order.
 */
package com.sylefen.tatest

import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer

class LoadUpdater(
    private val fileAccess: FileAccess,
    private val logInterface: LogInterface
) {

    private val masker: Masker = Masker()

    /**
     * App name to the privconf file name built by Masker, paired with the lines read from that
     * file during the copy; the list starts with one empty string, which the merge skips.
     */
    private val privconfs: MutableMap<String, Pair<String, ArrayList<String>>> = mutableMapOf()
    /**
     * App name to the config file name built by Masker, still starting with the source letter.
     */
    private val configs: MutableMap<String, String> = mutableMapOf()

    /**
     * App name to prefix letter as found in the target load's pa.db, read before anything is
     * copied.
     */
    private var oldAppMap: Map<String, Char> = mapOf()

    private var newAppMap: Map<String, Char> = mapOf()

    /**
     * App name to (letter in the source data, letter used in the target); apps whose old letter is
     * '0' get no entry.
     */
    private var finalAppMap: Map<String, Pair<Char, Char>> = mapOf()

    /**
     * Every letter already taken: filled with the target's letters by updateLoad and extended by
     * getFirstAvailablePrefix, so no later app can take the same one.
     */
    private val usedPrefixes: ArrayList<Char> = arrayListOf()

    private val taDbName: String = "pa.db"

    private val fileSeparator: String = File.separator

    /**
     * Root of the target load; on a '/' platform the setter turns "/x/load/default" into
     * "/x/load", and every path built from it adds default back.
     */
    var fullPathToLoad: String = ""
        set(value) {
            field = value.removeSuffix(buildPathWithSeparator("","default"))
        }

    /**
     * Root of the new data, read only through fileAccess.
     */
    var poswebDataPath: String = ""

    /**
     * Updates the load and returns true, or returns false if the paths are not configured
     */
    fun updateLoad(): Boolean {
        if (fullPathToLoad == "" || poswebDataPath == "") {
            logInterface.logError("Please configure paths!!")
            return false
        }

        // Starts as all old apps; every app still in the new data is removed below, leaving only
        // the apps to drop.
        val prefixesToBeRemoved = mutableMapOf<String, Char>()

        oldAppMap = getAppPrefixes(fullPathToLoad, false)

        // Old letters are reserved first, so a new app can never be given a letter the target
        // already uses.
        oldAppMap.forEach {
            usedPrefixes.add(it.value)
        }

        prefixesToBeRemoved.putAll(oldAppMap)

        newAppMap = getAppPrefixes(poswebDataPath, true)

        newAppMap.forEach { newApp ->
            prefixesToBeRemoved.remove(newApp.key)
        }

        // Needs oldAppMap, newAppMap and usedPrefixes to be filled first.
        finalAppMap = resolvePrefixConflicts()

        // Deleting before the copy means nothing that has just been copied can be removed.
        deleteDeprecatedFiles("i", prefixesToBeRemoved)
        deleteDeprecatedFiles("f", prefixesToBeRemoved)

        // Names must be known before the copy so that privconf files can be recognised and held
        // back.
        getPrivconfAndConfigNames()

        copyNewLoad()

        return true
    }

    private fun deleteDeprecatedFiles(folder: String, prefixesToBeRemoved: Map<String, Char>) {
        val path = buildPathWithSeparator(fullPathToLoad, "default", folder)
        val fileList = fileAccess.listDirectoryContent(path)
        // Matches on the first character only, e.g. a dropped app with letter 'k' removes
        // 'kmenu.ini' but not 'akey.ini'.
        fileList.forEach { file ->
            if (prefixesToBeRemoved.values.contains(file.first())) {
                val fileToBeRemoved = File("$path/$file")
                if (fileToBeRemoved.exists()) fileToBeRemoved.delete()
            }
        }
    }

    /**
     * Runs after both folders are copied, when the config file sits in the target under its final
     * letter and the privconf lines have been collected.
     */
    private fun mergePrivConfAndConfigIni() {
        configs.forEach { config ->
            val maskedConfigName = buildString {
                append(finalAppMap[config.key]?.second)
                append(config.value.substring(1))
            }


            val maskedConfig = buildPathWithSeparator(fullPathToLoad, "default", "i", maskedConfigName)

            val maskedConfigFile = File(maskedConfig)

            val configContent = arrayListOf<String>()

            // A missing config file gives an empty body, so the result holds only the privconf
            // lines.
            if (maskedConfigFile.exists()) {
                configContent.addAll(maskedConfigFile.readLines())
            }

            maskedConfigFile.delete()

            val mergedConfig = FileOutputStream(maskedConfigFile)

            // Privconf lines go first, followed by the existing config content
            privconfs[config.key]?.second?.forEach {
                // Empty lines, including the placeholder seeded by getPrivconfAndConfigNames, are
                // skipped; every written line ends with a newline.
                if (it.isNotEmpty()) {
                    mergedConfig.channel.write(ByteBuffer.wrap("$it\n".toByteArray()))
                }
            }

            configContent.forEach {
                mergedConfig.channel.write(ByteBuffer.wrap("$it\n".toByteArray()))
            }

            mergedConfig.close()
        }
    }

    /**
     * Built from the source letter because the names are compared with source file names during
     * the copy.
     */
    private fun getPrivconfAndConfigNames() {
        newAppMap.forEach {
            configs[it.key] = masker.maskFile("config.ini", it.value, it.key)
            privconfs[it.key] = Pair(masker.maskFile("privconf.ini", it.value, it.key), arrayListOf(""))
        }
    }

    /**
     * The order matters: both folders must be copied before the merge, and pa.db must be copied
     * before fixApplicationPrefixes rewrites it.
     */
    private fun copyNewLoad() {
        copyNewLoad("i")
        copyNewLoad("f")

        mergePrivConfAndConfigIni()

        fixApplicationPrefixes()
    }

    /**
     * Rewrites the copied pa.db so that field 9 of each line holds the app's target letter; if the
     * file is absent it is created and stays empty.
     */
    private fun fixApplicationPrefixes() {
        val file = File(buildPathWithSeparator(fullPathToLoad, "default", "i", taDbName))
        val fixedContent = arrayListOf<String>()

        if (!file.exists()) {
            file.createNewFile()
        }


        // Lines without ';' are dropped, and the kept lines are joined with '\n' without a
        // trailing newline.
        for (line in file.readLines()) {
            if (line.contains(";")) {
                val splitLine = line.split(';').toMutableList()
                val app = splitLine[0]
                val prefix = splitLine[9][0]
                // E.g. a line for shop with 'k' in field 9 and finalAppMap shop=('k','m') gets
                // 'm'; the whole field is replaced by that single letter.
                if (finalAppMap[app]?.second != prefix) {
                    splitLine[9] = finalAppMap[app]?.second.toString()
                }
                fixedContent.add(splitLine.joinToString(";"))
            }
        }

        file.writeText(fixedContent.joinToString("\n"))
    }

    /**
     * A file already in the target under the same final name is overwritten.
     */
    private fun copyNewLoad(folder: String) {
        val srcPath = buildPathWithSeparator(poswebDataPath, "default", folder)
        val fileList = fileAccess.listDirectoryContent(srcPath)
        val destPath = buildPathWithSeparator(fullPathToLoad, "default", folder)

        for (originFileName in fileList) {
            // A null stream from fileAccess skips the file.
            val originFile = fileAccess.open(srcPath + fileSeparator + originFileName)

            originFile?.let {
                var canCopy = true
                var finalFileName = originFileName
                // Privconf files are not copied; their content is collected for merging into the config
                privconfs.forEach {
                    if (it.value.first == finalFileName) {
                        canCopy = false
                        it.value.second.addAll(replaceSpecialChars(originFile.readBytes()))
                    }
                }
                if (canCopy) {
                    // Only the first character can change; a name whose first letter is no app's
                    // source letter is copied unchanged.
                    finalFileName = getFinalName(finalFileName)
                    val destFile = File(buildPathWithSeparator(destPath, finalFileName))
                    val destFileStream = FileOutputStream(destFile)
                    originFile.copyTo(destFileStream)
                    destFileStream.close()
                }
                originFile.close()
            }
        }
    }

    /**
     * Turns raw privconf bytes into lines. Zero bytes become code 29, and they split entries along
     * with any code 29 already present. The text is decoded as UTF-8, and empty pieces are
     * dropped, as are pieces starting with U+FFFD, which undecodable bytes turn into. Spaces
     * become %20 and newlines %0A, e.g. 'a b', 0, 'c\n' gives 'a%20b' and 'c%0A'.
     */
    private fun replaceSpecialChars(readBytes: ByteArray): Collection<String> {

        val parsedByteArray = readBytes.toMutableList()
        val lineSplitter: Char = 29.toChar()
        for (i in 0 until parsedByteArray.size) {
            if (parsedByteArray[i] == 0.toByte()) {
                parsedByteArray[i] = lineSplitter.code.toByte()
            }
        }
        val content = String(parsedByteArray.toByteArray(), Charsets.UTF_8)
        val list = content.split(lineSplitter).toMutableList()
        list.removeAll() {
            it.isEmpty()
                    ||
                    it[0] == '\uFFFD'
        }
        for (i in 0 until list.size) {
            list[i] = list[i].replace(" ", "%20").replace("\n", "%0A")
        }
        return list
    }

    /**
     * If several mappings share a source letter, the last one in map order wins; e.g. ('c','d')
     * turns 'cmain.ini' into 'dmain.ini'.
     */
    private fun getFinalName(name: String): String {
        var ret = name
        finalAppMap.forEach {
            if (it.value.first == name[0]) {
                ret = buildString {
                    append(it.value.second)
                    append(name.substring(1))
                }
            }
        }
        return ret
    }

    /**
     * Goes through the new apps in their pa.db line order, so earlier apps get first pick of free
     * letters. An app already in the target keeps its target letter, e.g. new 'a' with old 'g'
     * gives ('a','g').
     */
    private fun resolvePrefixConflicts(): Map<String, Pair<Char, Char>> {
        val resolvedAppMap = mutableMapOf<String, Pair<Char, Char>>()

        newAppMap.forEach { (appName, appLetter) ->
            if (oldAppMap.containsKey(appName)) {
                val newLetter = oldAppMap[appName] ?: '0'

                if (newLetter != '0') {
                    resolvedAppMap[appName] = Pair(appLetter, newLetter)
                }
            } else {
                val newPrefix = getFirstAvailablePrefix(appLetter)
                resolvedAppMap[appName] = Pair(appLetter, newPrefix)
            }
        }

        return resolvedAppMap
    }

    /**
     * An app's own letter is kept when it is free, even 's' or 'p'; only letters reached by
     * stepping skip those two.
     */
    private fun getFirstAvailablePrefix(value: Char): Char {
        var prefix = value
        // Skips 's' and 'p', e.g. 'r' taken gives 't'; past 'z' throws. The chosen letter is
        // reserved, so no two new apps get the same one.
        while (usedPrefixes.contains(prefix)) {
            prefix++
            if(prefix == 's' || prefix == 'p') prefix++
            if(prefix > 'z') throw Exception("No available prefix!!")
        }
        usedPrefixes.add(prefix)
        return prefix
    }

    /**
     * Reads default/i/pa.db: the target tree through File, whose readLines throws if the file is
     * missing, and the source through fileAccess, where a null stream gives an empty map. A later
     * line with the same app name overwrites an earlier one.
     */
    private fun getAppPrefixes(path: String, throughFileAccess: Boolean): Map<String, Char> {

        val filePath: String = buildPathWithSeparator(path, "default", "i", taDbName)
        val appMap: MutableMap<String, Char> = mutableMapOf()
        val fileLines: ArrayList<String> = arrayListOf()

        if (!throughFileAccess) {
            val file = File(filePath)
            fileLines.addAll(file.readLines())
        } else {
            val file = fileAccess.open(filePath)
            if (file != null) {
                val content = String(file.readBytes(), Charsets.UTF_8)
                fileLines.addAll(content.split('\n'))
                file.close()
            }
        }

        fileLines.forEach {
            if (it.isNotEmpty()) {
                // The app name is the text before the first ';'.
                val appName = it.substring(0, it.indexOf(";"))
                var appLetterIndex = it.length - 1

                var amountOfSemiColons = 0

                // The app letter is the character right before the fourth semicolon counted from the end
                for (i in appLetterIndex downTo 0) {

                    val char = it[i]

                    appLetterIndex--

                    if (char == ';' && amountOfSemiColons < 4) {
                        amountOfSemiColons++
                    }

                    if (amountOfSemiColons == 4)
                        break

                }

                // The loop leaves the index one before the fourth ';' from the end; e.g.
                // 'app;1;2;3;4;5;6;7;8;k;a;b;c;d' yields 'k', which is field 9, the field
                // fixApplicationPrefixes rewrites.
                val appLetter: Char = it[appLetterIndex]

                appMap[appName] = appLetter
            }
        }

        return appMap
    }

    /**
     * Puts the platform separator before each part and keeps root as given: ("/a","default","i")
     * gives "/a/default/i", and an empty root gives a leading separator.
     */
    private fun buildPathWithSeparator(root: String, vararg strings: String): String {
        val stringBuffer = StringBuffer(root)
        for (str in strings) {
            stringBuffer.append(fileSeparator + str)
        }
        return stringBuffer.toString()
    }
}
