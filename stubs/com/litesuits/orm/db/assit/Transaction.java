// Stand-in for LiteOrm (not served by any registry), over android.database.sqlite: runs a worker in one transaction.
package com.litesuits.orm.db.assit;

import android.database.sqlite.SQLiteDatabase;

public class Transaction {

    /**
     * Commits when the worker returns; any exception it throws rolls the transaction back, is
     * printed and gives null. Nested calls join the outer transaction.
     */
    public static <T> T execute(SQLiteDatabase db, Worker<T> worker) {
        db.beginTransaction();
        try {
            T data = worker.doTransaction(db);
            db.setTransactionSuccessful();
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            db.endTransaction();
        }
    }

    public interface Worker<T> {
        T doTransaction(SQLiteDatabase db) throws Exception;
    }
}
