/*
 * Gives converters a match-then-convert step: doConvert runs only when match accepts the command;
 * otherwise the result is null.
 */
package com.garsalin.upen.ble;

public abstract class AbstractResponseConvert implements ResponseConvert {
    @Override
    public Response convert(String cmd) {
        if (match(cmd)) {
            return doConvert(cmd);
        }
        return null;
    }

    public abstract Response doConvert(String cmd);
}
