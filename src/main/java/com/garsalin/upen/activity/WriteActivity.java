/*
 * Shows one notebook page of smart-pen handwriting and lets the user browse, tag, favourite,
 * share, redraw and delete the notebook's notes, while reacting to live pen input and broadcasts
 * over Bluetooth LE. refreshData runs on every resume and fills currentBook, notes and currentNote
 * from DatabaseUtil; loadCurrentPageData then reads the page's segments on a worker thread and
 * draws them on paperView. Pen points reach receivePointResponse once afterBleServiceBind
 * registers this activity with the service's point processor, and a pen-down point can switch the
 * notebook and page before it is stored and drawn. Progress dialogs go through myHandler messages
 * 1 (show), 2 (hide) and 3 (hide, toast, refresh), so worker threads can request them. Before
 * leaving the screen, pending points are flushed with pointStore.store(null, true, ...) and
 * upenNoteCoverImage saves a cover image and the note file's fingerprint.
 */
package com.garsalin.upen.activity;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDAbstractLocationListener;
import com.garsalin.upen.R;
import com.garsalin.upen.application.UpenApplication;
import com.garsalin.upen.ble.core.BleListener;
import com.garsalin.upen.ble.core.BleService;
import com.garsalin.upen.ble.request.AskHasHistoryDataRequest;
import com.garsalin.upen.ble.request.DeleteHistoryDataRequest;
import com.garsalin.upen.ble.request.OpenHistoryConnRequest;
import com.garsalin.upen.ble.request.ReadHistoryDataRequest;
import com.garsalin.upen.ble.response.HistoryDataDeleteSuccessResponse;
import com.garsalin.upen.ble.response.HistoryDataExistsResponse;
import com.garsalin.upen.ble.response.HistoryDataTraningResponse;
import com.garsalin.upen.ble.response.HistoryDataTransFinishResponse;
import com.garsalin.upen.ble.response.HistoryDataTransStartResponse;
import com.garsalin.upen.ble.response.KeyVerifyFailResponse;
import com.garsalin.upen.ble.response.KeyVerifySuccessResponse;
import com.garsalin.upen.ble.response.PowerResponse;
import com.garsalin.upen.listener.CustomPointResponseProcess;
import com.garsalin.upen.model.UpenInfo;
import com.garsalin.upen.model.base.UpenNoteSeg;
import com.garsalin.upen.model.base.UpenPointWrapper;
import com.garsalin.upen.model.db.Note;
import com.garsalin.upen.model.db.Notebook;
import com.garsalin.upen.model.db.NotebookType;
import com.garsalin.upen.model.db.User;
import com.garsalin.upen.service.LocationService;
import com.garsalin.upen.store.NoteFileStore;
import com.garsalin.upen.utils.DatabaseUtil;
import com.garsalin.upen.utils.DateUtil;
import com.garsalin.upen.utils.FileUtil;
import com.garsalin.upen.utils.MyLog;
import com.garsalin.upen.utils.NetworkUtil;
import com.garsalin.upen.utils.NoteUtils;
import com.garsalin.upen.utils.ShareUtil;
import com.garsalin.upen.view.CircleImageView;
import com.garsalin.upen.view.IconText;
import com.garsalin.upen.view.PaperView;
import com.garsalin.upen.view.RippleView;
import com.garsalin.upen.view.SlideMenu.SlideSideMenuTransitionLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.soulwolf.widget.materialradio.MaterialRadioGroup;
import net.soulwolf.widget.materialradio.listener.OnCheckedChangeListener;

/**
 * Implements PointReceiveAfterFilter so the point processor taken from mBleService can hand pen
 * points to receivePointResponse; BleBaseActivity supplies mBleService and the bind, unbind and
 * broadcast hooks overridden below.
 */
public class WriteActivity extends BleBaseActivity implements CustomPointResponseProcess.PointReceiveAfterFilter {

    /**
     * Log tag passed to MyLog.
     */
    private final static String TAG = WriteActivity.class.getSimpleName();

    /**
     * Shared database helper taken from UpenApplication in onCreate; note, notebook and user reads
     * and writes in this activity go through it.
     */
    private DatabaseUtil dbUtil;

    private IconText collectionBtn, catelogBtn, comeBack, upenConnStatusIt;
    private TextView bookNameTv, pagerNumberTv, batteryCount;
    private LinearLayout upRootView, downRootView;
    private FrameLayout baseRootView;

    /**
     * Side drawer holding the catalogue list; catelogBtn toggles it, a catalogue pick toggles it
     * shut, and back closes it before doing anything else.
     */
    private SlideSideMenuTransitionLayout mSlideSideMenu;

    /**
     * Adapter for the catalogue list; it reads the notes field directly, so notifyDataSetChanged
     * has to follow any change to notes or to a listed note's tag text.
     */
    private BaseAdapter catelogAdapter;
    private ListView catelogListView;

    private LinearLayout addTagIt;

    /**
     * Used by the delete action to remove notes on the server before they are removed locally.
     */
    private NetworkUtil netUtils;

    private IconText shareBtn;//分享手写笔记图片
    private IconText editBtn;//用于编辑笔记 比如添加标签和收藏夹等等

    /**
     * Radio group for the pen colour; its listener turns the checked id into the colour code kept
     * in the shared UpenInfo.
     */
    private MaterialRadioGroup checkColorBox;
    private IconText writeMoreToolIt;
    private IconText drawAgainBtn;//重绘

    /**
     * Created anew when a history transfer starts and updated on each progress broadcast; the
     * progress and finish branches of onBleBroadcast use it without a null check, so they depend
     * on the start broadcast arriving first.
     */
    private ProgressDialog loadHistoryDataDialog;//加载历史数据的进度

    /**
     * Popup holding the delete action, built once in initMoreTool and opened or closed by
     * writeMoreToolIt and by middle-zone taps on the paper.
     */
    private PopupWindow moreToolView;

    private LocationService locationService;
    private BDAbstractLocationListener locationListener;

    /**
     * Canvas for the page: drawNoteSegs replays saved segments, drawPoint adds live pen points and
     * drawPathAgain serves the redraw button; it is also snapshotted into bitmaps for covers and
     * sharing.
     */
    private PaperView paperView;

    /**
     * Point processor from the bound service; set in afterBleServiceBind and detached from this
     * activity in beforeBleServiceUnBind.
     */
    private CustomPointResponseProcess pointResponseProcess;

    /**
     * The note shown on paperView. Set by refreshData, catalogue clicks, page turns, pen input and
     * deletion; most click handlers return early while it is null.
     */
    private Note currentNote;
    private Notebook currentBook;//当前写的笔记本

    /**
     * Notes of currentBook in catalogue order; page turns and getTargetPageIndex walk it by note
     * id. refreshData replaces a null list with an empty one.
     */
    private List<Note> notes;
    /**
     * Loaded once in onCreate from dbUtil.
     */
    private List<NotebookType> notebookTypes;

    /**
     * Id of the current user, copied in refreshData whenever a user exists.
     */
    private int ownerId;

    /**
     * The private "config" preferences holding the two checkbox defaults below; the dialogs write
     * them with commit as soon as a checkbox is tapped.
     */
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor spEdit;

    private boolean toolViewShow = false;

    /**
     * Default state of the tag dialog's checkbox that also favourites the note; re-read from
     * preferences each time that dialog opens.
     */
    private boolean tagNeedCollection = true;

    /**
     * Default state of the favourite dialog's checkbox that also tags the note; re-read from
     * preferences each time that dialog opens.
     */
    private boolean collectionNeedTag = true;

