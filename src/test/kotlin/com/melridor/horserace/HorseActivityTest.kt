/*
 * Drives HorseActivity under Robolectric through whole rounds. Launch shows the guess dialog,
 * tapping a lane starts the race, and Host advances the main looper in 20 ms ticks until a result
 * dialog shows. Yes on that dialog resets the lanes and shows the same guess dialog again, while
 * No finishes the activity. Tests read the activity's private raceState and sound fields by name
 * through Host, so renaming those fields breaks them. Because the winner is not fixed, playUntil
 * retries rounds until the wanted outcome comes up.
 */
package com.melridor.horserace

import androidx.appcompat.app.AlertDialog
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.media.MediaPlayer
import android.widget.Button
import app.render.LaneState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class HorseActivityTest {
    /**
     * Tests use this one controller both to launch the activity and to pause, resume and stop it,
     * so those lifecycle calls reach the activity that launch() returned.
     */
    private val controller = Robolectric.buildActivity(HorseActivity::class.java)

    /**
     * Runs before each test so every MediaPlayer gets media info with the default 300 ms duration;
     * soundsPlayOnEachGuessAndAreReleasedAtStop replaces it with a longer one afterwards.
     */
    @Before
    fun knowMedia() = Host.knowMedia()

    private fun launch() = controller.setup().get()

    /**
     * The expected result title for a guessed lane: the win title only when that lane is the
     * race's winner, otherwise the lose title.
     */
    private fun titleFor(activity: HorseActivity, lane: Int) = activity.getText(
        if (lane == Host.raceState(activity).winner) R.string.win_title else R.string.lose_title)

    @Test
    fun launchShowsGuessDialogOverTheTrack() {
        val activity = launch()
        val dialog = Host.latestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(activity.getText(R.string.guess_title), Host.title(dialog))
        // Each lane button's tag holds its lane number, so the tags read 1 to 5 in the order of
        // Host.lanes.
        assertEquals(listOf(1, 2, 3, 4, 5), Host.lanes.map { dialog.findViewById<Button>(it)!!.tag })
        val drawer = activity.findViewById<LevelDrawer>(R.id.levelDrawer)
        assertEquals(activity.windowManager.defaultDisplay.height, drawer.height)
    }

    /**
     * Plays rounds, with Yes after each other result, until one ends in the wanted outcome, and
     * returns its result dialog.
     */
    private fun playUntil(activity: HorseActivity, won: Boolean): AlertDialog {
        val state = Host.raceState(activity)
        // Twenty rounds bound the retries; if none ends as wanted, the AssertionError below fails
        // the test.
        repeat(20) {
            // The fastest lane usually wins, the slowest usually loses.
            val lane = state.ranks.indexOf(if (won) 5 else 1) + 1
            val guess = Host.latestDialog()
            Host.tapLane(lane)
            Host.tick()
            // After exactly one 20 ms tick, each lane has moved rank × 0.02, so rank 5 is at 0.1
            // and rank 1 at 0.02; abs makes the check ignore the sign.
            state.ranks.forEachIndexed { i, rank -> assertEquals(rank * 0.02f, abs(state.positions[i]), 1e-6f) }
            val result = Host.runToResult()
            assertTrue(state.positionOf(state.winner) >= 15f)
            assertEquals(titleFor(activity, lane), Host.title(result))
            // Returns as soon as the round matches the wanted outcome: won == true needs the
            // guessed lane to be the winner, and won == false needs it to lose.
            if ((lane == state.winner) == won) return result
            // Otherwise Yes starts a new round, and the next loop pass taps a lane in the guess
            // dialog that shows again.
            Host.tapButton(result, BUTTON_POSITIVE)
            assertNewRound(state, guess)
        }
        throw AssertionError("no race ended in the wanted outcome")
    }

    /**
     * A fresh round has every position back at 0, ranks that are some ordering of 1..5, and the
     * very same guess dialog instance showing again rather than a new one.
     */
    private fun assertNewRound(state: LaneState, guess: AlertDialog) {
        assertEquals(List(5) { 0f }, state.positions.toList())
        assertEquals((1..5).toList(), state.ranks.sorted())
        assertTrue(guess === Host.latestDialog() && guess.isShowing)
    }

    @Test
    fun eachRaceEndsInItsOutcomeAndYesStartsAnotherRound() {
        val activity = launch()
        // One activity plays a win and then a loss, and each Yes must start a clean round.
        for (won in listOf(true, false)) {
            val guess = Host.latestDialog()
            Host.tapButton(playUntil(activity, won), BUTTON_POSITIVE)
            assertNewRound(Host.raceState(activity), guess)
        }
    }

    @Test
    fun noOnEitherResultFinishesTheActivity() {
        for (won in listOf(true, false)) {
            // Each outcome gets a fresh activity, since No finishes the one it is tapped on.
            val activity = Robolectric.buildActivity(HorseActivity::class.java).setup().get()
            Host.tapButton(playUntil(activity, won), BUTTON_NEGATIVE)
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun cancellingTheGuessFinishesTheActivity() {
        val activity = launch()
        // Cancel dismisses the guess dialog without any lane being chosen.
        Host.latestDialog().cancel()
        shadowOf(activity.mainLooper).idle() // completes the rewind
        assertTrue(activity.isFinishing)
    }

    @Test
    fun raceEndingWhilePausedShowsItsResultOnResume() {
        val activity = launch()
        val state = Host.raceState(activity)
        val guess = Host.latestDialog()
        Host.tapLane(4)
        // The race keeps running while paused and reaches a winner, but no result dialog may show
        // until resume.
        controller.pause()
        Host.runUntil { state.winner != 0 }
        // Extra ticks after the finish show that the result is held back, not merely late.
        repeat(5) { Host.tick() }
        assertSame(guess, Host.latestDialog())

        // Resume must show the held result, titled for lane 4 against the winner.
        controller.resume()
        val result = Host.latestDialog()
        assertNotSame(guess, result)
        assertTrue(result.isShowing)
        assertEquals(titleFor(activity, 4), Host.title(result))
    }

    @Test
    fun soundsPlayOnEachGuessAndAreReleasedAtStop() {
        // Sounds that outlast a race, so the next guess finds them still playing.
        Host.knowMedia(3_600_000)
        val activity = launch()
        val sounds = listOf<MediaPlayer>(Host.field(activity, "winSound"), Host.field(activity, "loseSound"))
        // Illegal calls fail as on a device, not silently.
        sounds.forEach { shadowOf(it).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE) }
        Host.tapLane(1)
        // Both sounds start on a guess, not only the one matching the outcome.
        assertTrue(sounds.all { it.isPlaying })
        Host.tapButton(Host.runToResult(), BUTTON_POSITIVE)
        // The second guess comes while both sounds are still playing from the first race, so each
        // must restart from position 0.
        Host.tapLane(1)
        shadowOf(activity.mainLooper).idle() // completes the rewind
        assertTrue(sounds.all { it.isPlaying && it.currentPosition == 0 })
        // Stopping releases both players, which leaves them in the END state.
        controller.pause().stop()
        sounds.forEach { assertEquals(ShadowMediaPlayer.State.END, shadowOf(it).state) }
    }
}
