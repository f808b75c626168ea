/*
 * Tokens from a successful login, filled by JSON parsing; expires_in is an Integer, so a missing
 * value reads as null rather than 0.
 */
package com.garsalin.upen.model.json;

/**
 * Named as the login answer names its fields.
 */
public class LoginSuccInfo {

    private String access_token;
    private String refresh_token;
    private Integer expires_in;

    public String getAccess_token() {
        return access_token;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public Integer getExpires_in() {
        return expires_in;
    }
}
