/*
 * Lists the current user's notebooks that hold at least one note, and lets a tap change a
 * notebook's status. A notebook with status 1 asks for confirmation and then gets status 3. Any
 * other notebook becomes status 1, unless getIsOld is true; first every notebook of its type and
 * owner is set to 3, so within that transaction at most one of them keeps status 1. Each change
 * runs in a DatabaseUtil transaction, then reflashData reloads the list from the database and
 * hands it to the adapter. When there are no such notebooks, a placeholder view is shown instead
 * of the list.
 */
package com.garsalin.upen.activity;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.garsalin.upen.R;
import com.garsalin.upen.adapter.PigeonholeAdapter;
import com.garsalin.upen.application.UpenApplication;
import com.garsalin.upen.model.db.Note;
import com.garsalin.upen.model.db.Notebook;
import com.garsalin.upen.model.db.User;
import com.garsalin.upen.utils.DatabaseUtil;
import com.garsalin.upen.view.IconText;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.recyclerview.animators.SlideInUpAnimator;

public class PigeonholeActivity extends BaseActivity {

    private IconText comeBack;
    private RecyclerView pigeonholeView;
    private LinearLayout fileingNoCollectionView;
    private LinearLayoutManager linearLayoutManager;
    private PigeonholeAdapter pigeonholeAdapter;
    private DatabaseUtil dbUtils;
    private List<Notebook> notebooks;
    private User currentUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pigeonhole);
        // On API 19 and later the status bar is made translucent, so the layout can draw behind
        // it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        // Starts empty, so the size check below sees zero items and shows the placeholder when no
        // user is logged in.
        notebooks = new ArrayList<Notebook>();
        comeBack = findViewById(R.id.pigeonhole_come_back_btn);
        pigeonholeView = findViewById(R.id.pigeonhole_rcyv);
        fileingNoCollectionView = findViewById(R.id.fileing_no_collection_view);
        dbUtils = UpenApplication.getDatabaseUtil();
        currentUser = dbUtils.getCurrentUser();
        // Without a logged-in user no notebooks are loaded. Each notebook costs one extra notes
        // query to test for emptiness, and a null result counts as empty.
        if (currentUser != null) {
            List<Notebook> dbBooks = dbUtils.getAllNotebooksWithOwnerId(currentUser.getId());
            for (Notebook bookObj : dbBooks) {  // 只保留有笔记的笔记本
                List<Note> dbNotes = dbUtils.getNotesWithNotebookId(bookObj.getId());
                if (dbNotes != null && dbNotes.size() > 0) {
                    notebooks.add(bookObj);
                }
            }
        }
        bindBack(this, comeBack);
        // The layout manager, adapter and listener are created only when there is something to
        // show, so pigeonholeAdapter stays null on the empty path.
        if (notebooks != null && notebooks.size() > 0) {
            fileingNoCollectionView.setVisibility(View.GONE);
            linearLayoutManager = new LinearLayoutManager(this);
            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            pigeonholeView.setLayoutManager(linearLayoutManager);
            pigeonholeAdapter = new PigeonholeAdapter(this);
            pigeonholeAdapter.setOnItemClickListener(new PigeonholeAdapter.OnItemClickListener() {
                @Override
                public void OnItemClick(View v, int position, Bundle bundle) {
                    // position indexes the field notebooks, which reflashData replaces after each
                    // change, so a later tap reads the reloaded list.
                    final Notebook checkBook = notebooks.get(position);
                    // 已经归档设置过，点击取消
                    if (checkBook.getStatus() == 1) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(PigeonholeActivity.this);
                        View bodyView = LayoutInflater.from(PigeonholeActivity.this).inflate(R.layout.pigeonhole_check_layout, null);
                        builder.setView(bodyView);
                        // The negative button carries the submit label and does the work; the
                        // positive button carries cancel and only dismisses the dialog.
                        builder.setNegativeButton(getResources().getString(R.string.submit), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Sets the tapped notebook to status 3 and marks it dirty inside
                                // one transaction; the toast and reload follow once the call
                                // returns.
                                dbUtils.executeInTransactionWithNoResult(new DatabaseUtil.WorkerWithNoResult() {
                                    @Override
                                    public void doTransaction(SQLiteDatabase db) throws Exception {
                                        checkBook.setStatus(3);
                                        checkBook.setIsDirty(1);
                                        dbUtils.updateNotebook(checkBook);
                                    }
                                });
                                Toast.makeText(PigeonholeActivity.this,
                                        getResources().getString(R.string.filing_succ), Toast.LENGTH_SHORT).show();
                                reflashData();
                            }
                        });
                        builder.setPositiveButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        });
                        builder.show();
                        // 还没有归档设置，点击进行设置
                    } else {
                        // A notebook flagged as old cannot be set; only a toast is shown and
                        // nothing is written.
                        if (checkBook.getIsOld() == true) { // 旧白板
                            Toast.makeText(PigeonholeActivity.this, getResources().getString(R.string.pigeonhole_cant_do), Toast.LENGTH_SHORT).show();
                        } else {    // 同类本子只能设置一个，先把同类的其他本子取消
                            dbUtils.executeInTransactionWithNoResult(new DatabaseUtil.WorkerWithNoResult() {
                                @Override
                                public void doTransaction(SQLiteDatabase db) throws Exception {
                                    // This local list shadows the field notebooks, so the
                                    // adapter's list is untouched here. checkBook has this type
                                    // and owner, so the loop may set it to 3 as well; setting it
                                    // to 1 afterwards makes sure it ends at 1. For example, with
                                    // notebooks A, B and C of one type where B has status 1,
                                    // tapping C leaves A and B at 3 and C at 1.
                                    List<Notebook> notebooks = PigeonholeActivity.this.dbUtils.getAllNotebooksWithTypeAndOwnerId(checkBook.getNotebookTypeId(), checkBook.getOwnerId());
                                    for (Notebook bookObj : notebooks) {
                                        bookObj.setStatus(3);
                                        PigeonholeActivity.this.dbUtils.updateNotebook(bookObj);
                                    }
                                    checkBook.setStatus(1);
                                    checkBook.setIsDirty(1);
                                    PigeonholeActivity.this.dbUtils.updateNotebook(checkBook);
                                }
                            });
                            Toast.makeText(PigeonholeActivity.this, getResources().getString(R.string.no_filing_setting), Toast.LENGTH_SHORT).show();
                            reflashData();
                        }
                    }
                }

                @Override
                public void OnItemLongClick(View v, int position) {

                }

                @Override
                public void OnItemCloseClick(View v, int position, Bundle bundle) {

                }
            });
            pigeonholeView.setAdapter(pigeonholeAdapter);
            // Newly added rows slide up with a slight overshoot (interpolator tension 1).
            pigeonholeView.setItemAnimator(new SlideInUpAnimator(new OvershootInterpolator(1f)));
            pigeonholeAdapter.addList(notebooks);
            pigeonholeAdapter.notifyDataSetChanged();
        } else {
            // Shown when no notebook holds notes or no user is logged in.
            fileingNoCollectionView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called only from the click handler, which exists only when the adapter was created, so the
     * adapter is never null here. Like onCreate, it keeps only the owner's notebooks that hold
     * notes.
     */
    private void reflashData() {
        // With no user, the previous list is passed to the adapter again unchanged.
        if (currentUser != null) {
            notebooks = new ArrayList<Notebook>();
            for (Notebook bookObj : dbUtils.getAllNotebooksWithOwnerId(currentUser.getId())) {
                if (dbUtils.getNotesWithNotebookId(bookObj.getId()).size() > 0) {
                    notebooks.add(bookObj);
                }
            }
        }
        // The adapter receives the whole reloaded list after every status change, and
        // notifyDataSetChanged then rebinds all visible rows.
        pigeonholeAdapter.addList(notebooks);
        pigeonholeAdapter.notifyDataSetChanged();
    }
}
