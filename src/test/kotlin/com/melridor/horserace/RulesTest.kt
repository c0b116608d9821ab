/*
 * Plain JVM tests, run without Robolectric, for LaneState's one-based lane lookups and for the
 * NullChecks helpers' exception types, messages and stack traces.
 */
package com.melridor.horserace

import app.render.LaneState
import app.util.NullChecks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import runtime.UnreachableException

class RulesTest {
    @Test
    fun laneStateIsOneBasedAndGivesZeroOutOfRange() {
        val state = LaneState(5)
        state.positions[0] = 1f
        state.positions[4] = 5f
        state.turnedBack[0] = true
        state.turnedBack[4] = true
        // Lane n reads index n − 1; lanes 0 and 6 fall outside 1..5 and give 0 and false instead
        // of throwing.
        assertEquals(listOf(0f, 1f, 5f, 0f), listOf(0, 1, 5, 6).map { state.positionOf(it) })
        assertEquals(listOf(false, true, true, false), listOf(0, 1, 5, 6).map { state.isTurnedBack(it) })
    }

    @Test
    fun checkNotNullNamesTheValue() {
        // A non-null value passes without throwing.
        NullChecks.checkNotNull("set", "level")
        val e = runCatching { NullChecks.checkNotNull(null, "level") }.exceptionOrNull()
        assertTrue(e is IllegalStateException)
        assertEquals("level must not be null", e!!.message)
    }

    @Test
    fun unreachableIsThrownWithATraceStartingAtTheCaller() {
        val e = runCatching { NullChecks.throwUnreachable() }.exceptionOrNull()
        assertTrue(e is UnreachableException)
        // The trace is trimmed so that no frame belongs to NullChecks and the first frame is this
        // test, the caller of throwUnreachable.
        assertFalse(e!!.stackTrace.any { it.className == NullChecks::class.java.name })
        assertEquals(javaClass.name, e.stackTrace[0].className)
    }
}
