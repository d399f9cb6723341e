package com.tencent.maxvideo.activity;

import android.view.MotionEvent;
import android.view.View;

import com.tencent.component.plugin.PluginHostActivity;
import com.tencent.maxvideo.TestHost;
import com.tencent.maxvideo.common.GloableValue;
import com.tencent.maxvideo.mediadevice.VfFile;
import com.tencent.maxvideo.plugin.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest {
    @Before
    public void setUp() {
        TestHost.device(false);
        TestHost.microphone();
    }

    @Test
    public void holdToRecordSegmentsAndPreview() throws Exception {
        ActivityController<PluginHostActivity> host = TestHost.show(RecordActivity.class, TestHost.args(10086));
        RecordActivity screen = (RecordActivity) host.get().getPluginFragment();
        View root = screen.getView();
        ShadowCamera camera = TestHost.camera(root.findViewById(R.id.camea_preview));
        TestHost.feed(camera, 200);
        View record = root.findViewById(R.id.btn_record);
        View next = root.findViewById(R.id.btn_title_right);

        TestHost.touch(record, MotionEvent.ACTION_DOWN);
        TestHost.feed(camera, 2500);
        TestHost.touch(record, MotionEvent.ACTION_UP);
        assertTrue(next.isEnabled());
        String dir = screen.mFileDir_clark;
        assertNotNull(dir);
        VfFile vf = VfFile.open(VfFile.find(dir).getPath());
        int firstSegment = vf.getFrameCount();
        assertTrue(firstSegment > 20);
        byte[] frame = new byte[vf.frameSize];
        vf.readFrame(firstSegment - 1, frame);
        assertEquals(50, frame[100 * 480 + 240] & 0xff);
        assertEquals(200, frame[400 * 480 + 240] & 0xff);
        vf.close();
        File af = new File(dir, new File(dir).getName() + ".af");
        assertTrue(af.length() > 0);
        System.out.println("frames " + firstSegment + " af " + af.length());
    }
}
