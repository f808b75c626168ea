// Stand-in for LiteOrm (not served by any registry), over android.database.sqlite: how a primary key gets its value.
package com.litesuits.orm.db.enums;

public enum AssignType {
    /** The entity carries its key before insert. */
    BY_MYSELF,
    /** SQLite assigns the key when the entity's key is 0 or null; it is written back on insert. */
    AUTO_INCREMENT
}
