package com.sylefen.tatest

import java.io.FileNotFoundException

class Main {
    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Create a FileAccess object
            val fileAccess = JvmFileAccessImpl()
            // Create a LogInterface object to write logs
            val logInterface = LogInterfaceImpl()

            val loadUpdater = LoadUpdater(fileAccess, logInterface)
            // Load from posweb_cielo_new folder
            loadUpdater.run {
                fullPathToLoad = "posweb_cielo_new"

                // Both paths are relative, so they resolve against the process working directory,
                // not the program's location.
                poswebDataPath = "posweb_cielo_final"

                // Run file update
                try {
                    updateLoad()
                } catch (e: FileNotFoundException) {
                    // Only a missing file is caught and printed; any other exception still ends
                    // main with a stack trace.
                    println(e)
                }
            }
        }
    }
}
