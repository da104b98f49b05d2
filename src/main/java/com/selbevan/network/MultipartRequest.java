package com.selbevan.network;

import android.util.Log;

import com.a.a.i;
import com.a.a.n;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

public class MultipartRequest extends ApiRequest {

    private final org.apache.http.a.a.g entity = new org.apache.http.a.a.g();

    public MultipartRequest(String url,
                            String token,
                            Map<String, File> fileParts,
                            Map<String, String> stringParts,
                            n.b_2<i> successListener,
                            n.a_2 errorListener) {
        super(2,
                url,
                token,
                "",
                successListener,
                errorListener);

        addParts(fileParts, stringParts);
    }

    private void addParts(Map<String, File> fileParts, Map<String, String> stringParts) {
        for (Map.Entry<String, File> entry : fileParts.entrySet()) {
            entity.a(entry.getKey(), new org.apache.http.a.a.a.d(entry.getValue()));
        }

        try {
            for (Map.Entry<String, String> entry : stringParts.entrySet()) {
                entity.a(entry.getKey(), new org.apache.http.a.a.a.e(entry.getValue()));
            }
        } catch (UnsupportedEncodingException e) {
            Log.e("MultipartRequest", "UnsupportedEncodingException");
        }
    }

    @Override
    public String o() {
        return entity.getContentType().c();
    }

    @Override
    public byte[] p() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            entity.writeTo(bos);
        } catch (IOException e) {
            Log.e("MultipartRequest", "IOException writing to ByteArrayOutputStream");
        }
        return bos.toByteArray();
    }
}
