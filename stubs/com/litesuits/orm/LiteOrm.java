// Stand-in for LiteOrm (not served by any registry), over android.database.sqlite: maps annotated entities to tables.
package com.litesuits.orm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.litesuits.orm.db.DataBaseConfig;
import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.Ignore;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.litesuits.orm.db.assit.WhereBuilder;
import com.litesuits.orm.db.enums.AssignType;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each entity class is one table, created on its first insert or update from the class's fields:
 * the column is the @Column name or the field name. Booleans are stored as the text 'true' or
 * 'false', dates as milliseconds. A table that does not exist yet reads as empty.
 */
public class LiteOrm {

    private static final String TAG = "LiteOrm";
    private static final Map<Class, EntityTable> TABLES = new ConcurrentHashMap<>();

    private final DataBaseConfig config;
    private final SQLiteOpenHelper helper;
    private boolean debugged;

    private LiteOrm(DataBaseConfig config) {
        this.config = config;
        this.helper = new SQLiteOpenHelper(config.context, config.dbName, null, config.dbVersion) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        helper.getWritableDatabase();
    }

    public static LiteOrm newSingleInstance(Context context, String dbName) {
        return new LiteOrm(new DataBaseConfig(context, dbName));
    }

    public DataBaseConfig getDataBaseConfig() {
        return config;
    }

    public void setDebugged(boolean debugged) {
        this.debugged = debugged;
    }

    public SQLiteDatabase getWritableDatabase() {
        return helper.getWritableDatabase();
    }

