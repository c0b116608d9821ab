package com.melridor.horserace

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.WindowManager
import app.render.LaneState
import app.render.RenderThread

/**
 * Draws five vertical lanes with one horse each, its height on screen proportional to its
 * position.
 */
class LevelDrawer : SurfaceView, SurfaceHolder.Callback {
    private var renderThread: RenderThread? = null
    private var raceState: LaneState? = null

    private var goalDistance = 0f

    private var paint: Paint? = null
    private var viewWidth = 0
    private var viewHeight = 0
    private var laneWidth = 0f

    private var horseBitmap: Bitmap? = null
    private var horseRect: RectF? = null
    private val horseMatrix = Matrix()

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        holder.addCallback(this)
        isFocusable = true
    }

    fun setLevel(state: LaneState) {
        raceState = state
        // Must equal the 15 finish line in the tick, so a winning horse is drawn at the bottom
        // edge.
        goalDistance = 15f

        // get screen size
        val wManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val defDisplay = wManager.defaultDisplay
        viewWidth = defDisplay.width
        viewHeight = defDisplay.height

        // Uses the display width, not this view's width; 1080 px gives 216 px lanes.
        laneWidth = viewWidth / 5f
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        raceState!!.running = true
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        paint = Paint()
        val resources = context.resources
        horseBitmap = BitmapFactory.decodeResource(resources, R.drawable.horse)

        // render loop
        renderThread = RenderThread(this.holder, this)
        renderThread?.running = true
        renderThread?.start()

        horseRect = RectF()
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        var run = true
        renderThread!!.running = false
        // join is retried after an interruption, so this does not return while the render thread
        // may still draw on the surface.
        while(run) {
            try {
                renderThread!!.join() // wait for render thread to die
                run = false
                renderThread = null
            }
            catch(e : InterruptedException) {
            }
        }
    }

    public override fun onDraw(canvas: Canvas?) {
        if(canvas == null) return
        if(raceState == null) return

        // background
        canvas.drawColor(Color.BLACK)

        val right = viewWidth.toFloat()
        val bottom = viewHeight.toFloat()
        // draw base for race track
        paint!!.color = -4856291
        paint!!.style = Paint.Style.FILL
        canvas.drawRect(0f, 0f, right, bottom, paint!!)

        // draw lanes
        paint!!.color = -14503604
        // Lanes 2 and 4 get the second color, giving alternating stripes.
        canvas.drawRect(laneWidth, 0f, 2f * laneWidth, bottom, paint!!)
        canvas.drawRect(3f * laneWidth, 0f, 4f * laneWidth, bottom, paint!!)

        // draw borders between lanes
        paint!!.color = Color.WHITE
        for(k in 1..4) {
            // Each border is laneWidth / 7.5 wide, centred on a lane edge; 28.8 px for 216 px
            // lanes.
            canvas.drawRect(k * laneWidth - (laneWidth / 15f), 0f, k * laneWidth + (laneWidth / 15f), bottom, paint!!)
        }

        // drawing the characters
        paint!!.color = Color.BLUE
        paint!!.style = Paint.Style.FILL

        for(j in 1..5) { // foreach horse
            val position = raceState!!.positionOf(j)
            val turned = raceState!!.isTurnedBack(j)

            // Centre of lane j is laneWidth * (j - 0.5): 108, 324, 540 px and so on for 216 px
            // lanes.
            val centerX = laneWidth / 2.0f * (j * 2 - 1)
            // vertical position of the horse on screen
            val horseY = position / goalDistance * viewHeight

            if (horseRect == null) horseRect = RectF()
            horseRect!!.set(centerX - (laneWidth / 2f), horseY - laneWidth, centerX + (laneWidth / 3f), horseY + laneWidth)

            val w = 5f * laneWidth / 6f // new horse draw width
            val h = 2f * laneWidth // new horse draw height
            val scaleWidth = w / horseBitmap!!.width
            val scaleHeight = h / horseBitmap!!.height

            horseMatrix.reset()

            if (!turned) {
                horseMatrix.setScale(scaleWidth, scaleHeight)

                horseMatrix.postTranslate(centerX - w / 2f, horseY - h / 2f) // move to correct position after scaling
            } else { // handle outwards-going horses
                horseMatrix.setScale(scaleWidth, -scaleHeight) // reverse vertical direction

                // With a negative y scale bitmap row 0 lands at the translate point and rows run
                // upward, so translating to horseY + h/2 keeps the flipped image over horseY - h/2
                // to horseY + h/2.
                horseMatrix.postTranslate(centerX - w / 2f, horseY + h / 2f) // move to correct position after scaling and reversal
            }

            canvas.drawBitmap(horseBitmap!!, horseMatrix, paint)
        }
    }
}
