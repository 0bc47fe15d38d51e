/*
 * Feeds FrameCache 305 one-pixel frames, each coloured by its index, so that a ring of 300
 * overflows. The oldest five are dropped, positions 1 and 300 then hold frames 5 and 304, and
 * playback after load starts from frame 5.
 */
package app.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;

import com.brilator.app.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The cine ring behind the freeze screen, once more frames came in than it holds. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameCacheTest {

    /** Frame n is one pixel of colour n. */
    private static int frameOf(Bitmap bitmap) {
        // Masking off alpha leaves the value eraseColor was given without its alpha, which is the
        // frame index n.
        return bitmap.getPixel(0, 0) & 0xffffff;
    }

    @Test
    public void afterTheRingWrapsPlaybackRunsFromTheOldestFrameInOrder() throws Exception {
        FrameCache cache = new FrameCache(AppHost.app());
        for (int n = 0; n < 305; n++) {
            Bitmap frame = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            frame.eraseColor(0xff000000 | n);
            cache.add(frame);
        }
        // Adding settles in the background, so the test waits for idle and both wrapped ends
        // before reading the size; positions start at 1.
        AppHost.waitFor(() -> cache.isIdle() && frameOf(cache.getBitmap(1)) == 5
                && frameOf(cache.getBitmap(300)) == 304, 20000);
        assertEquals(300, cache.size());

        cache.load();
        for (int n = 5; n < 40; n++) {
            // A null frame fails with its index in the message.
            Bitmap shown = cache.nextBitmap();
            assertNotNull("frame " + n, shown);
            assertEquals(n, frameOf(shown));
            // the next frames are decoded in the background, ten ahead
            Thread.sleep(20);
        }
    }
}
