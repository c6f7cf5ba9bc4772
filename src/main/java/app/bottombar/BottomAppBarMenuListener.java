package app.bottombar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import androidx.appcompat.widget.ActionMenuView;

import com.google.android.material.bottomappbar.BottomAppBar;

public final class BottomAppBarMenuListener extends AnimatorListenerAdapter {
    public boolean cancelled;
    public final BottomAppBar bottomAppBar;
    public final ActionMenuView actionMenuView;
    public final int menuIndex;
    public final boolean fromCollapsed;

    public BottomAppBarMenuListener(BottomAppBar bottomAppBar, ActionMenuView actionMenuView, int menuIndex, boolean fromCollapsed) {
        this.bottomAppBar = bottomAppBar;
        this.actionMenuView = actionMenuView;
        this.menuIndex = menuIndex;
        this.fromCollapsed = fromCollapsed;
    }

    /**
     * Animator still calls onAnimationEnd after a cancel; this flag makes that call skip its work.
     */
    @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
    public final void onAnimationCancel(Animator animator) {
        this.cancelled = true;
    }

    @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
    public final void onAnimationEnd(Animator animator) {
        if (this.cancelled) {
            return;
        }
        // z is taken before A0 is reset. It is true exactly when the menu is cleared and k() runs
        // below.
        boolean z = this.bottomAppBar.A0 != 0;
        BottomAppBar bottomAppBar = this.bottomAppBar;
        int pendingMenu = bottomAppBar.A0;
        // A0 is reset before k(), so a later animation end reads 0 and does not apply the same
        // value again.
        bottomAppBar.A0 = 0;
        if (pendingMenu != 0) {
            bottomAppBar.getMenu().clear();
            bottomAppBar.k(pendingMenu);
        }
        this.bottomAppBar.C(this.actionMenuView, this.menuIndex, this.fromCollapsed, z);
    }
}
