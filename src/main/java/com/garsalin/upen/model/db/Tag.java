/*
 * Row of the "tag" table with a caller-assigned string key, an owner id and an integer dirty flag;
 * only the name can be changed from outside.
 */
package com.garsalin.upen.model.db;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.enums.AssignType;

@Table("tag")
public class Tag {

    @PrimaryKey(AssignType.BY_MYSELF)
    private String id;
    @Column("owner_id")
    private int ownerId;
    @Column("is_dirty")
    private int isDirty;
    private String name;

    public void setName(String name) {
        this.name = name;
    }
}
