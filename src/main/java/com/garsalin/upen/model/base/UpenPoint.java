/*
 * Holds one pen sample: paper coordinates, two pressures, color and width enums, and the screen
 * coordinates that PaperModel fills in. transToText and parseFromText convert to and from a hex
 * text record in the same field order: x integer, x fraction, y integer, y fraction, initial
 * pressure, actual pressure. Integer parts and pressures go through UpenDecodeUtils, while the two
 * fraction digits are copied as decimal text.
 */
package com.garsalin.upen.model.base;

import com.garsalin.upen.ble.utils.UpenDecodeUtils;
import com.garsalin.upen.enums.UpenColorEnum;
import com.garsalin.upen.enums.UpenPaintWidthEnum;

public class UpenPoint implements Cloneable {

    private float x;                // X 坐标
    private float y;                // Y 坐标

    private float initialPressure;  // 原始点压力
    private float actualPressure;   // 实际点压力

    private UpenColorEnum color;            // 颜色枚举值
    private UpenPaintWidthEnum width;       //粗细枚举值

    private float xScreen; //转换为为平板上能显示的横坐标
    private float yScreen; //转换为为平板上能显示的纵坐标

    private boolean isPenOnAir;     //是否是悬空笔

    public String transToText() {
        // tt01【2位】：x坐标的整数部分
        // tx01【2位】：x坐标的小数部分
        // ty01【2位】：y坐标的整数部分
        // ty02【2位】：y坐标小数部分
        // cs01【2位】：初始压力。00-ff 用 0-255 表示
        // sj01【2位】：实际压力。00-ff 用 0-255 表示

        // (tt01,tx01)(ty01,ty02)是毫米为单位的
        // 假设 12.34 就代表 "0c" "34"
        // 一共：12个字符长度，代表 1 个点的数据

        String xStr = x + "";
        // Pads short float text so at least two digits follow the point. For example, 12.5 gives
        // "12.50" and fraction "50", while longer fractions are cut to their first two digits, so
        // 12.345 gives "34".
        if (xStr.length() < 7) {
            xStr = xStr + "0";
        }

        String yStr = y + "";
        if (yStr.length() < 7) {
            yStr = yStr + "0";
        }

        // tt01 and ty01 keep the text before the decimal point; tx01 and ty02 keep the two
        // characters after it.
        Integer x_location = xStr.indexOf(".");
        Integer y_location = yStr.indexOf(".");
        String tt01 = xStr.substring(0,x_location);
        String ty01 = yStr.substring(0,y_location);
        String tx01 = xStr.substring(x_location+1,x_location+3);
        String ty02 = yStr.substring(y_location+1,y_location+3);
        // The casts truncate pressures toward zero, so 12.9 is written as 12.
        int cs01 =  (int) initialPressure;
        int sj01 = (int) actualPressure;

        String s0= UpenDecodeUtils.decimalToHex(Integer.valueOf(tt01));
        // An empty hex result becomes "0" and a one-character result gets a leading zero. Each
        // field is therefore two characters when its value needs at most two hex digits, and only
        // then is the whole record 12 characters long.
        if ("".equals(s0)) {
            s0= "0";
        }
        if (s0.length()<2) {
            s0 = "0" + s0;
        }

        String s1= UpenDecodeUtils.decimalToHex(Integer.valueOf(ty01));
        if ("".equals(s1)) {
            s1= "0";
        }
        if (s1.length()<2) {
            s1 = "0" + s1;
        }

        String s2= UpenDecodeUtils.decimalToHex(cs01);
        if (s2.length()<2) {
            if ("".equals(s2)) {
                s2= "0";
            }
            s2 = "0" + s2;
        }

        String s3= UpenDecodeUtils.decimalToHex(sj01);
        if (s3.length()<2) {
            if ("".equals(s3)) {
                s3= "0";
            }
            s3 = "0" + s3;
        }
        // The concatenation order must match the offsets that parseFromText slices.
        return s0 + tx01 + s1 + ty02 + s2 + s3;
    }

