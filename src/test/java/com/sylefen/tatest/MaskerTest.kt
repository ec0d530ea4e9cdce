package com.sylefen.tatest

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MaskerTest {

    private val masker = Masker()

    @Test
    fun posWebTagReplacesFirstCharacter() {
        // For POSWEB the name keeps its text and only the first character becomes the tag.
        assertEquals("xonfig.ini", masker.maskFile("config.ini", 'x', "POSWEB"))
    }

    @Test
    fun otherAppGetsTagAndElevenBase36Characters() {
        val name = masker.maskFile("config.ini", 'x', "APP1")
        assertTrue(name, Regex("x[0-9a-z]{11}").matches(name))
        // Only the tag changes with the letter, so a file can be renamed by its first character.
        assertEquals(name.substring(1), masker.maskFile("config.ini", 'y', "APP1").substring(1))
        // The eleven characters depend on both the app and the file name.
        assertNotEquals(name, masker.maskFile("config.ini", 'x', "APP2"))
        assertNotEquals(name, masker.maskFile("privconf.ini", 'x', "APP1"))
    }
}
