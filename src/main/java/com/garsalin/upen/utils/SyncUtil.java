/*
 * Keeps the current user's pens, notebooks and notes in step with the note server using update
 * sequence numbers (USNs). syncUpenData uploads pens first. It then compares the user's stored
 * update count with the server's to choose between a full sync, an incremental sync, or only
 * pushing local changes. syncDataWithType pulls change chunks, applies them in one database
 * transaction through processChunks and then calls sendChange, which sends dirty notebooks and
 * then dirty notes and can start another incremental sync. The shared static helpers are set by
 * instance(), so it must run before any sync method, and every HTTP call blocks the calling
 * thread.
 */
package com.garsalin.upen.utils;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.garsalin.upen.AppConstants;
import com.garsalin.upen.application.UpenApplication;
import com.garsalin.upen.model.db.Note;
import com.garsalin.upen.model.db.Notebook;
import com.garsalin.upen.model.db.Pen;
import com.garsalin.upen.model.db.User;
import com.garsalin.upen.model.json.UpenChunk;
import com.garsalin.upen.model.json.UserStatus;
import com.garsalin.upen.store.NoteFileStore;
import com.lzy.okgo.OkGo;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

public class SyncUtil {

    private static final String TAG = "SyncUtil";

    private static volatile SyncUtil syncUtil;
    private static DatabaseUtil databaseUtil;
    private static JsonUtil jsonUtil;
    private static NetworkUtil networkUtil;
    /**
     * Maximum number of entries requested per chunk when pulling changes.
     */
    private static int MAXENTRIES = 100;

    private static String baseUrl = AppConstants.BASE_UPEN_PATH + "noteapp/";

    private String TagURL = baseUrl + "api/tags";
    private String NotebookURL = baseUrl + "api/notebooks";
    private String PenURL = baseUrl + "api/pens";
    private String NoteURL = baseUrl + "api/notes";

    private SyncUtil() {
    }

    /**
     * Double-checked creation on the volatile field; the static helpers are assigned only here, on
     * the first call.
     */
    public static SyncUtil instance() {
        if (syncUtil == null) {
            synchronized (SyncUtil.class) {
                if (syncUtil == null) {
                    syncUtil = new SyncUtil();
                    networkUtil = UpenApplication.getNetworkUtil();
                    databaseUtil = UpenApplication.getDatabaseUtil();
                    jsonUtil = JsonUtil.instance();
                }
            }
        }
        return syncUtil;
    }

    /**
     * 同步API
     */
    public void syncUpenData() throws Exception {

        User currentUser = databaseUtil.getCurrentUser();
        final int currentUserId = currentUser.getId();
        MyLog.i(TAG, "将本地未上传的笔上传至服务器");
        List<Pen> penList = databaseUtil.getPenNotUploadByOwnerId(currentUserId);

        // Each pen gets its own transaction, so pens stored before a failing one stay marked as
        // uploaded.
        for (Pen pen : penList) {
            DatabaseUtil.executeInTransactionWithNoResult(new DatabaseUtil.WorkerWithNoResult() {
                @Override
                public void doTransaction(SQLiteDatabase db) throws Exception {
                    String penJson = JsonUtil.toJson(pen);

                    // synchronous
                    Response response = OkGo.<String>post(PenURL)
                            .upJson(penJson)
                            .execute();

                    // The server's pen record replaces the local one. The local remark is kept
                    // only when the server's is empty, and the bind key always comes from the
                    // local pen.
                    Pen penObj = JsonUtil.parseJson(response.body().string(), Pen.class);
                    if (TextUtils.isEmpty(penObj.getRemark())) {
                        penObj.setRemark(pen.getRemark());
                    }
                    penObj.setBindKey(pen.getBindKey());
                    penObj.setUpload(true);
                    databaseUtil.updatePen(penObj);
                }
            });
        }

        // If the status request yields nothing, the server count is taken as 0. That differs from
        // any nonzero stored count and so leads to an incremental sync.
        UserStatus status = networkUtil.getUserStatus();
        Integer updateCount = 0;
        if (status != null) {
            updateCount = status.getUpdateCount();
        }
        Integer lastUpdateCount = currentUser.getLastUpdateCount();
        // A stored count of 0 means the user has never synced, so everything is pulled. Equal
        // counts mean nothing changed on the server and only local changes are sent; otherwise the
        // changes since the stored count are pulled first.
        if (lastUpdateCount == 0) {
            syncDataWithType(true, currentUserId);
        } else {
            if (lastUpdateCount.intValue() == updateCount.intValue())
                sendChange(currentUserId);
            else
                syncDataWithType(false, currentUserId);
        }
    }

