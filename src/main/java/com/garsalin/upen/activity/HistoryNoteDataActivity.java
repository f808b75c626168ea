/*
 * Shows the notes of one notebook as swipeable pages, with a side catalogue of the same notes and
 * buttons to bookmark, favourite, share, delete and leave. Each resume runs reflashData, which
 * takes the notebook and starting note from the launching intent, fills the notes list and either
 * reloads the visible page or moves the pager to the chosen note. Selecting a page makes it
 * currentNote and calls loadCurrentNote, which may first download the note's content on a worker
 * thread and then paints the page image on the main thread. The notes list and currentNote are
 * shared by both adapters, the pager listener, every button handler and the background threads. A
 * deletion runs on a worker thread and ends with a message to myHandler, which refreshes the data.
 */
package com.garsalin.upen.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.garsalin.upen.AppConstants;
import com.garsalin.upen.R;
import com.garsalin.upen.anim.ViewPagerScroller;
import com.garsalin.upen.anim.ZoomOutPageTransformer;
import com.garsalin.upen.application.UpenApplication;
import com.garsalin.upen.model.db.Note;
import com.garsalin.upen.model.db.Notebook;
import com.garsalin.upen.model.db.NotebookType;
import com.garsalin.upen.model.db.User;
import com.garsalin.upen.store.NoteFileStore;
import com.garsalin.upen.utils.DatabaseUtil;
import com.garsalin.upen.utils.DateUtil;
import com.garsalin.upen.utils.FileUtil;
import com.garsalin.upen.utils.MyLog;
import com.garsalin.upen.utils.NetworkUtil;
import com.garsalin.upen.utils.ShareUtil;
import com.garsalin.upen.view.CircleImageView;
import com.garsalin.upen.view.IconText;
import com.garsalin.upen.view.MyViewPager;
import com.garsalin.upen.view.RippleView;
import com.garsalin.upen.view.SlideMenu.SlideSideMenuTransitionLayout;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.FileCallback;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.base.Request;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class HistoryNoteDataActivity extends AppCompatActivity {

    /**
     * Log tag for the MyLog calls here; it takes the simple name of WriteActivity, so these lines
     * are logged under that name.
     */
    private final static String TAG = WriteActivity.class.getSimpleName();

    /**
     * Set to the signed-in user's id on every refresh; left at its old value when getCurrentUser
     * returns null.
     */
    private int ownerId;
    /**
     * Notebook named by the intent's bookId; its name fills the title bar and any catalogue row
     * whose note has no marker description.
     */
    private Notebook currentBook;
    /**
     * Note on the visible page, and the one that bookmark, favourite, share and delete act on.
     * Page selection, catalogue clicks, refreshes and deletion replace it; null means no note is
     * shown.
     */
    private Note currentNote;
    /**
     * Shared database helper from the application, read by the main thread and by the worker
     * threads started here.
     */
    private DatabaseUtil dbUtil;
    private User currentUser;
    /**
     * Holds only the most recent dialog from showProgressDialog; hideProgressDialog and the
     * download progress callback act on that one.
     */
    private ProgressDialog progressDialog;
    /**
     * Pager adapter whose page count follows the notes list; it must be told of changes whenever
     * that list changes.
     */
    private PagerAdapter notePagerAdapter;
    /**
     * Index of the current note when the user starts dragging the pager.
     */
    private Integer targetPosition;
    private NetworkUtil netUtils;
    /**
     * Private "config" preferences that keep the two checkbox choices between launches.
     */
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor spEdit;
    /**
     * Last saved state of the bookmark dialog's "also add to favourites" checkbox; defaults to
     * true.
     */
    private boolean tagNeedCollection = true;
    /**
     * Last saved state of the favourite dialog's "also add a bookmark" checkbox; defaults to true.
     */
    private boolean collectionNeedTag = true;

    // control UI views
    private IconText comeBack;
    private IconText catelogBtn;
    private IconText shareBtn;
    private IconText collectionBtn;
    private TextView pagerNumberTv;
    private TextView bookNameTv;
    private ListView catelogListView;
    private SlideSideMenuTransitionLayout mSlideSideMenu;
    private BaseAdapter catelogAdapter;
    private MyViewPager upenNoteViewPager;
    private ImageView paperView;
    private LinearLayout addTagIt;
    private IconText writeMoreToolIt;
    /**
     * Notes of currentBook in database order; an index here is both the pager position and the
     * catalogue row.
     */
    private List<Note> notes;
    private List<NotebookType> notebookTypes;
    private LinearLayout upRootView;
    private LinearLayout downRootView;
    private FrameLayout baseRootView;
    /**
     * Image view of the visible page, found by its position tag; it is null when that page view is
     * not attached.
     */
    private ImageView currentPaper;
    /**
     * False while both toolbars are shown, so the first tap in the screen's centre hides them.
     */
    private boolean isHidden;
    /**
     * Popup from the more-tools button; a new one replaces it on every tap, and the delete
     * dialog's buttons dismiss whichever is stored here.
     */
    private PopupWindow moreToolView;


    private final static int NOTING_DO = 0x000000;
    private static final int BEGAIN_SCROLL = 0x000001;
    private static final int FINISH_SCROLL = 0x000002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initView, because initView looks up every view in it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_note_data);

        // 设置透亮状态栏，android 4.4后才支持这种方式
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            // Translucent status bar
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        // initView's listeners and the later refresh read dbUtil, so it is assigned before them.
        dbUtil = UpenApplication.getDatabaseUtil();
        currentUser = dbUtil.getCurrentUser();

        // 相关状态的保存
        sharedPreferences = getSharedPreferences("config", Context.MODE_PRIVATE);
        spEdit = sharedPreferences.edit();
        // Load the saved checkbox choices; both dialogs read the preference again each time they
        // open, so these values are only starting points.
        tagNeedCollection = sharedPreferences.getBoolean("tagNeedCollection", true);
        collectionNeedTag = sharedPreferences.getBoolean("collectionNeedTag", true);

        // Views, listeners and both adapters must exist before onResume calls reflashData, which
        // uses the pager and the adapters.
        initView();

        // Notebook types are loaded once here, while the notes list waits for onResume.
        notebookTypes = dbUtil.getAllNotebookTypes();
        netUtils = UpenApplication.getNetworkUtil();

    }

    @Override
    protected void onDestroy() {
        // Nothing is released here; the popup, dialogs and worker threads are left as they are.
        super.onDestroy();
    }

    /**
     * Position of currentNote in notes, or -1 when it is null, the list is empty or the note is
     * not in it.
     */
    private int getCurrentPageIndex() {
        return getTargetPageIndex(currentNote);
    }

    /**
     * Linear search by id rather than object identity, so a copy of a note loaded again from the
     * database still finds its slot. With note ids [a, b, c] and cNote.id b the loop returns 1;
     * the first match wins, and a null note or an empty or null list gives -1 without searching.
     */
    private int getTargetPageIndex(Note cNote) {
        if (cNote == null || notes == null || notes.size() == 0) {
            return -1;
        }

        for (int i = 0; i < notes.size(); i++) {
            Note note = notes.get(i);
            if (note.getId().equals(cNote.getId())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 视图的初始化
     */
    private void initView() {
        baseRootView = findViewById(R.id.h_baseRootView);
        upRootView = findViewById(R.id.h_upRootView);
        downRootView = findViewById(R.id.h_downRootView);
        comeBack = findViewById(R.id.h_come_back_btn);
        catelogBtn = findViewById(R.id.h_catelog_btn);
        collectionBtn = findViewById(R.id.h_collection_btn);
        catelogListView = findViewById(R.id.h_catelogListView);
        upenNoteViewPager = findViewById(R.id.h_upen_note_viewpager);
        bookNameTv = findViewById(R.id.h_wBookNameTxt);
        pagerNumberTv = findViewById(R.id.h_wPageNumberText);
        shareBtn = findViewById(R.id.h_share_upen_note_btn);
        addTagIt = findViewById(R.id.h_add_tag_ll);
        writeMoreToolIt = findViewById(R.id.h_write_more_tool);

        // The more-tools button spins once, then opens a popup whose single item starts the delete
        // confirmation.
        writeMoreToolIt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // A 400 ms rotation to -60 degrees and back, started without waiting for it to
                // end.
                final ObjectAnimator animatorRotation = ObjectAnimator.ofFloat(view, "rotation", 0f, -60f, 0f);
                animatorRotation.setDuration(400);
                animatorRotation.start();

                View rootView = getLayoutInflater().inflate(R.layout.more_tool_menu_rootview, null);
                // Fixed size of 500 by 150 pixels; the stored popup is replaced on every tap.
                moreToolView = new PopupWindow(rootView, 500, 150);
                // 获取控件
                RippleView deleteNoteItem = rootView.findViewById(R.id.delete_note_item);
                // 为控件设置OnRippleCompleteListener监听器
                deleteNoteItem.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {

                    @Override
                    public void onComplete(RippleView rippleView) {
                        // 获取自定义的布局视图
                        AlertDialog.Builder builder = new AlertDialog.Builder(HistoryNoteDataActivity.this);
                        // The confirmation reuses the has_history_dialog layout, swapping in the
                        // delete icon and the confirm text.
                        View bodyView = LayoutInflater.from(HistoryNoteDataActivity.this).inflate(R.layout.has_history_dialog, null);
                        builder.setView(bodyView);
                        CircleImageView deleteCi = bodyView.findViewById(R.id.user_icon_iv);
                        TextView titleDialog = bodyView.findViewById(R.id.title_name_dialog_detail);
                        deleteCi.setImageDrawable(getResources().getDrawable(R.mipmap.delete_note));
                        titleDialog.setText(HistoryNoteDataActivity.this.getResources().getString(R.string.check_delete));
                        // The negative button carries the submit label and performs the delete;
                        // the positive button further down carries the cancel label.
                        builder.setNegativeButton(HistoryNoteDataActivity.this.getResources().getString(R.string.submit), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // 显示正在删除的进度条
                                showProgressDialog(HistoryNoteDataActivity.this.getResources().getString(R.string.deleting));
                                // 查找当前笔记的索引
                                final int currentNoteIndex = getCurrentPageIndex();
                                // 如果找不到当前笔记视为没有笔记
                                if (currentNoteIndex < 0) {
                                    // With no matching note the activity returns to UpenActivity
                                    // without touching the database.
                                    currentNote = null;
                                    // 启动笔记界面
                                    startActivity(new Intent(HistoryNoteDataActivity.this, UpenActivity.class));
                                    hideProgressDialog();
                                    finish();
                                } else {
                                    // Network and database work leaves the main thread; the user
                                    // sees the progress dialog until myHandler hides it.
                                    new Thread(new Runnable() {
                                        public void run() {
                                            // Read the note again by id so its usn reflects the
                                            // database rather than the in-memory copy.
                                            Note cNote = dbUtil.getNoteWithId(currentNote.getId());
                                            boolean remoteDeleteSuccess = true;
                                            // Only a note with usn above zero is deleted on the
                                            // server first; with usn zero or below,
                                            // remoteDeleteSuccess stays true and only the local
                                            // copy is removed.
                                            if (cNote.getUsn() > 0) {
                                                try {
                                                    // An IOException counts as a failed remote delete,
                                                    // so the local row and files stay and the failure
                                                    // toast is shown.
                                                    remoteDeleteSuccess = netUtils.deleteNote(cNote);
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                    remoteDeleteSuccess = false;
                                                }
                                            }
                                            //远程删除成功之后，本地删除
                                            if (remoteDeleteSuccess) {
                                                // The database row goes first, then the note's
                                                // stored files under its notebook.
                                                dbUtil.deleteNote(cNote);
                                                NoteFileStore.deleteHistoryNoteFile(cNote.getNotebookId(), cNote.getId());
                                                // The list the pager and catalogue read changes on the main
                                                // thread, ahead of the message below.
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Picks the neighbour that becomes current. With
                                                        // three notes, removing index 2 leaves count 2, and
                                                        // 2 is not at most 1, so index 1 becomes current;
                                                        // removing index 0 makes the note that moved into
                                                        // slot 0 current. When nothing remains, UpenActivity
                                                        // is started and this activity finishes.
                                                        notes.remove(currentNoteIndex);
                                                        if (notes != null && notes.size() > 0) {
                                                            long count = notes.size();
                                                            if (currentNoteIndex <= count - 1) {
                                                                currentNote = notes.get(currentNoteIndex);
                                                            } else {
                                                                currentNote = notes.get(currentNoteIndex - 1);
                                                            }
                                                        } else {
                                                            currentNote = null;
                                                            // 启动笔记界面
                                                            startActivity(new Intent(HistoryNoteDataActivity.this, UpenActivity.class));
                                                            finish();
                                                        }
                                                    }
                                                });

                                                // Message code 3 is the only one myHandler handles:
                                                // it hides the progress dialog, shows msg.obj as a
                                                // toast and refreshes. Both outcomes send it, with
                                                // different text.
                                                Message msg = new Message();
                                                msg.what = 3;
                                                msg.obj = getResources().getString(R.string.delete_success);
                                                myHandler.sendMessage(msg);

                                            } else {
                                                Message msg = new Message();
                                                msg.what = 3;
                                                msg.obj = getResources().getString(R.string.delete_fail);
                                                myHandler.sendMessage(msg);
                                            }
                                        }
                                    }).start();
                                }
                                // The popup closes right after confirmation, while the worker
                                // thread may still be running.
                                moreToolView.dismiss();
                            }
                        });

                        // 取消按钮
                        builder.setPositiveButton(HistoryNoteDataActivity.this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Cancelling only closes the popup; nothing is deleted.
                                moreToolView.dismiss();
                            }
                        });
                        builder.show();
                    }
                });
                moreToolView.showAsDropDown(view);
                moreToolView.showAtLocation(view, Gravity.CENTER, 20, 20);
            }
        });

        /**
         * 加入书签
         */
        addTagIt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Three 200 ms animations (fade in plus a horizontal and a vertical bounce) run
                // together on the bookmark button.
                ObjectAnimator.ofFloat(view, "alpha", 0.3f, 0.6f, 1.0f).setDuration(200).start();
                ObjectAnimator.ofFloat(view, "scaleX", 1.0f, 1.3f, 1.0f).setDuration(200).start();
                ObjectAnimator.ofFloat(view, "scaleY", 1.0f, 1.1f, 1.0f).setDuration(200).start();

                Handler handler = new Handler();
                // The dialog is posted 200 ms later, on the main thread, so it opens after the
                // bounce ends.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        //等动画效果生效之后，再banner
                        AlertDialog.Builder builder = new AlertDialog.Builder(HistoryNoteDataActivity.this);
                        View bodyView = LayoutInflater.from(HistoryNoteDataActivity.this).inflate(R.layout.add_collection, null);
                        TextView titleView = bodyView.findViewById(R.id.collection_tag_title_tv);
                        titleView.setText(getResources().getString(R.string.custom_tag));
                        // Read again on each open so the checkbox shows the last saved choice,
                        // even one saved from an earlier dialog.
                        tagNeedCollection = sharedPreferences.getBoolean("tagNeedCollection", true);

                        final EditText collectionNameEdit = bodyView.findViewById(R.id.collection_name_edit);
                        // An existing bookmark text is put in the field for editing; with none,
                        // only the hint is shown.
                        String markerDesc = currentNote.getMarkerDesc();
                        final CheckBox checkBox = bodyView.findViewById(R.id.need_add_tag_checkbox);
                        checkBox.setText(getResources().getString(R.string.also_add_collection));
                        checkBox.setChecked(tagNeedCollection);
                        checkBox.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The choice is saved as soon as the box is clicked, whether the
                                // dialog is then submitted or cancelled; commit writes
                                // synchronously.
                                spEdit.putBoolean("tagNeedCollection", checkBox.isChecked());
                                spEdit.commit();
                            }
                        });
                        if (markerDesc == null || markerDesc.equals("")) {
                            collectionNameEdit.setHint(getResources().getString(R.string.tag_name));
                        } else {
                            collectionNameEdit.setText(markerDesc);
                        }
                        builder.setView(bodyView);
                        builder.setNegativeButton(HistoryNoteDataActivity.this.getResources().getString(R.string.submit), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Submitting with a non-empty name bookmarks the note under that
                                // name, marks it dirty and stamps the favourite date; only with
                                // the box checked is the note also made a favourite with the same
                                // description. An empty name only shows a toast and changes
                                // nothing.
                                boolean needAddCollection = checkBox.isChecked();
                                // The same object as the list entry at the current index, so the
                                // catalogue shows the new name after notifyDataSetChanged without
                                // reloading.
                                Note note = currentNote;
                                String collectionName = collectionNameEdit.getText().toString();
                                if (collectionName != null && !collectionName.equals("")) {
                                    note.setIsDirty(1);
                                    note.setMarker(true);
                                    note.setMarkerDesc(collectionName);
                                    note.setFavoriteDate(DateUtil.getCurrentDate());
                                    if (needAddCollection) {
                                        note.setFavorite(true);
                                        note.setFavoriteDesc(collectionName);
                                    }
                                    dbUtil.updateNote(note);
                                    // 修改心形图标
                                    checkHeartIcon();
                                    catelogAdapter.notifyDataSetChanged();
                                } else {
                                    Toast.makeText(HistoryNoteDataActivity.this, getResources().getString(R.string.tag_name_need_is_not_null), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        builder.setPositiveButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });
                        builder.show();

                    }
                }, 200);
            }
        });


        // 分享笔记
        shareBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The cast holds because the listener is attached only to shareBtn, an IconText.
                IconText icon = (IconText) v;
                ObjectAnimator animator = ObjectAnimator.ofFloat(icon, "alpha", 1.0f, 0.5f, 0.25f, 0.5f, 1.0f);
                animator.setDuration(50);
                animator.start();

                // 获取当前笔记页的缩略图
                currentPaper = currentPaperView();
                // 获取图片的存放位置
                String storePath = NoteFileStore.getHistoryNoteAbsoluteDirPath(currentNote.getNotebookId(), currentNote.getId());
                ShareUtil.shareUpenNote(null, HistoryNoteDataActivity.this, storePath);


            }
        });
        // 设置listview item的点击效果
        catelogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Catalogue rows map one to one onto notes, so the clicked position is the note's
                // index.
                currentNote = notes.get(position);
                // 切换笔记
                turnToCurrentNote();
                mSlideSideMenu.toggle();
            }
        });

        // 设置collectionbtn的点击效果
        collectionBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                IconText text = (IconText) v;
                // The heart toggles: an unfavourited note opens the naming dialog, and a
                // favourited one is cleared at once.
                boolean isFavorite = currentNote.isFavorite();
                if (!isFavorite) {
                    //弹出提示框
                    AlertDialog.Builder builder = new AlertDialog.Builder(HistoryNoteDataActivity.this);
                    View bodyView = LayoutInflater.from(HistoryNoteDataActivity.this).inflate(R.layout.add_collection, null);
                    // Read again on each open so the checkbox shows the last saved choice.
                    collectionNeedTag = sharedPreferences.getBoolean("collectionNeedTag", true);

                    final EditText collectionNameEdit = bodyView.findViewById(R.id.collection_name_edit);
                    final CheckBox checkBox = bodyView.findViewById(R.id.need_add_tag_checkbox);
                    checkBox.setChecked(collectionNeedTag);

                    checkBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Saved as soon as the box is clicked, independent of how the dialog
                            // closes.
                            spEdit.putBoolean("collectionNeedTag", checkBox.isChecked());
                            spEdit.commit();
                        }
                    });
                    builder.setView(bodyView);
                    builder.setNegativeButton(HistoryNoteDataActivity.this.getResources().getString(R.string.submit), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Mirrors the bookmark dialog with the roles swapped: a non-empty name
                            // always sets the favourite and its description, and the marker is set
                            // only when the box is checked. An empty name only shows a toast.
                            boolean needAddTag = checkBox.isChecked();
                            Note note = currentNote;
                            String collectionName = collectionNameEdit.getText().toString();
                            if (collectionName != null && !collectionName.equals("")) {
                                note.setIsDirty(1);
                                note.setFavorite(true);
                                note.setFavoriteDate(DateUtil.getCurrentDate());
                                if (needAddTag) {
                                    note.setMarker(true);
                                    note.setMarkerDesc(collectionName);
                                }
                                note.setFavoriteDesc(collectionName);
                                dbUtil.updateNote(note);
                                // 修改心形图标
                                checkHeartIcon();
                                catelogAdapter.notifyDataSetChanged();
                            } else {
                                Toast.makeText(HistoryNoteDataActivity.this, getResources().getString(R.string.collection_name_need_is_not_null), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    builder.setPositiveButton(HistoryNoteDataActivity.this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });
                    builder.show();

                } else {
                    // Unfavouriting needs no confirmation; the toast only reports it.
                    String cancelCollection = HistoryNoteDataActivity.this.getResources().getString(R.string.cancel_collection);
                    Toast.makeText(HistoryNoteDataActivity.this, cancelCollection, Toast.LENGTH_SHORT).show();
                    Note note = currentNote;
                    // Only the favourite flag and description are cleared; any bookmark and the
                    // favourite date remain, and the note is marked dirty for the next sync.
                    note.setIsDirty(1);
                    note.setFavorite(false);
                    note.setFavoriteDesc("");
                    dbUtil.updateNote(note);
                    //修改心形图标
                    checkHeartIcon();
                }
            }
        });

        // 设置侧滑菜单
        mSlideSideMenu = findViewById(R.id.slide_side_menu);
        // The catalogue click listener registered above reads mSlideSideMenu only when clicked,
        // after this assignment has run.
        mSlideSideMenu.setAnimationDuration(250);
        catelogBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IconText icon = (IconText) v;
                // A 50 ms flicker on the catalogue button before the side menu toggles.
                ObjectAnimator animator = ObjectAnimator.ofFloat(icon, "alpha", 1.0f, 0.5f, 0.25f, 0.5f, 1.0f);
                animator.setDuration(50);
                animator.start();
                mSlideSideMenu.toggle();
            }
        });

        // 设置返回按钮的点击效果
        comeBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The point store is saved for the user only when getCurrentUser returned one.
                if (currentUser != null) {
                    //把数据存到本地数据
                    UpenApplication.pointStore.store(null, true, currentUser.getId());
                }
                // 显示效果代码
                IconText icon = (IconText) v;
                ObjectAnimator animator = ObjectAnimator.ofFloat(icon, "alpha", 1.0f, 0.5f, 0.25f, 0.5f, 1.0f);
                animator.setDuration(50);
                animator.start();
                // 简单延迟
                Handler handler = new Handler();
                // A 50 ms delay lets the flicker play before UpenActivity starts and this activity
                // finishes.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        // 操作代码
                        Intent intent = new Intent();
                        intent.setClass(HistoryNoteDataActivity.this, UpenActivity.class);
                        HistoryNoteDataActivity.this.startActivity(intent);
                        HistoryNoteDataActivity.this.finish();
                        // 动画
                        if (Integer.valueOf(android.os.Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR) {
                            // Custom slide animations replace the default transition for this
                            // switch.
                            HistoryNoteDataActivity.this.overridePendingTransition(R.anim.right_in, R.anim.left_out);
                        }
                    }
                }, 50);
            }
        });

        // 拦截上下区块的点击事件
        upRootView.setOnClickListener(new View.OnClickListener() {
            // An empty listener still makes each toolbar clickable, so taps on the bars are
            // consumed there and do not reach the pager.
            @Override
            public void onClick(View v) {
            }
        });
        downRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // 用于绑定当前controller和adapter,将note中的数据一一配对输出.
        notePagerAdapter = new PagerAdapter() {
            @Override
            public int getCount() {
                // A null list, before the first refresh, gives no pages.
                return notes == null ? 0 : notes.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // The page view itself is the key object returned by instantiateItem.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // 记录进入的Note是第几页
                ImageView paperView = new ImageView(HistoryNoteDataActivity.this);
                paperView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                paperView.setBackgroundColor(Color.parseColor("#FFFFFF"));
                // The tag is the boxed position, so findViewWithTag with the same int finds the
                // page while it is attached.
                paperView.setTag(position);
                container.addView(paperView);

                return paperView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removes the view instantiateItem returned for this position.
                container.removeView((View) object);
            }

        };
        upenNoteViewPager.setAdapter(notePagerAdapter);
        // Keeps up to two pages on each side of the current one attached, so their tagged views
        // can be found without recreation.
        upenNoteViewPager.setOffscreenPageLimit(2);
        upenNoteViewPager.setPageTransformer(true, new ZoomOutPageTransformer());

        // 另:设置切换动画时间
        ViewPagerScroller scroller = new ViewPagerScroller(this);
        // The custom scroller sets how long the pager's page animations take, including jumps from
        // setCurrentItem.
        scroller.setScrollDuration(1400); // 这里控制速度
        scroller.initViewPagerScroll(upenNoteViewPager);

        // 绑定监听事件
        upenNoteViewPager.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // 点击屏幕中间区域时切换工具栏的显示
                int screenWidth = getResources().getDisplayMetrics().widthPixels;
                int screenHeight = getResources().getDisplayMetrics().heightPixels;
                // The centre zone is the middle half of the screen in each dimension. On a 1080 x
                // 1920 screen halfWidth is 540 and halfHeight is 960, so taps with x between 270 and
                // 810 and y between 480 and 1440 toggle the bars. The integer division happens
                // before the float conversion.
                float halfWidth = screenWidth / 2;
                float halfHeight = screenHeight / 2;
                float x = event.getX();
                float y = event.getY();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (x > halfWidth / 2 && x < screenWidth - halfWidth / 2
                                && y > halfHeight / 2 && y < screenHeight - halfHeight / 2) {
                            // A tap in the centre zone toggles both toolbars and closes the popup;
                            // taps outside it are left to the pager.
                            dismissToolView();
                        }
                        break;
                    default:
                        break;
                }
                // Returning false leaves the event to the pager, so swipes still work on a tap
                // that toggled the bars.
                return false;
            }
        });

        // 绑定控件事件
        upenNoteViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                MyLog.i(TAG, "-onPageSelected-");
                if (notes != null && notes.size() > 0) {
                    // 设置当前note,及组件的当前状态.
                    currentNote = notes.get(position);
                    // Null when the page view for this position is not attached yet.
                    currentPaper = (ImageView) upenNoteViewPager.findViewWithTag(position);

                    String noteCoverPath = NoteFileStore.getHistoryNoteAbsoluteDirPath(currentNote.getNotebookId(), currentNote.getId());

                    // BitmapFactory returns null when the file cannot be decoded, and
                    // setImageBitmap(null) then clears the page.
                    Bitmap bm = BitmapFactory.decodeFile(noteCoverPath);
                    if (currentPaper != null) {
                        currentPaper.setImageBitmap(bm);
                    }
                    // Updates the labels, downloads the content if needed and records the visit.
                    loadCurrentNote();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                switch (state) {
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        //记录刚想开始页码
                        targetPosition = getCurrentPageIndex();
                        break;

                    default:
                        break;
                }
            }
        });

        // 绑定笔记目录事件
        catelogAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return notes == null ? 0 : notes.size();
            }

            @Override
            public Object getItem(int position) {
                return notes.get(position);
            }

            @Override
            public long getItemId(int position) {
                // The row id is just the position, so it is not stable across deletions.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A new row is inflated for every call; convertView is not reused.
                View view = LayoutInflater.from(HistoryNoteDataActivity.this).inflate(R.layout.catlog_item, parent, false);
                TextView nameTv = view.findViewById(R.id.notebook_name);
                TextView pageNumberTv = view.findViewById(R.id.catelog_pageNumber_tv);
                Note note = notes.get(position);
                String name = note.getMarkerDesc();
                // 如果标签为空，就设置为记事本名称
                if (TextUtils.isEmpty(name)) {
                    // A note without a bookmark text is listed under the notebook name, which
                    // needs currentBook to be set.
                    name = currentBook.getName();
                }
                // 设置页码
                String pageNumber = String.valueOf(note.getPageNumber());
                nameTv.setText(name);
                pageNumberTv.setText(pageNumber);
                return view;
            }
        };
        catelogListView.setAdapter(catelogAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and on every return to the activity, so the list and the visible
        // page reflect the database each time.
        reflashData();
    }

    /**
     * The intent is read only while currentNote is null: the book comes from bookId, its notes are
     * loaded, the first note is chosen, and a non-empty noteId then overrides that choice. Later
     * refreshes keep the current note and only reconcile the list and pager.
     */
    private void reflashData() {
        Intent intent = getIntent();
        currentUser = dbUtil.getCurrentUser();
        if (currentUser != null) {
            ownerId = currentUser.getId();
        }

        if (currentNote == null && intent != null) {
            // 设置当前的书本,notes
            String bookId = intent.getStringExtra("bookId");
            if (null != bookId && !bookId.equals("")) {
                currentBook = dbUtil.getNotebookWithId(bookId);
                String noteId = intent.getStringExtra("noteId");
                if (currentBook != null) {
                    notes = dbUtil.getNotesWithNotebookId(currentBook.getId());
                    if (notes != null && notes.size() > 0) {
                        currentNote = notes.get(0);
                    }
                }
                if (null != noteId && !noteId.equals("")) {
                    // This loads a new object by id, not the list entry, so the entry is replaced
                    // below to share one object.
                    currentNote = dbUtil.getNoteWithId(noteId);
                }
            }
        }

        if (notes == null) {
            // An empty list lets the size checks below run when no book was found.
            notes = new ArrayList<Note>();
        }
        // The catalogue lists notes, so the note read above takes its place there.
        if (getCurrentPageIndex() >= 0) {
            notes.set(getCurrentPageIndex(), currentNote);
        }
        // Either the pager is already on the note or it is moved there. If noteId matches notes[2]
        // while the pager sits on page 0, the indices differ and turnToCurrentNote jumps to 2,
        // whose page-selection event loads it. If both are 0, ViewPager reports no page change, so
        // the note is loaded here directly.
        if (notes.size() > 0) {
            if (currentNote == null) {
                currentNote = notes.get(0);
            }

            int index = getCurrentPageIndex();
            int currentIndex = upenNoteViewPager.getCurrentItem();
            if (index == currentIndex) {
                notePagerAdapter.notifyDataSetChanged();
                loadCurrentNote();
                setCurrentNoteDisplay();
            } else {
                turnToCurrentNote();
            }
        }
    }

    private void turnToCurrentNote() {
        // Moves the pager to currentNote after telling both adapters that the list may have
        // changed.
        MyLog.i(TAG, "-turnToCurrentNote-");
        // The pager adapter must learn the current count before setCurrentItem, or the jump may
        // target a page it does not know.
        notePagerAdapter.notifyDataSetChanged();
        if (catelogAdapter != null) {
            catelogAdapter.notifyDataSetChanged();
        }
        // ** 切换到指定的note **
        int index = getTargetPageIndex(currentNote);
        // A note not in the list falls back to the first page.
        if (index == -1) {
            index = 0;
        }
        MyLog.d(TAG, "pagerView->打开目标页，索引是：" + index);
        upenNoteViewPager.setCurrentItem(index);
    }

    /**
     * 加载当前笔记页
     */
    private void loadCurrentNote() {
        // Labels are updated on the main thread before the worker thread starts.
        setCurrentNoteDisplay();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Network state is checked once, before choosing between download and local load.
                boolean hasNet = NetworkUtil.getNetworkStatus(UpenApplication.getContext());
                // A note and a book are both needed; without either, only the visit date below may
                // be written.
                if (currentNote != null && currentBook != null) {
                    // 其他设备对于的笔记本添加笔记，本地未下载，直接下载
                    final String notebookId = currentNote.getNotebookId();
                    final String noteId = currentNote.getId();
                    final int pageNumber = currentNote.getPageNumber();
                    // Downloads only a note not yet marked as downloaded, and only with a network;
                    // in every other case the local files are loaded as they are.
                    if (!currentNote.isHasDownload() && hasNet) {
                        String realPath = NoteFileStore.getHistoryNoteAbsoluteDirPath(notebookId, noteId);
                        if (!FileUtil.exists(realPath)) {
                            // The note's file location is created before the download when it does
                            // not exist yet.
                            NoteFileStore.createNoteFile(notebookId, noteId);
                        }

                        // 执行下载command
                        String dirPath = NoteFileStore.getHistoryNotebookAbsoluteDirPath(currentNote.getNotebookId());
                        final String fileName = currentNote.getId();
                        // Content URL: the base path, then noteapp/api/notes/, the note id and
                        // /content.
                        final String getContentURL = AppConstants.BASE_UPEN_PATH + "noteapp/api/notes/" + noteId + "/content";
                        //下载笔记内容
                        GetRequest<File> getContentRequest = OkGo.<File>get(getContentURL).tag(this);
                        //异步下载
                        getContentRequest.execute(new FileCallback(dirPath, fileName) {
                            // Set only in onSuccess, so an ended request that did not succeed
                            // reaches load with false and the note is not marked as downloaded.
                            private boolean downloaded;

                            @Override
                            public void onSuccess(Response<File> response) {
                                // The content is here; onFinish passes that on to load.
                                downloaded = true;
                            }

                            @Override
                            public void onStart(Request<File, ? extends Request> request) {

                            }

                            @Override
                            public void onFinish() {
                                super.onFinish();
                                // Runs once the request has ended, whatever the outcome; load
                                // takes over with the result.
                                load(notebookId, noteId, pageNumber, downloaded);
                            }

                            @Override
                            public void downloadProgress(Progress progress) {
                                super.downloadProgress(progress);
                                if (progressDialog != null) {
                                    // The received byte count is truncated to int and set on
                                    // whichever progress dialog is stored, if any.
                                    progressDialog.setProgress((int) progress.currentSize);
                                }
                            }
                        });

                    } else {
                        MyLog.i(TAG, "加载第" + currentNote.getPageNumber() + "页的点");
                        // No download: load runs with false, so the downloaded flag in the
                        // database is not changed.
                        load(notebookId, noteId, pageNumber, false);
                    }
                }

                if (currentNote != null) {
                    // The last-visit date is written for any current note, with or without a book,
                    // and before any download ends.
                    dbUtil.updateNoteLastVisitLeaveDate(currentNote.getId());
                }
            }

            //笔迹数据加载
            private void load(final String notebookId, final String noteId, final int pageNumber, final boolean downloaded) {
                // 另用一个线程进行处理数据文件
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        //当前note文件已经下载到本地，修改为已经下载状态，用于下次直接从本地加载
                        if (downloaded) {
                            DatabaseUtil.executeInTransactionWithNoResult(new DatabaseUtil.WorkerWithNoResult() {
                                @Override
                                public void doTransaction(SQLiteDatabase db) throws Exception {
                                    // The note noteId names: the user may have turned the page meanwhile.
                                    Note note = currentNote != null && noteId.equals(currentNote.getId()) ? currentNote : dbUtil.getNoteWithId(noteId);
                                    // Once marked, later loads of this note skip the download and
                                    // go straight to the local files.
                                    note.setHasDownload(true);
                                    dbUtil.updateNote(note);
                                }
                            });
                        }

                        // UI界面的修改都要放在主线程去做，切换当前显示到目标页
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Uses currentNote as it is when this runs, which can differ from
                                // noteId if the page changed during the download.
                                currentPaper = currentPaperView();
                                if (currentPaper != null) {
                                    String noteCoverPath = NoteFileStore.getHistoryNoteAbsoluteDirPath(currentNote.getNotebookId(), currentNote.getId());
                                    Bitmap coverBitmap = BitmapFactory.decodeFile(noteCoverPath);
                                    currentPaper.setImageBitmap(coverBitmap);
                                }
                                // Also dismisses any progress dialog still open, such as one from
                                // a deletion.
                                hideProgressDialog();
                            }
                        });
                    }
                }).start();
            }
        }).start();
    }

    private void dismissToolView() {
        // The popup is closed in both directions of the toggle.
        if (moreToolView != null) {
            moreToolView.dismiss();
        }
        // While hidden, both bars slide back to translationY 0 and fade from 0.1 to full over 800
        // ms; otherwise they slide out and fade to 0.1.
        if (isHidden) {
            // ** 设置下面控制栏显示 **
            float curTranslationY = downRootView.getTranslationY();
            float boxY = downRootView.getHeight();
            // Starts from the current offset plus the bar height. A 150 px bottom bar hidden at
            // 150 thus animates from 300 down to 0.
            ObjectAnimator translationY = ObjectAnimator.ofFloat(downRootView, "translationY", curTranslationY + boxY, 0f);
            ObjectAnimator alpha = ObjectAnimator.ofFloat(downRootView, "alpha", 0.1F, 1f);
            // 实例化动画集
            AnimatorSet set = new AnimatorSet();
            set.setInterpolator(new DecelerateInterpolator());
            set.setDuration(800);
            // 同时进行动画
            set.play(translationY).with(alpha);
            set.start();

            // ** 设置上书本控制栏显示 **
            float upTranslationY = upRootView.getTranslationY();
            float upY = upRootView.getHeight();
            // The top bar comes back from above: its start is the current offset minus its height,
            // and it ends at 0.
            ObjectAnimator upTranslation = ObjectAnimator.ofFloat(upRootView, "translationY", upTranslationY - upY, 0f);
            ObjectAnimator upAlpha = ObjectAnimator.ofFloat(upRootView, "alpha", 0.1F, 1f);
            // 实例化动画集
            AnimatorSet upSet = new AnimatorSet();
            upSet.setInterpolator(new DecelerateInterpolator());
            upSet.setDuration(800);
            // 同时进行动画
            upSet.play(upTranslation).with(upAlpha);
            upSet.start();

            // The flag flips as soon as the animations start, so a quick second tap reverses them
            // from the offsets they have at that moment.
            isHidden = false;
        } else {
            // ** 设置下面控制栏隐藏 **
            float curTranslationY = downRootView.getTranslationY();
            float boxY = downRootView.getHeight();
            // The bottom bar slides down by its own height, below the screen edge.
            ObjectAnimator translationY = ObjectAnimator.ofFloat(downRootView, "translationY", curTranslationY, boxY);
            // Alpha stops at 0.1, not 0, so the hidden bars stay faintly visible.
            ObjectAnimator alpha = ObjectAnimator.ofFloat(downRootView, "alpha", 1F, 0.1f);
            // 实例化动画集
            AnimatorSet set = new AnimatorSet();
            set.setInterpolator(new DecelerateInterpolator());
            set.setDuration(800);
            // 同时进行动画
            set.play(translationY).with(alpha);
            set.start();

            // ** 设置上书本控制栏隐藏 **
            float upTranslationY = upRootView.getTranslationY();
            float upY = upRootView.getHeight();
            // The top bar slides up by its own height, above the top edge.
            ObjectAnimator upTranslation = ObjectAnimator.ofFloat(upRootView, "translationY", upTranslationY, -upY);
            ObjectAnimator upAlpha = ObjectAnimator.ofFloat(upRootView, "alpha", 1F, 0.1f);
            // 实例化动画集
            AnimatorSet upSet = new AnimatorSet();
            upSet.setInterpolator(new DecelerateInterpolator());
            upSet.setDuration(800);
            // 同时进行动画
            upSet.play(upTranslation).with(upAlpha);
            upSet.start();
            isHidden = true;
        }
    }

    @Override
    public void onBackPressed() {
        // When the side menu reports that it closed, the back press ends there; otherwise default
        // back handling runs, and 50 ms later UpenActivity is started and this activity finished.
        if (mSlideSideMenu == null || !mSlideSideMenu.closeSideMenu()) {
            super.onBackPressed();
            // 简单延迟
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    // 操作代码
                    Intent intent = new Intent();
                    intent.setClass(HistoryNoteDataActivity.this, UpenActivity.class);
                    HistoryNoteDataActivity.this.startActivity(intent);
                    HistoryNoteDataActivity.this.finish();
                    // 动画
                    if (Integer.valueOf(android.os.Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR) {
                        HistoryNoteDataActivity.this.overridePendingTransition(R.anim.right_in, R.anim.left_out);
                    }
                }
            }, 50);
        }
    }

    public Note getCurrentNote() {
        return currentNote;
    }

    public void setCurrentNote(Note currentNote) {
        // Only the field changes; labels, pager and catalogue are not refreshed here.
        this.currentNote = currentNote;
    }

    public Notebook getCurrentBook() {
        return currentBook;
    }

    public void setCurrentBook(Notebook currentBook) {
        // Only the field changes; the title and catalogue keep their old text until redrawn.
        this.currentBook = currentBook;
    }

    public void addPagerView() {
    }

    public ImageView currentPaperView() {
        // Looks up the attached page view tagged with the current index. With an empty adapter the
        // last stored view is returned unchanged; with no attached match the lookup gives null.
        if (upenNoteViewPager != null && notePagerAdapter.getCount() > 0) {
            currentPaper = (ImageView) upenNoteViewPager.findViewWithTag(getCurrentPageIndex());
        }

        MyLog.e("WriteActivity", "当前没有初始化 paperView");
        return currentPaper;
    }

    /**
     * 检查心形图标，状态是否刷新
     */
    public void checkHeartIcon() {
        // 显示改变的标记情况
        if (currentNote != null && currentNote.isFavorite()) {
            collectionBtn.setTextColor(getResources().getColor(R.color.I_1));
            collectionBtn.setText(getResources().getText(R.string.fa_heart));
        } else {
            collectionBtn.setTextColor(getResources().getColor(R.color.dark_gray));
            collectionBtn.setText(getResources().getText(R.string.fa_heart_o));
        }
    }

    /**
     * 设置心形图标，设置页面上和选择框上的名称和页码显示
     */
    public void setCurrentNoteDisplay() {
        // Page number and book name are set only when their objects exist; otherwise the old text
        // stays.
        if (currentNote != null) {
            // 显示当前记事本的页码
            pagerNumberTv.setText("" + currentNote.getPageNumber());
        }

        // 显示当前记事本的名称
        if (currentBook != null) {
            bookNameTv.setText(currentBook.getName());
        }

        // 显示改变的标记情况
        if (currentNote != null && currentNote.isFavorite()) {
            collectionBtn.setTextColor(getResources().getColor(R.color.I_1));
            collectionBtn.setText(getResources().getText(R.string.fa_heart));
        } else {
            collectionBtn.setTextColor(getResources().getColor(R.color.dark_gray));
            collectionBtn.setText(getResources().getText(R.string.fa_heart_o));
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so sendMessage from the delete
     * thread runs handleMessage on the main thread.
     */
    Handler myHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 3:
                    //关闭进度条
                    hideProgressDialog();
                    String toastMessage = (String) msg.obj;
                    Toast toast = Toast.makeText(HistoryNoteDataActivity.this, toastMessage, Toast.LENGTH_SHORT);
                    toast.show();
                    // After a deletion currentNote already names a neighbour, so the refresh skips
                    // the intent and moves the pager to that note's new index.
                    reflashData();
                    // A second notice so the pager drops the page of the removed note.
                    notePagerAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    };

    public void showProgressDialog(String message) {
        // A new dialog is made on every call and replaces the stored one; it can be cancelled with
        // back.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    public void hideProgressDialog() {
        // Does nothing when no dialog has been shown; otherwise it dismisses the stored one.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

}
