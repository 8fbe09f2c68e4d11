package com.mivorio.dev722938.app820717;

import android.content.Context;

/**
 * The app's name, for the share text.
 */
final class AppInfo {

    private AppInfo() {
    }

    /**
     * The resource id of the app's name.
     */
    static int getNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getName(Context context, int nameId) {
        return context.getString(nameId);
    }
}
