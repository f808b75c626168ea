/*
 * Searches the current user's notes by notebook name, favorite description or page label and lists
 * the matches in a RecyclerView. The same search runs from two places: the search button, which
 * also plays a pulse animation, and a text watcher that reruns it on every edit. Both clear the
 * shared notes and searchNotes lists and call getSearchNote to refill them. They then either give
 * searchNotes to the adapter or show the no-data view. Tapping a result opens the history viewer
 * for an old note or the writing screen otherwise, passing the notebook and note ids.
 */
package com.garsalin.upen.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsalin.upen.R;
import com.garsalin.upen.adapter.NoteSearchAdapter;
import com.garsalin.upen.application.UpenApplication;
import com.garsalin.upen.model.db.Note;
import com.garsalin.upen.model.db.Notebook;
import com.garsalin.upen.model.db.User;
import com.garsalin.upen.utils.DatabaseUtil;
import com.garsalin.upen.view.ClearEditText;
import com.garsalin.upen.view.IconText;

import java.util.ArrayList;
import java.util.List;

/**
 * 笔记搜索界面
 */
public class NoteSearchActivity extends BaseActivity{

    //返回按钮
    private IconText comeBack;

    //搜索笔记列表
    private RecyclerView noteSearchRecyclerView;

    //搜索按钮
    private TextView search;

    //搜索内容查不到该信息时显示
    private LinearLayout noteSearchNoDataView;

    //搜索输入框
    private ClearEditText searchEt;

