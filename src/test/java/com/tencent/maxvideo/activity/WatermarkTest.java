/*
 * Robolectric tests cover the watermark pager on the record screen and the code around it. They
 * feed host packages through the args list, add and remove pages with update broadcasts, open the
 * store, parse the list entries, load with no watermark directory and write range JSON with a
 * recording. Host packages are built by copying bg.png from the news20131204 package under the
 * watermark directory into a cache directory. Pages are inspected through the adapter's fragments,
 * and real-time waits with looper drains let frame images load. tearDown clears BaseActivity's
 * static watermark id, which would otherwise outlive the screen.
 */
package com.tencent.maxvideo.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.component.plugin.PluginHostActivity;
import com.tencent.maxvideo.QZoneVideoWatermarkManagerProxy;
import com.tencent.maxvideo.TestHost;
import com.tencent.maxvideo.common.GloableValue;
import com.tencent.maxvideo.mediadevice.AVCodec;
import com.tencent.maxvideo.plugin.R;
import com.tencent.maxvideo.watermark.LoadWatermark;
import com.tencent.maxvideo.watermark.ViewPagerAdapter;
import com.tencent.maxvideo.watermark.WatermarkInfo;
import com.tencent.maxvideo.watermark.WatermarkRecordInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The watermark pager of the record screen, the store, the host's broadcasts and the recorded ranges. */
@RunWith(RobolectricTestRunner.class)
public class WatermarkTest {
    private PluginHostActivity host;
    private ViewPager pager;

    @Before
    public void setUp() {
        TestHost.device(false);
        TestHost.microphone();
        // Runs before any test reads GloableValue.watermarkFileDirPath, which hostPackage and the
        // empty-directory test rely on.
        GloableValue.init(TestHost.UIN);
    }

    @After
    public void tearDown() {
        TestHost.destroyShown();
        // The field is static, so without this reset a watermark chosen in one test would carry
        // into the next.
        ReflectionHelpers.setStaticField(BaseActivity.class, "mWatermarkId", "");
    }

    /** A host watermark package: a copy of the news package in its own dir. */
    private static String hostPackage(String name) throws Exception {
        // Only bg.png is copied, read in one call into a buffer of the file's length; the returned
        // directory path goes into list entries and broadcasts.
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        dir.mkdirs();
        File bg = new File(GloableValue.watermarkFileDirPath + "/news20131204/bg.png");
        byte[] bytes = new byte[(int) bg.length()];
        new FileInputStream(bg).read(bytes);
        new FileOutputStream(new File(dir, "bg.png")).write(bytes);
        return dir.getPath();
    }

    private void open(Bundle args) {
        host = TestHost.show(RecordActivity.class, args).get();
        pager = (ViewPager) host.findViewById(R.id.watermark);
    }

    private Bitmap pageImage(int page) {
        // The page fragment's album image is null until a frame has been loaded into it.
        Drawable drawable = ((ImageView) ((ViewPagerAdapter) pager.getAdapter()).getItem(page).getView().findViewById(R.id.album_imgview)).getDrawable();
        return drawable == null ? null : ((BitmapDrawable) drawable).getBitmap();
    }

    private static void waitFrames(long ms) throws InterruptedException {
        // Alternates 20 ms of real sleep with draining the main looper until ms of real time pass,
        // so frames loaded in the background and the posted UI updates both move on.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void pagerNavigationFramesAndBroadcasts() throws Exception {
        // Each host entry has the form id;path;1; broken has no separator, and the pager ends up
        // with 10 pages in all.
        Bundle args = TestHost.args(10086);
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < 5; i++) {
            list.add("host" + i + ";" + hostPackage("host" + i) + ";1");
        }
        list.add("broken");
        args.putStringArrayList("watermark_update_list", list);
        open(args);
        assertEquals(10, pager.getAdapter().getCount());

        // The counter is one-based over the page count: page 1 of 10 reads 2/10.
        pager.setCurrentItem(1);
        TextView number = (TextView) host.findViewById(R.id.navigation_num);
        assertEquals(View.VISIBLE, number.getVisibility());
        assertEquals("2/10", number.getText().toString());

        // Samples four corners of page 1's image every 70 ms, up to 40 times, until two different
        // samples prove the page cycles through frames.
        java.util.Set<String> seen = new java.util.HashSet<String>();
        for (int i = 0; i < 40 && seen.size() < 2; i++) {
            waitFrames(70);
            Bitmap image = pageImage(1);
            if (image != null) seen.add(image.getPixel(60, 60) + "," + image.getPixel(420, 60) + "," + image.getPixel(60, 420) + "," + image.getPixel(420, 420));
        }
        assertTrue(seen.size() > 1);

