/*
 * Binds to the plugin's MaxVideoService, resolved by class name inside the calling context's own
 * package, and unbinds it later. The wrapper is its own ServiceConnection, and its callbacks only
 * log, so the binding keeps the service alive but the returned binder is never used.
 */
package com.tencent.maxvideo;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.tencent.maxvideo.tools.TCLog;

public class MaxVideoServiceWrapper implements ServiceConnection
{
    private static final String TAG = "MaxVideo.Plugin.Service";

    public MaxVideoServiceWrapper()
    {
    }

    public boolean startService(Context context)
    {
        if (context == null)
        {
            return false;
        }

        Intent intent = new Intent();
        ComponentName component = new ComponentName(
                context.getPackageName(),
                "com.tencent.maxvideo.MaxVideoService");
        intent.setComponent(component);

        // BIND_AUTO_CREATE creates the service if it is not running. The return value is
        // bindService's own result, false when the service could not be found or bound.
        return context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    public boolean stopService(Context context)
    {
        if (context == null)
        {
            return false;
        }

        // Unbinding a connection that is not bound throws. That exception is caught and logged,
        // and true is still returned, so true only means a non-null context was given.
        try
        {
            context.unbindService(this);
        } catch (Exception e)
        {
            TCLog.d(TAG, "Stop Service Failed: " + e.getMessage());
        }
        return true;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        TCLog.d(TAG, "Service Connected with " + name);
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        TCLog.d(TAG, "Service Disconnected with " + name);
    }
}
