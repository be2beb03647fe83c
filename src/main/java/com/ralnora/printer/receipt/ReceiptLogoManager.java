/*
 * Caches a receipt logo in the app's private files. loadLogo reads the cached file named after the
 * URL; on a miss, it downloads the URL into that file and reads the file again. Failures are
 * logged and reported as null, so callers print without a logo instead of failing.
 */
package com.ralnora.printer.receipt;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ralnora.log.Logger;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ReceiptLogoManager {

    private Context context;

    public ReceiptLogoManager(Context context) {
        this.context = context;
    }

    /**
     * Returns null for an empty URL, or when neither the cache nor the download yields bytes. Any
     * exception, including a failed download, is caught and logged here.
     */
    public byte[] loadLogo(String logoUrl) {
        byte[] binaryImageData = null;

        if (!TextUtils.isEmpty(logoUrl)) {
            try {
                binaryImageData = readCachedLogoFile(logoUrl);
                if (binaryImageData == null) {
                    readRemoteLogoFile(logoUrl);
                    // The bytes are read back from the cache instead of being kept from the
                    // download, so both paths go through the same file.
                    binaryImageData = readCachedLogoFile(logoUrl);
                }

            } catch (Exception e) {
                Log.e(Logger.TAG, "Failed to load receipt logo", e);
            }
        }
        return binaryImageData;
    }

    /**
     * Streams the response into the cache file in 10 KB chunks, waiting at most 5 s to connect and
     * 10 s for each read.
     */
    private void readRemoteLogoFile(String logoUrl) throws IOException {
        InputStream in = null;
        FileOutputStream outStream = null;

        try {
            URL url = new URL(logoUrl);
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);

            final byte[] bytes = new byte[1024*10];
            new BufferedInputStream(connection.getInputStream());
            outStream = context.openFileOutput(generateFilenameFromUrl(logoUrl), Context.MODE_PRIVATE);
            in = connection.getInputStream();
            while (true) {
                int count = in.read(bytes, 0, bytes.length);
                // read returns -1 at the end of the stream; stopping on 0 as well also ends the
                // loop on a zero-byte read.
                if (count <= 0) {
                    break;
                }
                outStream.write(bytes, 0, count);
            }
        } catch (IOException e) {
            // A download that broke off leaves no part of the logo in the cache
            context.deleteFile(generateFilenameFromUrl(logoUrl));
            throw e;
        } finally {
            try {
                if (outStream != null) {
                    outStream.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                // Ignore
            }
        }
    }

    /**
     * Returns null for a missing or empty file, so a zero-length cache entry triggers a new
     * download.
     */
    private byte[] readCachedLogoFile(String logoUrl) {
        FileInputStream fis = null;
        byte[] binaryData = null;

        try {
            File file = new File(context.getFilesDir(), generateFilenameFromUrl(logoUrl));
            if (file != null && file.exists()) {
                int size = (int) file.length();
                if (size > 0) {
                    fis = new FileInputStream(file);
                    if (fis != null) {
                        binaryData = new byte[size];
                        fis.read(binaryData, 0, binaryData.length);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(Logger.TAG, "Failed to load receipt logo from cache", e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }

        return binaryData;
    }

    private String generateFilenameFromUrl(String url) {
        return url.replace("://", "_").replace(".", "_").replace("/", "_");
    }
}
