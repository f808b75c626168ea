/*
 * Checks the login screen's outcomes for accounts supplied through sharesdk.<platform>.* system
 * properties. logIn taps a platform button and returns the intent the app starts next, or null
 * when none starts. One test logs the same WeChat account in twice, two others cut the server off
 * or leave the platform without an account, and the last records the network library's log during
 * a login. The test that changes the server address restores it in a finally block, because it is
 * a static field every later test shares.
 */
package com.garsalin.upen.activity;

import android.content.Intent;

import com.garsalin.upen.AppConstants;
import com.garsalin.upen.AppTest;
import com.garsalin.upen.R;
import com.garsalin.upen.application.UpenApplication;
import com.garsalin.upen.model.db.User;
import com.garsalin.upen.utils.DatabaseUtil;
import com.garsalin.upen.utils.NetworkUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** Login from the login screen through the ShareSDK stand-in and the backend replacement. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginTest extends AppTest {

    @Test
    public void newAccountRegistersAndLogsInThenLogsInAgainWithoutRegistering() throws Exception {
        // The same three properties serve both passes; only the token changes, at the end of the
        // first pass.
        System.setProperty("sharesdk.Wechat.userId", "wx-login-1");
        System.setProperty("sharesdk.Wechat.userName", "Wei");
        System.setProperty("sharesdk.Wechat.token", "token-1");
        DatabaseUtil db = UpenApplication.getDatabaseUtil();
        // Holds the user id from the previous pass. The starting 0 is never compared, since the
        // check runs only when time is 2.
        int firstId = 0;
        // Pass 1 registers the account, and pass 2 must find it again: the same user id, although
        // the token differs.
        for (int time = 1; time <= 2; time++) {
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            screen(login, "login");
            Intent next = logIn(login, R.id.wachat_login_btn);
            assertEquals(UpenActivity.class.getName(), next.getComponent().getClassName());
            User user = db.getCurrentUser();
            assertEquals("Wei", user.getNickName());
            assertEquals("weixin", user.getIdentityType());
            assertEquals(user.getId(), UpenApplication.getCurrentUserId());
            if (time == 2) {
                assertEquals(firstId, user.getId());
            }
            firstId = user.getId();
            // Login also stores the notebook types, so the list is not empty after either pass.
            assertFalse(db.getAllNotebookTypes().isEmpty());
            // Starting the home screen runs its start-up with this user logged in before the next
            // pass begins.
            start(next);
            System.setProperty("sharesdk.Wechat.token", "token-2");
        }
    }

    @Test
    public void serverOutOfReachEndsTheLoginWithAFailureMessage() {
        System.setProperty("sharesdk.QQ.userId", "qq-offline-1");
        System.setProperty("sharesdk.QQ.token", "token-o");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The request goes to port 1 on the loopback address, where the test expects no server to
        // answer.
        ReflectionHelpers.setStaticField(NetworkUtil.class, "baseUrl", "http://127.0.0.1:1/");
        try {
            assertNull(logIn(login, R.id.qq_login_btn));
        } finally {
            // Restored in finally, so a failed assertion does not leave later tests pointed at
            // that address.
            ReflectionHelpers.setStaticField(NetworkUtil.class, "baseUrl", AppConstants.BASE_UPEN_PATH);
        }
        assertEquals(login.getString(R.string.login_fail), ShadowToast.getTextOfLatestToast());
        // The dialog opened during the login must be closed again after the failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void platformWithoutAccountShowsAuthorizationFailure() {
        // Clearing the property leaves Twitter without an account, so the platform's authorization
        // fails.
        System.clearProperty("sharesdk.Twitter.userId");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNull(logIn(login, R.id.twitter_login_btn));
        assertEquals(login.getString(R.string.authorization_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginWritesNoTokenToTheLog() throws Exception {
        StringBuilder log = new StringBuilder();
        // Collects every message the OkGo logger publishes during the login. flush and close have
        // nothing to do for an in-memory buffer.
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                log.append(record.getMessage()).append('\n');
            }

            public void flush() {
            }

            public void close() {
            }
        };
        Logger.getLogger("OkGo").addHandler(handler);
        try {
            logIn("log");
        } finally {
            // Removed in finally because loggers are global, and this one would keep feeding the
            // buffer in later tests.
            Logger.getLogger("OkGo").removeHandler(handler);
        }
        // Any logged request or response carrying an access_token parameter or key would contain
        // this text.
        assertFalse(log.toString().contains("access_token"));
    }
}
