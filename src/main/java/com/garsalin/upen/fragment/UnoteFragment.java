/*
 * Shows the signed-in user's notebooks in a cover-flow carousel with page dots and a header for
 * the selected book, with a horizontal strip of recent notes below. onCreateView binds the views,
 * wires the click, selection and pull-to-refresh listeners, calls reflashBookView once to load
 * data, builds one dot per loaded book and registers two broadcast receivers. onResume reloads the
 * data again and may start a first background sync. reflashBookView is the one path from the
 * database to the screen: it fills myBooks, currentBook, notes and the name map that the listeners
 * later read by position. Syncs run on worker threads, and UI updates after them are posted back
 * to the main thread.
 */
package com.garsalin.upen.fragment;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garsalin.upen.AppConstants;
import com.garsalin.upen.R;
import com.garsalin.upen.activity.HistoryNoteDataActivity;
import com.garsalin.upen.activity.LoginActivity;
import com.garsalin.upen.activity.MoreNoteActivity;
import com.garsalin.upen.activity.WriteActivity;
import com.garsalin.upen.adapter.BookAdapter;
import com.garsalin.upen.adapter.NoteAdapter;
import com.garsalin.upen.application.UpenApplication;
import com.garsalin.upen.model.db.Note;
import com.garsalin.upen.model.db.Notebook;
import com.garsalin.upen.model.db.NotebookType;
import com.garsalin.upen.model.db.User;
import com.garsalin.upen.utils.ColorUtil;
import com.garsalin.upen.utils.DatabaseUtil;
import com.garsalin.upen.utils.DateUtil;
import com.garsalin.upen.utils.MyLog;
import com.garsalin.upen.utils.SyncUtil;
import com.garsalin.upen.view.CircleFresh.CircleRefreshLayout;
import com.garsalin.upen.view.CircleImageView;
import com.garsalin.upen.view.IconText;
import com.garsalin.upen.view.RecyclerCoverFlow.CoverFlowLayoutManger;
import com.garsalin.upen.view.RecyclerCoverFlow.RecyclerCoverFlow;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.wasabeef.recyclerview.animators.SlideInUpAnimator;

public class UnoteFragment extends Fragment {
    private static final String TAG = UnoteFragment.class.getSimpleName();

    /**
     * Open count at which onResume starts the automatic sync; only the resume that brings the
     * stored count to exactly this value triggers it.
     */
    private static final int ONE_OPEN = 1;

    /**
     * Fetched from the application when the fragment instance is built, so it is ready before
     * onCreateView runs; the listeners and reloads share this instance.
     */
    private DatabaseUtil dbUtil = UpenApplication.getDatabaseUtil();
    private CircleRefreshLayout crlayout;
    private RecyclerView myNotePageView;
    private LinearLayoutManager linearLayoutManager;
    private NoteAdapter noteAdapter;
    private RecyclerCoverFlow recyclerCoverFlow;
    private BookAdapter bookAdapter;
    private GridView gridView;
    private TextView bookNameTxt, moreBtn, bookCreateDateTxt, typeTv;
    private IconText bookCreateDateTagIt;
    private IconText bookTypePointIt;
    private LinearLayout bookNameLayout;
    private TextView noteHintTitle, noteHintDesc;
    private LinearLayout noBookHintView;
    private LinearLayout dotContainer;
    private ImageView noPageHintImg;

    /**
     * Maps a notebook id to its name. reflashBookView adds an entry for each listed book and never
     * removes any, and the recent notes read it to fill in their book name.
     */
    private HashMap<String, String> bookNameKM;
    /**
     * Maps a notebook type id, in string form, to its type. It is filled once in onCreateView and
     * read to label the selected book's type.
     */
    private HashMap<String, NotebookType> bookTypeKM;
    private User user;
    /**
     * Books shown in the carousel, in carousel order. It is created in onCreateView and refilled
     * in place by reflashBookView, handed to the book adapter, and indexed by carousel positions
     * in the listeners.
     */
    private List<Notebook> myBooks;
    /**
     * Recent notes, replaced on each reload; the note click listener looks up adapter positions in
     * this list.
     */
    private List<Note> notes;
    private List<NotebookType> notebookTypes;
    /**
     * Book whose details fill the header. It is set to the first book on reload and to the
     * selected book on scroll, and the rename dialog reads and writes it.
     */
    private Notebook currentBook;
    private int showNumber = 0;
    // Whether the last pull-to-refresh sync finished, for the toast that ends the refresh.
    private boolean syncSucceeded;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reread on each resume, so a login or logout made elsewhere shows up in the reload below
        // and in later refreshes.
        user = dbUtil.getCurrentUser();

