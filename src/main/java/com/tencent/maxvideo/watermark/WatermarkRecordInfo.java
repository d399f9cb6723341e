/*
 * Converts lists of watermark records to and from a JSON array text, one object per record with
 * the keys "type", "dir", "start" and "end". Writing skips null entries and stores a null dir as
 * an empty string. Reading turns empty text, an empty array or malformed JSON into null, so a
 * round trip of an empty list gives null rather than an empty list.
 */
package com.tencent.maxvideo.watermark;

import android.text.TextUtils;

import com.tencent.maxvideo.tools.TCLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The watermark shown over one recorded range of frames, both ends inclusive.
 */
public class WatermarkRecordInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String TAG = "WatermarkRecordInfo";

    public int mType;
    public String mDir;
    public int mStartIndex;
    public int mEndIndex;

    /**
     * A null list gives "[]"; if a JSONException stops the loop, the records already put stay in
     * the array and that partial text is still returned.
     */
    public static String getJsons4WatermarkRecordInfo(List<WatermarkRecordInfo> list) {
        JSONArray array = new JSONArray();
        if (list != null) {
            try {
                for (WatermarkRecordInfo info : list) {
                    if (info == null) {
                        continue;
                    }
                    JSONObject object = new JSONObject();
                    object.put("type", info.mType);
                    object.put("dir", info.mDir == null ? "" : info.mDir);
                    object.put("start", info.mStartIndex);
                    object.put("end", info.mEndIndex);
                    array.put(object);
                }
            } catch (JSONException e) {
                TCLog.e(TAG, "to json", e);
            }
        }
        return array.toString();
    }

    /** @return the records, or null when the text holds none */
    public static List<WatermarkRecordInfo> getWatermarkRecordInfo4Jsons(String jsons) {
        if (TextUtils.isEmpty(jsons)) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(jsons);
            List<WatermarkRecordInfo> list = new ArrayList<WatermarkRecordInfo>();
            for (int i = 0; i < array.length(); i++) {
                // getJSONObject throws for an element that is not an object, which abandons the
                // whole list and returns null instead of skipping that entry.
                JSONObject object = array.getJSONObject(i);
                WatermarkRecordInfo info = new WatermarkRecordInfo();
                // optInt reads a missing or non-numeric key as 0.
                info.mType = object.optInt("type");
                // optString gives "" for a missing key, so a record written with a null dir reads
                // back with "" and never null.
                info.mDir = object.optString("dir");
                info.mStartIndex = object.optInt("start");
                info.mEndIndex = object.optInt("end");
                list.add(info);
            }
            return list.isEmpty() ? null : list;
        } catch (JSONException e) {
            TCLog.e(TAG, "from json: " + jsons, e);
            return null;
        }
    }
}
