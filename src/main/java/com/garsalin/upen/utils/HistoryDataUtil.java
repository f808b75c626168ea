/*
 * Migrates notebooks, pages and markers from an older SQLite database file into the app's current
 * store, then assigns the migrated rows to the logged-in user. loadHistoryDataToNewDB reads the
 * three old tables and builds Notebook and Note objects with fresh GUIDs and owner -1. It joins
 * each page's four image tiles into one cover bitmap, inserts everything through DatabaseUtil and
 * deletes the old file. processHistoryData later loads rows through getNotebookIsOld and
 * getNoteIsOld and sets their owner to the given user on a background thread.
 */
package com.garsalin.upen.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.garsalin.upen.R;
import com.garsalin.upen.application.UpenApplication;
import com.garsalin.upen.model.db.Note;
import com.garsalin.upen.model.db.Notebook;
import com.garsalin.upen.model.db.NotebookType;
import com.garsalin.upen.model.db.User;
import com.litesuits.orm.LiteOrm;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 处理历史版本数据
 * 1、将旧版本数据库中的Notebook、Note及标记迁移到新版本的数据结构里面。
 * 2、将迁移过来的旧数据归属到当前登录的用户。
 */
public class HistoryDataUtil {

    /**
     * Table names in the old database for notebooks, pages and page markers;
     * loadHistoryDataToNewDB queries all three.
     */
    private static final String HISTORY_NOTEBOOK_TABLE_NAME = "Tbjb";
    private static final String HISTORY_NOTE_TABLE_NAME = "Tbjbpage";
    private static final String HISTORY_NOTE_MARKER_TABLE_NAME = "Tbjbpageyq";

    private static final String TAG = HistoryDataUtil.class.getSimpleName();
    /**
     * Lazily built singleton; volatile so that the double-checked locking in instance publishes a
     * fully constructed object.
     */
    private static volatile HistoryDataUtil historyDataUtil;
    /**
     * Resolved once when the class loads, so UpenApplication must have its context ready before
     * this class is first touched; the same file name is passed to deleteDatabase after migration.
     */
    private static String DB_ROOT_PATH = UpenApplication.getContext().getDatabasePath("smartappdb0e.db").getPath();
    private DatabaseUtil dbUtils;
    private NetworkUtil networkUtil;

    private HistoryDataUtil() {
        dbUtils = UpenApplication.getDatabaseUtil();
        networkUtil = UpenApplication.getNetworkUtil();
    }

    public static HistoryDataUtil instance() {
        // The first check skips locking once the instance exists; the second, inside the lock,
        // stops two threads that both saw null from each building one.
        if (historyDataUtil == null) {
            synchronized (HistoryDataUtil.class) {
                if (null == historyDataUtil) {
                    historyDataUtil = new HistoryDataUtil();
                }
            }
        }
        return historyDataUtil;
    }

    /**
     * 把历史用户的三个图片名称定死
     *
     * @param userId 用户的id
     * @return 图片的名称
     */
    public static String getHistoryUserImageName(int userId) {
        // For example, userId 7 gives History_User_7, and the same id always maps to the same
        // name.
        return "History_User_" + userId;
    }