    /**
     * Refreshed from dbUtil in refreshData; its id is passed to every pointStore.store call in
     * this activity.
     */
    private User currentUser;

    //判断当前选中笔记索引
    private Integer targetPosition;

    /**
     * The single short-operation dialog; it is created in initView and only shown or dismissed
     * from myHandler.
     */
    private ProgressDialog progressDialog;

    /**
     * Set once key verification succeeds; a power report arriving while it is still false runs
     * verifySuccess itself.
     */
    private boolean isConnUpen = false;

    /**
     * Built as a field on the main thread with the no-argument constructor, so it runs on the main
     * looper and worker threads can reach the dialogs through it. Message 1 shows progressDialog
     * with the text in obj, 2 dismisses it, and 3 hides it, toasts obj and reloads the page with
     * refreshData.
     */
    Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    String message = (String) msg.obj;
                    progressDialog.setMessage(message);
                    // Back can dismiss the dialog on its own, without waiting for message 2.
                    progressDialog.setCancelable(true);
                    progressDialog.show();
                    break;
                case 2:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    break;
                // Sent by the delete worker with the success or failure text; refreshData then
                // re-reads currentNote, which the worker has already moved to a neighbouring note
                // on success.
                case 3:
                    hideProgressDialog();
                    String toastMessage = (String) msg.obj;
                    Toast.makeText(WriteActivity.this, toastMessage, Toast.LENGTH_SHORT).show();
                    refreshData();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write);

        // FLAG_TRANSLUCENT_STATUS exists from API 19 (KitKat), so older devices keep the normal
        // status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        dbUtil = UpenApplication.getDatabaseUtil();
        currentUser = dbUtil.getCurrentUser();

        // These two reads only give the starting defaults; each dialog re-reads its value before
        // showing the checkbox.
        sharedPreferences = getSharedPreferences("config", Activity.MODE_PRIVATE);
        spEdit = sharedPreferences.edit();
        tagNeedCollection = sharedPreferences.getBoolean("tagNeedCollection", true);
        collectionNeedTag = sharedPreferences.getBoolean("collectionNeedTag", true);

        // initView has to run before setStatusIcon, which writes to upenConnStatusIt and posts a
        // hide for progressDialog.
        initView();

        // Mirrors the shared connection flag on the status icon; setStatusIcon writes the same
        // flag back into UpenInfo.
        setStatusIcon(UpenApplication.getUpenInfo());

        notebookTypes = dbUtil.getAllNotebookTypes();

        // 取定位信息
        locationService = UpenApplication.locationService;

        netUtils = UpenApplication.getNetworkUtil();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (locationListener != null) {
            locationService.unregisterListener(locationListener);
        }
    }

    /**
     * Every return to this screen reloads the current note from the database and redraws it, so
     * changes saved while another screen was on top are picked up.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshData();
    }

    /**
     * Looks up the views, wires the click and touch listeners and builds the catalogue adapter.
     * initMoreTool runs before the more-tool button listener is set because that listener uses
     * moreToolView.
     */
    private void initView() {

        // Resets the pen colour code to "7" each time the screen is built, the same code the radio
        // listener picks when its computed index is negative.
        UpenApplication.getUpenInfo().setCurrentColor("7");

        checkColorBox = findViewById(R.id.checkBoxs);
        checkColorBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(MaterialRadioGroup group, int checkedId) {

                // Turns the checked id into a colour code as checkedId % 8 - 1, with a negative
                // result replaced by 7. For example, an id of 3 gives 3 % 8 - 1 = 2, so "2"; an id
                // of 8 gives 0 - 1 = -1, so "7"; an id of 1 gives "0".
                int colorIndex = checkedId % 8 - 1;
                String colorCode = colorIndex < 0 ? 7 + "" : colorIndex + "";

                UpenInfo upenInfo = UpenApplication.getUpenInfo();
                String currentColor = upenInfo.getCurrentColor();

                // Only an actual change flushes the pending points with store(null, true, ...)
                // before the new code is set; picking the colour already in use stores nothing.
                if (!colorCode.equals(currentColor)) {
                    UpenApplication.pointStore.store(null, true, currentUser.getId());
                    upenInfo.setCurrentColor(colorCode);
                }
            }
        });

        baseRootView = findViewById(R.id.baseRootView);
        upRootView = findViewById(R.id.upRootView);
        downRootView = findViewById(R.id.downRootView);

        comeBack = findViewById(R.id.come_back_btn);
        catelogBtn = findViewById(R.id.catelog_btn);
        collectionBtn = findViewById(R.id.collection_btn);
        catelogListView = findViewById(R.id.catelogListView);
        batteryCount = findViewById(R.id.write_battery_tv);//电量
        upenConnStatusIt = findViewById(R.id.write_upen_conn_status_it);//连接状态

        bookNameTv = findViewById(R.id.wBookNameTxt);
        pagerNumberTv = findViewById(R.id.wPageNumberText);

        drawAgainBtn = findViewById(R.id.draw_again_btn);

        //分享的图标
        shareBtn = findViewById(R.id.share_upen_note_btn);
        editBtn = findViewById(R.id.edit_upen_btn);
        addTagIt = findViewById(R.id.add_tag_ll);
        writeMoreToolIt = findViewById(R.id.write_more_tool);//更多工具

        paperView = findViewById(R.id.paper_view);

        progressDialog = new ProgressDialog(this);

        initMoreTool();//初始化更多工具视图

        // Toggles the popup; when opening it calls showAsDropDown anchored to the button and then
        // showAtLocation centred with offsets 20, 20.
        writeMoreToolIt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 if (moreToolView.isShowing()) {
                    moreToolView.dismiss();
                } else {
                    moreToolView.showAsDropDown(v);
                    moreToolView.showAtLocation(v, Gravity.CENTER, 20, 20);
                }
            }
        });//更多工具的点击事件

        initAddTag();//初始化标签

        //连接状态的点击事件
        upenConnStatusIt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A tap only acts while the shared flag says the pen is disconnected; when
                // connected it does nothing.
                UpenInfo upen = UpenApplication.getUpenInfo();

                //未连接时扫描并连接笔
                boolean upenConnStatus = upen.isDeviceConnectStatus();
                if (!upenConnStatus) {
                    showProgressDialog(getResources().getString(
                            R.string.begain_link_upen));
                    // Starts a scan; onLeScanListener passes each scanned device whose name starts
                    // with "UPEN" to connect.
                    mBleService.scanLeDevice(true);
                    // After 3000 ms, a still-false connection flag hides the dialog and toasts
                    // link_fail; a connection made in time has its dialog hidden by verifySuccess
                    // or setStatusIcon instead.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            UpenInfo upenInfo = UpenApplication.getUpenInfo();
                            if (!upenInfo.isDeviceConnectStatus()) {
                                hideProgressDialog();
                                Toast.makeText(WriteActivity.this, getResources().getString(R.string.link_fail), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, 3000);
                }

            }
        });

        //编辑的点击事件
        editBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Pending points are flushed before leaving, so the edit screen sees them. With no
                // note open there is nothing to edit, and the delayed runnable does nothing.
                if (currentUser != null) {
                    //存储最后的点
                    UpenApplication.pointStore.store(null, true, currentUser.getId());
                }

                // The delay below equals the 50 ms alpha animation, so the blink ends before
                // EditUpenActivity starts; the note id is read only when the delayed runnable
                // fires.
                IconText iconText = (IconText) v;
                ObjectAnimator alpha = ObjectAnimator.ofFloat(iconText, "alpha",
                        1f, 0.5f, 0.25f, 0.5f, 1f);
                alpha.setDuration(50);
                alpha.start();

                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (currentNote == null) {
                            return;
                        }
                        Intent intent = new Intent();
                        intent.setClass(WriteActivity.this,
                                EditUpenActivity.class);
                        /**
                         * 跳转到编辑笔记页面
                         */
                        intent.putExtra("noteId", currentNote.getId());

                        startActivity(intent);

                    }
                }, 50);

            }
        });
        //分享
        shareBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                IconText iconText = (IconText) v;
                ObjectAnimator alpha = ObjectAnimator.ofFloat(iconText, "alpha",
                        1f, 0.5f, 0.25f, 0.5f, 1f);
                alpha.setDuration(50);
                alpha.start();

                // The page image is kept as the note's cover, so there must be a note.
                if (currentNote == null) {
                    return;
                }

                //生成封面bitmap
                Bitmap upenNoteBitmap = ShareUtil.saveView2Bitmap(paperView, 1);

                // The snapshot of paperView, taken with the argument 1, is written as the note's
                // cover file, and ShareUtil receives both the bitmap and that stored path.
                String storePath = NoteFileStore.storeNoteCoverImage(upenNoteBitmap, currentNote);

                ShareUtil.shareUpenNote(upenNoteBitmap, WriteActivity.this, storePath);

            }
        });

        //目录界面中的各项的点击事件
        catelogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos,
                                    long id) {

                // pos indexes notes directly, because catelogAdapter lists notes in order and its
                // getItemId is the position.
                currentNote = notes.get(pos);

                loadCurrentPageData();

                mSlideSideMenu.toggle();
            }
        });

        //重绘的监听
        drawAgainBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                IconText iconText = (IconText) v;
                ObjectAnimator alpha = ObjectAnimator.ofFloat(iconText, "alpha",
                        1f, 0.5f, 0.25f, 0.5f, 1f);
                alpha.setDuration(50);
                alpha.start();
               // Redraw needs the book for its id and notebook type and the note for its id and
               // page number; without any of them the tap only blinks the button.
               if (paperView != null && currentBook != null && currentNote != null) {

                   //先保存清屏
                   UpenApplication.pointStore.store(null, true, currentUser.getId());

                   // The segment file is read only after the flush, by book id, note id and
                   // notebook type, then replayed on paperView for the note's page number.
                   List<UpenNoteSeg> segs = NoteFileStore.readNoteFile(currentBook.getId(), currentNote.getId(), Long.valueOf(currentBook.getNotebookTypeId()));
                   int pageNumber = currentNote.getPageNumber();

                   paperView.drawPathAgain(segs, pageNumber);
               }
            }
        });

        //收藏夹的点击事件
        initCollectionBtn();

        //侧边抽屉
        mSlideSideMenu = findViewById(R.id.slide_side_menu);
        // A zero duration makes the side menu open and close without animation.
        mSlideSideMenu.setAnimationDuration(0);//动画
        catelogBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                IconText iconText = (IconText) v;
                ObjectAnimator alpha = ObjectAnimator.ofFloat(iconText, "alpha",
                        1f, 0.5f, 0.25f, 0.5f, 1f);
                alpha.setDuration(50);
                alpha.start();

                mSlideSideMenu.toggle();

            }
        });

        //返回笔记本界面
        comeBack.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {

                // Flushes pending points and starts the cover save before the delayed switch to
                // UpenActivity; upenNoteCoverImage runs on its own thread and reads currentNote
                // and paperView there.
                UpenApplication.pointStore.store(null, true, currentUser.getId());

                // 保存离开这一页片断
                upenNoteCoverImage();
                IconText iconText = (IconText) v;
                ObjectAnimator alpha = ObjectAnimator.ofFloat(iconText, "alpha", 1f, 0.5f, 0.25f, 0.5f, 1f);
                alpha.setDuration(50);
                alpha.start();

                new Handler().postDelayed(new Runnable() {

                    public void run() {
                        Intent intent = new Intent();
                        intent.setClass(WriteActivity.this, UpenActivity.class);
                        startActivity(intent);

                        finish();
                        // Build.VERSION.SDK is the API level as a string, parsed here; Eclair and
                        // later get the right_in and left_out transition after finish.
                        if (Integer.valueOf(android.os.Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR) {
                            overridePendingTransition(R.anim.right_in, R.anim.left_out);
                        }
                    }
                }, 50);

            }
        });

        // 忽略掉点击RootView事件
        upRootView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // 忽略掉点击RootView事件
        downRootView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // Each row is inflated from catlog_item and shows the note's markerDesc, or the notebook
        // name when the note has no tag text, next to the note's page number.
        catelogAdapter = new BaseAdapter() {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = LayoutInflater.from(WriteActivity.this).inflate(
                        R.layout.catlog_item, parent, false);

                TextView nameTv = view.findViewById(R.id.notebook_name);
                TextView pageNumberTv = view.findViewById(R.id.catelog_pageNumber_tv);

                Note note = notes.get(position);
                String name = note.getMarkerDesc();

                // Falling back to currentBook's name means rows for untagged notes need
                // currentBook to be set.
                if(name == null || name.equals("")) {
                    name = currentBook.getName();
                }

                String pageNumber = String.valueOf(note.getPageNumber());

                nameTv.setText(name);
                pageNumberTv.setText(pageNumber);

                return view;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public Object getItem(int position) {
                return notes.get(position);
            }

            @Override
            public int getCount() {

                // A null list counts as empty, so the adapter can be attached before refreshData
                // has loaded any notes.
                return notes == null ? 0 : notes.size();
            }
        };
        catelogListView.setAdapter(catelogAdapter);

        initPaperView();

    }

    /**
     * On ACTION_DOWN the tap's x and y are compared with screen sizes: the left quarter pages
     * back, the right quarter pages forward, and in between a y inside the middle half toggles the
     * bars. For example, on a 1080 x 1920 screen x < 270 goes back, x > 810 goes forward, and
     * otherwise y between 480 and 1440 calls dismissToolView.
     */
    private void initPaperView() {

        paperView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int screenWidth = getResources().getDisplayMetrics().widthPixels;
                int screenHeight = getResources().getDisplayMetrics().heightPixels;

                float eventX = event.getX();
                float eventY = event.getY();

                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:

                        if (eventX < screenWidth / 4) {

                            MyLog.i(TAG,"点击了前翻页区域");
                            turnToPreviousPage();

                        } else if (eventX > screenWidth * 3 / 4) {

                            MyLog.i(TAG,"点击了后翻页区域");
                            turnToNextPage();

                        } else if (eventY > screenHeight / 4 && eventY < screenHeight * 3/ 4) {//纵坐标在中间位置
                            MyLog.i(TAG,"点击了中间区域");
                            dismissToolView();
                        }

                        break;

                    case MotionEvent.ACTION_MOVE:
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                }


                // Returning false leaves the event unconsumed, so paperView's own touch handling
                // still runs after this listener.
                return false;
            }
        });
    }

    /**
     * Moves to the note after currentNote in notes, found by id. At the last index it only toasts.
     * If currentNote is not in a non-empty list, the index is -1 and the first note opens; with an
     * empty list -1 equals size - 1, so it toasts.
     */
    private void turnToNextPage() {

        int index = getTargetPageIndex(currentNote);

        if (index == notes.size() - 1) {
            Toast.makeText(WriteActivity.this, "已经是最后一页了", Toast.LENGTH_SHORT).show();
        } else {
            currentNote = notes.get(index + 1);//获得下一张笔记

            loadCurrentPageData();

        }


    }

    /**
     * Moves to the previous note; both index 0 and a missing note (-1) only toast, so nothing is
     * loaded.
     */
    private void turnToPreviousPage() {

        int index = getTargetPageIndex(currentNote);
        if (index <= 0) {
            Toast.makeText(WriteActivity.this, "已经是第一页了", Toast.LENGTH_SHORT).show();
        }else {
            currentNote = notes.get(index - 1);//获得上一张笔记

            loadCurrentPageData();

        }
    }


    /**
     * A tap on a note that is not a favourite opens a naming dialog; a tap on a favourite
     * unfavourites it at once with a toast.
     */
    private void initCollectionBtn() {
        collectionBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                IconText iconText = (IconText) v;

                // With no note open there is nothing to favourite.
                if (currentNote == null) {
                    return;
                }
                boolean isFavorite = currentNote.isFavorite();

                if (!isFavorite) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            WriteActivity.this);

                    View bodyView = LayoutInflater.from(WriteActivity.this)
                            .inflate(R.layout.add_collection, null);

                    // Re-read so the checkbox shows the value saved by any earlier dialog.
                    collectionNeedTag = sharedPreferences.getBoolean("collectionNeedTag", true);

                    final EditText nameEdit = bodyView
                            .findViewById(R.id.collection_name_edit);

                    final CheckBox checkBox = bodyView
                            .findViewById(R.id.need_add_tag_checkbox);

                    checkBox.setChecked(collectionNeedTag);
                    // Each tap on the checkbox saves its state with commit right away, whether or
                    // not the dialog is then submitted.
                    checkBox.setOnClickListener(new OnClickListener() {

                        public void onClick(View v) {

                            spEdit.putBoolean("collectionNeedTag",
                                    checkBox.isChecked());
                            spEdit.commit();
                        }
                    });
                    builder.setView(bodyView);

                    // The negative button carries the submit label and the positive one the cancel
                    // label, so the save logic lives in this negative listener.
                    builder.setNegativeButton(getResources().getString(R.string.submit),
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    boolean needAddTag = checkBox.isChecked();

                                    Note note = currentNote;

                                    String collectionName = nameEdit.getText()
                                            .toString();

                                    // An empty name leaves the note unchanged and only toasts; the
                                    // dialog still closes, as any AlertDialog button press
                                    // dismisses it.
                                    if (collectionName == null
                                            || collectionName.equals("")) {
                                        Toast.makeText(WriteActivity.this, getResources().getString(R.string.collection_name_need_is_not_null),
                                                Toast.LENGTH_SHORT).show();

                                    } else {

                                        // Sets isDirty to 1 together with the favourite flag,
                                        // favourite and leave dates and description, all saved by
                                        // the single updateNote below.
                                        note.setIsDirty(1);
                                        note.setFavorite(true);
                                        note.setFavoriteDate(DateUtil.getCurrentDate());
                                        note.setLastVisitLeaveDate(DateUtil.getCurrentDate());

                                        // With the checkbox on, the same name becomes the note's
                                        // tag, which the catalogue row then shows.
                                        if (needAddTag) {
                                            note.setMarker(true);
                                            note.setMarkerDesc(collectionName);
                                        }

                                        note.setFavoriteDesc(collectionName);

                                        dbUtil.updateNote(note);

                                        // The heart icon, the saved cover and the catalogue row
                                        // are refreshed after the update, all from the same Note
                                        // object.
                                        checkHeartIcon();
                                        upenNoteCoverImage();
                                        catelogAdapter.notifyDataSetChanged();
                                    }

                                }

                            });
                    builder.setPositiveButton(getResources().getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                }
                            });
                    builder.show();

                } else {

                    // Unfavouriting needs no confirmation; it clears the favourite flag and its
                    // description but leaves any tag in place.
                    String cancelCollection = getResources().getString(R.string.cancel_collection);

                    Toast.makeText(WriteActivity.this, cancelCollection, Toast.LENGTH_SHORT)
                            .show();

                    Note note = currentNote;
                    note.setIsDirty(1);
                    note.setFavorite(false);
                    note.setFavoriteDesc("");
                    note.setLastVisitLeaveDate(DateUtil.getCurrentDate());

                    dbUtil.updateNote(note);

                    checkHeartIcon();
                }

            }

        });
    }

    /**
     * Plays a 200 ms alpha and scale pulse on the button, then after the same 200 ms opens the tag
     * dialog prefilled with the current tag text.
     */
    private void initAddTag() {

        addTagIt.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                ObjectAnimator alpha = ObjectAnimator.ofFloat(v, "alpha", 0.3f,
                        0.6f, 1f);
                alpha.setDuration(200);
                alpha.start();

                ObjectAnimator scale_X = ObjectAnimator.ofFloat(v, "scaleX",
                        1f, 1.3f, 1f);
                scale_X.setDuration(200);
                scale_X.start();

                ObjectAnimator scale_Y = ObjectAnimator.ofFloat(v, "scaleY",
                        1f, 1.1f, 1f);
                scale_Y.setDuration(200);
                scale_Y.start();

                new Handler().postDelayed(new Runnable() {

                    public void run() {

                        // With no note open there is nothing to tag.
                        if (currentNote == null) {
                            return;
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                WriteActivity.this);

                        View bodyView = LayoutInflater
                                .from(WriteActivity.this).inflate(
                                        R.layout.add_collection, null);

                        // Reuses the add_collection layout, changing its title to custom_tag and
                        // its checkbox text to also_add_collection.
                        TextView titleView = bodyView
                                .findViewById(R.id.collection_tag_title_tv);

                        titleView
                                .setText(getResources().getString(R.string.custom_tag));

                        tagNeedCollection = sharedPreferences.getBoolean(
                                "tagNeedCollection", true);

                        final EditText nameEdit = bodyView
                                .findViewById(R.id.collection_name_edit);

                        String markerDesc = currentNote.getMarkerDesc();

                        final CheckBox checkBox = bodyView
                                .findViewById(R.id.need_add_tag_checkbox);

                        checkBox.setText(getResources().getString(R.string.also_add_collection));

                        checkBox.setChecked(tagNeedCollection);
                        checkBox.setOnClickListener(new OnClickListener() {

                            public void onClick(View v) {

                                spEdit.putBoolean("tagNeedCollection",
                                        checkBox.isChecked());
                                spEdit.commit();
                            }
                        });
                        // An existing tag is put in the field for editing; otherwise the field
                        // stays empty with the tag_name hint.
                        if (markerDesc == null || markerDesc.equals("")) {

                            nameEdit.setHint(getResources().getString(R.string.tag_name));
                        } else {
                            nameEdit.setText(markerDesc);
                        }
                        builder.setView(bodyView);

                        builder.setNegativeButton(getResources().getString(R.string.submit),
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        boolean needAddCollection = checkBox
                                                .isChecked();

                                        Note note = currentNote;

                                        String tagName = nameEdit
                                                .getText().toString();

                                        if (tagName == null
                                                || tagName.equals("")) {

                                            Toast.makeText(
                                                    WriteActivity.this,
                                                    getResources().getString(R.string.tag_name_need_is_not_null),
                                                    Toast.LENGTH_SHORT).show();

                                        } else {

                                            // A tag sets markerDesc and the favourite date even
                                            // when the note is not a favourite; with the checkbox
                                            // on it also becomes a favourite with the tag as its
                                            // description.
                                            note.setIsDirty(1);
                                            note.setMarker(true);
                                            note.setMarkerDesc(tagName);
                                            note.setFavoriteDate(DateUtil.getCurrentDate());
                                            note.setLastVisitLeaveDate(DateUtil.getCurrentDate());

                                            if (needAddCollection) {
                                                note.setFavorite(true);
                                                note.setFavoriteDesc(tagName);
                                            }

                                            dbUtil.updateNote(note);

                                            checkHeartIcon();
                                            upenNoteCoverImage();
                                            catelogAdapter.notifyDataSetChanged();
                                        }

                                    }

                                });
                        builder.setPositiveButton(getResources().getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {

                                    }
                                });
                        builder.show();

                    }
                }, 200);

            }
        });
    }

    /**
     * Builds the 500 x 150 pixel popup, focusable and outside-touchable with a transparent
     * background so a tap elsewhere closes it. A freshly built popup is not showing, so the else
     * branch runs and wires the delete item.
     */
    private void initMoreTool() {// 初始化更多工具菜单

        View rootView = getLayoutInflater()
                .inflate(R.layout.more_tool_menu_rootview, null);

        moreToolView = new PopupWindow(rootView, 500, 150);
        moreToolView.setFocusable(true);
        moreToolView.setOutsideTouchable(true);
        moreToolView.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        if (moreToolView.isShowing()) {
            moreToolView.dismiss();
        } else {

            // 删除
            RippleView deleteNoteItem = rootView
                    .findViewById(R.id.delete_note_item);
            // Runs once the ripple completes, then asks for confirmation in the has_history_dialog
            // layout with the delete_note image and check_delete text.
            deleteNoteItem
                    .setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {

                        @Override
                        public void onComplete(RippleView rippleView) {

                            moreToolView.dismiss();

                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    WriteActivity.this);

                            View bodyView = LayoutInflater
                                    .from(WriteActivity.this).inflate(
                                            R.layout.has_history_dialog, null);
                            builder.setView(bodyView);
                            CircleImageView deleteCi = bodyView
                                    .findViewById(R.id.user_icon_iv);
                            TextView titleDialog = bodyView
                                    .findViewById(R.id.title_name_dialog_detail);

                            deleteCi.setImageDrawable(getResources()
                                    .getDrawable(R.mipmap.delete_note));

                            titleDialog.setText(getResources().getString(
                                    R.string.check_delete));

                            builder.setNegativeButton(
                                    getResources().getString(R.string.submit),
                                    new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            // 删除当前笔记

                                            showProgressDialog(getResources().getString(R.string.deleting));

                                            // The index is taken before any removal and is final
                                            // so the worker thread can use it.
                                            final int currentNoteIndex = getCurrentPageIndex();

                                            // A negative index means currentNote is null or not in
                                            // notes; a worker then clears currentNote and returns
                                            // to UpenActivity from inside a DatabaseUtil
                                            // transaction.
                                            if (currentNoteIndex < 0) {

                                                new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {

                                                        currentNote = null;

                                                        hideProgressDialog();

                                                        DatabaseUtil.executeInTransactionWithNoResult(new DatabaseUtil.WorkerWithNoResult() {

                                                            @Override
                                                            public void doTransaction(
                                                                    SQLiteDatabase db)
                                                                    throws Exception {
                                                                currentNote = null;
                                                                Intent intent = new Intent(
                                                                        WriteActivity.this,
                                                                        UpenActivity.class);

                                                                startActivity(intent);

                                                                finish();
                                                            }
                                                        });

                                                    }
                                                }).start();

                                            } else {
                                                // Runs the delete on a worker thread: it re-reads
                                                // the note by id, deletes it on the server when
                                                // needed, then removes the database row, the note
                                                // file and the list entry.
                                                new Thread(new Runnable() {

                                                    @Override
                                                    public void run() {

                                                        Note cNote = dbUtil.getNoteWithId(currentNote.getId());

                                                        boolean deleteSuccess = true;

                                                        // A note with usn > 0 is deleted on the server
                                                        // first, and local data is removed only when that
                                                        // call reports success; an IOException is a failure.
                                                        if (cNote.getUsn() > 0) {

                                                            try {
                                                                deleteSuccess = netUtils.deleteNote(cNote);
                                                            } catch (IOException e) {
                                                                e.printStackTrace();
                                                                deleteSuccess = false;
                                                            }
                                                        }


                                                        if (deleteSuccess) {

                                                            dbUtil.deleteNote(cNote);

                                                            NoteFileStore.deleteNoteFile(cNote.getNotebookId(), cNote.getId());

                                                            // Removal is by the index found before the thread
                                                            // started.
                                                            notes.remove(currentNoteIndex);

                                                            // Deleting the last note of the notebook leaves this
                                                            // screen for UpenActivity.
                                                            if (notes == null || notes.size() <= 0) {

                                                                DatabaseUtil.executeInTransactionWithNoResult(new DatabaseUtil.WorkerWithNoResult() {
                                                                    @Override
                                                                    public void doTransaction(SQLiteDatabase db) throws Exception {
                                                                        currentNote = null;
                                                                        Intent intent = new Intent(WriteActivity.this, UpenActivity.class);

                                                                        startActivity(intent);

                                                                        finish();
                                                                    }
                                                                });

                                                            } else {

                                                                // The note that moved into the same index becomes
                                                                // current, or the one before it when the last
                                                                // position was deleted. For example, deleting index
                                                                // 4 of 5 leaves 4 notes, so index 3 opens; deleting
                                                                // index 1 of 5 opens the note that moved into index
                                                                // 1.
                                                                if (currentNoteIndex <= notes.size() - 1) {
                                                                    currentNote = notes.get(currentNoteIndex);
                                                                } else {
                                                                    currentNote = notes.get(currentNoteIndex - 1);
                                                                }
                                                            }


                                                            // The result goes through myHandler, so the toast
                                                            // and refreshData run on the main thread.
                                                            Message msg = new Message();
                                                            msg.what = 3;
                                                            msg.obj = getResources().getString(R.string.delete_success);

                                                            myHandler.sendMessage(msg);


                                                        } else {
                                                            Message msg = new Message();
                                                            msg.what = 3;
                                                            msg.obj = getResources().getString(R.string.delete_fail);

                                                            myHandler.sendMessage(msg);
                                                        }

                                                    }
                                                }).start();
                                            }
                                            moreToolView.dismiss();
                                        }
                                    });
                            builder.setPositiveButton(
                                    getResources().getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            moreToolView.dismiss();
                                        }
                                    });
                            builder.show();

                        }
                    });

        }
    }

    /**
     * Closes the popup if it is open, then flips each bar between GONE and VISIBLE on its own
     * according to isShown, so one middle tap hides shown bars and the next shows them again.
     */
    private void dismissToolView() {

        if (moreToolView != null) {
            if (moreToolView.isShowing()) {
                moreToolView.dismiss();
            }
        }

        if (upRootView.isShown()) {
            upRootView.setVisibility(View.GONE);
        } else {
            upRootView.setVisibility(View.VISIBLE);
        }

        if (downRootView.isShown()) {
            downRootView.setVisibility(View.GONE);
        } else {
            downRootView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * When closeSideMenu returns true, back goes no further. Otherwise super.onBackPressed runs
     * first, then pending points are flushed, the cover save starts, and after 50 ms UpenActivity
     * is started with the right_in and left_out transition.
     */
    @Override
    public void onBackPressed() {

        if (mSlideSideMenu != null) {
            if (mSlideSideMenu.closeSideMenu()) {
                return;
            }
        }

        super.onBackPressed();

        if (currentUser != null) {
            UpenApplication.pointStore.store(null, true, currentUser.getId());
        }

        upenNoteCoverImage();


        new Handler().postDelayed(new Runnable() {

            public void run() {
                Intent intent = new Intent();
                intent.setClass(WriteActivity.this, UpenActivity.class);
                startActivity(intent);

                finish();

                if (Integer.valueOf(android.os.Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR) {
                    overridePendingTransition(R.anim.right_in, R.anim.left_out);

                }
            }
        }, 50);
    }

    /**
     * 检查并设置收藏夹图标
     */
    public void checkHeartIcon() {

        // A favourite gets the filled heart in colour I_1; anything else, including no current
        // note, gets the outline heart in dark_gray.
        if (currentNote != null && currentNote.isFavorite()) {

            collectionBtn.setTextColor(getResources().getColor(R.color.I_1));

            collectionBtn.setText(getResources().getText(R.string.fa_heart));
        } else {
            collectionBtn.setTextColor(getResources().getColor(R.color.dark_gray));
            collectionBtn.setText(getResources().getText(R.string.fa_heart_o));
        }

    }

    /**
     * 设置连接状态
     *
     * @param upenInfo 连接状态/标志
     */
    public void setStatusIcon(UpenInfo upenInfo) {

        // Copies the given connection flag into the shared UpenInfo and shows the check icon in
        // I_4 or the cross in dark_gray; a hide for progressDialog is posted in both cases.
        boolean connectStatus = upenInfo.isDeviceConnectStatus();

        hideProgressDialog();

        UpenInfo upen = UpenApplication.getUpenInfo();

        if (connectStatus) {

            upen.setDeviceConnectStatus(true);

            upenConnStatusIt.setText(getResources().getText(
                    R.string.fa_check_circle));

            upenConnStatusIt.setTextColor(getResources()
                    .getColor(R.color.I_4));


        } else {

            upen.setDeviceConnectStatus(false);

            upenConnStatusIt.setText(getResources().getText(
                    R.string.fa_times_circle));

            upenConnStatusIt.setTextColor(getResources().getColor(R.color.dark_gray));

        }

    }

    /**
     * 显示加载的对话
     *
     * @param message
     */
    public void showProgressDialog(String message) {
        // Posts message 1 instead of touching the dialog, so worker threads can call it; the
        // dialog appears when myHandler runs the message on the main thread.
        Message msg = new Message();
        msg.what = 1;
        msg.obj = message;
        myHandler.sendMessage(msg);

    }

    /**
     * 隐藏加载对话框
     */
    public void hideProgressDialog() {
        // Posts message 2; messages to myHandler run in the order sent, so a show followed by a
        // hide ends with the dialog hidden.
        Message msg = new Message();
        msg.what = 2;
        myHandler.sendMessage(msg);
    }

    /**
     *  获取当前note的index
     *
     * @return int
     */
    private int getCurrentPageIndex() {
        // Gives -1 when currentNote is null or not in notes.
        return getTargetPageIndex(currentNote);
    }

    /**
     * 获取指定note在列表中的index，找不到时返回-1
     *
     * @return int
     */
    private int getTargetPageIndex(Note cNote) {
        // Matching is by id with equals rather than by object, so a freshly loaded Note for the
        // same row is found. For example, with notes [a, b, c] and a new copy of b the loop
        // returns 1; a null or empty list returns -1 without looping.
        if(cNote == null || notes == null || notes.size() == 0) {
            return -1;
        }

        for (int i = 0; i < notes.size(); i++) {

            Note note = notes.get(i);

            if (note.getId().equals(cNote.getId())) {
                return i;
            }
        }

        return -1;
    }

    /**
     * On the first call (no currentNote) it reads bookId and an optional noteId from the launching
     * intent, loads that book's notes and picks the first note or the one named by noteId; on
     * later calls it only re-reads currentNote by id. The reloaded note then replaces its entry in
     * notes before the catalogue and page are redrawn.
     */
    private void refreshData() {

        Intent intent = getIntent();

        currentUser = dbUtil.getCurrentUser();
        if (currentUser != null) {
            ownerId = currentUser.getId();
        }

        // Later calls keep the notebook and list from earlier and refresh only the note itself.
        if (currentNote == null && intent != null) {

            String bookId = intent.getStringExtra("bookId");

            if (bookId != null && !bookId.equals("")) {

                currentBook = dbUtil.getNotebookWithId(bookId);

                String noteId = intent.getStringExtra("noteId");

                if (currentBook != null) {
                    notes = dbUtil.getNotesWithNotebookId(currentBook.getId());

                    if (notes != null && notes.size() > 0) {
                        // 取默认第一页
                        currentNote = notes.get(0);
                    }
                }

                // noteId overrides the default first page and is read even when the book was not
                // found; notes then stays null and becomes an empty list below.
                if (noteId != null && !noteId.equals("")) {
                    currentNote = dbUtil.getNoteWithId(noteId);
                }
            }

        } else {
            currentNote = dbUtil.getNoteWithId(currentNote.getId());
        }

        // 判空
        if(notes == null) {
            notes = new ArrayList<>();
        }

        // The catalogue lists notes, so the note read above takes its place there.
        if (getCurrentPageIndex() >= 0) {
            notes.set(getCurrentPageIndex(), currentNote);
        }

        // With no notes nothing is drawn, even if noteId supplied a currentNote.
        if (notes.size() > 0) {

            if (currentNote == null) {
                currentNote = notes.get(0);// 初始化当前页
            }

            catelogAdapter.notifyDataSetChanged();
            loadCurrentPageData();

        }
    }

    // 从文件读取数据到canvas
    private void loadCurrentPageData(){

        // Shows the dialog, then reads and draws the segments on a worker thread, which hides the
        // dialog through runOnUiThread once drawing ends. currentNote has to be set, since the
        // worker reads its id and page number.
        showProgressDialog("正在加载笔记...");

        // 耗时操作基本都放在子线程里
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Segments come from NoteUtils by note id alone, while the redraw button reads
                // through NoteFileStore with book id and notebook type.
                List<UpenNoteSeg> segs = NoteUtils.readNoteSeg(currentNote.getId());

                paperView.drawNoteSegs(segs, currentNote.getPageNumber());

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressDialog();
                    }
                });
            }
        }).start();

        // Runs without waiting for the worker, so the page number, book name and heart update
        // straight away.
        showCurrentPageInfo();
    }

    /**
     * Updates the header from currentNote and currentBook, leaving each field as it was when its
     * source is null; the heart follows the same rule as checkHeartIcon.
     */
    private void showCurrentPageInfo(){

        if(currentNote != null) {
            pagerNumberTv.setText("" + currentNote.getPageNumber());
        }

        if(currentBook != null) {

            bookNameTv.setText(currentBook.getName());
        }


        if (currentNote != null && currentNote.isFavorite()) {
            collectionBtn.setTextColor(getResources().getColor(R.color.I_1));

            collectionBtn.setText(getResources().getText(R.string.fa_heart));
        } else {
            collectionBtn.setTextColor(getResources()
                    .getColor(R.color.dark_gray));

            collectionBtn.setText(getResources().getText(R.string.fa_heart_o));
        }


    }

    /**
     * Handles each pen point. A pen-down point may switch the notebook by notebook type and the
     * page by page number, redrawing the page if either changed; pen-in-air points skip that and
     * are only stored and drawn.
     */
    @Override
    public void receivePointResponse(UpenPointWrapper pointResponse) {
        if(pointResponse == null) {
            return;
        }

        boolean isNeedRefresh=false; //是否需要更新整个页面

        long notebookType  = pointResponse.getNotebookType();
        int pageNumber = pointResponse.getPageNumber();
        boolean penOnAir = pointResponse.getPoint().isPenOnAir();

        if(!penOnAir) {
            // A different notebook type loads the user's notebook of that type and its notes, and
            // clears currentNote so the page search below runs too.
            if(currentBook == null || currentBook.getNotebookTypeId() != notebookType) {

                //重新获得新的笔记本

                currentBook = dbUtil.getNotebookWithType(notebookType, currentUser.getId());
                currentNote = null;//切换笔记本则当前的笔记也不是原来的中的笔记

                notes = dbUtil.getNotesWithNotebookId(currentBook.getId());//并且查看当前笔记本是否已经更新了笔记列表

                isNeedRefresh = true;
            }


            // The page is looked up first in the cached notes; only a miss re-reads the list and
            // asks the database for the note by book id and page. For example, writing on page 5
            // while notes hold pages 1 to 4 takes the database path.
            if(currentNote == null || currentNote.getPageNumber() != pageNumber) {

                currentNote = null;//无论如何


                if(notes != null && notes.size() > 0) {
                    for (Note note : notes) {
                        if(note.getPageNumber() == pageNumber) {
                            currentNote = note;
                            break;
                        }
                    }
                }

                if(currentNote == null) {
                    notes = dbUtil.getNotesWithNotebookId(currentBook.getId());//当前笔记本已经重新获得笔记列表
                    currentNote = dbUtil.getNoteWithNotebookIdAndPageNumber(currentBook.getId(), pageNumber);
                }

                isNeedRefresh = true;
            }



            // The page is redrawn on the calling thread, with show and hide posted through
            // myHandler; only the catalogue refresh and header update are moved to the UI thread.
            if(isNeedRefresh) {

                showProgressDialog("正在加载笔记...");

                // The saved segments are drawn before the incoming point, so the page shows
                // earlier strokes under the new one.
                paperView.drawNoteSegs(NoteUtils.readNoteSeg(currentNote.getId()), currentNote.getPageNumber());
                hideProgressDialog();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        catelogAdapter.notifyDataSetChanged();
                        showCurrentPageInfo();//显式当前的页面基础信息
                    }
                });
            }


        }

        //普通点的保存

        UpenApplication.pointStore.store(pointResponse, false, currentUser.getId());

        // 显示Point到View上
        paperView.drawPoint(pointResponse);

    }


    /**
     * Registers the scan listener and makes this activity the point receiver; the cast needs
     * getmPointResponseProcess to return a CustomPointResponseProcess, or a ClassCastException is
     * thrown.
     */
    @Override
    protected void afterBleServiceBind() {

        MyLog.i(TAG, "==蓝牙service 绑定好后回调==");

        mBleService.addOnLeScanListener(onLeScanListener);

        //设置收到点回调处理器
        pointResponseProcess = (CustomPointResponseProcess) mBleService.getmPointResponseProcess();

        //设置处理点的回调
       pointResponseProcess.setPointReceive(this);

    }

    /**
     * Undoes both registrations made in afterBleServiceBind; the receiver removal is skipped when
     * binding never set the processor.
     */
    @Override
    protected void beforeBleServiceUnBind() {
        MyLog.i(TAG, "==蓝牙解绑前回调==");

        mBleService.removeOnLeScanListener(onLeScanListener);

        //取消处理点的回调
        if(pointResponseProcess != null) {
            pointResponseProcess.removePointReceiver();
        }

    }

    /**
     * Devices with a null or empty name are ignored; each scan result whose name starts with
     * "UPEN" calls connect with that device's address.
     */
    private BleListener.OnLeScanListener onLeScanListener = new BleListener.OnLeScanListener() {
        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
            String upenDeviceName = bluetoothDevice.getName();
            if (upenDeviceName != null && !upenDeviceName.equals("") && upenDeviceName.startsWith("UPEN")) {
                mBleService.connect(bluetoothDevice.getAddress());
            }
        }
    };

    /**
     * 检查电池剩余电量
     *
     * @param power 作用是根据电量提供不同的电池图标
     */
    public void checkPowerStatus(String power) {
        // power must be a decimal string; Integer.valueOf throws NumberFormatException otherwise.
        // Bands: 90 and up uses battery_5, 80-89 battery_4, 50-79 battery_3, 30-49 battery_2, and
        // anything lower, negatives included, battery_1. For example, 85 gives battery_4 with
        // white text.
        int level = Integer.valueOf(power);

        batteryCount.setText(power);

        if (level >= 90) {

            batteryCount.setBackground(getResources().getDrawable(R.drawable.battery_5));

            batteryCount.setTextColor(Color.parseColor("#ffffff"));

        } else if (level >= 80 && level < 90) {

            batteryCount.setBackground(getResources().getDrawable(R.drawable.battery_4));

            batteryCount.setTextColor(Color.parseColor("#ffffff"));

        } else if (level >= 50 && level < 80) {

            batteryCount.setBackground(getResources().getDrawable(R.drawable.battery_3));

            batteryCount.setTextColor(Color.parseColor("#565656"));

        } else if (level >= 30 && level < 50) {

            batteryCount.setBackground(getResources().getDrawable(R.drawable.battery_2));

            batteryCount.setTextColor(Color.parseColor("#565656"));

        } else {

            batteryCount.setBackground(getResources().getDrawable(R.drawable.battery_1));

            batteryCount.setTextColor(getResources().getColor(R.color.I_1));

        }

    }


    //连接状态
    public void connDisconnected() {//断开连接

        // Clears the shared connected flag, so the status icon's click handler will scan again,
        // and shows the cross icon in Color.GRAY.
        UpenInfo upen = UpenApplication.getUpenInfo();
        upen.setDeviceConnectStatus(false);


        String connFail = getResources().getString(R.string.conn_fail);

        upenConnStatusIt.setText(getResources().getText(
                R.string.fa_times_circle));

        upenConnStatusIt.setTextColor(Color.GRAY);
    }

    /**
     * Dispatches BLE broadcasts: the GATT disconnect action, or the service's UPEN action whose
     * "type" extra holds a response or request class's simple name, matched with getSimpleName. A
     * power report sends AskHasHistoryDataRequest, whose answer can raise the history dialog,
     * which in turn sends the read or delete requests whose progress arrives here.
     */
    @Override
    protected void onBleBroadcast(Intent intent) {


        final String action = intent.getAction();
        if ("com.garsalin.upen.ble.core.ACTION_GATT_DISCONNECTED".equals(action)) {

            connDisconnected();

        } else if (BleService.UPEN_BLE_BROADCAST_ACTION.equals(action)) {
            Bundle bundle = intent.getExtras();
            // getExtras is used without a null check, so this action has to carry extras.
            String type = (String) bundle.get("type");

            if (KeyVerifySuccessResponse.class.getSimpleName().equals(type)) {
                //钥匙验证成功
                verifySuccess();
                // Marks verification as done so a later power report does not run verifySuccess
                // again.
                isConnUpen = true;

            } else if (KeyVerifyFailResponse.class.getSimpleName().equals(type)) {
                //钥匙验证错误
                Toast.makeText(this, getResources().getString(R.string.verify_fail_hint), Toast.LENGTH_SHORT).show();

            } else if (HistoryDataExistsResponse.class.getSimpleName().equals(type)) {
                // 有历史数据
                final AlertDialog.Builder builder = new AlertDialog.Builder(WriteActivity.this);
                // Not cancelable, so the user has to choose receive or clear.
                builder.setCancelable(false);
                View bodyView = LayoutInflater.from(this).inflate(R.layout.has_history_dialog, null);
                builder.setView(bodyView);
                CircleImageView userCi = bodyView.findViewById(R.id.user_icon_iv);
                TextView titleTV = bodyView.findViewById(R.id.title_name_dialog);
                titleTV.setText(getResources().getString(R.string.has_history_data_title));
                TextView titleDialog = bodyView.findViewById(R.id.title_name_dialog_detail);
                titleDialog.setText(getResources().getString(R.string.has_history_data));
                NetworkUtil networkUtil = UpenApplication.getNetworkUtil();

                // The avatar is loaded from the path NetworkUtil gives for the current user id;
                // createFromPath returns null for a missing file, leaving the image empty.
                String path = networkUtil.getUserImgPath(currentUser.getId());

                userCi.setImageDrawable(Drawable.createFromPath(path));

                builder.setNegativeButton(getResources().getString(R.string.receive), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        //先开启
                        OpenHistoryConnRequest openRequest = new OpenHistoryConnRequest();
                        // Receiving sends OpenHistoryConnRequest, sleeps 200 ms on the main thread
                        // inside the click handler, then sends ReadHistoryDataRequest; an
                        // exception during the sleep skips the read request.
                        mBleService.sendRequestToPen(openRequest);

                        try {
                            Thread.currentThread().sleep(200);
                            //再读取
                            ReadHistoryDataRequest request = new ReadHistoryDataRequest();
                            mBleService.sendRequestToPen(request);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
                // Clearing shows the delete dialog, flushes pending points and asks the pen to
                // delete its stored history; HistoryDataDeleteSuccessResponse later hides the
                // dialog.
                builder.setPositiveButton(getResources().getString(R.string.clear), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //需要用户确认后
                        showProgressDialog(getResources().getString(R.string.start_delete_history_date));

                        if (currentUser != null) {
                            UpenApplication.pointStore.store(null, true, currentUser.getId());//清屏
                        }

                        DeleteHistoryDataRequest request = new DeleteHistoryDataRequest();
                        mBleService.sendRequestToPen(request);
                    }
                });
                builder.show();

            } else if (DeleteHistoryDataRequest.class.getSimpleName().equals(type)) {
                // 删除历史数据
                showProgressDialog(getResources().getString(R.string.start_delete_history_date));
                // A DeleteHistoryDataRequest broadcast gets the same dialog and flush as the clear
                // button.
                if (currentUser != null) {
                    UpenApplication.pointStore.store(null, true, currentUser.getId());//清屏
                }

            } else if (HistoryDataDeleteSuccessResponse.class.getSimpleName().equals(type)) {
                // 删除历史数据成功
                String deleteSuccess = getResources().getString(R.string.history_data_delete_succ);

                Toast.makeText(this, deleteSuccess, Toast.LENGTH_SHORT).show();

                // Ends the progress shown when deletion started.
                hideProgressDialog();

            } else if (HistoryDataTransStartResponse.class.getSimpleName().equals(type)) {
                // 数据传输开始
                loadHistoryDataDialog = new ProgressDialog(this);
                // Horizontal bar with an empty number format, so the count text is blank; no
                // maximum is set, so the ProgressDialog default of 100 applies.
                loadHistoryDataDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                loadHistoryDataDialog.setCancelable(false);
                loadHistoryDataDialog.setTitle(getResources().getString(
                        R.string.history_data_transmission));
                loadHistoryDataDialog.setProgressNumberFormat("");
                loadHistoryDataDialog.show();

            } else if (HistoryDataTraningResponse.class.getSimpleName().equals(type)) {
                // 数据传输进度
                String loadCount = (String) bundle.get("value");
                // "value" has to be a decimal string; Integer.valueOf throws NumberFormatException
                // otherwise.
                loadHistoryDataDialog.setProgress(Integer.valueOf(loadCount));
            } else if (HistoryDataTransFinishResponse.class.getSimpleName().equals(type)) {
                // 数据传输完成
                if (currentUser != null) {
                    // A finished transfer flushes pending points and closes the transfer dialog.
                    UpenApplication.pointStore.store(null, true, currentUser.getId());//清屏
                }

                loadHistoryDataDialog.dismiss();

            } else if (PowerResponse.class.getSimpleName().equals(type)) {
                // 检测到电量

                String power = (String) bundle.get("value");

                checkPowerStatus(power);

               // A power report counts as a verified connection when no key-verify success has
               // been seen yet.
               if (!isConnUpen) {
                   verifySuccess();
                }

                //在检测到电之后请求得知是否存在历史数据
                AskHasHistoryDataRequest request = new AskHasHistoryDataRequest();
                // Every power report asks the pen whether it holds history data.
                mBleService.sendRequestToPen(request);
            }

        }

    }

    // 钥匙验证成功后需要做的事
    public void verifySuccess() {
        // Hides progressDialog, sets the shared connected flag and shows the check icon in I_4;
        // called on key verification success and on the first power report without it.
        hideProgressDialog();//停止钥匙验证

        UpenInfo upen = UpenApplication.getUpenInfo();
        upen.setDeviceConnectStatus(true);

        String connSucc = getResources().getString(R.string.conn_succ);

        upenConnStatusIt.setText(getResources().getText(
                R.string.fa_check_circle));

        upenConnStatusIt.setTextColor(getResources().getColor(
                R.color.I_4));

    }





    /**
     *
     * 更新当前page的信息，用来显示在笔记的目录list中
     */
    public void upenNoteCoverImage(){

        // On a new thread inside a DatabaseUtil transaction, paperView is snapshotted and
        // currentNote re-read by id, and the modified and leave dates are stamped. The note file's
        // MD5 is compared with the one stored at the last leave; only a non-null MD5 that differs
        // writes a new cover and sets existsThumb, but the new MD5 and dates are saved either way.
        // For example, leaving an unchanged page updates the dates and keeps the old cover path.
        new Thread(new Runnable() {
            @Override
            public void run() {

                DatabaseUtil.executeInTransactionWithNoResult(new DatabaseUtil.WorkerWithNoResult() {
                    @Override
                    public void doTransaction(SQLiteDatabase db) throws Exception {

                        Bitmap saveUpenBitmap = ShareUtil.saveView2Bitmap(paperView, 1);

                        Note note = null;

                        if (currentNote != null) {
                            String noteId = currentNote.getId();

                            note = dbUtil.getNoteWithId(noteId);

                        }

                        if (note != null) {

                            //更新最近修改时间
                            Date lastVisitedDate = DateUtil.getCurrentDate();
                            note.setLastModifiedDate(lastVisitedDate);

                            //文件  对比md5看是否变化
                            String lastVisitLeaveMd5 = note.getLastVisitLeaveMd5();

                            String noteFilePath = NoteFileStore.getNoteAbsoluteFilePath(note.getNotebookId(), note.getId());

                            String currentMd5 = FileUtil.getFileMD5WithPath(noteFilePath);

                            note.setLastVisitLeaveDate(lastVisitedDate);

                            note.setLastVisitLeaveMd5(currentMd5);


                            String coverPath = "";

                            //生成封面文件
                            if(currentMd5 != null && !currentMd5.equals(lastVisitLeaveMd5))
                                coverPath = NoteFileStore.storeNoteCoverImage(saveUpenBitmap, note);

                            // An empty coverPath means no new cover, so the stored cover path and
                            // thumb flag stay as they were.
                            if (!coverPath.equals("")) {
                                note.setNoteCoverPath(coverPath);
                                note.setExistsThumb(true);
                            }

                            dbUtil.updateNote(note);


                        }
                    }
                });

            }
        }).start();



    }

}
