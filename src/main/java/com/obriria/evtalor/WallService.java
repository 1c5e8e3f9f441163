/*
 * Live wallpaper that fills its surface with solid black and repeats the paint every 500 ms while
 * it is visible. Each WallEngine owns a Handler and a Runnable that calls drawFrame, and drawFrame
 * reposts that Runnable only while the visible flag is set. Becoming visible or a surface change
 * triggers an immediate frame. Hiding, surface destruction and engine destruction remove the
 * pending Runnable, and the last two also clear the flag, which stops the loop.
 */
package com.obriria.evtalor;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public class WallService extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new WallEngine();
    }

    private class WallEngine extends Engine {

        /**
         * The no-argument Handler binds to the looper of the thread that creates the engine, so
         * the repeated frames run on that thread.
         */
        final private Handler handler = new Handler();
        private boolean visible = false;
        final private Runnable drawRunnable = new Runnable() {
            @Override
            public void run() {
                drawFrame();
            }
        };

        private void drawFrame() {
            SurfaceHolder holder = getSurfaceHolder();
            Canvas canvas = null;
            try {
                // lockCanvas can return null when the surface is not ready; then nothing is
                // painted, but the reschedule below still runs.
                canvas = holder.lockCanvas();
                if (canvas != null) {
                    Paint paint = new Paint();
                    paint.setColor(Color.BLACK);
                    canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);
                }
            } finally {
                // Runs in finally so a locked canvas is always posted back, even if drawing
                // throws.
                if (canvas != null) {
                    holder.unlockCanvasAndPost(canvas);
                }
            }

            // Removing first keeps at most one pending frame when drawFrame is also called from
            // onVisibilityChanged or onSurfaceChanged while a frame is already queued.
            handler.removeCallbacks(drawRunnable);
            if (visible) {
                handler.postDelayed(drawRunnable, 500);
            }
        }

        @Override
        public void onVisibilityChanged(boolean isVisible) {
            visible = isVisible;
            if (isVisible) {
                drawFrame();
            } else {
                handler.removeCallbacks(drawRunnable);
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            drawFrame();
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            // Clearing the flag as well as the callbacks keeps a drawFrame that is already running
            // from queueing another frame.
            visible = false;
            handler.removeCallbacks(drawRunnable);
            super.onSurfaceDestroyed(holder);
        }

        @Override
        public void onDestroy() {
            visible = false;
            handler.removeCallbacks(drawRunnable);
            super.onDestroy();
        }

    }

}