        // The permission is granted before the update broadcasts are sent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.jalnovik.maxvideo.permission.watermark");
        String added = hostPackage("added");
        // An add broadcast names an id, a path and a description array; after one looper drain the
        // pager has 11 pages.
        host.sendBroadcast(new Intent("minivideo.watermark_update")
                .putExtra("watermark_update_list_change_mode", "add").putExtra("watermark_id", "added")
                .putExtra("watermark_path", added).putExtra("watermark_desc", new String[]{"0"}));
        ShadowLooper.idleMainLooper();
        assertEquals(11, pager.getAdapter().getCount());
        // Each page is made current once, so all eleven have been shown before the deletes.
        for (int i = 0; i < 11; i++) {
            pager.setCurrentItem(i);
        }
        // Deleting host0 and added leaves 9 pages; the number counter is then GONE while the
        // navigation bar stays VISIBLE.
        host.sendBroadcast(new Intent("minivideo.watermark_update")
                .putExtra("watermark_update_list_change_mode", "del").putExtra("watermark_id", "host0")
                .putExtra("watermark_path", list.get(0).split(";")[1]).putExtra("watermark_desc", new String[]{"1"}));
        host.sendBroadcast(new Intent("minivideo.watermark_update")
                .putExtra("watermark_update_list_change_mode", "del").putExtra("watermark_id", "added")
                .putExtra("watermark_path", added).putExtra("watermark_desc", new String[]{"0"}));
        ShadowLooper.idleMainLooper();
        assertEquals(9, pager.getAdapter().getCount());
        assertEquals(View.GONE, number.getVisibility());
        assertEquals(View.VISIBLE, host.findViewById(R.id.navigation).getVisibility());
        // the later pages move down: the page of host1 now at 5 shows host1's frames
        ViewPagerAdapter adapter = (ViewPagerAdapter) pager.getAdapter();
        // Later pages shift down by one: page i shows host entry i - 4, so page 5 is host1 and
        // page 8 is host4.
        for (int i = 5; i < 9; i++) {
            assertEquals(list.get(i - 4).split(";")[1], adapter.getItem(i).getWatermarkInfo().mDir);
        }
        pager.setCurrentItem(5);
        // The shifted page must still load its image within 40 waits of 70 ms.
        for (int i = 0; i < 40 && pageImage(5) == null; i++) {
            waitFrames(70);
        }
        assertNotNull(pageImage(5));
        // Re-adding host0 appends it as page 9, not at its old place.
        host.sendBroadcast(new Intent("minivideo.watermark_update")
                .putExtra("watermark_update_list_change_mode", "add").putExtra("watermark_id", "host0")
                .putExtra("watermark_path", list.get(0).split(";")[1]).putExtra("watermark_desc", new String[]{"1"}));
        ShadowLooper.idleMainLooper();
        pager.setCurrentItem(9);
        assertEquals(list.get(0).split(";")[1], adapter.getItem(9).getWatermarkInfo().mDir);
    }

    @Test
    public void broadcastListKeepsEntriesOfTwoFieldsOrMore() {
        Bundle bundle = new Bundle();
        // a;/x has two fields and c;/y;1 three, both kept; b has one field and is dropped, so c
        // comes second.
        bundle.putStringArrayList("watermark_update_list", new ArrayList<String>(Arrays.asList("a;/x", "b", "c;/y;1")));
        List<String[]> infos = QZoneVideoWatermarkManagerProxy.getWatermarkInfosFromIntent(bundle);
        assertEquals(2, infos.size());
        assertEquals("c", infos.get(1)[0]);
    }

    @Test
    public void withoutTheWatermarkDirOnlyTheNoneEntryIsListed() throws Exception {
        // The walk is sorted in reverse so files are deleted before their directories; without the
        // directory only the one entry of type 0 is loaded.
        java.nio.file.Files.walk(new File(GloableValue.watermarkFileDirPath).toPath())
                .sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        List<WatermarkInfo> list = LoadWatermark.getData(new Bundle());
        assertEquals(1, list.size());
        assertEquals(0, list.get(0).mType);
    }

    @Test
    public void storeOpensAndMissingRequestedWatermarkOpensItAtOnce() {
        open(TestHost.args(10086));
        // The store control starts the watermark market activity.
        host.findViewById(R.id.layout_watermark_store).performClick();
        Intent store = shadowOf(host).getNextStartedActivity();
        assertTrue(store.getComponent().getClassName().endsWith("QZoneVideoWatermarkMarketActivity"));

        Bundle args = TestHost.args(10086);
        // Asking for an id that is not installed makes the screen start an intent with the
        // watermark action as soon as it opens.
        args.putString("maxvideo.watermark.id", "notInstalled");
        open(args);
        store = shadowOf(host).getNextStartedActivity();
        assertNotNull(store);
        assertEquals("com.tencent.maxvideo.watermark", store.getAction());
    }

    @Test
    public void submittedRangesCarryTheWatermarkShownAtNext() throws Exception {
        open(TestHost.args(10086));
        // Page 1 is current while both holds record.
        pager.setCurrentItem(1);
        ShadowCamera camera = TestHost.camera(host.findViewById(R.id.camea_preview));
        TestHost.feed(camera, 200);
        TestHost.hold(host, camera, 1200);
        TestHost.hold(host, camera, 1200);
        String dir = ((RecordActivity) host.getPluginFragment()).mFileDir_clark;
        // As in the record test, the first next opens the preview; page 2 is chosen before the
        // second next submits.
        host.findViewById(R.id.btn_title_right).performClick();
        TestHost.feed(camera, 300);
        pager.setCurrentItem(2);
        host.findViewById(R.id.btn_title_right).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(Activity.RESULT_OK, shadowOf(host).getResultCode());
        Intent result = shadowOf(host).getResultIntent();
        assertEquals(dir, result.getStringExtra("maxvideo.file.path"));
        assertTrue(new File(result.getStringExtra("maxvideo.file.cover")).length() > 0);
        // The JSON must hold two ranges, both pointing at a news20131204 directory, and the second
        // must start after the first ends.
        byte[] json = new byte[(int) new File(dir, AVCodec.WATERMARK_FILE).length()];
        new FileInputStream(new File(dir, AVCodec.WATERMARK_FILE)).read(json);
        List<WatermarkRecordInfo> ranges = WatermarkRecordInfo.getWatermarkRecordInfo4Jsons(new String(json, "UTF-8"));
        assertEquals(2, ranges.size());
        for (WatermarkRecordInfo range : ranges) {
            assertTrue(range.mDir.endsWith("news20131204"));
        }
        assertTrue(ranges.get(1).mStartIndex > ranges.get(0).mEndIndex);
    }
}
