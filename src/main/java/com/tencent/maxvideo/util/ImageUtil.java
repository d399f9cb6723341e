/*
 * Bitmap helpers: a fixed-point per-pixel I420-to-ARGB converter, and a crop of a bitmap to its
 * centred circle drawn through a shader.
 */
package com.tencent.maxvideo.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

public class ImageUtil {
    /**
     * I420 (Y plane, then U and V planes of a quarter size each) to ARGB pixels.
     */
    public static void yuv2argb(int[] argb, byte[] yuv, int width, int height) {
        int frameSize = width * height;
        int chromaWidth = width / 2;
        int uOffset = frameSize;
        // For a 4x2 image, Y fills bytes 0 to 7, U starts at 8 and V at 10.
        int vOffset = frameSize + frameSize / 4;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int y = (yuv[j * width + i] & 0xff) - 16;
                // Each chroma sample covers a 2x2 block of luma pixels.
                int chroma = (j / 2) * chromaWidth + i / 2;
                int u = (yuv[uOffset + chroma] & 0xff) - 128;
                int v = (yuv[vOffset + chroma] & 0xff) - 128;
                // Studio-range BT.601 factors scaled by 1024 and undone by >> 10; Y below 16 is
                // clamped to black. With Y 235 and U and V at 128, 219 * 1192 >> 10 = 254.
                int y1192 = 1192 * Math.max(y, 0);
                int r = clamp((y1192 + 1634 * v) >> 10);
                int g = clamp((y1192 - 833 * v - 400 * u) >> 10);
                int b = clamp((y1192 + 2066 * u) >> 10);
                argb[j * width + i] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }

    /**
     * The largest centred circle of the bitmap, transparent outside it.
     */
    public static Bitmap getCircleBitMap(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        // Shifts the source so its centre lands in the square: a 200x100 source gives size 100 and
        // an x shift of -50.
        matrix.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }
}
