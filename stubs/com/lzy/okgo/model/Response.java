// Stand-in for OkGo's callback response (OkGo is not served by any registry): the converted body and the HTTP code.
package com.lzy.okgo.model;

public final class Response<T> {

    private final T body;
    private final int code;

    public Response(T body, int code) {
        this.body = body;
        this.code = code;
    }

    public T body() {
        return body;
    }

    public int code() {
        return code;
    }
}
