/*
 * Lists notices fetched from the network. onCreate starts a worker thread that appends the fetched
 * notices to the notices list and then posts message 5678 to a main-thread handler. That handler
 * runs reflashData, which hands the list to the adapter and shows or hides the empty-list hint.
 * Tapping a notice opens MessageActivity with the notice's id and closes this list.
 */
package com.garsalin.upen.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;

import com.garsalin.upen.R;
import com.garsalin.upen.adapter.NoticeAdapter;
import com.garsalin.upen.application.UpenApplication;
import com.garsalin.upen.model.json.Notice;
import com.garsalin.upen.utils.NetworkUtil;
import com.garsalin.upen.view.IconText;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.recyclerview.animators.SlideInUpAnimator;

public class MessageListActivity extends BaseActivity{

    private NoticeAdapter noticeAdapter;

    private LinearLayoutManager linearLayoutManager;

    private RecyclerView msgListRecyclerView;

    private IconText comeBack;

    private LinearLayout msgListHintView;

    // 制御Handler
    private Handler myHandler;

    private NetworkUtil networkUtil;

    private List<Notice> notices = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_list);

        comeBack = findViewById(R.id.message_list_come_back_btn);
        msgListRecyclerView = findViewById(R.id.message_list_ryv);
        msgListHintView = findViewById(R.id.msg_list_no_collection_view);
        networkUtil = UpenApplication.getNetworkUtil();

        bindBack(this, comeBack);

        // Handler信息更新
        myHandler = new Handler() {
            public void handleMessage(Message msg) {   // handle message
                switch (msg.what) {
                    case 5678:
                        reflashData();
                        break;
                    default:
                        break;
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Notice> newNotice = networkUtil.getNotice();
                // A null or empty result adds nothing, but the message is still sent, so the
                // empty-list hint still appears.
                if (newNotice != null && newNotice.size() > 0) {
                    notices.addAll(newNotice);
                }
                Message msg = myHandler.obtainMessage();
                msg.what = 5678;
                myHandler.sendMessage(msg);
            }
        }).start();

        linearLayoutManager= new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        msgListRecyclerView.setLayoutManager(linearLayoutManager);

        noticeAdapter = new NoticeAdapter(this);

        noticeAdapter.setOnItemClickListener(new NoticeAdapter.OnItemClickListener() {
            @Override
            public void OnItemClick(View v, int position, Bundle data) {
                Intent intent = new Intent(MessageListActivity.this, MessageActivity.class);
                Notice notice = notices.get(position);
                // The id is sent as a String extra; position indexes notices, the same list given
                // to the adapter in reflashData.
                intent.putExtra("noticeId", "" + notice.getId());
                startActivity(intent);
                finish();
            }
            @Override
            public void OnItemLongClick(View v,int position) {

            }

            @Override
            public void OnItemCloseClick(View v, int position, Bundle data) {
            }

        });
        msgListRecyclerView.setAdapter(noticeAdapter);

        msgListRecyclerView.setItemAnimator(new SlideInUpAnimator(new OvershootInterpolator(1f)));
    }

    public void reflashData() {
        noticeAdapter.addList(notices);
        // The hint view is visible exactly when no notices were loaded.
        if (notices != null && notices.size() > 0) {
            msgListHintView.setVisibility(View.GONE);
        }else {
            msgListHintView.setVisibility(View.VISIBLE);
        }
        noticeAdapter.notifyDataSetChanged();
    }
}
