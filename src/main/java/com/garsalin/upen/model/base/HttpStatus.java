package com.garsalin.upen.model.base;

/**
 * Holds HTTP status codes as int constants. Only not-found is defined.
 */
public class HttpStatus {

    /**
     * 请求的资源未找到
     * <p>
     * Status code (404) indicating that the requested resource is not
     * available.
     * </p>
     */
    public static final int SC_NOT_FOUND = 404;
}
