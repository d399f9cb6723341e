/*
 * One test starts the settings screen with a single format entry and value in its intent extras
 * and checks that the format list uses them, while the size list's first value is "-1" without any
 * size extras. It then checks that back is handled by starting the record screen and finishing.
 */
package com.tencent.maxvideo.activity;

import android.content.Intent;
import android.preference.ListPreference;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    @Test
    public void listsTakeTheGivenEntriesAndBackGoesToRecord() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class)
                .putExtra(SettingActivity.FORMAT_ENTRIES, new String[]{"NV21"})
                .putExtra(SettingActivity.FORMAT_ENTRYVALUES, new String[]{"17"});
        // setup() runs create, start and resume, so the preferences exist before findPreference.
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        ListPreference format = (ListPreference) activity.findPreference("format_id");
        assertArrayEquals(new CharSequence[]{"NV21"}, format.getEntries());
        assertArrayEquals(new CharSequence[]{"17"}, format.getEntryValues());
        ListPreference size = (ListPreference) activity.findPreference("size_id");
        assertEquals("-1", size.getEntryValues()[0].toString());

        // onKeyDown must return true for back, and the next started activity must be
        // RecordActivity while this one finishes.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(RecordActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
