/*
 * Binds one note to a list row: the notebook name wrapped in 《》, the page number followed by 页,
 * and a cover image read from local storage. The constructor looks up the row's views once.
 * bindViewHolder then runs for each note shown, choosing the file path by the note's isOld flag
 * (getHistoryNoteAbsoluteDirPath instead of the cover path) before reading it.
 */
package com.garsalin.upen.holder;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsalin.upen.R;
import com.garsalin.upen.application.UpenApplication;
import com.garsalin.upen.model.db.Note;
import com.garsalin.upen.store.NoteFileStore;
import com.garsalin.upen.utils.FileUtil;

public class NoteHolder extends RecyclerView.ViewHolder {

    // 笔记本名称
    private TextView bookName;

    // 笔记页码
    private TextView pageNumber;

    private TextView createDate;

    private ImageView pageContentImg;

    public NoteHolder(View itemView) {
        super(itemView);

        this.bookName = itemView.findViewById(R.id.bookNameTxt);
        this.pageNumber = itemView.findViewById(R.id.pageNumberTxt);
        this.pageContentImg = itemView.findViewById(R.id.notePageContentImg);

    }

    public void bindViewHolder(Note note, Context context) {
        bookName.setText("《" + note.getBookName() + "》");
        pageNumber.setText(note.getPageNumber() + "页");


        String noteCoverPath = NoteFileStore.getNoteAbsoluteCoverPath(note.getNotebookId(), note.getId());
        if (note.getIsOld()) {
            noteCoverPath = NoteFileStore.getHistoryNoteAbsoluteDirPath(note.getNotebookId(), note.getId());
        }
        // When no file exists at the path, the paper_page drawable is set, so a row reused from
        // another note does not keep that note's image.
        if (FileUtil.exists(noteCoverPath)) {
            pageContentImg.setImageBitmap(BitmapFactory.decodeFile(noteCoverPath));
        } else {
            pageContentImg.setImageDrawable(UpenApplication.getContext().getResources().getDrawable(R.drawable.paper_page));
        }
    }
}
