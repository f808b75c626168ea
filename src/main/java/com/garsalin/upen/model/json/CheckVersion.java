/*
 * Parsed version-check answer whose number is 0 when the JSON leaves it out.
 */
package com.garsalin.upen.model.json;

public class CheckVersion {

    private int number;

    public int getNumber() {
        return number;
    }
}
