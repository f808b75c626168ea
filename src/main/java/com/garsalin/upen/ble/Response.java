package com.garsalin.upen.ble;

/**
 * A reply from the pen: the hex frame it was decoded from and, for valued replies, the decoded value.
 */
public abstract class Response<T> {

    private String cmd;

    private T value;

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.format("cmd:%s, value:%s", cmd, value);
    }
}
