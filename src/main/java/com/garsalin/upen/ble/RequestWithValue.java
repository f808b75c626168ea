/*
 * Request whose command is the prefix followed by the value's string form; for example, prefix "P"
 * with value 5 gives "P5", and a null value gives "Pnull".
 */
package com.garsalin.upen.ble;

public abstract class RequestWithValue<T> extends Request {

    public abstract String getPrefix();

    private T value;

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    @Override
    public String getCmd() {
        return getPrefix() + getValue();
    }

    @Override
    public String toString() {
        return String.format("prefix:%s, value:%s", getPrefix(), getValue());
    }

}
