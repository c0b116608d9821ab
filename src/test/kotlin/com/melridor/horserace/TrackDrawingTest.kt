/*
 * Checks LevelDrawer's output pixel by pixel and RenderThread's lock, draw and post loop. A fresh
 * activity is launched before each test so that a laid-out drawer is available. Host.drawTrack
 * runs surfaceCreated before drawing, and the render thread test calls it first for that reason.
 * The four colour fields are the exact ARGB values that getPixel must return for track, alternate
 * lane, border and horse pixels.
 */
package com.melridor.horserace

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.SurfaceHolder
import app.render.LaneState
import app.render.RenderThread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class TrackDrawingTest {
    private val track = 0xFFB5E61D.toInt()
    private val lane = 0xFF22B14C.toInt()
    private val border = 0xFFFFFFFF.toInt()
    private val horse = 0xFF5C3317.toInt()

    private lateinit var activity: HorseActivity
    private lateinit var drawer: LevelDrawer

    @Before
    fun launch() {
        Host.knowMedia()
        activity = Robolectric.buildActivity(HorseActivity::class.java).setup().get()
        drawer = activity.findViewById(R.id.levelDrawer)
    }

    @Test
    fun drawsLanesBordersAndHorsesAtTheirPositions() {
        // The display is 320 x 470: lanes 64 px wide, a horse at 7.5 of 15 centred at y 235.
        val state = LaneState(5)
        state.positions[0] = 7.5f
        state.positions[2] = 7.5f
        state.turnedBack[2] = true
        drawer.setLevel(state)
        val bitmap = Host.drawTrack(activity)

        // Lane centres 32, 96, 160, 224 and 288 are sampled at y 400, below the horses; the lanes
        // alternate fill colours, starting with track.
        assertEquals(listOf(track, lane, track, lane, track), listOf(32, 96, 160, 224, 288).map { bitmap.getPixel(it, 400) })
        // Border pixels lie exactly on the lane boundaries x = 64 × k, for k from 1 to 4.
        assertEquals(List(4) { border }, listOf(64, 128, 192, 256).map { bitmap.getPixel(it, 400) })
        // Lane 1 heads down the track: wide at its top, pointed at its bottom, nothing above it.
        assertEquals(track, bitmap.getPixel(10, 150))
        assertEquals(horse, bitmap.getPixel(10, 180))
        assertEquals(track, bitmap.getPixel(10, 290))
        // Lane 3 heads back: drawn flipped.
        assertEquals(track, bitmap.getPixel(138, 180))
        assertEquals(horse, bitmap.getPixel(138, 290))
    }

    @Test
    fun renderThreadDrawsAndPostsEachLockedCanvasUntilStopped() {
        Host.drawTrack(activity) // makes the paint and horse bitmap that onDraw needs
        val bitmap = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)
        val locked = mutableListOf<Canvas>()
        val posted = mutableListOf<Canvas>()
        // lateinit lets the proxy's handler refer to the thread before the thread is built.
        lateinit var thread: RenderThread
        // Implements SurfaceHolder with a proxy. lockCanvas hands out canvases on one shared
        // bitmap and records them, unlockCanvasAndPost records the canvas it gets, and every other
        // method returns null.
        val holder = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SurfaceHolder::class.java)) { _, method, args ->
            when (method.name) {
                "lockCanvas" -> Canvas(bitmap).also { locked += it }
                "unlockCanvasAndPost" -> {
                    posted += args[0] as Canvas
                    // Clearing running inside the third post means the test expects the loop to
                    // end there, with no fourth canvas locked.
                    if (posted.size == 3) thread.running = false
                    null
                }
                else -> null
            }
        } as SurfaceHolder
        thread = RenderThread(holder, drawer)
        // running is set before start so the loop has frames to draw.
        thread.running = true
        thread.start()
        // Waits at most 10 s, so a loop that never stops fails on isAlive instead of hanging the
        // test.
        thread.join(10_000)

        assertFalse(thread.isAlive)
        assertEquals(3, posted.size)
        // Each posted canvas is the one locked just before it, in the same order.
        assertEquals(locked, posted)
        // A track pixel on the shared bitmap shows that onDraw drew into the locked canvases.
        assertEquals(track, bitmap.getPixel(32, 400))
    }

    @Test
    fun renderThreadRefusesNullParameters() {
        val noHolder = runCatching { RenderThread(null, drawer) }.exceptionOrNull()
        assertTrue(noHolder is IllegalArgumentException)
        // Each null is rejected separately, and the message must end with that parameter's name.
        assertTrue(noHolder!!.message!!.endsWith("parameter _surfaceholder"))
        val noDrawer = runCatching { RenderThread(drawer.holder, null) }.exceptionOrNull()
        assertTrue(noDrawer is IllegalArgumentException)
        assertTrue(noDrawer!!.message!!.endsWith("parameter _drawer"))
    }
}
