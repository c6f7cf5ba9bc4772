package app.bottombar;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Moves the FAB horizontally using y() of the offset fixed at construction. The same offset is
 * used on every call.
 */
public final class BottomAppBarFabListener extends FloatingActionButton.a_2 {
    public final BottomAppBar bottomAppBar;
    public final int translationOffset;

    public BottomAppBarFabListener(BottomAppBar bottomAppBar, int translationOffset) {
        this.bottomAppBar = bottomAppBar;
        this.translationOffset = translationOffset;
    }

    @Override // com.google.android.material.floatingactionbutton.FloatingActionButton.a_2
    public final void a(FloatingActionButton floatingActionButton) {
        floatingActionButton.setTranslationX(this.bottomAppBar.y(this.translationOffset));
        // The nested callback's b() only reads D0 and calls getClass(), so it changes no state.
        floatingActionButton.m(new FloatingActionButton.a_2() {
            @Override // com.google.android.material.floatingactionbutton.FloatingActionButton.a_2
            public final void b() {
                BottomAppBar bottomAppBar = BottomAppBarFabListener.this.bottomAppBar;
                int i = BottomAppBar.D0;
                bottomAppBar.getClass();
            }
        }, true);
    }
}
