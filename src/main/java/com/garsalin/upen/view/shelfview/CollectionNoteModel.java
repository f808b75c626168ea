package com.garsalin.upen.view.shelfview;

import com.garsalin.upen.model.db.Note;

/**
 * One book on the ShelfView: cover drawable name, id and title. The note it stands for is not kept.
 */
public class CollectionNoteModel {

    private String cover;
    private String bookId;
    private String bookTitle;

    public CollectionNoteModel(String cover, String bookId, String bookTitle, Note note) {
        this.cover = cover;
        this.bookId = bookId;
        this.bookTitle = bookTitle;
    }

    public String getCover() {
        return cover;
    }

    public String getBookId() {
        return bookId;
    }

    public String getBookTitle() {
        return bookTitle;
    }
}
