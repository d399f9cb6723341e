/*
 * Keeps static lists of watermark entries and of package folder names, both rebuilt by getData
 * from the watermark folder and the launch bundle. Folder entries come in a fixed-then-unordered
 * sequence, bundle entries follow, and the WatermarkInfo(0) entry is placed first when absent.
 * addWater and deleteWater then edit the same list object that getData returned.
 * copyWatermarkFromAssetsToDir seeds the folder from assets once per CodecParam version, and the
 * remaining helpers split paths and test names.
 */
package com.tencent.maxvideo.watermark;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.maxvideo.QZoneVideoWatermarkManagerProxy;
import com.tencent.maxvideo.common.GloableValue;
import com.tencent.maxvideo.common.LocalConfig;
import com.tencent.maxvideo.mediadevice.CodecParam;
import com.tencent.maxvideo.tools.TCLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class LoadWatermark {
	public static final String TAG = "LoadWatermark";
	/**
	 * Set at class load, so GloableValue.application must exist before any member here is used.
	 */
	private static AssetManager assetManager = GloableValue.application.getAssets();
	/**
	 * destory sets this to null; getData and addWater make a new list, while deleteWater returns
	 * false until then.
	 */
	private static List<WatermarkInfo> mWatermarkPath = new ArrayList<WatermarkInfo>();

	/**
	 * Gets names only for the four fixed-order folders and for bundle or addWater entries, not for
	 * other folders on disk; destory leaves it alone.
	 */
	private static List<String> mWatermarkIds = new ArrayList<String>(); // 记录水印id

	private static WatermarkInfo mNoneWatermark = new WatermarkInfo(0);
	private static String KEY_VERSION = "LoadWatermark_key_Version";

	public static void destory() {
		if(mWatermarkPath != null){
			mWatermarkPath.clear();
			mWatermarkPath = null;
		}
	}

	/**
	 * Reloads on every call, so addWater entries not found again on disk or in the bundle are
	 * lost; callers hold the shared list itself, not a copy.
	 */
	public static List<WatermarkInfo> getData(Bundle intentBundle) {
		if (mNoneWatermark == null) mNoneWatermark = new WatermarkInfo(0);
		if (mWatermarkPath == null) mWatermarkPath = new ArrayList<WatermarkInfo>();
		loadWater(intentBundle);

		if (!mWatermarkPath.contains(mNoneWatermark)) {
			// 添加一个位置
			mWatermarkPath.add(0, mNoneWatermark);
		}
		return mWatermarkPath;
	}
	// 删除水印
	public static boolean deleteWater(final String path, final String yellow) {
		if (mWatermarkPath == null || TextUtils.isEmpty(path)) {
			return false;
		}
		boolean isDelete = false;
		Iterator<WatermarkInfo> e = mWatermarkPath.iterator();
		while (e.hasNext()) {
			WatermarkInfo m = e.next();
			// The none entry (type 0) is never removed; only the first entry whose directory
			// matches is deleted, with its id.
			if (m.mType != 0 &&
                    m.mDir.equals(path)) {
				e.remove();
				mWatermarkIds.remove(getSubString(path));
				isDelete = true;
				break;
			}
		}
		return isDelete;
	}

	/**
	 * An empty path, one missing on disk, or one already some entry's mDir returns false and
	 * changes nothing; otherwise a type-2 entry is appended at the end.
	 */
	public static boolean addWater(final String path, final String yellow) {
		if (TextUtils.isEmpty(path)) {
			return false;
		}

		if (mWatermarkPath == null) {
			mWatermarkPath = new ArrayList<WatermarkInfo>();
		}

		if (!(new File(path)).exists()) {
			TCLog.w(TAG, "addWater() file not exist.");
			return false;
		}

		boolean isWatermarkExist = false;
		for (WatermarkInfo m : mWatermarkPath) { // 检查水印是否存在
			if (path.equals(m.mDir)) {
				isWatermarkExist = true;
				break;
			}
		}

		if (isWatermarkExist) {
			TCLog.w(TAG, "addWater() already exist. path=" + path);
			return false;
		}
		else {
			WatermarkInfo watermark = new WatermarkInfo(2);
			watermark.mDir = path;
			watermark.mYellowFlag = strToInt(yellow);
			LoadWatermark.setBgMusicFlag(watermark);
			mWatermarkPath.add(watermark);
			mWatermarkIds.add(getSubString(path));
		}
		return true;
	}

	/**
	 * Sets mBgMusicPath only when the package folder holds a bg.mp3 file.
	 */
	private static void setBgMusicFlag(WatermarkInfo watermark){
		if(watermark == null){
			return;
		}
		String bgMusicPath = watermark.mDir + File.separator + "bg.mp3"; // 判断水印包中是否有bg音乐文件
		if((new File(bgMusicPath)).exists()){
			watermark.mBgMusicPath = bgMusicPath;
		}
	}

	/**
	 * Null, empty, or text Integer.valueOf rejects, such as "1a", gives 0; only the last case is
	 * logged.
	 */
	private static int strToInt(String string) {
		if (!TextUtils.isEmpty(string)) {
			try {
				return Integer.valueOf(string);
			} catch (Exception ex) {
				TCLog.e(TAG, "string to int err", ex);
			}
		}
		return 0;
	}

	private static void loadWater(Bundle intentBundle) {
		// The ids are cleared with the list, so they follow only this load.
		mWatermarkPath.clear();
		mWatermarkIds.clear();
		//	获得文件夹的list集合
		File temp = new File(GloableValue.watermarkFileDirPath);
		String[] fileList = temp.list();

		// temp.list() returns null when the directory is missing, which lists no folders.
		HashSet<String> set = new HashSet<String>(Arrays.asList(fileList == null ? new String[0] : fileList));

		// Folders named here that exist come first in this order and get ids; other folders follow
		// in unspecified HashSet order without ids.
		String[] orderAry = {
				"child20131204",
				"news20131204",
				"brithday20131204",
				"interview20131204"
		};
		//	按固定顺序排到前面
		for (String fileName : orderAry) {
			if (set.contains(fileName)) {
				fillWatermarkPathByName(fileName);
				set.remove(fileName);
			    mWatermarkIds.add(fileName);
			}
		}
		for (String fileName : set) {
			fillWatermarkPathByName(fileName);
		}

		TCLog.d(TAG, "watermarks1: "+mWatermarkPath.toString());

		//	获得启动时传入的动态水印
		List<String[]> watermarks = QZoneVideoWatermarkManagerProxy.getWatermarkInfosFromIntent(intentBundle);

		if (watermarks != null) {
			for (String watermarkinfo[] : watermarks) {
				// A bundle entry needs three or more strings, a non-empty first and second, with
				// the second naming an existing folder; the third is parsed as the yellow flag.
				// Any other entry is skipped.
				if (watermarkinfo.length > 2) {
					if (!TextUtils.isEmpty(watermarkinfo[0]) && !TextUtils.isEmpty(watermarkinfo[1])) {
						if ((new File(watermarkinfo[1])).exists()) {
							WatermarkInfo m = new WatermarkInfo(2);
							m.mDir = watermarkinfo[1];
							m.mYellowFlag = strToInt(watermarkinfo[2]);
							LoadWatermark.setBgMusicFlag(m);
							mWatermarkPath.add(m);
							mWatermarkIds.add(getSubString(m.mDir));
						}
					}
				}
			}
		}
		TCLog.d(TAG, "watermarks2: "+mWatermarkPath.toString());
	}

	/**
	 * Records no id; loadWater adds ids itself for the fixed-order folders.
	 */
	private static void fillWatermarkPathByName( String fileName) {
		WatermarkInfo m = new WatermarkInfo(2);
		m.mDir = GloableValue.watermarkFileDirPath +java.io.File.separator + fileName;
		m.mYellowFlag = 0;
		LoadWatermark.setBgMusicFlag(m);
		mWatermarkPath.add(m);
	}

	public static boolean isWatermarkExist(String watermarkId){
        if(mWatermarkIds == null){
            TCLog.d(TAG, "error mWatermarkIds == null");
            return false;
        }
		return mWatermarkIds.contains(watermarkId);
	}

	/**
	 * Takes the text after the last separator: with "/", both "/a/pkg" and "pkg" give "pkg", while
	 * "/a/pkg/" gives null because the index equals the length.
	 */
	public static String getSubString(String dir){
		if(TextUtils.isEmpty(dir)){
			return null;
		}
		String subDir = null;
		int i = dir.lastIndexOf(File.separator)+1;
		if(i >= 0 && i< dir.length()){
			subDir = dir.substring(i);
		}

		TCLog.d(TAG, "subDir: "+subDir);
		return subDir;
	}

	/**
	 * Counts within the ids list, not the entry list; an unknown id yields 0, which a match on the
	 * first id also returns.
	 */
	public static int getWatermarkIndex(String watermarkId){
		int counter = -1;
		for(String id : mWatermarkIds){
			counter ++;
			if(id.equals(watermarkId)){
				return counter;
			}
		}

		return 0; // 返回0，位置None
	}

	/**
	 * An existing target with firstTime false returns true without copying; otherwise the asset
	 * overwrites it. A failed open, read, write or close returns false.
	 */
	public static boolean copyFileFromAssets(String from, String to, boolean firstTime) {
		if (TextUtils.isEmpty(from) || TextUtils.isEmpty(to)) {
			return false;
		}
		File file = new File(to);
		if(file.exists() && !firstTime){
			return true;
		}

		// The parent is everything before the last "/"; a failed mkdirs is only logged, and the
		// write then fails into the IOException branch.
		int lastIndex = to.lastIndexOf("/");
		String dir = to.substring(0, lastIndex);
		File dirfile = new File(dir);
		if (dirfile.exists() == false) {
			if (dirfile.mkdirs() == false) {
				TCLog.e(TAG, dir);
			}
		}

		InputStream fis = null;
		FileOutputStream fos = null;
		try {
			fis = assetManager.open(from);
			byte[] buff = new byte[fis.available()];
			fis.read(buff);

			fos = new FileOutputStream(file);
			fos.write(buff);
			fos.flush();
		} catch (IOException e1) {
			e1.printStackTrace();
			return false;
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	/**
	 * 拷贝assets中的水印图
	 */
	public static boolean copyWatermarkFromAssetsToDir() {
		// Without a stored version the default -1 makes firstTime true for any version of 0 or
		// more, which forces every file to be rewritten.
		int localVersion = LocalConfig.getInt(KEY_VERSION, -1);
		int v = CodecParam.mVersion;
		boolean firstTime = v > localVersion;
		boolean copied = true;
		try {
			// assets中的水印目录
			String from_watermark_name = "watermark";

			String[] watermarkDirs = new String[]{
				"child20131204",
				"news20131204",
				"brithday20131204",
				"interview20131204"
			};
			// watermark dir里面的文件
			String[] file_m1 = {
					"child(1).png",
					"child(2).png",
					"child(3).png",
					"child(4).png",
					"manifest.txt"};
			String[] file_m2 = {
					"bg.png"};
			String[] file_m3 = {
					"birthday(1).png",
					"birthday(2).png",
					"birthday(3).png",
					"birthday(4).png",
					"manifest.txt"};
			String[] file_m4 = {
					"bg.png"};

			// These lists pair with watermarkDirs by index, so the first folder gets file_m1 and
			// the fourth gets file_m4; a new folder needs a list at the same index.
			List<String[]> files = new ArrayList<String[]>();
			files.add(file_m1);
			files.add(file_m2);
			files.add(file_m3);
			files.add(file_m4);

			int x = 0, y = watermarkDirs.length;
			for (x = 0; x < y; x++) {
				String dir = watermarkDirs[x];
				String to_watermark_path = GloableValue.watermarkFileDirPath + "/" + dir;
				if (!TextUtils.isEmpty(dir)) {
					String from_watermark_path = from_watermark_name + "/" + dir;
					String[] tmpf = files.get(x);
					for (int i = 0, j = tmpf.length; i < j; i++) {
						String fileName = tmpf[i];
						String toPath = to_watermark_path + "/" + fileName;
						if( isJsonFile(false, fileName) ){
						}

						// The &= still tries the remaining files after one fails but keeps the
						// overall result false.
						copied &= LoadWatermark.copyFileFromAssets(from_watermark_path + "/" + fileName, toPath, firstTime);
					}
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
			copied = false;
		}

		// The version is stored only when every copy succeeded, so failed files are forced again
		// next time.
		if(firstTime && copied){
			LocalConfig.putInt(KEY_VERSION, v);
		}
		return copied;
	}

	/**
	 * Case-insensitive suffix test: ".json" normally, ".after" when isAfterParse is true.
	 */
	public static boolean isJsonFile(boolean isAfterParse, String fileName){
		boolean isJsonFile = false;
		if(!TextUtils.isEmpty(fileName)){
			fileName = fileName.toLowerCase();
			if( fileName.endsWith(isAfterParse?".after":".json") ){
				isJsonFile = true;
			}
		}

		return isJsonFile;
	}

	// 是否是动态水印 根据以dynamic_开头
	public static boolean isDynamicWatermark(String dir){
		// Only the text after the last "/" is tested, so a path with no "/" is never dynamic.
		boolean isDynamicWatermark = false;
		if(!TextUtils.isEmpty(dir)){
			String fileName = getFileName(dir);
			if(!TextUtils.isEmpty(fileName)){
				isDynamicWatermark = fileName.startsWith("dynamic_");
			}
		}
		return isDynamicWatermark;
	}

	/**
	 * Splits on "/" only: "a/b.png" gives "b.png", "a/" gives an empty string, and a path without
	 * "/" gives null.
	 */
	public static String getFileName(String filePath){
		if(TextUtils.isEmpty(filePath)){
			return null;
		}
		String fileName = null;

		int lastIndex = filePath.lastIndexOf("/");
		if(lastIndex == -1){
			return null;
		}
		fileName = filePath.substring(lastIndex+1, filePath.length());

		return fileName;
	}

	public static String getDir(String filePath){
		if(TextUtils.isEmpty(filePath)){
			return null;
		}
		String dir = null;

		int lastIndex = filePath.lastIndexOf("/");
		if(lastIndex == -1){
			return null;
		}
		dir = filePath.substring(0, lastIndex);

		return dir;
	}
}
