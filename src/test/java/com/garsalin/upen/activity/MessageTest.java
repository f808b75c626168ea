/*
 * Logs a QQ account in and opens the notice list from the home screen's message icon. It then
 * checks that a row bound again to a notice without a cover drops its image, and opens the single
 * notice the default server data holds.
 */
package com.garsalin.upen.activity;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.garsalin.upen.AppTest;
import com.garsalin.upen.R;
import com.garsalin.upen.holder.NoticeHolder;
import com.garsalin.upen.model.json.Notice;
import com.garsalin.upen.utils.JsonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The server's notices, from the home screen's message icon. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessageTest extends AppTest {

    @Test
    public void noticeListShowsTheServersNoticesAndOpensOne() throws Exception {
        System.setProperty("sharesdk.QQ.userId", "qq-message-1");
        System.setProperty("sharesdk.QQ.token", "token-m");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        UpenActivity upen = home(logIn(login, R.id.qq_login_btn), 1);
        upen.findViewById(R.id.iconT_msg).performClick();
        // Lets the click's work run before the next started activity is read.
        idle(600);
        Intent list = shadowOf(upen).getNextStartedActivity();
        assertEquals(MessageListActivity.class.getName(), list.getComponent().getClassName());

        MessageListActivity messages = start(list);
        RecyclerView rows = messages.findViewById(R.id.message_list_ryv);
        // The default server data holds one notice.
        assertEquals(1, rows.getAdapter().getItemCount());
        screen(messages, "messages");
        // Bound again to a notice without a cover, as a recycled row is, the row shows no cover.
        ImageView cover = rows.getChildAt(0).findViewById(R.id.msg_cover_img);
        // Waits until the first notice's cover has loaded. Otherwise a late load could set the
        // image after the rebind and hide what the rebind did.
        waitFor(() -> cover.getDrawable() != null);
        ((NoticeHolder) rows.getChildViewHolder(rows.getChildAt(0))).bindViewHolder(JsonUtil.parseJson(
                "{\"title\":\"Plain\",\"createdDate\":1700000000000}", Notice.class), messages);
        // Gives any pending image work time to end before checking that the cover is cleared.
        idle(500);
        assertNull(cover.getDrawable());
        rows.getChildAt(0).performClick();
        Intent one = shadowOf(messages).getNextStartedActivity();
        // The row passes the notice id as a string extra; MessageActivity shows that notice's
        // title.
        assertEquals("1", one.getStringExtra("noticeId"));

        MessageActivity message = start(one);
        assertEquals("Welcome", text(message, R.id.message_title_tv));
        screen(message, "message");
    }
}
