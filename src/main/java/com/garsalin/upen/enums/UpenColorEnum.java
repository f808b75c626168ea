/*
 * Maps each colour constant to a one-character string code and looks a constant up by that code.
 */
package com.garsalin.upen.enums;

/**
 * 文件颜色枚举
 */

public enum UpenColorEnum {


    RED("0"), ORANGE("1"),YELLOW("2"), GREEN("3"),BLUE("4"),PURPLE("5"),PINK("6"),
    BLACK("7"),CLEAN("8");
    private String value;

    UpenColorEnum(String value){this.value=value;}
    /**
     * Returns null for a null, empty or unknown code; for example "3" gives GREEN.
     */
    public static UpenColorEnum fromValue(String value) {
        if (value==null||"".equals(value)){return null;}
        for (UpenColorEnum uce : values()) {
            if (uce.value.equals(value)) {

                return uce;
            }
        }
        return null;
    }
    public String getValue(){return value;}

}
