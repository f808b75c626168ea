// Stand-in for LiteOrm (not served by any registry), over android.database.sqlite: database settings.
package com.litesuits.orm.db;

import android.content.Context;

public class DataBaseConfig {

    public Context context;
    public String dbName;
    public int dbVersion = 1;

    public DataBaseConfig(Context context, String dbName) {
        this.context = context;
        this.dbName = dbName;
    }
}
