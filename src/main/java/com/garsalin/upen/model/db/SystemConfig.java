/*
 * Row of the "system_config" table holding the upen code, with an integer key that the caller sets
 * through setId before storing, as LiteOrm does not assign it.
 */
package com.garsalin.upen.model.db;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.enums.AssignType;

@Table("system_config")
public class SystemConfig {

    @PrimaryKey(AssignType.BY_MYSELF)
    private int id;
    @Column("upen_code")
    private String upenCode;

    public void setId(int id) {
        this.id = id;
    }

    public String getUpenCode() {
        return upenCode;
    }

    public void setUpenCode(String upenCode) {
        this.upenCode = upenCode;
    }
}
