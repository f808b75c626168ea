package com.garsalin.upen.enums;

/**
 * 线条粗细枚举
 */

public enum UpenPaintWidthEnum {

    ZERO("0"), ONE("1"), TWO("2"), THREE("3"), FOUR("4"), FIVE("5"), SIX("6");
    private String value;

    UpenPaintWidthEnum(String value){this.value=value;}
    /**
     * Maps a stored code from "0" to "6" back to its width. Null, empty or unknown codes give
     * null.
     */
    public static UpenPaintWidthEnum fromValue(String value) {
        if (value==null||"".equals(value)){return null;}
        for (UpenPaintWidthEnum upwe : values()) {
            if (upwe.value.equals(value)) {
                return upwe;
            }
        }
        return null;
    }
    public String getValue(){return value;}

}
