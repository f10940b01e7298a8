package net.mivorio.dev260045.app804495;

import android.content.Context;

/**
 * The app's name, the fallback text of a share.
 */
public final class AppInfo {

    /**
     * The resource id of the app's name (its label), which screens keep and pass to getAppName.
     */
    public static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int nameResId) {
        return context.getString(nameResId);
    }
}
