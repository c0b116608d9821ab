package com.melridor.horserace

import androidx.appcompat.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import app.render.LaneState
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

/** The host's part that a device does and Robolectric leaves out, shared by the start and the tests. */
object Host {
    /** The guess dialog's lane buttons, lane 1 first. */
    val lanes = listOf(R.id.gomb1, R.id.gomb2, R.id.gomb3, R.id.gomb4, R.id.gomb5)

    /** Tells Robolectric's MediaPlayer the media's info, as a device's decoder would. */
    fun knowMedia(durationMs: Int = 300) = ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(durationMs, 0) }

    @Suppress("UNCHECKED_CAST")
    fun <T> field(owner: Any, name: String): T =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner) as T

    fun raceState(activity: HorseActivity): LaneState = field(activity, "raceState")

    fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    fun title(dialog: AlertDialog) = dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text

    fun message(dialog: AlertDialog) = dialog.findViewById<TextView>(android.R.id.message)!!.text

    /** Taps the lane's button in the guess dialog that shows. */
    fun tapLane(lane: Int) = latestDialog().findViewById<Button>(lanes[lane - 1])!!.performClick()

    /** Taps a result dialog's button and runs the messages that the dialog posts for it. */
    fun tapButton(dialog: AlertDialog, which: Int) {
        dialog.getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun tick() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    /** Runs the 20 ms tick until done, for ten simulated hours at most. */
    fun runUntil(done: () -> Boolean) {
        repeat(1_800_000) {
            if (done()) return
            tick()
        }
        throw AssertionError("the race did not end")
    }

    /** Runs the 20 ms tick until a dialog other than the guess one shows, and returns it. */
    fun runToResult(): AlertDialog {
        val guess = latestDialog()
        runUntil { latestDialog().let { it !== guess && it.isShowing } }
        return latestDialog()
    }

    /** Draws the track as LevelDrawer does, onto a bitmap of the display's size. */
    fun drawTrack(activity: HorseActivity): Bitmap {
        val drawer = activity.findViewById<LevelDrawer>(R.id.levelDrawer)
        val display = activity.windowManager.defaultDisplay
        val bitmap = Bitmap.createBitmap(display.width, display.height, Bitmap.Config.ARGB_8888)
        // Robolectric's SurfaceView never calls surfaceCreated; onDraw needs what it makes.
        drawer.surfaceCreated(drawer.holder)
        drawer.onDraw(Canvas(bitmap))
        drawer.surfaceDestroyed(drawer.holder)
        return bitmap
    }
}
