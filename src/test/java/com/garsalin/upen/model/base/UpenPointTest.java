/*
 * Checks that an UpenPoint written with transToText and read back with parseFromText keeps x, y
 * and both pressures exactly, with a zero delta, and that the text for these values is fixed.
 */
package com.garsalin.upen.model.base;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class UpenPointTest {

    @Test
    public void pointTextRoundTrip() {
        UpenPoint point = new UpenPoint();
        point.setX(12.34f);
        point.setY(100.5f);
        point.setInitialPressure(10);
        point.setActualPressure(20);
        String text = point.transToText();
        assertEquals("0c3464500a14", text);

        UpenPoint read = new UpenPoint();
        read.parseFromText(text);
        assertEquals(12.34f, read.getX(), 0f);
        assertEquals(100.5f, read.getY(), 0f);
        assertEquals(10f, read.getInitialPressure(), 0f);
        assertEquals(20f, read.getActualPressure(), 0f);
    }
}
