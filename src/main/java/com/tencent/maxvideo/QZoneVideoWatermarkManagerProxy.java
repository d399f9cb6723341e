/*
 * Keeps the current watermark list in sync with broadcasts from the host. Constructing the proxy
 * registers it as a permission-guarded receiver, and destroy unregisters it. Each matching
 * broadcast replaces the cached list with the parsed entries. When the broadcast's change mode is
 * add or del, the proxy also passes the id, path and description array to every registered
 * listener. updateInvalidWatermarks sends a request broadcast in the other direction.
 */
package com.tencent.maxvideo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.tencent.maxvideo.tools.TCLog;

import java.util.ArrayList;
import java.util.List;

public class QZoneVideoWatermarkManagerProxy extends BroadcastReceiver
{
    private static final String TAG = "QZoneVideoWatermarkManagerProxy";

    public static final String INTENT_PARAM_WATERMARK_ID = "watermark_id";
    public static final String INTENT_PARAM_WATERMARK_PATH = "watermark_path";
    public static final String INTENT_PARAM_WATERMARK_DESC = "watermark_desc";

    private static final String BROADCAST_ACTION_NAME = "minivideo.watermark_update";
    private static final String INTENT_PARAM_WATERMARK_LIST = "watermark_update_list";
    private static final String INTENT_PARAM_WATERMARK_CHANGE_MODE = "watermark_update_list_change_mode";
    private static final String CHANGE_MODE_ADD = "add";
    private static final String CHANGE_MODE_DEL = "del";

    /**
     * Each entry holds one watermark's fields split on ';'. The whole list is replaced on every
     * matching broadcast.
     */
    private List<String[]> mCurrWatermarkIds = new ArrayList<String[]>();
    private List<WatermarkListUpdateListener> mListeners = new ArrayList<WatermarkListUpdateListener>();
    private Context mContext;

    public QZoneVideoWatermarkManagerProxy(Context context)
    {
        mContext = context;
        init();
    }

    private void init()
    {
        IntentFilter intentFilter = new IntentFilter(BROADCAST_ACTION_NAME);
        // Only senders holding the named permission can reach this receiver, and the null handler
        // makes onReceive run on the main thread. Registration happens in the constructor, so each
        // proxy needs destroy to release it.
        mContext.registerReceiver(this, intentFilter, "com.jalnovik.maxvideo.permission.watermark", null);
    }

    public void destroy()
    {
        // Unregistering twice, or after the receiver was never registered, throws; the exception
        // is logged and ignored.
        try
        {
            mContext.unregisterReceiver(this);
        } catch (Exception e)
        {
            TCLog.w(TAG, "", e);
        }
    }

    public void registDataListener(WatermarkListUpdateListener listener)
    {
        // Duplicate registrations are ignored, so each listener is called at most once per event.
        if (!mListeners.contains(listener))
        {
            mListeners.add(listener);
        }
    }

    public void unregistDataListener(WatermarkListUpdateListener listener)
    {
        if (mListeners.contains(listener))
        {
            mListeners.remove(listener);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        TCLog.d(TAG, "onReceive broadcast : " + intent.getAction().toString());
        if (intent.getAction().equals(BROADCAST_ACTION_NAME))
        {
            TCLog.i(TAG, "receive watermark updated broadcast.");
            List<String[]> datas = getWatermarkInfosFromIntent(intent.getExtras());
            // getWatermarkInfosFromIntent never returns null, so this branch always runs, and a
            // broadcast without the list extra clears the cached list.
            if (datas != null)
            {
                mCurrWatermarkIds.clear();
                mCurrWatermarkIds.addAll(datas);
            }
            TCLog.d(TAG, "onReceive watermark datas: " + datas);
            String changemode = intent.getStringExtra(INTENT_PARAM_WATERMARK_CHANGE_MODE);
            String id = intent.getStringExtra(INTENT_PARAM_WATERMARK_ID);
            String path = intent.getStringExtra(INTENT_PARAM_WATERMARK_PATH);
            // Any other or missing change mode updates only the cache and notifies no listener.
            if (CHANGE_MODE_ADD.equals(changemode))
            {
                String desc[] = intent.getStringArrayExtra(INTENT_PARAM_WATERMARK_DESC);
                notifyAdded(id, path, desc);
            } else if (CHANGE_MODE_DEL.equals(changemode))
            {
                String desc[] = intent.getStringArrayExtra(INTENT_PARAM_WATERMARK_DESC);
                notifyDeleted(id, path, desc);
            }
        }
    }

    private void notifyUpdate()
    {
        TCLog.i(TAG, "minivideo watermark notify updated");
        for (WatermarkListUpdateListener listener : mListeners)
        {
            listener.onWatermarkListUpdated(mCurrWatermarkIds);
        }
    }

    private void notifyAdded(String id, String path, String desc[])
    {
        TCLog.i(TAG, "minivideo watermark notify added:" + id + " " + path);
        for (WatermarkListUpdateListener listener : mListeners)
        {
            listener.onWatermarkAdded(id, path, desc);
        }
    }

    private void notifyDeleted(String id, String path, String desc[])
    {
        TCLog.i(TAG, "minivideo watermark notify deleted:" + id + " " + path);
        for (WatermarkListUpdateListener listener : mListeners)
        {
            listener.onWatermarkDeleted(id, path, desc);
        }
    }

    /**
     * Parses the watermark list carried by the broadcast.
     *
     * @param bundle
     * @return one entry per watermark, holding its ';'-separated fields (at least two)
     */
    public static List<String[]> getWatermarkInfosFromIntent(Bundle bundle)
    {
        List<String[]> result = new ArrayList<String[]>();

        if (bundle == null)
        {
            return result;
        }

        ArrayList<String> ids = bundle.getStringArrayList(INTENT_PARAM_WATERMARK_LIST);
        String[] infos;
        String recvinfo = "";
        if (ids != null)
        {
            for (String str : ids)
            {
                // Collected only for the log line below.
                recvinfo = recvinfo + str + " | ";
                // split drops trailing empty strings. So "id;" yields one field and is skipped,
                // "id;path" yields two and is kept, and a string with no ';' is skipped.
                infos = str.split(";");
                if (infos != null && infos.length >= 2)
                {
                    result.add(infos);
                }
            }
        }

        TCLog.i(TAG, "watermark content:" + recvinfo);
        return result;
    }

    /**
     * Broadcasts a request to update the invalid watermark ids.
     */
    public void updateInvalidWatermarks()
    {
        // Sent without a receiver permission, so any receiver registered for this action gets it;
        // nothing here waits for an answer.
        Intent intent = new Intent("minivideo.watermark_update.request");
        intent.putExtra("request", "update_invalid_ids");
        mContext.sendBroadcast(intent);
    }

    /**
     * Add and delete callbacks are made from onReceive on the main thread. The list passed to
     * onWatermarkListUpdated is the proxy's own live list, not a copy.
     */
    public interface WatermarkListUpdateListener
    {
        public void onWatermarkListUpdated(List<String[]> watermarkIds);

        public void onWatermarkAdded(String watermarkId, String path, String[] watermarkInfos);

        public void onWatermarkDeleted(String watermarkId, String path, String[] watermarkInfos);
    }
}
