/*
 * Exercises the note screens on pages built the way the pen builds them. write() pushes points
 * through the application's point store and flushes them, pen() feeds frames through an open
 * WriteActivity's point process, and migrated() inserts an old-style notebook whose pages are
 * images. Each test then opens a page from the notes home through openFromHome and acts on it by
 * clicks, taps and touches. It checks the result in the pixels of the paper view counted by ink(),
 * in the database rows, and in the note files or the server's sync chunk. The @Before step logs a
 * new account in and stores the notebook types that write() and migrated() need for notebook type
 * 1.
 */
package com.garsalin.upen.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garsalin.upen.AppConstants;
import com.garsalin.upen.AppTest;
import com.garsalin.upen.R;
import com.garsalin.upen.application.UpenApplication;
import com.garsalin.upen.ble.model.OriginalPoint;
import com.garsalin.upen.ble.response.PointResponse;
import com.garsalin.upen.enums.UpenColorEnum;
import com.garsalin.upen.enums.UpenPaintWidthEnum;
import com.garsalin.upen.model.base.UpenNoteSeg;
import com.garsalin.upen.model.base.UpenPoint;
import com.garsalin.upen.model.base.UpenPointWrapper;
import com.garsalin.upen.model.db.Note;
import com.garsalin.upen.model.db.Notebook;
import com.garsalin.upen.model.db.User;
import com.garsalin.upen.store.NoteFileStore;
import com.garsalin.upen.utils.DatabaseUtil;
import com.garsalin.upen.utils.FileUtil;
import com.garsalin.upen.utils.NetworkUtil;
import com.garsalin.upen.utils.ScreenToPaperUtils;
import com.garsalin.upen.utils.ShareUtil;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The writing screen, the finger editor and the old-notes viewer, opened from the notes home. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WritingTest extends AppTest {

    /**
     * ARGB colours looked for by ink(). Pages show colour code 4 as BLUE and code 7 as GRAY, and
     * the red pen button draws RED.
     */
    private static final int BLUE = 0xFF2EB7EA, RED = 0xFFEA5834, GRAY = 0xFF515151;

    /**
     * Set in logIn before each test. user is the logged-in account whose id owns every point,
     * notebook and note the tests make.
     */
    private DatabaseUtil db;
    private User user;

    /** A new account logs in through the app's network code; the notebook types are stored as at login. */
    @Before
    public void logIn() throws Exception {
        logIn("writing");
        db = UpenApplication.getDatabaseUtil();
        // The types must be stored before write() and migrated() look up notebook type 1.
        db.storeNotebookTypes(UpenApplication.getNetworkUtil().getNotebookType());
        user = db.getCurrentUser();
    }

    /** A line across a page of notebook type 1 at height y, stored as the pen's points are. */
    private Note write(int page, String color, float y) {
        // x runs 10, 15, …, 105: nineteen points along the line up to 100, then one at 105 stored
        // with zero position and pressure, as the pen's lift.
        for (float x = 10; x <= 105; x += 5) {
            UpenPoint point = new UpenPoint();
            point.setX(x > 100 ? 0 : x);
            point.setY(x > 100 ? 0 : y);
            point.setInitialPressure(x > 100 ? 0 : 100);
            point.setActualPressure(x > 100 ? 0 : 100);
            point.setColor(UpenColorEnum.fromValue(color));
            point.setWidth(UpenPaintWidthEnum.ZERO);
            UpenPointWrapper wrapper = new UpenPointWrapper();
            wrapper.setNotebookType(1);
            wrapper.setPageNumber(page);
            wrapper.setPoint(point);
            UpenApplication.pointStore.store(wrapper, false, user.getId());
        }
        // The call with null and true flushes the stored points into the note file;
        // aFailedFlushLeavesLaterPointsSaved makes this step fail.
        UpenApplication.pointStore.store(null, true, user.getId());
        // The flush has created the note row for this page, found here through the user's notebook
        // of type 1.
        Note note = db.getNoteWithNotebookIdAndPageNumber(db.getNotebookWithType(1, user.getId()).getId(), page);
        // As the live path makes a page: its content is here, not on the server.
        note.setHasDownload(true);
        db.updateNote(note);
        return note;
    }

    /** The same line written live: pen frames through the writing screen's point process. */
    private static void pen(WriteActivity write, int page, float y) {
        // The same twenty frames as write(), but the last one is marked as in the air instead of
        // zeroed.
        for (float x = 10; x <= 105; x += 5) {
            OriginalPoint point = new OriginalPoint();
            point.setPenOnAir(x > 100);
            point.setxOriginalOnPaper(x);
            // Pages share one vertical coordinate at 175 per page, so page 2 at y 50 is sent as
            // 225.
            point.setyOriginalOnPaper((page - 1) * 175 + y);
            point.setInitialPressure(100);
            point.setActualPressure(100);
            PointResponse response = new PointResponse();
            response.setValue(point);
            write.mBleService.getmPointResponseProcess().process(response);
        }
        // Gives the screen time to draw the frames before the caller counts ink.
        idle(500);
    }

    /** Opens the notes home and taps the first notebook card or recent note (list myBookView or myNotePageView). */
    private static <T extends Activity> T openFromHome(int list) {
        UpenActivity home = home(1);
        RecyclerView cards = home.findViewById(list);
        // Measuring and laying out at 480 by 800 creates the view holders; without a layout,
        // findViewHolderForAdapterPosition returns null and the click fails.
        cards.measure(0, 0);
        cards.layout(0, 0, 480, 800);
        cards.findViewHolderForAdapterPosition(0).itemView.performClick();
        return start(shadowOf(home).getNextStartedActivity());
    }

    /** Pixels of the image in about the given colour. */
    private static int ink(Bitmap image, int color) {
        int n = 0;
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                int p = image.getPixel(x, y);
                // Near means the red, green and blue differences sum to less than 60, with alpha
                // ignored. 0xFF2EB7EA against BLUE sums to 0; white against BLUE sums to 209 + 72
                // + 21 = 302 and is not counted.
                if (Math.abs(Color.red(p) - Color.red(color)) + Math.abs(Color.green(p) - Color.green(color))
                        + Math.abs(Color.blue(p) - Color.blue(color)) < 60) {
                    n++;
                }
            }
        }
        return n;
    }

    private static int ink(Activity write, int color) {
        // Counts ink in a bitmap taken from the activity's paper view.
        return ink(ShareUtil.saveView2Bitmap(write.findViewById(R.id.paper_view), 1), color);
    }

    private static void tapPaper(Activity write, float xPart, float yPart) {
        int w = write.getResources().getDisplayMetrics().widthPixels;
        int h = write.getResources().getDisplayMetrics().heightPixels;
        // The fractions are of the screen size. Across, 0.1 and 0.9 hit the left and right sides
        // that turn pages; 0.5 by 0.5 hits the middle that toggles the bars.
        touch(write.findViewById(R.id.paper_view), MotionEvent.ACTION_DOWN, w * xPart, h * yPart);
        idle(300);
    }

    /** Deletes the shown note from the more-tools menu, confirming it. */
    private static void deleteShownNote(Activity activity, int moreTool) {
        activity.findViewById(moreTool).performClick();
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.delete_note_item));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The confirming button is the negative one. The wait covers the server request made for
        // the delete.
        idle(1000);
    }

    @Test
    public void opensANoteFromHomeFetchingItsContentFromTheServer() throws Exception {
        // Page 2 in colour code 4, so its content draws BLUE.
        Note note = write(2, "4", 50);
        // The sync sends the page to the server, which then has content to serve back.
        UpenApplication.getSyncUtil().syncUpenData();
        // As sync leaves a page changed on another phone: the row is newer, the content is not here.
        String file = NoteFileStore.getNoteAbsoluteFilePath(note.getNotebookId(), note.getId());
        note = db.getNoteWithId(note.getId());
        note.setHasDownload(false);
        db.updateNote(note);
        // With the file gone and hasDownload false, opening the note can only show ink by
        // downloading it again.
        FileUtil.remove(file);

        // The only page written is the first row of the recent-notes list.
        WriteActivity write = openFromHome(R.id.myNotePageView);
        screen(write, "write-open");
        assertTrue(new File(file).exists());
        assertTrue(db.getNoteWithId(note.getId()).isHasDownload());
        assertEquals("2", text(write, R.id.wPageNumberText));
        assertTrue(ink(write, BLUE) > 100);
    }

    @Test
    public void turnsPagesBySideTapsAndTheCatalogueAndTogglesTheBars() throws Exception {
        // Three pages with lines at different heights; the book list opens the notebook at page 1.
        write(1, "7", 30);
        write(2, "7", 60);
        write(3, "7", 90);
        WriteActivity write = openFromHome(R.id.myBookView);
        assertEquals("1", text(write, R.id.wPageNumberText));
        // A left tap on page 1 cannot go back, so it only shows the first-page toast.
        tapPaper(write, 0.1f, 0.5f);
        assertEquals("已经是第一页了", ShadowToast.getTextOfLatestToast());
        tapPaper(write, 0.9f, 0.5f);
        tapPaper(write, 0.9f, 0.5f);
        assertEquals("3", text(write, R.id.wPageNumberText));
        // On page 3 a right tap cannot move further, so it only shows the last-page toast.
        tapPaper(write, 0.9f, 0.5f);
        assertEquals("已经是最后一页了", ShadowToast.getTextOfLatestToast());

        write.findViewById(R.id.catelog_btn).performClick();
        ListView catalogue = write.findViewById(R.id.catelogListView);
        assertEquals(3, catalogue.getAdapter().getCount());
        // Catalogue positions count from 0, so position 1 is page 2.
        catalogue.performItemClick(null, 1, 1);
        idle(300);
        assertEquals("2", text(write, R.id.wPageNumberText));

        // A middle tap hides both bars, and a second one shows them again.
        tapPaper(write, 0.5f, 0.5f);
        assertEquals(View.GONE, write.findViewById(R.id.upRootView).getVisibility());
        assertEquals(View.GONE, write.findViewById(R.id.downRootView).getVisibility());
        tapPaper(write, 0.5f, 0.5f);
        assertEquals(View.VISIBLE, write.findViewById(R.id.upRootView).getVisibility());
    }

    @Test
    public void drawsAndStoresFollowingStrokesInTheChosenColour() throws Exception {
        Note note = write(1, "7", 30);
        WriteActivity write = openFromHome(R.id.myNotePageView);
        write.findViewById(R.id.color_red_rb).performClick();
        // A red stroke at height 80 and a blue one at 120, below the existing gray line at 30.
        pen(write, 1, 80);
        write.findViewById(R.id.color_blue_rb).performClick();
        pen(write, 1, 120);
        // Switching to black after the strokes adds nothing to the file.
        write.findViewById(R.id.color_black_rb).performClick();

        assertTrue(ink(write, RED) > 100 && ink(write, BLUE) > 100 && ink(write, GRAY) > 100);
        StringBuilder colours = new StringBuilder();
        for (UpenNoteSeg seg : NoteFileStore.readNoteFile(note.getNotebookId(), note.getId())) {
            colours.append(seg.getSegBase().getColor());
        }
        // One segment per stroke, in order: the written line's code 7, then red stored as 0, then
        // blue as 4.
        assertEquals("704", colours.toString());
    }

    @Test
    public void favouritesAndTagsTheNoteByName() throws Exception {
        Note note = write(1, "7", 30);
        WriteActivity write = openFromHome(R.id.myNotePageView);
        TextView heart = write.findViewById(R.id.collection_btn);

        heart.performClick();
        // An empty name is refused with a toast, and the note stays unfavourited.
        submitName("");
        assertEquals(write.getString(R.string.collection_name_need_is_not_null), ShadowToast.getTextOfLatestToast());
        assertFalse(db.getNoteWithId(note.getId()).isFavorite());

        heart.performClick();
        submitName("Plan");
        Note stored = db.getNoteWithId(note.getId());
        assertTrue(stored.isFavorite());
        assertEquals("Plan", stored.getFavoriteDesc());
        // Naming the favourite also sets the note's marker, which the catalogue row shows as its
        // title.
        assertEquals("Plan", stored.getMarkerDesc());
        assertEquals(write.getString(R.string.fa_heart), heart.getText().toString());
        ListView catalogue = write.findViewById(R.id.catelogListView);
        View row = catalogue.getAdapter().getView(0, null, catalogue);
        assertEquals("Plan", ((TextView) row.findViewById(R.id.notebook_name)).getText().toString());

        // A tap on a favourite removes it at once, without asking for a name.
        heart.performClick();
        assertFalse(db.getNoteWithId(note.getId()).isFavorite());
        assertEquals(write.getString(R.string.fa_heart_o), heart.getText().toString());

        write.findViewById(R.id.add_tag_ll).performClick();
        idle(300);
        submitName("");
        assertEquals(write.getString(R.string.tag_name_need_is_not_null), ShadowToast.getTextOfLatestToast());
        write.findViewById(R.id.add_tag_ll).performClick();
        idle(300);
        // Tagging sets the marker and also makes the note a favourite with the same name.
        submitName("Todo");
        stored = db.getNoteWithId(note.getId());
        assertEquals("Todo", stored.getMarkerDesc());
        assertTrue(stored.isFavorite());
        assertEquals("Todo", stored.getFavoriteDesc());
        assertEquals(write.getString(R.string.fa_heart), heart.getText().toString());
    }

    @Test
    public void sharesThePageImageAndKeepsItAsTheCover() throws Exception {
        Note note = write(1, "4", 50);
        WriteActivity write = openFromHome(R.id.myNotePageView);
        // Cleared so that the first ShareUtil entry comes from this share.
        ShadowLog.clear();
        write.findViewById(R.id.share_upen_note_btn).performClick();
        idle(100);
        // Sharing also writes the page image to the note's cover path.
        Bitmap cover = BitmapFactory.decodeFile(NoteFileStore.getNoteAbsoluteCoverPath(note.getNotebookId(), note.getId()));
        assertTrue(ink(cover, BLUE) > 100);
        assertTrue(ShadowLog.getLogsForTag("ShareUtil").get(0).msg.startsWith("分享成功"));
    }

    @Test
    public void deletesNotesHereAndOnTheServerThenGoesHome() throws Exception {
        Note first = write(1, "7", 30);
        write(2, "7", 60);
        // Synced first, so the server holds both notes and the delete has something to remove
        // there.
        UpenApplication.getSyncUtil().syncUpenData();
        WriteActivity write = openFromHome(R.id.myBookView);

        deleteShownNote(write, R.id.write_more_tool);
        assertEquals(write.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
        assertNull(db.getNoteWithId(first.getId()));
        assertFalse(new File(NoteFileStore.getNoteAbsoluteFilePath(first.getNotebookId(), first.getId())).exists());
        // The server's change chunk from usn 0 lists the deleted id.
        assertTrue(UpenApplication.getNetworkUtil().getChunkWithAfterUsn(0, 100).getDeletedNoteIds().contains(first.getId()));
        // The next page takes the deleted one's place.
        assertEquals("2", text(write, R.id.wPageNumberText));

        deleteShownNote(write, R.id.write_more_tool);
        // Deleting the last page leaves the notebook empty, so the screen goes home and finishes.
        assertEquals(UpenActivity.class.getName(), shadowOf(write).getNextStartedActivity().getComponent().getClassName());
        assertTrue(write.isFinishing());
    }

    @Test
    public void replaysThePageStrokes() throws Exception {
        write(1, "4", 50);
        WriteActivity write = openFromHome(R.id.myNotePageView);
        // Ink count of the whole page before the replay.
        int all = ink(write, BLUE);
        ShadowChoreographer.setPaused(true);
        write.findViewById(R.id.draw_again_btn).performClick();
        idle(100);
        // Soon after the replay starts, less than half the ink is drawn. After 5 s the count is
        // back to the full value, so every stroke is redrawn.
        assertTrue(ink(write, BLUE) < all / 2);
        idle(5000);
        assertEquals(all, ink(write, BLUE));
    }

    @Test
    public void editsThePageByFingerAndSavesIntoTheNoteFile() throws Exception {
        Note note = write(1, "7", 30);
        // Synced first, so an isDirty of 1 after saving can only come from the edit.
        UpenApplication.getSyncUtil().syncUpenData();
        WriteActivity write = openFromHome(R.id.myNotePageView);
        write.findViewById(R.id.edit_upen_btn).performClick();
        idle(100);
        EditUpenActivity edit = Robolectric.buildActivity(EditUpenActivity.class,
                shadowOf(write).getNextStartedActivity()).setup().get();
        View paper = edit.findViewById(R.id.upen_edit_pv);

        edit.findViewById(R.id.color_red_rb).performClick();
        ((SeekBar) edit.findViewById(R.id.stroke_seekbar)).setProgress(2);
        // Three red strokes of width 2, at y 300, 400 and 500, each from x 40 to 200.
        for (int y = 300; y <= 500; y += 100) {
            touch(paper, MotionEvent.ACTION_DOWN, 40, y);
            touch(paper, MotionEvent.ACTION_MOVE, 120, y);
            // The first stroke ends as a parent view takes the touch over: a cancel, not a lift.
            touch(paper, y == 300 ? MotionEvent.ACTION_CANCEL : MotionEvent.ACTION_UP, 200, y);
        }
        // Undo removes the last stroke, at y 500. The crop from x 0 to 200 and y 290 to 310,
        // around the cancelled first stroke, must still hold red, so a cancel keeps its stroke.
        edit.findViewById(R.id.edit_undo_btn).performClick();
        assertTrue(ink(Bitmap.createBitmap(ShareUtil.saveView2Bitmap(paper, 1), 0, 290, 200, 20), RED) > 0);
        edit.findViewById(R.id.edit_eraser_btn).performClick();
        // An eraser stroke over part of the first line.
        touch(paper, MotionEvent.ACTION_DOWN, 40, 300);
        touch(paper, MotionEvent.ACTION_UP, 80, 300);

        // Leaving with unsaved changes asks first; the dialog is dismissed so that the edit can
        // still be saved.
        edit.onBackPressed();
        assertEquals(edit.getString(R.string.quit_tint), dialogText(R.id.title_name_dialog_detail));
        ShadowDialog.getLatestDialog().dismiss();
        edit.findViewById(R.id.edit_save_btn).performClick();
        idle(200);
        assertEquals(edit.getString(R.string.store_success), ShadowToast.getTextOfLatestToast());
        assertTrue(edit.isFinishing());

        List<UpenNoteSeg> segs = NoteFileStore.readNoteFile(note.getNotebookId(), note.getId());
        StringBuilder strokes = new StringBuilder();
        // Segment 0 is the line written before the edit. Each later one gives its type, colour and
        // width: two red strokes (type 1, colour 0, width 2), then the eraser stroke stored with
        // colour 8.
        for (UpenNoteSeg seg : segs.subList(1, segs.size())) {
            strokes.append(seg.getSegBase().getType()).append(seg.getSegBase().getColor())
                    .append(seg.getSegBase().getWidth()).append(' ');
        }
        assertEquals("102 102 182 ", strokes.toString());
        UpenPoint first = segs.get(1).getPoints().get(0);
        // Points are stored in paper units: the first red point, at screen (40, 300), must equal
        // ScreenToPaperUtils' conversion with these same arguments.
        assertEquals(ScreenToPaperUtils.transX(40, 109), first.getX(), 0.01f);
        assertEquals(ScreenToPaperUtils.transY(300, 175), first.getY(), 0.01f);
        // The edit marks the note for the next sync.
        assertEquals(1, db.getNoteWithId(note.getId()).getIsDirty());

        // After pausing and resuming, the writing screen must show the edit's red strokes on the
        // page.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(write);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(write);
        idle(500);
        assertTrue(ink(write, RED) > 100);
    }

    @Test
    public void aFailedFlushLeavesLaterPointsSaved() {
        Note note = write(1, "7", 30);
        File file = new File(NoteFileStore.getNoteAbsoluteFilePath(note.getNotebookId(), note.getId()));
        // A directory at the file's path makes the flush fail.
        assertTrue(file.delete() && file.mkdir()); // the note file can't be written
        // The failing flush throws out of write().
        assertThrows(RuntimeException.class, () -> write(1, "7", 60));
        assertTrue(file.delete());
        // With the directory gone, a later write must flush into a new regular file.
        write(1, "7", 90);
        assertTrue(file.isFile());
    }

    /** A migrated notebook of two page images, made as the old-data migration makes them. */
    private Note[] migrated() {
        // Marked old and dirty, with status 3 and notebook type 1, as the migration makes them, so
        // the home opens it in the old-notes viewer.
        Notebook book = new Notebook();
        book.setId(db.getGUID());
        book.setOwnerId(user.getId());
        book.setIsOld(true);
        book.setIsDirty(1);
        book.setStatus(3);
        book.setNotebookTypeId(1L);
        book.setName(RuntimeEnvironment.getApplication().getString(R.string.dbk_book));
        db.insertNotebook(book);
        Note[] notes = new Note[2];
        for (int i = 0; i < 2; i++) {
            notes[i] = new Note();
            notes[i].setId(db.getGUID());
            notes[i].setNotebookId(book.getId());
            notes[i].setOwnerId(user.getId());
            notes[i].setPageNumber(i + 1);
            notes[i].setIsOld(true);
            notes[i].setIsDirty(1);
            notes[i].setHasDownload(true);
            // Each page image is a solid 200 by 160 fill, red for page 1 and blue for page 2, so
            // ink finds its colour anywhere.
            Bitmap image = Bitmap.createBitmap(200, 160, Bitmap.Config.ARGB_8888);
            image.eraseColor(i == 0 ? RED : BLUE);
            // The history image store returns the path that is kept as the note's cover.
            notes[i].setNoteCoverPath(FileUtil.storeHistoryNoteCoverImage(image, notes[i]));
            db.insertNote(notes[i]);
        }
        return notes;
    }

    private static Bitmap page(HistoryNoteDataActivity history, int position) {
        // The pager's page views are tagged with their position, and the image must be a
        // BitmapDrawable for the cast.
        ImageView page = history.findViewById(R.id.h_upen_note_viewpager).findViewWithTag(position);
        return ((android.graphics.drawable.BitmapDrawable) page.getDrawable()).getBitmap();
    }

    @Test
    public void showsMigratedPagesDownloadingMissingImages() throws Exception {
        Note[] notes = migrated();
        // The sync uploads both pages, so the second can be fetched back after its directory is
        // removed below.
        UpenApplication.getSyncUtil().syncUpenData();
        Note second = db.getNoteWithId(notes[1].getId());
        second.setHasDownload(false);
        db.updateNote(second);
        FileUtil.remove(NoteFileStore.getHistoryNoteAbsoluteDirPath(second.getNotebookId(), second.getId()));

        HistoryNoteDataActivity history = openFromHome(R.id.myBookView);
        screen(history, "history-open");
        assertTrue(ink(page(history, 0), RED) > 0);
        ((ViewPager) history.findViewById(R.id.h_upen_note_viewpager)).setCurrentItem(1);
        // Paging to the second page starts its download, and the wait lets the download finish.
        idle(2000);
        assertEquals("2", text(history, R.id.h_wPageNumberText));
        assertTrue(db.getNoteWithId(second.getId()).isHasDownload());
        assertTrue(ink(page(history, 1), BLUE) > 0);

        history.findViewById(R.id.h_catelog_btn).performClick();
        ((ListView) history.findViewById(R.id.h_catelogListView)).performItemClick(null, 0, 0);
        // Catalogue position 0 brings back page 1.
        idle(2000);
        assertEquals("1", text(history, R.id.h_wPageNumberText));
    }

    @Test
    public void migratedPagesTheServerCannotSendOrDeleteStayAsTheyWere() throws Exception {
        Note[] notes = migrated();
        // The second page is not sent to the server, which has no content for it.
        Note second = db.getNoteWithId(notes[1].getId());
        // Not dirty, so the sync skips it, and not downloaded: the server has no content to send
        // for it.
        second.setIsDirty(0);
        second.setHasDownload(false);
        db.updateNote(second);
        UpenApplication.getSyncUtil().syncUpenData();
        HistoryNoteDataActivity history = openFromHome(R.id.myBookView);
        ViewPager pager = history.findViewById(R.id.h_upen_note_viewpager);
        pager.setCurrentItem(1);
        idle(2000);
        // With nothing to fetch, the page stays marked as not downloaded.
        assertFalse(db.getNoteWithId(second.getId()).isHasDownload());

        pager.setCurrentItem(0);
        idle(1000);
        // Page 1 is deleted while the server is out of reach.
        ReflectionHelpers.setStaticField(NetworkUtil.class, "baseUrl", "http://127.0.0.1:1/");
        try {
            deleteShownNote(history, R.id.h_write_more_tool);
        } finally {
            ReflectionHelpers.setStaticField(NetworkUtil.class, "baseUrl", AppConstants.BASE_UPEN_PATH);
        }
        assertEquals(history.getString(R.string.delete_fail), ShadowToast.getTextOfLatestToast());
        // A failed server delete keeps the local note.
        assertNotNull(db.getNoteWithId(notes[0].getId()));
    }

    @Test
    public void favouritesTagsSharesAndDeletesMigratedPages() throws Exception {
        Note[] notes = migrated();
        // Opened from the recent-notes list without a sync first, on the first page.
        HistoryNoteDataActivity history = openFromHome(R.id.myNotePageView);
        assertEquals("1", text(history, R.id.h_wPageNumberText));
        TextView heart = history.findViewById(R.id.h_collection_btn);
        heart.performClick();
        submitName("Old");
        assertTrue(db.getNoteWithId(notes[0].getId()).isFavorite());
        assertEquals("Old", db.getNoteWithId(notes[0].getId()).getMarkerDesc());
        assertEquals(history.getString(R.string.fa_heart), heart.getText().toString());
        ListView catalogue = history.findViewById(R.id.h_catelogListView);
        View row = catalogue.getAdapter().getView(0, null, catalogue);
        assertEquals("Old", ((TextView) row.findViewById(R.id.notebook_name)).getText().toString());
        heart.performClick();
        assertFalse(db.getNoteWithId(notes[0].getId()).isFavorite());
        history.findViewById(R.id.h_add_tag_ll).performClick();
        idle(300);
        submitName("");
        assertEquals(history.getString(R.string.tag_name_need_is_not_null), ShadowToast.getTextOfLatestToast());

        ShadowLog.clear();
        history.findViewById(R.id.h_share_upen_note_btn).performClick();
        // Sharing a migrated page logs success too.
        assertTrue(ShadowLog.getLogsForTag("ShareUtil").get(0).msg.startsWith("分享成功"));

        deleteShownNote(history, R.id.h_write_more_tool);
        assertEquals(history.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
        assertNull(db.getNoteWithId(notes[0].getId()));
        // After page 1 is deleted the viewer shows page 2, and deleting that one goes home.
        assertEquals("2", text(history, R.id.h_wPageNumberText));
        deleteShownNote(history, R.id.h_write_more_tool);
        assertEquals(UpenActivity.class.getName(), shadowOf(history).getNextStartedActivity().getComponent().getClassName());
    }
}
