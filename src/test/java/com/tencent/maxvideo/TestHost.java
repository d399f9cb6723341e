package com.tencent.maxvideo;

import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;

import com.tencent.component.plugin.PluginHostActivity;
import com.tencent.maxvideo.common.GloableValue;
import com.tencent.maxvideo.mediadevice.CodecParam;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowStatFs;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device and host for tests: a back (and optionally front) camera with flash, free space on
 * the store dir, and the host activity showing a plug-in fragment.
 */
public class TestHost {
    /**
     * Passed as "maxvideo.uin" in every args bundle and used to init GloableValue for recordings.
     */
    public static final long UIN = 10001L;

    /**
     * Controllers in the order they were shown, so destroyShown can tear all of them down.
     */
    private static final List<ActivityController<PluginHostActivity>> sShown = new ArrayList<ActivityController<PluginHostActivity>>();

    /** Registers the cameras and the flash feature, and 1 GB free on the plug-in's store dir. */
    public static void device(boolean frontCamera) {
        // screens of earlier tests stay registered with the process-wide recorder: start anew
        org.robolectric.util.ReflectionHelpers.setStaticField(com.tencent.maxvideo.mediadevice.AVCodec.class, "sInstance", null);
        org.robolectric.util.ReflectionHelpers.setStaticField(com.tencent.maxvideo.mediadevice.RecordManager.class, "sInstance", null);
        // The capture lock is static too, so a lock left set by an earlier test is cleared here.
        com.tencent.maxvideo.mediadevice.Lock.CAPTURE_LOCK = false;
        // Controllers kept from an earlier test are dropped here without being destroyed.
        sShown.clear();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0 is always the back camera, and id 1 is the front camera when it is asked
        // for.
        ShadowCamera.addCameraInfo(0, back);
        if (frontCamera) {
            Camera.CameraInfo front = new Camera.CameraInfo();
            front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(1, front);
        }
        FeatureInfo flash = new FeatureInfo();
        flash.name = PackageManager.FEATURE_CAMERA_FLASH;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addSystemAvailableFeature(flash);
        // The store dir path is read only after the application is set, and the directory is
        // created so that StatFs and file writes have a real place.
        GloableValue.setApplication(RuntimeEnvironment.getApplication());
        new File(GloableValue.sdcardDirPath).mkdirs();
        // Tests that need a different amount call freeSpace again after this.
        freeSpace(1024L * 1024 * 1024);
    }

    public static void freeSpace(long bytes) {
        // Bytes become whole blocks, rounded down. The total is registered as twice the free
        // count, and free equals available.
        int blocks = (int) (bytes / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(GloableValue.sdcardDirPath, blocks * 2, blocks, blocks);
    }

    public static Bundle args(int start) {
        Bundle args = new Bundle();
        args.putInt("maxvideo.start", start);
        args.putLong("maxvideo.uin", UIN);
        return args;
    }

    /** The host activity showing the fragment class with the arguments, resumed and idle. */
    public static ActivityController<PluginHostActivity> show(Class<?> fragment, Bundle args) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PluginHostActivity.class)
                .putExtra(PluginHostActivity.EXTRA_FRAGMENT, fragment.getName())
                .putExtra(PluginHostActivity.EXTRA_ARGS, args);
        // setup() takes the activity through create, start and resume. The idle then runs the
        // tasks those steps posted to the main looper.
        ActivityController<PluginHostActivity> controller = Robolectric.buildActivity(PluginHostActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        sShown.add(controller);
        return controller;
    }

    /** Pauses, stops and destroys every host shown so far, so no screen outlives its test. */
    public static void destroyShown() {
        for (ActivityController<PluginHostActivity> controller : sShown) {
            // Lifecycle order; a controller already destroyed inside its test is not shown here
            // again.
            controller.pause().stop().destroy();
        }
        sShown.clear();
    }

    /** The shadow of the camera that the preview view opened, or null before it opens. */
    public static ShadowCamera camera(android.view.View preview) throws Exception {
        // Private field read by reflection, so a rename breaks only at run time.
        java.lang.reflect.Field field = com.tencent.maxvideo.mediadevice.CameraPreview.class.getDeclaredField("mCameraControl");
        field.setAccessible(true);
        Camera camera = ((com.tencent.maxvideo.mediadevice.CameraControl) field.get(preview)).getCameraInstance();
        return camera == null ? null : shadowOf(camera);
    }

