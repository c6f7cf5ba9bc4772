package ui.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.google.android.material.R;

import themes.ThemedContext;

public final class ThemeOverlayUtils {
    public static final int[] themeAttrs = {android.R.attr.theme, R.attr.theme};
    public static final int[] overlayAttrs = {R.attr.materialThemeOverlay};

    /**
     * Returns context unchanged when no materialThemeOverlay is set, or when context already wraps
     * that same overlay. Repeated calls therefore do not stack wrappers.
     */
    public static Context wrapWithThemeOverlay(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attrs, overlayAttrs, defStyleAttr, defStyleRes);
        int themeResId = obtainStyledAttributes.getResourceId(0, 0);
        // Recycled before the early return, so this TypedArray is released on every path.
        obtainStyledAttributes.recycle();
        boolean z = (context instanceof ThemedContext) && ((ThemedContext) context).themeResource == themeResId;
        if (themeResId == 0 || z) {
            return context;
        }
        ThemedContext themedContext = new ThemedContext(context, themeResId);
        TypedArray themeArray = context.obtainStyledAttributes(attrs, themeAttrs);
        int androidTheme = themeArray.getResourceId(0, 0);
        int appTheme = themeArray.getResourceId(1, 0);
        themeArray.recycle();
        // Prefer android:theme, fall back to the app theme attribute
        if (androidTheme == 0) {
            androidTheme = appTheme;
        }
        // Applied with force=true on top of the overlay, so android:theme or app:theme values win
        // over the overlay's.
        if (androidTheme != 0) {
            themedContext.getTheme().applyStyle(androidTheme, true);
        }
        return themedContext;
    }
}
