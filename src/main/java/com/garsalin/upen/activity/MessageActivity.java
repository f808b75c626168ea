/*
 * Displays a single notice. onCreate binds the views and the back icon, then fetches the notice
 * list on a new thread. It picks the entry whose id, as text, equals the noticeId extra, and posts
 * showNotice to the main thread through a Handler. showNotice fills in the title, the summary and
 * the formatted date, and loads the cover with Picasso when a path is present.
 */
package com.garsalin.upen.activity;

import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsalin.upen.AppConstants;
import com.garsalin.upen.R;
import com.garsalin.upen.application.UpenApplication;
import com.garsalin.upen.model.json.Notice;
import com.garsalin.upen.utils.DateUtil;
import com.garsalin.upen.view.IconText;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Shows one notice, found by the "noticeId" extra among the notices fetched from the server.
 */
public class MessageActivity extends BaseActivity {

    /**
     * Relative path of the file API, as in NoticeHolder.
     */
    private static final String LOAD_IMAGE_PATH = "upenfile/api/files/";

    private TextView titleTv;
    private TextView summaryTv;
    private TextView dateTv;
    private ImageView coverIv;
    private IconText comeBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);

        titleTv = findViewById(R.id.message_title_tv);
        summaryTv = findViewById(R.id.message_summary_tv);
        dateTv = findViewById(R.id.message_date_tv);
        coverIv = findViewById(R.id.message_cover_iv);
        comeBack = findViewById(R.id.come_back_btn);
        bindBack(this, comeBack);

        final String noticeId = getIntent().getStringExtra("noticeId");
        // Created in onCreate on the main thread, so the runnable posted later runs where the
        // views may be touched.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Notice> notices = UpenApplication.getNetworkUtil().getNotice();
                // If getNotice returns null, nothing is shown and the views keep their layout
                // contents.
                if (notices == null) {
                    return;
                }
                for (final Notice notice : notices) {
                    // The id is turned into text to match the string extra, e.g. id 12 matches
                    // "12"; a missing extra never matches.
                    if (("" + notice.getId()).equals(noticeId)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showNotice(notice);
                            }
                        });
                        // Only the first notice with a matching id is shown.
                        return;
                    }
                }
            }
        }).start();
    }

    private void showNotice(Notice notice) {
        titleTv.setText(notice.getTitle());
        summaryTv.setText(notice.getSummary());
        dateTv.setText(DateUtil.getDayByDate(notice.getCreatedDate()));
        String coverPath = notice.getCoverImg();
        // A null or empty cover path skips the image load and leaves coverIv unchanged.
        if (coverPath != null && !coverPath.equals("")) {
            Picasso.with(this).load(AppConstants.BASE_UPEN_PATH + LOAD_IMAGE_PATH + coverPath).into(coverIv);
        }
    }
}
