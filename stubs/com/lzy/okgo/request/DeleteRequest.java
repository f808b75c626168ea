// Stand-in for OkGo's DELETE request (OkGo is not served by any registry).
package com.lzy.okgo.request;

import com.lzy.okgo.request.base.BodyRequest;

public class DeleteRequest<T> extends BodyRequest<T, DeleteRequest<T>> {

    public DeleteRequest(String url) {
        super("DELETE", url);
    }
}
