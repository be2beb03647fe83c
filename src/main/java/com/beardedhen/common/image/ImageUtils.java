package com.beardedhen.common.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.beardedhen.common.log.Logger;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Performs useful scaling, drawing and image utilities.
 */
public class ImageUtils {

    private static final int IMAGE_QUALITY = 80;

    public static Bitmap readBitmap(String filename) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Turns off density scaling and dithering and asks for ARGB_8888, so pixels come back at
		// file size and full colour.
		options.inScaled = false;
		options.inDither = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		return BitmapFactory.decodeFile(filename, options);
	}

    public static Bitmap scaleBitmap(String filename, int width, boolean enforceSize) {
        return scaleBitmap(filename, width, 0, enforceSize);
    }

    public static Bitmap scaleBitmapToWidth(String filename, int newWidth, boolean enforceSize) {
        return scaleBitmap(filename, newWidth, 0, enforceSize);
    }

    public static Bitmap scaleBitmapToHeight(String filename, int newHeight, boolean enforceSize) {
        return scaleBitmap(filename, 0, newHeight, enforceSize);
    }

    /**
     * This is the main scale bitmap method. We use the BitmapFactory.options.inSampleSize
     * first, as this will involve using a smaller image than the original, and should save on
     * memory. If enforce size is set, the sampled image is then scaled to the requested dimensions.
     *
     * @param filename
     * @param width
     * @param height
     * @param enforceSize
     * @return
     */
    public static Bitmap scaleBitmap(String filename, int width, int height, boolean enforceSize) {
        Bitmap bitmap = null;

        if (!TextUtils.isEmpty(filename)) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions into outWidth and outHeight without
            // allocating pixels.
            options.inJustDecodeBounds = true;
            options.inScaled = false;
            options.inDither = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            BitmapFactory.decodeFile(filename, options);

            int originalWidth = options.outWidth;
            int originalHeight = options.outHeight;

            if (originalWidth <= 0 && originalHeight <= 0) {
                Log.e(Logger.TAG, "Failed to scaleBitmap, width or height = 0");
            } else {
                // A width or height of 0 means "no limit" on that side. See calculateInSampleSize.
                int sampleSize = calculateInSampleSize(options, width, height);

                BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
                sampleOptions.inSampleSize = sampleSize;
                // The second pass decodes at 1/sampleSize of each dimension. Without enforceSize
                // this is returned as is, so it may still exceed the request by up to 2x.
                Bitmap bitmapSmaller = BitmapFactory.decodeFile(filename, sampleOptions);

                if (enforceSize) {
                    if (bitmapSmaller != null) {
                        // Fits the sampled bitmap into the requested box while keeping its aspect
                        // ratio.
                        bitmap = scaleBitmap(bitmapSmaller, width, height);
                    }
                } else {
                    bitmap = bitmapSmaller;
                }
            }
        }

        return bitmap;
    }

    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;

        int inSampleSize = 1;
        // The loop doubles the factor while both halved sides stay above the request. For example,
        // 4000x3000 with reqWidth 500 and reqHeight 0: 2000>500 gives 2, 1000>500 gives 4, then
        // 500>500 stops at 4, decoding at 1000x750. A zero requested side never stops the loop on
        // its own.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value in powers of 2 that keeps
            // both halved dimensions larger than the requested ones
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Taking a bitmap and a set of desired destination dimensions, this method applies
     * scaling to the image and returns the result.
     *
     * @param src
     * @param dstWidth
     * @param dstHeight
     * @return
     */
    public static Bitmap scaleBitmap(Bitmap src, int dstWidth, int dstHeight) {
        // Returns null for a null source. At least one of dstWidth and dstHeight must be positive,
        // or both new sizes become 0 and createScaledBitmap rejects them.
        Bitmap result = null;

        if (src != null) {
            int srcWidth = src.getWidth();
            int srcHeight = src.getHeight();

            float requiredHeightScale = (float) dstHeight / srcHeight;
            float requiredWidthScale = (float) dstWidth / srcWidth;

            // Determine which scale to use
            float scaleFactor;
            if (dstWidth == 0) {
                scaleFactor = requiredHeightScale;
            } else if (dstHeight == 0) {
                scaleFactor = requiredWidthScale;
            } else {
                // The smaller scale is taken so both sides fit. For example, 1000x750 into 500x500
                // gives height 0.667 and width 0.5, so 0.5 is used, producing 500x375.
                if (requiredHeightScale <= requiredWidthScale) {
                    scaleFactor = requiredHeightScale;
                } else {
                    scaleFactor = requiredWidthScale;
                }
            }

            // Determine new dimensions
            int newWidth = (int) (srcWidth * scaleFactor);
            // Casting to int truncates, so the result can be one pixel short of the target.
            int newHeight = (int) (srcHeight * scaleFactor);

            // Scale bitmap
            result = Bitmap.createScaledBitmap(src, newWidth, newHeight, true);
        }

        return result;
    }

    /**
     * Scale a bitmap to a specific width and height, saving the result to a file
     *
     * @param filename
     * @param width
     * @param height
     * @throws java.io.FileNotFoundException
     */
    public static void scaleBitmapToFile(String filename, int width, int height) throws FileNotFoundException {
        scaleBitmapToFile(filename, width, height, IMAGE_QUALITY);
    }

    public static void scaleBitmapToFile(String filename, int width, int height, int quality) throws FileNotFoundException {
        // Overwrites the source file with the scaled image. The EXIF data must be read before the
        // FileOutputStream below truncates the file.
        Bitmap bitmap = scaleBitmap(filename, width, height, true);
        if (bitmap != null) {
            try {
                // get rotation information
                ExifInterface exif = new ExifInterface(filename);
                int rotate = 0;
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                // The cases fall through on purpose: 270 gives -270, 180 gives -180 and 90 gives
                // -90. Negating in the rotate call then turns these into clockwise degrees.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotate -= 90;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotate -= 90;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotate -= 90;
                        break;
                }

                if (rotate != 0) {
                    Log.i(Logger.TAG, "Rotating " + rotate + "degrees: " + filename);
                    // Rotating the pixels here makes the image upright without relying on the
                    // orientation tag.
                    bitmap = rotate(bitmap, rotate * -1);
                }
            } catch (IOException e) {
                Log.e(Logger.TAG, "Unable to read exif info from file " + filename, e);
            }

            // The output format follows the file extension, so the file keeps its type.
            CompressFormat formatInfo = getCompressFormat(filename);

            FileOutputStream fos = new FileOutputStream(filename);
            try {
                bitmap.compress(formatInfo, quality, fos);
            } finally {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.e(Logger.TAG, "Unable to close file " + filename, e);
                }
            }
        }
    }

    /**
     * Return the options for an image file
     *
     * @param filename
     * @return
     */
    private static Options getImageOptions(String filename) {
        // Returns null for an empty path. For an undecodable file, outWidth and outHeight stay at
        // -1.
        Options options = null;

        if (!TextUtils.isEmpty(filename)) {
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filename, options);
        }

        return options;
    }

    public static int getImageHeight(String imagePath) {
        int result = 0;

        Options bitmapOptions = getImageOptions(imagePath);
        if (bitmapOptions != null) {
            result = bitmapOptions.outHeight;
        }

        return result;
    }

    /**
     * Return the image width without loading the entire image
     *
     * @param imagePath
     * @return
     */
    public static int getImageWidth(String imagePath) {
        int result = 0;

        Options bitmapOptions = getImageOptions(imagePath);
        if (bitmapOptions != null) {
            result = bitmapOptions.outWidth;
        }

        return result;
    }

    /**
     * Check whether image is in portrait mode
     *
     * @param filePath
     * @return
     */
    public static boolean isPortrait(String filePath) {
        boolean result = false;

        Options bitmapOptions = getImageOptions(filePath);
        if (bitmapOptions != null) {
            // Square images count as landscape. Unreadable files give false.
            result = bitmapOptions.outHeight > bitmapOptions.outWidth;
        }

        return result;
    }

    /**
     * Draw text onto a bitmap
     *
     * @param image
     * @param text
     * @param textWidth
     * @param color
     * @return
     */
    public static Bitmap overlayText(Bitmap image, String text, float textWidth, int color) {
        if (!TextUtils.isEmpty(text)) {
            // textWidth is the fraction of the image width the text should span, capped at 90%.
            if (textWidth > 0.9F) textWidth = 0.9F;

            // Draws onto a new ARGB_8888 copy. The input bitmap is left unchanged and is not
            // recycled.
            Bitmap bitmapResult = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas cs = new Canvas(bitmapResult);

            Paint textPaint = new Paint();

            float textSize = getTextSizeForWidth(textPaint, image.getWidth() * textWidth, text);
            textPaint.setTextSize(textSize);
            textPaint.setColor(color);

            cs.drawBitmap(image, 0F, 0F, null);

            // Determine padding and alignment
            Rect bounds = new Rect();
            textPaint.getTextBounds(text, 0, text.length(), bounds);
            float textBoxWidth = bounds.width();
            float textBoxHeight = bounds.height();
            // The right margin is 5% of the width, for example 50px on a 1000px image.
            int padding = image.getWidth() / 20;

            // Draw text
            cs.drawText(text, (cs.getWidth() - textBoxWidth - padding), (cs.getHeight() - textBoxHeight), textPaint);

            return bitmapResult;
        } else {
            return image;
        }
    }

    /**
     * Draw text onto a bitmap using a fixed text height.
     *
     * @param image
     * @param text
     * @param color
     * @return
     */
    public static Bitmap overlayFixedHeightText(Context context, Bitmap image, String text, int textHeightDimensionId, int color) {
        if (!TextUtils.isEmpty(text)) {
            Bitmap bitmapResult = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas cs = new Canvas(bitmapResult);

            Paint textPaint = new Paint();
            // The size comes from a dimension resource in pixels, so it does not change with the
            // image width.
            textPaint.setTextSize(context.getResources().getDimensionPixelSize(textHeightDimensionId));
            textPaint.setColor(color);

            cs.drawBitmap(image, 0F, 0F, null);

            // Determine padding and alignment
            Rect bounds = new Rect();
            textPaint.getTextBounds(text, 0, text.length(), bounds);
            float textBoxWidth = bounds.width();
            float textBoxHeight = bounds.height();
            int padding = image.getWidth() / 20;

            // Draw text
            cs.drawText(text, (cs.getWidth() - textBoxWidth - padding), (cs.getHeight() - textBoxHeight), textPaint);

            return bitmapResult;
        } else {
            return image;
        }
    }

    /**
     * Text size scales linearly with width. If the text is 240px wide at size 48 and 480px is
     * wanted, the result is 96. Text must be non-empty, or the bounds width is 0.
     */
    private static float getTextSizeForWidth(Paint paint, float desiredWidth, String text) {
        // Pick a reasonably large value for the test. Larger values produce
        // more accurate results, but may cause problems with hardware
        // acceleration.
        final float testTextSize = 48f;
        paint.setTextSize(testTextSize);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);

        // Calculate the desired size as a proportion of our testTextSize.
        float desiredTextSize = testTextSize * desiredWidth / bounds.width();

        return desiredTextSize;
    }

    /**
     * ************************************ Base64 variations ****************************************************
     */

    public static String base64Encode(String filename) {
        return base64Encode(filename, IMAGE_QUALITY);
    }

    public static void base64Decode(String base64, String outputFilename) throws IOException {
        // The same flags as the encoder below.
        byte[] decodedBytes = Base64.decode(base64, Base64.DEFAULT);
        FileOutputStream fos = null;
        try {
            File dst = new File(outputFilename);
            fos = new FileOutputStream(dst);
            fos.write(decodedBytes);
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
    }

    private static CompressFormat getCompressFormat(String imageFilename) {
        // Only a ".png" extension, in any case, gives PNG. Everything else is written as JPEG, and
        // PNG ignores the quality value.
        return (imageFilename.toLowerCase().endsWith(".png") ? CompressFormat.PNG : CompressFormat.JPEG);
    }

    /**
     * Return a base64 string representation of an image.
     *
     * @param filename path to image
     * @param quality  1-100
     * @return
     */
    public static String base64Encode(String filename, int quality) {
        String base64Result = null;
        if (!TextUtils.isEmpty(filename)) {
            Bitmap bm = null;
            try {
                // The image is decoded and re-compressed rather than read as raw bytes, so the
                // output reflects quality and not the original file bytes.
                bm = BitmapFactory.decodeFile(filename);
                if (bm != null) {
                    CompressFormat formatInfo = getCompressFormat(filename);

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bm.compress(formatInfo, quality, baos);
                    byte[] byteArray = baos.toByteArray();
                    base64Result = Base64.encodeToString(byteArray, Base64.DEFAULT);
                }
            } finally {
                if (bm != null) {
                    // The bitmap is local, so it is recycled once encoded to free its pixel memory
                    // promptly.
                    bm.recycle();
                }
            }
        }

        return base64Result;
    }

    public static Bitmap rotate(Bitmap bitmap, int degree) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        Matrix mtx = new Matrix();

        // Positive degrees rotate clockwise. For 90 or 270 the output swaps width and height.
        mtx.postRotate(degree);

        // Returns a new bitmap. The caller still owns the input bitmap.
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);

        return rotatedBitmap;
    }
}
