package com.garsalin.upen.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsalin.upen.AppTest;
import com.garsalin.upen.R;
import com.garsalin.upen.activity.LoginActivity;
import com.garsalin.upen.activity.LoginTest;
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

    /** Opens the home screen from the given intent and taps the user tab. */
    public static UpenActivity userPage(Intent intent) {
        UpenActivity upen = Robolectric.buildActivity(UpenActivity.class, intent).setup().get();
        idle(500);
        upen.findViewById(R.id.buycar_Button).performClick();
        idle(500);
        return upen;
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.title_name_dialog_detail)).getText().toString();
    }

    @Test
    public void loggedInShowsTheProfileAndLogOutOpensTheLoginScreen() throws Exception {
        System.setProperty("sharesdk.QQ.userId", "qq-user-page-1");
        System.setProperty("sharesdk.QQ.userName", "Quinn");
        System.setProperty("sharesdk.QQ.userIcon", "https://example.org/avatars/type1.png");
        System.setProperty("sharesdk.QQ.token", "token-q");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        UpenActivity upen = userPage(LoginTest.logIn(login, R.id.qq_login_btn));
        int id = UpenApplication.getCurrentUserId();
        assertTrue(new File(UpenApplication.getNetworkUtil().getUserImgPath(id)).length() > 0);
        assertTrue(((ImageView) upen.findViewById(R.id.loginImg)).getDrawable() instanceof BitmapDrawable);
        assertEquals("Quinn", ((TextView) upen.findViewById(R.id.userName)).getText().toString());
        assertEquals("QQ用户", ((TextView) upen.findViewById(R.id.identity_tv)).getText().toString());
        screen(upen, "user-page");

        upen.findViewById(R.id.login_out_icon).performClick();
        assertEquals(upen.getString(R.string.quit_account), dialogText());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertNull(UpenApplication.getDatabaseUtil().getCurrentUser());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(upen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loggedOutShowsNotLoggedIn() {
        UpenApplication.getDatabaseUtil().updateAllUserLogout();
        UpenActivity upen = userPage(new Intent());
        assertEquals(upen.getString(R.string.no_login), ((TextView) upen.findViewById(R.id.userName)).getText().toString());
        assertEquals(View.GONE, upen.findViewById(R.id.login_type_line).getVisibility());
    }

    @Test
    public void upgradeRowSaysNoUpdateWhenTheServerHasThisVersion() {
        UpenActivity upen = userPage(new Intent());
        LoginTest.tap(upen.findViewById(R.id.upload_app_linebar));
        assertEquals(upen.getString(R.string.no_need_update), dialogText());
    }
}