    /** Rows matching the builder; an empty list when the table does not exist or the SQL fails. */
    public <T> ArrayList<T> query(QueryBuilder<T> builder) {
        ArrayList<T> list = new ArrayList<>();
        EntityTable table = table(builder.getQueryClass());
        SQLiteDatabase db = getWritableDatabase();
        if (!exists(db, table)) {
            return list;
        }
        String sql = builder.createSql(table.name);
        log(sql);
        try {
            Cursor c = db.rawQuery(sql, builder.getArgs());
            try {
                while (c.moveToNext()) {
                    list.add(table.read(c, builder.getQueryClass()));
                }
            } finally {
                c.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    public <T> T queryById(long id, Class<T> claxx) {
        return queryById(String.valueOf(id), claxx);
    }

    public <T> T queryById(String id, Class<T> claxx) {
        EntityTable table = table(claxx);
        ArrayList<T> list = query(new QueryBuilder<>(claxx).where(table.key.column + " = ?", id));
        return list.isEmpty() ? null : list.get(0);
    }

    /** The new row id, or -1 on failure. */
    public long insert(Object entity) {
        EntityTable table = table(entity.getClass());
        try {
            SQLiteDatabase db = getWritableDatabase();
            create(db, table);
            ContentValues values = table.values(entity);
            if (table.key.autoIncrement) {
                Object key = table.key.field.get(entity);
                if (key == null || ((Number) key).longValue() == 0) {
                    values.remove(table.key.column);
                }
            }
            log("INSERT INTO " + table.name + " " + values);
            long rowId = db.insertOrThrow(table.name, null, values);
            if (table.key.autoIncrement) {
                table.key.write(entity, rowId);
            }
            return rowId;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /** Writes every column of the row with the entity's key; the rows changed, or -1 on failure. */
    public int update(Object entity) {
        EntityTable table = table(entity.getClass());
        try {
            SQLiteDatabase db = getWritableDatabase();
            create(db, table);
            log("UPDATE " + table.name + " by " + table.key.column);
            return db.update(table.name, table.values(entity), table.key.column + " = ?",
                    new String[]{String.valueOf(table.key.field.get(entity))});
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /** Deletes the row with the entity's key; the rows deleted, or -1 on failure. */
    public int delete(Object entity) {
        EntityTable table = table(entity.getClass());
        try {
            return delete(table, table.key.column + " = ?",
                    new String[]{String.valueOf(table.key.field.get(entity))});
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public int delete(WhereBuilder where) {
        return delete(table(where.getTableClass()), where.createWhereString(), where.transToStringArray());
    }

    public <T> int deleteAll(Class<T> claxx) {
        return delete(table(claxx), null, null);
    }

    private int delete(EntityTable table, String where, String[] args) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            if (!exists(db, table)) {
                return 0;
            }
            log("DELETE FROM " + table.name + (where != null ? " WHERE " + where : ""));
            return db.delete(table.name, where, args);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    private boolean exists(SQLiteDatabase db, EntityTable table) {
        return DatabaseUtils.queryNumEntries(db, "sqlite_master", "type = 'table' AND name = ?",
                new String[]{table.name}) > 0;
    }

    private void create(SQLiteDatabase db, EntityTable table) {
        db.execSQL(table.createSql);
    }

    private void log(String msg) {
        if (debugged) {
            Log.d(TAG, msg);
        }
    }

    private static EntityTable table(Class claxx) {
        EntityTable table = TABLES.get(claxx);
        if (table == null) {
            table = new EntityTable(claxx);
            TABLES.put(claxx, table);
        }
        return table;
    }

    private static class Property {
        final Field field;
        final String column;
        final boolean autoIncrement;

        Property(Field field, boolean autoIncrement) {
            field.setAccessible(true);
            Column column = field.getAnnotation(Column.class);
            this.field = field;
            this.column = column != null ? column.value() : field.getName();
            this.autoIncrement = autoIncrement;
        }

        String sqlType() {
            Class<?> t = field.getType();
            if (t == int.class || t == Integer.class || t == long.class || t == Long.class || t == Date.class) {
                return "INTEGER";
            } else if (t == double.class || t == Double.class) {
                return "REAL";
            } else if (t == String.class || t == boolean.class || t == Boolean.class) {
                return "TEXT";
            }
            // Any other field type, such as float or byte[], throws here, and the exception leaves
            // table() uncaught, reaching the caller of query, insert, update or delete. LiteOrm
            // itself also maps such types, and stores Serializable objects as blobs.
            throw new IllegalArgumentException("no column type for " + field);
        }

        void put(ContentValues values, Object entity) throws IllegalAccessException {
            Object v = field.get(entity);
            if (v == null) {
                values.putNull(column);
            } else if (v instanceof Boolean || v instanceof String) {
                values.put(column, v.toString());
            } else if (v instanceof Date) {
                values.put(column, ((Date) v).getTime());
            } else if (v instanceof Double) {
                values.put(column, (Double) v);
            } else {
                values.put(column, ((Number) v).longValue());
            }
        }

        /** NULL reads as 0 for every number, false for booleans and the epoch for dates. */
        void read(Cursor c, int i, Object entity) throws IllegalAccessException {
            Class<?> t = field.getType();
            if (t == String.class) {
                field.set(entity, c.getString(i));
            } else if (t == boolean.class || t == Boolean.class) {
                field.set(entity, "true".equals(c.getString(i)));
            } else if (t == Date.class) {
                field.set(entity, new Date(c.getLong(i)));
            } else if (t == double.class || t == Double.class) {
                field.set(entity, c.getDouble(i));
            } else {
                write(entity, c.getLong(i));
            }
        }

        void write(Object entity, Number n) throws IllegalAccessException {
            Class<?> t = field.getType();
            if (t == int.class || t == Integer.class) {
                field.set(entity, n.intValue());
            } else {
                field.set(entity, n.longValue());
            }
        }
    }

    private static class EntityTable {
        final String name;
        final List<Property> properties = new ArrayList<>();
        final String createSql;
        Property key;

        EntityTable(Class claxx) {
            Table t = (Table) claxx.getAnnotation(Table.class);
            name = t != null ? t.value() : claxx.getSimpleName();
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name).append(" (");
            for (Class c = claxx; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()
                            || f.isAnnotationPresent(Ignore.class)) {
                        continue;
                    }
                    PrimaryKey pk = f.getAnnotation(PrimaryKey.class);
                    Property p = new Property(f, pk != null && pk.value() == AssignType.AUTO_INCREMENT);
                    if (!properties.isEmpty()) {
                        sql.append(", ");
                    }
                    sql.append(p.column).append(' ').append(p.sqlType());
                    if (pk != null) {
                        key = p;
                        sql.append(p.autoIncrement ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
                    }
                    properties.add(p);
                }
            }
            if (key == null) {
                throw new IllegalArgumentException(claxx + " has no @PrimaryKey field");
            }
            createSql = sql.append(")").toString();
        }

        ContentValues values(Object entity) throws IllegalAccessException {
            ContentValues values = new ContentValues();
            for (Property p : properties) {
                p.put(values, entity);
            }
            return values;
        }

        <T> T read(Cursor c, Class<T> claxx) throws Exception {
            Constructor<T> constructor = claxx.getDeclaredConstructor();
            constructor.setAccessible(true);
            T entity = constructor.newInstance();
            for (Property p : properties) {
                int i = c.getColumnIndex(p.column);
                if (i >= 0) {
                    p.read(c, i, entity);
                }
            }
            return entity;
        }
    }
}