    /** A 640x480 NV21 frame: luma 50 on the left half, 200 on the right, grey chroma. */
    public static byte[] nv21() {
        // NV21 is a full-size luma plane plus interleaved chroma at half size: 640 × 480 × 3 / 2 =
        // 460800 bytes.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        for (int y = 0; y < 480; y++) {
            java.util.Arrays.fill(frame, y * 640, y * 640 + 320, (byte) 50);
            java.util.Arrays.fill(frame, y * 640 + 320, y * 640 + 640, (byte) 200);
        }
        // 128 is neutral chroma, so the frame has no colour.
        java.util.Arrays.fill(frame, 640 * 480, frame.length, (byte) 128);
        return frame;
    }

    /** Feeds camera frames for about ms milliseconds of real time, running the main looper. */
    public static void feed(ShadowCamera camera, long ms) throws InterruptedException {
        byte[] frame = nv21();
        // Wall-clock time with one frame about every 30 ms, so 200 ms sends about 6 frames. The
        // do-while sends at least one frame even for 0 ms.
        long end = System.currentTimeMillis() + ms;
        do {
            camera.invokePreviewCallback(frame);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        } while (System.currentTimeMillis() < end);
        // Runs the tasks posted by the last frame.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Holds the record button of the shown screen for about ms while the camera sends frames. */
    public static void hold(android.app.Activity host, ShadowCamera camera, long ms) throws InterruptedException {
        android.view.View record = host.findViewById(com.tencent.maxvideo.plugin.R.id.btn_record);
        touch(record, android.view.MotionEvent.ACTION_DOWN);
        feed(camera, ms);
        touch(record, android.view.MotionEvent.ACTION_UP);
        // Frames keep coming for 100 ms after release, while the recorder handles the up event.
        feed(camera, 100);
    }

    /** A touch on the view at its origin. */
    public static void touch(android.view.View view, int action) {
        long now = android.os.SystemClock.uptimeMillis();
        // Down time and event time are both now, at x 1 and y 1 with no meta state.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    /** Clicks the button of the shown dialog (or view tree) whose text is the given one. */
    public static boolean click(android.view.View view, CharSequence text) {
        // The whole text must match. The search goes depth first, and only the first match is
        // clicked.
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) {
            view.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (click(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The microphone hears a steady tone. */
    public static void microphone() {
        // Every read fills the buffer with 7 and returns it in full.
        org.robolectric.shadows.ShadowAudioRecord.setSource(new org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                java.util.Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 7);
                try {
                    // Sleeps as long as the bytes last as 16-bit mono at 44100 Hz: 8820 bytes take
                    // 100 ms. An interrupt ends the read with 0 bytes.
                    Thread.sleep(sizeInBytes * 1000L / (2 * 44100));
                } catch (InterruptedException e) {
                    return 0;
                }
                return sizeInBytes;
            }
        });
    }

    /**
     * A recording's source dir as the recorder leaves it: a .vf of frames of one grey level each
     * (frame i has luma 40 + 10 * i) and a .af of silence.
     */
    public static File recording(int frames, int audioBytes) throws IOException {
        // GloableValue is set up for the UIN before the store dir is used. nanoTime gives a fresh
        // dir on each call.
        GloableValue.init(UIN);
        File dir = new File(GloableValue.sdcardDirPath, "rec" + System.nanoTime());
        dir.mkdirs();
        int w = CodecParam.mDstVideoWidth;
        int h = CodecParam.mDstVideoHeight;
        // Layout: width and height as big-endian ints, then frames of w × h × 3 / 2 bytes. The
        // file takes the dir's name plus .vf or .af.
        DataOutputStream vf = new DataOutputStream(new FileOutputStream(new File(dir, dir.getName() + ".vf")));
        vf.writeInt(w);
        vf.writeInt(h);
        byte[] frame = new byte[w * h * 3 / 2];
        for (int i = 0; i < frames; i++) {
            // Luma is cast to a byte, so past frame 21 it wraps: frame 22 gives 260, which becomes
            // 4. With 20 frames the last luma is 230.
            java.util.Arrays.fill(frame, 0, w * h, (byte) (40 + 10 * i));
            java.util.Arrays.fill(frame, w * h, frame.length, (byte) 128);
            vf.write(frame);
        }
        vf.close();
        FileOutputStream af = new FileOutputStream(new File(dir, dir.getName() + ".af"));
        // Zero bytes are silence, and 0 audioBytes leaves the .af empty.
        af.write(new byte[audioBytes]);
        af.close();
        return dir;
    }

    /** The first child of the group of that class, or null. */
    public static <T> T child(ViewGroup group, Class<T> type) {
        // Direct children only, in child order; no deeper search.
        for (int i = 0; i < group.getChildCount(); i++) {
            if (type.isInstance(group.getChildAt(i))) {
                return type.cast(group.getChildAt(i));
            }
        }
        return null;
    }
}
