/*
 * Plugin data endpoint whose only working operation is set with the key "maxvideo.dao.encode" and
 * a Bundle value. In trim mode it starts a TrimVideoThread over a time window of a file; otherwise
 * it hands a file and action code to MaxVideoEntry.startEncode. The Messenger from the bundle is
 * passed on to that work. set returns true as soon as the work is dispatched, not when it
 * finishes; delete and get are unsupported.
 */
package com.tencent.maxvideo.dao;

import android.content.Context;
import android.os.Bundle;
import android.os.Messenger;

import com.tencent.component.plugin.PluginDAO;
import com.tencent.component.plugin.PluginManager;
import com.tencent.maxvideo.MaxVideoConst;
import com.tencent.maxvideo.MaxVideoEntry;
import com.tencent.maxvideo.mediadevice.TrimVideoThread;
import com.tencent.maxvideo.plugin.MaxVideoPlugin;
import com.tencent.maxvideo.tools.TCLog;

public class MaxVideoDAO extends PluginDAO implements MaxVideoConst {

    private static final String TAG = "MaxVideo.DAO";

    private Context mContext;

    public MaxVideoDAO(MaxVideoPlugin plugin) {
        mContext = plugin.getContext();
    }

    @Override
    public boolean delete(String key) {
        return false;
    }

    @Override
    public Object get(String key, Object params) {
        return null;
    }

    @Override
    public boolean set(String key, Object value) {
        // Logs every request, including unsupported keys, before validation.
        TCLog.i(TAG, "key = " + key + ", value = " + value);
        try {
            if ("maxvideo.dao.encode".equals(key)) {
                if (value != null && (value instanceof Bundle)) {
                    Bundle param = (Bundle) value;
                    int action = param.getInt("maxvideo.params");
                    // A parcelable that is not a Messenger throws ClassCastException here, which
                    // the catch below turns into a false return.
                    Messenger callback = (Messenger) param.getParcelable("maxvideo.callback");
                    boolean trim = param.getBoolean("trimMode");
                    if (trim) {
                        String file = param.getString("file_send_path");
                        int startTimeMs = param.getInt("start_time");
                        // The window end is start plus duration, e.g. start 2000 and duration 5000
                        // give 7000 ms.
                        int endTimeMs = startTimeMs + param.getInt("file_send_duration");
                        Bundle compressConfig = param.getBundle("MiniVideoCompressConf");
                        // Both branches run with the plugin manager's global context rather than
                        // the plugin's own context.
                        new TrimVideoThread(PluginManager.getInstance(mContext).getGlobalContext(),callback,
                                file, startTimeMs, endTimeMs, compressConfig).start();
                    } else {
                        String file = param.getString("maxvideo.file.path");
                        TCLog.d(TAG, "Encode(DAO) action = " + action + ", source = " + file + ", callback = " + callback);
                        MaxVideoEntry.startEncode(PluginManager.getInstance(mContext).getGlobalContext(), action, file, callback);
                    }

                    return true;
                } else {
                    TCLog.e(TAG, "value (" + value + ") is INVALID");
                }
            } else {
                TCLog.e(TAG, "key (" + key + ") is Not Supported");
            }
        } catch (Exception e) {
            TCLog.e(TAG, "error happend", e);
        }
        // Reached on an unsupported key, a non-Bundle or null value, or any exception.
        return false;
    }
}
