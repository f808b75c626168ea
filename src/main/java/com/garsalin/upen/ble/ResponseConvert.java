/*
 * Converter contract: match tests a response string, and convert returns a Response or null.
 */
package com.garsalin.upen.ble;

public interface ResponseConvert {

    boolean match(String cmd);

    Response convert(String cmd);
}
