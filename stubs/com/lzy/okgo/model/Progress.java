// Stand-in for OkGo's transfer progress (OkGo is not served by any registry): the bytes done.
package com.lzy.okgo.model;

public class Progress {

    /** Bytes transferred so far. */
    public long currentSize;
}
