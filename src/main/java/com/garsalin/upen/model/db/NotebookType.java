/*
 * Holds a paper layout keyed by an int id, with a name and a cover path. details is marked
 * @Ignore, so it is not stored with this row; it is filled through setDetails after the
 * NotebookTypeDetail rows are read.
 */
package com.garsalin.upen.model.db;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.Ignore;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.enums.AssignType;

import java.util.List;

/**
 * A paper layout from the server. Its details are kept in their own table.
 */
@Table("notebook_type")
public class NotebookType {

    @PrimaryKey(AssignType.BY_MYSELF)
    private int id;
    private String name;
    @Column("cover_path")
    private String coverPath;
    /**
     * Null until setDetails is called.
     */
    @Ignore
    private List<NotebookTypeDetail> details;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public List<NotebookTypeDetail> getDetails() {
        return details;
    }

    public void setDetails(List<NotebookTypeDetail> details) {
        this.details = details;
    }
}