        int openNumber = UpenApplication.getOpenNumber(); // 读取已打开的次数
        // The counter only moves while a user is logged in. Example: a stored count of 0 becomes
        // 1, equals ONE_OPEN and starts the sync; the next resume makes it 2 and skips the sync.
        if (user != null) { // 如果有用已经登录，则自动同步一次。
            openNumber += 1;
            UpenApplication.setOpenNumber(openNumber);
            if (openNumber == ONE_OPEN) {
                // The sync does network and database work, so it runs off the main thread; this
                // thread does not touch the views itself.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (user != null) {
                                beginSyncServiceData(user);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }
        // Runs on every resume, including the first one right after onCreateView, so changes made
        // in activities started from here are shown on return.
        reflashBookView();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DatabaseUtil databaseUtil = UpenApplication.getDatabaseUtil();
        // The user is read here as well as in onResume because reflashBookView, called further
        // down, needs it before onResume runs.
        this.user = databaseUtil.getCurrentUser();

        // Must exist before reflashBookView fills it and before the dot loop reads its size.
        myBooks = new ArrayList<>();

        bookNameKM = new HashMap<>();
        bookTypeKM = new HashMap<>();
        // The type map is built only here, so a type added later gets no label until the view is
        // created again.
        notebookTypes = dbUtil.getAllNotebookTypes();
        for (NotebookType bookType : notebookTypes) {
            if (bookTypeKM == null) {
                bookTypeKM = new HashMap<>();
            }
            bookTypeKM.put(bookType.getId() + "", bookType);
        }

        View view = inflater.inflate(R.layout.body_content, container, false);
        dotContainer = view.findViewById(R.id.id_container_linear);
        crlayout = view.findViewById(R.id.refresh_layout);
        myNotePageView = view.findViewById(R.id.myNotePageView);

        bookNameTxt = view.findViewById(R.id.bookNameTxt);
        bookCreateDateTxt = view.findViewById(R.id.createDateTxt);
        bookNameLayout = view.findViewById(R.id.llayout_book_name);
        bookCreateDateTagIt = view.findViewById(R.id.book_create_date_it);
        bookTypePointIt = view.findViewById(R.id.type_point_it);
        typeTv = view.findViewById(R.id.book_type);
        noPageHintImg = view.findViewById(R.id.noPageHintImg);
        noteHintTitle = view.findViewById(R.id.note_hint_title);
        noteHintDesc = view.findViewById(R.id.note_hint_desc);
        moreBtn = view.findViewById(R.id.more_btn);
        noBookHintView = view.findViewById(R.id.no_book_view);

        // Plays a 500 ms fade and stretch on the button, then opens the full note list after the
        // same 500 ms, so the animation finishes first.
        moreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView tv = (TextView) view;
                ObjectAnimator animator = ObjectAnimator.ofFloat(tv, "alpha", 1f, 0.5f, 0.25f, 0.5f, 1f);
                animator.setDuration(500);
                animator.start();
                ObjectAnimator.ofFloat(tv, "scaleX", 1f, 1.3f, 1f).setDuration(500).start();
                ObjectAnimator.ofFloat(tv, "scaleY", 1f, 1.1f, 1f).setDuration(500).start();
                // Created during the click, which runs on the main thread, so the runnable is
                // posted to the main looper.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), MoreNoteActivity.class);
                        startActivity(intent);
                    }
                }, 500);
            }
        });

        // Tapping the book name plays the same pulse, then opens a dialog to rename currentBook;
        // currentBook must be set, because its name prefills the field.
        bookNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 1f, 0.5f, 0.25f, 0.5f, 1f);
                animator.setDuration(500);
                animator.start();
                ObjectAnimator.ofFloat(view, "scaleX", 1f, 1.3f, 1f).setDuration(500).start();
                ObjectAnimator.ofFloat(view, "scaleY", 1f, 1.1f, 1f).setDuration(500).start();

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                View bodyView = LayoutInflater.from(getActivity()).inflate(R.layout.update_notebook_name_alert, null);
                final EditText bookNameEdit = bodyView.findViewById(R.id.collection_name_edit);
                bookNameEdit.setText(currentBook.getName());
                builder.setView(bodyView);
                // The negative slot carries the submit label and does the save; the positive slot
                // carries the cancel label and does nothing.
                builder.setNegativeButton(getActivity().getResources().getString(R.string.submit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        final Notebook book = currentBook;
                        String bookName = bookNameEdit.getText().toString();
                        // An empty name is refused with a toast, and nothing is saved.
                        if (bookName == null || bookName.equals("")) {
                            Toast.makeText(
                                    getActivity(),
                                    getResources().getString(R.string.collection_name_need_is_not_null),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            // The dirty flag and the new name are written together by
                            // updateNotebook. The reload then rebuilds the carousel and note
                            // labels from the database and resets the header to the first listed
                            // book.
                            book.setIsDirty(1);
                            book.setName(bookName);
                            dbUtil.updateNotebook(book);
                            reflashBookView();
                        }
                    }
                });

                builder.setPositiveButton(getActivity().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });

                builder.show();
            }
        });

        linearLayoutManager = new LinearLayoutManager(getActivity());
        // Recent notes scroll sideways.
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        myNotePageView.setLayoutManager(linearLayoutManager);

        noteAdapter = new NoteAdapter(getActivity());
        noteAdapter.setOnItemClickListener(new NoteAdapter.OnItemClickListener() {
            @Override
            public void OnItemCloseClick(View v, int position, Bundle bundle) {
            }

            @Override
            public void OnItemLongClick(View v, int position) {

            }

            @Override
            public void OnItemClick(View v, int position, Bundle bundle) {
                // Positions are resolved against notes, so this list must hold the notes in the
                // order the adapter shows them.
                final Note note = notes.get(position);

                // The visit time is written inside a database transaction before the next screen
                // opens.
                note.setLastVisitLeaveDate(DateUtil.getCurrentDate());
                DatabaseUtil.executeInTransactionWithNoResult(new DatabaseUtil.WorkerWithNoResult() {
                    @Override
                    public void doTransaction(SQLiteDatabase db) throws Exception {
                        dbUtil.updateNote(note);
                    }
                });

                Intent intent = new Intent();
                // Old notes open in the history viewer and others in the editor; both receive the
                // notebook id and note id as extras.
                if (note.getIsOld()) {
                    intent.setClass(getActivity(), HistoryNoteDataActivity.class);
                } else {
                    intent.setClass(getActivity(), WriteActivity.class);
                }
                intent.putExtra("bookId", note.getNotebookId());
                intent.putExtra("noteId", note.getId());
                startActivity(intent);
            }
        });

        myNotePageView.setAdapter(noteAdapter);

        myNotePageView.setItemAnimator(new SlideInUpAnimator(new OvershootInterpolator(1f)));

        recyclerCoverFlow = view.findViewById(R.id.myBookView);
        bookAdapter = new BookAdapter(getActivity());
        bookAdapter.setOnItemClickListener(new BookAdapter.OnItemClickListener() {
            @Override
            public void OnItemLongClick(View v, int position) {
            }

            @Override
            public void OnItemClick(View v, int position, Bundle bundle) {
                Notebook notebook = myBooks.get(position);
                Intent intent = new Intent();
                // Books follow the same choice, but only the notebook id is passed.
                if (notebook.getIsOld()) {
                    intent.setClass(getActivity(), HistoryNoteDataActivity.class);
                } else {
                    intent.setClass(getActivity(), WriteActivity.class);
                }
                intent.putExtra("bookId", notebook.getId());
                startActivity(intent);

            }
        });
        recyclerCoverFlow.setAdapter(bookAdapter);
        // Loaded here, after both adapters are set, because reflashBookView writes to them and to
        // the header views. It also fills myBooks, which the dot loop below counts.
        reflashBookView();

        recyclerCoverFlow.setOnItemSelectedListener(new CoverFlowLayoutManger.OnSelected() {
            @Override
            public void onItemSelected(int position) {

                // An empty list leaves nothing to select; otherwise the position indexes myBooks,
                // the same list the carousel shows.
                if (myBooks != null && myBooks.size() > 0) {
                    currentBook = myBooks.get(position);
                    if (currentBook != null) {
                        bookNameTxt.setVisibility(View.VISIBLE);
                        bookCreateDateTxt.setVisibility(View.VISIBLE);
                        bookCreateDateTagIt.setVisibility(View.VISIBLE);
                        bookTypePointIt.setVisibility(View.VISIBLE);
                        typeTv.setVisibility(View.VISIBLE);

                        int notebookTypeId = (int) currentBook.getNotebookTypeId();
                        // The colour code is the type id modulo 7, as in reflashBookView: id 9
                        // gives 9 % 7 = 2 and the code "2". In Java a negative id would give a
                        // negative remainder.
                        notebookTypeId = notebookTypeId % 7;
                        bookTypePointIt.setTextColor(ColorUtil.getColorByCode(notebookTypeId + ""));

                        // The lookup key is the id in string form, matching how bookTypeKM was
                        // filled; a missing type leaves the previous label in place.
                        NotebookType notebookType = bookTypeKM.get(currentBook.getNotebookTypeId() + "");
                        if (notebookType != null) {
                            typeTv.setText(notebookType.getName());
                        }

                        // Old books replace the type label with a fixed string, whatever their
                        // type.
                        if (currentBook.getIsOld()) {
                            typeTv.setText(getActivity().getResources().getString(R.string.dbk_book));
                        }

                        // The name is wrapped in 《 》 book-title marks.
                        bookNameTxt.setText("《" + currentBook.getName() + "》");

                        Date createdDate = currentBook.getCreatedDate();
                        String contentDate = DateUtil.getContentByDate(createdDate);
                        bookCreateDateTxt.setText(contentDate);
                    } else {
                        bookNameTxt.setVisibility(View.INVISIBLE);
                        bookCreateDateTxt.setVisibility(View.INVISIBLE);
                        bookCreateDateTagIt.setVisibility(View.INVISIBLE);
                        bookTypePointIt.setVisibility(View.INVISIBLE);
                        typeTv.setVisibility(View.INVISIBLE);
                    }

                    // dotContainer holds one dot per book in the same order, so child i belongs to book i.
                    // getChildAt returns null past the last child, hence the null checks.
                    ImageView imageView = (ImageView) dotContainer.getChildAt(position);
                    if (imageView != null) {
                        imageView.setImageResource(R.drawable.select_icon);
                    }

                    // Every other dot is reset, so exactly one dot is highlighted when the dot
                    // count matches the book count.
                    for (int i=0;i<myBooks.size();i++) {
                        if (i != position) {
                            ImageView image = (ImageView) dotContainer.getChildAt(i);
                            if (image != null) {
                                image.setImageResource(R.drawable.un_select_icon);
                            }
                        }
                    }
                }
            }
        });

        // On pull-to-refresh, a worker thread syncs if a user is logged in, holds the spinner a
        // moment, then ends the refresh; completeRefresh reports the outcome on the main thread.
        crlayout.setOnRefreshListener(new CircleRefreshLayout.OnCircleRefreshListener() {
            @Override
            public void refreshing() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (user != null) {
                                // Stored in the field because completeRefresh, which shows the
                                // toast, runs later on another thread.
                                syncSucceeded = beginSyncServiceData(user);
                                // The pauses keep the spinner visible: 1 second after a sync, 2
                                // seconds when there is nothing to sync.
                                Thread.sleep(1000);
                            } else {
                                Thread.sleep(2000);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        crlayout.finishRefreshing();
                    }
                }).start();

            }

            @Override
            public void completeRefresh() {
                // Posted to the main looper because views, toasts and dialogs must be touched from
                // the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // When logged in, the view reloads and a toast reports success or failure.
                        // Otherwise a dialog offers to open the login screen or stay.
                        if (user != null) {
                            reflashBookView();
                            Toast.makeText(getActivity(), UpenApplication.getContext().getResources()
                                    .getString(syncSucceeded ? R.string.sync_succ : R.string.sync_fail), Toast.LENGTH_SHORT).show();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            View bodyView = LayoutInflater.from(UpenApplication.getContext()).inflate(R.layout.has_history_dialog, null);

                            builder.setView(bodyView);
                            CircleImageView view = bodyView.findViewById(R.id.user_icon_iv);
                            TextView titleTV = bodyView.findViewById(R.id.title_name_dialog);
                            titleTV.setText(getActivity().getResources().getString(R.string.login_tip));

                            TextView titleDialog = bodyView.findViewById(R.id.title_name_dialog_detail);
                            titleDialog.setText(UpenApplication.getContext().getResources().getString(R.string.dont_login));

                            // The negative button opens the login screen; the positive one only
                            // closes the dialog.
                            builder.setNegativeButton(UpenApplication.getContext().getResources().getString(R.string.just_to_other), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Intent intent = new Intent();
                                    intent.setClass(getActivity(), LoginActivity.class);
                                    startActivity(intent);
                                }
                            });

                            builder.setPositiveButton(UpenApplication.getContext().getResources().getString(R.string.look_again), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            });

                            builder.show();

                        }
                    }
                });

            }
        });

        // Adds one dot per book loaded by the reflashBookView call above. The first dot is
        // highlighted and each later one sits 10 px right of the previous. Dots are built only
        // here, so their count matches the books present when the view was created.
        for (int i = 0; i < myBooks.size(); i++) {
            ImageView iconView = new ImageView(getActivity());
            iconView.setImageResource(R.drawable.un_select_icon);
            iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            if (i == 0) {
                iconView.setImageResource(R.drawable.select_icon);
            }
            if (i != 0) {
                params.leftMargin = 10;
            }
            iconView.setLayoutParams(params);
            dotContainer.addView(iconView);

        }


        // Both receivers are registered on the host activity here and unregistered in onDestroy;
        // each reloads the view through runOnUiThread.
        final IntentFilter filter = new IntentFilter();
        filter.addAction(AppConstants.BROAD_CASE_SYNC_SUCCESS);
        final IntentFilter storeSuccFilter = new IntentFilter();
        storeSuccFilter.addAction(AppConstants.STORE_NOTE_COVER_IMAGE);
        getActivity().registerReceiver(syncSuccessBroadcastReceiver, filter);
        getActivity().registerReceiver(storeNoteCoverImageBroadcastReceiver, storeSuccFilter);

        return view;
    }

    /**
     * Reloads everything from the database. Books come from the current user and are kept only if
     * they hold at least one note; with no user, both lists end up empty and the empty hints show.
     * The first kept book becomes currentBook and fills the header, the book adapter gets myBooks,
     * and the recent notes get their book names before going to the note adapter. It must run on
     * the main thread after onCreateView has bound the views and adapters.
     */
    private void reflashBookView() {
        DatabaseUtil databaseUtil = UpenApplication.getDatabaseUtil();
        List<Notebook> targetBooks = new ArrayList<Notebook>();
        if (user != null) {
            List<Notebook> notebooks = databaseUtil.getAllNotebooksWithOwnerId(user.getId());
            for (int i = 0; i < notebooks.size(); i++) {
                Notebook notebook = notebooks.get(i);
                List<Note> notesList = databaseUtil.getNotesWithNotebookId(notebook.getId());
                // A book with no notes is left out of the carousel. Example: three books holding
                // 2, 0 and 5 notes give a carousel of two books.
                if (notesList.size() > 0 && notesList != null) {
                    targetBooks.add(notebook);
                }
            }

        }

        // Cleared and refilled in place rather than replaced, so everything holding this list
        // object sees the new content.
        myBooks.clear();
        myBooks.addAll(targetBooks);
        if (targetBooks != null && targetBooks.size() > 0) {
            bookNameTxt.setVisibility(View.VISIBLE);
            bookCreateDateTxt.setVisibility(View.VISIBLE);
            bookCreateDateTagIt.setVisibility(View.VISIBLE);
            bookTypePointIt.setVisibility(View.VISIBLE);
            typeTv.setVisibility(View.VISIBLE);

            currentBook = targetBooks.get(0);
            if (currentBook != null) {
                int notebookTypeId = (int) currentBook.getNotebookTypeId();
                notebookTypeId = notebookTypeId % 7;
                bookTypePointIt.setTextColor(ColorUtil.getColorByCode(notebookTypeId + ""));

                NotebookType notebookType = bookTypeKM.get(currentBook.getNotebookTypeId() + "");
                if (notebookType != null) {
                    typeTv.setText(notebookType.getName());
                }

                if (currentBook.getIsOld()) {
                    typeTv.setText(getActivity().getResources().getString(R.string.dbk_book));
                }

                bookNameTxt.setText("《" + currentBook.getName() + "》");

                Date createdDate = currentBook.getCreatedDate();
                String contentDate = DateUtil.getContentByDate(createdDate);
                bookCreateDateTxt.setText(contentDate);
            }
        } else {
            // With no books the header fields are hidden, but currentBook keeps its previous
            // value.
            bookNameTxt.setVisibility(View.INVISIBLE);
            bookCreateDateTxt.setVisibility(View.INVISIBLE);
            bookCreateDateTagIt.setVisibility(View.INVISIBLE);
            bookTypePointIt.setVisibility(View.INVISIBLE);
            typeTv.setVisibility(View.INVISIBLE);
        }

        // The carousel and dots show only when there are books; otherwise the no-books hint takes
        // their place.
        if (targetBooks != null && targetBooks.size() > 0) {
            recyclerCoverFlow.setVisibility(View.VISIBLE);
            noBookHintView.setVisibility(View.INVISIBLE);
            dotContainer.setVisibility(View.VISIBLE);
        } else {
            noBookHintView.setVisibility(View.VISIBLE);
            recyclerCoverFlow.setVisibility(View.INVISIBLE);
            noBookHintView.setVisibility(View.VISIBLE);
            dotContainer.setVisibility(View.INVISIBLE);
        }

        // Names are added here so the recent notes below can read them.
        if (targetBooks != null && targetBooks.size() > 0) {
            for (Notebook book : targetBooks) {
                bookNameKM.put(book.getId(), book.getName());
            }
        }

        bookAdapter.setNotebooks(myBooks);
        bookAdapter.notifyDataSetChanged();

        notes = new ArrayList<Note>();
        if (user != null) {
            List<Note> notesInDB = databaseUtil.getRecentNotesWithOwnerId(user.getId());
            for (Note noteObj : notesInDB) {
                // A recent note whose book is not in bookNameKM gets a null book name.
                String bookName = bookNameKM.get(noteObj.getNotebookId());
                noteObj.setBookName(bookName);
            }
            notes.addAll(notesInDB);
        }

        noteAdapter.addList(notes);
        noteAdapter.notifyDataSetChanged();

        // The empty-notes hints show only when there are no recent notes, which includes the
        // logged-out case.
        if (notes.size() > 0) {
            noPageHintImg.setVisibility(View.INVISIBLE);
            noteHintTitle.setVisibility(View.INVISIBLE);
            noteHintDesc.setVisibility(View.INVISIBLE);
        } else {
            noPageHintImg.setVisibility(View.VISIBLE);
            noteHintTitle.setVisibility(View.VISIBLE);
            noteHintDesc.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Reloads the view when a note cover image has been stored. It uses getActivity(), so it
     * relies on the fragment still being attached while registered.
     */
    private BroadcastReceiver storeNoteCoverImageBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reflashBookView();
                }
            });
        }
    };

    /**
     * Reloads the view when the sync-success broadcast arrives, so synced data shows without a
     * manual refresh.
     */
    private BroadcastReceiver syncSuccessBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyLog.i(TAG, "自动同步成功，更新主页数据");
                    reflashBookView();
                }
            });
        }
    };

    private Typeface getMyTypeFace() {
        return Typeface.createFromAsset(getActivity().getAssets(), "fontawesome-webfont.ttf");
    }

    /**
     * Runs the sync on the caller's thread. Both callers invoke it from a worker thread. Any
     * exception is printed and swallowed; the result tells whether the sync finished.
     */
    private boolean beginSyncServiceData(User user) {

        // 如果用户已经登陆，才启用同步任务
        if (user != null) {
            // Any exception from getting or running SyncUtil makes the result false; with a null
            // user nothing runs and the result is still true.
            SyncUtil syncUtil;
            try {
                syncUtil = UpenApplication.getSyncUtil();
                syncUtil.syncUpenData();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreateView, on the same host activity that registered
        // both receivers.
        getActivity().unregisterReceiver(syncSuccessBroadcastReceiver);
        getActivity().unregisterReceiver(storeNoteCoverImageBroadcastReceiver);
    }


    @Override
    public void onStop() {
        super.onStop();
    }
}
