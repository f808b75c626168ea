/*
 * Exercises the home screen's three pages and the screens they open against the app's real
 * database. Helpers store a logged-in user, notebooks and notes directly through DatabaseUtil.
 * Each test then opens a page, reads what its lists and grids show by child index, clicks, and
 * asserts the intent that follows or the stored state. The w480dp-h800dp qualifier fixes the
 * screen the layouts are measured on.
 */
package com.garsalin.upen;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.example.administrator.SmartPen.wxapi.WXEntryActivity;
import com.garsalin.upen.activity.AboutMeActivity;
import com.garsalin.upen.activity.HistoryNoteDataActivity;
import com.garsalin.upen.activity.MoreNoteActivity;
import com.garsalin.upen.activity.NoteSearchActivity;
import com.garsalin.upen.activity.OperationManualActivity;
import com.garsalin.upen.activity.PigeonholeActivity;
import com.garsalin.upen.activity.ShoppingMallActivity;
import com.garsalin.upen.activity.UpenActivity;
import com.garsalin.upen.activity.WriteActivity;
import com.garsalin.upen.application.UpenApplication;
import com.garsalin.upen.model.db.Note;
import com.garsalin.upen.model.db.Notebook;
import com.garsalin.upen.model.db.User;
import com.garsalin.upen.utils.DatabaseUtil;
import com.garsalin.upen.utils.JsonUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen's other pages and the screens the user page and the notes home lead to. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class ScreensTest extends AppTest {

    private DatabaseUtil db;

    @Before
    public void database() {
        db = UpenApplication.getDatabaseUtil();
    }

    /** A logged-in user, stored as a login stores one. */
    private void login(int id) {
        // Parses the user from JSON as a server reply arrives; every user is logged out first, so
        // the one given status 1 here is the only logged-in user.
        User user = JsonUtil.parseJson("{\"id\":" + id + ",\"nickName\":\"U" + id + "\",\"identityType\":\"qq\"}", User.class);
        db.updateAllUserLogout();
        user.setStatus(1);
        db.insertUser(user);
        // Each test logs in with its own id, so rows that earlier tests left in the shared
        // database belong to other users.
        UpenApplication.setCurrentUserId(id);
    }

    /**
     * status and type are stored as given; the pigeonhole test shows that status 1 is a book in
     * use and 3 an archived one.
     */
    private Notebook book(int owner, String id, String name, int status, long type) {
        Notebook book = new Notebook();
        book.setId(id);
        book.setOwnerId(owner);
        book.setName(name);
        book.setStatus(status);
        book.setNotebookTypeId(type);
        book.setCreatedDate(new Date());
        db.insertNotebook(book);
        return book;
    }

    private Note note(int owner, Notebook book, int page, String favourite, long when, boolean old) {
        Note note = new Note();
        // Note ids are the book id and page joined by a dash, e.g. b1001-1, which the tests expect
        // back in the noteId extra.
        note.setId(book.getId() + "-" + page);
        note.setNotebookId(book.getId());
        note.setOwnerId(owner);
        note.setPageNumber(page);
        note.setIsOld(old);
        // A null favourite name keeps the note out of favourites; when sets both the favourite
        // time and the last-visit time, which the shelves order by.
        note.setFavorite(favourite != null);
        note.setFavoriteDesc(favourite);
        note.setFavoriteDate(new Date(when));
        note.setLastVisitLeaveDate(new Date(when));
        note.setCreatedDate(new Date());
        db.insertNote(note);
        return note;
    }

    /** Checks that the activity keeps the screen on while it is in front. */
    private static <T extends Activity> T keptOn(T activity) {
        // Checks the flag bit by mask, since other window flags may be set too.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        return activity;
    }

    private static UpenActivity homePage(int page) throws Exception {
        // Every home page opened this way is also saved as a screenshot named by its page number.
        UpenActivity home = keptOn(home(page));
        screen(home, "home-" + page);
        return home;
    }

    @Test
    public void favouritesShowNewestFirstAndOpen() throws Exception {
        login(1001);
        // With no notes stored for this user yet, the empty-favourites view shows.
        assertEquals(View.VISIBLE, homePage(0).findViewById(R.id.no_collection_view).getVisibility());
        Notebook book = book(1001, "b1001", "Diary", 1, 1);
        note(1001, book, 1, "first", 1000, false);
        note(1001, book, 2, null, 3000, false);
        // Page 2 has no favourite name, so two favourites remain; page 3 was favourited at 2000
        // and page 1 at 1000, so page 3 comes first.
        Note old = note(1001, book, 3, "second", 2000, true);
        UpenActivity home = homePage(0);
        GridView shelf = home.findViewById(R.id.shelfView);
        assertEquals(2, shelf.getAdapter().getCount());
        assertEquals("second", ((TextView) ((ViewGroup) shelf.getChildAt(0)).getChildAt(1)).getText().toString());
        assertEquals("first", ((TextView) ((ViewGroup) shelf.getChildAt(1)).getChildAt(1)).getText().toString());
        // The old note opens HistoryNoteDataActivity with its note and book ids, while a note not
        // marked old opens WriteActivity.
        shelf.performItemClick(shelf.getChildAt(0), 0, 0);
        Intent intent = nextStarted(home, HistoryNoteDataActivity.class);
        assertEquals(old.getId(), intent.getStringExtra("noteId"));
        assertEquals(book.getId(), intent.getStringExtra("bookId"));
        shelf.performItemClick(shelf.getChildAt(1), 1, 1);
        assertEquals("b1001-1", nextStarted(home, WriteActivity.class).getStringExtra("noteId"));
    }

    @Test
    public void searchListsMatchingNotesAndOpensOne() throws Exception {
        login(1002);
        Notebook book = book(1002, "b1002", "Travel", 1, 1);
        note(1002, book, 1, "Rome", 1000, false);
        // Page 12 has no favourite name but still belongs to Travel, so a search by book name
        // finds it.
        note(1002, book, 12, null, 2000, false);
        Notebook other = book(1002, "b1002x", "Work", 1, 1);
        note(1002, other, 2, null, 3000, false);
        UpenActivity home = homePage(1);
        home.findViewById(R.id.iconT_search).performClick();
        idle(600);
        NoteSearchActivity search = keptOn(start(nextStarted(home, NoteSearchActivity.class)));
        EditText key = search.findViewById(R.id.search_et);
        RecyclerView results = search.findViewById(R.id.searchNoteRecyclerView);
        // Each setText searches at once: Travel finds both notes of that book, and 2页 finds two
        // notes, Work page 2 and Travel page 12, the only pages whose number ends in 2.
        key.setText("Travel");
        assertEquals(2, results.getAdapter().getItemCount());
        key.setText("2页");
        assertEquals(2, results.getAdapter().getItemCount());
        // An empty key lists nothing and shows the no-data view rather than listing every note.
        key.setText("");
        assertEquals(0, results.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, search.findViewById(R.id.note_search_no_data_view).getVisibility());
        // Rom matches only the favourite named Rome, so the first row is note b1002-1.
        key.setText("Rom");
        screen(search, "search");
        tap(results.getChildAt(0));
        assertEquals("b1002-1", nextStarted(search, WriteActivity.class).getStringExtra("noteId"));
    }

    @Test
    public void moreNotesListsRecentVisitsAndOpensOne() throws Exception {
        login(1003);
        Notebook book = book(1003, "b1003", "Lab", 1, 1);
        note(1003, book, 1, "old visit", 1000, false);
        // The later visit, at 5000, puts page 2 first on the shelf, ahead of page 1 visited at
        // 1000.
        note(1003, book, 2, "last visit", 5000, false);
        UpenActivity home = homePage(1);
        home.findViewById(R.id.more_btn).performClick();
        idle(600);
        MoreNoteActivity more = keptOn(start(nextStarted(home, MoreNoteActivity.class)));
        GridView shelf = more.findViewById(R.id.more_note_shelf_view);
        screen(more, "more-notes");
        assertEquals(2, shelf.getAdapter().getCount());
        shelf.performItemClick(shelf.getChildAt(0), 0, 0);
        assertEquals("b1003-2", nextStarted(more, WriteActivity.class).getStringExtra("noteId"));
    }

    @Test
    public void pigeonholeReopensAnArchivedBookAndArchivesTheCurrentOne() throws Exception {
        login(1004);
        // b1004a is in use with a note, b1004b is archived with a note, and b1004c is in use with
        // no note; the list shows two rows.
        note(1004, book(1004, "b1004a", "Now", 1, 1), 1, null, 1000, false);
        note(1004, book(1004, "b1004b", "Then", 3, 1), 1, null, 1000, false);
        book(1004, "b1004c", "Empty", 1, 1);
        UpenActivity home = homePage(2);
        tap(home.findViewById(R.id.pigeonhole_linebar));
        PigeonholeActivity pigeonhole = keptOn(start(nextStarted(home, PigeonholeActivity.class)));
        RecyclerView list = pigeonhole.findViewById(R.id.pigeonhole_rcyv);
        screen(pigeonhole, "pigeonhole");
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.pigeonhole_tag_line).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.pigeonhole_tag_line).getVisibility());

        // Clicking the archived row reopens it: it becomes status 1, and every other book of the
        // user, with or without notes, goes to 3.
        list.getChildAt(1).performClick();
        assertEquals(1, db.getNotebookWithId("b1004b").getStatus());
        assertEquals(3, db.getNotebookWithId("b1004a").getStatus());
        assertEquals(3, db.getNotebookWithId("b1004c").getStatus());
        idle(500);
        assertEquals(2, list.getAdapter().getItemCount());

        // Row 1 now holds an in-use book, so a click asks first; the negative button confirms,
        // leaving b1004b at status 3 with its dirty flag set.
        list.getChildAt(1).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertEquals(3, db.getNotebookWithId("b1004b").getStatus());
        assertEquals(1, db.getNotebookWithId("b1004b").getIsDirty());
    }

    @Test
    public void nightSwitchShowsNightColoursAndStaysOn() throws Exception {
        // Needs no login, because only the switch and the colours are checked.
        UpenActivity home = homePage(2);
        int day = home.getResources().getColor(R.color.bg_color);
        ((Switch) home.findViewById(R.id.model_check_switch)).performClick();
        idle(500);
        Activity front = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).iterator().next();
        assertTrue(home.isDestroyed());
        assertNotEquals(day, front.getResources().getColor(R.color.bg_color));
        screen(front, "night");

        // A new home screen keeps night mode with the switch checked; clicking it again brings
        // back the day colour on the next home screen.
        UpenActivity again = homePage(2);
        Switch night = again.findViewById(R.id.model_check_switch);
        assertTrue(night.isChecked());
        assertNotEquals(day, again.getResources().getColor(R.color.bg_color));
        night.performClick();
        idle(500);
        assertEquals(day, homePage(2).getResources().getColor(R.color.bg_color));
    }

    @Test
    public void aboutManualAndMallFromTheUserPage() throws Exception {
        UpenActivity home = homePage(2);
        tap(home.findViewById(R.id.about_me_linebar));
        AboutMeActivity about = keptOn(start(nextStarted(home, AboutMeActivity.class)));
        assertEquals("v2.0.5", text(about, R.id.upen_version));
        // The rating button opens a market link for the app's own package.
        tap(about.findViewById(R.id.give_me_five));
        Intent market = shadowOf(about).getNextStartedActivity();
        assertEquals("market://details?id=com.garsalin.upen", market.getDataString());

        tap(home.findViewById(R.id.om_linebar));
        OperationManualActivity manual = keptOn(start(nextStarted(home, OperationManualActivity.class)));
        WebView page = manual.findViewById(R.id.operation_manual_webview);
        // By default the manual loads the English asset; opening om_en.html proves the asset
        // exists, and after the qualifiers switch to zh-rTW the Taiwan asset loads.
        assertEquals("file:///android_asset/om_en.html", shadowOf(page).getLastLoadedUrl());
        manual.getAssets().open("om_en.html").close();
        RuntimeEnvironment.setQualifiers("zh-rTW");
        manual = keptOn(start(new Intent(RuntimeEnvironment.getApplication(), OperationManualActivity.class)));
        page = manual.findViewById(R.id.operation_manual_webview);
        assertEquals("file:///android_asset/om_tw.html", shadowOf(page).getLastLoadedUrl());

        tap(home.findViewById(R.id.shopping_mall_linbar));
        ShoppingMallActivity mall = keptOn(start(nextStarted(home, ShoppingMallActivity.class)));
        WebView shop = mall.findViewById(R.id.shopping_mall_webview);
        assertTrue(shadowOf(shop).getLastLoadedUrl().startsWith("https://detail.tmall.com/"));
        // The client claims the link and loads it in the same view, so it becomes the last loaded
        // URL.
        assertTrue(shadowOf(shop).getWebViewClient().shouldOverrideUrlLoading(shop, "https://detail.tmall.com/b"));
        assertEquals("https://detail.tmall.com/b", shadowOf(shop).getLastLoadedUrl());
    }

    @Test
    public void weChatCallbackScreenOpensWithItsLayout() throws Exception {
        WXEntryActivity entry = keptOn(start(new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class)));
        // The content frame holds exactly one view, the root of the activity's layout.
        assertEquals(1, ((ViewGroup) entry.findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void crashIsLoggedAndHandedOn() throws Exception {
        // A one-slot array lets the anonymous handler store what it receives.
        final Throwable[] handedOn = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                handedOn[0] = e;
            }
        });
        try {
            // init runs after the test's default handler is set, and the assertion on handedOn
            // shows the crash handler passes each crash on to it.
            CrashHandler.getInstance().init(RuntimeEnvironment.getApplication());
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    throw new IllegalStateException("boom");
                }
            }, "worker");
            worker.start();
            // join returns only after the worker's uncaught exception has been handled, so
            // handedOn and the crash log are written before the asserts.
            worker.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(null); // as the app found it here
            // Re-inits with no default handler set, so the test's handler is not kept as the one
            // crashes are handed to.
            CrashHandler.getInstance().init(RuntimeEnvironment.getApplication());
        }
        assertEquals("boom", handedOn[0].getMessage());
        String logs = "";
        // Every file under files/crash is read, and together they must name the worker thread and
        // the exception with its message.
        for (File log : new File(RuntimeEnvironment.getApplication().getFilesDir(), "crash").listFiles()) {
            logs += new String(Files.readAllBytes(log.toPath()), "UTF-8");
        }
        assertTrue(logs.contains("worker") && logs.contains("IllegalStateException: boom"));
    }
}
