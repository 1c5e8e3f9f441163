/*
 * Runs WallService's wallpaper engine against a small bitmap surface and counts frames while
 * advancing the main looper's clock. Becoming visible starts a redraw that repeats every 500 ms.
 * Hiding stops it, showing again redraws at once, and destroying stops it for good.
 */
package com.obriria.evtalor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;

import com.android.internal.view.BaseSurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode makes Canvas drawing change bitmap pixels, which the pixel checks need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallServiceTest {

    /**
     * The surface the system would hand the engine: a bitmap, counting the frames posted.
     */
    private static class BitmapHolder extends BaseSurfaceHolder {
        /**
         * 40 by 30 pixels; checking opposite corners shows the whole surface was filled.
         */
        final Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        int frames;

        @Override
        public Canvas lockCanvas() {
            return new Canvas(bitmap);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            // Each posted canvas counts as one frame.
            frames++;
        }

        @Override
        public boolean onAllowLockCanvas() {
            return true;
        }

        @Override
        public void onUpdateSurface() {
        }

        @Override
        public void onRelayoutContainer() {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        @Override
        public boolean isCreating() {
            return false;
        }
    }

    /**
     * Advances the main looper's clock and runs every task that falls due in that time.
     */
    private static void after(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void paintsBlackEvery500msWhileVisible() throws Exception {
        WallpaperService.Engine engine = Robolectric.buildService(WallService.class).create().get().onCreateEngine();
        BitmapHolder holder = new BitmapHolder();
        // Erased to white first, so black pixels can only come from the engine.
        holder.bitmap.eraseColor(Color.WHITE);
        // The engine draws through its private mSurfaceHolder, which is set by reflection because
        // no window is attached.
        Field field = WallpaperService.Engine.class.getDeclaredField("mSurfaceHolder");
        field.setAccessible(true);
        field.set(engine, holder);

        // Becoming visible draws at once, and the next frame is due 500 ms later. So 499 ms adds
        // none, 1 ms more adds the second, and another 1000 ms adds two, for 4.
        engine.onVisibilityChanged(true);
        assertEquals(1, holder.frames);
        assertEquals(Color.BLACK, holder.bitmap.getPixel(0, 0));
        assertEquals(Color.BLACK, holder.bitmap.getPixel(39, 29));
        after(499);
        assertEquals(1, holder.frames);
        after(1);
        assertEquals(2, holder.frames);
        after(1000);
        assertEquals(4, holder.frames);

        // While hidden, 2000 ms pass with no frame. Visible again draws immediately (5), and after
        // onDestroy no further frames come.
        engine.onVisibilityChanged(false);
        after(2000);
        assertEquals(4, holder.frames);
        engine.onVisibilityChanged(true);
        assertEquals(5, holder.frames);
        engine.onDestroy();
        after(2000);
        assertEquals(5, holder.frames);
    }
}
