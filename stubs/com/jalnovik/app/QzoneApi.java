// Stand-in for the host's sign-in and membership API. It signs nobody in and sells nothing:
// the uin is the one the host started the plug-in with, membership is "no" unless a test sets
// it, opening membership opens nothing, and the cover view is a plain image of the cover.
package com.jalnovik.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tencent.maxvideo.common.GloableValue;

import java.util.Map;

public class QzoneApi {
    private static boolean sYellowVip = false;

    /** For tests only: what the membership check answers. */
    public static void setQzoneYellowVipForTest(boolean isVip) {
        sYellowVip = isVip;
    }

    public static long getUin() {
        return GloableValue.sUin;
    }

    public static boolean isQzoneYellowVip() {
        return sYellowVip;
    }

    public static void goOpenYellowVip(Activity activity, String aid, String extra, int requestCode) {
    }

    public static Object createVideoCoverView(Context hostContext, Activity activity, ViewGroup parent, long uin,
                                              Map<String, String> extInfo) {
        ImageView view = new ImageView(activity);
        view.setImageBitmap(BitmapFactory.decodeFile(extInfo.get("strVideoCoverPic")));
        parent.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return new CoverView();
    }

    public static class CoverView {
        public void onResume() {
        }

        public void onPause() {
        }

        public void onDestroy() {
        }
    }
}
