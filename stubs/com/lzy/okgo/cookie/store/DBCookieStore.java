// Stand-in for OkGo's persistent cookie store (OkGo is not served by any registry): cookies per host in SQLite, kept across restarts.
package com.lzy.okgo.cookie.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * Every cookie a host set goes with every request to that host, whatever its port or path.
 * A cookie without an expiry date never expires.
 */
public class DBCookieStore {

    private static final String TABLE = "cookie";
    private static final String WHERE_COOKIE = "host = ? AND name = ? AND domain = ?";

    private final SQLiteOpenHelper helper;

    public DBCookieStore(Context context) {
        helper = new SQLiteOpenHelper(context.getApplicationContext(), "okgo.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (host TEXT, name TEXT, domain TEXT, cookie TEXT,"
                        + " PRIMARY KEY (host, name, domain))");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public synchronized void saveCookie(HttpUrl url, List<Cookie> cookies) {
        SQLiteDatabase db = helper.getWritableDatabase();
        for (Cookie cookie : cookies) {
            if (isExpired(cookie)) {
                db.delete(TABLE, WHERE_COOKIE, new String[]{url.host(), cookie.name(), cookie.domain()});
            } else {
                ContentValues values = new ContentValues();
                values.put("host", url.host());
                values.put("name", cookie.name());
                values.put("domain", cookie.domain());
                values.put("cookie", cookie.toString());
                db.replace(TABLE, null, values);
            }
        }
    }

    public synchronized List<Cookie> loadCookie(HttpUrl url) {
        SQLiteDatabase db = helper.getWritableDatabase();
        List<Cookie> cookies = new ArrayList<>();
        Cursor cursor = db.query(TABLE, new String[]{"name", "domain", "cookie"}, "host = ?",
                new String[]{url.host()}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                Cookie cookie = Cookie.parse(url, cursor.getString(2));
                if (cookie == null || isExpired(cookie)) {
                    db.delete(TABLE, WHERE_COOKIE, new String[]{url.host(), cursor.getString(0), cursor.getString(1)});
                } else {
                    cookies.add(cookie);
                }
            }
        } finally {
            cursor.close();
        }
        return cookies;
    }

    private static boolean isExpired(Cookie cookie) {
        return cookie.expiresAt() < System.currentTimeMillis();
    }
}
