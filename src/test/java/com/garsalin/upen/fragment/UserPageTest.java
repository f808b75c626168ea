/*
 * Robolectric tests of the user page. The first test signs in through QQ, whose account
 * Platform.showUser takes from the sharesdk.QQ.* system properties. It checks the shown profile
 * and the stored head image, then confirms the log-out dialog and expects no current user and a
 * started LoginActivity. The other two tests open the page with no one logged in, and tap the
 * upgrade row against the server's version.
 */
package com.garsalin.upen.fragment;

import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;

import com.garsalin.upen.AppTest;
import com.garsalin.upen.R;
import com.garsalin.upen.activity.LoginActivity;
import com.garsalin.upen.activity.UpenActivity;
import com.garsalin.upen.application.UpenApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The user page, page 2 of the home screen. */
@RunWith(RobolectricTestRunner.class)
public class UserPageTest extends AppTest {

    @Test
    public void loggedInShowsTheProfileAndLogOutOpensTheLoginScreen() throws Exception {
        // These properties must be set before logIn runs, because showUser reads them at sign-in
        // time; without a userId it reports onError instead of a user.
        System.setProperty("sharesdk.QQ.userId", "qq-user-page-1");
        System.setProperty("sharesdk.QQ.userName", "Quinn");
        System.setProperty("sharesdk.QQ.userIcon", "https://example.org/avatars/type1.png");
        System.setProperty("sharesdk.QQ.token", "token-q");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        UpenActivity upen = home(logIn(login, R.id.qq_login_btn), 2);
        int id = UpenApplication.getCurrentUserId();
        // File.length() is also 0 for a missing file, so this passes only if a non-empty image was
        // stored under the new user's id.
        assertTrue(new File(UpenApplication.getNetworkUtil().getUserImgPath(id)).length() > 0);
        assertTrue(((ImageView) upen.findViewById(R.id.loginImg)).getDrawable() instanceof BitmapDrawable);
        assertEquals("Quinn", text(upen, R.id.userName));
        assertEquals("QQ用户", text(upen, R.id.identity_tv));
        screen(upen, "user-page");

        // The negative button is the one that confirms the log-out, as the checks below show:
        // after it there is no current user and LoginActivity is the next activity started.
        upen.findViewById(R.id.login_out_icon).performClick();
        assertEquals(upen.getString(R.string.quit_account), dialogText(R.id.title_name_dialog_detail));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertNull(UpenApplication.getDatabaseUtil().getCurrentUser());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(upen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loggedOutShowsNotLoggedIn() {
        UpenApplication.getDatabaseUtil().updateAllUserLogout();
        UpenActivity upen = home(2);
        assertEquals(upen.getString(R.string.no_login), text(upen, R.id.userName));
        assertEquals(View.GONE, upen.findViewById(R.id.login_type_line).getVisibility());
    }

    @Test
    public void upgradeRowSaysNoUpdateWhenTheServerHasThisVersion() {
        UpenActivity upen = home(2);
        tap(upen.findViewById(R.id.upload_app_linebar));
        assertEquals(upen.getString(R.string.no_need_update), dialogText(R.id.title_name_dialog_detail));
    }
}
