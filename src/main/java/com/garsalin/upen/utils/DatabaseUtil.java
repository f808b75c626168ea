/*
 * Wraps one shared LiteOrm instance in a lazily created singleton and offers typed queries,
 * inserts, updates and deletes for users, pens, notebooks, notes, tags, note-tag links, notebook
 * types and the system config. Callers get the object through instance(), which also captures the
 * ORM from the application. The static transaction helpers use that same captured ORM, so
 * instance() must have run before them. Most write methods turn LiteOrm's return value into a
 * boolean by treating -1 as failure. Deletes cascade by hand: a notebook's notes lose their tag
 * links, then the notes go, then the notebook, and each stage runs only if the one before it
 * succeeded.
 */
package com.garsalin.upen.utils;

import android.database.sqlite.SQLiteDatabase;

import com.garsalin.upen.application.UpenApplication;
import com.garsalin.upen.model.db.Note;
import com.garsalin.upen.model.db.NoteTag;
import com.garsalin.upen.model.db.Notebook;
import com.garsalin.upen.model.db.NotebookType;
import com.garsalin.upen.model.db.NotebookTypeDetail;
import com.garsalin.upen.model.db.Pen;
import com.garsalin.upen.model.db.SystemConfig;
import com.garsalin.upen.model.db.Tag;
import com.garsalin.upen.model.db.User;
import com.litesuits.orm.LiteOrm;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.litesuits.orm.db.assit.Transaction;
import com.litesuits.orm.db.assit.WhereBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DatabaseUtil {

    /**
     * Doubles as LiteOrm's failure result and as String.indexOf's "absent" result, since both use
     * -1. Any other return value, including 0 rows affected, counts as success.
     */
    private static final int NOT_FOUND = -1;
    /**
     * Volatile so that a thread which sees a non-null instance also sees the liteOrm value written
     * before it inside the lock.
     */
    private static volatile DatabaseUtil databaseUtil;
    /**
     * Set only inside instance(), so every method, the static ones included, needs instance() to
     * have been called once.
     */
    private static LiteOrm liteOrm;

    /**
     * Private so that instances come only through instance().
     */
    private DatabaseUtil() {
    }

    /**
     * Double-checked locking: the first check skips the lock once the singleton exists, and the
     * second check stops two threads that both saw null from each creating an instance.
     */
    public static DatabaseUtil instance() {

        if (databaseUtil == null) {

            synchronized (DatabaseUtil.class) {

                if (databaseUtil == null) {
                    // The ORM is captured before the instance is published, so no caller can get
                    // an instance whose liteOrm is still unset.
                    liteOrm = UpenApplication.getLiteOrm();
                    databaseUtil = new DatabaseUtil();
                }
            }
        }

        return databaseUtil;
    }

    // ******************************************************************************
    // GUID
    // ******************************************************************************
    public String getGUID() {

        // A random type-4 UUID in its 36-character hyphenated text form, freshly generated on
        // every call.
        return UUID.randomUUID().toString();
    }

    // ******************************************************************************
    // User Method
    // ******************************************************************************

    public boolean updateUserLastUpdateCount(Integer lastUpdateCount, int currentUserId) {

        // Loads the full row by primary key, changes one field and writes the whole object back,
        // so other columns keep their stored values.
        User updateUser = liteOrm.queryById(currentUserId, User.class);
        updateUser.setLastUpdateCount(lastUpdateCount);
        boolean isSuccess = liteOrm.update(updateUser) != NOT_FOUND;
        return isSuccess;
    }

    /**
     * Sets status 0 on every user row. Because getCurrentUser looks for status 1, it returns null
     * after this has succeeded for all rows.
     */
    public boolean updateAllUserLogout() {

        boolean isSuccess = true;
        List<User> users = liteOrm.query(new QueryBuilder(User.class));

        for (User user : users) {
            user.setStatus(0);
            // A failed update does not stop the loop. The remaining users are still processed, and
            // the result is false if any one of them failed.
            if (liteOrm.update(user) == NOT_FOUND) {
                isSuccess = false;
            }
        }
        return isSuccess;
    }

    /**
     * Like updateUserLastUpdateCount, but it writes the status field. Writing 1 makes this user
     * eligible for getCurrentUser.
     */
    public boolean updateUserStatus(int status, int id) {

        User user = liteOrm.queryById(id, User.class);
        user.setStatus(status);
        boolean isSuccess = liteOrm.update(user) != NOT_FOUND;
        return isSuccess;
    }

    /**
     * The current user is whichever row has status 1. If several rows have it, the first one the
     * query returns wins; if none do, the result is null.
     */
    public User getCurrentUser() {

        List<User> list = liteOrm.query(
                new QueryBuilder(User.class).where("status = ?", new String[]{"1"}));

        User user = list.size() > 0 && list != null ? list.get(0) : null;
        return user;
    }

    /**
     * Exact match on nick_name, so there may be zero, one or several users in the list.
     */
    public List<User> getUsersWithName(String nickName) {

        List<User> users = liteOrm.query(new QueryBuilder(User.class)
                .where("nick_name = ?", new String[]{nickName}));

        return users;
    }

    /**
     * Returns whatever LiteOrm's queryById gives for this integer key.
     */
    public User getUserById(int id) {
        return liteOrm.queryById(id, User.class);
    }

    // ******************************************************************************
    // Pen Method
    // ******************************************************************************
    public boolean deleteAllPensWithOwnerId(int ownerId) {

        // Removes every pen whose owner_id matches in one statement. The integer id is turned into
        // a string argument with "" + ownerId.
        boolean isSuccess =
                liteOrm.delete(new WhereBuilder(Pen.class)
                        .where("owner_id = ?", new String[]{"" + ownerId}))
                        != NOT_FOUND;

        return isSuccess;
    }

    /**
     * The pen's id column holds a UUID string. The first match or null is returned.
     */
    public Pen getPenWithUUID(String penUUID) {

        List<Pen> penList = liteOrm.query(new QueryBuilder(Pen.class)
                .where("id = ?", new String[]{penUUID}));

        Pen pen = penList.size() > 0 && penList != null ? penList.get(0) : null;
        return pen;
    }


    /**
     * Looks up a pen by its bind_key string and returns the first match or null.
     */
    public Pen getPenWithBindKey(String penBindKey) {

        List<Pen> penList = liteOrm.query(new QueryBuilder(Pen.class)
                .where("bind_key = ?", new String[]{penBindKey}));

        Pen pen = penList.size() > 0 && penList != null ? penList.get(0) : null;
        return pen;
    }

    /**
     * Lists the owner's pens with the most recently modified first.
     */
    public List<Pen> getAllPensWithOwnerId(int userId) {

        List<Pen> penList = liteOrm.query(new QueryBuilder(Pen.class)
                .where("owner_id = ?", new String[]{"" + userId})
                .appendOrderDescBy("last_modified_date"));

        return penList;
    }

    // ******************************************************************************
    // Notebook Method
    // ******************************************************************************
    public boolean updateNotebookName(String newName, String notebookId) {

        // Loads by primary key, renames, and writes the whole notebook back.
        Notebook notebook = liteOrm.queryById(notebookId, Notebook.class);
        notebook.setName(newName);
        boolean isSuccess = liteOrm.update(notebook) != NOT_FOUND;
        return isSuccess;
    }

    /**
     * Deletes the notebook's notes and their tag links first. The notebook row is removed only if
     * that succeeded; otherwise false is returned and the notebook stays.
     */
    public boolean deleteNotebookWithId(String notebookId) {

        boolean dNoteFlag = this.deleteNoteWithNotebookId(notebookId);

        if (dNoteFlag) {
            dNoteFlag =
                    liteOrm.delete(new WhereBuilder(Notebook.class)
                            .where("id = ?", new String[]{notebookId}))
                            != NOT_FOUND;
        }

        return dNoteFlag;
    }

    /**
     * Cascades over every notebook the owner has: each notebook's notes and tag links go first. If
     * any of these fails, the loop stops and the notebooks are kept.
     */
    public boolean deleteAllNotebooksWithOwnerId(int ownerId) {

        List<Notebook> notebooks = getAllNotebooksWithOwnerId(ownerId);

        boolean isSuccess = true;

        if (null != notebooks && notebooks.size() > 0) {
            for (Notebook notebook : notebooks) {
                // delete Note
                boolean noteFlag = deleteNoteWithNotebookId(notebook.getId());
                if (!noteFlag) {
                    isSuccess = noteFlag;
                    break;
                }
            }
        }

        if (isSuccess) {
            // One statement removes all of the owner's notebooks. It is reached only when every
            // per-notebook note delete succeeded, or when the owner had no notebooks.
            isSuccess =
                    liteOrm.delete(new WhereBuilder(Notebook.class)
                            .where("owner_id = ?", new String[]{"" + ownerId}))
                            != NOT_FOUND;
        }

        return isSuccess;
    }

    /**
     * The dirty flag is matched as the string "1". It selects the owner's notebooks marked
     * is_dirty.
     */
    public List<Notebook> getNotebookHasDirtyByOwnerId(int userId) {

        List<Notebook> bookList = liteOrm.query(new QueryBuilder(Notebook.class)
                .where("owner_id = ?", new String[]{"" + userId})
                .whereAppendAnd()
                .whereAppend("is_dirty = ?", new String[]{"1"}));

        return bookList;
    }

    /**
     * Query by the id column, returning the first row or null.
     */
    public Notebook getNotebookWithId(String notebookId) {

        List<Notebook> notebooks = liteOrm
                .query(new QueryBuilder(Notebook.class).where("id = ?",
                        new String[]{notebookId}));
        Notebook currentNotebook =
                notebooks.size() > 0 && notebooks != null ? notebooks.get(0) : null;

        return currentNotebook;
    }

    /**
     * Notebook names are matched within one owner, so two owners may each have a notebook with the
     * same name.
     */
    public Notebook getNoteBookWithName(String notebookName, int userId) {

        List<Notebook> notebooks = liteOrm.query(new QueryBuilder(Notebook.class)
                .where("name = ?", new String[]{notebookName})
                .whereAppendAnd()
                .whereAppend("owner_id = ?", new String[]{"" + userId}));

        Notebook notebook =
                notebooks.size() > 0 && notebooks != null ? notebooks.get(0) : null;

        return notebook;
    }

    /**
     * 根据notebookType获取
     *
     * @param notebookType notebook type id
     * @param userId       owner id
     */
    public Notebook getNotebookWithType(long notebookType, int userId) {

        // The status filter is fixed in the SQL text as 1, so only notebooks with status 1 of this
        // type and owner are considered. This overload passes single String arguments rather than
        // arrays.
        List<Notebook> notebookList = liteOrm
                .query(new QueryBuilder(Notebook.class)
                        .where("notebook_type_id = ?",
                                String.valueOf(notebookType))
                        .whereAppendAnd()
                        .whereAppend("status = 1 and owner_id = ?",
                                String.valueOf(userId)));
        Notebook currentNotebook =
                notebookList.size() > 0 && notebookList != null
                        ? notebookList.get(0) : null;
        return currentNotebook;
    }

    /**
     * Every notebook of the owner with this type id, with no status filter, unlike
     * getNotebookWithType.
     */
    public List<Notebook> getAllNotebooksWithTypeAndOwnerId(long notebookType, int ownerId) {

        List<Notebook> notebooks =
                liteOrm.query(new QueryBuilder(Notebook.class)
                        .where("owner_id = ?", new String[]{"" + ownerId})
                        .whereAppendAnd()
                        .whereAppend("notebook_type_id = ?", new String[]{"" + notebookType}));

        return notebooks;
    }

    /**
     * All notebooks of the owner in whatever order the database returns them. The delete cascade
     * above relies on this method.
     */
    public List<Notebook> getAllNotebooksWithOwnerId(int ownerId) {

        List<Notebook> notebooks =
                liteOrm.query(new QueryBuilder(Notebook.class)
                        .where("owner_id = ?", new String[]{"" + ownerId}));

        return notebooks;
    }

    // ******************************************************************************
    // Note Method
    // ******************************************************************************
    public boolean deleteNoteWithNotebookId(String notebookId) {

        // Starts true so that a notebook with no notes goes straight on to the bulk note delete.
        boolean deleteNoteTagFlag = true;
        List<Note> delNoteList = getNotesWithNotebookId(notebookId);

        // Clears tag links note by note. The first failure stops the loop and skips the note
        // delete, leaving the notes in place.
        for (Note note : delNoteList) {
            deleteNoteTagFlag = deleteNoteTagWithNoteId(note.getId());
            if (!deleteNoteTagFlag) {
                break;
            }
        }

        if (deleteNoteTagFlag) {
            // One statement deletes all notes in the notebook once every tag link delete has
            // succeeded.
            deleteNoteTagFlag = liteOrm.delete(new WhereBuilder(Note.class)
                    .where("notebook_id = ?", new String[]{notebookId}))
                    != NOT_FOUND;
        }

        return deleteNoteTagFlag;
    }

    /**
     * Removes the note's tag links first. The note itself is deleted only if that step did not
     * return -1.
     */
    public boolean deleteNoteWithId(String noteId) {

        boolean dTagFlag = this.deleteNoteTagWithNoteId(noteId);

        if (dTagFlag) {
            dTagFlag =
                    liteOrm.delete(
                            new WhereBuilder(Note.class).where("id = ?",
                                    new String[]{noteId})) != NOT_FOUND;
        }

        return dTagFlag;
    }

    /**
     * Same two-stage order as deleteNoteWithNotebookId, but it covers every note the owner has
     * across all notebooks.
     */
    public boolean deleteAllNotesWithOwnerId(int ownerId) {

        boolean deleteNoteTagFlag = true;
        List<Note> delNoteList = getAllNotesWithOwnerId(ownerId);

        for (Note note : delNoteList) {
            deleteNoteTagFlag = deleteNoteTagWithNoteId(note.getId());
            if (!deleteNoteTagFlag) {
                break;
            }
        }

        if (deleteNoteTagFlag) {
            deleteNoteTagFlag = liteOrm.delete(new WhereBuilder(Note.class)
                    .where("owner_id = ?", new String[]{"" + ownerId}))
                    != NOT_FOUND;
        }

        return deleteNoteTagFlag;
    }

    /**
     * Looks a note up by its id string, returning the first row or null.
     */
    public Note getNoteWithId(String noteId) {

        List<Note> notes = liteOrm
                .query(new QueryBuilder(Note.class).where("id = ?",
                        new String[]{noteId}));
        Note returnNote = notes.size() > 0 && notes != null ? notes.get(0) : null;
        return returnNote;
    }

    /**
     * Owner's notes whose is_dirty column equals "1".
     */
    public List<Note> getNoteHasDirtyByOwnerId(int userId) {

        List<Note> noteList = liteOrm.query(new QueryBuilder(Note.class)
                .where("owner_id = ?", new String[]{"" + userId})
                .whereAppendAnd()
                .whereAppend("is_dirty = ?",
                        new String[]{"1"}));

        return noteList;
    }

    public List<Note> getNoteHasCollectionByOwnerId(int ownerId) {

        // The favorite column is compared with the text 'true', so only rows that store that exact
        // string match. The newest favorite_date comes first.
        List<Note> noteList =
                liteOrm.query(new QueryBuilder(Note.class)
                        .where("favorite  = 'true' and owner_id = ?",
                                new String[]{"" + ownerId})
                        .appendOrderDescBy("favorite_date"));

        return noteList;
    }

    /**
     * Notes of one notebook in ascending page order. getNotesOrderPageNumberByBookId builds the
     * same query.
     */
    public List<Note> getNotesWithNotebookId(String notebookId) {

        List<Note> notes =
                liteOrm.query(new QueryBuilder(Note.class)
                        .where("notebook_id = ?",
                                new String[]{notebookId})
                        .appendOrderAscBy("page_number"));

        return notes;
    }

    public Note getNoteWithNotebookIdAndPageNumber(String notebookId, int pageNumber) {

        // Finds the note for one page of a notebook. If several rows share the page number, the
        // first one returned is used.
        List<Note> notes = liteOrm
                .query(new QueryBuilder(Note.class)
                        .where("notebook_id = ?", new String[]{notebookId})
                        .whereAppendAnd()
                        .whereAppend("page_number = ?", new String[]{"" + pageNumber}));

        Note currentNote = notes.size() > 0 && notes != null ? notes.get(0) : null;

        return currentNote;
    }

    public List<Note> getAllNotesWithOwnerId(int ownerId) {

        // The newest created_date comes first. page_number ascending only orders notes that share
        // a created_date.
        List<Note> notes = liteOrm.query(new QueryBuilder(Note.class)
                .where("owner_id = ?", new String[]{"" + ownerId})
                .appendOrderDescBy("created_date")
                .appendOrderAscBy("page_number"));

        return notes;
    }

    /**
     * Same filter and page ordering as getNotesWithNotebookId.
     */
    public List<Note> getNotesOrderPageNumberByBookId(String notebookId) {

        List<Note> notes = liteOrm.query(
                new QueryBuilder(Note.class).where("notebook_id = ?"
                        , new String[]{notebookId}).appendOrderAscBy("page_number"));

        return notes;
    }

    /**
     * Searches in memory rather than in SQL: it loads all of the owner's notes and keeps those
     * whose favorite description or built title contains the keyword. It runs one notebook query
     * per note.
     */
    public List<Note> getAllNotesWithOwnerId(int userId, String keyword) {

        List<Note> searchNotes = new ArrayList<Note>();

        List<Note> allNotes = getAllNotesWithOwnerId(userId);

        if (allNotes != null && allNotes.size() > 0) {

            String favoriteDesc = null;
            String notebookName = null;

            for (Note note : allNotes) {

                // A note with no favorite description is matched against a fixed placeholder text
                // instead, so a keyword taken from that text matches every such note.
                favoriteDesc = note.getFavoriteDesc() != null
                        ? note.getFavoriteDesc() : "未收藏";

                notebookName = this.getNotebookWithId(note.getNotebookId()).getName();

                // The title is the notebook name, a space, the page number and a fixed suffix. For
                // example, notebook "Math" at page 3 gives "Math 3页", which the keywords "Math",
                // "3" or "h 3" all match.
                String titleContent = notebookName + " " + note.getPageNumber() + "页";

                // indexOf returns -1 when the keyword is absent, the same value as NOT_FOUND. An
                // empty keyword is found at index 0 in any string, so it keeps every note.
                if (favoriteDesc.indexOf(keyword) != NOT_FOUND
                        || titleContent.indexOf(keyword) != NOT_FOUND) {
                    searchNotes.add(note);
                }
            }
        }

        return searchNotes;
    }

    // *******************************
    // Tag Method
    // *******************************
    public boolean deleteTagWithId(String tagId) {

        // Deletes by id only. Unlike deleteNoteWithId, it does not remove note-tag links that
        // refer to this tag.
        boolean isSuccess =
                liteOrm.delete(new WhereBuilder(Tag.class).where("id = ?",
                        new String[]{tagId})) != NOT_FOUND;

        return isSuccess;
    }

    /**
     * Bulk delete of the owner's tags in one statement.
     */
    public boolean deleteAllTagsWithOwnerId(int ownerId) {

        boolean isSuccess = liteOrm.delete(new WhereBuilder(Tag.class)
                .where("owner_id = ?", new String[]{"" + ownerId}))
                != NOT_FOUND;

        return isSuccess;
    }

    public Tag getTagWithId(String tagId) {

        // Looks a tag up by its id string, returning the first row or null.
        List<Tag> singleTagList = liteOrm.query(new QueryBuilder(Tag.class)
                .where("id = ?", new String[]{tagId}));

        Tag singleTag = singleTagList.size() > 0 && singleTagList != null
                ? singleTagList.get(0) : null;

        return singleTag;
    }

    /**
     * Owner's tags whose is_dirty column equals "1".
     */
    public List<Tag> getTagsHasDirtyByOwnerId(int userId) {

        List<Tag> tagList = liteOrm.query(new QueryBuilder(Tag.class)
                .where("owner_id = ?", new String[]{"" + userId})
                .whereAppendAnd()
                .whereAppend("is_dirty = ?", new String[]{"1"}));

        return tagList;
    }

    public Tag getTagWithName(String tagName, int userId) {

        // Tag names are matched within one owner. The first match or null is returned.
        List<Tag> tags = liteOrm.query(new QueryBuilder(Tag.class)
                .where("owner_id = ?", new String[]{"" + userId})
                .whereAppendAnd()
                .whereAppend("name = ?", new String[]{tagName}));

        Tag currentTag = tags.size() > 0 && tags != null ? tags.get(0) : null;

        return currentTag;
    }

    /**
     * Lists every tag of the owner with no ordering.
     */
    public List<Tag> getAllTagsWithOwnerId(int userId) {

        List<Tag> tags = liteOrm.query(new QueryBuilder(Tag.class)
                .where("owner_id = ?", new String[]{"" + userId}));

        return tags;
    }

    // *******************************
    // NoteTag Method
    // *******************************
    public boolean deleteNoteTagWithNoteId(String noteId) {

        // Removes every link row for the note. A note with no links still succeeds, since only -1
        // counts as failure.
        boolean isSuccess =
                liteOrm.delete(new WhereBuilder(NoteTag.class).where("note_id = ?",
                        new String[]{noteId})) != NOT_FOUND;

        return isSuccess;
    }

    public NoteTag getNoteTagWithId(String noteId, String tagId) {

        // Finds the link between one note and one tag, returning the first match or null.
        List<NoteTag> noteTags = liteOrm.query(new QueryBuilder(NoteTag.class)
                .where("note_id = ?", new String[]{noteId})
                .whereAppendAnd()
                .whereAppend("tag_id = ?", new String[]{tagId}));

        NoteTag currentNoteTag =
                noteTags.size() > 0 && noteTags != null ? noteTags.get(0) : null;

        return currentNoteTag;
    }

    /**
     * Lists all tag links of one note.
     */
    public List<NoteTag> getAllNoteTagsWithNoteId(String noteId) {

        List<NoteTag> currentNoteTags = liteOrm.query(new QueryBuilder(NoteTag.class)
                .where("note_id = ?", new String[]{noteId}));

        return currentNoteTags;
    }

    public boolean insertNoteTag(NoteTag newNoteTag) {

        // The object is inserted as given; any id it needs must already be set by the caller.
        boolean isSuccess = liteOrm.insert(newNoteTag) != NOT_FOUND;
        return isSuccess;
    }

    public boolean deleteTag(Tag tag) {

        // Deletes the row that matches this entity object.
        boolean isSuccess = liteOrm.delete(tag) != NOT_FOUND;
        return isSuccess;
    }

    public boolean insertTag(Tag tag) {

        boolean isSuccess = liteOrm.insert(tag) != NOT_FOUND;
        return isSuccess;
    }

    // *******************************
    // Notebook Method
    // *******************************
    public boolean deleteNotebook(Notebook notebook) {

        // Deletes the single row for this object. It does not cascade to notes, unlike
        // deleteNotebookWithId.
        return liteOrm.delete(notebook) != NOT_FOUND;
    }

    public boolean insertNotebook(Notebook notebook) {

        // Inserts the notebook object and reports false only on -1.
        boolean isSuccess = liteOrm.insert(notebook) != NOT_FOUND;
        return isSuccess;
    }

    public boolean updateNotebook(Notebook notebook) {

        // Writes the whole notebook object back.
        boolean isSuccess = liteOrm.update(notebook) != NOT_FOUND;
        return isSuccess;
    }

    // *******************************
    // Tag Method
    // *******************************
    public boolean updateTagName(String newName, String tagId) {

        // Loads by primary key, renames, and writes the whole tag back.
        Tag tag = liteOrm.queryById(tagId, Tag.class);
        tag.setName(newName);
        boolean isSuccess = liteOrm.update(tag) != NOT_FOUND;
        return isSuccess;
    }

    // *******************************
    // Note Method
    // *******************************
    public boolean deleteNote(Note note) {

        // Deletes only the note row. Its tag links stay, unlike with deleteNoteWithId.
        boolean isSuccess = liteOrm.delete(note) != NOT_FOUND;
        return isSuccess;
    }

    public boolean insertNote(Note note) {

        // Inserts the note object and reports false only on -1.
        boolean isSuccess = liteOrm.insert(note) != NOT_FOUND;
        return isSuccess;
    }

    public boolean updateNote(Note note) {

        // Writes the whole note object back.
        boolean isSuccess = liteOrm.update(note) != NOT_FOUND;
        return isSuccess;
    }

    // *******************************
    // Tag Method
    // *******************************
    public boolean updateTag(Tag tag) {

        // Writes the whole tag object back.
        boolean isSuccess = liteOrm.update(tag) != NOT_FOUND;
        return isSuccess;
    }

    // *******************************
    // User Method
    // *******************************
    public boolean insertUser(User user) {

        // Inserts the user object and reports false only on -1.
        boolean isSuccess = liteOrm.insert(user) != NOT_FOUND;
        return isSuccess;
    }

    public boolean updateUser(User dbUser) {

        // Writes the whole user object back.
        boolean isSuccess = liteOrm.update(dbUser) != NOT_FOUND;
        return isSuccess;
    }


    // *******************************
    // Pen Method
    // *******************************
    public List<Pen> getPenNotUploadByOwnerId(int ownerId) {

        // The upload flag is compared with the text "false", so it selects the owner's pens stored
        // with that exact value.
        List<Pen> penList = liteOrm.query(new QueryBuilder(Pen.class)
                .where("owner_id = ?", new String[]{"" + ownerId})
                .whereAppendAnd()
                .whereAppend("is_upload = ?", new String[]{"false"}));

        return penList;
    }

    public boolean insertPen(Pen pen) {

        // Inserts the pen object and reports false only on -1.
        boolean isSuccess = liteOrm.insert(pen) != NOT_FOUND;
        return isSuccess;
    }

    public boolean updatePen(Pen pen) {

        // Writes the whole pen object back.
        boolean isSuccess = liteOrm.update(pen) != NOT_FOUND;
        return isSuccess;
    }

    public List<NotebookTypeDetail> getAllNotebookTypeDetailByTypeId(int notebookTypeId) {

        // All detail rows that belong to one notebook type.
        List<NotebookTypeDetail> details = liteOrm.query(new QueryBuilder(NotebookTypeDetail.class)
                .where("notebook_type_id = ?",
                        new String[]{"" + notebookTypeId}));

        return details;
    }

    /**
     * Replaces the whole notebook type catalogue inside one transaction on the writable database.
     * A null or empty list does nothing and keeps the stored types.
     */
    public void storeNotebookTypes(final List<NotebookType> notebookTypes) {

        if (null != notebookTypes && notebookTypes.size() > 0) {

            Transaction.execute(liteOrm.getWritableDatabase(),
                    new Transaction.Worker<Object>() {
                        @Override
                        public Object doTransaction(SQLiteDatabase db) throws Exception {
                            // Details are cleared before types, so no detail row is left pointing
                            // at a type that is gone.
                            liteOrm.deleteAll(NotebookTypeDetail.class);
                            liteOrm.deleteAll(NotebookType.class);

                            for (NotebookType notebookType : notebookTypes) {
                                liteOrm.insert(notebookType);
                                List<NotebookTypeDetail> details = notebookType.getDetails();
                                for (NotebookTypeDetail detail : details) {
                                    // Each detail gets the id of the type it was nested under
                                    // before it is inserted, which is how
                                    // getAllNotebookTypeDetailByTypeId finds it again.
                                    detail.setNotebookTypeId(notebookType.getId());
                                    liteOrm.insert(detail);
                                }
                            }
                            return null;
                        }
                    });
        }

    }

    /**
     * Runs the caller's worker inside a transaction on the writable database and hands back the
     * worker's value. It is static, but it still needs liteOrm from instance().
     */
    public static <T> T executeInTransaction(final WorkerWithResult<T> worker) {

        return Transaction.execute(liteOrm.getWritableDatabase(),
                new Transaction.Worker<T>() {
                    @Override
                    public T doTransaction(SQLiteDatabase db) throws Exception {
                        return worker.doTransaction(db);
                    }
                });
    }

    /**
     * Variant for workers that return nothing: the wrapper worker always returns null, so callers
     * get null for whatever T they choose.
     */
    public static <T> T executeInTransactionWithNoResult(final WorkerWithNoResult worker) {

        return Transaction.execute(liteOrm.getWritableDatabase(),
                new Transaction.Worker<T>() {
                    @Override
                    public T doTransaction(SQLiteDatabase db) throws Exception {
                        worker.doTransaction(db);
                        return null;
                    }
                });
    }

    /**
     * Callback for executeInTransaction. Its value becomes the helper's result, and it may throw
     * to the transaction runner.
     */
    public interface WorkerWithResult<T> {

        public T doTransaction(SQLiteDatabase sqLiteDatabase) throws Exception;
    }

    /**
     * Callback for executeInTransactionWithNoResult, for work that produces no value.
     */
    public interface WorkerWithNoResult {

        public void doTransaction(SQLiteDatabase sqLiteDatabase) throws Exception;
    }

    /**
     * Loads every type and attaches its details. A type with no detail rows is returned without
     * setDetails being called.
     */
    public List<NotebookType> getAllNotebookTypes() {

        List<NotebookType> notebookTypes = liteOrm.query(new QueryBuilder(NotebookType.class));

        for (NotebookType booktype : notebookTypes) {
            List<NotebookTypeDetail> details = getAllNotebookTypeDetailByTypeId(booktype.getId());
            if (details != null && details.size() > 0) {
                for (NotebookTypeDetail detail : details) {
                    // A detail is marked landscape when its x span divided by its x step equals
                    // its page count. For example, xStart 0, xEnd 200, xStep 50 gives 4: with 4
                    // pages it is landscape, with 5 it is not. abs makes the order of start and
                    // end irrelevant.
                    int xValue = Math.abs(detail.getxEnd() - detail.getxStart());
                    if (xValue / detail.getxStep() == detail.getTotalPageNumber()) {
                        detail.setLandscape(true);
                    } else {
                        detail.setLandscape(false);
                    }
                }
                booktype.setDetails(details);
            }
        }

        return notebookTypes;
    }

    /**
     * Returns null when no type has this id. A found type always gets its detail list set, even if
     * that list is empty.
     */
    public NotebookType getNotebookTypeWithId(long notebookType) {

        NotebookType type = null;

        List<NotebookType> notebookTypes =
                liteOrm.query(new QueryBuilder(NotebookType.class)
                        .where("id = ?",
                                new String[]{"" + notebookType}));

        if (null != notebookTypes && notebookTypes.size() > 0) {
            type = notebookTypes.get(0);

            List<NotebookTypeDetail> details = getAllNotebookTypeDetailByTypeId(type.getId());
            type.setDetails(details);
        }
        return type;
    }

    public List<Note> getNotesRecentVisited(int userId, String noteLimit) {

        // The row limit is passed as text straight to the query, and the most recently left notes
        // come first.
        List<Note> notes =
                liteOrm.query(new QueryBuilder(Note.class)
                        .where("owner_id = ?", new String[]{"" + userId})
                        .appendOrderDescBy("last_visit_leave_date")
                        .limit(noteLimit));

        // An empty result becomes null, so callers test for null rather than for an empty list.
        notes = (notes != null && notes.size() > 0) ? notes : null;

        return notes;
    }

    /**
     * Stamps the note with the current date. It is the one method that throws a RuntimeException
     * instead of returning false when the update returns -1.
     */
    public void updateNoteLastVisitLeaveDate(String currentNoteId) {

        Note currentNote = this.getNoteWithId(currentNoteId);

        currentNote.setLastVisitLeaveDate(DateUtil.getCurrentDate());

        if (liteOrm.update(currentNote) == NOT_FOUND) {
            throw new RuntimeException("数据库更新访问时间异常");
        }
    }

    public List<Notebook> getNotebookIsOld() {

        // Selects notebooks stored with owner_id -1.
        List<Notebook> noteBooks =
                liteOrm.query(new QueryBuilder(Notebook.class)
                        .where("owner_id = ?", new String[]{"-1"}));

        return noteBooks;
    }

    public List<Note> getNoteIsOld() {

        // Selects notes stored with owner_id -1.
        List<Note> oldNotes =
                liteOrm.query(new QueryBuilder(Note.class)
                        .where("owner_id = ?", new String[]{"-1"}));

        return oldNotes;
    }

    public boolean insertSystemConfig(SystemConfig sc) {

        // Inserts the config object as given; getSystemConfig only reads the row with id 1.
        boolean isSuccess = liteOrm.insert(sc) != NOT_FOUND;
        return isSuccess;
    }

    public SystemConfig getSystemConfig() {
        // The config is treated as a single row with id 1. The result is null when that row is
        // absent.
        List<SystemConfig> configs = liteOrm.query(
                new QueryBuilder(SystemConfig.class).where("id = ?",
                        new String[]{"1"}));

        SystemConfig sc = configs != null && configs.size() > 0 ? configs.get(0) : null;
        return sc;
    }

    public boolean updateSystemConfig(SystemConfig systemConfig) {

        // Writes the whole config object back.
        boolean isSuccess = liteOrm.update(systemConfig) != NOT_FOUND;
        return isSuccess;
    }

    public List<Note> getRecentNotesWithOwnerId(int userId) {

        // Same ordering as getNotesRecentVisited, but the limit is fixed at 20 and an empty result
        // stays an empty list rather than null.
        List<Note> recentModifiedNotes =
                liteOrm.query(new QueryBuilder(Note.class)
                        .where("owner_id = ?", new String[]{"" + userId})
                        .appendOrderDescBy("last_visit_leave_date")
                        .limit("20"));

        return recentModifiedNotes;
    }
}
