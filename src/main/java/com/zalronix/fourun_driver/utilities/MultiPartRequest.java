/*
 * Builds the multipart body once, in the constructor. Volley then reads that same entity twice:
 * getBodyContentType reads its header, and getBody reads its bytes. The answer is decoded using
 * the charset from the response headers, and the result goes to the listener.
 */
package com.zalronix.fourun_driver.utilities;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * POSTs the given parts as one multipart body, built with httpmime, and hands the answer text to
 * the listener. A file, when one is given, goes as one more part under filePartName.
 */
public class MultiPartRequest extends Request<String> {
    private final Response.Listener<String> listener;
    /**
     * Built once, so the boundary in the content type always matches the one in the body.
     */
    private final HttpEntity entity;

    public MultiPartRequest(String url, Response.ErrorListener errorListener, Response.Listener<String> listener,
                            File file, String filePartName, Map<String, ? extends ContentBody> parts) {
        super(Method.POST, url, errorListener);
        this.listener = listener;
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        // A null file adds no file part; filePartName is then not used.
        if (file != null) {
            // FileBody reads the file only when the entity is written in getBody, so the file must
            // still exist at that point.
            builder.addPart(filePartName, new FileBody(file));
        }
        // A null map adds no form parts. Map order sets the order of the parts.
        if (parts != null) {
            for (Map.Entry<String, ? extends ContentBody> part : parts.entrySet()) {
                builder.addPart(part.getKey(), part.getValue());
            }
        }
        entity = builder.build();
    }

    @Override
    public String getBodyContentType() {
        // This header value carries the multipart boundary, which is why it comes from the entity
        // rather than a fixed string.
        return entity.getContentType().getValue();
    }

    @Override
    public byte[] getBody() {
        // Writes the whole entity into memory, so a large file is fully buffered before sending.
        return bytesOf(entity);
    }

    /**
     * The entity as written on the wire; a failed write is reported and gives what was written.
     */
    static byte[] bytesOf(HttpEntity entity) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            entity.writeTo(outputStream);
        } catch (IOException e) {
            Helper.reportException(e);
        }
        return outputStream.toByteArray();
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String text;
        try {
            // When the headers give no charset, parseCharset falls back to ISO-8859-1.
            text = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform default charset when the named one is not supported.
            text = new String(response.data);
        }
        // Cache headers are parsed so Volley can apply its usual caching rules to this answer.
        return Response.success(text, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        // Passes on the decoded text without parsing it; the listener reads the JSON itself.
        listener.onResponse(response);
    }
}
