/*
 * A preference screen with three list preferences for format, frame rate and size. Their choices
 * can be replaced by string arrays passed as Intent extras under the keys below; any missing or
 * empty pair keeps the lists defined in the XML resource. Pressing back opens RecordActivity and
 * closes this screen.
 */
package com.tencent.maxvideo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;

import com.tencent.maxvideo.plugin.R;

public class SettingActivity extends PreferenceActivity {
	/**
	 * Static, but reassigned by each constructor call to this class's simple name.
	 */
	private static String TAG;
	ListPreference mFormat;
	ListPreference mFrameRate;
	ListPreference mSize;

	/**
	 * Each setting takes a pair of extras: the entries are the labels shown, and the entry values
	 * are what gets stored.
	 */
	public static final String FORMAT_ENTRIES = "format_entries";
	public static final String FORMAT_ENTRYVALUES = "format_entryvalues";

	public static final String FRAMERATE_ENTRIES = "framerate_entries";
	public static final String FRAMERATE_ENTRYVALUES = "framerate_entryvalues";

	public static final String SIZE_ENTRIES = "size_entries";
	public static final String SIZE_ENTRYVALUES = "size_entryvalues";

	public SettingActivity() {

		TAG = getClass().getSimpleName();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.maxvideo_setting_preference);

		// These keys must match the preference keys in the XML resource. A missing one leaves the
		// field null, and setEntry then skips it.
		mFormat = (ListPreference) findPreference("format_id");

		mFrameRate = (ListPreference) findPreference("framerate_id");

		mSize = (ListPreference) findPreference("size_id");

		// getStringArrayExtra returns null when the extra is absent, which makes setEntry leave
		// that list unchanged.
		String[] entriesFormat = getIntent().getStringArrayExtra(FORMAT_ENTRIES);

		String[] entryvaluesFormat = getIntent().getStringArrayExtra(FORMAT_ENTRYVALUES);

		setFormat(entriesFormat, entryvaluesFormat);

		String[] entriesFrameRate = getIntent().getStringArrayExtra(FRAMERATE_ENTRIES);

		String[] entryvaluesFrameRate = getIntent().getStringArrayExtra(FRAMERATE_ENTRYVALUES);

		setFrameRate(entriesFrameRate, entryvaluesFrameRate);

		String[] entriesSize = getIntent().getStringArrayExtra(SIZE_ENTRIES);

		String[] entryvaluesSize = getIntent().getStringArrayExtra(SIZE_ENTRYVALUES);

		setSize(entriesSize, entryvaluesSize);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only the first back press is handled here; key repeats fall through to the default
		// handling. It opens RecordActivity and finishes, instead of the default back behaviour.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {

			Intent intent = new Intent(this, RecordActivity.class);

			startActivity(intent);
			finish();

			return true;

		} else {

			return super.onKeyDown(keyCode, event);
		}
	}

	private void setFormat(CharSequence[] entries, CharSequence[] entryvalues) {

		setEntry(mFormat, entries, entryvalues);

	}

	private void setFrameRate(CharSequence[] entries, CharSequence[] entryvalues) {

		setEntry(mFrameRate, entries, entryvalues);

	}

	private void setSize(CharSequence[] entries, CharSequence[] entryvalues) {

		setEntry(mSize, entries, entryvalues);
	}

	private void setEntry(ListPreference list, CharSequence[] entries, CharSequence[] entryvalues) {

		// Replaces the list only when the preference exists and both arrays are non-empty.
		// Otherwise the resource-defined choices stay. The two array lengths are not compared.
		if (list == null || entries == null || entries.length <= 0 || entryvalues == null || entryvalues.length <= 0) {

			return;
		}

		list.setEntries(entries);
		list.setEntryValues(entryvalues);
	}

}
