/*
 * Drives the notes home inside UpenActivity through its views: the notebook list with a header for
 * the notebook in front, the recent notes list, renaming a notebook, and pull to refresh. renameTo
 * and pullToRefresh act on the views with a click and synthetic touch events. The tests check what
 * is stored, which activity starts, and what the server then holds, seen through OtherDevice.
 */
package com.garsalin.upen.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.support.v7.widget.RecyclerView;

import com.garsalin.upen.R;
import com.garsalin.upen.AppConstants;
import com.garsalin.upen.AppTest;
import com.garsalin.upen.activity.HistoryNoteDataActivity;
import com.garsalin.upen.activity.LoginActivity;
import com.garsalin.upen.activity.UpenActivity;
import com.garsalin.upen.activity.WriteActivity;
import com.garsalin.upen.application.UpenApplication;
import com.garsalin.upen.model.db.Note;
import com.garsalin.upen.model.db.Notebook;
import com.garsalin.upen.model.json.RegisterInfor;
import com.garsalin.upen.utils.NetworkUtil;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;

/** The notes home (UnoteFragment): notebooks, recent notes, renaming, pull to refresh. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class NotesHomeTest extends AppTest {

    /** Taps the notebook's name and submits the name given. */
    private static void renameTo(UpenActivity home, String name) {
        // The click acts on the name row of the notebook currently shown in front of the list.
        home.findViewById(R.id.llayout_book_name).performClick();
        submitName(name);
    }

    /** Drags the notes home down and lets go. */
    private static void pullToRefresh(UpenActivity home) {
        View layout = home.findViewById(R.id.refresh_layout);
        // The finger goes down at y 50, moves to 150 and then 450, and lifts at 450: a 400-pixel
        // downward drag released without further movement.
        float[] ys = {50, 150, 450, 450};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            // Every event shares down time 0, while event times step 50 ms apart (0, 50, 100,
            // 150), all at x 240.
            layout.dispatchTouchEvent(MotionEvent.obtain(0, i * 50, actions[i], 240, ys[i], 0));
        }
    }

    @Test
    public void homeShowsTheNotebooksAndRecentNotesAndOpensThem() throws Exception {
        logIn("home");
        Note note = addNote("Physics", false);
        // The old-version note gets a last visit 1 s in the future, so it sorts first among the
        // recent notes.
        Note oldNote = addNote("Old", true);
        oldNote.setLastVisitLeaveDate(new Date(System.currentTimeMillis() + 1000));
        UpenApplication.getDatabaseUtil().updateNote(oldNote);
        // A notebook with no notes; the notebook list counting two of the three notebooks shows
        // such notebooks are left out.
        UpenApplication.getDatabaseUtil().insertNotebook(notebook("Empty", false));
        UpenActivity home = home(1);

        RecyclerView books = home.findViewById(R.id.myBookView);
        RecyclerView notes = home.findViewById(R.id.myNotePageView);
        assertEquals(2, books.getAdapter().getItemCount());
        assertEquals(2, notes.getAdapter().getItemCount());
        assertEquals("《Physics》", text(home, R.id.bookNameTxt));
        assertEquals("Notebook", text(home, R.id.book_type));

        // The first card is Physics, so the started WriteActivity must carry its notebook id.
        books.getChildAt(0).performClick();
        Intent open = nextStarted(home, WriteActivity.class);
        assertEquals(note.getNotebookId(), open.getStringExtra("bookId"));

        books.smoothScrollToPosition(1);
        // Two seconds of idling let the smooth scroll settle before the header is read for the
        // notebook now in front.
        idle(2000);
        assertEquals("《Old》", text(home, R.id.bookNameTxt));
        // An old-version notebook shows the dbk_book string as its type instead of a server type
        // name.
        assertEquals(home.getString(R.string.dbk_book), text(home, R.id.book_type));

        // The recent notes: the last visited first
        notes.getChildAt(0).performClick();
        // An old-version note opens in HistoryNoteDataActivity, not in WriteActivity.
        open = nextStarted(home, HistoryNoteDataActivity.class);
        assertEquals(oldNote.getNotebookId(), open.getStringExtra("bookId"));
        assertEquals(oldNote.getId(), open.getStringExtra("noteId"));
        screen(home, "home-notebooks");
    }

    @Test
    public void renamedNotebookIsStoredAndReachesTheServerAtTheNextSync() throws Exception {
        RegisterInfor account = logIn("rename");
        Note note = addNote("Draft", false);
        UpenActivity home = home(1);

        // An empty name is refused with a toast and leaves the stored name unchanged.
        renameTo(home, "");
        assertEquals(home.getString(R.string.collection_name_need_is_not_null), ShadowToast.getTextOfLatestToast());
        assertEquals("Draft", UpenApplication.getDatabaseUtil().getNotebookWithId(note.getNotebookId()).getName());

        renameTo(home, "Lectures");
        Notebook book = UpenApplication.getDatabaseUtil().getNotebookWithId(note.getNotebookId());
        assertEquals("Lectures", book.getName());
        // The rename marks the notebook dirty, which makes the next sync push it; the refresh runs
        // that sync.
        assertEquals(1, book.getIsDirty());
        assertEquals("《Lectures》", text(home, R.id.bookNameTxt));

        pullToRefresh(home);
        waitFor(() -> home.getString(R.string.sync_succ).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Lectures", new OtherDevice(account).pull().getNotebooks().get(0).getName());
    }

    @Test
    public void pullToRefreshAsksToLogInOrSyncsAndReloads() throws Exception {
        // Nobody logged in (the app's database outlives each test)
        UpenApplication.getDatabaseUtil().updateAllUserLogout();
        UpenActivity home = home(1);
        pullToRefresh(home);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(home.getString(R.string.login_tip), dialogText(R.id.title_name_dialog));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        nextStarted(home, LoginActivity.class);

        RegisterInfor account = logIn("refresh");
        addNote("Mine", false);
        new OtherDevice(account).addNote("From the tablet");
        UpenActivity newHome = home(1);
        pullToRefresh(newHome);
        waitFor(() -> newHome.getString(R.string.sync_succ).equals(ShadowToast.getTextOfLatestToast()));
        // The local notebook and the one the tablet made on the server make two once the refresh
        // has synced and reloaded.
        assertEquals(2, ((RecyclerView) newHome.findViewById(R.id.myBookView)).getAdapter().getItemCount());
        screen(newHome, "home-refreshed");
    }

    @Test
    public void refreshWithTheServerOutOfReachSaysTheSyncFailed() throws Exception {
        logIn("offline");
        UpenActivity home = home(1);
        // The base URL points at an address the requests cannot reach. The finally restores
        // BASE_UPEN_PATH even if the wait times out, so later tests use the real server.
        ReflectionHelpers.setStaticField(NetworkUtil.class, "baseUrl", "http://127.0.0.1:1/");
        try {
            pullToRefresh(home);
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        } finally {
            ReflectionHelpers.setStaticField(NetworkUtil.class, "baseUrl", AppConstants.BASE_UPEN_PATH);
        }
        assertEquals(home.getString(R.string.sync_fail), ShadowToast.getTextOfLatestToast());
    }
}
