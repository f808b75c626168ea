/*
 * Links a note to a tag as one note_tag row. It has an auto-increment long key and both ids as
 * strings, and it has no accessors.
 */
package com.garsalin.upen.model.db;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.enums.AssignType;

@Table("note_tag")
public class NoteTag {

    @PrimaryKey(AssignType.AUTO_INCREMENT)
    private long id;
    @Column("note_id")
    private String noteId;
    @Column("tag_id")
    private String tagId;
}
