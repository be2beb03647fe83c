package com.beardedhen.common.remote.request;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * The BaseMultipartRequest is used to facilitate sending data in a
 * multipart form post.
 * <p/>
 * This can be used to send data as file upload, JSON content, XML content.
 * <p/>
 * Each individual content 'part' is represented by a wrapper which extends
 * the abstract <code>Part</code>. Partials available in this class include:
 * <ul>
 * <li>JsonPart - used for representing data as a JSON string</li>
 * <li>XmlPart - used for representing data as a XML string</li>
 * <li>FilePart - used for representing data as a file upload</li>
 * </ul>
 */
public abstract class BaseMultipartRequest extends BaseRequest {

    private static final String CRLF = "\r\n";
    private static final String BOUNDARY = "abcdefghijk1234";
    /**
     * The leading CRLF ends the previous part's content. Before the first part, it is only
     * preamble.
     */
    private static final String PART_HEADER = CRLF + "--" + BOUNDARY + CRLF;
    private static final String PART_CONTENT_DISPOSITION_FILE = "Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"" + CRLF;
    private static final String PART_CONTENT_DISPOSITION_STRING = "Content-Disposition: form-data; name=\"%s\"" + CRLF;
    /**
     * Header names are case-insensitive, so the lower-case "type" is accepted.
     */
    private static final String PART_CONTENT_TYPE = "Content-type: ";
    // the CRLF before the closing boundary belongs to the delimiter, not to the last part's content
    private static final String FOOTER = CRLF + "--" + BOUNDARY + "--" + CRLF;
    /**
     * Parts are written in the order they were added.
     */
    private List<Part> parts = new ArrayList<Part>();

    /**
     * @param host the remote host address
     */
    public BaseMultipartRequest(String host) {
        super(host);
    }

    /**
     * Pre-calculates the content length (required for setFixedLengthStreamingMode),
     * then writes every part to the connection.
     */
    @Override
    public void setBody(HttpURLConnection connection) throws Exception {
        // The sum must match the bytes written below exactly. Otherwise the fixed-length stream
        // throws an IOException. Example: JsonPart "{}" named "data" is 21 header + 45 disposition
        // + 34 content type + 2 content = 102; with the 23-byte footer the total is 125. With no
        // parts, only the 23-byte footer is sent.
        long contentLength = 0;
        for (Part part : parts) {
            // first add the length of the part demarcation string
            contentLength += PART_HEADER.length();
            // then length of each special property string
            contentLength += part.getContentDisposition().getBytes().length;
            // Counted in chars, unlike the disposition, so the content type must encode to one
            // byte per char.
            contentLength += part.getContentType().length();
            // then length of the actual content using native content provider class
            contentLength += part.getContentLength();
        }
        // then length of the end boundary
        contentLength += FOOTER.length();

        // now that we know the content length, set FixedLengthStreamingMode
        connection.setFixedLengthStreamingMode((int) contentLength);

        // Writing starts only after the length is fixed. getOutputStream must not be called before
        // setFixedLengthStreamingMode.
        OutputStream os = null;
        try {
            os = new BufferedOutputStream(connection.getOutputStream());
            // for each data part, add header string, then inline its content
            for (Part part : parts) {
                write(os, PART_HEADER);
                write(os, part.getContentDisposition());
                write(os, part.getContentType());
                // The content follows the blank line produced by getContentType with no further
                // separator.
                part.writeContent(os);
            }
            // trailing boundary with dashes at the end
            write(os, FOOTER);
        } finally {
            if (os != null) {
                os.flush();
                os.close();
            }
        }
    }

    public void write(OutputStream os, String value) throws IOException {
        // Uses the platform default charset, the same one the length sums assume.
        os.write(value.getBytes());
    }

    @Override
    public List<Header> getHeaders() {
        List<Header> headers = new ArrayList<Header>();
        headers.add(new BasicHeader("Connection", "Keep-Alive"));
        headers.add(new BasicHeader("Content-Type", "multipart/form-data; boundary=" + BOUNDARY));
        return headers;
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.POST;
    }

    /**
     * No duplicate check. A part added twice is counted and sent twice. Parts must be added before
     * setBody runs.
     */
    public void addPart(Part part) {
        parts.add(part);
    }

    /**
     * the base Part from which all other parts inherit
     */
    public abstract class Part {

        protected String contentType;
        protected String contentDispositionTag;

        /**
         * constructor assigns content type and content description (referred to in multipart header)
         *
         * @param contentType           e.g. "image/png"
         * @param contentDispositionTag e.g. "login_form"
         */
        public Part(String contentType, String contentDispositionTag) {
            this.contentType = contentType;
            this.contentDispositionTag = contentDispositionTag;
        }

        /**
         * @return the native content length (bytes)
         */
        public abstract long getContentLength();

        /**
         * @throws Exception
         */
        public abstract void writeContent(OutputStream os) throws Exception;

        public String getContentType() {
            // The double CRLF ends the part's headers; the content begins right after it.
            return PART_CONTENT_TYPE + contentType + CRLF + CRLF;
        }

        /**
         * @return the content disposition header string
         */
        public abstract String getContentDisposition();


    }

    /**
     * the StringPart used by JsonPart and XmlPart
     */
    public abstract class StringPart extends Part {

        private String content;

        public StringPart(String content, String contentType, String contentDispositionTag) {
            super(contentType, contentDispositionTag);
            this.content = content;
        }

        @Override
        public long getContentLength() {
            // Uses the same getBytes as writeContent, so the declared and written byte counts
            // agree.
            return content.getBytes().length;
        }

        @Override
        public void writeContent(OutputStream os) throws Exception {
            os.write(content.getBytes());
        }

        @Override
        public String getContentDisposition() {
            return String.format(PART_CONTENT_DISPOSITION_STRING, contentDispositionTag);
        }
    }

    /**
     * the FilePart
     */
    public class FilePart extends Part {

        private File file;

        /**
         * constructor accepts file, content type, and content description (referred to in multipart header)
         *
         * @param file
         * @param contentType
         * @param contentDispositionTag
         */
        public FilePart(File file, String contentType, String contentDispositionTag) {
            super(contentType, contentDispositionTag);
            this.file = file;
        }

        public long getContentLength() {
            // Read again when the content is streamed. The file must not change in between, or the
            // declared length is wrong. A missing file gives 0 here, but writeContent then throws
            // FileNotFoundException.
            return file.length();
        }

        public void writeContent(OutputStream os) throws Exception {
            InputStream in = new BufferedInputStream(new FileInputStream(file));
            try {
                byte[] buffer = new byte[1024 * 10];
                int read;
                while ((read = in.read(buffer, 0, buffer.length)) > 0) {
                    os.write(buffer, 0, read);
                }
            } finally {
                // Closed in finally even when a write throws.
                in.close();
            }
        }

        public String getContentDisposition() {
            return String.format(PART_CONTENT_DISPOSITION_FILE, contentDispositionTag, file.getName());
        }
    }

    /**
     * the JsonPart is essentially a StringPart with JSON content type
     */
    public class JsonPart extends StringPart {

        public JsonPart(String json, String contentDispositionTag) {
            super(json, "application/json", contentDispositionTag);
        }
    }

    /**
     * the XmlPart is essentially a StringPart with XML content type
     */
    public class XmlPart extends StringPart {

        public XmlPart(String xml, String contentDispositionTag) {
            super(xml, "application/xml", contentDispositionTag);
        }
    }

}
