/*
 * Robolectric tests drive the segmented record screen inside a plugin host. setUp prepares the
 * fake device and microphone, opens the screen and feeds its shadow camera, so each test starts
 * with live preview frames. The first test records with timed holds of the record control and
 * checks several results: the next button, the progress bar's private time and divide list, the
 * frame and audio files on disk, two-step deletion and the preview that next opens. The second
 * test checks how many frames are written when callbacks arrive in bursts or stop.
 */
package com.tencent.maxvideo.activity;

import android.view.View;
import android.view.ViewGroup;

import com.tencent.component.plugin.PluginHostActivity;
import com.tencent.maxvideo.TestHost;
import com.tencent.maxvideo.common.TCTimer;
import com.tencent.maxvideo.mediadevice.CameraPreview;
import com.tencent.maxvideo.mediadevice.VfFile;
import com.tencent.maxvideo.mediaplay.TMMMediaView;
import com.tencent.maxvideo.plugin.R;
import com.tencent.maxvideo.widget.TCProgressBar;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest {
    @After
    public void tearDown() {
        TestHost.destroyShown();
    }

    private PluginHostActivity host;
    private RecordActivity screen;
    private ShadowCamera camera;

    @Before
    public void setUp() throws Exception {
        TestHost.device(false);
        TestHost.microphone();
        open();
    }

    /**
     * The shadow camera is taken from the preview view after the screen is shown, and it is fed
     * before any test presses record.
     */
    private void open() throws Exception {
        host = TestHost.show(RecordActivity.class, TestHost.args(10086)).get();
        screen = (RecordActivity) host.getPluginFragment();
        camera = TestHost.camera(host.findViewById(R.id.camea_preview));
        TestHost.feed(camera, 200);
    }

    /**
     * The file is closed in the finally block, so a throwing getFrameCount still releases it; each
     * call reopens the file and reflects the current state on disk.
     */
    private int frames() throws Exception {
        VfFile vf = VfFile.open(VfFile.find(screen.mFileDir_clark).getPath());
        try {
            return vf.getFrameCount();
        } finally {
            vf.close();
        }
    }

    /**
     * The list is read from the progress bar's private field, so renaming that field breaks this
     * only at run time; two holds leave one entry here, and one confirmed delete leaves none.
     */
    private List<Integer> divides() {
        return ReflectionHelpers.getField(host.findViewById(R.id.progress), "mDivides");
    }

    @Test
    public void holdToRecordSegmentsDeleteAndPreview() throws Exception {
        View next = host.findViewById(R.id.btn_title_right);
        // One hold is not enough to enable next; the second pushes the bar's recorded time past
        // 2000 and enables it.
        TestHost.hold(host, camera, 1200);
        assertFalse(next.isEnabled());
        TestHost.hold(host, camera, 1200);
        assertTrue(next.isEnabled());
        int time = ReflectionHelpers.getField(host.findViewById(R.id.progress), "mTime");
        assertTrue(time > 2000);
        assertEquals(1, divides().size());

        // The last frame written should hold the fed camera picture: offset 100*480+240 is row
        // 100, column 240 of a 480-wide plane, and & 0xff reads the signed byte as 0..255.
        int all = frames();
        VfFile vf = VfFile.open(VfFile.find(screen.mFileDir_clark).getPath());
        byte[] frame = new byte[vf.frameSize];
        vf.readFrame(all - 1, frame);
        vf.close();
        assertEquals(50, frame[100 * 480 + 240] & 0xff);
        assertEquals(200, frame[400 * 480 + 240] & 0xff);
        File dir = new File(screen.mFileDir_clark);
        assertTrue(new File(dir, dir.getName() + ".af").length() > 0);

        // The first click only arms the warning on the last divide; the second removes the
        // segment, so the bar's time must match the remaining frame count within 70 and the file
        // shrinks.
        View delete = host.findViewById(R.id.layout_local_video);
        delete.performClick();
        assertTrue(((TCProgressBar) host.findViewById(R.id.progress)).isWarnLastDivide());
        delete.performClick();
        assertEquals(0, divides().size());
        int left = ReflectionHelpers.getField(host.findViewById(R.id.progress), "mTime");
        assertEquals(TCTimer.getTime4Cnt(frames()), left, 70);
        assertTrue(frames() < all);

        // A fresh hold restores enough recorded time for next; the extra frames let the preview
        // start before its view and retake label are checked.
        TestHost.hold(host, camera, 1200);
        next.performClick();
        TestHost.feed(camera, 300);
        ViewGroup middle = (ViewGroup) host.findViewById(R.id.layout_middle);
        assertTrue(middle.getChildAt(0) instanceof TMMMediaView);
        assertEquals(host.getString(R.string.maxvideo_retake), ((android.widget.Button) host.findViewById(R.id.btn_title_left)).getText());
    }

    /** Two camera frames in one millisecond, and a take's timer ticks with no new camera frame. */
    @Test
    public void previewFramesAndTicksWithoutThem() throws Exception {
        // Each of the 50 rounds resets the first-frame state and then delivers the same frame
        // twice back to back.
        CameraPreview preview = (CameraPreview) host.findViewById(R.id.camea_preview);
        byte[] frame = TestHost.nv21();
        for (int i = 0; i < 50; i++) {
            preview.setFirstFrame();
            camera.invokePreviewCallback(frame);
            camera.invokePreviewCallback(frame);
        }

        TestHost.hold(host, camera, 600);
        // The count is taken after a normal hold, so only frames written during the next press are
        // measured.
        int written = preview.getWriteFrameCount();
        View record = host.findViewById(R.id.btn_record);
        // The press lasts 500 ms of real time with no camera callbacks, and the main looper is
        // drained before release, so timer ticks alone may add at most one written frame.
        TestHost.touch(record, android.view.MotionEvent.ACTION_DOWN);
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        TestHost.touch(record, android.view.MotionEvent.ACTION_UP);
        assertTrue(preview.getWriteFrameCount() - written <= 1);
    }
}
