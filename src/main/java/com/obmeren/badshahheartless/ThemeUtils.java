package com.obmeren.badshahheartless;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Theme attribute, colour and toolbar-theme helpers. */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour the context's theme gives the attribute (e.g. R.attr.colorPrimary). */
    static int getThemeColorPrimary(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, Color.TRANSPARENT);
        } finally {
            a.recycle();
        }
    }

    /** The resource (e.g. a theme) the context's theme gives the attribute; 0 when none. */
    static int getThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, false))
            return 0;
        return value.resourceId != 0 ? value.resourceId : value.data;
    }

    /** The context seen through the given theme. */
    static Context resolveThemeResource(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The primary text colour of a themed context: the active colour of the toolbar's icons. */
    static int toolbarTextColor(Context themed) {
        return getThemeColorPrimary(themed, android.R.attr.textColorPrimary);
    }

    /** The inactive colour: the given colour faded by the theme's disabled alpha. */
    static int blendThemeColor(Context themed, int color) {
        TypedArray a = themed.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }
}