    public void parseFromText(String pointStr) {
        // tt01【2位】：x坐标的整数部分
        // tx01【2位】：x坐标的小数部分
        // ty01【2位】：y坐标的整数部分
        // ty02【2位】：y坐标小数部分
        // cs01【2位】：初始压力。00-ff 用 0-255 表示
        // sj01【2位】：实际压力。00-ff 用 0-255 表示

        // (tt01,tx01)(ty01,ty02)是毫米为单位的
        // 假设 12.34 就代表 "0c" "34"
        // 一共：12个字符长度，代表 1 个点的数据

        // 解析原始数据
        String tt01 = pointStr.substring(0, 2);
        // Input must have at least 10 characters or substring throws, and everything from offset
        // 10 to the end becomes the actual pressure.
        String tx01 = pointStr.substring(2,4);
        String ty01 = pointStr.substring(4,6);
        String ty02 = pointStr.substring(6,8);
        String cs01 = pointStr.substring(8,10);
        String sj01 = pointStr.substring(10);

        //将原始数据转换为10进制
        tt01 = UpenDecodeUtils.hex2Ten(tt01) + "." +tx01;
        ty01 = UpenDecodeUtils.hex2Ten(ty01) + "." +ty02;
        cs01 = UpenDecodeUtils.hex2Ten(cs01) + "";
        sj01 = UpenDecodeUtils.hex2Ten(sj01) + "";

        //设置笔点对象的属性值
        this.setX(Float.valueOf(tt01));
        this.setY(Float.valueOf(ty01));
        this.setInitialPressure(Float.valueOf(cs01));
        this.setActualPressure(Float.valueOf(sj01));
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getInitialPressure() {
        return initialPressure;
    }

    public void setInitialPressure(float initialPressure) {
        this.initialPressure = initialPressure;
    }

    public float getActualPressure() {
        return actualPressure;
    }

    public void setActualPressure(float actualPressure) {
        this.actualPressure = actualPressure;
    }

    public UpenColorEnum getColor() {
        return color;
    }

    public void setColor(UpenColorEnum color) {
        this.color = color;
    }

    public UpenPaintWidthEnum getWidth() {
        return width;
    }

    public void setWidth(UpenPaintWidthEnum width) {
        this.width = width;
    }

    public float getxScreen() {
        return xScreen;
    }

    public void setxScreen(float xScreen) {
        this.xScreen = xScreen;
    }

    public float getyScreen() {
        return yScreen;
    }

    public void setyScreen(float yScreen) {
        this.yScreen = yScreen;
    }

    @Override
    public String toString() {
        // A null color or width prints as empty text, and floats print with %f's six decimals.
        return String.format("x=%1$f,y=%2$f,initialPressure=%3$f,actualPressure=%4$f,color=%5$s,width=%6$s",
                x,y,initialPressure,actualPressure,color == null ? "" : color.name()
                ,width == null ? "" : width.name());
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // super.clone copies every field, and the switches then assign the same constants again,
        // since each enum constant is a single instance, so the clone shares color and width with
        // this point. Both must be non-null, because switching on a null enum throws
        // NullPointerException.
        UpenPoint p = (UpenPoint) super.clone();
        switch (this.color) {
            case RED:
                p.color = UpenColorEnum.RED;
                break;
            case ORANGE:
                p.color = UpenColorEnum.ORANGE;
                break;
            case YELLOW:
                p.color = UpenColorEnum.YELLOW;
                break;
            case GREEN:
                p.color = UpenColorEnum.GREEN;
                break;
            case BLUE:
                p.color = UpenColorEnum.BLUE;
                break;
            case PURPLE:
                p.color = UpenColorEnum.PURPLE;
                break;
            case PINK:
                p.color = UpenColorEnum.PINK;
                break;
            case BLACK:
                p.color = UpenColorEnum.BLACK;
                break;
            case CLEAN:
                p.color = UpenColorEnum.CLEAN;
                break;
        }
        switch (this.width) {
            case ZERO:
                p.width = UpenPaintWidthEnum.ZERO;
                break;
            case ONE:
                p.width = UpenPaintWidthEnum.ONE;
                break;
            case TWO:
                p.width = UpenPaintWidthEnum.TWO;
                break;
            case THREE:
                p.width = UpenPaintWidthEnum.THREE;
                break;
            case FOUR:
                p.width = UpenPaintWidthEnum.FOUR;
                break;
            case FIVE:
                p.width = UpenPaintWidthEnum.FIVE;
                break;
            case SIX:
                p.width = UpenPaintWidthEnum.SIX;
                break;
        }
        return p;
    }

    public boolean isPenOnAir() {
        return isPenOnAir;
    }

    public void setPenOnAir(boolean penOnAir) {
        isPenOnAir = penOnAir;
    }
}
