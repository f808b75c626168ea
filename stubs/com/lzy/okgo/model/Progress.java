// Stand-in for OkGo's transfer progress (OkGo is not served by any registry): bytes done and expected.
package com.lzy.okgo.model;

public class Progress {

    /** Bytes transferred so far. */
    public long currentSize;
    /** Bytes expected, -1 when the server does not say. */
    public long totalSize;
}
