/*
 * Describes one region of a paper layout as a notebook_type_detail row. It holds x and y start,
 * end and step values, the first page number, the page count and a landscape flag. notebookTypeId
 * ties it to its layout. Only notebookTypeId and landscape have setters; the other fields have
 * only getters.
 */
package com.garsalin.upen.model.db;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.enums.AssignType;

@Table("notebook_type_detail")
public class NotebookTypeDetail {

    /**
     * The ORM generates the key on insert, so callers leave it unset.
     */
    @PrimaryKey(AssignType.AUTO_INCREMENT)
    private int id;
    /**
     * Must equal the id of the owning NotebookType for the link to hold.
     */
    @Column("notebook_type_id")
    private int notebookTypeId;
    @Column("x_start")
    private int xStart;
    @Column("x_end")
    private int xEnd;
    @Column("x_step")
    private int xStep;
    @Column("y_start")
    private int yStart;
    @Column("y_end")
    private int yEnd;
    @Column("y_step")
    private int yStep;
    /**
     * The region covers totalPageNumber pages numbered upward from pageNumberStart.
     */
    @Column("page_number_start")
    private int pageNumberStart;
    @Column("total_page_number")
    private int totalPageNumber;
    private boolean landscape;

    public void setNotebookTypeId(int notebookTypeId) {
        this.notebookTypeId = notebookTypeId;
    }

    public int getxStart() {
        return xStart;
    }

    public int getxEnd() {
        return xEnd;
    }

    public int getxStep() {
        return xStep;
    }

    public int getyStart() {
        return yStart;
    }

    public int getyEnd() {
        return yEnd;
    }

    public int getyStep() {
        return yStep;
    }

    public int getPageNumberStart() {
        return pageNumberStart;
    }

    public int getTotalPageNumber() {
        return totalPageNumber;
    }

    public boolean isLandscape() {
        return landscape;
    }

    public void setLandscape(boolean landscape) {
        this.landscape = landscape;
    }
}
