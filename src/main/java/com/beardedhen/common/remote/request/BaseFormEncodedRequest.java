package com.beardedhen.common.remote.request;

import android.net.Uri;
import android.util.Log;

import com.beardedhen.common.log.Logger;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * The BaseFormEncodedRequest is used to facilitate fast creation of
 * form posts that don't require XML, or JSON, but instead simply send
 * data directly with URL encoded key value pairs.
 *
 */
public abstract class BaseFormEncodedRequest extends BaseRequest {

    /**
     * @param host the remote host address
     */
    public BaseFormEncodedRequest(String host) {
        super(host);
    }

    /**
     * This should be flat, any nested maps / lists passed
     * into name/value pairs like string encoded json / xml.
     *
     * @return the parameters map
     */
    public abstract Map<String, String> getParameters();

    /**
     * Builds the body as key=value pairs joined by '&'. Only values are URL-encoded; keys are sent
     * as they are. For example, {q: "a b"} gives "q=a%20b". A null map writes nothing.
     */
    @Override
    public void setBody(HttpURLConnection connection) throws Exception {
        StringBuilder body = new StringBuilder();
        StringBuilder fieldNames = new StringBuilder();
        // getParameters is called twice, so it must return the same entries both times.
        if (getParameters() != null) {
            for (Map.Entry<String, String> entry : getParameters().entrySet()) {
                if (body.length() > 0) {
                    body.append("&");
                    fieldNames.append("&");
                }
                body.append(entry.getKey() + "=" + Uri.encode(entry.getValue()));
                // Only the names are logged: the values may be credentials or personal data
                fieldNames.append(entry.getKey());
            }
            Log.i(Logger.TAG, "Request Payload fields: " + fieldNames);
            // An empty map gives an empty body, which the base setBody skips.
            setBody(connection, body.toString().getBytes());
        }
    }

}
