/*
 * Row of the "pen" table as stored by LiteOrm, where each @Column name replaces the field name as
 * the column. The key is assigned by the caller (AssignType.BY_MYSELF), so setId must be called
 * before the row is saved; the other fields are plain values with no checks.
 */
package com.garsalin.upen.model.db;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.enums.AssignType;

import java.util.Date;

/**
 * A bound pen, keyed by its device address. "upload" is false until the server has it.
 */
@Table("pen")
public class Pen {

    /**
     * Not generated by the ORM: a pen saved without an id has no usable key.
     */
    @PrimaryKey(AssignType.BY_MYSELF)
    private String id;
    private String name;
    private String remark;
    @Column("bind_key")
    private String bindKey;
    /**
     * A primitive, so a row read without this column comes back as false.
     */
    @Column("is_upload")
    private boolean upload;
    /**
     * A primitive, so a pen whose owner was never set is stored with owner 0.
     */
    @Column("owner_id")
    private int ownerId;
    @Column("created_date")
    private Date createdDate;
    @Column("last_modified_date")
    private Date lastModifiedDate;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getBindKey() {
        return bindKey;
    }

    public void setBindKey(String bindKey) {
        this.bindKey = bindKey;
    }

    public void setUpload(boolean upload) {
        this.upload = upload;
    }

    public void setOwnerId(int ownerId) {
        this.ownerId = ownerId;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public Date getLastModifiedDate() {
        return lastModifiedDate;
    }

    public void setLastModifiedDate(Date lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }
}
