// Stand-in for PlayIconView of the YouTube-style play icon library (not served here): a view that
// shows a play or pause icon (PlayIconDrawable) and toggles between them, morphing over the
// animation duration when asked to animate. toggle() tells the state listener; setIconState sets
// the state without telling it.
package rm.com.youtubeplayicon;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class PlayIconView extends View {

    public interface StateListener {
        void onStateChanged(PlayIconView view);
    }

    private final PlayIconDrawable drawable = new PlayIconDrawable();
    private PlayIconDrawable.IconState iconState = PlayIconDrawable.IconState.PLAY;
    private long animationDuration = 300;
    private TimeInterpolator interpolator;
    private StateListener stateListener;
    private ValueAnimator animator;

    public PlayIconView(Context context) {
        this(context, null);
    }

    public PlayIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        drawable.setColor(Color.WHITE);
    }

    public void setColor(int color) {
        drawable.setColor(color);
        invalidate();
    }

    public void setAnimationDuration(long duration) {
        animationDuration = duration;
    }

    public void setInterpolator(TimeInterpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void setStateListener(StateListener listener) {
        stateListener = listener;
    }

    public void setIconState(PlayIconDrawable.IconState state) {
        if (animator != null) {
            animator.cancel();
        }
        iconState = state;
        drawable.setProgress(state == PlayIconDrawable.IconState.PAUSE ? 1f : 0f);
        invalidate();
    }

    /** Switches between play and pause and tells the state listener. */
    public void toggle(boolean animated) {
        iconState = iconState == PlayIconDrawable.IconState.PLAY
                ? PlayIconDrawable.IconState.PAUSE : PlayIconDrawable.IconState.PLAY;
        float target = iconState == PlayIconDrawable.IconState.PAUSE ? 1f : 0f;
        if (animator != null) {
            animator.cancel();
        }
        if (animated) {
            animator = ValueAnimator.ofFloat(drawable.getProgress(), target);
            animator.setDuration(animationDuration);
            if (interpolator != null) {
                animator.setInterpolator(interpolator);
            }
            animator.addUpdateListener(animation -> {
                drawable.setProgress((float) animation.getAnimatedValue());
                invalidate();
            });
            animator.start();
        } else {
            drawable.setProgress(target);
            invalidate();
        }
        if (stateListener != null) {
            stateListener.onStateChanged(this);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        drawable.setBounds(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawable.draw(canvas);
    }
}
