package com.beardedhen.common.remote.request;

import android.net.Uri;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;

import org.apache.http.Header;

/**
 * The BaseRequest is the abstract class which all
 * Request classes will inherit from.
 *
 */
public abstract class BaseRequest {

    private String host;

    public BaseRequest(String host) {
        this.host = host;
    }

    public String getHostString() {
        return host;
    }

    /**
     * @return the host relative path
     */
    public abstract String getPath();

    /**
     * @return the query string
     */
    public String getQuery() {
        // Null means the request has no query string.
        return null;
    }

    /**
     * @return the request method
     */
    public abstract HttpMethod getMethod();

    /**
     * @return the response class
     */
    public abstract Class<?> getResponseClass();


    /**
     * @return return the request payload object
     */
    public Object getPayload() {
        return null;
    }

    /**
     * @return the headers
     */
    public List<Header> getHeaders() {
        // Null means no extra headers.
        return null;
    }

    /**
     * @return possible error status codes from responses with
     * the same specified content format to the success format.
     */
    public List<Integer> getHttpErrorStatusesWithResponse() {
        // Null means no error status carries a response body in the success format.
        return null;
    }

    /**
     * @param urn        the url string builder
     * @param paramName  param name
     * @param paramValue param value
     */
    protected void addQueryParameter(StringBuilder urn, String paramName, String paramValue) {
        // Null values are skipped entirely, along with their name and separator. Names are not
        // encoded. Example: on "a=1", adding b = "x&y" gives "a=1&b=x%26y".
        if (paramValue != null) {
            if (urn.length() > 0) {
                urn.append("&");
            }
            urn.append(paramName + "=" + Uri.encode(paramValue));
        }
    }

    /**
     * Sets the payload to be sent to server
     * (See getPayload for JSON/XML)
     *
     * @param body the payload content
     * @throws IOException
     */
    public void setBody(HttpURLConnection connection, byte[] body) throws IOException {
        OutputStream os = null;
        try {
            // A null or empty body writes nothing. The connection is then not put into
            // fixed-length mode and its output stream is never opened.
            if (body != null && body.length > 0) {
                // Must be set before getOutputStream is called.
                connection.setFixedLengthStreamingMode(body.length);
                os = new BufferedOutputStream(connection.getOutputStream());
                os.write(body);
            }
        } finally {
            // Flushes before closing so buffered bytes reach the connection.
            if (os != null) {
                os.flush();
                os.close();
            }
        }
    }

    /**
     * Sets the body to be sent to server (See getPayload for JSON/XML)
     *
     * @param connection the connection
     * @throws Exception
     */
    public void setBody(HttpURLConnection connection) throws Exception {

    }

    /**
     * The Http Methods
     */
    public enum HttpMethod {GET, POST, PUT, DELETE}


}
