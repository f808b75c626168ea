/*
 * Runs the update check and the notice list against a second backend instead of the default one.
 * startOtherServer copies the default data file, raises the server's version number one above the
 * app's and empties the notice list. It then starts a server on that copy and points NetworkUtil's
 * static baseUrl at it through reflection. stopOtherServer puts the saved address back before
 * stopping that server, so both tests in the class see only this server's data.
 */
package com.garsalin.upen;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.garsalin.upen.activity.LoginActivity;
import com.garsalin.upen.activity.MessageListActivity;
import com.garsalin.upen.activity.UpenActivity;
import com.garsalin.upen.utils.NetworkUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start-time version check and the notice list against a server whose data file, a copy of
 * the default one, names a newer app version and no notices.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerDataTest extends AppTest {

    /**
     * Started once for the whole class and stopped in stopOtherServer.
     */
    private static BackendServer otherServer;
    /**
     * Reflective handle on NetworkUtil's static baseUrl. defaultUrl keeps the value it had before
     * repointing, so the app can be pointed back at the default server after this class.
     */
    private static Field baseUrl;
    private static Object defaultUrl;

    /** The address setting is read once, at class init, so the app's copy of it is repointed. */
    @BeforeClass
    public static void startOtherServer() throws Exception {
        // The copy lives under target and is rewritten on each run. The mkdirs below is needed
        // because Files.write does not create missing parent directories.
        File file = new File("target/other-server/data.json");
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(new File(BackendServer.DEFAULT_DATA)
                .toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        // One above the app's own version, so the start-time check must see an update: with an app
        // version of 5 the file says 6.
        data.getAsJsonObject("version").addProperty("number", AppConstants.CURRENT_APP_VERSION.getValue() + 1);
        data.add("notices", new JsonArray());
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        otherServer = new BackendServer(0, file.getPath());
        baseUrl = NetworkUtil.class.getDeclaredField("baseUrl");
        // Lets get and set below reach the field whatever its access modifier.
        baseUrl.setAccessible(true);
        defaultUrl = baseUrl.get(null);
        baseUrl.set(null, otherServer.getAddress());
    }

    @AfterClass
    public static void stopOtherServer() throws Exception {
        // The address is restored first, so the app points at the default server again before this
        // one goes away.
        baseUrl.set(null, defaultUrl);
        otherServer.stop();
    }

    @Test
    public void upgradeRowOffersTheUpdateWhenTheServerHasANewerVersion() {
        // Waits up to 50 times 100 ms, about 5 s, for the start-time check to store the server's
        // version under serviceVersion in the config preferences. While it reads 0 the version has
        // not arrived, and the row would have nothing newer to offer.
        for (int i = 0; i < 50 && RuntimeEnvironment.getApplication().getSharedPreferences("config",
                Context.MODE_PRIVATE).getInt("serviceVersion", 0) == 0; i++) {
            idle(100);
        }
        UpenActivity upen = home(2);
        tap(upen.findViewById(R.id.upload_app_linebar));
        assertEquals(upen.getString(R.string.confirm_update_upen_app), dialogText(R.id.title_name_dialog_detail));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button is the one that accepts here: after it, the next started activity is
        // the market page for this package.
        idle(100);
        assertEquals(Uri.parse("market://details?id=" + upen.getPackageName()),
                shadowOf(upen).getNextStartedActivity().getData());
    }

    @Test
    public void emptyNoticeListShowsItsEmptyView() {
        // An account id of its own, so this login makes its own user.
        System.setProperty("sharesdk.QQ.userId", "qq-no-notices-1");
        System.setProperty("sharesdk.QQ.token", "token-n");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        UpenActivity upen = home(logIn(login, R.id.qq_login_btn), 2);
        tap(upen.findViewById(R.id.myMsg_linebar));
        Intent next = shadowOf(upen).getNextStartedActivity();
        assertEquals(MessageListActivity.class.getName(), next.getComponent().getClassName());
        MessageListActivity messages = start(next);
        // This server's data has an empty notice list, so the adapter holds no rows and the empty
        // view shows instead.
        assertEquals(0, ((RecyclerView) messages.findViewById(R.id.message_list_ryv)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, messages.findViewById(R.id.msg_list_no_collection_view).getVisibility());
    }
}
