/*
 * Chunk parsed from JSON holding notebooks and notes to apply plus the ids of notebooks and notes
 * that were deleted. Each list is null when the JSON leaves it out, so callers must check before
 * iterating. The boolean is read through hasData() and is false when absent.
 */
package com.garsalin.upen.model.json;

import com.garsalin.upen.model.db.Note;
import com.garsalin.upen.model.db.Notebook;

import java.util.List;

public class UpenChunk {

    /**
     * Boxed, so a chunk without this value gives null, not 0.
     */
    private Integer chunkHighUsn;
    private boolean hasData;
    private List<Notebook> notebooks;
    private List<Note> notes;
    private List<String> deletedNotebookIds;
    private List<String> deletedNoteIds;

    public Integer getChunkHighUsn() {
        return chunkHighUsn;
    }

    public List<Notebook> getNotebooks() {
        return notebooks;
    }

    public List<Note> getNotes() {
        return notes;
    }

    public List<String> getDeletedNotebookIds() {
        return deletedNotebookIds;
    }

    public List<String> getDeletedNoteIds() {
        return deletedNoteIds;
    }

    public boolean hasData() {
        return hasData;
    }
}
