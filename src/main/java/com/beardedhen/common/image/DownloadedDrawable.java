/*
 * Shows a placeholder bitmap while keeping a weak link to the download task that will supply the
 * real image.
 */
package com.beardedhen.common.image;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

/**
 * Links a bitmap (or progress drawable) to the ImageDownloader
 */
public class DownloadedDrawable extends BitmapDrawable {

    private final WeakReference<ImageDownloader.BitmapDownloaderTask> bitmapDownloaderTaskReference;

    public DownloadedDrawable(ImageDownloader.BitmapDownloaderTask bitmapDownloaderTask, Bitmap loadingImage) {
        super(loadingImage);
        // A weak reference keeps the drawable from holding the task alive, so
        // getBitmapDownloaderTask returns null once the task is collected.
        bitmapDownloaderTaskReference = new WeakReference<ImageDownloader.BitmapDownloaderTask>(bitmapDownloaderTask);
    }

    public ImageDownloader.BitmapDownloaderTask getBitmapDownloaderTask() {
        return bitmapDownloaderTaskReference.get();
    }
}
