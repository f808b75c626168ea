/*
 * Parsed status whose update count is null when the JSON has none.
 */
package com.garsalin.upen.model.json;

public class UserStatus {

    private Integer updateCount;

    public Integer getUpdateCount() {
        return updateCount;
    }
}