    /**
     * Read once in onCreate and used by the text watcher. The search button reads a fresh user
     * into a local variable instead.
     */
    private User currentUser;   //当前用户
    private DatabaseUtil dbUtils;
    /**
     * Working copy of all the user's notes, filled by getSearchNote. It only appends, so each
     * caller clears it first.
     */
    private List<Note> notes;
    /**
     * Matches from the last search. The adapter is given this list, and click positions index into
     * it.
     */
    private List<Note> searchNotes;
    private LinearLayoutManager linearLayoutManager;
    private NoteSearchAdapter noteSearchAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note_search);

        //进行4.4及以上版本的沉浸式布局
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        //获取控件
        comeBack = findViewById(R.id.note_search_come_back_btn);
        searchEt = findViewById(R.id.search_et);
        noteSearchNoDataView = findViewById(R.id.note_search_no_data_view);
        noteSearchRecyclerView = findViewById(R.id.searchNoteRecyclerView);
        search = findViewById(R.id.search_btn);

        searchNotes = new ArrayList<>();
        notes = new ArrayList<>();

        //给返回按钮设置点击事件
        bindBack(this, comeBack);

        noteSearchAdapter = new NoteSearchAdapter(this);
        // Only onComplete acts on a tap; the other callbacks do nothing.
        noteSearchAdapter.setOnItemClickListener(new NoteSearchAdapter.OnItemClickListener() {
            @Override
            public void OnItemCloseClick(View v, int position, Bundle bundle) {

            }

            @Override
            public void OnItemLongClick(View v, int position) {

            }

            @Override
            public void OnItemClick(View v, int position, Bundle bundle) {

            }

            @Override
            public void onComplete(View v, int position, Bundle bundle) {
                // position is taken as an index into searchNotes, the list last handed to the
                // adapter.
                Note note = searchNotes.get(position);
                Intent intent = new Intent();

                //判断是否是历史笔记
                if (note.getIsOld()) {
                    intent.setClass(NoteSearchActivity.this, HistoryNoteDataActivity.class);
                } else {
                    intent.setClass(NoteSearchActivity.this, WriteActivity.class);
                }

                intent.putExtra("bookId", note.getNotebookId());
                intent.putExtra("noteId", note.getId());
                startActivity(intent);
            }
        });

        dbUtils = UpenApplication.getDatabaseUtil();
        currentUser = dbUtils.getCurrentUser();
        //对搜索按钮设置事件监听
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView searchButton = (TextView) v;
                //创建缩放动画
                ObjectAnimator scaleX = ObjectAnimator.ofFloat(searchButton, "scaleX", 1.0f, 1.12f, 1.0f);
                //设置动画重复次数
                scaleX.setRepeatCount(2);
                //创建缩放动画
                ObjectAnimator scaleY = ObjectAnimator.ofFloat(searchButton, "scaleY", 1.0f, 1.12f, 1.0f);
                //设置动画重复次数
                scaleY.setRepeatCount(2);
                // scaleX and scaleY each run 1.0 to 1.12 to 1.0 and repeat twice, so the button
                // pulses three times, each play lasting 600 ms.
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.setDuration(600);   //设置动画持续时间
                animatorSet.play(scaleX).with(scaleY);
                animatorSet.start();    //执行动画


                String searchKey = searchEt.getText().toString();

                // Both lists are cleared before searching. getSearchNote appends into notes, so
                // without this step earlier notes would be scanned again and could be listed
                // twice.
                if(notes != null) {
                    notes.clear();
                }
                if(searchNotes != null) {
                    searchNotes.clear();
                }

                // The user is read again on every tap. If there is none, the lists stay empty and
                // the no-data view is shown.
                User currentUser = dbUtils.getCurrentUser();
                if(currentUser != null) {
                    //获取搜索到的笔记信息集合
                    getSearchNote(currentUser.getId(), searchKey);
                }
                if(searchNotes != null && searchNotes.size() > 0) {
                    noteSearchNoDataView.setVisibility(View.GONE);
                    // A new layout manager is created and the adapter is set again on every search
                    // that finds results.
                    linearLayoutManager = new LinearLayoutManager(NoteSearchActivity.this);
                    linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                    noteSearchRecyclerView.setLayoutManager(linearLayoutManager);
                    noteSearchRecyclerView.setAdapter(noteSearchAdapter);
                    noteSearchAdapter.addList(searchNotes);
                    noteSearchAdapter.notifyDataSetChanged();
                }else {
                    noteSearchNoDataView.setVisibility(View.VISIBLE);
                    // When nothing matches, the adapter is still given the cleared list so the old
                    // results disappear from the screen.
                    searchNotes.clear();
                    noteSearchAdapter.addList(searchNotes);
                    noteSearchAdapter.notifyDataSetChanged();
                }
            }
        });
        searchEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s != null) {
                    if(searchNotes != null && s.equals("")){
                        searchNotes.clear();
                    }
                    if(notes != null) {
                        notes.clear();
                    }
                    if(currentUser != null) {
                        //获取搜索到的笔记信息集合
                        getSearchNote(currentUser.getId(), s.toString());
                    }
                    if(searchNotes != null && searchNotes.size() > 0) {
                        noteSearchNoDataView.setVisibility(View.GONE);
                        linearLayoutManager = new LinearLayoutManager(NoteSearchActivity.this);
                        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                        noteSearchRecyclerView.setLayoutManager(linearLayoutManager);
                        noteSearchRecyclerView.setAdapter(noteSearchAdapter);
                        noteSearchAdapter.addList(searchNotes);
                        noteSearchAdapter.notifyDataSetChanged();
                    }else {
                        noteSearchNoDataView.setVisibility(View.VISIBLE);
                        searchNotes.clear();
                        noteSearchAdapter.addList(searchNotes);
                        noteSearchAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    /**
     * Loads all of the user's notes into notes and looks up each note's notebook to set its book
     * name. It keeps a note if its book name, its favorite description (null treated as empty) or
     * its page label contains searchKey. An empty searchKey matches nothing, so clearing the field
     * empties the results. It clears searchNotes itself but relies on the caller to clear notes.
     * The returned list is the searchNotes field itself.
     */
    private List<Note> getSearchNote(int currentUserId, String searchKey) {

        searchNotes.clear();
        List<Note> ownerNotes = dbUtils.getAllNotesWithOwnerId(currentUserId);
        if (ownerNotes.size() > 0 && ownerNotes != null) {
            notes.addAll(ownerNotes);
        }
        for(int i = 0; i < notes.size(); i++) {
            Note note = notes.get(i);
            // One notebook lookup runs for every note on every search, so the cost grows with the
            // number of notes.
            Notebook notebook = dbUtils.getNotebookWithId(note.getNotebookId());
            note.setBookName(notebook.getName());
            // The page label is the page number followed by 页, so page 12 gives "12页".
            String pageLabel = note.getPageNumber() + "页";
            String introduction = note.getFavoriteDesc();
            if (introduction == null) {
                introduction = "";
            }
            // indexOf is a case-sensitive substring test. For example, the key "3" matches a note
            // on page 13 through "13页".
            if ((note.getBookName().indexOf(searchKey) != -1 || introduction.indexOf(searchKey) != -1 || pageLabel.indexOf(searchKey) != -1)&&!searchKey.equals("") && searchKey != null) {
                searchNotes.add(note);
            }
        }
        return searchNotes;
    }
}