    public void syncDataWithType(final boolean allSync, final int userId) throws Exception {

        final List<String> deleteNoteIdList = new ArrayList();
        final List<String> deleteNotebookIdList = new ArrayList();
        final List<Notebook> addOrModifyNotebookList = new ArrayList();
        final List<Note> addOrModifyNoteList = new ArrayList();

        MyLog.i(TAG, "syncDataWithType,allSync:" + allSync);

        // A full sync starts from USN 0 so every chunk is fetched; an incremental one starts from
        // the stored count.
        int afterUsn = 0;

        if (!allSync) {
            afterUsn = getUserLastUpdateCount(userId);
        }

        // Asked before the chunks, so a change made while they are pulled comes again with the next
        // sync. If the status is null, the stored count stays.
        UserStatus status = networkUtil.getUserStatus();
        Integer serverUpdateCount = afterUsn;
        if (status != null) {
            serverUpdateCount = status.getUpdateCount();
        }

        final int updateCount = serverUpdateCount;

        Integer chunkHighUsn = null;

        // Chunks are fetched one after another, each starting after the previous chunk's high USN.
        // Fetching stops when the server returns nothing, a chunk without data, or no high USN.
        // Example: from count 10, a chunk with high USN 110 leads to a request after 110. All
        // chunks are collected in memory before anything is written.
        do {
            UpenChunk uChunk = null;
            if (null == chunkHighUsn) {
                uChunk = networkUtil.getChunkWithAfterUsn(afterUsn, MAXENTRIES);
            } else {
                uChunk = networkUtil.getChunkWithAfterUsn(chunkHighUsn, MAXENTRIES);
            }
            //获取到有效的数据后，再执行同步操作
            if (uChunk == null)
                break;

            if (!uChunk.hasData())
                break;

            if (uChunk.getDeletedNotebookIds() != null && uChunk.getDeletedNotebookIds().size() > 0) {
                deleteNotebookIdList.addAll(uChunk.getDeletedNotebookIds());
            }

            if (uChunk.getDeletedNoteIds() != null && uChunk.getDeletedNoteIds().size() > 0) {
                deleteNoteIdList.addAll(uChunk.getDeletedNoteIds());
            }
            if (uChunk.getNotebooks() != null && uChunk.getNotebooks().size() > 0) {
                addOrModifyNotebookList.addAll(uChunk.getNotebooks());
            }

            if (uChunk.getNotes() != null && uChunk.getNotes().size() > 0) {
                addOrModifyNoteList.addAll(uChunk.getNotes());
            }
            chunkHighUsn = uChunk.getChunkHighUsn();
            //如果转换过来的数据是Null就不该执行本地数据更新操作
        } while (chunkHighUsn != null);

        // Applying the changes and saving the new count share one transaction, so the count
        // advances only together with the data it covers.
        DatabaseUtil.executeInTransactionWithNoResult(new DatabaseUtil.WorkerWithNoResult() {
            @Override
            public void doTransaction(SQLiteDatabase db) throws Exception {
                processChunks(allSync, addOrModifyNotebookList, addOrModifyNoteList, deleteNotebookIdList, deleteNoteIdList, userId);
                updateUserLastUpdateCount(userId, updateCount);
            }
        });

        // sendChange may start another incremental sync when the server reports foreign changes.
        // It runs outside a transaction, so what the server took stays stored if a later push fails.
        sendChange(userId);
    }

