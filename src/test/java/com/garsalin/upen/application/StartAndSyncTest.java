/*
 * Starts the app again and checks what its start-up work and SyncUtil.syncUpenData do: fetch
 * notebook types, move an old-version database in, and exchange notebooks, notes, note content and
 * deletions with the server. Each test logs in and builds local data. It uses OtherDevice as a
 * second client of the same account to change the server between syncs. restartApp reruns onCreate
 * to fire the sync timer's first run, and waitFor polls until that background work shows. hook
 * puts an OkHttp interceptor into OkGo's client so a test can fail a request or change the server
 * mid-sync; is picks out requests by method and path.
 */
package com.garsalin.upen.application;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;

import com.garsalin.upen.R;
import com.garsalin.upen.AppTest;
import com.garsalin.upen.activity.LoginActivity;
import com.garsalin.upen.activity.UpenActivity;
import com.garsalin.upen.activity.WriteActivity;
import com.garsalin.upen.model.db.Note;
import com.garsalin.upen.model.db.Notebook;
import com.garsalin.upen.model.db.NotebookType;
import com.garsalin.upen.model.db.NotebookTypeDetail;
import com.garsalin.upen.model.db.Pen;
import com.garsalin.upen.model.json.RegisterInfor;
import com.garsalin.upen.model.json.UpenChunk;
import com.garsalin.upen.store.NoteFileStore;
import com.garsalin.upen.utils.DatabaseUtil;
import com.garsalin.upen.utils.DateUtil;
import com.garsalin.upen.utils.NoteUtils;
import com.garsalin.upen.utils.SyncUtil;
import com.lzy.okgo.OkGo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Interceptor;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the app does when it starts: notebook types, old-version data, the background sync. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class StartAndSyncTest extends AppTest {

    /** Two strokes in the note file format. */
    private static final byte[] STROKES = "070#0700c3464500a1405003c1364500000000000000#".getBytes();

    /**
     * The app starts again (its process keeps the logged-in user): the sync timer's first run,
     * at once, then every 5 minutes.
     */
    private static void restartApp() {
        // onCreate runs again on the application object the runner already built, so the data the
        // test made beforehand stays in place and only the start-up work repeats.
        RuntimeEnvironment.getApplication().onCreate();
    }

    /** The app's requests pass the hook first, until the app starts again. */
    private static void hook(Interceptor hook) {
        // newBuilder copies the current client, including interceptors added earlier, so two hook
        // calls in one test stack rather than replace each other.
        OkGo.getInstance().setOkHttpClient(OkGo.getInstance().getOkHttpClient().newBuilder().addInterceptor(hook).build());
    }

    private static boolean is(Interceptor.Chain chain, String method, String path) {
        // encodedPath leaves out the query string, and the match is on the path's end. So
        // "api/notebooks" catches a POST to .../api/notebooks but not a request to
        // .../api/notebooks/{id}.
        return chain.request().method().equals(method) && chain.request().url().encodedPath().endsWith(path);
    }

    @Test
    public void backgroundSyncExchangesNotebooksAndDeletionsWithTheOtherDevice() throws Exception {
        RegisterInfor account = logIn("sync");
        OtherDevice tablet = new OtherDevice(account);
        DatabaseUtil db = UpenApplication.getDatabaseUtil();
        Pen pen = new Pen();
        // The last pair of the address comes from the user id: userId % 90 + 10 keeps it in 10..99
        // for a non-negative id, e.g. 1234 % 90 = 64, plus 10 gives "74".
        pen.setId("C4:7F:51:00:00:" + (userId() % 90 + 10));
        pen.setName("UPEN");
        pen.setBindKey("1234");
        pen.setOwnerId(userId());
        pen.setCreatedDate(new Date());
        // The pen is stored locally only; the check that no pen of this owner is left un-uploaded
        // shows the sync sent it.
        db.insertPen(pen);
        Note mine = addNote("Mine", false);
        File file = new File(NoteFileStore.getNoteAbsoluteFilePath(mine.getNotebookId(), mine.getId()));
        file.getParentFile().mkdirs();
        // This device's note holds the full STROKES on disk, which the tablet later reads back
        // from the server byte for byte.
        Files.write(file.toPath(), STROKES);
        Note theirs = tablet.addNote("Tablet");
        // The tablet uploads only the first 19 bytes, so a 19-byte local file later proves the
        // content came from the server and not from this device.
        tablet.upload(theirs.getId(), Arrays.copyOf(STROKES, 19));

        UpenActivity home = home(1);
        RecyclerView books = home.findViewById(R.id.myBookView);
        // The restart's first sync run is the only thing that can bring the tablet's notebook, so
        // the list growing to two shows the pull reached the screen.
        restartApp();
        waitFor(() -> books.getAdapter().getItemCount() == 2);
        screen(home, "sync-both-devices");
        assertTrue(db.getPenNotUploadByOwnerId(userId()).isEmpty());
        UpenChunk server = tablet.pull();
        assertEquals(2, server.getNotebooks().size());
        assertArrayEquals(STROKES, tablet.send("GET", "noteapp/api/notes/" + mine.getId() + "/content", null));
        // The sync brings the note's record but not its content; the downloaded flag stays false
        // until the note is opened.
        assertFalse(db.getNoteWithId(theirs.getId()).isHasDownload());

        // Opening the tablet's note brings its content
        Intent open = new Intent(home, WriteActivity.class).putExtra("bookId", theirs.getNotebookId())
                .putExtra("noteId", theirs.getId());
        // Opening the note in WriteActivity is what starts the content download that the following
        // wait and length check observe.
        Robolectric.buildActivity(WriteActivity.class, open).setup();
        File theirFile = new File(NoteFileStore.getNoteAbsoluteFilePath(theirs.getNotebookId(), theirs.getId()));
        waitFor(() -> db.getNoteWithId(theirs.getId()).isHasDownload());
        assertEquals(19, theirFile.length());

        // The server's own copy of this device's notebook is edited and sent back whole, so only
        // its name differs from what the server holds.
        Notebook mineThere = server.getNotebooks().stream().filter(b -> b.getId().equals(mine.getNotebookId()))
                .findFirst().get();
        mineThere.setName("Mine, edited");
        tablet.send("PUT", "noteapp/api/notebooks", mineThere);
        // Deleting the tablet's notebook on the server must remove the notebook, its note row and
        // its note file here at the next restart, leaving one notebook in the list.
        tablet.send("DELETE", "noteapp/api/notebooks/" + theirs.getNotebookId(), null);
        restartApp();
        waitFor(() -> books.getAdapter().getItemCount() == 1);
        assertEquals("Mine, edited", db.getNotebookWithId(mine.getNotebookId()).getName());
        assertNull(db.getNotebookWithId(theirs.getNotebookId()));
        assertNull(db.getNoteWithId(theirs.getId()));
        assertFalse(theirFile.exists());
    }

    @Test
    public void notebookTypesComeFromTheServerAtStartWithTheirDetails() {
        DatabaseUtil db = UpenApplication.getDatabaseUtil();
        // Both tables are emptied so the types can only reappear through the start-up fetch.
        UpenApplication.getLiteOrm().deleteAll(NotebookTypeDetail.class);
        UpenApplication.getLiteOrm().deleteAll(NotebookType.class);
        restartApp();
        waitFor(() -> !db.getAllNotebookTypes().isEmpty());
        NotebookType type = db.getAllNotebookTypes().get(0);
        assertEquals("Notebook", type.getName());
        // The checked values are those of the first detail the server sends for the first type.
        assertEquals(175, type.getDetails().get(0).getyStep());
        assertEquals(100, type.getDetails().get(0).getTotalPageNumber());
    }

    @Test
    public void oldVersionDataMovesInAtStartAndGoesToTheUserAtLogin() throws Exception {
        // The old version's database beside the new one, which holds no version stamp yet
        DatabaseUtil db = UpenApplication.getDatabaseUtil();
        // Waiting for start-up to write the system config first ensures the delete further down
        // removes a row that exists.
        waitFor(() -> db.getSystemConfig() != null);
        // The old file sits in the same directory as the current LiteOrm database, under the old
        // version's file name.
        File oldFile = new File(new File(UpenApplication.getLiteOrm().getWritableDatabase().getPath()).getParentFile(),
                "smartappdb0e.db");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(oldFile, null);
        // The three tables and columns follow the old layout. The page row's m_bjbpage becomes the
        // note's page number, its m_edittime its last modified date, and the m_yqname of the
        // matching row in the third table its favorite description.
        old.execSQL("CREATE TABLE Tbjb (m_id INTEGER, m_ifsc TEXT, m_createtime TEXT, m_edittime TEXT, m_bjbtype INTEGER)");
        old.execSQL("CREATE TABLE Tbjbpage (m_id INTEGER, m_bjbid INTEGER, m_bjbpage TEXT, m_createtime TEXT,"
                + " m_edittime TEXT, m_image BLOB, m_image1 BLOB, m_image2 BLOB, m_image3 BLOB, m_image4 BLOB)");
        old.execSQL("CREATE TABLE Tbjbpageyq (m_id INTEGER, m_bjbid INTEGER, m_bjbpage INTEGER, m_yqname TEXT, m_sd TEXT)");
        old.execSQL("INSERT INTO Tbjb VALUES (7, 'no', '2016-05-01 10:00:00', 'no', 2)");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // One 20×30 PNG fills all five image columns; the migrated page image must decode 40 wide,
        // twice the tile's width.
        Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] tile = png.toByteArray();
        old.execSQL("INSERT INTO Tbjbpage VALUES (1, 7, '3', '2016-05-01 10:00:00', '2016-05-02 11:30:00', ?, ?, ?, ?, ?)",
                new Object[]{tile, tile, tile, tile, tile});
        old.execSQL("INSERT INTO Tbjbpageyq VALUES (1, 7, 3, 'Idea', 'yes')");
        old.close();
        // Removing the config row takes away the version stamp, which the restart needs missing
        // before it moves the old data in.
        UpenApplication.getLiteOrm().delete(db.getSystemConfig());

        restartApp();
        waitFor(() -> !db.getNoteIsOld().isEmpty());
        Note note = db.getNoteIsOld().get(0);
        Notebook book = db.getNotebookWithId(note.getNotebookId());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dbk_book), book.getName());
        assertEquals(3, note.getPageNumber());
        // last_modified_date is read with raw SQL as milliseconds and must equal the page's
        // m_edittime, not its m_createtime.
        try (Cursor row = UpenApplication.getLiteOrm().getWritableDatabase().rawQuery(
                "SELECT last_modified_date FROM note WHERE id = ?", new String[]{note.getId()})) {
            row.moveToFirst();
            assertEquals(DateUtil.getDateByStr("2016-05-02 11:30:00").getTime(), row.getLong(0));
        }
        assertEquals("Idea", note.getFavoriteDesc());
        assertEquals(40, BitmapFactory.decodeFile(NoteFileStore.getHistoryNoteAbsoluteDirPath(book.getId(), note.getId()))
                .getWidth());

        // A value unique to this run is set before the QQ login, and the finally clears it even
        // when login throws, so later tests do not see it.
        System.setProperty("sharesdk.QQ.userId", "old-" + System.nanoTime());
        Intent next;
        try {
            next = logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), R.id.qq_login_btn);
        } finally {
            System.clearProperty("sharesdk.QQ.userId");
        }
        assertNotNull(next);
        // Migrated data starts without this user as owner; logging in must hand the notebook to
        // the new user.
        waitFor(() -> db.getNotebookWithId(book.getId()).getOwnerId() == userId());
        assertEquals(note.getId(), db.getAllNotesWithOwnerId(userId()).get(0).getId());
        UpenActivity home = home(next, 1);
        assertTrue(screen(home, "home-old-data").contains("[《" + book.getName() + "》]"));
    }

    @Test
    public void noteOpenedOfflineIsFetchedWhenOpenedOnline() throws Exception {
        OtherDevice tablet = new OtherDevice(logIn("offline"));
        Note theirs = tablet.addNote("Tablet");
        tablet.upload(theirs.getId(), STROKES);
        // One sync brings the tablet's note record without its content, so reading the note has to
        // fetch it.
        UpenApplication.getSyncUtil().syncUpenData();
        ConnectivityManager net = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The live network info is kept to restore after the offline read.
        NetworkInfo online = net.getActiveNetworkInfo();
        // With no active network, readNoteSeg gives null instead of content; the same call with
        // the network back must fetch it.
        shadowOf(net).setActiveNetworkInfo(null);
        assertNull(NoteUtils.readNoteSeg(theirs.getId()));
        shadowOf(net).setActiveNetworkInfo(online);
        assertNotNull(NoteUtils.readNoteSeg(theirs.getId()));
    }

    @Test
    public void syncKeepsWhatItPulledWhenTheStatusRequestFails() throws Exception {
        Note theirs = new OtherDevice(logIn("status")).addNote("Tablet");
        // Each GET whose path ends in userStatus gets a built 401 with an empty body and never
        // reaches the server; every other request goes through. The note pulled in the same sync
        // must still be stored.
        hook(chain -> is(chain, "GET", "userStatus") ? new Response.Builder().request(chain.request())
                .protocol(Protocol.HTTP_1_1).code(401).message("").body(ResponseBody.create(null, "")).build()
                : chain.proceed(chain.request()));
        UpenApplication.getSyncUtil().syncUpenData();
        assertNotNull(UpenApplication.getDatabaseUtil().getNoteWithId(theirs.getId()));
    }

    @Test
    public void changeMadeWhileTheChunksArePulledComesWithTheNextSync() throws Exception {
        OtherDevice tablet = new OtherDevice(logIn("race"));
        // A one-element array lets the lambda record the note it creates.
        Note[] theirs = new Note[1];
        hook(chain -> {
            Response response = chain.proceed(chain.request());
            // The tablet adds its note after the first getChunk response is back, so the first
            // sync has already pulled without it. The null check makes this happen once, and only
            // the second sync can bring the note.
            if (is(chain, "GET", "getChunk") && theirs[0] == null) {
                theirs[0] = tablet.addNote("Tablet");
            }
            return response;
        });
        SyncUtil sync = UpenApplication.getSyncUtil();
        sync.syncUpenData();
        sync.syncUpenData();
        assertNotNull(UpenApplication.getDatabaseUtil().getNoteWithId(theirs[0].getId()));
    }

    @Test
    public void pushThatMeetsTheOtherDevicesChangePullsItAndSendsEachNotebookOnce() throws Exception {
        OtherDevice tablet = new OtherDevice(logIn("push"));
        addNote("One", false);
        addNote("Two", false);
        Note[] theirs = new Note[1];
        AtomicInteger posts = new AtomicInteger();
        hook(chain -> {
            // On the first notebook POST the tablet adds a note before the request goes on, so the
            // push meets a change this device has not pulled. With two local notebooks, exactly
            // two POSTs means none was sent twice.
            if (is(chain, "POST", "api/notebooks") && posts.incrementAndGet() == 1) {
                theirs[0] = tablet.addNote("Tablet");
            }
            return chain.proceed(chain.request());
        });
        UpenApplication.getSyncUtil().syncUpenData();
        assertEquals(2, posts.get());
        assertNotNull(UpenApplication.getDatabaseUtil().getNotebookWithId(theirs[0].getNotebookId()));
    }

    @Test
    public void notebooksTheServerTookStayTakenWhenThePushBreaksOff() throws Exception {
        logIn("broken");
        addNote("One", false);
        addNote("Two", false);
        AtomicInteger posts = new AtomicInteger();
        hook(chain -> {
            // The second notebook POST throws before reaching the server; syncUpenData must pass
            // the IOException up. fail() throws an AssertionError, which the catch does not take.
            if (is(chain, "POST", "api/notebooks") && posts.incrementAndGet() == 2) {
                throw new IOException("connection lost");
            }
            return chain.proceed(chain.request());
        });
        try {
            UpenApplication.getSyncUtil().syncUpenData();
            fail();
        } catch (IOException expected) {
        }
        // The notebook the server accepted before the break must no longer be dirty, leaving only
        // the one that never arrived.
        assertEquals(1, UpenApplication.getDatabaseUtil().getNotebookHasDirtyByOwnerId(userId()).size());
    }

    @Test
    public void noteEditedHereAndOnTheOtherDeviceKeepsThisDevicesStrokes() throws Exception {
        OtherDevice tablet = new OtherDevice(logIn("conflict"));
        DatabaseUtil db = UpenApplication.getDatabaseUtil();
        Note mine = addNote("Mine", false);
        File file = new File(NoteFileStore.getNoteAbsoluteFilePath(mine.getNotebookId(), mine.getId()));
        file.getParentFile().mkdirs();
        // The first sync uploads a 19-byte version of the note, the copy the tablet then edits.
        Files.write(file.toPath(), Arrays.copyOf(STROKES, 19));
        SyncUtil sync = UpenApplication.getSyncUtil();
        sync.syncUpenData();
        Note there = tablet.pull().getNotes().get(0);
        there.setFavorite(true);
        // The tablet changes only the note's favorite mark on the server, so both sides hold an
        // edit of the same note.
        tablet.send("PUT", "noteapp/api/notes", there);
        // This device then writes the full strokes and marks the note dirty. The second sync must
        // keep those bytes locally and send them to the server rather than take the 19-byte copy.
        Files.write(file.toPath(), STROKES);
        Note edited = db.getNoteWithId(mine.getId());
        edited.setIsDirty(1);
        db.updateNote(edited);
        sync.syncUpenData();
        assertArrayEquals(STROKES, Files.readAllBytes(file.toPath()));
        assertArrayEquals(STROKES, tablet.send("GET", "noteapp/api/notes/" + mine.getId() + "/content", null));
    }
}
