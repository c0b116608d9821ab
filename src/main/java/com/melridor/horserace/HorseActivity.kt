/*
 * Runs a guessing game: the player picks one of five lanes, watches a horse race, and is told
 * whether the pick won. onCreate builds one LaneState, hands it to the LevelDrawer view, shuffles
 * ranks with resetRace and opens the guess dialog (id 99). A guess button stores guessedLane and
 * calls startRace, which schedules a Handler tick every 20 ms. The tick moves each horse by its
 * rank and flips directions; when one passes 15 it records the winner and stops. The next tick
 * shows the win (999) or lose (9999) dialog, or leaves resultPending for onResume if paused; those
 * dialogs either start over or finish the activity.
 */
package com.melridor.horserace

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.render.LaneState

class HorseActivity : AppCompatActivity() {

    /**
     * True between onResume and onPause; while false, the tick does not open a result dialog
     * itself.
     */
    private var active = false
    /**
     * Set by the tick once the race stops, and cleared by resetRace, so a result reached while
     * paused is shown by onResume.
     */
    private var resultPending = false

    private var handler: Handler? = null
    /**
     * The single game-loop callback; each run removes pending copies before posting itself again,
     * so only one tick is ever queued.
     */
    private var tickRunnable: Runnable? = null
    private val tickDelayMs = 20L // game logic tick in ms

    private var raceState: LaneState? = null
    private var levelDrawer: LevelDrawer? = null

    private var winSound: MediaPlayer? = null
    private var loseSound: MediaPlayer? = null

    /**
     * Holds the lane chosen in the guess dialog, compared with raceState.winner to choose between
     * dialogs 999 and 9999.
     */
    private var guessedLane = 0