    /**
     * Applies pulled notebooks before notes. For each kind it prunes on a full sync, then removes
     * deleted ids, then inserts new records or replaces existing ones whose server USN is higher.
     */
    public void processChunks(final boolean allSync, List<Notebook> addOrModifyNotebookList,
                              List<Note> addOrModifyNoteList,
                              List<String> deleteNotebookIdList,
                              List<String> deleteNoteIdList,
                              int userId) throws Exception {

        MyLog.i(TAG, "开始处理笔记本");
        //处理笔记本
        //如果是全同步，则删除本地有、服务器列表中没有的笔记本
        if (allSync && addOrModifyNotebookList != null && addOrModifyNotebookList.size() > 0) {
            List<Notebook> notebooks = databaseUtil.getAllNotebooksWithOwnerId(userId);
            if (notebooks != null && notebooks.size() > 0) {
                for (Notebook obj : notebooks) {
                    //本地有，服务器列表中没有的，则删除本地
                    boolean found = checkIDInNotebookList(obj.getId(), addOrModifyNotebookList);
                    if (!found) {
                        if (obj.getIsDirty() == 0) {
                            //删除
                            removeNotebook(obj);
                        } else if (obj.getUsn() != null && obj.getUsn() != 0) {
                            removeNotebook(obj);
                        }
                    }
                }
            }
        }

        //删除列表中删除本地相关的内容
        if (deleteNotebookIdList != null && deleteNotebookIdList.size() > 0) {
            // Ids with no local record are skipped.
            for (String notebookId : deleteNotebookIdList) {
                Notebook existBook = databaseUtil.getNotebookWithId(notebookId);
                //存在则删除
                if(null!=existBook){
                    removeNotebook(existBook);
                }
            }
        }

        //更新list中的数据
        for (Notebook notebook : addOrModifyNotebookList) {
            String notebookId = notebook.getId();
            Notebook existBook = databaseUtil.getNotebookWithId(notebookId);
            //如果本地没有，则加入
            if (existBook == null) {
                databaseUtil.insertNotebook(notebook);
            } else {
                //本地存在，判断是否需要更新本地
                if (notebook.getUsn() > existBook.getUsn()) {
                    databaseUtil.updateNotebook(notebook);
                }
            }
        }

        //处理笔记
        MyLog.i(TAG, "开始处理笔记");
        // The same pruning rule as for notebooks, applied to notes.
        if (allSync && addOrModifyNoteList != null && addOrModifyNoteList.size() > 0) {
            List<Note> notes = databaseUtil.getAllNotesWithOwnerId(userId);
            if (notes != null && notes.size() > 0) {
                for (Note obj : notes) {
                    //本地有，服务器列表中没有的，则删除本地
                    boolean found = checkIDInNoteList(obj.getId(), addOrModifyNoteList);
                    if (!found) {
                        if (obj.getIsDirty() == 0) {
                            //删除
                            removeNote(obj);
                        } else if (obj.getUsn() != null && obj.getUsn() != 0) {
                            removeNote(obj);
                        }
                    }
                }
            }
        }

        //处理删除列表
        if (deleteNoteIdList != null && deleteNoteIdList.size() > 0) {
            for (String noteId : deleteNoteIdList) {
                Note existNote = databaseUtil.getNoteWithId(noteId);
                //存在则删除
                if(null!=existNote){
                    removeNote(existNote);
                }
            }
        }
        //更新list中的笔记
        for (Note note : addOrModifyNoteList) {
            String noteId = note.getId();
            Note existNote = databaseUtil.getNoteWithId(noteId);
            //如果本地没有，则加入
            if (existNote == null) {
                // A new note is stored from its metadata and marked as not downloaded.
                note.setHasDownload(false);
                databaseUtil.insertNote(note);
            } else {
                //本地存在，判断是否需要更新本地
                if (note.getUsn() > existNote.getUsn() && existNote.getIsDirty() == 0) {
                    // The server has a newer version, so the local content and recovery files are
                    // discarded. A note edited here keeps its edits, which the push then sends.
                    note.setHasDownload(false);
                    databaseUtil.updateNote(note);
                    MyLog.d(TAG,"删除笔记文件："+note.getId());
                    FileUtil.deleteNoteFile(note);
                    FileUtil.deleteNoteRecover(note);
                }
            }
        }
    }

    /**
     * Removes the note row together with its content and recovery files.
     */
    private void removeNote(Note existNote) {
        databaseUtil.deleteNoteWithId(existNote.getId());
        FileUtil.deleteNoteFile(existNote);
        FileUtil.deleteNoteRecover(existNote);
    }

    /**
     * Notes in the notebook are deleted before the notebook row itself, then the notebook's files.
     */
    private void removeNotebook(Notebook existBook) {
        //同时本地的笔记也删除
        databaseUtil.deleteNoteWithNotebookId(existBook.getId());
        databaseUtil.deleteNotebookWithId(existBook.getId());
        //同时删除本地文件
        FileUtil.deleteNoteBookFile(existBook);
    }

    private void updateUserLastUpdateCount(int id, int lastUpdateCount) {
        databaseUtil.updateUserLastUpdateCount(lastUpdateCount, id);
    }

    /**
     * Reads the count from the database on every call, so it reflects counts saved earlier in the
     * same push.
     */
    private int getUserLastUpdateCount(int id) {
        return databaseUtil.getUserById(id).getLastUpdateCount();
    }

