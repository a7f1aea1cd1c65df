package com.obmeren.badshahheartless;

import android.content.Context;

/** The app label used by the "listening to" fallback share text. */
final class AppColors {
    private AppColors() {
    }

    /** The key getAppLabel takes: the string resource of the app's label (0 when the label is plain text). */
    static int getAppLabelId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getAppLabel(Context context, int labelRes) {
        if (labelRes != 0)
            return context.getString(labelRes);
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
