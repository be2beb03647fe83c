package com.beardedhen.common.remote.request;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * The BaseFileUploadRequest is used to facilitate sending
 * a single local file to the server, as a multipart form post.
 */
@Deprecated
public abstract class BaseFileUploadRequest extends BaseRequest {

    private static final String CRLF = "\r\n";
    /**
     * The same boundary must appear in the Content-Type header and in the body delimiters, or the
     * server cannot split the parts.
     */
    private static final String BOUNDARY = "abcdefghijk1234";
    private File file;
    private String mimeType;

    /**
     * @param host     the remote host address
     * @param file     the file for upload
     * @param mimeType the mime type string
     */
    public BaseFileUploadRequest(String host, File file, String mimeType) {
        super(host);
        this.file = file;
        this.mimeType = mimeType;
    }

    public File getFile() {
        return file;
    }

    @Override
    public List<Header> getHeaders() {
        List<Header> headers = new ArrayList<Header>();
        headers.add(new BasicHeader("Connection", "Keep-Alive"));
        headers.add(new BasicHeader("Content-Type", "multipart/form-data; boundary=" + BOUNDARY));
        return headers;
    }

    /**
     * Writes one part named "fileUpload" holding the whole file, framed by the header and the
     * closing boundary.
     */
    @Override
    public void setBody(HttpURLConnection connection) throws Exception {

        // headers declare field type and name
        StringBuilder header = new StringBuilder();
        header.append("--" + BOUNDARY + CRLF);
        header.append("Content-Disposition: form-data; name=\"fileUpload\"; filename=\"" + file.getName() + "\"" + CRLF);
        header.append("Content-Type: " + mimeType + CRLF + CRLF); // N.B. double CRLF

        // the CRLF before the closing boundary belongs to the delimiter, not to the file's content
        String footer = CRLF + "--" + BOUNDARY + "--" + CRLF;

        // set Content-Length, in the bytes that write(os, String) sends
        int contentLength = (int) file.length() + header.toString().getBytes().length + footer.length();
        // Must be set before getOutputStream is called.
        connection.setFixedLengthStreamingMode(contentLength);

        // write data to output stream
        OutputStream os = null;
        try {
            // Buffered so the file goes out in chunks. The finally block flushes before closing so
            // buffered bytes are not lost.
            os = new BufferedOutputStream(connection.getOutputStream());
            write(os, header.toString());
            write(os, file);
            write(os, footer);
        } finally {
            if (os != null) {
                os.flush();
                os.close();
            }
        }
    }

    /**
     * @param os    the output stream
     * @param value the string for writing
     * @throws IOException
     */
    public void write(OutputStream os, String value) throws IOException {
        // Encodes with the platform default charset.
        os.write(value.getBytes());
    }

    /**
     * @param os    the output stream
     * @param input the input file
     * @throws FileNotFoundException
     * @throws IOException
     */
    public void write(OutputStream os, File input) throws FileNotFoundException, IOException {
        // The input is closed in finally even when a write throws.
        InputStream in = new BufferedInputStream(new FileInputStream(input));
        try {
            byte[] buffer = new byte[1024 * 10];
            int read;
            while ((read = in.read(buffer, 0, buffer.length)) > 0) {
                os.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
    }

}
