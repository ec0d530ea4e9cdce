/*
 * Exercises LoadUpdater, which merges a load shipped in a data directory into an installed load.
 * Each test builds both trees under a temporary folder with load, points an updater at them and
 * runs updateLoad. It then checks the installed tree: app letters in pa.db field 9, files in
 * default/f renamed to each app's installed letter, files of dropped apps deleted, and masked
 * config files merged. Files are placed under Masker output, so the updater must derive the same
 * names.
 */
package com.sylefen.tatest

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.PrintStream

class LoadUpdaterTest {

    /**
     * JUnit reads rules from a public getter, and TemporaryFolder gives each test a fresh root, so
     * trees built by load never carry over between tests.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    private val masker = Masker()

    /** Makes <name>/default/i and /f; apps are "NAME letter" pairs written to pa.db, letter in field 9. */
    private fun load(name: String, vararg apps: String): File {
        val root = File(tmp.root, name)
        File(root, "default/f").mkdirs()
        File(root, "default/i").mkdirs()
        // With no apps, no pa.db is written, which throwsWithoutInstalledPaDb relies on.
        if (apps.isNotEmpty()) {
            File(root, "default/i/pa.db").writeText(apps.joinToString("") {
                val (app, letter) = it.split(" ")
                "$app;1;2;3;4;5;6;7;8;$letter;10;11;12;13\n"
            })
        }
        return root
    }

    private fun updater(installed: File, data: File) =
        LoadUpdater(JvmFileAccessImpl(), LogInterfaceImpl()).apply {
            fullPathToLoad = installed.path
            poswebDataPath = data.path
        }

    private fun letters(installed: File) =
        File(installed, "default/i/pa.db").readLines().associate { it.split(';').let { f -> f[0] to f[9] } }

    @Test
    fun updatesLoad() {
        val installed = load("posweb_cielo_new", "POSWEB a", "APP1 b", "APP2 c")
        File(installed, "default/i/cold").writeText("APP2")
        File(installed, "default/f/cold").writeText("APP2")
        // APP1 is kept, now shipped under 'd'; APP3 is new and its letter 'c' is taken; APP2 left.
        val data = load("posweb_cielo_final", "POSWEB a", "APP1 d", "APP3 c")
        File(data, "default/f/dfile").writeText("APP1")
        File(data, "default/f/cfile").writeText("APP3")
        val config = masker.maskFile("config.ini", 'd', "APP1")
        File(data, "default/i/$config").writeText("own=1\n")
        val privconf = masker.maskFile("privconf.ini", 'd', "APP1")
        File(data, "default/i/$privconf").writeBytes("a=1 2\u0000b=2\u001Dc=3".toByteArray())

        assertTrue(updater(installed, data).updateLoad())

        assertFalse(File(installed, "default/i/cold").exists())
        assertFalse(File(installed, "default/f/cold").exists())
        // APP1 keeps its installed letter b, so its shipped dfile lands as bfile; APP3 then takes
        // d, and no cfile remains.
        assertEquals("APP1", File(installed, "default/f/bfile").readText())
        assertEquals("APP3", File(installed, "default/f/dfile").readText())
        assertFalse(File(installed, "default/f/cfile").exists())
        assertFalse(File(installed, "default/i/b" + privconf.substring(1)).exists())
        // The privconf entries, split at the NUL and 0x1D bytes, come first with the space written
        // as %20, followed by config's own line; privconf is not installed as its own file.
        assertEquals(listOf("a=1%202", "b=2", "c=3", "own=1"),
            File(installed, "default/i/b" + config.substring(1)).readLines())
        assertEquals(mapOf("POSWEB" to "a", "APP1" to "b", "APP3" to "d"), letters(installed))
    }

    @Test
    fun newAppsGetDistinctFreeLetters() {
        val installed = load("posweb_cielo_new", "POSWEB a", "APPO o")
        val data = load("posweb_cielo_final", "POSWEB c", "APPO o", "APP5 a", "APP6 b", "APP7 o", "APP8 e")
        File(data, "default/f/afile").writeText("APP5")
        File(data, "default/f/bfile").writeText("APP6")

        assertTrue(updater(installed, data).updateLoad())

        // Installed letters win, so POSWEB stays a. New apps whose shipped letter is already taken
        // move on: APP5 a→b, APP6 b→c and APP7 o→q, while APP8 keeps the free e.
        assertEquals(mapOf("POSWEB" to "a", "APPO" to "o", "APP5" to "b", "APP6" to "c", "APP7" to "q", "APP8" to "e"),
            letters(installed))
        assertEquals("APP5", File(installed, "default/f/bfile").readText())
        assertEquals("APP6", File(installed, "default/f/cfile").readText())
    }

    @Test
    fun refusesUnsetPaths() {
        val out = ByteArrayOutputStream()
        val stdout = System.out
        // Restored in finally, so a failing call cannot leave System.out captured for later tests.
        System.setOut(PrintStream(out))
        try {
            assertFalse(LoadUpdater(JvmFileAccessImpl(), LogInterfaceImpl()).updateLoad())
        } finally {
            System.setOut(stdout)
        }
        assertEquals("Please configure paths!!", out.toString().trim())
    }

    @Test(expected = FileNotFoundException::class)
    fun throwsWithoutInstalledPaDb() {
        // The installed tree gets no apps, so it has no pa.db to read.
        updater(load("posweb_cielo_new"), load("posweb_cielo_final", "POSWEB a")).updateLoad()
    }
}
