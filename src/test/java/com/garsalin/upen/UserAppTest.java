package com.garsalin.upen;

import android.app.Activity;
import android.content.Intent;

import com.garsalin.upen.application.UpenApplication;
import com.garsalin.upen.model.db.Note;
import com.garsalin.upen.model.db.Notebook;
import com.garsalin.upen.model.json.RegisterInfor;
import com.garsalin.upen.model.json.UpenChunk;
import com.garsalin.upen.utils.DatabaseUtil;
import com.garsalin.upen.utils.JsonUtil;
import com.garsalin.upen.utils.NetworkUtil;

import java.io.IOException;
import java.util.Date;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app with a user logged in. The app's singletons (database, current user) live as long as
 * the JVM, so every test registers an account of its own.
 */
public abstract class UserAppTest extends AppTest {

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

    /** The next screen the activity started, past the permission requests. */
    protected static Intent nextStarted(Activity activity) {
        Intent next;
        do {
            next = shadowOf(activity).getNextStartedActivity();
        } while (next != null && next.getComponent() == null);
        return next;
    }

    /** Runs the main looper until the condition holds, giving worker threads real time (20 s at most). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            idle(100);
        }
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
            return new Request.Builder().url(AppConstants.BASE_UEPN_PATH + path).method(method,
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
            Request req = new Request.Builder().url(AppConstants.BASE_UEPN_PATH + "noteapp/api/notes/" + noteId + "/content")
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
