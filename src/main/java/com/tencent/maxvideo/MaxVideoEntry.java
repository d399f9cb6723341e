/*
 * Entry fragment for the video plugin. On its first start it reads an action code from its
 * arguments, then either swaps the host's plugin fragment for the matching screen or starts or
 * cancels a background encode. The mHasStarted flag is saved and restored across recreation, so
 * the dispatch in onStart runs once per launch even though onStart runs again whenever the
 * fragment comes back into view. startEncode gives the same encode control without a fragment.
 * onActivityResult attaches pending report strings to the result before finishing.
 */
package com.tencent.maxvideo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Messenger;

import com.tencent.component.plugin.PluginHostActivity;
import com.tencent.maxvideo.activity.CoverActivity;
import com.tencent.maxvideo.activity.PreviewVideoActivity;
import com.tencent.maxvideo.activity.RecordActivity;
import com.tencent.maxvideo.activity.TrimVideoActivity;
import com.tencent.maxvideo.mediadevice.EncodeThread;
import com.tencent.maxvideo.report.MakeVideoReporter;
import com.tencent.maxvideo.tools.TCLog;

import java.util.ArrayList;

public class MaxVideoEntry extends MaxVideoFragment
{
    private static final String TAG = "MaxVideoEntry";
    /**
     * Set on the first onStart and carried through saved state. While it is true, onStart skips
     * dispatch, so a rotation or a return from another screen does not open the target screen a
     * second time.
     */
    public boolean mHasStarted = false;

