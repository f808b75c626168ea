// Stand-in for OkGo's request callback (OkGo is not served by any registry): converts the answer in the background, reports on the main thread.
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;

public abstract class Callback<T> {

    public void onStart(Request<T, ? extends Request> request) {
    }

    public abstract void onSuccess(Response<T> response);

    public void onFinish() {
    }

    public void downloadProgress(Progress progress) {
    }

    /** Turns the HTTP answer into the body; runs on the background thread. */
    public abstract T convertResponse(okhttp3.Response response) throws Throwable;
}
