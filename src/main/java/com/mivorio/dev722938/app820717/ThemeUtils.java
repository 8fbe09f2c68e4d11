package com.mivorio.dev722938.app820717;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and themes out of a context's theme.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource that a theme attribute points at, or 0 when the theme does not set it.
     */
    static int resolveThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    static Context createTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's primary text colour.
     */
    static int getTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The active colour at the theme's disabled alpha.
     */
    static int getInactiveColor(Context context, int activeColor) {
        TypedArray values = context.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float alpha = values.getFloat(0, 0.5f);
        values.recycle();
        return (activeColor & 0x00ffffff) | (Math.round(alpha * (activeColor >>> 24)) << 24);
    }

    /**
     * The colour that a theme attribute gives, or 0 when the theme does not set it.
     */
    static int resolveColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }
}
