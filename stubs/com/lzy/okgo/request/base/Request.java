// Stand-in for OkGo's request base (OkGo is not served by any registry): tag, query parameters, sync and async execution over okhttp3.
package com.lzy.okgo.request.base;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.Callback;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.model.Response;

import java.io.IOException;
import java.net.SocketTimeoutException;

import okhttp3.Call;

public abstract class Request<T, R extends Request> {

    protected final String url;
    protected Object tag;
    protected final HttpParams params = new HttpParams();

    public Request(String url) {
        this.url = url;
        HttpParams commonParams = OkGo.getInstance().getCommonParams();
        if (commonParams != null) {
            params.put(commonParams);
        }
    }

    @SuppressWarnings("unchecked")
    public R tag(Object tag) {
        this.tag = tag;
        return (R) this;
    }

    /** Sets the key's value, replacing any earlier one. */
    @SuppressWarnings("unchecked")
    public R params(String key, int value) {
        params.put(key, String.valueOf(value), true);
        return (R) this;
    }

    protected abstract okhttp3.Request generateRequest();

    /** Sends the request on this thread: no retry, no status check. */
    public okhttp3.Response execute() throws IOException {
        return OkGo.getInstance().getOkHttpClient().newCall(generateRequest()).execute();
    }

    /**
     * Sends the request in the background. Every callback runs on the main thread: onStart, then
     * onSuccess unless there was no answer, a 404 or 5xx code or a failed conversion, then onFinish.
     */
    public void execute(final Callback<T> callback) {
        OkGo.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onStart(Request.this);
            }
        });
        final int retryCount = OkGo.getInstance().getRetryCount();
        OkGo.getInstance().getOkHttpClient().newCall(generateRequest()).enqueue(new okhttp3.Callback() {
            private int retried;

            @Override
            public void onFailure(Call call, IOException e) {
                if (e instanceof SocketTimeoutException && retried < retryCount) {
                    retried++;
                    call.clone().enqueue(this);
                    return;
                }
                e.printStackTrace();
                deliver(callback, null);
            }

            @Override
            public void onResponse(Call call, okhttp3.Response rawResponse) {
                int code = rawResponse.code();
                if (code == 404 || code >= 500) {
                    rawResponse.close();
                    deliver(callback, null);
                    return;
                }
                try {
                    deliver(callback, new Response<T>(callback.convertResponse(rawResponse), code));
                } catch (Throwable t) {
                    t.printStackTrace();
                    deliver(callback, null);
                } finally {
                    rawResponse.close();
                }
            }
        });
    }

    /** onSuccess with the response unless it is null, then onFinish. */
    private void deliver(final Callback<T> callback, final Response<T> response) {
        OkGo.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (response != null) {
                    callback.onSuccess(response);
                }
                callback.onFinish();
            }
        });
    }
}
