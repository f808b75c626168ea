/*
 * Outgoing command base: subclasses supply the command string, and toString shows it.
 */
package com.garsalin.upen.ble;

public abstract class Request {

    public abstract String getCmd();

    @Override
    public String toString() {
        return String.format("cmd:%s", getCmd());
    }
}
