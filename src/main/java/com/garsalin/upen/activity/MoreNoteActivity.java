/*
 * Shows the current user's most recently visited notes as items on a shelf view and opens a note
 * when it is tapped. onCreate only binds views and listeners. The data is loaded in onResume
 * through reflashData, so the shelf is rebuilt each time the screen comes back to the front.
 * reflashData fills collectionNotes and builds one shelf model per note in the same order, which
 * lets onBookClicked use the clicked position as an index into collectionNotes.
 */
package com.garsalin.upen.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.garsalin.upen.R;
import com.garsalin.upen.application.UpenApplication;
import com.garsalin.upen.model.db.Note;
import com.garsalin.upen.model.db.User;
import com.garsalin.upen.utils.DatabaseUtil;
import com.garsalin.upen.view.IconText;
import com.garsalin.upen.view.shelfview.CollectionNoteModel;
import com.garsalin.upen.view.shelfview.ShelfView;

import java.util.ArrayList;
import java.util.List;

/**
 * 更多笔记界面
 */
public class MoreNoteActivity extends BaseActivity implements ShelfView.BookClickListener {

    //更多笔记书架控件
    private ShelfView moreNoteShelfView;

    //返回按钮
    private IconText comeBack;

    //没有笔记提示界面
    private LinearLayout noNoteHintView;

    private List<Note> collectionNotes; //更多笔记集合
    private User currentUser;   //当前用户
    /**
     * Passed as a string limit to getNotesRecentVisited in reflashData, which caps how many recent
     * notes are requested.
     */
    private static final String NOTE_LIMIT = "50";  //更多笔记数量

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_note);

        //进行4.4及以上版本的沉浸式布局
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            // A translucent status bar lets the layout draw behind it on KitKat and later; earlier
            // versions skip this branch.
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        //获取控件
        moreNoteShelfView = findViewById(R.id.more_note_shelf_view);
        comeBack = findViewById(R.id.more_note_come_back);
        noNoteHintView = findViewById(R.id.mn_no_collection_view);

        //给返回按钮设置点击事件
        bindBack(this, comeBack);

        //给更多笔记书架设置点击事件
        moreNoteShelfView.setOnBookClicked(this);
    }

    /**
     * 更多笔记收藏笔记点击事件
     * @param position 用户所点击笔记的索引
     * @param bookId 书架项编号
     * @param bookTitle 书架项标题
     */
    @Override
    public void onBookClicked(int position, String bookId, String bookTitle) {

        // position indexes collectionNotes directly. This holds because reflashData builds the
        // shelf from collectionNotes in order and gives item i the id "i".
        Note note = collectionNotes.get(position);
        Intent intent = new Intent();

        //判断是否是历史笔记
        if (note.getIsOld()) {
            intent.setClass(MoreNoteActivity.this, HistoryNoteDataActivity.class);
        } else {
            intent.setClass(MoreNoteActivity.this, WriteActivity.class);
        }

        // Both screens receive the notebook id and the note id under the same "bookId" and
        // "noteId" keys.
        intent.putExtra("bookId", note.getNotebookId());
        intent.putExtra("noteId", note.getId());
        startActivity(intent);
    }

    /**
     * 返回本界面时刷新数据
     */
    @Override
    public void onResume() {
        super.onResume();
        // Reloading here rather than in onCreate picks up visits made in the screens this one
        // opens, so the list order is current on return.
        reflashData();
    }


    /**
     * 刷新数据
     */
    public void reflashData() {

        //实例书架集合
        ArrayList<CollectionNoteModel> model = new ArrayList<>();

        //获取更多笔记集合
        collectionNotes = new ArrayList<Note>();
        DatabaseUtil dbUtil = UpenApplication.getDatabaseUtil();
        User currentUser = dbUtil.getCurrentUser();
        // With no current user, collectionNotes stays empty and the no-note hint is shown below.
        if (currentUser != null) {

            List<Note> notes = dbUtil.getNotesRecentVisited(currentUser.getId(),NOTE_LIMIT);
            if (notes != null && notes.size() > 0) {
                collectionNotes.addAll(notes);
            }
        }

        if (collectionNotes != null && collectionNotes.size() > 0) {
            for (int i = 0; i < collectionNotes.size(); i++) {
                Note note = collectionNotes.get(i);
                // The type "paper" is fixed for every item. The note's favorite description
                // becomes the shelf title, and the Note itself is carried in the model.
                model.add(new CollectionNoteModel("paper", "" + i, note.getFavoriteDesc(), note));
            }
        }


        //无笔记提示
        if (model != null && model.size() > 0) {
            // The shelf and the hint are never shown together: for example, 3 notes show the shelf
            // and 0 notes show the hint.
            moreNoteShelfView.setVisibility(View.VISIBLE);
            noNoteHintView.setVisibility(View.GONE);
        } else {
            moreNoteShelfView.setVisibility(View.GONE);
            noNoteHintView.setVisibility(View.VISIBLE);
        }

        //设置书架内容资源来源
        moreNoteShelfView.loadData(model, ShelfView.BOOK_SOURCE_DRAWABLE_FOLDER);
    }
}
