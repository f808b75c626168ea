/*
 * Value holder for a segment's type, color and width strings. equals and hashCode both use all
 * three fields, so two instances with equal strings behave as the same key in hash collections.
 */
package com.garsalin.upen.model.base;

public class UpenNoteSegBase {
    private String type;
    private String color;
    private String width;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UpenNoteSegBase that = (UpenNoteSegBase) o;

        // Null fields equal only null fields, and the getClass check above means an instance of a
        // subclass is never equal to an instance of this class.
        if (type != null ? !type.equals(that.type) : that.type != null) return false;
        if (color != null ? !color.equals(that.color) : that.color != null) return false;
        return width != null ? width.equals(that.width) : that.width == null;

    }

    @Override
    public int hashCode() {
        // Null fields count as 0, so the result is 31*(31*hash(type)+hash(color))+hash(width).
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + (color != null ? color.hashCode() : 0);
        result = 31 * result + (width != null ? width.hashCode() : 0);
        return result;
    }
}
