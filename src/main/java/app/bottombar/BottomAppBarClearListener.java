package app.bottombar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.google.android.material.bottomappbar.BottomAppBar;

/**
 * Only onAnimationEnd changes the bar: it clears s0. Nothing is done when the animation starts.
 */
public final class BottomAppBarClearListener extends AnimatorListenerAdapter {
    public final BottomAppBar bottomAppBar;

    public BottomAppBarClearListener(BottomAppBar bottomAppBar) {
        this.bottomAppBar = bottomAppBar;
    }

    /**
     * Animator calls this after a cancel too, so s0 is cleared however the animation stops.
     */
    @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
    public final void onAnimationEnd(Animator animator) {
        this.bottomAppBar.s0 = null;
    }

    /**
     * Only getClass() runs here, which throws if bottomAppBar is null.
     */
    @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
    public final void onAnimationStart(Animator animator) {
        this.bottomAppBar.getClass();
    }
}
