package com.garsalin.upen;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garsalin.upen.activity.LoginActivity;
import com.garsalin.upen.activity.UpenActivity;
import com.garsalin.upen.application.UpenApplication;
import com.garsalin.upen.ble.core.BleService;
import com.garsalin.upen.model.db.Note;
import com.garsalin.upen.model.db.Notebook;
import com.garsalin.upen.model.json.RegisterInfor;
import com.garsalin.upen.model.json.UpenChunk;
import com.garsalin.upen.utils.DatabaseUtil;
import com.garsalin.upen.utils.JsonUtil;
import com.garsalin.upen.utils.NetworkUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.URI;
import java.time.Duration;
import java.util.Date;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the backend replacement runs on this machine at the address the pom
 * gives the app through the "upen.server" setting, started before the application is created.
 * The app's singletons (database, current user) live as long as the JVM, so every test that logs
 * in registers an account of its own.
 */
public abstract class AppTest {

    @BeforeClass
    public static void startServer() throws Exception {
        try {
            new BackendServer(URI.create(AppConstants.BASE_UPEN_PATH).getPort(), null);
        } catch (BindException alreadyRunning) {
            // Another test class of this run started it; its data is shared.
        }
    }

    /** The system binds BleService for every BleBaseActivity; Robolectric needs it handed in. */
    @Before
    public void registerBleService() {
        BleService service = Robolectric.setupService(BleService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), BleService.class),
                service.onBind(new Intent()));
    }

    /**
     * The app's database outlives a test: later tests start logged out, so the sync the next app
     * starts with does not run for this test's account while that test logs in another.
     */
    @After
    public void logOut() {
        UpenApplication.getDatabaseUtil().updateAllUserLogout();
        UpenApplication.setCurrentUserId(0);
    }

    /** Runs the main looper for the given fake time, letting worker threads deliver meanwhile. */
    protected static void idle(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(5);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the main looper until the condition holds, giving worker threads real time (about 10 s at most). */
    protected static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            idle(50);
            sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The texts a screen shows, in layout order. */
    protected static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append('[').append(((TextView) view).getText()).append("] ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    /** Prints what the screen shows and writes a PNG of it under target/screens/. */
    protected static String screen(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String shown = texts(root);
        System.out.println(name + " (" + activity.getClass().getSimpleName() + "): " + shown);
        return shown;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of a view of the dialog shown last. */
    protected static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /** Types the name into the open name dialog (a favourite, a tag, a notebook) and submits it. */
    protected static void submitName(String name) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.collection_name_edit)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(300);
    }

    protected static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** A finger tap; a RippleView then plays its ripple frame by frame and reports the click at its end. */
    protected static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 5, 5);
        touch(view, MotionEvent.ACTION_UP, 5, 5);
        frames(view, 50);
    }

    /** Draws the view frame by frame while the clock runs, so its animations play to their end. */
    protected static void frames(View view, int count) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < count; i++) {
            view.draw(canvas);
            idle(50);
        }
    }

    /** Starts the activity the intent names, as the system would, and lets it load. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T start(Intent intent) {
        Class<T> type = (Class<T>) ReflectionHelpers.loadClass(AppTest.class.getClassLoader(),
                intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle(1000);
        return activity;
    }

    /** Opens the home screen from the intent and taps the tab of the page: 0 favourites, 1 notes, 2 user. */
    protected static UpenActivity home(Intent intent, int page) {
        UpenActivity home = start(intent);
        ViewGroup tabs = home.findViewById(R.id.bottom_tooltip);
        tabs.getChildAt(page).performClick();
        frames(tabs.getRootView(), 10);
        return home;
    }

    /** Launches the home screen on the page. */
    protected static UpenActivity home(int page) {
        return home(new Intent(RuntimeEnvironment.getApplication(), UpenActivity.class), page);
    }

    /** The next screen the activity started, past the permission requests. */
    protected static Intent nextStarted(Activity activity) {
        Intent next;
        do {
            next = shadowOf(activity).getNextStartedActivity();
        } while (next != null && next.getComponent() == null);
        return next;
    }

    /** The next screen the activity started, which must be the expected one. */
    protected static Intent nextStarted(Activity activity, Class<?> expected) {
        Intent next = nextStarted(activity);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Waits for the next screen the activity starts; null when it starts none in the given fake time. */
    protected static Intent nextStarted(Activity activity, long millis) {
        for (long t = 0; t < millis; t += 50) {
            idle(50);
            Intent next = nextStarted(activity);
            if (next != null) {
                return next;
            }
        }
        return null;
    }

    /** Taps a platform row of the login screen and waits (at most 10 s) for the screen the login opens. */
    protected static Intent logIn(LoginActivity login, int platformRow) {
        while (shadowOf(login).getNextStartedActivity() != null) {
            // Earlier screens' starts are not this login's.
        }
        tap(login.findViewById(platformRow));
        return nextStarted(login, 10000);
    }

    /** Registers a new QQ account and logs it in the way LoginActivity does once it is authorized. */
    protected static RegisterInfor logIn(String name) throws Exception {
        RegisterInfor account = new RegisterInfor();
        account.setIdentityType("qq");
        account.setIdentifier(name + "-" + System.nanoTime());
        account.setNickName(name);
        NetworkUtil net = UpenApplication.getNetworkUtil();
        assertTrue(net.userRegister(account) && net.userLogin(account));
        return account;
    }

    protected static int userId() {
        return UpenApplication.getDatabaseUtil().getCurrentUser().getId();
    }

    /** A notebook of the current user and its note on page 1, as the pen's first stroke makes them. */
    protected static Notebook notebook(String name, boolean old) {
        Notebook book = new Notebook();
        book.setId(UUID.randomUUID().toString());
        book.setOwnerId(userId());
        book.setName(name);
        book.setStatus(1);
        book.setIsDirty(1);
        book.setIsOld(old);
        book.setNotebookTypeId(1);
        book.setCreatedDate(new Date());
        return book;
    }

    protected static Note note(Notebook book) {
        Note note = new Note();
        note.setId(UUID.randomUUID().toString());
        note.setNotebookId(book.getId());
        note.setOwnerId(userId());
        note.setPageNumber(1);
        note.setIsDirty(1);
        note.setIsOld(book.getIsOld());
        note.setCreatedDate(new Date());
        note.setLastVisitLeaveDate(new Date());
        return note;
    }

    /** Stores a new notebook with one note on this device. */
    protected static Note addNote(String bookName, boolean old) {
        DatabaseUtil db = UpenApplication.getDatabaseUtil();
        Notebook book = notebook(bookName, old);
        Note note = note(book);
        db.insertNotebook(book);
        db.insertNote(note);
        return note;
    }

    /** The same account on another device, talking to the server through its HTTP API. */
    protected static class OtherDevice {
        private final OkHttpClient http = new OkHttpClient();
        private final String cookie;

        public OtherDevice(RegisterInfor account) throws IOException {
            RegisterInfor login = new RegisterInfor();
            login.setIdentityType(account.getIdentityType());
            login.setIdentifier(account.getIdentifier());
            try (Response r = http.newCall(request("POST", "auth/login", JsonUtil.toJson(login)).build()).execute()) {
                cookie = r.header("Set-Cookie").split(";")[0];
            }
        }

        private static Request.Builder request(String method, String path, String json) {
            return new Request.Builder().url(AppConstants.BASE_UPEN_PATH + path).method(method,
                    json == null ? null : RequestBody.create(MediaType.parse("application/json"), json));
        }

        /** The response body of a request, failing on an error code. */
        public byte[] send(String method, String path, Object body) throws IOException {
            Request req = request(method, path, body == null ? null : JsonUtil.toJson(body))
                    .header("Cookie", cookie).build();
            try (Response r = http.newCall(req).execute()) {
                assertTrue(method + " " + path + ": " + r.code(), r.isSuccessful());
                return r.body().bytes();
            }
        }

        /** Writes a new notebook with one note, as the app's sync sends them. */
        public Note addNote(String bookName) throws IOException {
            Notebook book = notebook(bookName, false);
            Note note = note(book);
            send("POST", "noteapp/api/notebooks", book);
            send("POST", "noteapp/api/notes", note);
            return note;
        }

        /** Sends a note's content file, as the app's sync does. */
        public void upload(String noteId, byte[] content) throws IOException {
            RequestBody file = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file", noteId,
                    RequestBody.create(MediaType.parse("application/octet-stream"), content)).build();
            Request req = new Request.Builder().url(AppConstants.BASE_UPEN_PATH + "noteapp/api/notes/" + noteId + "/content")
                    .post(file).header("Cookie", cookie).build();
            try (Response r = http.newCall(req).execute()) {
                assertTrue(r.isSuccessful());
            }
        }

        /** Everything the server holds for the account. */
        public UpenChunk pull() throws IOException {
            return JsonUtil.parseJson(new String(send("GET", "noteapp/api/sync/getChunk?afterUsn=0&maxEntries=100",
                    null)), UpenChunk.class);
        }
    }
}
