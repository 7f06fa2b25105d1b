/*
 * Builds a Volley request whose body is multipart/form-data. getBody collects text fields from
 * getParams and file parts from getByteData, which a subclass overrides, into an Apache
 * MultipartEntityBuilder under one boundary per request. getBodyContentType announces that same
 * boundary. The answer is not parsed: parseNetworkResponse wraps the raw NetworkResponse with its
 * cache entry, and deliverResponse passes it to the listener.
 */
package com.zalronix.fourun_driver.utilities;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import java.util.Map;

/**
 * A multipart/form-data request of the form fields from getParams and the file parts from
 * getByteData; the listener gets the raw answer.
 */
public class VolleyMultipartRequest extends Request<NetworkResponse> {
    private final Response.Listener<NetworkResponse> listener;
    /**
     * Fixed once from the clock at construction, so the Content-Type header and the body
     * separators always use the same string; the parts can only be split by a reader when both
     * agree.
     */
    private final String boundary = "apiclient-" + System.currentTimeMillis();

    public VolleyMultipartRequest(int method, String url, Response.Listener<NetworkResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    /**
     * The file parts, by field name; none unless overridden.
     */
    protected Map<String, DataPart> getByteData() throws AuthFailureError {
        return null;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data;boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // Volley's default getBody would URL-encode getParams; here the same map becomes text
        // parts instead, each sent as UTF-8 plain text and placed before any file part.
        MultipartEntityBuilder builder = MultipartEntityBuilder.create().setBoundary(boundary);
        Map<String, String> params = getParams();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                builder.addTextBody(param.getKey(), param.getValue(), ContentType.TEXT_PLAIN.withCharset("UTF-8"));
            }
        }
        // A null map, which is the default, adds no file parts, so a request with neither params
        // nor files builds an entity with no parts.
        Map<String, DataPart> data = getByteData();
        if (data != null) {
            for (Map.Entry<String, DataPart> part : data.entrySet()) {
                DataPart dataPart = part.getValue();
                // The map key is the form field name, the part's MIME type string goes through
                // ContentType.create, and its file name becomes the part's filename.
                builder.addBinaryBody(part.getKey(), dataPart.content, ContentType.create(dataPart.type), dataPart.fileName);
            }
        }
        // The built entity is handed to MultiPartRequest.bytesOf, and its result is the byte array
        // Volley writes.
        return MultiPartRequest.bytesOf(builder.build());
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // Status, headers and body reach the listener as received; only the cache entry is
        // derived, from the response headers.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        listener.onResponse(response);
    }

    /**
     * One file part: its name, bytes and MIME type.
     */
    public class DataPart {
        private final String fileName;
        private final byte[] content;
        private final String type;

        public DataPart(String fileName, byte[] content, String type) {
            this.fileName = fileName;
            this.content = content;
            this.type = type;
        }
    }
}
