package com.beardedhen.common.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.beardedhen.common.log.Logger;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads images into image views in the background. A view shows a {@link DownloadedDrawable}
 * while its download runs, which links it to that download.
 */
public class ImageDownloader {

    /**
     * Downloads the bitmap at the given URL and shows it in the image view, unless the view has
     * since been given to another download.
     */
    public static class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {

        private final WeakReference<ImageView> imageViewReference;

        public BitmapDownloaderTask(ImageView imageView) {
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(params[0]).openConnection();
                InputStream is = connection.getInputStream();
                try {
                    return BitmapFactory.decodeStream(is);
                } finally {
                    is.close();
                }
            } catch (Exception e) {
                Log.e(Logger.TAG, "Failed to download image " + params[0], e);
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (isCancelled() || bitmap == null) {
                return;
            }
            ImageView imageView = imageViewReference.get();
            if (imageView != null) {
                Drawable drawable = imageView.getDrawable();
                if (drawable instanceof DownloadedDrawable
                        && ((DownloadedDrawable) drawable).getBitmapDownloaderTask() == this) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }
}
