/*
 * Fade and slide helpers for a View, built on its ViewPropertyAnimator. Each one animates alpha
 * and sometimes translation. In onAnimationEnd it forces the final visibility, alpha and
 * translation, then forwards to the caller's listener, which may be null. The slide-ins wait for a
 * measured size when the view has not been laid out yet.
 */
package app.ui.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public final class ViewAnimations {

    public static void fadeIn(final View view, final AnimatorListenerAdapter listener) {
        // The view is made visible at alpha 0 first, so the fade starts from transparent even if
        // the view was gone.
        view.setVisibility(View.VISIBLE);
        view.setAlpha(0f);
        // setListener is needed on every call because the view's animator is shared and keeps the
        // last listener set for later animations.
        view.animate().alpha(1f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.VISIBLE);
                view.setAlpha(1f);
                if (listener != null) {
                    listener.onAnimationEnd(animation);
                }
            }
        });
    }

    public static void fadeOut(final View view, final AnimatorListenerAdapter listener) {
        view.animate().alpha(0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The view is left GONE at alpha 0. fadeIn and the slide-ins set alpha to 0 before
                // showing it, so it can be shown again.
                view.setVisibility(View.GONE);
                view.setAlpha(0f);
                if (listener != null) {
                    listener.onAnimationEnd(animation);
                }
            }
        });
    }

    public static void slideOutDown(final View view, final AnimatorListenerAdapter listener) {
        view.animate().translationY(view.getHeight()).alpha(0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Alpha and offset are reset after hiding, so a later plain setVisibility(VISIBLE)
                // shows the view in place.
                view.setVisibility(View.GONE);
                view.setAlpha(1f);
                view.setTranslationY(0f);
                if (listener != null) {
                    listener.onAnimationEnd(animation);
                }
            }
        });
    }

    public static void slideOutRight(final View view, final AnimatorListenerAdapter listener) {
        view.animate().translationX(view.getWidth()).alpha(0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The same reset as slideOutDown, on the horizontal axis.
                view.setVisibility(View.GONE);
                view.setAlpha(1f);
                view.setTranslationX(0f);
                if (listener != null) {
                    listener.onAnimationEnd(animation);
                }
            }
        });
    }

    public static void slideInRight(final View view, final AnimatorListenerAdapter listener) {
        view.setVisibility(View.VISIBLE);
        view.setAlpha(0f);
        // A width of 0 means the view is not measured yet. Posting defers the start so the offset
        // uses the real width; if the width is still 0 by then, the view only fades in.
        if (view.getWidth() > 0) {
            startSlideInRight(view, listener);
        } else {
            view.post(new Runnable() {
                @Override
                public void run() {
                    startSlideInRight(view, listener);
                }
            });
        }
    }

    private static void startSlideInRight(final View view, final AnimatorListenerAdapter listener) {
        // The view starts one full width to the right and slides to its laid-out position.
        view.setTranslationX(view.getWidth());
        view.animate().translationX(0f).alpha(1f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.VISIBLE);
                view.setAlpha(1f);
                if (listener != null) {
                    listener.onAnimationEnd(animation);
                }
            }
        });
    }

    public static void slideInUp(final View view, final AnimatorListenerAdapter listener) {
        view.setVisibility(View.VISIBLE);
        view.setAlpha(0f);
        // The same deferral as slideInRight, using the height.
        if (view.getHeight() > 0) {
            startSlideInUp(view, listener);
        } else {
            view.post(new Runnable() {
                @Override
                public void run() {
                    startSlideInUp(view, listener);
                }
            });
        }
    }

    private static void startSlideInUp(final View view, final AnimatorListenerAdapter listener) {
        // The view starts one full height below and slides up.
        view.setTranslationY(view.getHeight());
        view.animate().translationY(0f).alpha(1f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.VISIBLE);
                view.setAlpha(1f);
                if (listener != null) {
                    listener.onAnimationEnd(animation);
                }
            }
        });
    }
}
