/*
 * Fills one search-result card from a Note: notebook name, favorite description, formatted
 * creation day and page number. The constructor caches the card's views, and bindViewHolder is
 * called per note and writes only text.
 */
package com.garsalin.upen.holder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsalin.upen.R;
import com.garsalin.upen.application.UpenApplication;
import com.garsalin.upen.model.db.Note;
import com.garsalin.upen.utils.DateUtil;

/**
 * 搜索列表中的小卡片
 */

public class NoteSearchHolder extends RecyclerView.ViewHolder {

    private TextView bookNameTv;
    private TextView collectionNameTv;
    private TextView noteCreateDateTv;

    private TextView pageNumberTv;

    private LinearLayout collectionTag;

    public NoteSearchHolder(View itemView) {
        super(itemView);

        this.bookNameTv = itemView.findViewById(R.id.ns_notebook_name);
        this.collectionNameTv = itemView.findViewById(R.id.ns_note_collection_name);
        this.pageNumberTv = itemView.findViewById(R.id.page_number_tv);
        this.noteCreateDateTv = itemView.findViewById(R.id.ns_note_create_time);
        this.collectionTag = itemView.findViewById(R.id.ns_collection_tag_line);
    }

    public void bindViewHolder(Note note, Context context) {
        this.bookNameTv.setText(note.getBookName());
        UpenApplication.getDatabaseUtil();

        this.collectionNameTv.setText(note.getFavoriteDesc());
        // The creation date is formatted by DateUtil.getDayByDate before it is shown.
        noteCreateDateTv.setText(DateUtil.getDayByDate(note.getCreatedDate()));

        note.getNoteCoverPath();

        // Joining the int with an empty string turns it into text; passing the int alone to
        // setText would make Android read it as a string resource id.
        pageNumberTv.setText(note.getPageNumber() + "");
        // Null and empty descriptions both count as no collection and show the no_collection
        // string. The null test comes first, so equals is never called on null.
        if (note.getFavoriteDesc() == null || note.getFavoriteDesc().equals(""))
            collectionNameTv.setText(UpenApplication.getContext().getResources().getString(R.string.no_collection));
        else
            collectionNameTv.setText(note.getFavoriteDesc());
    }
}
