/*
 * Each test records two 1.2 s segments on the record screen, with a steady microphone tone and
 * camera frames fed, then opens the cancel sheet from the title's left button. It picks a sheet
 * item by its text at index 1, 2 or 3 of R.array.maxvideo_cancel_record. Progress is read through
 * reflection on the progress view's mTime and mDivides fields. The recording directory is read
 * from the fragment's mFileDir_clark field, so the saved, deleted or reset files can be checked on
 * disk.
 */
package com.tencent.maxvideo.activity;

import android.app.Dialog;
import android.view.View;

import com.tencent.component.plugin.PluginHostActivity;
import com.tencent.maxvideo.TestHost;
import com.tencent.maxvideo.mediadevice.VfFile;
import com.tencent.maxvideo.plugin.R;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The cancel sheet: save a draft, delete it, or retake; reopening offers the draft. */
@RunWith(RobolectricTestRunner.class)
public class DraftTest {
    @After
    public void tearDown() {
        // Destroys every host shown, so a screen from one test cannot keep the recorder busy in
        // the next.
        TestHost.destroyShown();
    }

    private PluginHostActivity host;
    private ShadowCamera camera;

    @Before
    public void setUp() throws Exception {
        TestHost.device(false);
        // Audio reads return a constant byte and sleep as long as 44.1 kHz 16-bit mono data of
        // that size would take.
        TestHost.microphone();
    }

    private void open() throws Exception {
        // The record screen is shown with start value 10086, as in PreviewSubmitTest.
        host = TestHost.show(RecordActivity.class, TestHost.args(10086)).get();
        // Returns null if the preview has not opened a camera, in which case the feed below would
        // fail.
        camera = TestHost.camera(host.findViewById(R.id.camea_preview));
        // Feeds 200 ms of frames so the preview is running before the record button is held.
        TestHost.feed(camera, 200);
    }

    /** Records two segments and picks the cancel sheet's button with that text. */
    private String recordAndCancel(int item) throws Exception {
        open();
        // Each hold presses, feeds 1200 ms of frames, releases and feeds 100 ms more, so two holds
        // make two segments.
        TestHost.hold(host, camera, 1200);
        TestHost.hold(host, camera, 1200);
        host.findViewById(R.id.btn_title_left).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        // TestHost.click matches the text exactly, so the array entry, not a hard-coded string,
        // must be used.
        String text = host.getResources().getStringArray(R.array.maxvideo_cancel_record)[item];
        assertTrue(TestHost.click(sheet.getWindow().getDecorView(), text));
        // Runs the main looper with frames for 100 ms so the chosen action completes before the
        // directory is read.
        TestHost.feed(camera, 100);
        return ((RecordActivity) host.getPluginFragment()).mFileDir_clark;
    }

    private int time() {
        // Reads the progress view's recorded time in milliseconds; it is 0 once a retake has reset
        // it.
        return ReflectionHelpers.getField(host.findViewById(R.id.progress), "mTime");
    }

    @Test
    public void saveDraftThenReopenAndLoadIt() throws Exception {
        String dir = recordAndCancel(1);
        assertTrue(host.isFinishing());
        // The frame count is read and the file closed before reopening, so the loaded draft can be
        // compared with it.
        VfFile vf = VfFile.open(VfFile.find(dir).getPath());
        int frames = vf.getFrameCount();
        vf.close();

        open();
        // Reopening the same screen must show a dialog offering the saved draft.
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        assertTrue(TestHost.click(offer.getWindow().getDecorView(), host.getString(R.string.maxvideo_yes)));
        TestHost.feed(camera, 100);
        assertEquals(dir, ((RecordActivity) host.getPluginFragment()).mFileDir_clark);
        // At about 66 ms per frame on the progress bar, 30 frames would show 1980 ms. The
        // tolerance of 70 ms allows about one frame.
        assertEquals(frames * 66, time(), 70);
        List<Integer> divides = ReflectionHelpers.getField(host.findViewById(R.id.progress), "mDivides");
        // The loaded draft shows one segment mark on the progress bar.
        assertEquals(1, divides.size());
        // Next is enabled because the loaded draft has content.
        assertTrue(host.findViewById(R.id.btn_title_right).isEnabled());
    }

    @Test
    public void deleteDraftRemovesTheRecording() throws Exception {
        String dir = recordAndCancel(2);
        assertTrue(host.isFinishing());
        assertFalse(new File(dir).exists());
        open();
        // Accepts either no dialog at all or one that is not showing, so no offer appears once the
        // draft is deleted.
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void cancelButtonRetakes() throws Exception {
        String dir = recordAndCancel(3);
        // Retake keeps the screen open. The progress time drops to 0, and the .vf in the same
        // directory holds no frames.
        assertFalse(host.isFinishing());
        assertEquals(0, time());
        VfFile vf = VfFile.open(VfFile.find(dir).getPath());
        assertEquals(0, vf.getFrameCount());
        vf.close();
    }
}
