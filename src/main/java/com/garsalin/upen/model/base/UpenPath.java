/*
 * Groups one drawable stroke: an Android Path with its color and width enums, plus the UpenPoints
 * added to it. path stays null until setPath is called.
 */
package com.garsalin.upen.model.base;

import android.graphics.Path;

import com.garsalin.upen.enums.UpenColorEnum;
import com.garsalin.upen.enums.UpenPaintWidthEnum;

import java.util.ArrayList;
import java.util.List;

public class UpenPath {
    private Path path;
    private UpenColorEnum color;
    private UpenPaintWidthEnum width;
    private int pointCount;
    private List<UpenPoint> points = new ArrayList<>();

    public Path getPath() {
        return path;
    }

    public void setPath(Path path) {
        this.path = path;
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

    public void addPoint(UpenPoint point) {
        // pointCount rises with each call, so it matches points.size() unless the list returned by
        // getPoints is changed directly.
        this.pointCount++;
        points.add(point);
    }

    public List<UpenPoint> getPoints() {
        return points;
    }

    public int getPointCount() {
        return pointCount;
    }
}
