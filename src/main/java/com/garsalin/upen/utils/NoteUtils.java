/*
 * Loads a note's segments for display. If the note was never downloaded and the device is online,
 * it first downloads the note file. It then reads the file through NoteFileStore using the
 * notebook's type id. The downloaded flag and last-visit date are written back to the database in
 * transactions. The network and file I/O block the caller's thread.
 */
package com.garsalin.upen.utils;

import android.database.sqlite.SQLiteDatabase;

import com.garsalin.upen.AppConstants;
import com.garsalin.upen.application.UpenApplication;
import com.garsalin.upen.model.base.UpenNoteSeg;
import com.garsalin.upen.model.db.Note;
import com.garsalin.upen.model.db.Notebook;
import com.garsalin.upen.store.NoteFileStore;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.utils.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import okhttp3.Response;

/**
 *从本机和网络中请求数据
 */
public class NoteUtils {

    private static final String TAG = "NoteUtils";

    /**
     * Returns null when the note id is not in the database. A current user is required, since its
     * id is read before the lookup.
     */
    public static List<UpenNoteSeg> readNoteSeg(final String noteId){
        final DatabaseUtil dbUtil = UpenApplication.getDatabaseUtil();
        UpenApplication.getNetworkUtil();
        UpenApplication.pointStore.store(null, true, dbUtil.getCurrentUser().getId());
        List<UpenNoteSeg> segList = null;
        final Note note = dbUtil.getNoteWithId(noteId);
        if (note == null) {
            MyLog.w(TAG, "笔记" + noteId + "在数据库中不存在");
        } else {

            boolean hasNet = false;
            hasNet = NetworkUtil.getNetworkStatus(UpenApplication.getContext());
            // Offline, a note not downloaded yet stays so, and is fetched when opened online.
            final boolean hasDownload = note.isHasDownload() || hasNet;

            //从网络地址取文件
            if(!note.isHasDownload() && hasNet) {
                // The file is created first, then overwritten by the streamed body.
                // try-with-resources closes both the response and the stream. An IOException is
                // rethrown unchecked before any flag is saved.
                final String realyPath = NoteFileStore.getNoteAbsoluteFilePath(note.getNotebookId(), noteId);
                if (!FileUtil.exists(realyPath)) {
                    NoteFileStore.createNoteFile(note.getNotebookId(), noteId);
                }
                //将文件镜像从网络下载到本地
                String getContentURL = AppConstants.BASE_UPEN_PATH + "noteapp/api/notes/" + noteId + "/content";
                try (Response response = OkGo.<File>get(getContentURL).tag(UpenApplication.getContext()).execute();
                     FileOutputStream fos = new FileOutputStream(realyPath)) {
                    IOUtils.write(response.body().byteStream(), fos);
                } catch (IOException e) {
                    throw new RuntimeException("读取笔记内容出错", e);
                }
            }

            // The flag is stored before the file is read, so it is already recorded if
            // readNoteFile throws.
            DatabaseUtil.executeInTransactionWithNoResult(new DatabaseUtil.WorkerWithNoResult() {
                @Override
                public void doTransaction(SQLiteDatabase db) throws Exception {
                    note.setHasDownload(hasDownload);
                    dbUtil.updateNote(note);
                }
            });

            Notebook notebook = dbUtil.getNotebookWithId(note.getNotebookId());
            // The note's notebook must exist in the database; its type id is passed to
            // readNoteFile as a Long.
            segList = NoteFileStore.readNoteFile(note.getNotebookId(), noteId,Long.valueOf(notebook.getNotebookTypeId()));

            // This second write also stamps the last-visit date; the flag is written again with
            // the same value.
            DatabaseUtil.executeInTransactionWithNoResult(new DatabaseUtil.WorkerWithNoResult() {
                @Override
                public void doTransaction(SQLiteDatabase db) throws Exception {
                    note.setHasDownload(hasDownload);
                    note.setLastVisitLeaveDate(DateUtil.getCurrentDate());
                    dbUtil.updateNote(note);
                }
            });
        }
        return segList;
    }


}
