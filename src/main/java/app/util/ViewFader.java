/*
 * Fades views in or out through one shared ObjectAnimator on the alpha property. Starting any fade
 * cancels the running one, on whatever view, and first strips its listeners. An interrupted
 * fade-out therefore never hides its view or fires its callback.
 */
package app.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;

public class ViewFader {

    private static ObjectAnimator animator;

    public interface FadeCallback {
        public void onFadeEnd();
    }

    public static void fadeOutThen(View view, FadeCallback callback) {
        fadeOut(view, 0, 800, callback);
    }

    /**
     * A fade-out always starts from full opacity. When it ends, the view becomes INVISIBLE and the
     * callback runs, so callback must not be null.
     */
    synchronized public static void fadeOut(View view, float alpha, long duration, FadeCallback callback) {
        if (animator != null) {
            animator.removeAllListeners();
            animator.cancel();
        }
        animator = ObjectAnimator
                .ofFloat(view, "alpha", 1.0F, 0.0F);

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {

                super.onAnimationEnd(animation);
                view.setVisibility(View.INVISIBLE);
                callback.onFadeEnd();
            }

        });

        animator.start();
    }

    public static void fadeIn(View view) {

        fadeInAnimated(view, 0, 800);
    }


    synchronized public static void fadeInAnimated(View view, float alpha, long duration) {

        if (animator != null) {
            animator.removeAllListeners();

            animator.cancel();
        }
        // Visibility is set before animating so that the rising alpha can be seen.
        view.setVisibility(View.VISIBLE);

        animator = ObjectAnimator
                .ofFloat(view, "alpha", 0.0F, 1.0F);




        animator.start();
    }


}
