/*
 * Robolectric tests of MaxVideoEntry shown in the TestHost. They check that each start action code
 * opens its screen, that the start action is not repeated after recreation, and that a screen that
 * cannot start finishes the host with a cancelled result carrying the reports. setUp prepares the
 * test device and tearDown destroys the shown host.
 */
package com.tencent.maxvideo;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.component.plugin.PluginHostActivity;
import com.tencent.maxvideo.activity.CoverActivity;
import com.tencent.maxvideo.activity.PreviewVideoActivity;
import com.tencent.maxvideo.activity.RecordActivity;
import com.tencent.maxvideo.activity.TrimVideoActivity;
import com.tencent.maxvideo.report.MakeVideoReporter;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MaxVideoEntryTest {
    @After
    public void tearDown() {
        TestHost.destroyShown();
    }

    @Before
    public void setUp() {
        TestHost.device(false);
    }

    /**
     * The class of the fragment the host shows after starting MaxVideoEntry with these arguments.
     */
    private static Class<?> shown(Bundle args) {
        return TestHost.show(MaxVideoEntry.class, args).get().getPluginFragment().getClass();
    }

    @Test
    public void eachStartActionShowsItsScreen() throws Exception {
        // Action 10086 opens the record screen.
        assertSame(RecordActivity.class, shown(TestHost.args(10086)));
        Bundle preview = TestHost.args(10010);
        preview.putString("maxvideo.file.path", TestHost.recording(3, 100).getPath());
        // Action 10010 with a file path also lands on the record screen.
        assertSame(RecordActivity.class, shown(preview));
        Bundle cover = TestHost.args(10000);
        cover.putString("maxvideo.file.vf", TestHost.recording(3, 100).getPath());
        cover.putInt("maxvideo.width", 480);
        cover.putInt("maxvideo.height", 480);
        assertSame(CoverActivity.class, shown(cover));
        Bundle trim = TestHost.args(10015);
        // The trim screen still shows when the path names a file that does not exist.
        trim.putString("file_send_path", TestHost.recording(1, 100).getPath() + "/none.mp4");
        assertSame(TrimVideoActivity.class, shown(trim));
        assertSame(PreviewVideoActivity.class, shown(TestHost.args(10016)));
        // An unrecognised action 4 leaves the entry itself shown.
        assertSame(MaxVideoEntry.class, shown(TestHost.args(4)));
    }

    @Test
    public void startActionRunsOnceAcrossRecreate() {
        // Starts with action 4, which keeps the entry, then writes action 10086 into its arguments
        // before recreating.
        ActivityController<PluginHostActivity> host = TestHost.show(MaxVideoEntry.class, TestHost.args(4));
        host.get().getPluginFragment().getArguments().putInt("maxvideo.start", 10086);
        host.recreate();
        MaxVideoFragment restored = host.get().getPluginFragment();
        // The restored fragment is still the entry with mHasStarted set, so the action written
        // before recreation did not run.
        assertSame(MaxVideoEntry.class, restored.getClass());
        assertTrue(((MaxVideoEntry) restored).mHasStarted);
    }

    @Test
    public void aHandedOffScreensResultCarriesTheReports() throws Exception {
        MakeVideoReporter.getReports();
        Bundle cover = TestHost.args(10000);
        // Unlike the first test, no width or height is given, so the host finishes with
        // RESULT_CANCELED and the first tech report contains "&errcode=4003&".
        cover.putString("maxvideo.file.vf", TestHost.recording(3, 100).getPath());
        ActivityController<PluginHostActivity> host = TestHost.show(MaxVideoEntry.class, cover);
        assertTrue(host.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(host.get()).getResultCode());
        ArrayList<String> reports = shadowOf(host.get()).getResultIntent().getStringArrayListExtra("maxvideo.report.tech");
        assertTrue(reports.toString(), reports.get(0).contains("&errcode=4003&"));
    }
}
