/*
 * Static file helpers that do not throw on I/O failure: errors are logged through MyLog and turn
 * into null, false or a silent return, so callers must check results. Note paths are not built
 * here; they come from NoteFileStore, keyed by the note's notebook id and note id, and the note
 * helpers only write PNGs to those paths or delete them.
 */
package com.garsalin.upen.utils;

import android.graphics.Bitmap;

import com.garsalin.upen.model.db.Note;
import com.garsalin.upen.model.db.Notebook;
import com.garsalin.upen.store.NoteFileStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

public class FileUtil {

    private static final String TAG = FileUtil.class.getSimpleName();

    public static boolean exists(String path) {
        return new File(path).exists();
    }

    public static void createDir(String dirPath) {
        // Missing parents are made too; the boolean from mkdirs is dropped, so an existing
        // directory and a failure look the same.
        new File(dirPath).mkdirs();
    }

    public static void createFile(String path) {
        File file = new File(path);
        // getParentFile() is null for a bare file name, which would throw here, so paths must
        // include a directory part.
        file.getParentFile().mkdirs();
        try {
            // An existing file is left untouched; createNewFile just returns false then.
            file.createNewFile();
        } catch (IOException e) {
            MyLog.e(TAG, "创建文件失败：" + path, e);
        }
    }

    /**
     * Deletes a file, or a directory with everything in it.
     */
    public static boolean remove(String path) {
        return remove(new File(path));
    }

    private static boolean remove(File file) {
        // listFiles is null for a plain file or a missing path, which ends the recursion; children
        // go first because File.delete refuses a non-empty directory.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                remove(child);
            }
        }
        // One child that could not be deleted leaves its directory non-empty, so this delete, and
        // the result, is false.
        return file.delete();
    }

    public static String readContentWithPath(String path) {
        try {
            InputStream in = new FileInputStream(path);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                // Decoding only after every byte is read keeps a multi-byte UTF-8 character split
                // across two 8192-byte reads intact.
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            MyLog.e(TAG, "读取文件失败：" + path, e);
            // A missing file raises FileNotFoundException, an IOException, so it also ends here as
            // null.
            return null;
        }
    }

    /**
     * Lower-case hex MD5 of the file; null when it is missing or unreadable.
     */
    public static String getFileMD5WithPath(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    digest.update(buffer, 0, len);
                }
            } finally {
                in.close();
            }
            StringBuilder md5 = new StringBuilder();
            for (byte b : digest.digest()) {
                // %02x pads each byte to two lower-case digits, so the result is always 32
                // characters; byte 0x0a gives "0a", and a negative byte such as -1 gives "ff".
                md5.append(String.format("%02x", b));
            }
            return md5.toString();
        } catch (Exception e) {
            MyLog.e(TAG, "计算MD5失败：" + path, e);
            return null;
        }
    }

    public static void appendInfoToFile(String path, String info) {
        try {
            // true opens in append mode and creates the file if missing; text is written in the
            // platform default charset, UTF-8 on Android.
            FileWriter writer = new FileWriter(path, true);
            try {
                writer.write(info);
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            MyLog.e(TAG, "写入文件失败：" + path, e);
        }
    }

    /**
     * The page image of a migrated note is its content file, which sync uploads and the history
     * screens show.
     */
    public static String storeHistoryNoteCoverImage(Bitmap bitmap, Note note) {
        // The returned path is where the PNG was meant to go, even if writing failed, because
        // storePng only logs errors.
        String path = NoteFileStore.getHistoryNoteAbsoluteDirPath(note.getNotebookId(), note.getId());
        storePng(bitmap, path);
        return path;
    }

    /**
     * The small image of a migrated note is kept as its cover thumbnail.
     */
    public static void storeHistoryNoteSmallImage(Bitmap bitmap, Note note) {
        storePng(bitmap, NoteFileStore.getNoteAbsoluteCoverPath(note.getNotebookId(), note.getId()));
    }

    private static void storePng(Bitmap bitmap, String path) {
        File file = new File(path);
        // Parents are made first so a note's folder need not exist yet; the quality 100 below has
        // no effect on PNG, which is lossless.
        file.getParentFile().mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            MyLog.e(TAG, "保存图片失败：" + path, e);
        }
    }

    public static boolean deleteNoteFile(Note note) {
        // What is deleted and what the boolean means are decided by NoteFileStore.
        return NoteFileStore.deleteNoteFile(note.getNotebookId(), note.getId());
    }

    /**
     * Removes the note's cover thumbnail, which is made again from the content.
     */
    public static boolean deleteNoteRecover(Note note) {
        // false also when there is no thumbnail to remove.
        return remove(NoteFileStore.getNoteAbsoluteCoverPath(note.getNotebookId(), note.getId()));
    }

    public static boolean deleteNoteBookFile(Notebook notebook) {
        // Removal of the notebook's files is left to NoteFileStore, which gives the result.
        return NoteFileStore.deleteNotebookFile(notebook.getId());
    }
}