    /**
     * 把数据库中的数据转移到新的数据库中
     */
    public void loadHistoryDataToNewDB() {

        //历史数据库不存在时，不需要进行数据迁移。
        if (!FileUtil.exists(DB_ROOT_PATH)) {
            MyLog.e(TAG, "历史版本数据库不存在，无需进行历史数据迁移");
            return;
        }
        //记录一个Notebook的原始ID和新的ID的一个对照关系
        HashMap<String, Integer> bookNewOldKeyKV = new HashMap<>();
        //记录Note的ID和Book的原始ID的一个对照关系
        HashMap<String, Integer> noteIdAndBookIdKV = new HashMap<>();

        List<Notebook> notebooks = new ArrayList<>();
        List<Note> notes = new ArrayList<>();

        // Opened read-write inside a transaction; the finally block ends the transaction and
        // closes the handle whatever happens in the try.
        SQLiteDatabase sqLiteDatabase = SQLiteDatabase.openDatabase(DB_ROOT_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        sqLiteDatabase.beginTransaction();

        try {
            //首先获取原来数据库中的所有的Notebook的数据
            String notebook_sql = "select * from " + HISTORY_NOTEBOOK_TABLE_NAME;
            Cursor notebookCursor = sqLiteDatabase.rawQuery(notebook_sql, null);
            if (notebookCursor.moveToFirst()) {
                do {
                    // Each old notebook row becomes a new Notebook with a fresh GUID; the old
                    // integer id survives only as a value in bookNewOldKeyKV.
                    int bookId = notebookCursor.getInt(notebookCursor.getColumnIndex("m_id"));
                    String bookIfsc = notebookCursor.getString(notebookCursor.getColumnIndex("m_ifsc"));
                    String bookCreateDate = notebookCursor.getString(notebookCursor.getColumnIndex("m_createtime"));
                    String bookEditDate = notebookCursor.getString(notebookCursor.getColumnIndex("m_edittime"));
                    long bookType = notebookCursor.getLong(notebookCursor.getColumnIndex("m_bjbtype"));
                    Notebook notebook = new Notebook();
                    notebook.setId(dbUtils.getGUID());
                    // Owner -1 means no owner yet; processHistoryData later replaces it with the
                    // logged-in user's id.
                    notebook.setOwnerId(-1);
                    notebook.setIsOld(true);
                    notebook.setIsDirty(1);
                    notebook.setStatus(3);
                    Date notebookCreateDate = DateUtil.getDateByStr(bookCreateDate);
                    notebook.setCreatedDate(notebookCreateDate);
                    Date notebookEditDate = null;
                    // The old edit-time column may hold "no" or "1" instead of a date; both count
                    // as never edited and leave the last-modified date null, and a null value
                    // would throw into the catch.
                    if (!bookEditDate.equals("no") && !bookEditDate.equals("1")) {
                        notebookEditDate = DateUtil.getDateByStr(bookEditDate);
                    }
                    notebook.setLastModifiedDate(notebookEditDate);
                    // Every migrated notebook gets type id 1 and the same localized name from
                    // resources; the m_bjbtype value read above is not used.
                    notebook.setNotebookTypeId(1L);//默认类型
                    notebook.setName(UpenApplication.getContext().getResources().getString(R.string.dbk_book));

                    bookNewOldKeyKV.put(notebook.getId(), bookId);//存储<新ID的GUID,老ID>
                    notebooks.add(notebook);
                } while (notebookCursor.moveToNext());
            }

            notebookCursor.close();

            //获取Note的数据
            for (Notebook book : notebooks) {
                //通过Notebook的ID与当前Notebook的Note建立关系
                String notebookId = book.getId();
                //通过前面书的ID的对应关系获取原始数据库中的ID
                Integer oldId = bookNewOldKeyKV.get(notebookId);
                //然后通过原来书的ID查找原来数据库中的Note
                String note_sql = "select * from " + HISTORY_NOTE_TABLE_NAME + " where m_bjbid = " + oldId;
                // oldId is the original notebook id recovered from the map, concatenated into the
                // SQL as a number.
                Cursor noteCursor = sqLiteDatabase.rawQuery(note_sql, null);
                if (noteCursor.moveToFirst()) {
                    do {
                        int noteId = noteCursor.getInt(noteCursor.getColumnIndex("m_id"));
                        String bookPage = noteCursor.getString(noteCursor.getColumnIndex("m_bjbpage"));
                        String noteCreateTime = noteCursor.getString(noteCursor.getColumnIndex("m_createtime"));
                        String noteEditTime = noteCursor.getString(noteCursor.getColumnIndex("m_edittime"));

                        byte[] imageBytes = noteCursor.getBlob(noteCursor.getColumnIndex("m_image"));
                        // The m_image picture is stored as the note's small image, while tiles
                        // m_image1 to m_image4 are laid out top-left, top-right, bottom-left,
                        // bottom-right.
                        Bitmap imgBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

                        byte[] topLeftImageBytes = noteCursor.getBlob(noteCursor.getColumnIndex("m_image1"));
                        Bitmap topLeftBitmap = BitmapFactory.decodeByteArray(topLeftImageBytes, 0, topLeftImageBytes.length);
                        byte[] topRightImageBytes = noteCursor.getBlob(noteCursor.getColumnIndex("m_image2"));
                        Bitmap topRightBitmap = BitmapFactory.decodeByteArray(topRightImageBytes, 0, topRightImageBytes.length);

                        byte[] bottomLeftImageBytes = noteCursor.getBlob(noteCursor.getColumnIndex("m_image3"));
                        Bitmap bottomLeftBitmap = BitmapFactory.decodeByteArray(bottomLeftImageBytes, 0, bottomLeftImageBytes.length);
                        byte[] bottomRightImageBytes = noteCursor.getBlob(noteCursor.getColumnIndex("m_image4"));
                        Bitmap bottomRightBitmap = BitmapFactory.decodeByteArray(bottomRightImageBytes, 0, bottomRightImageBytes.length);

                        // Tiles are joined into two rows and the rows are stacked, so four 100x80
                        // tiles give two 200x80 rows and one 200x160 cover.
                        Bitmap topBitmap = addRowBitmap(topLeftBitmap, topRightBitmap);
                        Bitmap bottomBitmap = addRowBitmap(bottomLeftBitmap, bottomRightBitmap);

                        Bitmap reallyBitmap = addColBitmap(topBitmap, bottomBitmap);

                        Note note = new Note();
                        note.setId(dbUtils.getGUID());
                        note.setNotebookId(notebookId);
                        note.setOwnerId(-1);
                        // The page number is parsed from a text column; a non-numeric value throws
                        // NumberFormatException, and the catch abandons the run without marking
                        // the transaction successful.
                        note.setPageNumber(Integer.parseInt(bookPage));
                        note.setIsOld(true);
                        note.setIsDirty(1);
                        // The page images are written to files just below.
                        note.setHasDownload(true);

                        Date noteCreatedDate = DateUtil.getDateByStr(noteCreateTime);
                        note.setCreatedDate(noteCreatedDate);
                        Date lastModifiedDate = null;
                        if (!noteEditTime.equals("no") && !noteEditTime.equals("1")) {
                            lastModifiedDate = DateUtil.getDateByStr(noteEditTime);
                        }
                        note.setLastModifiedDate(lastModifiedDate);

                        // The note is passed in after its GUID and dates are set, and the returned
                        // path is stored on it before insertion.
                        String storeCoverPath = FileUtil.storeHistoryNoteCoverImage(reallyBitmap, note);
                        note.setNoteCoverPath(storeCoverPath);
                        FileUtil.storeHistoryNoteSmallImage(imgBitmap, note);

                        notes.add(note);
                        // Links the new note id to the old notebook id so the marker query below
                        // can search by old book id and page number.
                        noteIdAndBookIdKV.put(note.getId(), oldId);//存储<NoteId,BookId>，以便后面的查找标记等

                    } while (noteCursor.moveToNext());
                }

                noteCursor.close();

                // Runs over the notes list, which grows across notebooks; marker rows for each
                // note are matched by old notebook id and page number.
                for (Note migratedNote : notes) {
                    String noteObjId = migratedNote.getId();
                    int notePageCode = migratedNote.getPageNumber();
                    Integer oldBookId = noteIdAndBookIdKV.get(noteObjId);
                    String yq_sql = "select * from " + HISTORY_NOTE_MARKER_TABLE_NAME + " where m_bjbid = " + oldBookId + " and m_bjbpage = " + notePageCode;
                    Cursor yqCursor = sqLiteDatabase.rawQuery(yq_sql, null);
                    if (yqCursor.moveToFirst()) {
                        do {
                            //mMarker:是否是标记，mFavorite:是否是收藏，mFavoriteDesc(m_yqname):收藏内容
                            String name = yqCursor.getString(yqCursor.getColumnIndex("m_yqname"));
                            String lock = yqCursor.getString(yqCursor.getColumnIndex("m_sd"));
                            // A row whose m_sd is "yes" also makes the note a favorite with that
                            // row's name; every row sets the marker flag and description, so with
                            // several rows the last name wins.
                            if (lock.equals("yes")) {
                                migratedNote.setFavoriteDesc(name);
                                migratedNote.setFavorite(true);
                            }
                            migratedNote.setMarkerDesc(name);
                            migratedNote.setMarker(true);
                        } while (yqCursor.moveToNext());
                    }
                    yqCursor.close();
                }
            }

            // Inserts start only after all reads succeed, so a failure while reading leaves no
            // rows inserted in the new store.
            for (Notebook bookToDB : notebooks) {
                dbUtils.insertNotebook(bookToDB);
            }

            for (Note noteToDB : notes) {
                dbUtils.insertNote(noteToDB);
            }

            // The old database file is deleted only after every insert returns without throwing.
            UpenApplication.getContext().deleteDatabase("smartappdb0e.db");

            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            // Failures are only printed; the transaction is not marked successful, and if the
            // error came before deleteDatabase the old file stays for a later attempt.
            e.printStackTrace();
        } finally {
            sqLiteDatabase.endTransaction();
            sqLiteDatabase.close();
        }

    }


    /**
     * Returns at once while the work runs on a new thread; the caller gets no signal of completion
     * or failure.
     */
    public void processHistoryData(final User currentUser) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                LiteOrm liteOrm = UpenApplication.getLiteOrm();
                // Wraps the reads and updates below in one transaction on the LiteOrm database.
                SQLiteDatabase writableDatabase = liteOrm.getWritableDatabase();
                writableDatabase.beginTransaction();
                try {
                    List<Notebook> oldNotebooks = dbUtils.getNotebookIsOld();
                    List<Note> oldNotes = dbUtils.getNoteIsOld();
                    //没有旧的Notebook和Note就直接返回
                    if ((oldNotebooks == null || oldNotebooks.size() == 0) && (oldNotes == null || oldNotes.size() == 0))
                        return;

                    // If no notebook types are stored locally they are fetched through NetworkUtil
                    // and stored; when the fetch returns null none are stored, and the type lookup
                    // below may find none.
                    List<NotebookType> allNotebookTypes = dbUtils.getAllNotebookTypes();
                    if (null == allNotebookTypes || allNotebookTypes.size() == 0) {
                        List<NotebookType> notebookTypes = networkUtil.getNotebookType();
                        if (null != notebookTypes) {
                            dbUtils.storeNotebookTypes(notebookTypes);
                        }
                    }

                    // Notebooks whose type id has no stored type keep owner -1 and are not
                    // updated.
                    for (Notebook book : oldNotebooks) {
                        //类型存在的旧Notebook归属到当前登录的用户
                        NotebookType notebookType = dbUtils.getNotebookTypeWithId(book.getNotebookTypeId());
                        if (null != notebookType) {
                            book.setName(book.getName());
                            book.setIsOld(true);
                            book.setOwnerId(currentUser.getId());
                            dbUtils.updateNotebook(book);
                        }
                    }

                    // Every old note is reassigned, with no type check as done for notebooks.
                    for (Note note : oldNotes) {
                        note.setOwnerId(currentUser.getId());
                        note.setIsOld(true);
                        dbUtils.updateNote(note);
                    }

                    writableDatabase.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Also reached through the early return above, which ends the transaction
                    // without marking it successful; nothing has been written by then.
                    writableDatabase.endTransaction();
                }
            }
        }).start();
    }

    /**
     * 在原始数据创建Bitmap的方法是用四个小Bitmap创建出来的，所以需要拼接，这里是左右拼装。
     *
     * @param first  第一个
     * @param second 第二个
     * @return 返回的拼接好的第一二个Bitmap
     */
    private Bitmap addRowBitmap(Bitmap first, Bitmap second) {
        // The second bitmap is drawn at x equal to the first width, and the shorter one leaves
        // transparent space: 100x80 beside 100x60 gives 200x80 with the bottom 20 rows of the
        // right half empty.
        int width = first.getWidth() + second.getWidth();
        int height = Math.max(first.getHeight(), second.getHeight());
        Bitmap newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawBitmap(first, 0, 0, null);
        canvas.drawBitmap(second, first.getWidth(), 0, null);
        return newBitmap;
    }

    /**
     * 同上面的一样，只是是上下拼装
     *
     * @param first  第一个
     * @param second 第二个
     * @return 返回的Bitmap
     */
    private Bitmap addColBitmap(Bitmap first, Bitmap second) {
        // The width is the wider input and the second is drawn at y equal to the first height:
        // 200x80 over 180x80 gives 200x160 with a transparent 20-pixel strip right of the lower
        // row.
        int width = Math.max(first.getWidth(), second.getWidth());
        int height = first.getHeight() + second.getHeight();
        Bitmap newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawBitmap(first, 0, 0, null);
        canvas.drawBitmap(second, 0, first.getHeight(), null);
        return newBitmap;
    }

}
