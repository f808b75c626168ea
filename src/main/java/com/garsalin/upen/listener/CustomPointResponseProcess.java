/*
 * Receives pen points from the BLE layer and handles them one at a time on a dedicated thread.
 * process only enqueues. The worker thread started in the constructor takes each point and parses
 * it against the known notebook types, filling a missing notebook type or page from the previous
 * point. It then decides whether the pen has moved to a new page. On such a move it looks up or
 * creates the notebook and note rows inside a database transaction and starts a location request
 * for a new note. Each point is then handed to the registered receiver, if any.
 */
package com.garsalin.upen.listener;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.garsalin.upen.AppConstants;
import com.garsalin.upen.activity.WriteActivity;
import com.garsalin.upen.application.UpenApplication;
import com.garsalin.upen.ble.PointResponseProcess;
import com.garsalin.upen.ble.model.OriginalPoint;
import com.garsalin.upen.ble.response.PointResponse;
import com.garsalin.upen.enums.UpenColorEnum;
import com.garsalin.upen.enums.UpenPaintWidthEnum;
import com.garsalin.upen.model.UpenInfo;
import com.garsalin.upen.model.base.UpenPointWrapper;
import com.garsalin.upen.model.db.Note;
import com.garsalin.upen.model.db.Notebook;
import com.garsalin.upen.model.db.NotebookType;
import com.garsalin.upen.service.LocationService;
import com.garsalin.upen.utils.DatabaseUtil;
import com.garsalin.upen.utils.DateUtil;
import com.garsalin.upen.utils.MyLog;
import com.garsalin.upen.utils.PointParseUtils;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class CustomPointResponseProcess implements PointResponseProcess {

    private static final String TAG = CustomPointResponseProcess.class.getSimpleName();

    /**
     * Loaded from the database on a point that finds this unset or empty; a list passed to
     * setNotebookTypes is used as given.
     */
    private List<NotebookType> notebookTypes;

    private LocationService locationService;

    /**
     * At most one location listener is kept; a newer note unregisters the previous listener before
     * registering its own.
     */
    private BDAbstractLocationListener locationListener;

    /**
     * Null while no writing screen is listening; a null receiver makes the worker launch
     * WriteActivity.
     */
    private PointReceiveAfterFilter pointReceive;

    /**
     * 上一个处理的点
     */
    private UpenPointWrapper lastPoint;

    /**
     * Notebook type and page of the last accepted point. Points missing either value inherit it,
     * and a change after a pen lift triggers a page turn.
     */
    private long lastNotebookType;
    private int lastPageNumber;

    /**
     * 需要处理的笔迹点阻塞队列
     */
    private BlockingQueue<PointResponse> queue = new LinkedBlockingQueue<>();

    /**
     * 点处理线程
     */
    private Thread doJobThread = new Thread(new Runnable() {
        @Override
        public void run() {
            MyLog.i(TAG, "按顺序处理点线程启动...");
            // The loop has no exit condition, so the worker keeps running. Catching Exception logs
            // a failing point and moves on to the next one instead of ending the thread.
            while (true) {
                try {
                    PointResponse entry = queue.take();
                    if (entry != null) {
                        MyLog.d(TAG, "处理点：" + entry.toString());
                        processAfterBlock(entry);
                    }
                } catch (Exception e) {
                    MyLog.e(TAG, "独立线程处理点时出现异常", e);
                }
            }
        }
    });

    private DatabaseUtil dbUtils;

    /**
     * Each instance starts its own worker here, and points put in through process are handled in
     * arrival order.
     */
    public CustomPointResponseProcess() {
        dbUtils = UpenApplication.getDatabaseUtil();
        locationService = UpenApplication.locationService;
        doJobThread.start();
    }

    public void setPointReceive(PointReceiveAfterFilter pointReceive) {
        this.pointReceive = pointReceive;
    }

    public void removePointReceiver() {
        this.pointReceive = null;
    }

    public void setNotebookTypes(List<NotebookType> notebookTypes) {
        this.notebookTypes = notebookTypes;
    }

    @Override
    public void process(PointResponse response) {
        try {
            // The LinkedBlockingQueue is created without a capacity bound, so put does not wait
            // for space and the BLE callback returns at once.
            this.queue.put(response);
        } catch (Exception e) {
            MyLog.e(TAG, "将点加入队列出现异常", e);
        }
    }

    private void processAfterBlock(PointResponse response) {
        OriginalPoint p = response.getValue();
        if (this.notebookTypes == null || this.notebookTypes.size() == 0) {
            notebookTypes = dbUtils.getAllNotebookTypes();
        }

        UpenPointWrapper wrapper = PointParseUtils.parse(p, notebookTypes);
        if (wrapper == null) {
            return;
        }

        // 如果没有笔记本id信息，则复制上一个点信息
        if (wrapper.getNotebookType() == 0) {
            wrapper.setNotebookType(lastNotebookType);
        }

        // 如果没有笔记页面信息，则复制上一个点信息
        if (wrapper.getPageNumber() == 0) {
            wrapper.setPageNumber(lastPageNumber);
        }

        // A point still without a notebook type or a page after inheriting, as before any page
        // has been seen, is dropped: no notebook or page can be made for it.
        if (wrapper.getNotebookType() == 0 || wrapper.getPageNumber() == 0) {
            return;
        }

        // 如果当前页面不为WriteActivity，则跳转到WriteActivity页面
        if (pointReceive == null) {
            // The activity start is posted to the main looper for UI work. FLAG_ACTIVITY_NEW_TASK
            // is needed because it is started from the application context rather than an
            // activity.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent();
                    intent.setClass(UpenApplication.getContext(), WriteActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    UpenApplication.getContext().startActivity(intent);
                }
            });

            // 休眠一秒钟，让书写页面元素加载完，然后算法再去添加点到界面
            try {
                // The sleep blocks the worker, so queued points wait behind it. If the receiver is
                // still null afterwards, the point is processed but not delivered.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


        }

        boolean needTurnPage = false;
        // 翻页
        if (!p.isPenOnAir()) {
            if (lastPoint == null) {
                needTurnPage = true;
            } else if (lastPoint.getPoint().isPenOnAir() &&
                    (wrapper.getNotebookType() != lastNotebookType ||
                            wrapper.getPageNumber() != lastPageNumber)) {
                // 上一点isPenOnAir为true，且新的笔记id或页码不一样时，触发翻页
                needTurnPage = true;
            } else {
                // 其它情况不翻页
            }
        }

        lastPoint = wrapper;
        lastNotebookType = wrapper.getNotebookType();
        lastPageNumber = wrapper.getPageNumber();

        pointResponseAfterFilter(wrapper, needTurnPage);
    }

    /**
     * 过滤后的点：设置颜色和宽度，必要时新建笔记本和页，再发送到书写页面
     *
     * @param wrapper
     * @param needCheckDb 是否检测并新建笔记本和页
     */
    private void pointResponseAfterFilter(UpenPointWrapper wrapper, boolean needCheckDb) {

        final int currentUserId = UpenApplication.getCurrentUserId();
        final UpenInfo upenInfo = UpenApplication.getUpenInfo();
        // 没有颜色或超过颜色枚举的点默认改成7
        String currentColor = upenInfo.getCurrentColor();
        // A stored current colour overrides the point's own. If the point still has no colour, the
        // default colour is applied and saved back as the current colour.
        if (currentColor != null && !currentColor.equals("")) {
            wrapper.getPoint().setColor(UpenColorEnum.fromValue(currentColor));
        }

        if (wrapper.getPoint().getColor() == null) {
            wrapper.getPoint().setColor(UpenColorEnum.fromValue(AppConstants.DEFAULT_LINE_COLOR));
            upenInfo.setCurrentColor(AppConstants.DEFAULT_LINE_COLOR);
        }

        wrapper.getPoint().setWidth(UpenPaintWidthEnum.ZERO);

        // 如果在db里没有笔记本或页码记录的，新建
        if (needCheckDb) {
            final long notebookTypeId = wrapper.getNotebookType();
            final int pageNumber = wrapper.getPageNumber();
            // The notebook lookup, note lookup and inserts all run inside this one
            // executeInTransactionWithNoResult call, which hands the work a SQLiteDatabase.
            dbUtils.executeInTransactionWithNoResult(new DatabaseUtil.WorkerWithNoResult() {
                @Override
                public void doTransaction(SQLiteDatabase db) throws Exception {
                    Notebook notebook = dbUtils.getNotebookWithType(notebookTypeId, currentUserId);
                    NotebookType notebookType = dbUtils.getNotebookTypeWithId(notebookTypeId);
                    boolean noteExists = false;
                    Note noteIndb = null;
                    // A new notebook takes its name from the notebook type row. Because it was
                    // just created, noteExists stays false and a note for the page is always
                    // inserted after it.
                    if (notebook == null) {
                        // 创建笔记本
                        notebook = new Notebook();
                        notebook.setId(dbUtils.getGUID());
                        notebook.setOwnerId(currentUserId);
                        notebook.setStatus(1);
                        notebook.setIsDirty(1);
                        notebook.setUsn(null);
                        notebook.setNotebookTypeId(notebookTypeId);
                        notebook.setName(notebookType.getName());
                        notebook.setCreatedBy(currentUserId);
                        notebook.setCreatedDate(DateUtil.getCurrentDate());
                        dbUtils.insertNotebook(notebook);
                    } else {
                        noteIndb = dbUtils.getNoteWithNotebookIdAndPageNumber(notebook.getId(), pageNumber);
                        if (noteIndb != null) {
                            noteExists = true;
                        }
                    }

                    // An existing note is only marked dirty again. A new note is inserted with
                    // status 1 and hasDownload true, and the location callback later fills in its
                    // place fields.
                    if (!noteExists) {
                        // 创建page
                        final Note note = new Note();
                        note.setId(dbUtils.getGUID());
                        note.setOwnerId(currentUserId);
                        note.setNotebookId(notebook.getId());
                        note.setPageNumber(pageNumber);
                        note.setStatus(1);
                        note.setUsn(null);
                        note.setIsDirty(1);
                        note.setCreatedBy(currentUserId);
                        note.setCreatedDate(DateUtil.getCurrentDate());
                        note.setHasDownload(true);
                        dbUtils.insertNote(note);

                        // 设置经纬度信息
                        if (locationListener != null) {
                            locationService.unregisterListener(locationListener);
                            locationListener = null;
                        }

                        // 定位
                        locationListener = new BDAbstractLocationListener() {
                            @Override
                            public void onReceiveLocation(BDLocation bdLocation) {
                                // The callback writes into the same Note object that was inserted,
                                // updates it and stops the location service, so each request fills
                                // one note.
                                note.setLongitude(bdLocation.getLongitude());
                                note.setLatitude(bdLocation.getLatitude());
                                note.setCountry(bdLocation.getCountry());
                                note.setState(bdLocation.getProvince());
                                note.setCity(bdLocation.getCity());
                                note.setSubLocality(bdLocation.getDistrict());
                                note.setStreet(bdLocation.getStreet());
                                note.setIsDirty(1);
                                dbUtils.updateNote(note);
                                locationService.stop();
                            }
                        };
                        locationService.registerListener(locationListener);
                        locationService.start();
                    } else {
                        noteIndb.setIsDirty(1);
                        dbUtils.updateNote(noteIndb);
                    }
                }
            });
        }

        // The receiver is read again here because it may have been set while the worker slept.
        if (pointReceive != null) {
            MyLog.d(TAG, "发送点到书写页面");
            pointReceive.receivePointResponse(wrapper);
        }
    }

    public interface PointReceiveAfterFilter {
        void receivePointResponse(UpenPointWrapper wrapper);
    }
}