    /**
     * Items with a positive USN are sent with PUT, others with POST. The returned record replaces
     * the local one, and its USN becomes the user's update count. From count 10, a returned 11 is
     * only this change; 13 means others changed data, and an incremental sync runs from 10. That
     * sync ends with its own sendChange, which pushes what is left, so this one stops there.
     */
    public void sendChange(int userId) throws Exception {

        MyLog.i(TAG, "将本地数据上传至服务器");

        //将本地filter的数据弄到json，然后通过网络传递过去
        //1.处理笔记本
        //先将dirty的弄上去
        List<Notebook> notebookList = databaseUtil.getNotebookHasDirtyByOwnerId(userId);
        // Notebooks are sent before notes. Each returned notebook is stored as clean before the
        // USN check, so the sync that check may start does not send it again.
        for (Notebook notebook : notebookList) {

            //json转换
            String notebookJson = JsonUtil.toJson(notebook);
            Response response = null;

            if (notebook.getUsn() != null && notebook.getUsn() > 0) {
                response = OkGo.<String>put(NotebookURL)
                        .upJson(notebookJson)
                        .execute();

                //同步方式
            } else {
                response = OkGo.<String>post(NotebookURL)
                        .upJson(notebookJson)
                        .execute();
            }

            Notebook rtnNoteBook = JsonUtil.parseJson(response.body().string(), Notebook.class);

            int returnUSN = rtnNoteBook.getUsn();
            //将本地的USN，如果大1，说明没有分享只进行自己的更改；如果大一以上，则说明有其它版本的更改
            int curUserLastUpdateCount = getUserLastUpdateCount(userId);
            rtnNoteBook.setIsDirty(0);
            databaseUtil.updateNotebook(rtnNoteBook);

            //更新了其他人的数据，再同步一次
            if (returnUSN > curUserLastUpdateCount + 1) {
                syncDataWithType(false, userId);
                return;
            }
            //同时将本地的USN设置成远程返回的，来保持一致性
            updateUserLastUpdateCount(userId, returnUSN);
        }

        //2.处理笔记
        List<Note> localNotes = databaseUtil.getNoteHasDirtyByOwnerId(userId);
        // Notes follow the same steps as notebooks, plus the content file upload.
        for (Note note : localNotes) {

//json转换
            String noteJson = JsonUtil.toJson(note);
            Response rtn = null;

            if (note.getUsn() != null && note.getUsn() > 0) {
                rtn = OkGo.<String>put(NoteURL)
                        .upJson(noteJson)
                        .execute();


                //同步方式
            } else {
                rtn = OkGo.<String>post(NoteURL)
                        .upJson(noteJson)
                        .execute();
            }

            Note rtnNote = JsonUtil.parseJson(rtn.body().string(), Note.class);
            int returnUSN = rtnNote.getUsn();

            int curUserLastUpdateCount = getUserLastUpdateCount(userId);

            //发送内容文件
            String masterFileAbsoluteFilePath = NoteFileStore.getNoteAbsoluteFilePath(note.getNotebookId(), note.getId());
            // The content file is uploaded only when it exists and its MD5 differs from the one
            // the server returned; the new MD5 is then saved with the note. A note without a local
            // file is still marked clean.
            boolean hasContentFile = FileUtil.exists(masterFileAbsoluteFilePath);
            if (hasContentFile) {
                String md5 = FileUtil.getFileMD5WithPath(masterFileAbsoluteFilePath);
                // update the md5 and send the content file to server
                if (!md5.equals(rtnNote.getContentMD5())) {
                    rtnNote.setContentMD5(md5);
                    MyLog.i(TAG, "发送文件到服务器");
                    networkUtil.sendFileContentToService(note);
                }
            }
            rtnNote.setIsDirty(0);
            // The local file holds the current content, so the note counts as downloaded.
            rtnNote.setHasDownload(true);
            databaseUtil.updateNote(rtnNote);
            //更新了其他人的数据
            if (returnUSN > curUserLastUpdateCount + 1) {
                syncDataWithType(false, userId);
                return;
            }
            updateUserLastUpdateCount(userId, returnUSN);
        }
    }

    /**
     * 比较有效的id是否在列表中
     */
    public boolean checkIDinDeleteList(String id, List<String> deleteList) {
        // Linear search that returns true as soon as any entry equals id.
        for (String idValue : deleteList) {
            if (idValue.equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each call scans the whole server list, so full-sync pruning does one scan per local item.
     */
    private boolean checkIDInNoteList(String id, List<Note> notesList) {
        for (Note note : notesList) {
            if (note.getId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    private boolean checkIDInNotebookList(String id, List<Notebook> notebooksList) {
        for (Notebook notebook : notebooksList) {
            if (notebook.getId().equals(id)) {
                return true;
            }
        }
        return false;
    }

}
