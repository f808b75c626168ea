// Stand-in for LiteOrm (not served by any registry), over android.database.sqlite: a SELECT on one entity's table.
package com.litesuits.orm.db.assit;

public class QueryBuilder<T> {

    private final Class<T> queryClass;
    private final WhereBuilder whereBuilder;
    private final StringBuilder orderBy = new StringBuilder();
    private String limit;

    public QueryBuilder(Class<T> queryClass) {
        this.queryClass = queryClass;
        this.whereBuilder = new WhereBuilder(queryClass);
    }

    public QueryBuilder<T> where(String where, Object... whereArgs) {
        whereBuilder.where(where, whereArgs);
        return this;
    }

    public QueryBuilder<T> whereAppendAnd() {
        whereBuilder.append(" AND ");
        return this;
    }

    public QueryBuilder<T> whereAppend(String where, Object... whereArgs) {
        whereBuilder.append(where, whereArgs);
        return this;
    }

    public QueryBuilder<T> appendOrderAscBy(String column) {
        return appendOrder(column + " ASC");
    }

    public QueryBuilder<T> appendOrderDescBy(String column) {
        return appendOrder(column + " DESC");
    }

    private QueryBuilder<T> appendOrder(String order) {
        orderBy.append(orderBy.length() > 0 ? ", " : "").append(order);
        return this;
    }

    public QueryBuilder<T> limit(String limit) {
        this.limit = limit;
        return this;
    }

    public Class<T> getQueryClass() {
        return queryClass;
    }

    /** SELECT on the given table with this builder's clause, order and limit. */
    public String createSql(String table) {
        // Every column is always selected. This stub has no column list, distinct, groupBy or
        // having, which LiteOrm's QueryBuilder offers.
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(table);
        String where = whereBuilder.createWhereString();
        if (where != null) {
            sql.append(" WHERE ").append(where);
        }
        if (orderBy.length() > 0) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        if (limit != null) {
            sql.append(" LIMIT ").append(limit);
        }
        return sql.toString();
    }

    public String[] getArgs() {
        return whereBuilder.transToStringArray();
    }
}