    @SuppressLint("InflateParams")
    public override fun onCreateDialog(which : Int) : Dialog? {

        when(which) {
            // Button tags 1 to 5 are lane numbers, compared against winner, the 1-based lane that
            // won.
            99 -> { // guess dialog
                val dialogView = layoutInflater.inflate(R.layout.guess_dialog, null)
                val b1 = dialogView.findViewById<Button>(R.id.gomb1)
                b1.tag = 1
                val b2 = dialogView.findViewById<Button>(R.id.gomb2)
                b2.tag = 2
                val b3 = dialogView.findViewById<Button>(R.id.gomb3)
                b3.tag = 3
                val b4 = dialogView.findViewById<Button>(R.id.gomb4)
                b4.tag = 4
                val b5 = dialogView.findViewById<Button>(R.id.gomb5)
                b5.tag = 5

                val builder = AlertDialog.Builder(this, R.style.DialogTheme)
                builder.setTitle(R.string.guess_title)
                builder.setView(dialogView)

                builder.setCancelable(true)

                // Backing out of the guess dialog ends the activity instead of leaving a race with
                // no guess.
                builder.setOnCancelListener(object : DialogInterface.OnCancelListener {
                    override fun onCancel(di: DialogInterface) {
                        finish()
                    }
                })


                val dialog = builder.create()

                val diaListener = object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // The tag is the lane number set above, so the unchecked cast yields 1 to
                        // 5.
                        guessedLane = v.tag as Int
                        if(dialog.isShowing) dialog.dismiss()
                        startRace()
                    }
                }

                b1.setOnClickListener(diaListener)
                b2.setOnClickListener(diaListener)
                b3.setOnClickListener(diaListener)
                b4.setOnClickListener(diaListener)
                b5.setOnClickListener(diaListener)



                return dialog
            }
            999 -> { // win dialog
                val builder = AlertDialog.Builder(this, R.style.DialogTheme)
                builder.setTitle(R.string.win_title)
                builder.setMessage(R.string.winlose_text)
                builder.setCancelable(false)

                // Type codes 0 and 1 are the win dialog's yes and no; 2 and 3 below are the lose
                // dialog's.
                val posListener = DialogButtonListener(0, this)
                builder.setPositiveButton(R.string.yes, posListener)

                val negListener = DialogButtonListener(1, this)
                builder.setNegativeButton(R.string.no, negListener)

                return builder.create()
            }
            9999 -> { // lose dialog
                val builder = AlertDialog.Builder(this, R.style.DialogTheme)
                builder.setTitle(R.string.lose_title)
                builder.setMessage(R.string.winlose_text)
                builder.setCancelable(false)

                val posListener = DialogButtonListener(2, this)
                builder.setPositiveButton(R.string.yes, posListener)

                val negListener = DialogButtonListener(3, this)
                builder.setNegativeButton(R.string.no, negListener)

                return builder.create()
            }
        }
        return null
    }

    public override fun onResume() {
        super.onResume()
        active = true

        // Shows the result that the tick deferred because the activity was not active when the
        // race ended.
        if(raceState != null && resultPending) {
            showDialog(if(guessedLane == raceState!!.winner) 999 else 9999)
        }
    }

    fun resetRace() {
        resultPending = false
        // generate new random race layout
        val sz = raceState!!.size
        // Zero means no winner yet; the tick stores the 1-based lane of the horse that finishes.
        raceState!!.winner = 0
        raceState!!.lastTick = 0

        var distinct: Int
        var num: Int
        // Rejection sampling builds a permutation of 1..size: each draw is retried until it
        // differs from all earlier ranks, e.g. for 5 lanes ranks may become 3, 1, 5, 2, 4, so
        // every horse has a distinct speed.
        for (i in 0..(sz - 1)) {
            do {
                num = raceState!!.random.nextInt(raceState!!.size) + 1
                distinct = 1

                if (i > 0) {
                    for (j in 0..(i - 1)) {
                        if (raceState!!.ranks!![j] == num) distinct = 0
                    }
                }
            } while (distinct == 0)
            raceState!!.ranks!![i] = num
        }

        // Only positions are zeroed; turnedBack keeps the values it had when the last race ended.
        for (i in 0..(sz - 1)) {
            raceState!!.positions!![i] = 0f
        }
    }

    fun startRace() {
        // The tick sets it false when a horse wins.
        raceState!!.running = true
        // Pausing and seeking to 0 rewinds a clip still playing, so start() plays it from the
        // beginning.
        if(winSound!!.isPlaying) {
            winSound!!.pause()
            winSound!!.seekTo(0)
        }
        if(loseSound!!.isPlaying) {
            loseSound!!.pause()
            loseSound!!.seekTo(0)
        }
        winSound!!.start()
        loseSound!!.start()

        // Dropping any queued tick first keeps a second startRace call from doubling the tick
        // rate.
        handler!!.removeCallbacks(tickRunnable!!)

        // reschedule
        handler!!.postDelayed(tickRunnable!!, tickDelayMs)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        volumeControlStream = AudioManager.STREAM_MUSIC

        // Five lanes match the five guess buttons and tags 1 to 5.
        raceState = LaneState(5)

        setContentView(R.layout.activity_main)

        levelDrawer = findViewById<LevelDrawer>(R.id.levelDrawer)
        // The view gets the same LaneState object the tick writes, so it draws the positions
        // updated here.
        levelDrawer?.setLevel(raceState!!)

        // The no-argument Handler uses the current thread's looper, so ticks run on the UI thread
        // that creates this activity.
        handler = Handler()

        tickRunnable = object : Runnable {
            override fun run() {
                handler!!.removeCallbacks(tickRunnable!!)

                val state = raceState
                if (state == null) return

                // Running is checked before the game logic: when a horse wins below, the tick is
                // already rescheduled, so the next tick, about 20 ms later, finds running false
                // and shows the result.
                if (state.running) {
                    handler!!.postDelayed(tickRunnable!!, tickDelayMs) // reschedule
                } else {

                    resultPending = true
                    if (active) {
                        showDialog(if (guessedLane == state.winner) 999 else 9999)
                    }
                }

                if (state.running) { // game logic
                    state.lastTick += tickDelayMs
                    // 20 / 1000 gives 0.02 seconds per tick.
                    val secondsDelta = tickDelayMs / 1000.0f

                    var i = 0
                    val last = state.size - 1
                    if (last >= 0) {
                        while (true) { // move the horses
                            val oldPos = state.positions!![i]
                            // Moves rank * 0.02 per tick, backwards while turnedBack is set; rank 5
                            // going forward needs 150 ticks, 3 seconds, to reach 15.
                            state.positions!![i] = oldPos + (if (state.turnedBack!![i]) -(state.ranks!![i]) else state.ranks!![i]) * secondsDelta
                            // Lanes are moved in order and the return leaves at the first one
                            // reaching 15, so if two could cross on one tick, the lower lane wins
                            // and later lanes do not move.
                            if (state.positions!![i] >= 15f) { // finished a horse
                                state.winner = i + 1
                                state.running = false
                                return
                            }
                            // A backward horse flips its direction once at or below minus
                            // tickDelayMs, i.e. -20.
                            if (state.positions!![i] <= -tickDelayMs) { // one back move ends, reverse
                                state.turnedBack!![i] = !state.turnedBack!![i]
                            }
                            if (i == last) {
                                break
                            }
                            i++
                        }
                    }

                    // Subtracting 500 keeps any remainder instead of zeroing; with 20 ms ticks,
                    // lastTick reaches exactly 500 every 25 ticks.
                    if (state.lastTick >= 500L) {
                        var ci = 0
                        val lastLane = state.size - 1
                        if (lastLane >= 0) while (true) {
                            // nextFloat is in [0, 1), so each lane has an even chance of reversing
                            // at each 500 ms check.
                            if (state.random.nextFloat() >= 0.5f || state.positions!![ci] <= 0f) {
                                // reverse at random, and always when at or behind the start
                                state.turnedBack!![ci] = !state.turnedBack!![ci]
                            }
                            if (ci == lastLane) {
                                break
                            }
                            ci++
                        }
                        state.lastTick -= 500L
                    }
                }
            }
        }

        // Setting active before the check below means the guess dialog opens on every creation.
        active = true
        resultPending = false

        resetRace()

        if (active)
            showDialog(99) // show guess dialog
    }

    public override fun onPause() {
        super.onPause()
        // Cleared here so a race that ends while paused sets resultPending instead of opening a
        // dialog.
        active = false
    }

    public override fun onStart() {
        super.onStart()
        // The players are created on each onStart and released in onStop, so startRace expects to
        // run between the two.
        winSound = MediaPlayer.create(this, R.raw.nyihaha)
        loseSound = MediaPlayer.create(this, R.raw.futolo)
    }

    public override fun onStop() {
        super.onStop()
        winSound!!.release()
        loseSound!!.release()
    }

    /**
     * Handles the yes and no buttons of the win and lose dialogs: even type codes reset and reopen
     * the guess dialog, odd ones finish the host activity.
     */
    private class DialogButtonListener : DialogInterface.OnClickListener {
        private var type: Int = 0
        private var host: HorseActivity

        constructor(value: Int, callback: HorseActivity) {
            this.type = value
            this.host = callback
        }

        override fun onClick(dialog : DialogInterface?, i : Int) {
            when(type) {
                0 -> { // win
                    host.resetRace()
                    // The cast holds because both result dialogs come from the androidx
                    // AlertDialog builder.
                    if(dialog != null && (dialog as AlertDialog).isShowing) dialog.dismiss()
                    if(host.active) host.showDialog(99) // show guess dialog
                }
                1 -> { // win
                    host.finish()
                }
                2 -> { // lose
                    host.resetRace()
                    if(dialog != null && (dialog as AlertDialog).isShowing) dialog.dismiss()
                    if(host.active) host.showDialog(99) // show guess dialog
                }
                3 -> { // lose
                    host.finish()
                }
                else -> // throw NPE
                    throw NullPointerException()
            }
        }
    }

}
