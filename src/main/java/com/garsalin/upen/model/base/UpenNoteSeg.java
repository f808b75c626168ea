/*
 * Holds one stored stroke segment: its notebook type id, its points in paper coordinates, and a
 * segBase with type, color and width. PaperModel.addNoteSegs reads these to replay the segment.
 * segBase starts as an empty instance, while points stays null until set.
 */
package com.garsalin.upen.model.base;

import java.util.List;

public class UpenNoteSeg {

    private long notebookType;
    private List<UpenPoint> points;
    private UpenNoteSegBase segBase = new UpenNoteSegBase();

    public UpenNoteSeg parseFromText(String noteSegStr) {
        return null;
    }

    public String transToText() {
        return null;
    }

    public long getNotebookType() {
        return notebookType;
    }

    public void setNotebookType(long notebookType) {
        this.notebookType = notebookType;
    }

    public List<UpenPoint> getPoints() {
        return points;
    }

    public void setPoints(List<UpenPoint> points) {
        this.points = points;
    }

    public UpenNoteSegBase getSegBase() {
        return segBase;
    }

    public void setSegBase(UpenNoteSegBase segBase) {
        this.segBase = segBase;
    }
}
