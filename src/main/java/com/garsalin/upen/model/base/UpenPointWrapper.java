/*
 * Pairs a point with a notebook type, a page number and x and y step values. Each field is set on
 * its own, and toString prints all of them.
 */
package com.garsalin.upen.model.base;

/**
 * A point with the notebook type and page it lies on. A type or page of 0 means not known yet.
 */
public class UpenPointWrapper {

    private long notebookType;
    private int pageNumber;
    private UpenPoint point;
    /**
     * xStep and yStep have setters but no getters, so within this class only toString reads them.
     */
    private int xStep;
    private int yStep;

    public long getNotebookType() {
        return notebookType;
    }

    public void setNotebookType(long notebookType) {
        this.notebookType = notebookType;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public UpenPoint getPoint() {
        return point;
    }

    public void setPoint(UpenPoint point) {
        this.point = point;
    }

    public void setxStep(int xStep) {
        this.xStep = xStep;
    }

    public void setyStep(int yStep) {
        this.yStep = yStep;
    }

    @Override
    public String toString() {
        return String.format("notebookType=%1$d,pageNumber=%2$d,xStep=%3$d,yStep=%4$d,point=%5$s",
                notebookType, pageNumber, xStep, yStep, point);
    }
}
