/*
 * Stores one raw pen sample as plain mutable state: the penOnAir flag, x and y on the paper, and
 * two pressure readings. Nothing here checks ranges, and toString formats all five values for
 * logging.
 */
package com.garsalin.upen.ble.model;

/**
 * A point as the pen reports it: position on the whole paper and pressures, before it is mapped
 * to a notebook page.
 */
public class OriginalPoint {

    private boolean penOnAir;

    private float xOriginalOnPaper;

    private float yOriginalOnPaper;

    private float initialPressure;

    private float actualPressure;

    public boolean isPenOnAir() {
        return penOnAir;
    }

    public void setPenOnAir(boolean penOnAir) {
        this.penOnAir = penOnAir;
    }

    public float getxOriginalOnPaper() {
        return xOriginalOnPaper;
    }

    public void setxOriginalOnPaper(float xOriginalOnPaper) {
        this.xOriginalOnPaper = xOriginalOnPaper;
    }

    public float getyOriginalOnPaper() {
        return yOriginalOnPaper;
    }

    public void setyOriginalOnPaper(float yOriginalOnPaper) {
        this.yOriginalOnPaper = yOriginalOnPaper;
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

    @Override
    public String toString() {
        // The positional indexes must follow the argument order. %f prints six decimals, e.g. x
        // 12.5 becomes "x=12.500000", using the default locale's decimal separator.
        return String.format("penOnAir=%1$b,x=%2$f,y=%3$f,initialPressure=%4$f,actualPressure=%5$f",
                penOnAir, xOriginalOnPaper, yOriginalOnPaper, initialPressure, actualPressure);
    }
}
