// Stand-in for the host app's plug-in manager, which loads this plug-in and owns the host's
// context. Here it only hands out the application context of the context it was first given.
package com.tencent.component.plugin;

import android.content.Context;

public class PluginManager {
    private static PluginManager sInstance;

    private final Context mGlobalContext;

    private PluginManager(Context context) {
        mGlobalContext = context.getApplicationContext();
    }

    /** The first call must give a context; later calls may pass null. */
    public static synchronized PluginManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PluginManager(context);
        }
        return sInstance;
    }

    public Context getGlobalContext() {
        return mGlobalContext;
    }
}
