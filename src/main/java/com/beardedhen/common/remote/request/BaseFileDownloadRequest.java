package com.beardedhen.common.remote.request;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * The BaseFileDownloadRequest is used to facilitate
 * retrieval of data from the server, and storage to
 * a local file.
 *
 */
public abstract class BaseFileDownloadRequest extends BaseRequest {

    private File dst;

    /**
     * @param host the remote host address
     * @param dst  the destination file
     */
    public BaseFileDownloadRequest(String host, File dst) {
        super(host);
        this.dst = dst;

    }

    @Override
    public BaseRequest.HttpMethod getMethod() {
        return HttpMethod.GET;
    }

    @Override
    public Class<?> getResponseClass() {
        return null;
    }

    /**
     * Copies the body into dst in 10000-byte chunks until read returns -1. Only the file stream is
     * closed here; the input stream is left to the caller.
     */
    public void handleResponse(InputStream is) throws Exception {
        FileOutputStream fos = null;
        try {
            // Returns false if dst already exists; the FileOutputStream below then truncates it,
            // so any earlier content is replaced.
            dst.createNewFile();
            fos = new FileOutputStream(dst);
            byte[] buffer = new byte[10000];
            int read;
            while ((read = is.read(buffer)) > 0) {
                fos.write(buffer, 0, read);
            }
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
    }

    /**
     * @return the destination file
     */
    public File getDestinationFile() {
        return dst;
    }
}
