package com.selbevan.network;

import com.a.a.i;
import com.a.a.n;

public class SimpleRequest extends ApiRequest {

    public SimpleRequest(String url,
                         String token,
                         n.b_2<i> successListener,
                         n.a_2 errorListener) {
        super(0,
                url,
                token,
                null,
                successListener,
                errorListener);
    }
}
