/*
 * PUT request whose body is a multipart entity built from the file and text parts given to the
 * constructor. The entity supplies both the body bytes and the content type, which is why
 * ApiRequest leaves Content-Type out of the headers for this class.
 */
package com.selbevan.network;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

public class MultipartRequest extends ApiRequest {

    private final org.apache.http.entity.mime.MultipartEntity entity = new org.apache.http.entity.mime.MultipartEntity();

    public MultipartRequest(String url,
                            String token,
                            Map<String, File> fileParts,
                            Map<String, String> stringParts,
                            Response.Listener<NetworkResponse> successListener,
                            Response.ErrorListener errorListener) {
        super(Request.Method.PUT,
                url,
                token,
                "",
                successListener,
                errorListener);

        // Parts are added once, at construction; the empty string passed to super is never sent
        // because getBody is overridden.
        addParts(fileParts, stringParts);
    }

    private void addParts(Map<String, File> fileParts, Map<String, String> stringParts) {
        for (Map.Entry<String, File> entry : fileParts.entrySet()) {
            entity.addPart(entry.getKey(), new org.apache.http.entity.mime.content.FileBody(entry.getValue()));
        }

        // One try wraps the whole loop, so an encoding failure skips the remaining text parts
        // after it is logged.
        try {
            for (Map.Entry<String, String> entry : stringParts.entrySet()) {
                entity.addPart(entry.getKey(), new org.apache.http.entity.mime.content.StringBody(entry.getValue()));
            }
        } catch (UnsupportedEncodingException e) {
            Log.e("MultipartRequest", "UnsupportedEncodingException");
        }
    }

    @Override
    public String getBodyContentType() {
        // The content type includes the multipart boundary generated by the entity.
        return entity.getContentType().getValue();
    }

    @Override
    public byte[] getBody() {
        // Serialises the whole entity, file contents included, into memory on each call; after an
        // IOException it returns whatever bytes were written before the failure.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            entity.writeTo(bos);
        } catch (IOException e) {
            Log.e("MultipartRequest", "IOException writing to ByteArrayOutputStream");
        }
        return bos.toByteArray();
    }
}
