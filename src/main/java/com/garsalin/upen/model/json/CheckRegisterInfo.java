/*
 * Serializable holder for one nullable Integer field, exists, read and written through a plain
 * getter and setter.
 */
package com.garsalin.upen.model.json;

import java.io.Serializable;

public class CheckRegisterInfo implements Serializable {

    private static final long serialVersionUID = -8486644612884376843L;


    private Integer exists;

    public Integer getExists() {
        return exists;
    }

    public void setExists(Integer exists) {
        this.exists = exists;
    }

}
