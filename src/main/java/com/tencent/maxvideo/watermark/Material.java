/*
 * Holds string keys naming material fields and an enum whose getValue returns each material type's
 * integer code: NONE 0, IMAGE 3, IMAGE_LIST 4.
 */
package com.tencent.maxvideo.watermark;

interface Material {
	// 素材类型
	public enum MaterialType {
		NONE(0),
		IMAGE(3),
		IMAGE_LIST(4);
		private final int value;
		private MaterialType(int value){
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	String KEY_MATERIAL_TYPE = "MaterialType"; // 素材类型
	String KEY_START_TIME = "StartTime"; // 开始出现水印的时间
	String KEY_END_TIME = "EndTimeTime"; // 结束水印的时间
	String KEY_IMAGE_PATH = "ImagePath"; // 单水印素材路径
	String KEY_IMAGE_FORMAT = "ImageFormat"; // 水印图片格式
	String KEY_IMAGE_LIST = "ImageList"; // 水印列表素材
}
