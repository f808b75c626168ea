// Stand-in for LiteOrm (not served by any registry), over android.database.sqlite: WHERE clause of a delete.
package com.litesuits.orm.db.assit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WhereBuilder {

    private final Class tableClass;
    private final StringBuilder where = new StringBuilder();
    private final List<Object> whereArgs = new ArrayList<>();

    public WhereBuilder(Class tableClass) {
        this.tableClass = tableClass;
    }

    /** Sets the clause; each '?' in it takes the next argument, bound as a parameter. */
    public WhereBuilder where(String where, Object... whereArgs) {
        this.where.setLength(0);
        this.whereArgs.clear();
        return append(where, whereArgs);
    }

    WhereBuilder append(String where, Object... whereArgs) {
        this.where.append(where);
        if (whereArgs != null) {
            this.whereArgs.addAll(Arrays.asList(whereArgs));
        }
        return this;
    }

    public Class getTableClass() {
        return tableClass;
    }

    /** The clause without the WHERE keyword, or null when none was set. */
    public String createWhereString() {
        return where.length() > 0 ? where.toString() : null;
    }

    public String[] transToStringArray() {
        String[] args = new String[whereArgs.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = String.valueOf(whereArgs.get(i));
        }
        return args;
    }
}
