/*
 * Maps one notebook row for LiteOrm. It holds an app-assigned String id, owner, name, status and
 * sync fields (usn, isDirty, isOld), the id of the notebook type whose layout it uses, the
 * creator, dates and a cover path. Columns without @Column take the field name.
 */
package com.garsalin.upen.model.db;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.enums.AssignType;

import java.util.Date;

@Table("notebook")
public class Notebook {

    /**
     * The app must set this key before saving, since BY_MYSELF generates none.
     */
    @PrimaryKey(AssignType.BY_MYSELF)
    private String id;
    @Column("owner_id")
    private int ownerId;
    private String name;
    private int status;
    /**
     * An Integer, so it can stay null, while the int fields read 0 when unset.
     */
    private Integer usn;
    /**
     * Stored as an int, not a boolean.
     */
    @Column("is_dirty")
    private int isDirty;
    @Column("is_old")
    private boolean isOld;
    /**
     * Refers to a NotebookType id, held here as a long while NotebookType declares an int.
     */
    @Column("notebook_type_id")
    private long notebookTypeId;
    @Column("created_by")
    private int createdBy;
    @Column("created_date")
    private Date createdDate;
    @Column("last_modified_date")
    private Date lastModifiedDate;
    /**
     * Has a getter but no setter in this class.
     */
    @Column("book_cover_path")
    private String bookCoverPath;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(int ownerId) {
        this.ownerId = ownerId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Integer getUsn() {
        return usn;
    }

    public void setUsn(Integer usn) {
        this.usn = usn;
    }

    public int getIsDirty() {
        return isDirty;
    }

    public void setIsDirty(int isDirty) {
        this.isDirty = isDirty;
    }

    public boolean getIsOld() {
        return isOld;
    }

    public void setIsOld(boolean isOld) {
        this.isOld = isOld;
    }

    public long getNotebookTypeId() {
        return notebookTypeId;
    }

    public void setNotebookTypeId(long notebookTypeId) {
        this.notebookTypeId = notebookTypeId;
    }

    public void setCreatedBy(int createdBy) {
        this.createdBy = createdBy;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public void setLastModifiedDate(Date lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }

    public String getBookCoverPath() {
        return bookCoverPath;
    }
}
