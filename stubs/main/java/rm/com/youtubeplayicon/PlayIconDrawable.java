// Stand-in for PlayIconDrawable of the YouTube-style play icon library (not served here): draws
// the icon of PlayIconView in one colour, a play triangle at progress 0 that morphs into two
// pause bars at progress 1. IconState names the two states.
package rm.com.youtubeplayicon;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class PlayIconDrawable extends Drawable {

    public enum IconState {
        PLAY, PAUSE
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private float progress = 0f;

    void setColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    float getProgress() {
        return progress;
    }

    void setProgress(float progress) {
        this.progress = progress;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect area = getBounds();
        float size = Math.min(area.width(), area.height()) * 0.6f;
        float left = area.exactCenterX() - size / 2f, top = area.exactCenterY() - size / 2f;
        float right = left + size, bottom = top + size, middle = left + size / 2f, bar = size * 0.35f;
        path.reset();
        // Each piece is four corners as play shape, then four corners as pause shape: the left
        // half of the triangle becomes the left bar and the right half the right bar.
        addPiece(left, top, middle, top + size / 4f, middle, bottom - size / 4f, left, bottom,
                left, top, left + bar, top, left + bar, bottom, left, bottom);
        addPiece(middle, top + size / 4f, right, top + size / 2f, right, top + size / 2f, middle, bottom - size / 4f,
                right - bar, top, right, top, right, bottom, right - bar, bottom);
        canvas.drawPath(path, paint);
    }

    private void addPiece(float... corners) {
        for (int i = 0; i < 4; i++) {
            float x = corners[2 * i] + (corners[8 + 2 * i] - corners[2 * i]) * progress;
            float y = corners[2 * i + 1] + (corners[9 + 2 * i] - corners[2 * i + 1]) * progress;
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        path.close();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
