/*
 * Assigns each app release an integer code, and finds a release by its code.
 */
package com.garsalin.upen.upgrade;

/**
 * 应用程序版本枚举
 */
public enum AppVersionEnum {
    V1(1),
    V201(2),
    V202(3),
    V203(4),
    V204(5),
    V205(6);

    private int value;

    AppVersionEnum(int value){
        this.value = value;
    }

    public int getValue(){
        return this.value;
    }

    /**
     * Scans every constant in order; a code matching none, such as 0 or 7, returns null.
     */
    public static AppVersionEnum fromValue(int value){
        for(AppVersionEnum ave : AppVersionEnum.values()) {
            if(ave.getValue() == value) {
                return ave;
            }
        }
        return null;
    }
}
