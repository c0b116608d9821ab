/*
 * Runs a drawing loop on its own thread: each pass locks the surface's canvas, lets the drawer
 * paint it while holding the holder's monitor, and posts the canvas. Both constructor arguments
 * are checked for null first, and the loop only runs while running is true, so it must be set
 * before start and cleared to stop.
 */
package app.render;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.view.SurfaceHolder;

import app.util.NullChecks;
import com.melridor.horserace.LevelDrawer;

/**
 * Renderthread.
 */
public final class RenderThread extends Thread {

    public final SurfaceHolder surfaceHolder;
    public final LevelDrawer drawer;

    public boolean running;

    public RenderThread(SurfaceHolder surfaceHolder, LevelDrawer drawer) {
        if (surfaceHolder == null)
            NullChecks.throwParameterNull("_surfaceholder");
        if (drawer == null)
            NullChecks.throwParameterNull("_drawer");

        this.surfaceHolder = surfaceHolder;
        this.drawer = drawer;
    }
    @SuppressLint("WrongCall")
    @Override
    public void run() {
        // running is re-read once per frame, so clearing it ends the loop after the current frame.
        while (running) {
            Canvas canvas = null;
            try {
                canvas = surfaceHolder.lockCanvas(null);
                synchronized (surfaceHolder) {
                    drawer.onDraw(canvas);
                }
            } finally {
                // lockCanvas can return null, so only a canvas that was actually locked is posted,
                // even when onDraw throws.
                if (canvas != null)
                    surfaceHolder.unlockCanvasAndPost(canvas);
            }
        }
    }
}
