package com.melridor.horserace

import android.content.DialogInterface
import android.graphics.Bitmap
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * Starts the game under Robolectric and plays one round for each lane in -Dlanes (e.g. 3,1),
 * printing each result and saving a PNG of the track where each race ended.
 */
@RunWith(RobolectricTestRunner::class)
class StartHorseRace {
    @Test
    fun play() {
        Host.knowMedia()
        val activity = Robolectric.buildActivity(HorseActivity::class.java).create().start().resume().visible().get()
        val lanes = System.getProperty("lanes", "3").split(",").map { it.trim().toInt() }
        val out = File("target/race").apply { mkdirs() }
        lanes.forEachIndexed { round, lane ->
            Host.tapLane(lane)
            val result = Host.runToResult()
            println("Lane $lane: ${Host.title(result)} ${Host.message(result)}")
            val png = File(out, "round${round + 1}.png")
            png.outputStream().use { Host.drawTrack(activity).compress(Bitmap.CompressFormat.PNG, 100, it) }
            val last = round == lanes.size - 1
            Host.tapButton(result, if (last) DialogInterface.BUTTON_NEGATIVE else DialogInterface.BUTTON_POSITIVE)
            println(if (last) "No" else "Yes")
        }
        println("Activity finishing: ${activity.isFinishing}")
        println("Track pictures: ${out.absolutePath}")
    }
}
