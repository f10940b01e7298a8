package net.mivorio.dev260045.app804495;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours of a theme named by a theme attribute (the screens read R.attr.toolbar_theme).
 */
public final class ThemeUtils {

    /** The resource the attribute points to in the context's theme; 0 when it does not resolve. */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context's theme with the style themeResId laid over it. */
    public static Resources.Theme loadTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Resources.Theme theme) {
        return color(theme, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /** The theme's secondary text colour, else fallback. */
    public static int getTintColor(Resources.Theme theme, int fallback) {
        return color(theme, android.R.attr.textColorSecondary, fallback);
    }

    private static int color(Resources.Theme theme, int attr, int fallback) {
        TypedArray values = theme.obtainStyledAttributes(new int[] {attr});
        int color = values.getColor(0, fallback);
        values.recycle();
        return color;
    }
}