    /**
     * Starts empty, but becomes null when arguments exist without the watermark key, because
     * getString returns null for a missing key.
     */
    public String mWaterMarkId = "";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        TCLog.d(TAG, MaxVideoEntry.class.getClassLoader().toString());
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
        {
            // Restoring the flag here stops a recreated fragment from dispatching its start action
            // again.
            mHasStarted = savedInstanceState.getBoolean("maxvideo.entry.hasstarted");
            TCLog.d(TAG, "onCreate() savedInstanceState!=null mHasStarted=" + mHasStarted);
        } else
        {
            TCLog.d(TAG, "onCreate() savedInstanceState==null");
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if (mHasStarted == true)
        {
            TCLog.i(TAG, "onStart() HAS START");
            return;
        }
        mHasStarted = true;

        Bundle args = getArguments();
        if (args != null)
        {
            mWaterMarkId = args.getString("maxvideo.watermark.id");
        }
        TCLog.d(TAG, "mWaterMarkId =" + mWaterMarkId);
        TCLog.d(TAG, "onStart() " + args);
        if (args != null)
        {
            // A missing action defaults to -1, which matches no case in startAction, so nothing is
            // opened.
            int action = args.getInt("maxvideo.start", -1);
            startAction(action, args);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putBoolean("maxvideo.entry.hasstarted", mHasStarted);
        super.onSaveInstanceState(outState);
    }

    /**
     * Routes an action code to its screen. The five screen codes hand the same arguments, with the
     * target class name, to the host's replacePluginFragment, and do nothing when the activity is
     * not a PluginHostActivity. Codes 10010 and 10086 both lead to RecordActivity. Unknown codes
     * pass through the switch with no effect.
     */
    public void startAction(int action, Bundle arguments)
    {
        // The uin is read only for the log line below.
        long uin = arguments.getLong("maxvideo.uin", -1);

        TCLog.i(TAG, "action=" + action + " uin=" + uin);

        switch (action)
        {
            case 10000: // cover
                if (this.getActivity() instanceof PluginHostActivity
                        && this.getActivity() != null)
                {
                    ((PluginHostActivity) this.getActivity()).replacePluginFragment(CoverActivity.class.getName(), arguments);
                    TCLog.i(TAG, "ACTION_COVER replacePluginFragment");
                }

                break;
            case 10016: // trim preview
                if (this.getActivity() instanceof PluginHostActivity
                        && this.getActivity() != null)
                {
                    ((PluginHostActivity) this.getActivity()).replacePluginFragment(PreviewVideoActivity.class.getName(), arguments);
                    TCLog.i(TAG, "ACTION_TRIMPREVIEW replacePluginFragment");
                }
                break;
            case 10015: // trim
                if (this.getActivity() instanceof PluginHostActivity
                        && this.getActivity() != null)
                {
                    ((PluginHostActivity) this.getActivity()).replacePluginFragment(TrimVideoActivity.class.getName(), arguments);
                    TCLog.i(TAG, "ACTION_TRIM replacePluginFragment");
                }
                break;
            case 10086: // record
                if (this.getActivity() instanceof PluginHostActivity
                        && this.getActivity() != null)
                {
                    ((PluginHostActivity) this.getActivity()).replacePluginFragment(RecordActivity.class.getName(), arguments);
                    TCLog.i(TAG, "ACTION_RECORD replacePluginFragment");
                }
                break;
            case 10010: // preview
                if (this.getActivity() instanceof PluginHostActivity
                        && this.getActivity() != null)
                {
                    ((PluginHostActivity) this.getActivity()).replacePluginFragment(RecordActivity.class.getName(), arguments);
                    TCLog.i(TAG, "ACTION_PREVIEW replacePluginFragment");
                }
                break;
            case 12315: // encode
                // Set before getParcelable so that unparceling the extras resolves classes through
                // the host activity's class loader.
                arguments.setClassLoader(this.getActivity().getClassLoader());
                Messenger callback = arguments.getParcelable("maxvideo.callback");
                String path = arguments.getString("maxvideo.file.path");

                // sub action 23333 cancels the running encoder
                int subAction = arguments.getInt("maxvideo.params", 12315);
                // Because the sub action defaults to 12315, any value other than 23333, including
                // a missing one, takes the start branch.
                if (subAction == 23333)
                {
                    EncodeThread.cancelCurrentEncoder();
                    TCLog.d(TAG, "Encode Cancel with [Path = " + path + "]");
                } else
                {
                    if (callback != null)
                    {
                        // Encoding runs on its own thread and holds the application context, so it
                        // is not tied to this fragment, which finishes right after.
                        EncodeThread encodeTask = new EncodeThread(this.getActivity().getApplicationContext(), callback, path);
                        encodeTask.start();
                        TCLog.d(TAG, "Encode Start with [Path = " + path + ", Callback = " + callback.toString() + "]");
                    } else
                    {
                        TCLog.e(TAG, "Encode Start Failed: (Path) = " + path + ", (Callback) = " + callback);
                    }
                }

                // Reached in both branches, even when the callback is missing, so the entry
                // fragment never stays open after an encode request.
                finish();

                break;

        }
    }

    /**
     * Same cancel-or-start logic as the encode case in startAction, for callers that have a
     * Context instead of fragment arguments. It finishes nothing, and a null callback only logs an
     * error and starts no thread.
     */
    public static void startEncode(Context context, int subAction, String path, Messenger callback)
    {
        if (subAction == 23333)
        {
            EncodeThread.cancelCurrentEncoder();
            TCLog.i(TAG, "Encode Cancel with [Path = " + path + "]");
        } else
        {
            if (callback != null)
            {
                EncodeThread encodeTask = new EncodeThread(context.getApplicationContext(), callback, path);
                encodeTask.start();
                TCLog.i(TAG, "Encode Start with [Path = " + path + ", Callback = " + callback.toString() + "]");
            } else
            {
                TCLog.e(TAG, "Encode Start Failed: (Path) = " + path + ", (Callback) = " + callback);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Intent intent = data;
        ArrayList<String> array;
        // Reports are attached only when there is at least one. With none, the caller's intent,
        // possibly null, is passed through unchanged.
        array = MakeVideoReporter.getReports();
        if (array.size() > 0)
        {
            if (intent == null)
            {
                // Created only so the report list has somewhere to go when the finished activity
                // returned no data.
                intent = new Intent();
            }
            intent.putStringArrayListExtra("maxvideo.report.tech", array);
        }
        setResult(resultCode, intent);
        finish();
    }
}
