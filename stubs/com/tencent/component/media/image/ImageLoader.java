// Stand-in for the host's image loader: loads a local image file into a Drawable, returns it
// and tells the listener.
package com.tencent.component.media.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.tencent.component.plugin.PluginManager;

public class ImageLoader {
    private static final ImageLoader sInstance = new ImageLoader();

    public static ImageLoader getInstance() {
        return sInstance;
    }

    public Drawable loadImage(String url, ImageLoadListener listener) {
        Options options = new Options();
        Bitmap bitmap = BitmapFactory.decodeFile(url);
        if (bitmap == null) {
            if (listener != null) {
                listener.onImageFailed(url, options);
            }
            return null;
        }
        Drawable drawable = new BitmapDrawable(PluginManager.getInstance(null).getGlobalContext().getResources(), bitmap);
        if (listener != null) {
            listener.onImageLoaded(url, drawable, options);
        }
        return drawable;
    }

    public static class Options {
    }

    public interface ImageLoadListener {
        void onImageLoaded(String url, Drawable drawable, Options options);

        void onImageProgress(String url, float progress, Options options);

        void onImageFailed(String url, Options options);

        void onImageCanceled(String url, Options options);
    }
}
